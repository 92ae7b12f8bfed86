/*
 * Callback contract for delivering one parsed entity with caller data, or an error.
 */
package com.brivoto.totalguide.handlers;

public interface EntityDataHandler<T> {
    public void setEntity(T entity, Object userData);
    
    public void onError(BaseResponse result);
}
