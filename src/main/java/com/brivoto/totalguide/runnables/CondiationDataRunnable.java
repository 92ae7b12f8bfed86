/*
 * Delivers a success flag and a message to a weakly held ConditionDataHandler, and does nothing if
 * the handler has already been collected. The fields are set once in the constructor and are read
 * only by run.
 */
package com.brivoto.totalguide.runnables;

import com.brivoto.totalguide.handlers.ConditionDataHandler;

import java.lang.ref.WeakReference;

public class CondiationDataRunnable implements Runnable {
    private WeakReference<ConditionDataHandler> handlerObj;
    private boolean isSuccess;
    private String message;

    public CondiationDataRunnable(WeakReference<ConditionDataHandler> cbObj, boolean success, String msg) {
        this.handlerObj = cbObj;
        this.isSuccess = success;
        this.message = msg;
    }

    public void run() {
        ConditionDataHandler handler = handlerObj.get();
        if (handler != null) {
            handler.onComplete(isSuccess, message);
        }
    }
}
