/*
 * Lists recording options and starts scheduling, modifying or editing through the host activity,
 * chosen by the arguments. onCreate reads viewOption, modify and disableStartTime from the
 * arguments and gets a request id from the activity. onCreateView builds the list with a footer
 * record button and an adapter that is given this fragment. Tapping a row opens the edit screen in
 * series or one-time mode. Tapping record disables the list and button, and only
 * updateStateOnFailure enables them again.
 */
package com.brivoto.totalguide.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoto.totalguide.IRecordingMainActivityFragmentInterface;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.RecordingSettingAdapter;
import com.brivoto.totalguide.services.RecordingService;

public class DVRrecordingSettingsGenericFragment extends Fragment implements IRecordingFragment{

	RecordingSettingAdapter adapter;
	ListView settingsList;
	View recordButton;
	public IRecordingMainActivityFragmentInterface  mainActivity;
	boolean disableStartTime;
	boolean modify;
	int req_id = -1;
	/**
	 * ONLY_SERIES and SERIES both count as series for editing and adding; when modifying, only
	 * ONLY_ONE_TIME is treated as one-time.
	 */
	public static enum RECORDING_SETTINGS_VIEW { ONLY_ONE_TIME,ONE_TIME_WITH_SWITCH, ONLY_SERIES, SERIES };
	RECORDING_SETTINGS_VIEW viewOption;
	
	
	public DVRrecordingSettingsGenericFragment(){}
	
	public static Fragment newInstance(){
		DVRrecordingSettingsGenericFragment mFragment = new DVRrecordingSettingsGenericFragment();
	        return mFragment;
	}
	
	/**
	 * The null checks let this run before onCreateView has created the views.
	 */
	private void disableViews(boolean disabled){
		if( settingsList != null){
			settingsList.setEnabled(!disabled);
		}
		if (recordButton != null){
			recordButton.setEnabled(!disabled);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
		req_id = mainActivity.genRequestId();
		Bundle args = getArguments();
		// A missing key leaves viewOption null; every comparison below then fails, so record adds
		// a one-time recording and modify passes true.
		viewOption = (RECORDING_SETTINGS_VIEW) args.getSerializable("viewOption");
		modify = args.getBoolean("modify", false);
		disableStartTime= args.getBoolean("disableStartTime", false);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	 	View fragmentView = inflater.inflate(R.layout.fragment_dvr_recording_settings, 
						container,
						false);
	 	
	 	mainActivity.setTabBarTitle(R.string.recording_title_settings);
	 	
		settingsList = (ListView) fragmentView.findViewById(R.id.settings_list);
		// Inflated with no parent because it is attached as a list footer rather than placed in
		// the layout.
		recordButton = inflater.inflate(R.layout.fragment_dvr_recording_settings_footer,null);
		settingsList.addFooterView(recordButton);
		adapter= new RecordingSettingAdapter(this);
		settingsList.setAdapter(adapter);
		
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A null result means the tapped row carries no option, and nothing happens.
				RecordingService.RecordingOption selectedOption = adapter.getSelectedOption(position);
				if(selectedOption != null){
					if(viewOption == RECORDING_SETTINGS_VIEW.ONLY_SERIES 
						|| viewOption == RECORDING_SETTINGS_VIEW.SERIES)
						mainActivity.loadFragmentForEditRecordingBeforeSchedule(selectedOption, true);
					else 
						mainActivity.loadFragmentForEditRecordingBeforeSchedule(selectedOption, false);
				}
			}
		});

		recordButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Disabling first blocks repeat taps; a success callback leaves the views
				// disabled.
				disableViews(true);
				
				if(modify){
					if(viewOption == RECORDING_SETTINGS_VIEW.ONLY_ONE_TIME )
						mainActivity.modifyRecording(false, req_id);
					else
						mainActivity.modifyRecording(true, req_id);
					// Modify mode returns here and never reaches the add logic below.
					return;
				}
				boolean recordSeries=false;
				if(viewOption == RECORDING_SETTINGS_VIEW.ONLY_SERIES 
						|| viewOption == RECORDING_SETTINGS_VIEW.SERIES)
					recordSeries=true;
				// On a non-passport device, a switchable one-time recording that already exists
				// with will-record false is modified instead of added again.
				if(viewOption == RECORDING_SETTINGS_VIEW.ONE_TIME_WITH_SWITCH && 
						!MainApplication.isCurrentDevicePassport() &&
						mainActivity.isExistingRecordingWithWillRecordFalse()){
					mainActivity.modifyOneTimeWithWillRecordFalse(req_id);
				}
				else
					mainActivity.addRecording(null, recordSeries, req_id);
			}
		});
		return fragmentView;
	}
	
	@Override
	public int getRequestId() {
		return req_id;
	}
	
	public RECORDING_SETTINGS_VIEW getViewOption() {
		return viewOption;
	}


	public void setViewOption(RECORDING_SETTINGS_VIEW viewOption) {
		this.viewOption = viewOption;
	}


	public boolean disableStartTime(){
		return disableStartTime;
	}

	@Override
	public void updateStateOnSuccess() { 
	}

	@Override
	public void updateStateOnFailure() {
		// Enables the list and button again so the user can retry after a failed request.
		disableViews(false);
	}
}
