/*
 * Shows one completed recording, passed as a serialized Program in the arguments, and offers to
 * keep or delete it. onCreate takes a request id from the host and reads the program. onCreateView
 * fills the title, synopsis, channel, secondary title, airing time and channel logo into a shared
 * settings layout and hides its series and option sections. Delete is handed to the host's
 * deleteRecording with the completed type and this fragment's request id, while keep just finishes
 * the activity. Both result callbacks are empty.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.RecordingService;
import com.brivoto.totalguide.ui.ExtendedTextView;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.Utils;
import com.squareup.picasso.Picasso;

public class DVRrecordingCompletedFragment extends Fragment implements IRecordingFragment {

	/**
	 * Host activity, cast in onCreate; it must implement IRecordingMainActivityFragmentInterface.
	 */
	IRecordingMainActivityFragmentInterface mainActivity;
	private Program program = null;
	private View currentView = null;
	/**
	 * Obtained once from the host and passed with the delete request.
	 */
	int req_id = -1;
		
	public static Fragment newInstance() {
		return new DVRrecordingCompletedFragment();
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface) getActivity();
		req_id = mainActivity.genRequestId();
		// The "program" argument must be present; a null program would fail when onCreateView
		// reads its title.
		program = (Program) getArguments().getSerializable("program");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View listItem = inflater
				.inflate(R.layout.fragment_dvr_settings_home, container, false);
		currentView = listItem;

		// populate program info
		ExtendedTextView tv = (ExtendedTextView) listItem.findViewById(R.id.Title);
		tv.setText(program.getTitle());

		tv = (ExtendedTextView) listItem.findViewById(R.id.Synopsis);
		tv.setText(program.getSynopsis());
		// The channel line needs the channel model for call letters; without it the line is
		// hidden.
		if(program.getChannelAsModel() != null){
			((ExtendedTextView)currentView.findViewById(R.id.Channel)).setText(MainApplication.getContext().getResources().getString(R.string.ch) + ". "
					+ program.getChannel() + " | "
					+ program.getChannelAsModel().getCallLetters());
		} else {
			currentView.findViewById(R.id.Channel).setVisibility(View.GONE);
		}

		
		tv = (ExtendedTextView) listItem.findViewById(R.id.YearOrEpi);
		String displayText = program.getSecondaryTitle();
		tv.setText(displayText);


		// The airing line is only made visible when a start time exists, formatted with the
		// duration in minutes.
		if (!Utils.isEmpty(program.getStartTime())) {
			displayText = DateTimeUtility.getTimeInfo(program.getStartTime(),
					program.getDurationInMinutes());
			tv = (ExtendedTextView) listItem.findViewById(R.id.airings);
			tv.setVisibility(View.VISIBLE);
			tv.setText(displayText);
		}

		// Hides the series and recording option controls, leaving only the keep and delete
		// actions.
		currentView.findViewById(R.id.record_entire_series).setVisibility(View.GONE);
		currentView.findViewById(R.id.delete_series_recording).setVisibility(View.GONE);
		currentView.findViewById(R.id.series_recording_options).setVisibility(View.GONE);
		currentView.findViewById(R.id.recording_options).setVisibility(View.GONE);
		((TextView)currentView.findViewById(R.id.keep_recording)).setText(currentView.getResources().getString(R.string.keep_recording));
		((TextView)currentView.findViewById(R.id.delete_recording)).setText(currentView.getResources().getString(R.string.delete_recording));

		
		ImageView img = (ImageView) listItem.findViewById(R.id.channelLogo);

		// The logo loads only when both a channel model and a non-empty image URL exist; otherwise
		// the ImageView keeps its inflated content.
		if(program.getChannelAsModel() != null){
			if(!Utils.isEmpty(program.getChannelAsModel().getImageUrl())){
				Picasso.with(getActivity()).load(program.getChannelAsModel().getImageUrl()).into(img);
			}
		}
		
		((View) listItem.findViewById(R.id.delete_recording))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Deletion is done by the host, which gets the completed-recording type and
				// req_id.
				mainActivity.deleteRecording(false, RecordingService.RecordingType.RecordingType_Completed,req_id);

			}
		});

		((View) listItem.findViewById(R.id.keep_recording))
		.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Keeping the recording needs no request; the screen just closes.
				getActivity().finish();

			}
		});

		return listItem;
	}


	@Override
	public int getRequestId() {
		return req_id;

	}

	/**
	 * Neither result callback changes this screen.
	 */
	@Override
	public void updateStateOnSuccess() {
		
	}

	@Override
	public void updateStateOnFailure() {
		
	}

}
