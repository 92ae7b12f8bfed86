/*
 * Lets the user pick a value for one recording option. onCreate binds the host activity, takes a
 * request id from it and reads which option to edit. onCreateView loads that option's value list
 * from the activity's data source, finds the value now in force, highlights it and scrolls to it.
 * A tap sends the chosen value to the activity at once and moves the highlight. The success and
 * failure callbacks do nothing.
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
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.adapters.DVREditRecordingOptionAdapter;
import com.brivoto.totalguide.models.RecordingOptionsData;
import com.brivoto.totalguide.services.RecordingService;

import java.util.ArrayList;

public class DVREditRecordingOptionFragment extends Fragment implements IRecordingFragment {

    IRecordingMainActivityFragmentInterface mainActivity;
    ListView optionsList;
    RecordingService.RecordingOption option;
    ArrayList<RecordingOptionsData.RecordingStringidObjectvalueTuple> values;
    DVREditRecordingOptionAdapter adapter;
    /**
     * Stays -1 until onCreate takes an id from the activity; getRequestId returns it.
     */
    int req_id = -1;

    public static Fragment newInstance() {
        DVREditRecordingOptionFragment mFragment = new DVREditRecordingOptionFragment();
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement IRecordingMainActivityFragmentInterface; the cast fails
        // otherwise.
        mainActivity = (IRecordingMainActivityFragmentInterface)getActivity();
        req_id = mainActivity.genRequestId();
        option = (RecordingService.RecordingOption) getArguments().getSerializable("optionToEdit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_edit_recording_option, container, false);
        mainActivity.setTabBarTitle(R.string.save_tab_title);
        optionsList = (ListView) fragmentView.findViewById(R.id.option_value_list);
        initializeData();
        RecordingOptionsData.RecordingStringidObjectvalueTuple activeOptionString = mainActivity.getRecordingOptionValue(option);
        // The active value may be missing from the list, in which case the position is -1.
        final int activePosition = getActiveIndexPosition(activeOptionString);
        adapter = new DVREditRecordingOptionAdapter(this, values,activePosition);
        optionsList.setAdapter(adapter);
        // Posted so the scroll runs after the list has its adapter and layout.
        optionsList.post(new Runnable(){
        	public void run(){
        		optionsList.smoothScrollToPosition(activePosition);
        	}
        });
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The change goes to the activity on each tap, with no separate save step here.
                mainActivity.updateRecordingOption(option, adapter.getItem(position));
                adapter.updateActivePosition(position);
            }
        });

        return fragmentView;
    }

    /**
     * Each option maps to its own list from the data source. An option with no case here leaves
     * values as it was.
     */
    private void initializeData() {
        switch (option) {
            case SAVE_UNTIL:
                values = mainActivity.getDataSource().getSaveUntilValuesList();
                break;
            case START_RECORDING:
                values = mainActivity.getDataSource().getStartRecordingValuesList();
                break;
            case STOP_RECORDING:
                values = mainActivity.getDataSource().getStopRecordingValuesList();
                break;
            case EPISODES_TO_RECORD:
                values = mainActivity.getDataSource().getEpisodesToRecordValuesList();
                break;
            case EPISODES_TO_KEEP:
                values = mainActivity.getDataSource().getEpisodesToKeepValuesList();
                break;
            case AIR_TIMES:
                values = mainActivity.getDataSource().getAirTimesValuesList();
                break;
            case CHANNEL:
                values = mainActivity.getDataSource().getChannelValuesList();
                break;
            case DAYS_TO_RECORD:
                values = mainActivity.getDataSource().getDaysToRecordValuesList();
                break;
        }
    }

    /**
     * A linear search that matches on getId() and returns the first matching index, or -1 when no
     * entry matches.
     */
    private int getActiveIndexPosition(RecordingOptionsData.RecordingStringidObjectvalueTuple activeOption) {
        for(int i = 0; i < values.size(); i++){
            if(values.get(i).getId() == activeOption.getId()) return i;
        }
        return -1;
    }

	@Override
	public void updateStateOnSuccess() {
		
	}

	@Override
	public void updateStateOnFailure() {
		
	}

	@Override
	public int getRequestId() {
		return req_id;
	}
}
