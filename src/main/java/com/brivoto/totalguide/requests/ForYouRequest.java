/*
 * Builds the GET request for the user's recommendations. The path uses the current profile's
 * provider and service ids. RequestService supplies the base, and the session token goes in a
 * header. All of these are read once, when the request is built.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;

public class ForYouRequest extends BaseRequest {

    /**
     * Fetches the user's recommendation lists; never cached, since they follow the user's taste.
     */
    public ForYouRequest(ResponseHandler rhandler) {
        // Type 0 is GET, and handlers switch on for_you_list.
        super(rhandler, 0, R.integer.for_you_list);
        this.setCacheable(false);

        String urlFormat = "/Program/Recommended/foryou/%s/%s";
        // With provider id p1 and service id s2, the path is /Program/Recommended/foryou/p1/s2.
        String urlText = String.format(urlFormat, UserProfileService.getProviderId(), UserProfileService.getServiceId());
        this.setUrlStr(RequestService.getBaseUrl(true, true) + urlText);
        this.setHeader("authToken", UserProfileService.getSecurityToken());
    }
}
