/*
 * Keeps a user's favorite movies, TV series and celebrities in step between the local profile
 * store and the server. Each toggle updates UserProfileService at once, then starts a
 * RequestService call recorded in firstRequestMap, or, if one is already outstanding for that
 * item, stores only the newest wanted value in laterRequestChange. The success and error callbacks
 * decide whether to broadcast favUpdateEvent, roll back the local change, and send the pending
 * later value as a new request. All work is wrapped in Runnables handed to Utils.postToUIThread.
 */
package com.brivoto.totalguide.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.handlers.UpdateFavoriteListHandler;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.utils.Utils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MyFavoritesService {

	/**
	 * Request id of the outstanding server call per item, present from when the call is made until
	 * its callback runs removeFirstReq.
	 */
	private static ConcurrentHashMap<UniqueItemRequest, Integer> firstRequestMap = new ConcurrentHashMap<UniqueItemRequest, Integer>();
	/**
	 * Newest value (true means add) asked for while a call was outstanding; each toggle overwrites
	 * it, so clicks add, remove, add leave only true pending behind the first add.
	 */
	public static ConcurrentHashMap<UniqueItemRequest, Boolean> laterRequestChange = new ConcurrentHashMap<UniqueItemRequest, Boolean>();
	
	/**
	 * Local broadcast action; extras are id, the type's value, wasAdded and callSucceeded.
	 */
	public static final String favUpdateEvent = "fav_update_event";
	private static final String logTag = "FAVORITESERVICE";
	/**
	 * Null or NONE type, or an empty id, is dropped before anything changes. The Thread is only
	 * passed as a Runnable to Utils.postToUIThread and is never started here.
	 */
	public static void updateFavoriteItem(final String id, GatewayDataType type, boolean add){
		if (type == null || type == GatewayDataType.GatewayDataType_NONE || Utils.isEmpty(id)){
			return;
		}
		
		final GatewayDataType typeFinal = type;
		final boolean addFinal = add;
		
		Thread favThread = new Thread(){
			
			public void run(){
				LogService.d(logTag, "Update favorite item called.");
				 // The local store changes before any network call, so saved state shows the click
				 // at once; errorCallback reverts it when needed.
				 MyFavoritesService.updateFavoriteItemLocal(id, typeFinal, addFinal);
				 UniqueItemRequest favItem = new UniqueItemRequest(id, typeFinal);
				 if (firstRequestMap.get(favItem) == null){
					 //No pending request so create a new one here			 
					 UpdateFavoriteListHandler handler = new UpdateFavoriteListHandler(id, typeFinal, addFinal);
					 int rid = RequestService.updateFavorites(handler, id, typeFinal, addFinal);
					 firstRequestMap.put(favItem, rid);
					 LogService.d(logTag, "Request created for favorite id :" + favItem.id + ", type: " + favItem.type);
				 } else {					
					 laterRequestChange.put(favItem, addFinal);
					 LogService.d(logTag, "Request added in later request with value: " + addFinal);
				 }
			}
		};
		Utils.postToUIThread(favThread);
	}
	
	/**
	 * Adds or removes the single id in the favorites set matching type; any other type changes
	 * nothing.
	 */
	private static void updateFavoriteItemLocal(String id, GatewayDataType type, boolean toBeAdded){
		
		LogService.d(logTag, "Updating shared preferences in favorites.");
		
		Set<String> list = new HashSet<String>();
		list.add(id);
		
		switch(type){
		case GatewayDataType_MOVIE:
			LogService.d(logTag, "Updating movie: " + UserProfileService.getFavPrograms().toString());
			if (toBeAdded){
				 UserProfileService.addFavPrograms(list);				
			} else {
				UserProfileService.removeFavPrograms(list);
			}
			LogService.d(logTag, "After updating movie: " + UserProfileService.getFavPrograms().toString());
			break;
		case GatewayDataType_TV:
			LogService.d(logTag, "Updating tv: " + UserProfileService.getFavTVSeries().toString());			
			if (toBeAdded){
				 UserProfileService.addFavTVSeries(list);				
			} else {
				UserProfileService.removeFavTVSeries(list);
			}
			LogService.d(logTag, "After updating tv: " + UserProfileService.getFavTVSeries().toString());
			break;
		case GatewayDataType_CELEBRITY:
			LogService.d(logTag, "Updating celeb: " + UserProfileService.getFavCelebrities().toString());
			if (toBeAdded){
				 UserProfileService.addFavCelebrities(list);				
			} else {
				UserProfileService.removeFavCelebrities(list);
			}	
			LogService.d(logTag, "After updating celeb: " + UserProfileService.getFavCelebrities().toString());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Server state is wasToAdd after success and its opposite after failure. A later value equal
	 * to that is dropped; otherwise it becomes the new outstanding request. Example: an add fails
	 * with later value true pending, so the server holds false, which differs, and a new add is
	 * sent and stored in firstRequestMap.
	 */
	private static void removeFirstReq(UniqueItemRequest req, Boolean firstCallSucceeded, Boolean wasToAdd){
		LogService.d(logTag, "Removing first req: " + firstRequestMap.get(req));
		firstRequestMap.remove(req);
		if (laterRequestChange.get(req) == null){
			//No later requests
			LogService.d(logTag, "No later request.");
		}
		else if ((firstCallSucceeded && wasToAdd.equals(laterRequestChange.get(req))) 
				|| (!firstCallSucceeded && !wasToAdd.equals(laterRequestChange.get(req)))){
			//later request is same as changes made to shared prefs
			//since no change needed in the end state no need for making a change, so just remove it
			laterRequestChange.remove(req);
			LogService.d(logTag, "Later request matches current state no need of new request.");
		} else {
			UpdateFavoriteListHandler handler = new UpdateFavoriteListHandler(req.id, req.type, laterRequestChange.get(req));
			int rid = RequestService.updateFavorites(handler, req.id, req.type, laterRequestChange.get(req));
			firstRequestMap.put(req, rid);
			laterRequestChange.remove(req);
			LogService.d(logTag, "Later request now created as first request with id: " + rid);
		}
	}
	
	private static boolean isAnyLaterRequest(UniqueItemRequest req){
		return (laterRequestChange.get(req) != null);
	}
	
	/**
	 * The broadcast is skipped only when a pending later value differs from toAdd, since listeners
	 * would see a state the user has already left. Example: add succeeds with later false pending,
	 * so no broadcast is sent and removeFirstReq sends the removal.
	 */
	public static void successCallback(final String id, final GatewayDataType type, final Boolean toAdd){
		Thread favThread = new Thread(){
			
			public void run(){
				LogService.d(logTag, "Sending success broadcast for favorites.");
				
				UniqueItemRequest req = new UniqueItemRequest(id, type);
				boolean anyLaterRequest = isAnyLaterRequest(req);
				if (!anyLaterRequest || toAdd.equals(laterRequestChange.get(req))){				
					Intent intent = new Intent(favUpdateEvent);
					
					intent.putExtra("id", id);
					intent.putExtra("type", type.getValue());
					intent.putExtra("wasAdded", toAdd);
					intent.putExtra("callSucceeded", true);
						
					LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
				} else {
					LogService.d(logTag, "No need to send success broadcast since there is a later request that does not match current success request.");
				}
				
				removeFirstReq(req, true, toAdd);
			}
		};
		
		Utils.postToUIThread(favThread);
	}
	
	/**
	 * With no later value, the local store is set back to !toAdd and listeners get callSucceeded
	 * false; with one pending, the store already holds the user's newest choice, so it is left as
	 * is.
	 */
	public static void errorCallback(final String id, final GatewayDataType type, final boolean toAdd){
		Thread favThread = new Thread(){
			
			public void run(){
				LogService.d(logTag, "Sending failure broadcast.");
				UniqueItemRequest req = new UniqueItemRequest(id, type);
				boolean anyLaterRequest = isAnyLaterRequest(req);
				if (!anyLaterRequest){
					// Put prev value in shared preferences
					updateFavoriteItemLocal(id, type, !toAdd);
					
					Intent intent = new Intent(favUpdateEvent);
					
					intent.putExtra("id", id);
					intent.putExtra("type", type.getValue());
					intent.putExtra("wasAdded", toAdd);
					intent.putExtra("callSucceeded", false);
					
					
					LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
					switch(type){
					case GatewayDataType_CELEBRITY:					
						break;
					case GatewayDataType_MOVIE:				
						break;
					case GatewayDataType_TV:					
						break;
					}
				}  else {
					LogService.d(logTag, "No need to send failure broadcast as there is a later request.");
				}
				
				removeFirstReq(req, false, toAdd);
			}
		};
		
		Utils.postToUIThread(favThread);
	}
	
	/**
	 * Map key for one item; equals compares id by value and type by identity, matching hashCode.
	 */
	public static class UniqueItemRequest{
		private String id;
		private GatewayDataType type;		
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UniqueItemRequest other = (UniqueItemRequest) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			if (type != other.type)
				return false;
			return true;
		}

		public UniqueItemRequest(String id,GatewayDataType type){
			this.id = id;
			this.type = type;			
		}
		
		
	}
	
	/**
	 * Flips the activated state first, so the button shows the new choice before any request, and
	 * passes that new state as the add flag.
	 */
	public static class FavButtonClickListener implements View.OnClickListener{

		private String id;
		private GatewayDataType type;
		
		public FavButtonClickListener(String id, GatewayDataType type){
			this.id = id;
			this.type = type;
		}
			
		public void onClick(View favButton){
			if (favButton.isActivated()){
				favButton.setActivated(false);
					// Changed from user checked state to non-checked state
					MyFavoritesService.updateFavoriteItem(id, type, false);		
			} else {
				favButton.setActivated(true);
					// Changed from user non-checked state to checked state
					MyFavoritesService.updateFavoriteItem(id, type, true);
			}
		}
	}

}
