/*
 * Builds a non-cached request for the server's UTC info, using the base URL without locale and a
 * fixed en-US path segment.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class ServerUtcInfoRequest extends BaseRequest {
    public ServerUtcInfoRequest(ResponseHandler rhandler) {
        super(rhandler, 0, R.integer.getutcinfo);
        this.setCacheable(false);

        String urlStr = RequestService.getBaseUrlWithoutLocale(false, false) + "/en-US/Listing/GetServerUtcInfo";
        this.setUrlStr(urlStr);
    }
}
