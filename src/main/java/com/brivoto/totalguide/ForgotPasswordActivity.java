/*
 * Collects an email address, checks it, and sends a password reset request for it. While the
 * request runs, a loader is shown and the form is locked. When the handler reports back, a success
 * opens the confirmation screen and closes this one; a failure unlocks the form and shows an
 * alert.
 */
package com.brivoto.totalguide;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.brivoto.totalguide.handlers.ConditionDataHandler;
import com.brivoto.totalguide.handlers.ResetPasswordHandler;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.utils.Utils;
import com.brivoto.totalguide.utils.ValidationUtil;

public class ForgotPasswordActivity extends NonSlidingBaseActivity implements ConditionDataHandler {
	EditText emailId;
	TextView send,close;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_password);
		emailId = (EditText)findViewById(R.id.emailid);
		send = (TextView)findViewById(R.id.send);
		close = (TextView)findViewById(R.id.close);
		
		emailId.setOnEditorActionListener(new TextView.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	// Any editor action, such as the keyboard's done key, submits the form; returning
		    	// false lets the default handling continue.
		    	forgotPassword();
		        return false;
		    }
		});
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);// Hide the key board.
				send.setPressed(true);
				forgotPassword();				
			}
		});
		
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				close.setPressed(true);
				onBackPressed();				
			}
		});
	}	
	
	/*
	 * Validates the entered email id and, if it passes, requests a password reset.
	 */
	public void forgotPassword()
	{
		if(ValidationUtil.emptyField(emailId.getText().toString()))
		{
			Utils.showAlert(this, getResources().getString(R.string.emailid_empty));
		}
		else if(ValidationUtil.emailValidation(emailId.getText().toString()))
		{
			Utils.showAlert(this,getResources().getString(R.string.emailid_empty));
		}
		else
		{
			// The loader stays up and input stays locked until onComplete arrives.
			setLoaderVisibility(View.VISIBLE);
			ResetPasswordHandler handler = new ResetPasswordHandler(this);
			RequestService.getResetPassword(handler,emailId.getText().toString());			
		}
	}
	
	public void setLoaderVisibility(int status){
		findViewById(R.id.loader).setVisibility(status);
		// VISIBLE locks the email field and both buttons and marks send as selected; any other
		// status unlocks them.
		boolean visible = true;
		if(status==View.VISIBLE)
		{
			findViewById(R.id.loader).setBackground(null);
			visible = false;
		}
		else 
		{
			visible = true;
		}
		emailId.setEnabled(visible);
		close.setEnabled(visible);
		send.setEnabled(visible);
		send.setSelected(!visible);
	}

	@Override
	public void onComplete(Boolean condition, String msg) {
		setLoaderVisibility(View.INVISIBLE);
		// Whatever the outcome, the form is unlocked first; a failure leaves it open for another
		// try.
		if(condition)
		{
			Intent intent = new Intent(this, ResetPwdSuccessMsgActivity.class); 
			startActivity(intent);
			finish();
		}
		else
		{
			if(!isFinishing())			
				Utils.showAlert(this, getResources().getString(R.string.email_doesnotexist));
		}			
	}
}
