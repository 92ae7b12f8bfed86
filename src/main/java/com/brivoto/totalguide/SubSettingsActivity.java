/*
 * Hosts one settings subpage at a time as a fragment in a single container. The page is chosen by
 * the launching intent's "fragmentId" extra, which holds a layout resource id that loadContents
 * maps to a fragment class. The "restartBackActivity" extra is read once in onCreate. It then
 * steers loadContents, which skips slide animations when it is set, and onBackPressed, which
 * relaunches SettingsActivity when it is set. restartActivity feeds that flag back in by
 * relaunching with the same intent, so the recreated screen shows the same fragment without
 * animation.
 */
package com.brivoto.totalguide;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.brivoto.totalguide.fragments.AboutApplicationDetailsFragment;
import com.brivoto.totalguide.fragments.AboutApplicationFragment;
import com.brivoto.totalguide.fragments.AccountChangeEmailIdFragment;
import com.brivoto.totalguide.fragments.AccountChangePwdFragment;
import com.brivoto.totalguide.fragments.AccountInformationFragment;
import com.brivoto.totalguide.fragments.DeviceInfoFragment;
import com.brivoto.totalguide.fragments.LanguageSelectFragment;
import com.brivoto.totalguide.utils.Utils;

public class SubSettingsActivity extends BaseActivity implements AboutApplicationDetailsFragment.webViewPageInterface {
	
	/**
	 * True when this screen was relaunched by restartActivity or when its caller asked for it;
	 * read in loadContents and onBackPressed.
	 */
	private boolean restartBackActivity;
	
	public SubSettingsActivity() {
		super(R.string.settings);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subsettings);
		
		// Defaults to the account information page when the extra is absent; the optional
		// "initialFragmentBundle" becomes that fragment's arguments.
		int fragmentId = getIntent().getIntExtra("fragmentId", R.layout.fragment_account_information);
		restartBackActivity = getIntent().getBooleanExtra("restartBackActivity", false);
		Bundle initFragBundle = getIntent().getBundleExtra("initialFragmentBundle");
		loadContents(fragmentId, false, null, initFragBundle);
	}

	
	/**
	 * Keys are layout resource ids. An id that matches no case leaves loadFragment null, and
	 * nothing is committed. The tag may be null; it is the name the fragment manager can later
	 * find this fragment by.
	 */
	public void loadContents(int fragmentId, boolean addToBackStack, String tag, Bundle bundle) {
		Fragment loadFragment = null;
		switch (fragmentId) {
			case R.layout.fragment_account_information:
				loadFragment = AccountInformationFragment.newInstance();
				break;
			case R.layout.fragment_account_changepwd:
				loadFragment = AccountChangePwdFragment.newInstance();
				break;
			case R.layout.fragment_account_change_email:
				loadFragment = AccountChangeEmailIdFragment.newInstance();
				break;
			case R.layout.fragment_device_info:
				loadFragment = DeviceInfoFragment.newInstance();
				break;
			case R.layout.fragment_list_of_languages:
				loadFragment = LanguageSelectFragment.newInstance();
				break;
			case R.layout.fragment_about_application:
				loadFragment = AboutApplicationFragment.newInstance();
				break;
			case R.layout.webview:
                loadFragment = AboutApplicationDetailsFragment.newInstance();
		}
		
		if (loadFragment != null) {
		    if (bundle != null) {
		            loadFragment.setArguments(bundle);
		    }

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
            
			// After a restart the page appears without the slide-in.
			if (!restartBackActivity) {
                transaction.setCustomAnimations(R.anim.slide_in_right_fragment,
                        R.anim.slide_out_left_fragment, R.anim.slide_in_left_fragment,
                        R.anim.slide_out_right_fragment);
			}
			
            transaction.replace(R.id.fragment_container, loadFragment, tag);
			
			// Only back-stacked pages can be popped by onBackPressed; the first page, loaded from
			// onCreate with false here, is never on the stack.
			if (addToBackStack) {
                transaction.addToBackStack(null);
			}
			transaction.commit();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		
		// Dismisses any alert before navigating so it does not outlive this screen.
		Utils.removeAlert(this);
		
		// With entries on the stack, back pops to the previous page; otherwise the whole activity
		// closes.
		if (getFragmentManager().getBackStackEntryCount() != 0) {
			super.onBackPressed();
		} else {
			finish();
			overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			// CLEAR_TOP finishes any activities above an existing SettingsActivity in the task,
			// and the extra lets that screen restart in turn.
			if (restartBackActivity) {
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.putExtra("restartBackActivity", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);            
	            startActivity(intent);
	            overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
			}
		}
	}
	
	/**
	 * Reuses the launching intent so fragmentId and initialFragmentBundle survive. Finishing
	 * before starting, together with the zero transitions, makes the swap look like an in-place
	 * refresh.
	 */
	public void restartActivity() {
        Intent intent = getIntent();
        overridePendingTransition(0, 0);
        intent.putExtra("restartBackActivity", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        finish();
        startActivity(intent);
        overridePendingTransition(0, 0);
    }
	
	public void loadApplicationSettings() {
		Intent intent = new Intent(this, ApplicationSettingsActivity.class);
        startActivity(intent);
	}
	
	public void logoutFromApplication() {
		MainApplication.logOut();
		Intent intent = new Intent(this, BaseActivitySplashScreen.class);
        // NEW_TASK with CLEAR_TASK empties the task, so back from the splash screen cannot reach
        // the logged-out pages.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
	}

    @Override
    public void setPageTitle(String pageTitle) {
        // A null title leaves the current one in place.
        if(pageTitle != null){
            setCustomTitle(pageTitle);
        }
    }

}
