package com.brivoto.totalguide.handlers;

/**
 * Receives either one downloaded item with the request's user data, or the error response.
 */
public interface ItemDataHandler<T> {

    /**
     * //Implement this function in activity, callback to set the downloaded data to Views in UI
     *
     * @param obj
     * @param userData
     */
    void setItem(T obj, Object userData);

    /**
     * //Implement this function inActivity, callback when error happens
     *
     * @param result
     */
    void onError(BaseResponse result);
}
