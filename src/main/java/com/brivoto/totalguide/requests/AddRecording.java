/*
 * Builds the request that adds a one-time recording. The caller's JSON options become the body,
 * and the URL joins the recording base URL, the current device profile id and the API key.
 */
package com.brivoto.totalguide.requests;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.UserProfileService;

public class AddRecording extends BaseRequest {
	public AddRecording(ResponseHandler rhandler, JsonNode recordingOpts) {
		// The second argument is 1, as in the other requests here that send a JSON body with
		// params type 1.
		super(rhandler, 1, R.integer.add_onetime_recording);
		setCacheable(false);
		setParamsType(1);
		setParameters(recordingOpts);
		// The current device detail model must exist when this runs, or the chained
		// getDeviceProfileId call throws.
		setUrlStr(RecordingService.getBaseUrl()
				+ UserProfileService.getCurrentDeviceDetailModel()
						.getDeviceProfileId() + "/recording?apikey="
				+ RecordingService.getApikey());
	}
}
