/*
 * Delivers a loaded bitmap and its URL, or a failure result, to a BitmapResponseHandler that is
 * held only weakly.
 */
package com.brivoto.totalguide.runnables;

import android.graphics.Bitmap;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.BitmapResponseHandler;

import java.lang.ref.WeakReference;

public class BitmapImageRunnable implements Runnable {
    private WeakReference<BitmapResponseHandler> handlerObj;
    private Bitmap bitmap;
    private String imageUrl;
    private BaseResponse result;


    public BitmapImageRunnable(WeakReference<BitmapResponseHandler> cbObj, Bitmap bitmap, String url) {
        this.handlerObj = cbObj;
        this.bitmap = bitmap;
        this.imageUrl = url;
    }

    public BitmapImageRunnable(WeakReference<BitmapResponseHandler> cbObj, BaseResponse bResult) {
        this.handlerObj = cbObj;
        this.result = bResult;
    }

    /**
     * Nothing is delivered once the handler has been collected. The error constructor leaves
     * bitmap null, so it always reaches onError. A null bitmap passed to the first constructor
     * also reaches onError, with a null result.
     */
    public void run() {
        BitmapResponseHandler objHandler = handlerObj.get();
        if (objHandler != null) {
            if (bitmap != null)
                objHandler.onComplete(bitmap, imageUrl);
            else {
                objHandler.onError(result);
            }
        }
    }

}
