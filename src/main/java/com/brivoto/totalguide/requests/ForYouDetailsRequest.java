/*
 * Builds a cacheable request for a caller-given URL with image size query parameters appended,
 * adds token, duration, page size and count parameters, and overrides getBytes to return just the
 * URL's bytes.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.HttpUtils;

public class ForYouDetailsRequest extends BaseRequest {

    public ForYouDetailsRequest(ResponseHandler rhandler, String urlStr, int width, int height) {
        super(rhandler, 1, R.integer.for_you_details);
        this.setCacheable(true);
        this.setParamsType(1);

        // add query params to url string
        String params = "w=" + width + "&h=" + height;
        // Only the For You image width adds the poster art filter; any other width sends just w
        // and h.
        if (width == Constants.FOR_YOU_IMAGE_WIDTH) {
            params += "&moviepit=Poster%20Art%20%284_COLON_3%29";
        }

        this.setUrlStr(HttpUtils.addQueryParamsToURL(urlStr, params));

        this.addParameter("SecurityToken", UserProfileService.getSecurityToken());
        // 14 * 24 * 60 = 20160 minutes, a two-week window.
        this.addParameter("DurationInMinutes", 14 * 24 * 60);
        this.addParameter("PageSize", 32);
        this.addParameter("MaxCount", 32);
    }

    @Override
    public byte[] getBytes() {
        return this.getUrlStr().getBytes();
    }
}
