/*
 * Maps a celebrity-detail response onto one Celebrity object and posts it to an item handler on
 * the UI thread, together with the request's user data. The handler is held weakly. A non-200
 * status posts the response as an error with its own message. A mapping failure first replaces
 * that message with the server error text. onError posts every error, whatever the request type.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Celebrity;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * This is  CelebrityDetail class for getting the information of Celebrity
 */
public class CelebrityDetailHandler implements ResponseHandler {

    private WeakReference<ItemDataHandler<Celebrity>> mContext;

    public CelebrityDetailHandler(ItemDataHandler<Celebrity> context) {
        this.mContext = new WeakReference<ItemDataHandler<Celebrity>>(context);
    }
    @Override
    public void onComplete(BaseResponse result) {
        int requestVal=result.getRequest().getRequestType();
        ObjectMapper mapper = new ObjectMapper();   
        switch (requestVal) {
        case R.integer.request_celebrity_details:
            try {
                if (result.getStatus() == 200) {
                    JsonNode dataNode = result.getData();
                    // The whole data node is mapped, not a single field, so Celebrity must match
                    // the top-level shape of the data.
                    Celebrity celeb = mapper.readValue(dataNode.toString(), Celebrity.class);
                    // The request's user data is passed along with the result to the item handler.
                    Utils.postToUIThread(new ItemDataRunnable<Celebrity>(mContext, celeb,result.getRequest().getUserData()));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
            }
            postError(result);
            break;
        }

    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }
    private void postError(BaseResponse result) {
        Utils.postToUIThread(new ItemDataRunnable<Celebrity>(mContext, result));
    }

}
