/*
 * Lists the cast and crew of a program in a ListView fed by CastAndCrewAdapter, which loads them
 * from the program's credit URL. Tapping a row hands its detail URL, name and id to
 * CustomOptionsViewAdapter as a celebrity item. The adapter reports back through onSuccess and
 * onError, and both post to the UI thread to hide the loader and show data or an alert. While
 * resumed, a local "fav_update_event" broadcast refreshes favourite state in the options view.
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
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.CastAndCrewAdapter;
import com.brivoto.totalguide.adapters.CustomOptionsViewAdapter;
import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.models.Cast;
import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.utils.Utils;

public class CastAndCrewFragment extends Fragment{

	private CastAndCrewAdapter adapter;
	private ListView list;
	private String castAndCrewUrl;
	private CustomOptionsViewAdapter optionsAdapter;
	View loader;
	/**
	 * Registered in onResume and unregistered in onPause, so it fires only while the fragment is
	 * resumed.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            refreshFavState();
        }
    };
    
	public static Fragment newInstance(){
		CastAndCrewFragment mFragment = new CastAndCrewFragment();
		return mFragment;
	}

	Program program;
	public CastAndCrewFragment(){
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
		// The arguments must hold a serializable Program under "Program"; without them this line
		// throws.
		program = (Program)getArguments().getSerializable("Program");

		castAndCrewUrl = program.getCreditUrl();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_schedule, container, false);
		list = (ListView) fragmentView.findViewById(R.id.schedule_list);
		optionsAdapter = new CustomOptionsViewAdapter(R.layout.options_view_cast);
				
		loader = fragmentView.findViewById(R.id.loader);
		// With a null or empty credit URL no adapter is created, so the later callbacks and
		// cancelAllRequests do nothing, and the user sees an alert at once.
		if(castAndCrewUrl != null && castAndCrewUrl.length() > 0){
			adapter = new CastAndCrewAdapter(this, castAndCrewUrl,optionsAdapter);
			list.setAdapter(adapter);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					String detailUrl = null, name = null, celebId = null;
					
					// Any exception while reading the row leaves the fields null, but the click is
					// still forwarded.
					try{
						Cast cast = ((CastAndCrewAdapter)parent.getAdapter()).getItem(position);
						detailUrl = cast.getDetailUrl();
						name = cast.getName();
						celebId = cast.getId();
					}catch(Exception ex){}
					
					// When Utils.isEmpty reports the name empty, eight spaces are passed as the
					// name instead.
					if(Utils.isEmpty(name))
					{
						name = "        ";
					}
				
					optionsAdapter.onClick(parent, view, position, detailUrl, name,celebId,GatewayDataType.GatewayDataType_CELEBRITY);
				}
			});
		}else{
			loader.setVisibility(View.GONE);
			Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
		}
		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes on resume to pick up favourite changes broadcast while the receiver was
		// unregistered.
		refreshFavState();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("fav_update_event"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(adapter != null){
			adapter.cancelAllRequests();
		}
	}
	
	public void refreshFavState() {
		if(list != null && optionsAdapter != null)
			optionsAdapter.updateFavInOptionsView();
	}
	
	/**
	 * Runs on the UI thread through Utils.postToUIThread and does nothing once the fragment has no
	 * activity.
	 */
	public void onSuccess(){
	
		Utils.postToUIThread(new Runnable() {	
			@Override
			public void run() {
				if(adapter != null && getActivity() != null){
					if(adapter.getCount() > 0){
						adapter.notifyDataSetChanged();								
						loader.setVisibility(View.INVISIBLE);
					}else{
						//check if this fragment is not currently active on screen, if yes, do not show the alert
						Fragment fragment = CastAndCrewFragment.this;
						// The empty-result alert shows only while the fragment is neither hidden
						// nor detached; otherwise the loader is left as it is.
						if(!fragment.isHidden() && !fragment.isDetached()){
							loader.setVisibility(View.INVISIBLE);
							Utils.showAlert(getActivity(), getString(R.string.NO_DATA_AVAILABLE_MESSAGE));
						}
					}
				}
			}
		});
	}
	
	
	public void onError(final BaseResponse result){
		
		Utils.postToUIThread(new Runnable() {	
			@Override
			public void run() {
				
				Fragment fragment = CastAndCrewFragment.this;
				// The same guards as onSuccess apply, so errors arriving after the fragment leaves
				// the screen are dropped silently.
				if(adapter != null && getActivity() != null && !fragment.isHidden() && !fragment.isDetached()){
					loader.setVisibility(View.INVISIBLE);
					Utils.showAlert(getActivity(), result.getMessage());
				}
			}
		});
	}
}
