/*
 * Collects advanced recording options from the screen and hands them to the host activity as a
 * RecordingService.SeriesOpts. onCreate casts the host activity to the recording interface, takes
 * a request id from it and reads the series id from the arguments. onCreateView wraps the layout's
 * sliders and radio groups in a DvrAdvancedSettingValueHandler and wires the buttons. The on/off
 * group switches recordSeries and the series section's visibility, and the set button reads every
 * control at click time before calling addRecording. onCreate must run first, because the click
 * handler uses mainActivity, req_id and seriesId.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;

public class DVRrecordingProgramAdvancedSettingsFragment extends Fragment implements IRecordingFragment{

	IRecordingMainActivityFragmentInterface mainActivity; 
	DvrAdvancedSettingValueHandler valueHandler;
	private View setRecordingBtn ;
	private View cancelRecordingBtn ;
	private RadioGroup record_series_radiogrp;
	private LinearLayout series_recording_container;
	/**
	 * Follows the on/off radio group; until the user checks on, the set button sends only the
	 * one-time fields.
	 */
	private boolean recordSeries = false;
	/**
	 * Copied into the options only when recordSeries is true.
	 */
	private String seriesId = "";
	private String logTag = "SERIES_SETTINGS";
	
	/**
	 * Stays -1 until onCreate assigns it; it is passed with addRecording and returned by
	 * getRequestId.
	 */
	int req_id = -1;
	
	public DVRrecordingProgramAdvancedSettingsFragment(){}
	
	public static Fragment newInstance(){
		DVRrecordingProgramAdvancedSettingsFragment mFragment = new DVRrecordingProgramAdvancedSettingsFragment();
	        return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement the recording
		// interface.
		mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
		req_id = mainActivity.genRequestId();
		// The fragment needs an arguments bundle; a missing "series" key leaves seriesId null
		// rather than empty.
		seriesId = (String) getArguments().getSerializable("series");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 	View fragmentView = inflater.inflate(R.layout.fragment_dvr_programsettings_advanced, 
						container,
						false);
		// Passing true makes the handler also look up the series sliders and the record-from
		// group, which the set button reads when recordSeries is true.
		valueHandler = new DvrAdvancedSettingValueHandler(fragmentView, true);
		
		int radioGroupPaddingLeft = RecordingService.getRadioGroupPaddingBasedOnOSVersion();
		record_series_radiogrp = (RadioGroup) fragmentView.findViewById(R.id.record_series_radiogrp);
		RadioButton stateOn =(RadioButton) fragmentView.findViewById(R.id.state_on);
		RadioButton stateOff =(RadioButton) fragmentView.findViewById(R.id.state_off);
		stateOn.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		stateOff.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		
		
		setRecordingBtn = fragmentView.findViewById(R.id.set_recording);
		cancelRecordingBtn = fragmentView.findViewById(R.id.cancel_recording);
		series_recording_container= (LinearLayout)fragmentView.findViewById(R.id.series_recording_container);
		
		record_series_radiogrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any other id, including -1 for a cleared group, hides the section and turns
				// series recording off.
				if(checkedId == R.id.state_on){
					series_recording_container.setVisibility(View.VISIBLE);
					recordSeries=true;
				}
				else{
					series_recording_container.setVisibility(View.GONE);
					recordSeries=false;
				}
			}
	    });
	
		
		setRecordingBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				RecordingService.SeriesOpts opts = new RecordingService.SeriesOpts();
				// Slider positions are used directly as minute offsets; the handler only restores
				// stored values from 0 to 5.
				opts.endOffsetMin = valueHandler.stop_recording_slider.getActiveCount();
				opts.startOffsetMin = valueHandler.start_recording_slider.getActiveCount();
				RadioButton track_upto_radio = ((RadioButton)valueHandler.save_until_radiogrp.findViewById(R.id.space_needed));
				// If space_needed is not checked, DELETE is sent, even when no button in the group
				// is checked.
				if(track_upto_radio.isChecked()){
					opts.saveUntil = RecordingService.SaveUntilValues.SPACE_NEEDED.name();
					LogService.d(logTag, "AUTODELTE");
				}
				else{
					opts.saveUntil = RecordingService.SaveUntilValues.DELETE.name();
					LogService.d(logTag, "NO AUTODELETE");
				}
				
				// Passport devices get channelType; other devices get baseVCNOnly instead, so only
				// one of the two fields is set.
				boolean passport = MainApplication.isCurrentDevicePassport();
				if(recordSeries){ 
					opts.seriesId = seriesId;
					RadioButton record_this_channel_radio = ((RadioButton)valueHandler.record_from_radiogrp.findViewById(R.id.this_channel));
					if(record_this_channel_radio.isChecked()){
						if(passport){
							opts.channelType = RecordingService.ChannelTypes.SPECIFIC.name();
						}
						else{
							opts.baseVCNOnly = true;
						}
						LogService.d(logTag, "Recording only from this channel ");
					}
					else {
						if(passport){
							opts.channelType = RecordingService.ChannelTypes.ANY.name();
						}
						else{
							opts.baseVCNOnly = false;
						}
						LogService.d(logTag, "Recording  from all channels ");
					}
					// The slider position is shifted by one and wrapped: position 2 gives 3, and
					// position 5 gives (5+1)%6 = 0.
					opts.episodesToKeep = (valueHandler.save_episodes_slider.getActiveCount()+ 1)%6;
					// Only position 0 means NEW; every other position sends ALL.
					if(valueHandler.record_episodes_slider.getActiveCount() == 0){
						opts.episodeType = RecordingDetail.EpisodeType.NEW;
					}
					else{
						opts.episodeType = RecordingDetail.EpisodeType.ALL;
					}
				}
				
				mainActivity.addRecording(opts, recordSeries, req_id);
			}
	
		});
		
		cancelRecordingBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Finishes the whole host activity, not just this fragment.
				getActivity().finish();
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
