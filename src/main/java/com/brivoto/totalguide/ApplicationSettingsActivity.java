/*
 * Hosts the application settings fragment in the sub-settings layout and manages leaving it.
 * loadContents always builds an ApplicationSettingsFragment, optionally with arguments, custom
 * animations and a back-stack entry. onCreate calls it without a back-stack entry, so that first
 * fragment is the root. Back pops fragment entries first, and finishes the activity with a
 * slide-out only once the stack is empty.
 */
package com.brivoto.totalguide;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.brivoto.totalguide.fragments.ApplicationSettingsFragment;

/**
 * This class can be used to load application settings options
 *
 */
public class ApplicationSettingsActivity extends NonSlidingBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subsettings);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        loadContents(R.layout.fragment_application_settings, false, null, null);
    }

    public void loadContents(int fragmentId, boolean addToBackStack, String Tag, Bundle bundle) {

        // The fragment is always ApplicationSettingsFragment, whatever fragmentId is passed; Tag,
        // which may be null, is the only way to find it later.
        Fragment loadFragment = ApplicationSettingsFragment.newInstance();

        if (loadFragment != null) {
            if (bundle != null) {
                loadFragment.setArguments(bundle);
            }

            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // Enter, exit and pop animations are set only for back-stack transactions, so the root
            // fragment from onCreate appears without animation.
            if (addToBackStack) {
                transaction.setCustomAnimations(R.anim.slide_in_right_fragment,
                        R.anim.slide_out_left_fragment,
                        R.anim.slide_in_left_fragment,
                        R.anim.slide_out_right_fragment);
            }

            transaction.replace(R.id.fragment_container, loadFragment, Tag);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }

            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // With entries on the stack, the default handling pops the top fragment; with none, the
        // activity finishes with the slide-out.
        if (getFragmentManager().getBackStackEntryCount() != 0) {
            super.onBackPressed();
        } else {
            finish();

            overridePendingTransition(R.anim.slide_out_left, R.anim.slide_out_right);
        }
    }

    public void restartApplication() {
        // The user is logged out before the splash screen starts, and clearing the task leaves no
        // screen of the old environment reachable by back.
        MainApplication.logOut();

        Intent intent = new Intent(ApplicationSettingsActivity.this,
                BaseActivitySplashScreen.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The current screen finishes before the splash screen starts in a new, cleared task.
        finish();
        startActivity(intent);
    }
}
