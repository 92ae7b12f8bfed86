/*
 * Builds a non-cached request that adds or removes one favorite (a movie, TV series, celebrity or
 * channel) on the account's favorite list. The constructor wraps the single identifier in a
 * one-element JSON array and attaches the security token and an ADD or REMOVE action. It then
 * stores the array under a field name picked by the data type and hands the finished object to
 * setParameters.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;

//Update movie/Tv series/Celebrity/Channels favorite list based on available input parameters
public class UpdateFavoritesRequest extends BaseRequest {
	public UpdateFavoritesRequest(ResponseHandler rhandler, GatewayDataType enType, boolean isAdded, Object commonId) {
		super(rhandler, 2, R.integer.update_fav_list);
		setParamsType(1);

		//No need to cache response since we are updating user data
		setCacheable(false);

		//Fill in request url
		setUrlStr(RequestService.getBaseUrl(false, true) + "/Account/UpdateFavoriteList");

		JsonNodeFactory jsonNodeObj = JsonNodeFactory.instance;
		ArrayNode paramArray = jsonNodeObj.arrayNode();
		// Channels are identified by an object holding source id, channel number and service id.
		// Every other id is cast to String, so an id that is neither a channel object nor a String
		// throws ClassCastException here.
		if (commonId instanceof ChannelUniqueIdentifierInfo) {
			ChannelUniqueIdentifierInfo chnlIdInfo = (ChannelUniqueIdentifierInfo)commonId;
			ObjectNode childObj = jsonNodeObj.objectNode();
			childObj.put("SourceId", chnlIdInfo.getChannelSourceId());
			childObj.put("ChannelTitle", chnlIdInfo.getChannelNo());
			childObj.put("ServiceId", chnlIdInfo.getChannelServiceId());
			paramArray.add(childObj);
		} else {
			paramArray.add((String)commonId);
		}

		ObjectNode jsonObj = jsonNodeObj.objectNode();
		jsonObj.put("SecurityToken", UserProfileService.getSecurityToken());

		// The action defaults to REMOVE, so isAdded false sends "REMOVE" and isAdded true sends
		// "ADD".
		String actionVal = "REMOVE";
		if (isAdded) {
			actionVal = "ADD";
		}

		jsonObj.put("Action", actionVal);

		// Only the list field matching enType is written. For a type not handled here, the request
		// carries the token and action but no identifier list.
		switch (enType) {
			case GatewayDataType_MOVIE:
				if (paramArray.size() == 0) {
					jsonObj.put("ProgramIdentifierList", "");
				} else {
					jsonObj.put("ProgramIdentifierList", paramArray);
				}

				break;
			case GatewayDataType_TV:
				if (paramArray.size() == 0) {
					jsonObj.put("TvSeriesIdentifierList", "");
				} else {
					jsonObj.put("TvSeriesIdentifierList", paramArray);
				}

				break;
			case GatewayDataType_CELEBRITY:
				if (paramArray.size() == 0) {
					jsonObj.put("CelebrityIdentifierList", "");
				} else {
					jsonObj.put("CelebrityIdentifierList", paramArray);
				}

				break;
			case GatewayDataType_CHANNEL:
				if (paramArray.size() == 0) {
					jsonObj.put("ChannelIdentifierInfoList", "");
				} else {
					jsonObj.put("ChannelIdentifierInfoList", paramArray);
				}

				break;
			default:

				break;
		}

		setParameters(jsonObj);
	}
}
