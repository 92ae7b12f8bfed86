package com.brivoto.totalguide;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Shown after a password-reset e-mail was sent. ForgotPasswordActivity has finished by then, so
 * the "thank you" button (like Back) returns to the sign-in screen.
 */
public class ResetPwdSuccessMsgActivity extends NonSlidingBaseActivity {
	private TextView message;
	private TextView thankyou;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_success);

		message = (TextView) findViewById(R.id.reset_pwd_success);
		message.setText(getResources().getString(R.string.reset_pwd_success));

		thankyou = (TextView) findViewById(R.id.thankyou);
		thankyou.setText(getResources().getString(R.string.thank_you));
		thankyou.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				thankyou.setPressed(true);
				onBackPressed();
			}
		});
	}

}
