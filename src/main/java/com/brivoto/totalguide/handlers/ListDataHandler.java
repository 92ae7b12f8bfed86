package com.brivoto.totalguide.handlers;

import java.util.List;

/**
 * Callback for list responses. It gets either the full list, a single item that replaces a cached
 * one at its index, or the error.
 */
public interface ListDataHandler<T> {

    /**
     * //Implement this function in activity, callback to set the downloaded data to Views in UI
     *
     * @param list
     */
    void addItems(List<T> list);

    /**
     * //Implement this function in activity, callback to replace the cached data with downloaded data
     *
     *
     * @param item
     * @param index
     */
    void replaceItem(T item, int index);

    /**
     * //Implement this function inActivity, callback when error happens
     *
     * @param result
     */
    void onError(BaseResponse result);
}
