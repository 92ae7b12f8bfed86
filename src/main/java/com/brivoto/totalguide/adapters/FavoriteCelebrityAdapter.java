/*
 * Shows the user's favorite celebrities as list rows and keeps them matched against the
 * favorite-celebrity id set held by UserProfileService. The constructor calls getData. When no ids
 * are stored, getData posts a refresh and an alert to the UI thread. Otherwise it asks
 * RequestService to fetch the celebrities through a FavoriteHandler bound to this adapter. getView
 * fills each recycled row from a Cast: the name labels, the Picasso image, the airing count cached
 * by the activity, and the favorite button. isDataSetChangedFromMasterData and isMasterDataEmpty
 * compare the loaded items with the stored id set.
 */
package com.brivoto.totalguide.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.MyFavoritesActivity;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.handlers.FavoriteHandler;
import com.brivoto.totalguide.models.Cast;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.MyFavoritesService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class FavoriteCelebrityAdapter extends FavAdapter<Cast>  {

	/**
	 * Holds a row's child views and is stored in the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		ImageView image;
		ImageView favButton;
		TextView airings;
		TextView defaultTitle;
		TextView celebTitle;

	}
	
	 /**
	  * Returned by getComparatorInstance; it orders by String.compareTo on the names, which is
	  * case-sensitive, so "Zed" sorts before "amy".
	  */
	 class CastComparator implements Comparator<Cast> {
	        public int compare(Cast fstCast, Cast sndCast) {
	        
	        	String name1 = fstCast.getName();
	        	String name2 = sndCast.getName();
	        	// Orders by name; equal names compare as equal.
	        	return name1.compareTo(name2);
	        }
	 }

	public FavoriteCelebrityAdapter(MyFavoritesActivity activity) {
        super(activity);
        // Loading starts as soon as the adapter exists; results come back later through
        // FavoriteHandler or the posted refresh.
        getData();
    }
	
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		// A row is inflated only when there is none to recycle; otherwise the holder is read back
		// from the tag set below.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_row_fav, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.favImage);
			holder.favButton = (ImageView) view.findViewById(R.id.favButton);
			holder.airings = (TextView) view.findViewById(R.id.airings);
			holder.defaultTitle = (TextView) view.findViewById(R.id.defaultTitle);
			holder.celebTitle = (TextView) view.findViewById(R.id.celebTitle);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The activity is held weakly; if it is gone or the item is null, the row is returned
		// without being filled.
		final Cast currentCelebrity = (Cast) getItem(position);
		MyFavoritesActivity activity = mContext.get();
		if (currentCelebrity != null && activity != null) {
			// Both labels carry the name and their visibility is reset on every bind, because a
			// recycled row may still show the swapped state from an earlier celebrity.
			holder.defaultTitle.setText(currentCelebrity.getName());
			holder.celebTitle.setText(currentCelebrity.getName());
			holder.defaultTitle.setVisibility(View.VISIBLE);
			holder.celebTitle.setVisibility(View.INVISIBLE);
			
			Drawable defaultImage = ThemeService.getDrawable(activity.getDefaultImageId());
			String url = currentCelebrity.getImageUrl();
			if (!Utils.isEmpty(url)) {
				
				// This is a final copy so the anonymous Picasso callback can reach the holder.
				final ViewHolder callbackHolder = holder;
				//Show the default image until the actual image is loaded, then switch to the celebrity title label
				Picasso.with(parent.getContext())
					.load(url)
					.placeholder(defaultImage) // optional
					.into(holder.image,new Callback.EmptyCallback()
					{
					    // Only a successful load hides the plain name label and shows the
					    // celebrity-title label.
					    @Override public void onSuccess() {
					        callbackHolder.defaultTitle.setVisibility(View.INVISIBLE);
					        callbackHolder.celebTitle.setVisibility(View.VISIBLE);
					    }

					    // On failure nothing changes, so the placeholder stays with the default
					    // name label over it.
					    @Override public void onError() {
					    }
					}); 
			} else {
				// Cancels any load still pending for this recycled ImageView, so an image
				// requested for an earlier row cannot replace the default image later.
				Picasso.with(parent.getContext()).cancelRequest(holder.image);
				holder.image.setImageDrawable(defaultImage);
			}
			
			// A value of -1 means no cached count and hides the label. For example, 1 gives "1 "
			// plus the singular airing string, while 0 or 3 use the plural string.
			int upcomingAirings = activity.getAiringsFromCache(currentCelebrity.getId());
			if (upcomingAirings != -1) {
				if(upcomingAirings == 1) {
					holder.airings.setText(upcomingAirings + " " + MainApplication.getContext().getString(R.string.airing));
				} else {
					holder.airings.setText(upcomingAirings + " " + MainApplication.getContext().getString(R.string.airings));
				}
				holder.airings.setVisibility(View.VISIBLE);
			} else {
				holder.airings.setVisibility(View.INVISIBLE);
			}
			
			// The button is activated only when the celebrity's id is in the stored favorites.
			Set<String> idList = UserProfileService.getFavCelebrities();
			// if entry already exists in user profile, mark it as favorite
			if (currentCelebrity.getId() != null && idList.contains(currentCelebrity.getId())) {
				//set favorite button state to "selected"
				holder.favButton.setActivated(true);
			} else { 
				holder.favButton.setActivated(false);
			}
			
			// A celebrity without an id cannot be toggled, so its button is disabled.
			if(currentCelebrity.getId() == null) {
				holder.favButton.setEnabled(false);
			} else {
				holder.favButton.setEnabled(true);
			}

			// Listeners are replaced on every bind so a recycled row acts on the celebrity it now
			// shows.
			holder.favButton.setOnClickListener(new MyFavoritesService.FavButtonClickListener(currentCelebrity.getId(), GatewayDataType.GatewayDataType_CELEBRITY));
			holder.image.setOnClickListener(new ImageClickListener(currentCelebrity.getDetailUrl(), currentCelebrity.getName(), 
					GatewayDataType.GatewayDataType_CELEBRITY, 2));
		}

		return view;
	}

	@Override
	public void getData() {
        // The current favorite ids decide whether a request is needed at all.
        Set<String> idMap = UserProfileService.getFavCelebrities();
        
        final FavoriteHandler<Cast> responseHandler= new FavoriteHandler<Cast>(this);
        
        //if no fav items exist, then just call refresh without making a request
        if (idMap == null || idMap.size() == 0) {
        	// With no ids, no request is made. The refresh runs first on the UI thread, and then
        	// the alert is shown only if the activity still exists and is not finishing.
        	Utils.postToUIThread(new Runnable() {
                @Override
                public void run() {
                	refreshContent();
                	MyFavoritesActivity activity = mContext.get();
        		
	            	//if activity not available return (ie activity has been destroyed already)
	    			if (activity == null || activity.isFinishing()) return;

	    			Utils.showAlert(activity, activity.getResources().getString(R.string.NoFavCelebErrorMessage));
                }
             });
        }
        else
        {
        	// The handler is bound to this adapter, which receives the fetched celebrities.
        	RequestService.getFavoriteCeleb(responseHandler, idMap);
        }
	}

	/**
	 * A new comparator is returned on each call; it keeps no state.
	 */
	public Comparator<Cast> getComparatorInstance() {
		return new CastComparator();
	}

	@Override
	public boolean isDataSetChangedFromMasterData() {
		 /** Checks whether the ids of the loaded items differ from the favorites set.
		    (We check only for ids we don't do any field by field comparison of an object)
		  */
		HashSet<String> set = new HashSet<String>();
		// Collects the non-null ids of loaded items and returns true when they differ from the
		// stored set. For example, loaded {a, b} against stored {a} gives true. Items without an
		// id are left out and never count as a difference.
		for (Cast item : itemList) {
			if (item.getId() != null) {
				set.add(item.getId());
			}
		}
		return !(set.equals(UserProfileService.getFavCelebrities()));
	}
	
	@Override
	public boolean isMasterDataEmpty() {
		// True when the stored favorite-celebrity set has no entries.
		return UserProfileService.getFavCelebrities().isEmpty();
	}



}
