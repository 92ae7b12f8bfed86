/*
 * Callback pair for server responses; onComplete can still carry a non-200 status.
 */
package com.brivoto.totalguide.handlers;

public interface ResponseHandler {
    public void onComplete(BaseResponse result);

    public void onError(BaseResponse result);
}
