/*
 * Shows a crash alert with two choices: exit, or notify. Notify builds an email crash report from
 * the intent's "Error" extra. It addresses the report to the crash recipient for the currently
 * selected provider, opens an app chooser for it, and then closes the screen. Destroying this
 * activity ends the app's process.
 */
package com.brivoto.totalguide;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.services.LogService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.SupportedMSOHelper;

public class ErrorActivity extends NonSlidingBaseActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		Intent intent = getIntent();
		// An EXIT extra asks this screen to close as soon as it is created.
		if(intent.getBooleanExtra("EXIT", false))
		{	
			finish();
		}
		RelativeLayout background = (RelativeLayout) findViewById(R.id.alertBackground);
		background.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves touches on the background unconsumed.
				return false;
			}
		});

		TextView dialogMessage = (TextView)findViewById(R.id.message);
		dialogMessage.setText(MainApplication.getContext().getResources().getString(R.string.crash_alert_message));

		TextView cancelButton = (TextView)findViewById(R.id.cancel);
		cancelButton.setText(MainApplication.getContext().getResources().getString(R.string.crash_exit));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView notifyButton = (TextView)findViewById(R.id.dialog_action);
		notifyButton.setText(MainApplication.getContext().getResources().getString(R.string.crash_notify));
		notifyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				SupportedMSOHelper sHelper = SupportedMSOHelper.getInstance();
				MSOInfo mso = sHelper.getSelectedMSO();
				// With no selected MSO the name is empty and no recipient is set, so EXTRA_EMAIL
				// below becomes an empty array.
				String msoName = mso != null ? mso.getMsoName() : "";
				LogService.e("ERROR", "Helper -" + sHelper.toString() + "\nMSO -" + msoName);
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				String address = mso != null ? sHelper.crashEmailRecipientEmailAddressForMSO(mso.getMsoIdentifier()) : null;
				// The subject reads as CRASH REPORT:name<UTC time string>.
				String subject = "CRASH REPORT:" + msoName + "<" +DateTimeUtility.getUTCDateString(DateTimeUtility.utcNowWithoutOffset()) + ">";
				String body = "Crash Report: \n\n" + getIntent().getExtras().getString("Error").toString() + "\n\n";
				sendIntent.putExtra(Intent.EXTRA_EMAIL, mso != null ? new String[]{address} : new String[0]);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // The message/rfc822 type limits the chooser to apps that handle email.
                sendIntent.setType("message/rfc822");
                
                // The chooser is wrapped in a PendingIntent built from the application context and
                // sent at once; a cancelled intent is only logged, and the screen still finishes.
                PendingIntent pendingSendIntent = PendingIntent.getActivity(MainApplication.getContext(), 0, Intent.createChooser(sendIntent, ""), PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                	pendingSendIntent.send();
                } catch (PendingIntent.CanceledException e) {
                	e.printStackTrace();
                }
                finish();
			}
		});
	}
	
	@Override
	public void onDestroy() {
	    // Destroying this screen kills the whole app process rather than returning to any earlier
	    // screen.
	    android.os.Process.killProcess(android.os.Process.myPid());
	    super.onDestroy();
	}
}
