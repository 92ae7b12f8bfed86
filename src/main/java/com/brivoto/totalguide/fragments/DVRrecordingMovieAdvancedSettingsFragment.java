/*
 * Shows the advanced recording settings for a movie and schedules the recording from them.
 * onCreateView inflates the shared advanced-settings layout, wraps it in a
 * DvrAdvancedSettingValueHandler and hides the series-only sections. The set button reads the
 * start and stop offsets and the save-until choice through that handler and passes them to the
 * activity's addRecording with req_id. Cancel closes the activity.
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

public class DVRrecordingMovieAdvancedSettingsFragment extends Fragment
		implements IRecordingFragment {
	IRecordingMainActivityFragmentInterface mainActivity;
	private View setRecordingBtn;
	private View cancelRecordingBtn;
	DvrAdvancedSettingValueHandler valueHandler;
	int req_id = -1;

	public static Fragment newInstance() {
		DVRrecordingMovieAdvancedSettingsFragment mFragment = new DVRrecordingMovieAdvancedSettingsFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface) getActivity();
		req_id = mainActivity.genRequestId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(
				R.layout.fragment_dvr_programsettings_advanced, container,
				false);
		// The handler gives access to the sliders and radio group that the set button reads.
		valueHandler = new DvrAdvancedSettingValueHandler(fragmentView, false);
		setRecordingBtn = fragmentView.findViewById(R.id.set_recording);
		cancelRecordingBtn = fragmentView.findViewById(R.id.cancel_recording);
		hideNonMovieSettings(fragmentView);
		setRecordingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RecordingService.RecordingOpts opts = new RecordingService.RecordingOpts();
				opts.endOffsetMin = valueHandler.stop_recording_slider
						.getActiveCount();
				opts.startOffsetMin = valueHandler.start_recording_slider
						.getActiveCount();
				// Only the space_needed radio maps to SPACE_NEEDED. Any other choice, including
				// none checked (id -1), saves as DELETE.
				if (valueHandler.save_until_radiogrp.getCheckedRadioButtonId() == R.id.space_needed)
					opts.saveUntil = RecordingService.SaveUntilValues.SPACE_NEEDED.name();
				else
					opts.saveUntil = RecordingService.SaveUntilValues.DELETE.name();
				// false is passed along with the options, the same flag this movie screen always
				// sends, and req_id lets the activity match the result.
				mainActivity.addRecording(opts, false, req_id);
			}
		});
		cancelRecordingBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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

	 /**
	  * Hides the record-series radio group, its divider and the series container, so the shared
	  * layout shows only the settings that apply to a movie.
	  */
	 private void hideNonMovieSettings(View fragmentView) {
	 fragmentView.findViewById(R.id.record_series_radio_container).setVisibility(View.GONE);
	
	 fragmentView.findViewById(R.id.line_below_record_series_radio).setVisibility(View.GONE);
	 fragmentView.findViewById(R.id.series_recording_container).setVisibility(View.GONE);
	 }
}
