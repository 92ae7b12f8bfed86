package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivoto.totalguide.R;

/**
 * An activity without a sliding menu whose action bar shows the custom title bar
 * (R.layout.top_action_bar). Until a subclass sets another handler, the icon and title act as a
 * back button.
 */
public class BaseActivity extends Activity {

	private View mTitleBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitleBar = getLayoutInflater().inflate(R.layout.top_action_bar, null);
		TextView title = (TextView) mTitleBar.findViewById(R.id.topbar_title);
		title.setTypeface(TypeFaceProvider.getTypeFace(this, TypeFaceProvider.MUSEOSANS_300));
		mTitleBar.findViewById(R.id.iconTitleContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(mTitleBar, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Shows the text as the title bar's title. */
	public void setCustomTitle(String title) {
		((TextView) mTitleBar.findViewById(R.id.topbar_title)).setText(title);
	}

	/** The title bar view shown in the action bar. */
	protected View getTitleBar() {
		return mTitleBar;
	}
}
