/*
 * Runs the start-up sign-in before the home screen opens. On creation it checks the network and
 * requests the server's UTC info. The condition callback then sends the stored credentials for
 * automatic login when there are any, or opens provider selection when there are none. A
 * successful login either goes straight to UserProfileService or first fetches the user's devices.
 * The activity waits for a "login_calls_completed" local broadcast, then loads home and finishes.
 * Failed requests are retried silently from a shared counter, and the NetworkState field decides
 * what dismissing an alert does next.
 */
package com.brivoto.totalguide;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.brivoto.totalguide.handlers.BaseResponse;
import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.handlers.GetServerUTCInfoHandler;
import com.brivoto.totalguide.handlers.ItemDataHandler;
import com.brivoto.totalguide.handlers.ResponseHandler;
import com.brivoto.totalguide.handlers.UserDevicesHandler;
import com.brivoto.totalguide.handlers.UserLogInHandler;
import com.brivoto.totalguide.handlers.ZipDataHandler;
import com.brivoto.totalguide.models.AuthenticatedUserInfo;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.RoviUserData;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.Utils;

import java.util.List;

public class BaseActivitySplashScreen extends NonSlidingBaseActivity implements ConditionDataHandler, ItemDataHandler<Object>, ZipDataHandler, ResponseHandler, OnAlertDismissedListener {

	private final static String logTag = "USER_AUTOLOGIN";
	/**
	 * Login and device-fetch failures draw on this one counter, so together they get three silent
	 * retries before an alert.
	 */
	private final static int TOTAL_LOGIN_SILENT_RETRIES = 3;
	private int loginCallCounter = TOTAL_LOGIN_SILENT_RETRIES;
	/**
	 * Read only by onAlertDismiss: START retries the first server call, and LOGIN_FAILED logs out
	 * and starts sign-in again.
	 */
	private NetworkState state = NetworkState.NetworkState_START; 
	/**
	 * Holds the login result while devices are fetched; the List branch of setItem needs it to be
	 * set first.
	 */
	private RoviUserData roviUserData;
	private boolean isBackPressed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Marks the session update as succeeded before any request of this screen is made.
		UserProfileService.setUserSessionUpdateSucceeded(true);

		setContentView(R.layout.activity_splash_screen);
		
		findViewById(R.id.splash_loader).setBackground(null);

