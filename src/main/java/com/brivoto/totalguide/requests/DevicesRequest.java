/*
 * Builds a non-cached request for the account's device list at /puma/v2.2/account/devices, sending
 * the caller's security token both as the authToken header and as the request's user data.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class DevicesRequest extends BaseRequest {

    public DevicesRequest(ResponseHandler rhandler, String securityToken) {

        super(rhandler, 0, R.integer.request_devices);

        this.setUrlStr(RequestService.getHost(false, true) + "/puma/v2.2/account/devices");
        this.setCacheable(false);
        this.setHeader("authToken", securityToken);
        this.setUserData(securityToken);

    }
}
