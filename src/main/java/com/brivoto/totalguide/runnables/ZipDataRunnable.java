/*
 * Tells a weakly held ZipDataHandler that the call with the given request id has finished. Nothing
 * happens once the handler has been collected.
 */
package com.brivoto.totalguide.runnables;

import com.brivoto.totalguide.handlers.ZipDataHandler;

import java.lang.ref.WeakReference;

public class ZipDataRunnable implements Runnable {
    private WeakReference<ZipDataHandler> handlerObj;
    private int reqId;

    public ZipDataRunnable(WeakReference<ZipDataHandler> cbObj, int requestId) {
        this.handlerObj = cbObj;
        this.reqId = requestId;
    }

    public void run() {
        ZipDataHandler objHandler = handlerObj.get();
        if (objHandler != null)
            objHandler.onCallFinish(reqId);
    }
}
