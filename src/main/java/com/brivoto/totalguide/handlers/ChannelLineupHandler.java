/*
 * Builds the list of channel lineups from a Services array, one ChannelLineup per entry, and hands
 * it to a list handler. Each entry carries its ids, names, postal code and parsed time zones. The
 * handler is held strongly and called on the thread the response arrives on; nothing is posted to
 * the UI thread. A non-200 status, or a Services node that is not an array, goes to the handler's
 * onError.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.models.ChannelLineup;
import com.brivoto.totalguide.models.TimeZone;
import com.brivoto.totalguide.utils.DateTimeUtility;

import java.util.ArrayList;
import java.util.List;

public class ChannelLineupHandler implements ResponseHandler {

	private ListDataHandler<ChannelLineup> context;
	public List<ChannelLineup> channelList;

	public ChannelLineupHandler(ListDataHandler<ChannelLineup> channelLineupAdapter) {
		context = channelLineupAdapter;

	}

	@Override
	public void onComplete(BaseResponse result) {
		int status = result.getStatus();
		JsonNode arrChannels;
		ChannelLineup eachChannelLineUp;
		if (status == 200) {
			JsonNode rootNode = result.getData();
			arrChannels = rootNode.findPath("Services");
			// If Services is not an array, the response is reported as an error.
			if (arrChannels.isArray()) {
				// A new list is made for each response, so the public field holds only the latest
				// lineup rather than an accumulated one.
				channelList = new ArrayList<ChannelLineup>();
				for (JsonNode eachChannel : arrChannels) {

					// textValue returns null for a field whose value is not a JSON string.
					String serviceId = eachChannel.get("ServiceId").textValue();
					String serviceName = eachChannel.get("ServiceName").textValue();
					String msoId = eachChannel.get("MsoId").textValue();
					String msoName = eachChannel.get("MsoName").textValue();
					String postalCode = eachChannel.get("PostalCode").textValue();
					JsonNode arrTimeZones = eachChannel.get("TimeZones");
					List<TimeZone> timeZoneList = DateTimeUtility.parseJsonTimeZoneInfoArray(arrTimeZones);
					eachChannelLineUp = new ChannelLineup(serviceId, serviceName, msoId, msoName, postalCode,
							timeZoneList);
					channelList.add(eachChannelLineUp);
				}
				context.addItems(channelList);
			} else {
				onError(result);
			}
		} else {
			onError(result);
		}
	}

	@Override
	public void onError(BaseResponse result) {
		context.onError(result);
	}
}
