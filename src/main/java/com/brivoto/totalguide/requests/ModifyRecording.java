/*
 * Builds a non-cached request that sends the caller's JSON recording options as the body to the
 * scheduled recording with the given id on the current device.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.UserProfileService;

public class ModifyRecording extends BaseRequest {
    
    public ModifyRecording(ResponseHandler rhandler, JsonNode recordingOpts, String recId) {
        
        super(rhandler, 2, R.integer.add_onetime_recording);

        this.setCacheable(false);
        this.setParamsType(1);
        this.setParameters(recordingOpts);
        // The ;type= value is fixed to scheduled rather than passed in.
        this.setUrlStr(RecordingService.getBaseUrl() + UserProfileService.getCurrentDeviceDetailModel().getDeviceProfileId() + "/recording/"
                + recId + ";type=scheduled");

    }

}