		if (MainApplication.isNetworkReachable()) {
			doServerUTCInfoCall();
		} else {
			Utils.showAlert(this, MainApplication.getContext().getResources().getString(R.string.internet_disconnected));
		}

	}

	private void doServerUTCInfoCall() {
		setLoaderVisibility(View.VISIBLE);
		GetServerUTCInfoHandler UTCInfoHandler = new GetServerUTCInfoHandler(this);
		RequestService.getServerUTCInfo(UTCInfoHandler);
	}

	/**
	 * Receives both the login result and the device list, told apart by type.
	 */
	@SuppressWarnings("unchecked")
	public void setItem(Object item, Object userData) {

		if (item instanceof RoviUserData) {
			if (!UserProfileService.fetchDevices()) {
				// Registered before processLoginResponse so that a broadcast sent during that call
				// is not missed.
				LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("login_calls_completed"));

				UserProfileService.processLoginResponse(this, (RoviUserData) item);
			} else {
				// A successful login resets the retry budget, so the device fetch gets its own
				// three retries.
				loginCallCounter = TOTAL_LOGIN_SILENT_RETRIES;
				roviUserData = (RoviUserData) item;

				getDevices();
			}
		} else if (item instanceof List && !isFinishing()) {
			List<DeviceDetailModel> registeredDeviceArray = (List<DeviceDetailModel>) item;
			roviUserData.setRegisteredDeviceArray(registeredDeviceArray);

			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("login_calls_completed"));
			UserProfileService.processLoginResponse(this, roviUserData);
		}
	}

	private void getDevices() {
		UserDevicesHandler handler = new UserDevicesHandler(this);
		LogService.d(logTag, "Fetching devices for the user.");
		RequestService.getDevices(handler, roviUserData.getSessionSecurityToken(), null);
	}

	/**
	 * Ignores its arguments; any completion of this callback moves on to the login step.
	 */
	public void onComplete(Boolean condition, String msg) {
		nowLogin();
	}

	private void setLoaderVisibility(int status) {
		findViewById(R.id.splash_loader).setBackground(null);
		findViewById(R.id.splash_loader).setVisibility(status);
	}

	@Override
	public void onComplete(BaseResponse result) {
		// Reports the request's SN to UserProfileService; onError also calls this for failed
		// provider-detail requests.
		UserProfileService.setMsoDetailCallOnAutoLoginFinished(result
				.getRequest().getSN());
	}

	public void onError(BaseResponse result) {
		if (!isFinishing()) {
			if (MainApplication.isNetworkReachable()) {
				int type = result.getRequest().getRequestType();
				switch (type) {

				// Status 600 is treated as a credentials mismatch and is not retried. Other
				// failures retry while the counter is above zero, e.g. 3 → 2 → 1 → 0 over three
				// retries, with the fourth failure showing the server message.
				case R.integer.login:
					if (result.getStatus() == 600) {
						state = NetworkState.NetworkState_LOGIN_FAILED;
						Utils.showAlert(this, getResources().getString(R.string.usrnm_pwd_doesnt_match));
					} else {
						if (loginCallCounter == 0) {
							state = NetworkState.NetworkState_LOGIN_FAILED;
							Utils.showAlert(this, result.getMessage());
						} else {
							loginCallCounter--;
							autoLogin();
						}
					}

					break;
				case R.integer.request_devices:
					if (loginCallCounter == 0) {
						state = NetworkState.NetworkState_LOGIN_FAILED;
						Utils.showAlert(this, result.getMessage());
					} else {
						loginCallCounter--;
						getDevices();
					}
					break;
				case R.integer.request_mso_detail:
					// The stored provider details serve; the sign-in goes on without new ones.
					onComplete(result);
					break;
				}
			} else {
				// Without network, this jumps straight to the dismissal logic instead of showing
				// an error.
				onAlertDismiss();
			}
		}
	}

	/**
	 * Re-reads the stored credentials each time, so after MainApplication.logOut it works from
	 * whatever remains stored.
	 */
	private void nowLogin() {
		AuthenticatedUserInfo authUserInfo = UserProfileService
				.getAuthenticatedUserInfo();
		if (authUserInfo == null) {
			Intent intent = new Intent(this, ChooseProviderActivity.class);
			startActivity(intent);
			finish();
		} else {

			autoLogin();
		}
	}

	private void autoLogin() {
		AuthenticatedUserInfo authUserInfo = UserProfileService
				.getAuthenticatedUserInfo();
		UserLogInHandler handler = new UserLogInHandler(this, authUserInfo);

		RequestService.getUserLoggedIn(handler, authUserInfo);

	}

	@Override
	public void onCallFinish(int rid) {
		UserProfileService.onAssetsResponseReceived(rid);
	}

	/**
	 * Unregisters itself first, so loading home and finishing happen once per registration.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(BaseActivitySplashScreen.this).unregisterReceiver(mMessageReceiver);
			setLoaderVisibility(View.INVISIBLE);
			UserProfileService.loadHome(BaseActivitySplashScreen.this);
			finish();
		}
	};

	public void onAlertDismiss() {
		switch (state) {
		case NetworkState_START:
			// In START state, re-checks the network one second after dismissal. If it is still
			// down, it shows the same alert again, so each dismissal schedules another check.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (MainApplication.isNetworkReachable()) {
						doServerUTCInfoCall();
					} else if (!isFinishing()) {
						Utils.showAlert(BaseActivitySplashScreen.this, getResources().getString(R.string.internet_disconnected));
					}
				}
			}, 1000);
			break;
		case NetworkState_LOGIN_FAILED:
			MainApplication.logOut();
			nowLogin();
			break;
		}
	}

	private enum NetworkState {
		NetworkState_START, NetworkState_LOGIN_FAILED
	}

	@Override
	public void onBackPressed() {
		isBackPressed = true;
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		// Done here as well, because the receiver may still be registered if the screen closes
		// before the broadcast arrives.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		// Set only by onBackPressed; leaving the splash screen with back ends the whole app
		// process.
		if (isBackPressed) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		super.onDestroy();
	}

	private void showRetryDialog(final int requestType) {
		final Dialog dialog = new Dialog(this) {
			// Returning true keeps the dialog from reacting to taps outside its buttons.
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Consume all touches on the dialog
				return true;
			}
		};

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_confirm);
		TextView message = ((TextView) dialog.findViewById(R.id.message));
		String messageTxt = String.format(getResources().getString(R.string.login_failed), Constants.applicationName);
		message.setText(messageTxt);
		TextView cancel = ((TextView) dialog.findViewById(R.id.cancel));
		TextView action = ((TextView) dialog.findViewById(R.id.dialog_action));

		cancel.setText(getResources().getString(R.string.close));
		action.setText(getResources().getString(R.string.retry));

		View topbar = dialog.findViewById(R.id.listTopBar);
		topbar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
		View bottombar = dialog.findViewById(R.id.listBottomBar);
		bottombar.setBackgroundColor(ThemeService.getColor(R.color.navy_blue));

		dialog.show();
		cancel.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				dialog.dismiss();
				// Goes through onBackPressed so isBackPressed is set and onDestroy ends the
				// process.
				onBackPressed(); // app=>exit
			}
		});
		action.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
				// Repeats only the login or device request; any other request type leaves the
				// dialog closed with nothing re-sent.
				if (requestType == R.integer.login)
					autoLogin();
				else if (requestType == R.integer.request_devices)
					getDevices();
			}
		});

	}
}
