/*
 * Shows favorite programs as list rows, with one adapter class serving either movies or TV series
 * as chosen by isMovie. That flag selects the UserProfileService id set, the GatewayDataType, the
 * empty-list alert and the id used for a row. The constructor calls getData. getData either posts
 * a refresh and alert to the UI thread when the set is empty, or fetches the programs through
 * RequestService with a FavoriteHandler bound to this adapter. getView binds each recycled row;
 * the remaining overrides compare loaded items with the stored set.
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
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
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

public class FavoriteProgramAdapter extends FavAdapter<Program> {

	/**
	 * Holds a row's child views and is kept in the row's tag for reuse.
	 */
	static class ViewHolder {
		ImageView image;
		ImageView favButton;
		TextView airings;
		TextView defaultTitle;
	}

	/**
	 * Orders programs by title using case-sensitive String.compareTo.
	 */
	class ProgramComparator implements Comparator<Program> {
		public int compare(Program fstProgram, Program sndProgram) {
			String name1 = fstProgram.getTitle();
			String name2 = sndProgram.getTitle();
			return name1.compareTo(name2);
		}
	}

	/**
	 * Fixed at construction; it picks the movie or TV-series favorites, data type and messages
	 * throughout.
	 */
	private boolean isMovie;

	public FavoriteProgramAdapter(MyFavoritesActivity activity, boolean isMovie) {
		super(activity);
		// This must be set before getData runs, since getData reads it to choose the id set and
		// the alert.
		this.isMovie = isMovie;
		getData();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_row_fav, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) view.findViewById(R.id.favImage);
			holder.favButton = (ImageView) view.findViewById(R.id.favButton);
			holder.airings = (TextView) view.findViewById(R.id.airings);
			holder.defaultTitle = (TextView) view.findViewById(R.id.defaultTitle);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Program currentProgram = (Program) getItem(position);
		MyFavoritesActivity activity = mContext.get();
		if (currentProgram != null && activity != null) {
			// The title is made visible on every bind, because a recycled row may have had it
			// hidden by an earlier successful image load.
			holder.defaultTitle.setText(currentProgram.getTitle());
			holder.defaultTitle.setVisibility(View.VISIBLE);
			Drawable defaultImage = ThemeService.getDrawable(activity.getDefaultImageId());
			String url = currentProgram.getImageUrl();
			if (!Utils.isEmpty(url)) {
				
				// This is a final copy for the anonymous callback; only onSuccess hides the title,
				// so on error it stays over the placeholder.
				final ViewHolder callbackHolder = holder;
				//Show the default image with the title until the actual image is loaded, then hide the title
				Picasso.with(parent.getContext())
					.load(url)
					.placeholder(defaultImage) // optional
					.into(holder.image,new Callback.EmptyCallback()
					{
					    @Override public void onSuccess() {
					        callbackHolder.defaultTitle.setVisibility(View.INVISIBLE);
					    }

					    @Override public void onError() {
					    }
					}); 
				
			} else {
				// Cancels any load still pending for this recycled ImageView before the default
				// image is set.
				Picasso.with(parent.getContext()).cancelRequest(holder.image);
				holder.image.setImageDrawable(defaultImage);
			}

			// A value of -1 hides the label, 1 uses the singular string, and any other count uses
			// the plural.
			int upcomingAirings = activity.getAiringsFromCache(currentProgram.getId());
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

			// For example, a TV episode with id p1 and series id s1 is matched and toggled as s1,
			// while a movie always uses its own id. The button is still activated only when the
			// program's own id is non-null.
			Set<String> idList;
			if (isMovie) {
				idList = UserProfileService.getFavPrograms();
			} else {
				idList = UserProfileService.getFavTVSeries();
			}
			// A TV series is kept in the favorites by its series id, when it has one.
			String favoriteId = !isMovie && currentProgram.getSeriesId() != null ? currentProgram.getSeriesId() : currentProgram.getId();
			// if entry already exists in user profile, mark it as favorite
			if (currentProgram.getId() != null && idList.contains(favoriteId)) {
				//set favorite button state to "selected"
				holder.favButton.setActivated(true);
			} else { 
				holder.favButton.setActivated(false);
			}
			
			// A program without an id cannot be toggled, so its button is disabled.
			if(currentProgram.getId() == null) {
				holder.favButton.setEnabled(false);
			} else {
				holder.favButton.setEnabled(true);
			}
			
			// The type tells both click listeners whether this is a movie or a TV favorite.
			GatewayDataType type;
			if (isMovie) {
				type = GatewayDataType.GatewayDataType_MOVIE;
			} else {
				type = GatewayDataType.GatewayDataType_TV;
			}

			// The favorite listener receives favoriteId, so toggling a TV episode toggles its
			// series.
			holder.favButton.setOnClickListener(new MyFavoritesService.FavButtonClickListener(favoriteId, type));
			holder.image.setOnClickListener(new ImageClickListener(currentProgram.getDetailUrl(), currentProgram.getTitle(), 
					type, 3));

		}

		return view;
	}


	@Override
	public void getData() {
		// The id set comes from movies or TV series depending on isMovie.
		Set<String> idMap;
        if (this.isMovie) {
            idMap = UserProfileService.getFavPrograms();
        } else {
            // get the TV programs
            idMap = UserProfileService.getFavTVSeries();
        }
        final FavoriteHandler<Program> responseHandler= new FavoriteHandler<Program>(this);
		
		// With nothing stored, no request is made. The refresh runs on the UI thread, and the
		// movie or TV alert is shown only while the activity is alive and not finishing.
		if (idMap == null || idMap.size() == 0)
        {
			Utils.postToUIThread(new Runnable() {
	            @Override
	            public void run() {
	            	refreshContent();
	            	MyFavoritesActivity activity = mContext.get();
	            	
	            	//if activity not available return (ie activity has been destroyed already)
	    			if (activity == null || activity.isFinishing()) return;
	    			
	    			if(isMovie) {
	    				Utils.showAlert(activity, activity.getResources().getString(R.string.NoFavMoviesErrorMessage));
	    			} else {
	    				Utils.showAlert(activity, activity.getResources().getString(R.string.NoFavTVErrorMessage));	
	    			}
	            }
	         });
        }
        else
        {
        	// Fetched programs reach this adapter through the handler.
        	RequestService.getFavoriteProgram(responseHandler, idMap);
        }
        
	}
	
	@Override
	public boolean isDataSetChangedFromMasterData() {
		 /** Checks whether the ids of the loaded items differ from the favorites set.
		    (We check only for ids we don't do any field by field comparison of an object)
		  */
		HashSet<String> set = new HashSet<String>();
		// For each item the series id is used when present, whatever isMovie is, and otherwise the
		// id; items with neither are skipped.
		for (Program item : itemList) {
			if(item.getSeriesId() != null) {
				set.add(item.getSeriesId());
			} else if (item.getId() != null) {
				set.add(item.getId());
			}
		}
		// Returns true unless the collected ids equal the set chosen by isMovie. For example,
		// loaded {s1} against a stored TV set of {s1, s2} gives true.
		return !(
					(this.isMovie && set.equals(UserProfileService.getFavPrograms()))
					||
					(!this.isMovie && set.equals(UserProfileService.getFavTVSeries()))
				);
	}

	@Override
	public boolean isMasterDataEmpty() {
		// True only when the set selected by isMovie has no entries.
		return ((this.isMovie && UserProfileService.getFavPrograms().isEmpty())
				||
				(!this.isMovie && UserProfileService.getFavTVSeries().isEmpty()));
	}

	@Override
	public Comparator<Program> getComparatorInstance() {
		// A new comparator is returned on each call; it keeps no state.
		return new ProgramComparator();
	}

}
