/*
 * Builds a non-cached request for the current device's recordings of one type: the type ends the
 * URL path after the device profile id, and query parameters add service, provider, locale and the
 * DVR image size.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;

public class GetRecordings extends BaseRequest {
    
    public GetRecordings(ResponseHandler rhandler, String type) {
        
        super(rhandler, 0, R.integer.get_recording_request);

        this.setCacheable(false);
        // The device profile id comes from the current device model, so the list is per device.
        this.setUrlStr(RecordingService.getBaseUrl() + UserProfileService.getCurrentDeviceDetailModel().getDeviceProfileId() + "/recording/" + type);

        this.addParameter("serviceId", UserProfileService.getServiceId());
        this.addParameter("provider", UserProfileService.getProviderId());
        this.addParameter("locale", RequestService.getLocale());
        this.addParameter("w", Constants.DVR_IMAGE_WIDTH);
        this.addParameter("h", Constants.DVR_IMAGE_HEIGHT);

    }
}
