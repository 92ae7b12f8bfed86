/*
 * Shows the recordings of one series as a second-level DVR list. onCreate reads the series id and
 * a recording-type ordinal from the launching intent, builds an options adapter and a list adapter
 * for that type, and forwards item taps to the options adapter. Two local broadcast receivers are
 * registered in onResume and unregistered in onPause, so they act only while the screen is in
 * front: one refreshes favourite data, the other leaves after a scheduled-recording sync. onResume
 * finishes the activity when series data is not synced, yet still registers the receivers and
 * refreshes the list.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brivoto.totalguide.adapters.MyDvrAdapter;
import com.brivoto.totalguide.adapters.MyDvrCustomOptionsViewAdapter;
import com.brivoto.totalguide.models.RecordingDetail;
import com.brivoto.totalguide.services.RecordingService;

public class MyDvrSecActivity extends BaseActivity {
    private MyDvrAdapter adapter;
    private MyDvrCustomOptionsViewAdapter optionsAdapter;
    private String externalSeriesRecordingId;
    private ListView list;

    private BroadcastReceiver mFavMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter is assigned in onCreate, before onResume registers this receiver.
            if (adapter != null) {
                adapter.refreshFavData();
            }
        }
    };

    // Leaves the screen once a sync of scheduled recordings has succeeded.
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean callSucceeded = intent.getBooleanExtra("callSucceeded", false);
            int type = intent.getIntExtra("type", -1);
            // The "type" extra is read as a RecordingType ordinal; both the Scheduled type and a
            // true callSucceeded are needed to leave.
            if (RecordingService.RecordingType.values()[type] == RecordingService.RecordingType.RecordingType_Scheduled
                    & callSucceeded) {
                onBackPressed();
            }
        }
    };

    public MyDvrSecActivity() {
        super(R.string.dvr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        final String sid = i.getStringExtra("externalSeriesRecordingId");
        final Integer rtype = i.getIntExtra("RecordingType", 0);
        // rtype is an ordinal into RecordingType, so a missing extra selects the first constant
        // (index 0).
        final RecordingService.RecordingType type = RecordingService.RecordingType.values()[rtype];
        externalSeriesRecordingId = sid;

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        setContentView(R.layout.activity_my_dvr_sec);

        // The same options adapter is given to the list adapter and used by the tap listener
        // below, so both share one instance.
        optionsAdapter = new MyDvrCustomOptionsViewAdapter(R.layout.options_view_whatson, type);
        adapter = new MyDvrAdapter(null, type, null, null, optionsAdapter, true, this);
        
        list = (ListView) findViewById(R.id.sec_dvr_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    	// Items may be null, and only non-null recordings reach the options
                    	// adapter.
                    	RecordingDetail currentRecording = ((MyDvrAdapter)parent.getAdapter()).getItem(position);
                        if (currentRecording != null){
                        	optionsAdapter.onClick(parent, view, position, currentRecording);
                        } 
                    }
                });

    }

    @Override
    public void onResume() {
        super.onResume();
        if (!RecordingService.isSeriesSynced()) {
            finish();
        }
        // Registered here and removed in onPause, so no broadcasts are handled while paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFavMessageReceiver,
                new IntentFilter("fav_update_event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("recordingSync"));
        if (adapter != null) {
            adapter.refreshData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFavMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Called after finish so the slide-out animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
    }

    /**
     * Returns the series id from the launching intent, or null when that extra was absent.
     */
    public String getSecondaryActivityData () {
        return externalSeriesRecordingId;
    }
}
