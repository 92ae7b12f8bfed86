/*
 * Binds the favourites reply to a RoviUserFavoritesData and posts it to the UI thread through a
 * weakly held receiver. A non-200 status, a binding exception or onError posts the response as the
 * error instead.
 */
package com.brivoto.totalguide.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.RoviUserFavoritesData;
import com.brivoto.totalguide.runnables.ItemDataRunnable;
import com.brivoto.totalguide.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Reads the account's favourites; the request's user data (its security token) goes along.
 */
public class UserFavoritesHandler implements ResponseHandler {

    private WeakReference<ItemDataHandler<RoviUserFavoritesData>> mContext;

    public UserFavoritesHandler(ItemDataHandler<RoviUserFavoritesData> context) {
        this.mContext = new WeakReference<ItemDataHandler<RoviUserFavoritesData>>(context);
    }

    @Override
    public void onComplete(BaseResponse result) {
        try {
            if (result.getStatus() == 200) {
                // The Data node is written back to text and bound by a new ObjectMapper; a null
                // Data node or a field the model cannot take throws and ends up in the catch
                // below.
                RoviUserFavoritesData favorites = new ObjectMapper().readValue(result.getData().toString(),
                        RoviUserFavoritesData.class);
                Utils.postToUIThread(new ItemDataRunnable<RoviUserFavoritesData>(mContext, favorites,
                        result.getRequest().getUserData()));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while binding replaces the reply's message with the generic server_error
            // text before the error is posted.
            result.setMessage(MainApplication.getContext().getResources().getString(R.string.server_error));
        }
        postError(result);
    }

    @Override
    public void onError(BaseResponse result) {
        postError(result);
    }

    private void postError(BaseResponse result) {
        Utils.postToUIThread(new ItemDataRunnable<RoviUserFavoritesData>(mContext, result));
    }
}
