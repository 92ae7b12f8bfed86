/*
 * Shows a no-provider message with the action bar hidden; its close control calls onBackPressed,
 * so closing follows the normal back behavior.
 */
package com.brivoto.totalguide;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DisplayNoProviderMessage extends NonSlidingBaseActivity {
	private TextView closeapp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_provider_msg);

		getActionBar().hide();
		closeapp = (TextView) findViewById(R.id.closeapp);
		closeapp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();

			}
		});
	}

}
