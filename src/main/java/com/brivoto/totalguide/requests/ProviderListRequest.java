/*
 * Builds a non-cached request for the full provider list at /puma/v1/msos/, with hd set to false,
 * the locale fixed to en-US and the device type to android.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class ProviderListRequest extends BaseRequest {

    public ProviderListRequest(ResponseHandler rhandler) {

        super(rhandler, 0, R.integer.get_provider_list);

        this.setCacheable(false);

        // Get all providers
        this.setUrlStr(RequestService.getHost(true, true) + "/puma/v1/msos/");
        this.addParameter("hd", "false");
        this.addParameter("locale", "en-US");
        this.addParameter("devicetype", "android");
    }
}
