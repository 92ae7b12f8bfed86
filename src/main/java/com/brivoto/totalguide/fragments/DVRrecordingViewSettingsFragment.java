/*
 * Shows a summary screen with two actions, both routed through the host activity. Edit opens the
 * editing screen. Record schedules a one-time recording from a new default RecordingOpts under
 * this fragment's request id. onCreate must run before any click, since it sets mainActivity and
 * req_id.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.RecordingService;

public class DVRrecordingViewSettingsFragment extends Fragment implements IRecordingFragment{

	View editBtn;
	View recordBtn;
	IRecordingMainActivityFragmentInterface mainActivity;
	int req_id = -1;
	
	public DVRrecordingViewSettingsFragment(){}
	
	public static Fragment newInstance(){
		DVRrecordingViewSettingsFragment mFragment = new DVRrecordingViewSettingsFragment();
	        return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
		req_id = mainActivity.genRequestId();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 	View fragmentView = inflater.inflate(R.layout.fragment_dvr_settings_view, 
						container,
						false);
		editBtn = fragmentView.findViewById(R.id.edit_settings);
		recordBtn = fragmentView.findViewById(R.id.set_recording);
		
		editBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the no-argument overload, unlike the generic settings screen, which passes
				// the selected option and a series flag.
				mainActivity.loadFragmentForEditRecordingBeforeSchedule();
			}

		});
		
		recordBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// false marks the request as one-time; a new default options object is sent rather
				// than null.
				mainActivity.addRecording(new RecordingService.RecordingOpts(), false, req_id);
			}
		});

		return fragmentView;
	}

	@Override
	public int getRequestId() {
		return req_id;
	}
	
	@Override
	public void updateStateOnSuccess() { 
	}

	@Override
	public void updateStateOnFailure() {
	}

}
