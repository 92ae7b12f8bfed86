/*
 * Delivers one paged-list update to a weakly held PageDataHandler: add or replace a whole page,
 * replace one item at a position within a page, or report an error. The first constructor takes
 * the action code from the caller, while the other two fix it to ReplaceItem or Error, and run
 * dispatches on actionType.
 */
package com.brivoto.totalguide.runnables;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.PageDataHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class PageDataRunnable<T> implements Runnable {
    public static final int AddPage = 0;
    public static final int ReplacePage= 1;
    public static final int ReplaceItem= 2;
    public static final int Error= 3;

    private WeakReference<PageDataHandler<T>> mContext;
    List<T> mItems;
    T mItem;
    BaseResponse mResult;
    private int actionType;
    private int mPageNo;
    private int mPageIndex;
    /**
     * Intended for the AddPage and ReplacePage codes, with the items and page number forwarded as
     * they are. Any code outside 0 to 3 makes run do nothing.
     */
    public PageDataRunnable(WeakReference<PageDataHandler<T>> object, int type,  List<T> items, int pageNo) {
        mContext = object;
        actionType = type;
        mItems = items;
        mPageNo = pageNo;
    }

    /**
     * pageNo selects the page and pageIndex the item's position within it, and both are forwarded
     * unchanged to replaceItem.
     */
    public PageDataRunnable(WeakReference<PageDataHandler<T>> object, T item, int pageNo, int pageIndex) {
        mContext = object;
        actionType = ReplaceItem ;
        mItem = item;
        mPageNo = pageNo;
        mPageIndex = pageIndex;
    }

    public PageDataRunnable(WeakReference<PageDataHandler<T>> object, BaseResponse result) {
        mContext = object;
        actionType = Error;
        mResult = result;

    }

    public void run() {
        // When the handler has been collected, the update is dropped without any callback.
        PageDataHandler<T> handler = mContext.get();
        if (handler != null) {
            switch (actionType) {
                case AddPage: //0
                    handler.addPage(mItems, mPageNo);
                    break;
                case ReplacePage: //1
                    handler.replacePage(mItems, mPageNo);
                    break;
                case ReplaceItem: //2
                    handler.replaceItem(mItem, mPageNo, mPageIndex);
                    break;
                case Error: //3
                    handler.onError(mResult);
                    break;
                default:
                    break;
            }
        }
    }



}
