/*
 * Builds a non-cached request that puts the device id into the tuning URL path and sends the
 * security token, channel number and source id, plus series and program ids when given.
 */
package com.brivoto.totalguide.requests;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;

// tune channel to device
public class TuningRequest extends BaseRequest {

    public TuningRequest(ResponseHandler rhandler, String deviceId, String channelNumber, int sourceId, String programId, String seriesId) {
        super(rhandler, 1, R.integer.request_channel_tune);
        this.setCacheable(false);
        this.setParamsType(1);

        String urlStrFormat = "/puma/v1/device/%s/tuning";
        this.setUrlStr(RequestService.getHost(false, true) + String.format(urlStrFormat, deviceId));

        this.addParameter("SecurityToken", UserProfileService.getSecurityToken());
        this.addParameter("ChannelNumber", channelNumber);
        this.addParameter("SourceId", sourceId);

        // Null series or program ids are left out entirely rather than sent as empty values.
        if(seriesId != null) {
            this.addParameter("SeriesId", seriesId);
        }
        if (programId != null) {
            this.addParameter("ProgramId", programId);
        }
    }
}
