/*
 * Shows a transparent loader screen that keeps the user from leaving until the shared
 * service-details request succeeds, then closes itself. While resumed it listens for local
 * "completed" and "failed" broadcasts. It also checks the holder's current state, so a result that
 * arrived while the screen was paused is still handled. A failure shows a retry dialog that sends
 * the request again. When the screen is destroyed after a success was seen, it broadcasts
 * "service_blocker_released" across the app.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.RelativeLayout;

import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.Utils;

public class ServiceDetailsBlockActivity extends NonSlidingBaseActivity {
	
	/**
	 * Set only on success. onDestroy reads it so the release broadcast is not sent when the screen
	 * is destroyed for any other reason.
	 */
	private boolean serviceDetailsCallComplete = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loader);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.loaderContainer);
	    relativeLayout.setBackgroundColor(Color.TRANSPARENT);
	}
	
	/**
	 * The back press is swallowed so the user cannot leave while the request is pending or failed.
	 */
	@Override
	public void onBackPressed () {
		
		//Do nothing
		
	}
	
	public void finishActivity () {
		
		finish();
		
		
	}
	
	public void showAlert () {
		
		Utils.showDialog(this, getResources().getString(R.string.service_details_call_failed), getResources().getString(R.string.retry), new Utils.CustomDialogInterface() {
			
			public void onDismiss () {
				// Retrying re-issues the shared request, and the registered receivers pick up its
				// next result.
				GlobalServiceDetailsHolder.getInstance().makeServiceDetailsRequest();
			}
			
		});
		
	}
	
	private BroadcastReceiver mServiceDetailsCallCompletedRecevier = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			serviceDetailsCallComplete = true;
			finishActivity();
		}
		
	};
	
	private BroadcastReceiver mServiceDetailsCallFailedRecevier = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			showAlert();
		}
		
	};


	@Override
	protected void onResume(){
		super.onResume();
		
		LocalBroadcastManager.getInstance(this).
	    	registerReceiver(mServiceDetailsCallCompletedRecevier, new IntentFilter("service_details_call_completed"));
		
		LocalBroadcastManager.getInstance(this).
    		registerReceiver(mServiceDetailsCallFailedRecevier, new IntentFilter("service_details_call_failed"));
		
		// The receivers miss anything broadcast while paused, so the stored state is checked each
		// time the screen resumes.
		GlobalServiceDetailsHolder.ServiceDetailsState state = GlobalServiceDetailsHolder.getInstance().getServiceDetailsState();
		if (state == GlobalServiceDetailsHolder.ServiceDetailsState.STATE_COMPLETED_SUCCESSFULLY) {
			serviceDetailsCallComplete = true;
			finishActivity();
		} else if (state == GlobalServiceDetailsHolder.ServiceDetailsState.STATE_COMPLETED_WITH_FAILURE) {
			showAlert();
		}
		
	}

	
	@Override
	protected void onPause(){
		super.onPause();
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceDetailsCallCompletedRecevier);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceDetailsCallFailedRecevier);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (serviceDetailsCallComplete) {
			Intent intent = new Intent("service_blocker_released");
			// Uses the application context because this activity is already being torn down.
			LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
		}
	}

}
