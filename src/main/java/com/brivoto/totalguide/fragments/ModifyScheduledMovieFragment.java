/*
 * Builds the advanced-settings screen for one scheduled movie. onCreate gets a request id from the
 * host activity, reads the Program from the arguments and looks up its recording options.
 * onCreateView inflates the shared DVR settings layout and hides its series sections. It then
 * fills the controls from those options through DvrAdvancedSettingValueHandler. The set button
 * reads the sliders and the save-until choice into a new options object, and the cancel button
 * closes the host activity.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RecordingService;

/*
 * This is only for modifying Movies
 */
public class ModifyScheduledMovieFragment  extends Fragment  implements IRecordingFragment  {
	
	IRecordingMainActivityFragmentInterface mainActivity;
	/**
	 * Options of the existing recording, used to fill the controls. The field stays null when
	 * RecordingService finds no recording for the movie.
	 */
	private RecordingService.RecordingOpts opts;
	private TextView resetBtn;
	private TextView modifyRecordingBtn;
	DvrAdvancedSettingValueHandler valueHandler;
	Program movie;
	int req_id = -1;

	public static Fragment newInstance() {
		ModifyScheduledMovieFragment mFragment = new ModifyScheduledMovieFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
		req_id = mainActivity.genRequestId();
		// The arguments must hold a Program under the key "program".
		movie  = (Program) getArguments().getSerializable("program");
		RecordingDetail recording = RecordingService.getRecordingFor(movie);
		if(recording != null) {
			opts = recording.getRecordingOpts();
		} else {
			LogService.e("MODIFYMOVIE", "Can't find recording detail");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_dvr_programsettings_advanced, container, false);
		// Passes false as the second argument, where the program fragment passes its modifySeries
		// flag.
		valueHandler = new DvrAdvancedSettingValueHandler(fragmentView, false);
		modifyRecordingBtn = (TextView) fragmentView.findViewById(R.id.set_recording);
		resetBtn = (TextView) fragmentView.findViewById(R.id.cancel_recording);
		hideNonMovieSettings(fragmentView);
		
		modifyRecordingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This local variable shadows the opts field, so the options loaded in onCreate
				// are not modified here.
				RecordingService.RecordingOpts opts = new RecordingService.RecordingOpts();
				opts.endOffsetMin = valueHandler.stop_recording_slider.getActiveCount();
				opts.startOffsetMin = valueHandler.start_recording_slider.getActiveCount();
				
				// Any state other than space_needed, including no button checked (-1), maps to
				// DELETE.
				if(valueHandler.save_until_radiogrp.getCheckedRadioButtonId() == R.id.space_needed) {
					opts.saveUntil = RecordingService.SaveUntilValues.SPACE_NEEDED.name();
				} else {
					opts.saveUntil = RecordingService.SaveUntilValues.DELETE.name();
				}

			}
		});
		
		resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel finishes the whole host activity; it does not reset the controls.
				getActivity().finish();
			}
		});
		
		// This runs after valueHandler has been built from the inflated view. opts is null here if
		// the lookup in onCreate failed.
		valueHandler.setDefaultValues(opts);
		
		return fragmentView;
	}

	/**
	 * Hides the series radio row, its divider and the series settings block, which do not apply to
	 * a single movie.
	 */
	private void hideNonMovieSettings(View fragmentView) {
		fragmentView.findViewById(R.id.record_series_radio_container).setVisibility(View.GONE);
		fragmentView.findViewById(R.id.line_below_record_series_radio).setVisibility(View.GONE);
		fragmentView.findViewById(R.id.series_recording_container).setVisibility(View.GONE);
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
