/*
 * Lists the recordings that clash with a new or changed recording and lets the user mark one of
 * them for deletion. The ProgramAdapter keeps one state per row in states; tapping a row moves the
 * deletion mark there and redraws the list. The continue button works in two steps. While
 * programDeleted is false it asks the activity to delete the marked recording. After doContinue
 * sets programDeleted, the same click routes to the add or modify screen chosen by the modify and
 * oneTime arguments.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.ui.ExtendedTextView;

public class DVRrecordingConflictFragment extends Fragment implements
		IRecordingFragment {
	String logTag = "CONFLICT";
	IRecordingMainActivityFragmentInterface mainActivity;

	/**
	 * Conflicting titles taken from the "titles" argument; each one becomes a row of the list.
	 */
	String[] titles;
	ListView progList;
	ProgramAdapter adap;
	View continueButton;
	/**
	 * Chooses the route after deletion: true leads to the modify screen, false to an add screen.
	 */
	boolean modify;
	/**
	 * Defaults to true when the argument is absent, so the route is a single recording unless told
	 * otherwise.
	 */
	boolean oneTime;
	/**
	 * Set only by doContinue; it switches the continue button from deleting to moving on.
	 */
	boolean programDeleted = false;
	/**
	 * Row index sent for deletion; stays -1 until the first continue press finds a marked row.
	 */
	int deletedProgramIndex = -1;
	int req_id = -1;

	public static Fragment newInstance() {
		DVRrecordingConflictFragment mFragment = new DVRrecordingConflictFragment();
		return mFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement IRecordingMainActivityFragmentInterface, or this cast
		// throws.
		mainActivity = (IRecordingMainActivityFragmentInterface) getActivity();
		req_id = mainActivity.genRequestId();
		// Arguments must have been set before the fragment is created; a null bundle fails on the
		// next line.
		Bundle args = getArguments();
		titles = (String[]) args.getSerializable("titles");
		modify = args.getBoolean("modify", false);
		oneTime = args.getBoolean("oneTime", true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainActivity.setTabBarTitle(R.string.recording_title_conflict);
		View fragmentView = inflater.inflate(
				R.layout.fragment_dvr_settings_recording_conflict, container,
				false);
		progList = (ListView) fragmentView
				.findViewById(R.id.conflicting_programs);
		adap = new ProgramAdapter(this.getActivity().getBaseContext(), 0,
				titles);
		progList.setAdapter(adap);
		continueButton = fragmentView.findViewById(R.id.continueBtn);
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// First stage: delete the marked row's recording, tagged with req_id so the
				// activity can match its reply to this fragment.
				if (!programDeleted) {
					int index = adap.getDeletedProgramIndex();
					// -1 means no row is marked, so the press does nothing.
					if (index == -1)
						return;
					deletedProgramIndex = index;
					mainActivity.deleteClashingRecording(index, req_id);

				} else {
					// Second stage: modify passes !oneTime to the modify screen; otherwise a
					// one-time recording opens the add screen and anything else the series screen.
					if (modify) {
						if (oneTime) {
							mainActivity.loadFragmentForModifyRecording(false);
						} else {
							mainActivity.loadFragmentForModifyRecording(true);
						}
					} else {
						if (oneTime)
							mainActivity.loadFragmentForAddRecording(false);
						else
							mainActivity.loadFragmentForAddSeriesOfOneTimeRecording();
					}
				}
			}

		});
		// If the view is rebuilt after deletion, the header names the deleted title and the list
		// is made read-only.
		if (programDeleted) {
			((TextView) fragmentView.findViewById(R.id.program))
					.setText(getActivity().getResources().getString(
							R.string.recording_success_delete_scheduled)
							+ ": " + adap.getItem(deletedProgramIndex));
			adap.disableChanges();
			progList.setEnabled(false);
		}
		return fragmentView;
	}

	class ProgramAdapter extends ArrayAdapter<String> {
		/**
		 * Row states: 1 is unchecked and 2 is marked for deletion. The third row starts marked,
		 * and there are entries for three rows.
		 */
		int[] states = { 1, 1, 2 };
		private int programToBeDeleted = 2;
		boolean disableChanges = false;

		// 0 - i don't care
		// 1 - unchecked
		// 2 - deleted/check

		public ProgramAdapter(Context context, int textViewResourceId,
				String[] titles) {
			super(context, textViewResourceId, titles);
			// Runs only when rebuilt after a deletion: the deleted row is set to 2 and the others
			// to 1, e.g. index 0 gives {2,1,1}.
			if (deletedProgramIndex == -1 || !programDeleted)
				return;
			for (int i = 0; i < states.length; i++) {
				if (i == deletedProgramIndex) {
					states[i] = 2;
				} else {
					states[i] = 1;
				}

			}
		}

		/**
		 * Returns the last row whose state is 2, or -1 if none is.
		 */
		public int getDeletedProgramIndex() {
			int result = -1;
			for (int i = 0; i < states.length; i++) {
				if (states[i] == 2)
					result = i;
			}
			return result;
		}

		/**
		 * A tap on the row already marked is ignored. With {1,1,2} the sum is 4, so a tap on any
		 * other row is handled.
		 */
		boolean shouldIgnoreEvent(int position) {
			if (states[position] == 2)
				return true;
			int sum = 0;
			for (int el : states)
				sum += el;
			if (sum > 1 || states[position] != 1)
				return false;
			return true;
		}

		void setImageState(int state, ImageView v) {
			switch (state) {
			case 1:
				v.setImageDrawable(ThemeService.getDrawable(R.drawable.check_off));
				break;
			case 2:
				v.setImageDrawable(ThemeService.getDrawable(R.drawable.remove_off));
				break;
			// State 0 clears the icon.
			case 0:
				v.setImageBitmap(null);
				break;

			}
		}

		void setTitleState(int state, ExtendedTextView v) {
			switch (state) {
			case 0:
			case 1:
				v.setTextColor(getResources().getColor(R.color.white));
				break;
			case 2:
				v.setTextColor(getResources().getColor(R.color.grey_shade6));
				break;
			}
		}

		void disableChanges() {
			disableChanges = true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.recording_conflict_item,
					parent, false);
			String title = getItem(position);
			final ExtendedTextView titleView = (ExtendedTextView) rowView
					.findViewById(R.id.Title);
			final ImageView tickBox = (ImageView) rowView
					.findViewById(R.id.status);
			titleView.setText(title);
			// The third row's title is always navy blue, whatever its state.
			if (position == 2) {
				titleView.setTextColor(ThemeService
						.getColor(R.color.navy_blue));
			} else {
				setTitleState(states[position], titleView);
			}
			setImageState(states[position], tickBox);
			// The position is stored as the tag so the shared click handler can find its row.
			rowView.setTag(Integer.valueOf(position));
			// Once changes are disabled, rows get no click listener and cannot be tapped.
			if (!disableChanges) {
				rowView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View clickedButton) {
						int clicked = ((Integer) clickedButton.getTag())
								.intValue();
						if (shouldIgnoreEvent(clicked))
							return;
						LogService.d(logTag, "Clicked is being handled.");
						// The tapped row becomes the one marked for deletion and the others
						// unchecked: {1,1,2}, tapping row 0, gives {2,1,1}.
						for (int traversed = 0; traversed < states.length; traversed++) {
							states[traversed] = traversed == clicked ? 2 : 1;
						}
						// Redraws the visible rows so their icons and colours follow the new
						// states.
						progList.invalidateViews();
					}

				});
			}
			return rowView;
		}

		public int getProgToBeDeleted() {
			return programToBeDeleted;
		}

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
	 * Sets the flag, then presses continue so the second stage runs. With no view yet, only the
	 * flag is set, and the next onCreateView shows the deleted header.
	 */
	public void doContinue() {
		programDeleted = true;
		if (null != continueButton)
			continueButton.callOnClick();
	}
}
