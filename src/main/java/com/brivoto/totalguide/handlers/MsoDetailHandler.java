/*
 * Fetches detail data for one MSO, merges it into the MSO detail JSON kept by UserProfileService
 * under that MSO's id, and refreshes the supported MSO map. A non-200 reply is retried once by
 * resending the same request. After that retry, or on any exception, the weakly held listener gets
 * onError on the UI thread.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class MsoDetailHandler implements ResponseHandler {
    private WeakReference<ResponseHandler> mContext;
    private String msoId;
    // remaining retries when the detail request fails
    private int msoDetailRequestCounter = 1;


    public MsoDetailHandler(ResponseHandler context, String msoId) {
        this.mContext = new WeakReference<>(context);
        this.msoId = msoId;
    }

    @Override
    public void onComplete(BaseResponse result) {

        try {

            if (result.getStatus() == 200) {
                JsonNode detailJson = (result.getData()).findPath("DetailsInfo");
                JSONObject detailObj = new JSONObject(detailJson.toString());

                JSONObject completeJson;
                String jsonString = UserProfileService.getMSODetailJsonString();

                // With nothing stored yet, the merge starts from an empty object. Otherwise the
                // stored object is parsed and only the key for msoId is replaced, so the details
                // of other MSOs are kept.
                if (jsonString == null) {
                    completeJson = new JSONObject();
                } else {
                    completeJson = new JSONObject(jsonString);
                }

                completeJson.put(msoId, detailObj);

                UserProfileService.putMSODetailJsonString(completeJson.toString());
                SupportedMSOHelper.getInstance().updateSupportedMsoMapFromServerResponse();

                Utils.postToUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the listener has been collected by the time this runs, the result is
                        // dropped.
                        ResponseHandler act = mContext.get();
                        if (act != null) {
                            act.onComplete(result);
                        }
                    }
                });
                return;
            } else {
                // The counter starts at 1, so the first non-200 response triggers one resend, and
                // a second one falls through to postError.
                if (msoDetailRequestCounter > 0) {
                    msoDetailRequestCounter--;
                    RequestService.getData(result.getRequest());
                    return;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        postError(result);
    }

    @Override
    public void onError(BaseResponse result) {

        postError(result);
    }

    private void postError(final BaseResponse result) {

        Utils.postToUIThread(new Runnable() {
            @Override
            public void run() {
                ResponseHandler act = mContext.get();
                if (act != null) {
                    act.onError(result);
                }
            }
        });
    }


}
