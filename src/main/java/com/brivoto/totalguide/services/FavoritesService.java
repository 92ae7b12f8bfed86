/*
 * Fetches the signed-in user's favorites from the server and fans the result out as local
 * broadcasts. initialize starts one request per call, with the current security token, and only
 * when a user is authenticated. The shared dataFetcher callback then keeps a response only if the
 * userData it receives still equals the current token, saves it through UserProfileService, and
 * announces it on two events; a failure announces only one.
 */
package com.brivoto.totalguide.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.UserFavoritesHandler;
import com.brivoto.totalguide.models.RoviUserFavoritesData;

public class FavoritesService {

    private static final String logTag = "FAVORITESSERVICE";

    /**
     * One static callback instance serves every request, so it holds no per-request state; what
     * distinguishes responses is the userData string it is handed.
     */
    private static ItemDataHandler<RoviUserFavoritesData> dataFetcher = new ItemDataHandler<RoviUserFavoritesData>() {
        @Override
        public void setItem(RoviUserFavoritesData item, Object userData) {
            LogService.d(logTag, "Favorites data synced successfully.");
            String securityToken = (String)userData;
            // A response is ignored if the token has changed since it was requested (the
            // comparison ignores case), so stale data never overwrites the current profile's
            // favorites.
            if(UserProfileService.getSecurityToken().equalsIgnoreCase(securityToken)) {
                //Ignoring any old request
                UserProfileService.saveFavorites(item);

                // The first event uses the same string as
                // MyFavoriteChannelService.favUpdateChannelEvent, but unlike that class's
                // broadcasts it carries no "key" extra.
                Intent intent = new Intent("fav_channel_update_event");
                intent.putExtra("syncSuccess", true);
                LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);

                intent = new Intent("fav_update_event");
                intent.putExtra("syncSuccess", true);
                LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
            }
        }

        @Override
        public void onError(BaseResponse result) {
            LogService.d(logTag, "Favorites data cannot be synced.");
            // On error only "fav_update_event" is sent, and the stored favorites are left
            // unchanged.
            Intent intent = new Intent("fav_update_event");
            intent.putExtra("syncError", true);
            LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
        }
    };

    public static void initialize() {
        if(UserProfileService.getAuthenticatedUserInfo() != null) {
            LogService.d(logTag, "Fetching favorites data.");
            String securityToken = UserProfileService.getSecurityToken();
            UserFavoritesHandler handler = new UserFavoritesHandler(dataFetcher);
            RequestService.getFavorites(handler, securityToken);
        }
    }
}
