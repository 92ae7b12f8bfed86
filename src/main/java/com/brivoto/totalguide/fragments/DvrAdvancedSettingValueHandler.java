/*
 * Binds the advanced recording controls of an inflated layout and pushes stored option values into
 * them. The controls are the offset sliders, the save-until group and, optionally, the series
 * sliders and the record-from group. The constructor looks up the views and gives each radio
 * button a left padding that depends on the OS version. The fields are package-private, so the
 * advanced settings fragment reads the controls directly. setDefaultSeriesValues calls
 * setDefaultValues first and then fills the series controls, so it needs a handler built with
 * handleSeriesOptions true.
 */
package com.brivoto.totalguide.fragments;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.ui.CustomSliderBar;

public class DvrAdvancedSettingValueHandler {
	CustomSliderBar start_recording_slider;
	CustomSliderBar stop_recording_slider;
	RadioGroup save_until_radiogrp;
	CustomSliderBar record_episodes_slider;
	CustomSliderBar save_episodes_slider;
	RadioGroup record_from_radiogrp;
	
	/**
	 * With handleSeriesOptions false, the series sliders and the record-from group stay null.
	 */
	public DvrAdvancedSettingValueHandler(View fragmentView, boolean handleSeriesOptions){
		int radioGroupPaddingLeft = RecordingService.getRadioGroupPaddingBasedOnOSVersion();
		save_until_radiogrp = (RadioGroup) fragmentView.findViewById(R.id.save_until_radiogrp);
		RadioButton spaceNeeded = (RadioButton)fragmentView.findViewById(R.id.space_needed);
		RadioButton i_delete = (RadioButton)fragmentView.findViewById(R.id.i_delete);
		
		spaceNeeded.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		i_delete.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		
		start_recording_slider = (CustomSliderBar) fragmentView.findViewById(R.id.start_recording_slider);
		stop_recording_slider = (CustomSliderBar) fragmentView.findViewById(R.id.stop_recording_slider);
		
		if(handleSeriesOptions){
			record_episodes_slider = (CustomSliderBar) fragmentView.findViewById(R.id.record_episodes_slider);
			save_episodes_slider = (CustomSliderBar) fragmentView.findViewById(R.id.save_episodes_slider);
			
			record_from_radiogrp = (RadioGroup) fragmentView.findViewById(R.id.record_from_radiogrp);
			
			
			RadioButton this_channel = (RadioButton) fragmentView.findViewById(R.id.this_channel);
			RadioButton all_channels = (RadioButton) fragmentView.findViewById(R.id.all_channels);
			this_channel.setPadding(radioGroupPaddingLeft, 0, 0, 0);
			all_channels.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		}
	}
	
	public void setDefaultValues(RecordingService.RecordingOpts recordingOpts){
		// saveUntil must be non-null; any value other than SPACE_NEEDED, compared
		// case-insensitively, checks i_delete.
		if(recordingOpts.saveUntil.equalsIgnoreCase(RecordingService.SaveUntilValues.SPACE_NEEDED.name())){
			((RadioButton)save_until_radiogrp.findViewById(R.id.space_needed)).setChecked(true);
		}	
		else{
			((RadioButton)save_until_radiogrp.findViewById(R.id.i_delete)).setChecked(true);
		}
		save_until_radiogrp.invalidate();
		
		
		// The offsets must be non-null; values outside 0 to 5 leave the slider where it was.
		if(recordingOpts.startOffsetMin.intValue() >=0 && recordingOpts.startOffsetMin.intValue() <=5){
			start_recording_slider.setActiveCount(recordingOpts.startOffsetMin);
		}
		start_recording_slider.invalidate();
		
		if(recordingOpts.endOffsetMin.intValue() >=0 && recordingOpts.endOffsetMin.intValue() <=5){
			stop_recording_slider.setActiveCount(recordingOpts.endOffsetMin);
		}
		stop_recording_slider.invalidate();
	}
	public void setDefaultSeriesValues(RecordingService.SeriesOpts recordingOpts){
		setDefaultValues(recordingOpts);
		// NEW maps to position 0 and anything else to 2, which the advanced fragment reads back as
		// NEW and ALL.
		if(recordingOpts.episodeType == RecordingDetail.EpisodeType.NEW){
			record_episodes_slider.setActiveCount(0);
		}
		else{
			record_episodes_slider.setActiveCount(2);
			
		}
		record_episodes_slider.invalidate();
		// Stored values 1 to 6 map to positions 0 to 5, so 3 becomes position 2; 0 or out-of-range
		// values leave the slider unchanged.
		if(recordingOpts.episodesToKeep.intValue() > 0 && recordingOpts.episodesToKeep.intValue() <= 6){
			save_episodes_slider.setActiveCount(recordingOpts.episodesToKeep.intValue() - 1);
		}
		save_episodes_slider.invalidate();

		// channelType must be non-null; anything other than SPECIFIC checks all_channels.
		if(recordingOpts.channelType.equalsIgnoreCase(RecordingService.ChannelTypes.SPECIFIC.name())){
			((RadioButton)record_from_radiogrp.findViewById(R.id.this_channel)).setChecked(true);
		}	
		else {
			((RadioButton)record_from_radiogrp.findViewById(R.id.all_channels)).setChecked(true);
		}
		record_from_radiogrp.invalidate();
	}
}
