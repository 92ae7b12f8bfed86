/*
 * Shows the details of a program that already has a scheduled recording and offers actions on it.
 * onCreate reads the program and the series flags from the arguments. onCreateView fills in the
 * title, synopsis, channel, episode and airing time, then shows or hides the series and modify
 * buttons based on those flags and RecordingService.showModifyOptions(). Each button hands its
 * action to the host activity: delete or modify this recording or its series, record the whole
 * series, or close the screen to keep the recording.
 */
package com.brivoto.totalguide.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.ui.ExtendedTextView;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

public class DVRrecordingExistsFragment extends Fragment implements IRecordingFragment {
	private Program program = null;
	private View currentView = null;
	private boolean isPartOfSeries = false;
	private boolean canRecordEntireSeries = false;
	IRecordingMainActivityFragmentInterface mainActivity;
	int req_id = -1;

	public static Fragment newInstance() {
		DVRrecordingExistsFragment mFragment = new DVRrecordingExistsFragment();
		return mFragment;
	}

	/**
	 * onCreate later replaces this value with the "program" argument, so a program set before
	 * creation does not last.
	 */
	public void setProgram(Program p) {
		this.program = p;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface) getActivity();
		// The request id tags delete calls so the activity can match results to this fragment.
		req_id = mainActivity.genRequestId();
		Bundle args = getArguments();
		program = (Program) args.getSerializable("program");
		isPartOfSeries = args.getBoolean("isPartOfSeries", false);
		canRecordEntireSeries = args.getBoolean("canRecordEntireSeries", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		currentView = inflater.inflate(R.layout.fragment_dvr_settings_home, container, false);
		((ExtendedTextView) currentView.findViewById(R.id.Title)).setText(program.getTitle());
		((ExtendedTextView) currentView.findViewById(R.id.Synopsis)).setText(program.getSynopsis());

		ExtendedTextView channel = (ExtendedTextView) currentView.findViewById(R.id.Channel);
		// Builds a line from the ch string resource, the channel and the call letters. With no
		// channel model, the view is made invisible but keeps its space.
		if (program.getChannelAsModel() != null) {
			channel.setText(MainApplication.getContext().getResources().getString(R.string.ch) + ". "
					+ program.getChannel() + " | "
					+ program.getChannelAsModel().getCallLetters());
		} else {
			channel.setVisibility(View.INVISIBLE);
		}

		((ExtendedTextView) currentView.findViewById(R.id.YearOrEpi)).setText(program.getEpisodeTitle());
		ExtendedTextView air = (ExtendedTextView) currentView.findViewById(R.id.airings);
		// The airing line needs a start time. Otherwise it is made invisible rather than left with
		// stale text.
		if(!Utils.isEmpty(program.getStartTime())){
			String displayTime = DateTimeUtility.getTimeInfo(program.getStartTime(), program.getDurationInMinutes());
			air.setVisibility(View.VISIBLE);
			air.setText(displayTime);
		}
		else
			air.setVisibility(View.INVISIBLE);

		// The whole-series button is removed from the layout with GONE when the series cannot be
		// recorded.
		if (canRecordEntireSeries) {
			currentView.findViewById(R.id.record_entire_series).setVisibility(View.VISIBLE);
			currentView.findViewById(R.id.record_entire_series).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mainActivity.loadFragmentForAddSeriesOfOneTimeRecording();
				}
			});
		} else {
			currentView.findViewById(R.id.record_entire_series).setVisibility(View.GONE);
		}

		// Series delete passes true to deleteRecording; the single delete below passes false.
		// Series options also depend on the global modify-options switch.
		if (isPartOfSeries) {
			currentView.findViewById(R.id.delete_series_recording).setVisibility(View.VISIBLE);
			currentView.findViewById(R.id.delete_series_recording).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mainActivity.deleteRecording(true, RecordingService.RecordingType.RecordingType_Scheduled, req_id);
				}
			});
			if (RecordingService.showModifyOptions()) {
				currentView.findViewById(R.id.series_recording_options).setVisibility(View.VISIBLE);
				currentView.findViewById(R.id.series_recording_options).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainActivity.loadFragmentForModifyRecording(true);
					}
				});
			} else {
				currentView.findViewById(R.id.series_recording_options).setVisibility(View.GONE);
			}
		} else {
			currentView.findViewById(R.id.delete_series_recording).setVisibility(View.GONE);
			currentView.findViewById(R.id.series_recording_options).setVisibility(View.GONE);
		}

		ImageView channelImage = (ImageView) currentView.findViewById(R.id.channelLogo);
		// The logo is loaded only when a channel model with a non-empty image URL exists;
		// otherwise the layout's image stays.
		if (program.getChannelAsModel() != null && !Utils.isEmpty(program.getChannelAsModel().getImageUrl())) {
			Picasso.with(getActivity()).load(program.getChannelAsModel().getImageUrl()).into(channelImage);
		}

		currentView.findViewById(R.id.delete_recording).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mainActivity.deleteRecording(false, RecordingService.RecordingType.RecordingType_Scheduled, req_id);
			}
		});

		currentView.findViewById(R.id.keep_recording).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) mainActivity).finish();

			}
		});

		// Without modify options the single-recording options button is removed. With them it
		// opens the modify screen for this airing only (false).
		if (RecordingService.showModifyOptions()) {
			currentView.findViewById(R.id.recording_options).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainActivity.loadFragmentForModifyRecording(false);
				}
			});
		} else {
			currentView.findViewById(R.id.recording_options).setVisibility(View.GONE);
		}
		return currentView;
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
