/*
 * Builds an uncached autosuggest search request that sends the user's query text and, for three
 * data types, a type filter.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.RequestService;

public class AutoSuggestRequest extends BaseRequest {

	public AutoSuggestRequest(ResponseHandler rhandler, String query,
			GatewayDataType type) {
		super(rhandler, 0, R.integer.request_autosuggest);
		setCacheable(false);
		setUrlStr(RequestService.getBaseUrl(true, true) + "/Search/AutoSuggest/");
		addParameter("q", query);
		// Movie, TV and celebrity become Movie, TvSeries and Person; any other type adds no type
		// parameter, leaving only q. A null type throws a NullPointerException at the switch.
		switch (type) {
		case GatewayDataType_MOVIE:
			addParameter("type", "Movie");
			break;
		case GatewayDataType_TV:
			addParameter("type", "TvSeries");
			break;
		case GatewayDataType_CELEBRITY:
			addParameter("type", "Person");
			break;
		default:
			break;
		}
	}

}
