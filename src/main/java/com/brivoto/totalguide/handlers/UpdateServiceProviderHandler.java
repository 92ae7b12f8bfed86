/*
 * Reports a service-provider update to a weakly held ConditionDataHandler on the UI thread. Status
 * 200 posts success with no message, while any other status or an onError call posts failure with
 * the response's message.
 */
package com.brivoto.totalguide.handlers;

import com.brivoto.totalguide.runnables.CondiationDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;

public class UpdateServiceProviderHandler implements ResponseHandler {
    private WeakReference<ConditionDataHandler> mContext;

    public UpdateServiceProviderHandler(ConditionDataHandler context) {
        mContext = new WeakReference<ConditionDataHandler>(context);
    }

    @Override
    public void onComplete(BaseResponse result) {
        // Only 200 counts as success; any other completed status is treated like a transport
        // error.
        if (result.getStatus() == 200) {
            Utils.postToUIThread(new CondiationDataRunnable(mContext, true, null));
        } else {
            postError(result);
        }
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {
        Utils.postToUIThread(new CondiationDataRunnable(mContext, false, result.getMessage()));
    }
}
