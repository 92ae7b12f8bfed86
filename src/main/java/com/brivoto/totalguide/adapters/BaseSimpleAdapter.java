/*
 * Holds a flat list of items keyed by position 0 to n-1 and reports its size as the count.
 * Subclasses load data in getData and redraw in refreshContent.
 */
package com.brivoto.totalguide.adapters;

import android.widget.BaseAdapter;

import com.brivoto.totalguide.handlers.ListDataHandler;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseSimpleAdapter<T> extends BaseAdapter implements ListDataHandler<T> {

    private ConcurrentHashMap<Integer, T> mMemoryCache = new ConcurrentHashMap<Integer, T>();

    public abstract void getData();

    public abstract void refreshContent();

    public void addItems(List<T> items) {

        // Clears the held items, then stores the new list from key 0.
        mMemoryCache.clear();
        int key = 0;

        for (T item : items) {

            mMemoryCache.put(key, item);
            key++;
        }

        refreshContent();
    }

    public void replaceItem(T item, int key) {

        // Only an existing key is replaced, but the view is refreshed either way.
        if (mMemoryCache.get(key) != null) {

            mMemoryCache.put(key, item);
        }

        refreshContent();
    }

    @Override
    public int getCount() {

        return mMemoryCache.size();
    }

    @Override
    public T getItem(int position) {

        // Returns null for any position not held.
        T currentItem = mMemoryCache.get(position);

        return currentItem;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }
}
