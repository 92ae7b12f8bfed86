package com.brivoto.totalguide.handlers;

import java.util.List;

/**
 * Callback for paged list responses. Besides adding a page, cached data can be replaced one item
 * at a time by page and index, or a whole page at once.
 */
public interface PageDataHandler<T> {

    /**
     * //Implement this function in activity, callback to set the downloaded data to Views in UI
     *
     * @param list
     * @param page
     */
    void addPage(List<T> list, int page);

    /**
     * //Implement this function in activity, callback when error happens
     *
     * @param result
     */
    void onError(BaseResponse result);


    /**
     * //Implement this function in activity, callback to replace the cached data with downloaded data
     *
     *
     * @param item
     * @param page
     * @param index
     */
    void replaceItem(T item, int page, int index);

    /**
     * //Implement this function in activity, callback to replace the cached data with downloaded data
     *
     *
     * @param list
     * @param page
     */
    void replacePage(List<T> list, int page);

}
