/*
 * Builds a non-cached request for one recording: the URL joins the recording service base URL, the
 * current device's profile id, the recording id and a ;type= matrix parameter taken from the
 * caller.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.UserProfileService;

public class DeleteRecording extends BaseRequest {

    public DeleteRecording(ResponseHandler rhandler, String recordingId, String recordingType) {

        super(rhandler, 3, R.integer.delete_recording_request);

        this.setCacheable(false);
        this.setUrlStr(RecordingService.getBaseUrl() + UserProfileService.getCurrentDeviceDetailModel().getDeviceProfileId() + "/recording/"
                + recordingId + ";type=" + recordingType);
    }
}
