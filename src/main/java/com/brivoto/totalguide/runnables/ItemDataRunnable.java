package com.brivoto.totalguide.runnables;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ItemDataHandler;

import java.lang.ref.WeakReference;

/**
 * Carries one downloaded item, or the error, to a weakly held handler.
 */
public class ItemDataRunnable<T> implements Runnable {

    private WeakReference<ItemDataHandler<T>> mContext;
    private T mItem;
    private Object mUserData;
    private BaseResponse mResult;

    public ItemDataRunnable(WeakReference<ItemDataHandler<T>> object, T item, Object userData) {
        mContext = object;
        mItem = item;
        mUserData = userData;
    }

    public ItemDataRunnable(WeakReference<ItemDataHandler<T>> object, BaseResponse result) {
        mContext = object;
        mResult = result;
    }

    @Override
    public void run() {
        // If the handler has been collected, the result is dropped silently.
        ItemDataHandler<T> handler = mContext.get();
        if (handler != null) {
            if (mResult != null) {
                handler.onError(mResult);
            } else {
                handler.setItem(mItem, mUserData);
            }
        }
    }
}
