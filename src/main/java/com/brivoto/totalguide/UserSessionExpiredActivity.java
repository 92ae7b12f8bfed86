/*
 * Shows a session-expired alert while back does nothing, so dismissing the alert is the way on;
 * dismissal logs the user out and restarts at the splash screen in a fresh task.
 */
package com.brivoto.totalguide;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brivoto.totalguide.utils.Utils;

public class UserSessionExpiredActivity extends Activity implements OnAlertDismissedListener{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.showAlert(this, getResources().getString(R.string.USER_SESSION_EXPIRED));
	}
	@Override
	public void onBackPressed(){
		//do nothing
	}

	@Override
	public void onAlertDismiss() {
		MainApplication.logOut();
		Intent intent = new Intent(this, BaseActivitySplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
	}

}
