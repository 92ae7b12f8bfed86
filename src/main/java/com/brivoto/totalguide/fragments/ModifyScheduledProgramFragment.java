/*
 * Edits the recording settings of a scheduled program, either a single airing or its whole series,
 * chosen by the modifySeries argument. onCreate gets a request id from the host activity and reads
 * the program and flags from the arguments. For a single airing it also looks up the existing
 * recording options. onCreateView inflates the shared DVR settings layout and always hides the
 * series radio row. It shows the series block only in series mode, then seeds the controls with
 * the series or the single-airing defaults. The set button collects the timing and save-until
 * values, plus series values when in series mode, into a new SeriesOpts.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;

public class ModifyScheduledProgramFragment  extends Fragment implements IRecordingFragment {

	IRecordingMainActivityFragmentInterface mainActivity;
	/**
	 * Existing options used to seed the controls. This is always null in series mode, because the
	 * lookup is skipped there.
	 */
	RecordingService.SeriesOpts recordingOpts;
	private TextView resetBtn;
	private TextView modifyRecordingBtn;
	private LinearLayout series_recording_container;
	private View record_series_radio_container;
	DvrAdvancedSettingValueHandler valueHandler;
	Program program;
	boolean modifySeries;
	boolean isPartOfSeries;
	int req_id = -1;
	
	public static Fragment newInstance() {
		ModifyScheduledProgramFragment mFragment = new ModifyScheduledProgramFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
		req_id = mainActivity.genRequestId();
		Bundle args = getArguments();
		program  = (Program) args.getSerializable("program");
		modifySeries = args.getBoolean("modifySeries");
		isPartOfSeries = args.getBoolean("isPartOfSeries");
		// In series mode no single recording is looked up, so recording stays null and the error
		// below is logged for every series edit.
		RecordingDetail recording = (modifySeries) ? null : RecordingService.getRecordingFor(program);
		if(recording != null) {
			recordingOpts = recording.getRecordingOpts();
		} else {
			LogService.e("MODIFYPROGRAM", "Can't find recording detail");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_dvr_programsettings_advanced, container, false);
		// modifySeries is passed on so the handler knows which set of controls is in use.
		valueHandler = new DvrAdvancedSettingValueHandler(fragmentView, modifySeries);
		
		int radioGroupPaddingLeft = RecordingService.getRadioGroupPaddingBasedOnOSVersion();
		record_series_radio_container = fragmentView.findViewById(R.id.record_series_radio_container);
		RadioButton stateOn = (RadioButton) fragmentView.findViewById(R.id.state_on);
		RadioButton stateOff = (RadioButton) fragmentView.findViewById(R.id.state_off);
		// Same padding as the other radio buttons; the other sides are set to 0.
		stateOn.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		stateOff.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		modifyRecordingBtn = (TextView) fragmentView.findViewById(R.id.set_recording);
		resetBtn = (TextView) fragmentView.findViewById(R.id.cancel_recording);
		series_recording_container = (LinearLayout)fragmentView.findViewById(R.id.series_recording_container);
		// The series radio row and its divider are hidden in both modes; only the series settings
		// block depends on modifySeries.
		record_series_radio_container.setVisibility(View.GONE);
		fragmentView.findViewById(R.id.line_below_record_series_radio).setVisibility(View.GONE);
		
		if(modifySeries) {
			series_recording_container.setVisibility(View.VISIBLE);
		} else {
			series_recording_container.setVisibility(View.GONE);
		}
		
		modifyRecordingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RecordingService.SeriesOpts opts = new RecordingService.SeriesOpts();
				opts.endOffsetMin = valueHandler.stop_recording_slider.getActiveCount();
				opts.startOffsetMin = valueHandler.start_recording_slider.getActiveCount();
				// Checks the space_needed button directly. Any other state, including none
				// checked, gives DELETE.
				if(((RadioButton)valueHandler.save_until_radiogrp.findViewById(R.id.space_needed)).isChecked()) {
					opts.saveUntil = RecordingService.SaveUntilValues.SPACE_NEEDED.name();
				} else {
					opts.saveUntil = RecordingService.SaveUntilValues.DELETE.name();
				}

				// Worked example for episodesToKeep: an active count of 0 gives 1, 4 gives 5, and
				// 5 gives (5+1)%6 = 0. On the episode slider, any count other than 0 selects ALL.
				if(modifySeries) {
					//Generate series modify opts
					opts.seriesId = program.getSeriesId();
					// Checking this_channel gives SPECIFIC; any other state gives ANY.
					if(((RadioButton)valueHandler.record_from_radiogrp.findViewById(R.id.this_channel)).isChecked()) {
						opts.channelType = RecordingService.ChannelTypes.SPECIFIC.name();
					} else {
						opts.channelType = RecordingService.ChannelTypes.ANY.name();
					}
					//Slider positions count from 1; the last position wraps around to 0
					opts.episodesToKeep = (valueHandler.save_episodes_slider.getActiveCount()+1)%6;
					//First slider position records new episodes only
					if(valueHandler.record_episodes_slider.getActiveCount() == 0) {
						opts.episodeType = RecordingDetail.EpisodeType.NEW;
					} else {
						opts.episodeType = RecordingDetail.EpisodeType.ALL;
					}
					
				}		
			}
		});
		
		resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel finishes the whole host activity.
				getActivity().finish();
			}
		});
		// Series mode seeds series defaults from recordingOpts, which is null in that mode (see
		// onCreate).
		if(modifySeries) {
			valueHandler.setDefaultSeriesValues(recordingOpts);
		} else {
			valueHandler.setDefaultValues(recordingOpts);
		}
	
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
