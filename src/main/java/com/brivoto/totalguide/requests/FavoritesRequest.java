/*
 * Builds a non-cached request for the account's favorites at /puma/v2.2/account/favorites, passing
 * the caller's security token as the authToken header and keeping it as the request's user data.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class FavoritesRequest extends BaseRequest {

    public FavoritesRequest(ResponseHandler rhandler, String securityToken) {

        super(rhandler, 0, R.integer.request_fav);

        this.setUrlStr(RequestService.getHost(false, true) + "/puma/v2.2/account/favorites");
        this.setCacheable(false);
        this.setHeader("authToken", securityToken);
        this.setUserData(securityToken);

    }

}
