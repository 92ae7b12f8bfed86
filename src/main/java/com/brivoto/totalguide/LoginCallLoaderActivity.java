/*
 * Loader screen shown while login-related calls finish. While resumed it listens for
 * "login_calls_completed", which closes it, and "service_details_call_failed", which shows a retry
 * dialog. Each resume checks the GlobalServiceDetailsHolder state: a failed state shows the retry
 * dialog at once, and any other state asks UserProfileService to send the completion notification.
 * Back presses are ignored.
 */
package com.brivoto.totalguide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.Utils;

public class LoginCallLoaderActivity extends NonSlidingBaseActivity
{
    private BroadcastReceiver mLoginCallsCompleted = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finishActivity();
        }
    };
    
    private BroadcastReceiver mServiceDetailsCallFailedRecevier = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            showAlert();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
        setContentView(R.layout.loader_with_message);
    }

    /**
     * The empty body stops back from leaving before the calls complete.
     */
    @Override
    public void onBackPressed()
    {
    }

    
    /**
     * Finishes this activity once the login calls have completed.
     */
    public void finishActivity()
    {
        finish();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
    }

    
    /**
     * Shows an alert asking to retry
     */
    public void showAlert()
    {
        // Dismissing the dialog re-issues the service details request; its outcome comes back
        // through one of the two receivers.
        Utils.showDialog(this, getResources().getString(R.string.service_details_call_failed),
                getResources().getString(R.string.retry), new Utils.CustomDialogInterface()
                {
                    @Override
                    public void onDismiss()
                    {
                        GlobalServiceDetailsHolder.getInstance().makeServiceDetailsRequest();
                    }
                });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Both receivers are registered before the state check, so a broadcast that follows from
        // it is caught.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginCallsCompleted,
                new IntentFilter("login_calls_completed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mServiceDetailsCallFailedRecevier,
                new IntentFilter("service_details_call_failed"));
        GlobalServiceDetailsHolder.ServiceDetailsState state = GlobalServiceDetailsHolder.getInstance().getServiceDetailsState();
        if (state == GlobalServiceDetailsHolder.ServiceDetailsState.STATE_COMPLETED_WITH_FAILURE)
        {
            showAlert();
        }
        else
        {
            UserProfileService.sendCompletedNotification();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Broadcasts sent while paused are missed, but the next onResume checks the state again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginCallsCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceDetailsCallFailedRecevier);
    }

}
