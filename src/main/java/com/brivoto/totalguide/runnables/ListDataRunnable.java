/*
 * Delivers one list update to a weakly held ListDataHandler: a batch of items to add, a single
 * item to replace at an index, or an error result. Each constructor fixes the kind through type
 * and fills only the fields that kind uses, and run dispatches on type.
 */
package com.brivoto.totalguide.runnables;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ListDataHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class ListDataRunnable<T> implements Runnable {
    /**
     * These private kind codes are set by the constructors and must match the cases in run.
     */
    private static final int Add = 0;
    private static final int Replace = 1;
    private static final int Error = 2;

    private WeakReference<ListDataHandler<T>> mContext;
    private int type;

    List<T> mItems;
    T mItem;
    int indexOfItem;
    BaseResponse mResult;

    public ListDataRunnable(WeakReference<ListDataHandler<T>> object, List<T> items) {
        mContext = object;
        type = Add;
        mItems = items;
    }

    /**
     * The index is passed unchanged to replaceItem, with no range check here.
     */
    public ListDataRunnable(WeakReference<ListDataHandler<T>> object, T item, int index) {
        mContext = object;
        type = Replace;
        mItem = item;
        indexOfItem = index;
    }

    public ListDataRunnable(WeakReference<ListDataHandler<T>> object, BaseResponse result) {
        mContext = object;
        type = Error;
        mResult = result;
    }

    @Override
    public void run() {
        // When the handler has been collected, the update is dropped.
        ListDataHandler<T> handler = mContext.get();
        if (handler != null)
        {
            switch (type){
                case Add ://0
                    handler.addItems(mItems);
                    break;
                case Replace://1
                    handler.replaceItem(mItem, indexOfItem);
                    break;
                case Error://2
                    handler.onError(mResult);
                    break;
                default:
                    break;
            }

        }
    }
}
