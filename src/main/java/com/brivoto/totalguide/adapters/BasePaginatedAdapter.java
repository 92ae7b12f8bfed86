/*
 * Pages a list into an unbounded map keyed by absolute position and keeps only a window of pages
 * around the page being viewed. Pages load through the subclass's getPage. fetchBulk drops pages
 * outside the window and requests those inside it. pageMap records pages requested (1) or loaded
 * (0), and addPage stores results and grows the count.
 */
package com.brivoto.totalguide.adapters;

import android.annotation.SuppressLint;
import android.widget.BaseAdapter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BasePaginatedAdapter<T> extends BaseAdapter {

    private int pageSize;
    private int listSize;
    private int fetchSize;
    private ConcurrentHashMap<Integer, T> mMemoryCache;
    private ConcurrentHashMap<Integer, Integer> pageMap;

    public abstract void refreshContent();

    public abstract void getPage(int pageIndex);

    @SuppressLint("UseSparseArrays")
    public BasePaginatedAdapter(int pagesize, int fetchsize) {

        fetchSize = fetchsize;
        pageSize = pagesize;
        listSize = 0;
        mMemoryCache = new ConcurrentHashMap<Integer, T>();
        pageMap = new ConcurrentHashMap<Integer, Integer>();
        // getPage for the first window runs here, before any subclass constructor body.
        fetchBulk(0);
    }

    @Override
    public int getCount() {

        return listSize;
    }

    public void fetchBulk(int currentPage) {

        int offset = fetchSize / 2;
        // Drop pages outside the window around the current page
        for (Integer page : pageMap.keySet()) {

            if (page < (currentPage - offset)
                    || page > (currentPage + offset)) {
                removePage(page);
            }
        }

        // With fetchSize 4 the offset is 2, so pages currentPage-2 to currentPage+2 are kept but
        // only currentPage-2 to currentPage+1 are requested.
        for (int i = 0; i < fetchSize; i++) {
            fetchPage(currentPage + i - offset);
        }
    }

    public void removePage(int page) {

        // Untracked pages are left alone; removing a page also clears its marker so fetchPage can
        // request it again.
        if (pageMap.get(page) != null) {

            int key = page * pageSize;

            for (int i = key; i < pageSize + key; i++) {

                mMemoryCache.remove(i);
            }

            pageMap.remove(page);
        }
    }

    public void addPage(List<T> items, int page) {

        int key = page * pageSize;

        for (T item : items) {

            // Incoming items overwrite any existing entries at these keys.
            mMemoryCache.put(key, item);
            key++;
        }

        // The count grows only when a non-empty page starts at or past the current end.
        if (!items.isEmpty() && pageSize * page >= listSize) {

            listSize = key;
        }

        pageMap.put(page, 0);
        // Refreshes after every page, even one that does not change the count.
        refreshContent();
    }

    public void replacePage(List<T> items, int page) {

        if (pageMap.get(page) != null) {

            int key = page * pageSize;

            for (T item : items) {

                // Only positions already held are replaced; extra items beyond them are dropped.
                if (mMemoryCache.get(key) != null) {

                    mMemoryCache.put(key, item);
                }

                key++;
            }

            refreshContent();
        }
    }

    public void replaceItem(T item, int page, int index) {

        if (pageMap.get(page) != null) {

            int key = pageSize * page + index;

            if (mMemoryCache.get(key) != null) {

                mMemoryCache.put(key, item);
            }

            refreshContent();
        }
    }

    public void fetchPage(int page) {

        if (page >= 0) {

            Integer inProcess = pageMap.get(page);
            if (inProcess == null) {

                pageMap.put(page, 1);
                getPage(page);

            }
        }
    }

    @Override
    public T getItem(int position) {

        T currentItem = mMemoryCache.get(position);
        int currentPage = position / pageSize;

        if (currentItem == null) {

            // listSize does not shrink when pages are removed, so a dropped position reads null
            // here and its page is requested again.
            fetchPage(currentPage);
            currentItem = null;

        } else {

            if (position % pageSize == (pageSize / 2)) {
                fetchBulk(currentPage);
            }
        }

        return currentItem;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}
