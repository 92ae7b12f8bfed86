/*
 * Builds a non-cached request for programs premiering this week, with provider and service ids in
 * the path and query parameters for the current UTC date, a duration of 60 and the carousel image
 * size.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.DateTimeUtility;

public class HomePremieringsRequest extends BaseRequest {

    public HomePremieringsRequest(ResponseHandler rhandler) {
        super(rhandler, 0, R.integer.home_premierings);
        this.setCacheable(false);

        String urlFormat = "/Program/Recommended/premieringthisweek/%s/%s/";
        String urlText = String.format(urlFormat, UserProfileService.getProviderId(), UserProfileService.getServiceId());
        String urlStr = RequestService.getBaseUrl(true, true) + urlText;
        this.setUrlStr(urlStr);

        // startDateUtc is read from utcNow at construction, so an instance built earlier keeps the
        // older date.
        this.addParameter("startDateUtc", DateTimeUtility.getDateString(DateTimeUtility.utcNow()));
        this.addParameter("duration", String.valueOf(60));
        this.addParameter("w", Constants.HOME_SCREEN_CAROUSEL_IMAGE_WIDTH);
        this.addParameter("h", Constants.HOME_SCREEN_CAROUSEL_IMAGE_HEIGHT);

    }

}
