/*
 * Holds a list of items by position, with a count set separately through setCount, and loads
 * secondary data for the visible rows once scrolling stops. getData loads the items and addItems
 * stores them. getSecondaryData fetches extra data for a visible range, and cancelRequestsForData
 * runs when the user starts a touch scroll.
 */
package com.brivoto.totalguide.adapters;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.brivoto.totalguide.handlers.ListDataHandler;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseTwoLevelSimpleAdapter<T> extends BaseAdapter implements ListDataHandler<T>, AbsListView.OnScrollListener {

    private ConcurrentHashMap<Integer, T> mMemoryCache = new ConcurrentHashMap<Integer, T>();
    private int Count = 0;
    private boolean isScrolling = false;

    public abstract void getData();

    public abstract void cancelRequestsForData();

    public abstract void refreshContent(boolean ignoreState);

    public abstract void getSecondaryData(int firstIndex, int lastIndex);

    @Override
    public void addItems(List<T> items) {

        // Keys past the new list's length keep their old items; clearCache removes everything.
        int key = 0;

        for (T item : items) {

            mMemoryCache.put(key, item);
            key++;
        }

        refreshContent(true);
    }

    @Override
    public void replaceItem(T item, int key) {

        if (mMemoryCache.get(key) != null) {

            mMemoryCache.put(key, item);
        }

        refreshContent(false);
    }

    public void clearCache() {
        mMemoryCache.clear();
    }

    public int getCacheSize() {
        return mMemoryCache.size();
    }

    public void setCount(int Count) {
        this.Count = Count;
    }

    /**
     * The count comes only from setCount, so it can differ from the number of cached items, and
     * getItem can return null within it.
     */
    @Override
    public int getCount() {

        return Count;
    }

    @Override
    public T getItem(int position) {

        T currentItem = mMemoryCache.get(position);

        return currentItem;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Every state change sets the flag first, and only the idle state clears it, so it stays
        // true through touch scrolling and flings.
        isScrolling = true;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            isScrolling = false;
            Integer fvisibleItem = view.getFirstVisiblePosition();
            Integer lvisibleItem = view.getLastVisiblePosition();

            getSecondaryData(fvisibleItem, lvisibleItem);

        } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {

            // Flinging cancels nothing; only a touch scroll calls cancelRequestsForData.
            cancelRequestsForData();
        }
    }

    public boolean isScrolling() {

        return isScrolling;
    }
}
