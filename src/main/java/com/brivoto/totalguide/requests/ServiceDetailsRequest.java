/*
 * Builds a request for the details of the user's service over 14 days from the current UTC date,
 * with channel thumbnail size parameters, and overrides getBytes to return the URL's bytes.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.DateTimeUtility;

public class ServiceDetailsRequest extends BaseRequest {

    public ServiceDetailsRequest(ResponseHandler rhandler) {

        super(rhandler, 0, R.integer.service_details);

        String urlFormat =  "/Listing/ServiceDetails/%s";
        String urlText = String.format(urlFormat, UserProfileService.getServiceId());
        String urlStr = RequestService.getBaseUrl(true, true) + urlText;
        this.setUrlStr(urlStr);

        // The start date is read at construction, so it reflects when this object was made rather
        // than when it is sent.
        this.addParameter("startDateUtc", DateTimeUtility.getDateString(DateTimeUtility.utcNow()));
        this.addParameter("durationInDays", String.valueOf(14));
        this.addParameter("w", String.valueOf(Constants.CHANNEL_THUMBNAIL_WIDTH));
        this.addParameter("h", String.valueOf(Constants.CHANNEL_THUMBNAIL_HEIGHT));

    }
    
    @Override
	public byte[] getBytes() {
	return this.getUrlStr().getBytes();
}

}
