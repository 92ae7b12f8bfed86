/*
 * Shows a program's title, subtitle, duration, synopsis and image, plus a favorite button.
 * onCreate reads the Program and picks a TV or movie placeholder icon from its type. onCreateView
 * fills the text views and loads the image with Picasso when a URL exists. refreshFavState sets
 * the favorite button's activated state from the user's saved favorites. It runs on every resume
 * and whenever a "fav_update_event" local broadcast arrives while the fragment is resumed.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.MyFavoritesService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

public class ProgramSynopsisFragment extends Fragment {
	/**
	 * Set only for TV and movie types; for any other type it keeps its default of 0.
	 */
	private int typeImageResource;
	private TextView title;
	private TextView episode;
	private TextView duration;
	private TextView synopsis;
	private ImageView image;
	View favButton;
	private Program program;
	private GatewayDataType type;
	
	public static Fragment newInstance() {
		ProgramSynopsisFragment mFragment = new ProgramSynopsisFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument key here is "Program", with a capital P, unlike "program" in the modify
		// fragments.
		program = (Program) getArguments().getSerializable("Program");
		type = ProgramUtls.dataTypeFromProgramType(program.getProgramType());
		if(type == GatewayDataType.GatewayDataType_TV) {
			typeImageResource = R.drawable.pl_tv;
		}
		if(type == GatewayDataType.GatewayDataType_MOVIE) {
			typeImageResource = R.drawable.pl_movie;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_program_synopsis, container, false);
		title = (TextView) fragmentView.findViewById(R.id.txtTitle);
		episode = (TextView) fragmentView.findViewById(R.id.txtEpisode);
		duration = (TextView) fragmentView.findViewById(R.id.txtDuration);
		synopsis = (TextView) fragmentView.findViewById(R.id.txtSynopsis);
		image = (ImageView) fragmentView.findViewById(R.id.image);	
		favButton = fragmentView.findViewById(R.id.favButton);
		// A program without an id cannot be favorited. INVISIBLE keeps the button's space in the
		// layout, and refreshFavState skips such programs.
		if(program.getId() == null) {
			favButton.setVisibility(View.INVISIBLE);
		}
		
		title.setText(program.getTitle());
		
		String subTitle = new String();
		String episodeTitle = program.getEpisodeTitle();
		String rating = program.getParentalRating();
		// Example: episodeTitle "Pilot" with rating "PG" gives "Pilot (PG)". A rating alone gives
		// "(PG)", an episode title alone gives "Pilot " with a trailing space, and neither gives
		// an empty string.
		if (!Utils.isEmpty(episodeTitle)) {
			subTitle = episodeTitle + " ";
		}
		if (!Utils.isEmpty(rating)) {
			subTitle += "(" + rating + ")";
		}
		episode.setText(subTitle);
		duration.setText(DateTimeUtility.getHrMinFromMin(program.getDurationInMinutes()) + " | " + program.getSubcategory());
		synopsis.setText(program.getSynopsis());

		// The type icon is set at once. When an image URL exists, Picasso uses the same icon as
		// its placeholder and then replaces it.
		image.setImageDrawable(ThemeService.getDrawable(typeImageResource));
		String imageUrl = program.getImageUrl();
		if(imageUrl != null && !imageUrl.isEmpty()) {
			Picasso.with(getActivity()).load(imageUrl).placeholder(ThemeService.getDrawable(typeImageResource)).into(image);
		}

		return fragmentView;
	}
	
	/**
	 * For TV programs the favorite key is the series id when present, otherwise the program id.
	 * NONE and CHANNEL types disable the button, but it still gets the activated state (false) and
	 * a click listener.
	 */
	private void refreshFavState() {
		GatewayDataType type = ProgramUtls.dataTypeFromProgramType(program.getProgramType());
		String id = program.getId();
		boolean isFavorite = false;
		if(program.getId() != null) {
			favButton.setEnabled(true);
			switch (type) {
			case GatewayDataType_MOVIE:
				isFavorite = UserProfileService.getFavPrograms().contains(id);
				break;
			case GatewayDataType_TV:
				if(program.getSeriesId() != null) {
					id = program.getSeriesId();
				} 
				isFavorite = UserProfileService.getFavTVSeries().contains(id);
				break;
			case GatewayDataType_NONE:
			case GatewayDataType_CHANNEL:
				favButton.setEnabled(false);
				break;
			case GatewayDataType_CELEBRITY:
				isFavorite = UserProfileService.getFavCelebrities().contains(id);
				break;
			default:
				break;
			}
			favButton.setActivated(isFavorite);
			favButton.setOnClickListener(new MyFavoritesService.FavButtonClickListener(
					id, type));
		}
	}
	
 	/**
 	 * Re-reads the favorite state whenever a broadcast for the filter registered in onResume
 	 * arrives.
 	 */
 	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			refreshFavState();
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only between onResume and onPause, so this refresh picks up
		// favorite changes made while paused.
		refreshFavState();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter("fav_update_event"));
			
	}
	@Override
	public void onPause() {
		super.onPause();
		// Unregisters the receiver that onResume registered.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
}
