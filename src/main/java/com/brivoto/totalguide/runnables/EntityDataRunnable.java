package com.brivoto.totalguide.runnables;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.EntityDataHandler;

import java.lang.ref.WeakReference;

/**
 * Carries one parsed entity, or the error, to a weakly held handler.
 */
public class EntityDataRunnable<T> implements Runnable {

    private WeakReference<EntityDataHandler<T>> mContext;
    private T mEntity;
    private Object mUserData;
    private BaseResponse mResult;

    public EntityDataRunnable(WeakReference<EntityDataHandler<T>> object, T entity, Object userData) {
        mContext = object;
        mEntity = entity;
        mUserData = userData;
    }

    public EntityDataRunnable(WeakReference<EntityDataHandler<T>> object, BaseResponse result) {
        mContext = object;
        mResult = result;
    }

    @Override
    public void run() {
        // If the handler has been collected, the result is dropped silently.
        EntityDataHandler<T> handler = mContext.get();
        if (handler != null) {
            if (mResult != null) {
                handler.onError(mResult);
            } else {
                handler.setEntity(mEntity, mUserData);
            }
        }
    }
}
