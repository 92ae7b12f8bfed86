/*
 * Measures how far the server clock is from the device's UTC clock and stores that offset through
 * UserProfileService. It then notifies the condition-data listener on the UI thread, whether or
 * not the measurement succeeded.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.models.ServerUTCInfo;
import com.brivoto.totalguide.runnables.CondiationDataRunnable;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Date;

public class GetServerUTCInfoHandler implements ResponseHandler {

    private WeakReference<ConditionDataHandler> mContext;

    public GetServerUTCInfoHandler(ConditionDataHandler context) {
        mContext = new WeakReference<>(context);
    }

    @Override
    public void onComplete(BaseResponse result) {

        ObjectMapper mapper = new ObjectMapper();
        long offsetTime = 0;

        try {
            if (result.getStatus() == 200) {
                JsonNode dataNode = result.getData();
                ServerUTCInfo serverUtcInfo = mapper.readValue(dataNode.toString(), ServerUTCInfo.class);
                Date serverDate = DateTimeUtility.convertStringToDate(serverUtcInfo.getCurrentDateTime());
                long serverTime = serverDate.getTime();
                Date today = DateTimeUtility.utcNowWithoutOffset();
                long currentTime = today.getTime();
                // The offset is positive when the server is ahead. A server time of 12:00:05
                // against a device time of 12:00:00 gives 5000 ms.
                offsetTime = serverTime - currentTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A non-200 status or any exception leaves offsetTime at 0, so 0 is what gets stored.
        UserProfileService.setOffsetDeviceDateTimeUtc(offsetTime);
        Utils.postToUIThread(new CondiationDataRunnable(mContext, true, null));
    }


    @Override
    public void onError(BaseResponse result) {
        // The error path stores a zero offset and posts the same runnable as the success path.
        UserProfileService.setOffsetDeviceDateTimeUtc(0);
        Utils.postToUIThread(new CondiationDataRunnable(mContext, true, null));
    }

}
