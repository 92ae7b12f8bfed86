/*
 * Shows a recording that was missed, either bumped or skipped, and offers follow-up actions.
 * onCreate reads the series flags and isBumped from the arguments. onCreateView swaps in the
 * skipped message when the recording was not bumped and shows the series buttons only when the
 * flags allow. Each button calls the host activity with req_id: record again via the modify
 * screen, remove this recording, cancel the series, modify the series, or record the whole series.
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
import com.brivoto.totalguide.services.RecordingService;

public class DVRrecordingMissedFragment extends Fragment implements
		IRecordingFragment {
	public IRecordingMainActivityFragmentInterface mainActivity;
	int req_id = -1;
	private boolean canRecordEntireSeries;
	private boolean isPartOfSeries;
	private View currentView = null;
	private boolean isBumped;

	public static Fragment newInstance() {
		DVRrecordingMissedFragment mFragment = new DVRrecordingMissedFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface) getActivity();
		req_id = mainActivity.genRequestId();
		Bundle args = getArguments();
		isPartOfSeries = args.getBoolean("isPartOfSeries", false);
		canRecordEntireSeries = args.getBoolean("canRecordEntireSeries", false);
		// No default is given, so a missing "isBumped" argument reads as false and the skipped
		// message is shown.
		isBumped = args.getBoolean("isBumped");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentView = inflater.inflate(R.layout.fragment_dvr_missed_rec,
				container, false);
		// The layout's own message text is kept for bumped recordings; skipped ones get
		// R.string.skipped_rec_message.
		if(!isBumped){
			TextView messageView = (TextView) currentView.findViewById(R.id.message);
			messageView.setText(getResources().getString(R.string.skipped_rec_message));
		}
		// Only made visible here; when canRecordEntireSeries is false the button keeps its layout
		// visibility and gets no listener.
		if (canRecordEntireSeries) {
			currentView.findViewById(R.id.record_entire_series).setVisibility(
					View.VISIBLE);
			currentView.findViewById(R.id.record_entire_series)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mainActivity
									.loadFragmentForAddSeriesOfOneTimeRecording();
						}
					});

		}

		// Series buttons: cancel deletes the whole scheduled series (true); modify appears only
		// when RecordingService.showModifyOptions() is on.
		if (isPartOfSeries) {
			currentView.findViewById(R.id.cancel_entire_series).setVisibility(
					View.VISIBLE);
			currentView.findViewById(R.id.cancel_entire_series)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							mainActivity.deleteRecording(true,
									RecordingService.RecordingType.RecordingType_Scheduled, req_id);

						}
					});
			if (RecordingService.showModifyOptions()) {
				currentView.findViewById(R.id.modify_series_options)
						.setVisibility(View.VISIBLE);
				currentView.findViewById(R.id.modify_series_options)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mainActivity
										.loadFragmentForModifyRecording(true);
							}
						});
			}
		}

		// Record again opens the modify screen for this single recording (false).
		currentView.findViewById(R.id.record_again).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mainActivity.loadFragmentForModifyRecording(false);
					}
				});
		currentView.findViewById(R.id.remove_bumped).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Deletes only this scheduled recording (false), not the series.
						mainActivity.deleteRecording(false,RecordingService.RecordingType.RecordingType_Scheduled, req_id);
					}
				});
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
