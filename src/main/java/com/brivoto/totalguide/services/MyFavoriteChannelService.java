/*
 * Applies a channel favorite toggle to the local profile at once, then keeps server updates
 * ordered per channel. At most one request per channel is tracked in firstRequestMap; toggles made
 * while it is pending only overwrite a single wish in laterRequestChange. successCallback and
 * errorCallback broadcast the outcome, then removeFirstReq clears the pending entry and sends the
 * stored wish if the server state will not already match it. Each entry point wraps its work in a
 * Thread that is never started but handed to Utils.postToUIThread.
 */
package com.brivoto.totalguide.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.handlers.UpdateFavoriteListHandler;
import com.brivoto.totalguide.models.ChannelUniqueIdentifierInfo;
import com.brivoto.totalguide.utils.Utils;

import java.util.concurrent.ConcurrentHashMap;

public class MyFavoriteChannelService {

	private static final String logTag = "FAVORITECHANNELSERVICE";
	
	public static final String favUpdateChannelEvent = "fav_channel_update_event";
	
	//Map of channel to the id of its pending first request.
	private static ConcurrentHashMap<ChannelUniqueIdentifierInfo, Integer> firstRequestMap = new ConcurrentHashMap<ChannelUniqueIdentifierInfo, Integer>();
	
	//Hashmap to store whethere later{after first request} request to be removed or added( true to be added / false to be removed ).
	public static ConcurrentHashMap<ChannelUniqueIdentifierInfo, Boolean> laterRequestChange = new ConcurrentHashMap<ChannelUniqueIdentifierInfo, Boolean>();

	/**
	 * Local state changes before any request, so the UI reflects the toggle even while the server
	 * call is pending.
	 */
	public static void updateFavoriteItem( final ChannelUniqueIdentifierInfo info, final boolean add ){
		
		Thread thread = new Thread() {
		
			@Override
			public void run() {
			
				LogService.d(logTag, "Update favorite item called.");
				updateFavoriteItemLocal(info, add);
				
				if( firstRequestMap.get(info) == null ) {
					
					UpdateFavoriteListHandler handler = new UpdateFavoriteListHandler(info, add);
					
					int rid = RequestService.updateFavChannels(handler, info, add);
					firstRequestMap.put(info, rid);
					LogService.d(logTag, "Request created for id: " + info.getKey());
				}
				else{
					// Only the last wish is kept: adding, removing and adding again while the
					// first add is pending leaves later=true, which removeFirstReq drops if that
					// add succeeds.
					laterRequestChange.put(info, add);
					LogService.d(logTag, "Request added in later request with value: " + add);
				}
			}
		};
		Utils.postToUIThread(thread);
	}
	
	private static void updateFavoriteItemLocal( ChannelUniqueIdentifierInfo channelInfo, boolean toBeAdded  ){

		LogService.d(logTag, "Updating shared preferences for channel favorites.");
		LogService.d(logTag, "Updating channel: " + UserProfileService.getFavChannels().toString() );
		if( toBeAdded ) {
			UserProfileService.addFavChannelObject(channelInfo);
		}
		else{
			UserProfileService.removeFavChannelObject(channelInfo);
		}
		LogService.d(logTag, "After updating channel: " + UserProfileService.getFavChannels().toString() );
	}
	
	private static void removeFirstReq( final ChannelUniqueIdentifierInfo info, final Boolean firstCallSucceeded, final Boolean wasToAdd ) {
		
		LogService.d(logTag, "Removing first req: " + firstRequestMap.get(info));
		firstRequestMap.remove(info);
		if(laterRequestChange.get(info) == null){
			LogService.d(logTag, "No later request.");
		}
		else{
			
			// The stored wish is dropped when the server already holds it. For example, first add
			// succeeded and later wish add means nothing to send, and first add failed and later
			// wish remove means the channel is already absent. The opposite cases, such as an add
			// that succeeded followed by a later remove, send a new request.
			if( (firstCallSucceeded && wasToAdd.equals(laterRequestChange.get(info)))||( !firstCallSucceeded && !wasToAdd.equals(laterRequestChange.get(info))) ){
				laterRequestChange.remove(info);
				LogService.d(logTag, "Later request matches current state no need of new request.");
			}
			else{
				
				UpdateFavoriteListHandler handler = new UpdateFavoriteListHandler(info,laterRequestChange.get(info));
				int rid = RequestService.updateFavChannels(handler, info, laterRequestChange.get(info));
				
				// The follow-up becomes the channel's new first request, so its callback runs this
				// same reconciliation again.
				firstRequestMap.put(info, rid);
				laterRequestChange.remove(info);
				LogService.d(logTag, "Later request now created as first request with id: " + rid);
			}
		}
	}
	
	
	private static boolean isAnyLaterRequest( final ChannelUniqueIdentifierInfo req){
		return laterRequestChange.get(req) != null;
	}
	
	public static void successCallback( final ChannelUniqueIdentifierInfo info, final Boolean toAdd) {
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				LogService.d(logTag, "Sending success broadcast.");
				boolean anyLaterRequest = isAnyLaterRequest(info);
				// If a later opposite toggle exists, local state already shows that wish and a new
				// request will follow, so announcing this success would contradict the UI.
				if( anyLaterRequest &&  !toAdd.equals(laterRequestChange.get(info))){
					LogService.d(logTag, "No need to send success broadcast since there is a later request that does not match current success request.");
				}
				else{
					
					Intent intent = new Intent(MyFavoriteChannelService.favUpdateChannelEvent);
					intent.putExtra("key", info.getKey() );
					intent.putExtra("wasAdded", toAdd);
					intent.putExtra("callSucceeded", true);
					LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
				}
				
				removeFirstReq(info, true, toAdd);
			}
		};
		Utils.postToUIThread(thread);
	}
	
	public static void errorCallback( final ChannelUniqueIdentifierInfo info, final boolean toAdd ) {
		
		Thread thread = new Thread() {
			
			@Override
			public void run() {
				
				LogService.d(logTag, "Sending failure broadcast.");
				boolean anyLaterRequest = isAnyLaterRequest(info);
				// Local state is reverted only when no later toggle exists, because a later toggle
				// has already set the local state the user now expects.
				if( !anyLaterRequest ){
					
					//Since there is no further request, reverting to old state.
					updateFavoriteItemLocal(info, !toAdd );
					Intent intent = new Intent(MyFavoriteChannelService.favUpdateChannelEvent);
					
					intent.putExtra("key", info.getKey() );
					intent.putExtra("wasAdded", toAdd);
					intent.putExtra("callSucceeded", false);
					LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
				}
				else {
					LogService.d(logTag, "No need to send failure broadcast as there is a later request.");
				}
				
				removeFirstReq(info, false, toAdd);
			}
		};
		Utils.postToUIThread(thread);
	}
}
