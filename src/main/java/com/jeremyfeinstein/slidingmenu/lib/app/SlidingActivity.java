package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivoto.totalguide.R;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An activity with a sliding menu behind its content, sharing the title bar of BaseActivity.
 * The menu is put into the window by the first setContentView: with the sliding action bar
 * enabled it holds the whole window (the action bar slides with the content), otherwise only the
 * content area.
 */
public class SlidingActivity extends BaseActivity {

	private SlidingMenu mSlidingMenu;
	private boolean mSlidingActionBarEnabled = false;
	private boolean mMenuAttached = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	private void attachSlidingMenu() {
		if (mMenuAttached) {
			return;
		}
		mMenuAttached = true;
		if (mSlidingActionBarEnabled) {
			// The window's root (action bar and content area) becomes the menu's content.
			ViewGroup decor = (ViewGroup) getWindow().getDecorView();
			View decorChild = decor.getChildAt(0);
			decor.removeView(decorChild);
			mSlidingMenu.setContent(decorChild);
			decor.addView(mSlidingMenu, 0, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		} else {
			super.setContentView(mSlidingMenu, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		attachSlidingMenu();
		if (mSlidingActionBarEnabled) {
			super.setContentView(layoutResID);
		} else {
			mSlidingMenu.setContent(layoutResID);
		}
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		attachSlidingMenu();
		if (mSlidingActionBarEnabled) {
			super.setContentView(view, params);
		} else {
			view.setLayoutParams(params);
			mSlidingMenu.setContent(view);
		}
	}

	/** Puts the layout into the menu behind the content. */
	public void setBehindContentView(int layoutResID) {
		mSlidingMenu.setMenu(layoutResID);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	/** Shows the menu when the content is showing, and the content when the menu is showing. */
	public void toggle() {
		mSlidingMenu.toggle();
	}

	/**
	 * Whether the action bar slides with the content. It takes effect when the menu is put into
	 * the window (the first setContentView).
	 */
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
		mSlidingActionBarEnabled = slidingActionBarEnabled;
	}

	/** The title bar's icon shows the menu icon, and the icon and title call the listener. */
	public void setHamburgerClickHandler(View.OnClickListener listener) {
		((ImageView) getTitleBar().findViewById(R.id.icon)).setImageResource(R.drawable.more_off);
		getTitleBar().findViewById(R.id.iconTitleContainer).setOnClickListener(listener);
	}

	/** Shows the title bar's search button, which calls the listener. */
	public void setSearchClickHandler(View.OnClickListener listener) {
		View searchContainer = getTitleBar().findViewById(R.id.searchContainer);
		searchContainer.setOnClickListener(listener);
		searchContainer.setVisibility(View.VISIBLE);
	}

	/** The text view at the right of the title bar (hidden until a caller shows it). */
	public TextView getRightPlaceHolderView() {
		return (TextView) getTitleBar().findViewById(R.id.rightTextViewForDVR);
	}
}
