/*
 * Builds a cacheable request for one provider's details at /puma/v2.3/msos/ plus the provider id,
 * with the locale fixed to en-US and the device type to android.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class MsoDetailRequest extends BaseRequest {


    public MsoDetailRequest(ResponseHandler rhandler, String providerId) {
        super(rhandler, 0, R.integer.request_mso_detail);

        String urlStr = RequestService.getHost(true, true) + "/puma/v2.3/msos/" + providerId;
        this.setUrlStr(urlStr);
        this.setCacheable(true);
        this.addParameter("locale", "en-US");
        this.addParameter("devicetype", "android");
    }
}
