/*
 * Delivers a BaseResponse to a weakly held ResponseHandler, as onComplete when built with
 * ONCOMPLETE and as onError when built with ONERROR.
 */
package com.brivoto.totalguide.runnables;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ResponseHandler;

import java.lang.ref.WeakReference;

public class ResponseRunnable implements Runnable {
    /**
     * These are the public status codes that callers pass as type. Any other value makes run
     * ignore the response.
     */
    public static final int ONCOMPLETE = 1;
    public static final int ONERROR = 2;

    private WeakReference<ResponseHandler> handlerObj;
    private int mStatus;
    private BaseResponse mResult;

    public ResponseRunnable(WeakReference<ResponseHandler> cbObj, int type, BaseResponse result) {
        this.handlerObj = cbObj;
        this.mStatus = type;
        this.mResult = result;
    }

    public void run() {
        // When the handler has been garbage collected, the result is dropped without any callback.
        ResponseHandler objHandler = handlerObj.get();
        if (objHandler != null) {
            switch (mStatus) {
                case ONCOMPLETE://1
                    objHandler.onComplete(mResult);
                    break;
                case ONERROR://2
                    objHandler.onError(mResult);
                    break;
                default:
                    break;
            }
        }
    }

}
