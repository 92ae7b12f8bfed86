/*
 * Builds a non-cached request to /puma/v2.3/account/unique/ followed by emailaddress or username,
 * with the value to check in q.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

public class UniqueIDRequest extends BaseRequest {

    public static final int EMAIL = 0;
    public static final int USERNAME = 1;

    public UniqueIDRequest(ResponseHandler rhandler, int idType, String idValue) {
        super(rhandler, 0, R.integer.request_unique_id);
        this.setCacheable(false);

        String idTypeStr = "emailaddress";
        // Only USERNAME selects username; EMAIL and any other number fall back to emailaddress,
        // e.g. idType 5 sends emailaddress.
        if(idType == USERNAME) {
            idTypeStr = "username";
        }

        String urlStrFormat = "/puma/v2.3/account/unique/%s";
        String appendedUrlStr = String.format(urlStrFormat, idTypeStr);

        this.setUrlStr(RequestService.getHost(false, true) + appendedUrlStr);

        this.addParameter("q", idValue);

    }
}
