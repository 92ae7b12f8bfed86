/*
 * Shows a delete-only screen for a scheduled recording. onCreate takes a request id from the host
 * activity and reads the isSeries flag from the arguments. onCreateView inflates the layout, pads
 * the two radio buttons and wires the delete button to the activity. The request id passed to
 * deleteRecording is the same one getRequestId returns. The success and failure callbacks do
 * nothing.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.RecordingService;

public class ModifyFragment  extends Fragment implements IRecordingFragment {

	IRecordingMainActivityFragmentInterface mainActivity;
	boolean isSeries = false;
	int req_id = -1;
	
	public static Fragment newInstance() {
		ModifyFragment mFragment = new ModifyFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement IRecordingMainActivityFragmentInterface, or this cast
		// throws ClassCastException.
		mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
		req_id = mainActivity.genRequestId();
		// The arguments must hold a Boolean under "isSeries"; a missing entry gives null, and
		// unboxing it throws.
		isSeries = (Boolean) getArguments().getSerializable("isSeries");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_modify_recording_only_delete, container, false);
		RadioButton spaceNeeded = (RadioButton) fragmentView.findViewById(R.id.space_needed);
		RadioButton iDelete = (RadioButton) fragmentView.findViewById(R.id.i_delete);
		// Both radio buttons get the same left padding; the other sides are set to 0.
		int radioGroupPaddingLeft = RecordingService.getRadioGroupPaddingBasedOnOSVersion();
		spaceNeeded.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		iDelete.setPadding(radioGroupPaddingLeft, 0, 0, 0);
		fragmentView.findViewById(R.id.delete_recording).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passes the isSeries flag and the request id from onCreate. The recording type is
				// always Scheduled on this screen.
				mainActivity.deleteRecording(isSeries, RecordingService.RecordingType.RecordingType_Scheduled, req_id);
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
