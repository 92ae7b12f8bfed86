/*
 * Builds an uncached request for the channel lineups of an MSO in a country, optionally narrowed
 * by postal code, with the base URL's locale swapped for the lineup locale.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class ChannelLineupRequest extends BaseRequest {
	public ChannelLineupRequest(ResponseHandler rhandler, String msoId,
			String postalCode, String countryCode, String lineupLocale) {
		super(rhandler, 0, R.integer.channellineup);
		setCacheable(false);
		String baseURL = RequestService.getBaseUrl(true, true);
		// Replaces the "en-US" substring with lineupLocale; if the base URL does not contain
		// "en-US", the URL is left unchanged.
		baseURL = RequestService.getBaseUrl(true, true).replace("en-US",
				lineupLocale);
		setUrlStr(baseURL + "/Listing/GetChannelLineUps");
		addParameter("msoId", msoId);
		addParameter("countryCode", countryCode);
		// The postal code is optional; null leaves the parameter out.
		if (postalCode != null) {
			addParameter("postalCode", postalCode);
		}

	}
}
