package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;

// The device disk space is checked so do not cache the request
public class DiskSpaceRequest extends BaseRequest {

    /**
     * A null deviceProfileId becomes the literal path segment "null".
     */
    public DiskSpaceRequest(ResponseHandler rhandler, String deviceProfileId) {

        super(rhandler, 0, R.integer.request_diskspace);

        this.setCacheable(false);
        // Disk space is read per device, so the id sits in the path.
        this.setUrlStr(RequestService.getBaseUrl(false, true) + "/Device/" + deviceProfileId + "/diskspace");

    }

}
