/*
 * Provides the shared shell for the app's screens: a title from the resource id each subclass
 * passes, a sliding menu filled with SlidingMenuList, and a search button. On create each activity
 * pushes itself onto the application stack, and on destroy it pops itself unless it was last
 * paused without finishing. HomeActivity may first show a parental control dialog, and there the
 * search handler is installed only after the dialog is dismissed. On every resume, a missing
 * authenticated user sends the app to provider selection in a fresh task.
 */
package com.brivoto.totalguide;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;
import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

/**
 * Provides Base Activity and sliding menu.
 */
public class BaseActivity extends SlidingActivity {

    protected ListFragment mFrag;
    /**
     * Static, so one value is shared by every activity; onResume updates it from the menu, and a
     * result of -1 keeps the previous value.
     */
    public static int activityOnTop;
    /**
     * String resource id for the custom title, fixed by each subclass constructor.
     */
    private int mTitleRes;
    public boolean isPaused = false;

    public BaseActivity(int titleRes) {
        mTitleRes = titleRes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        MainApplication.pushToStack(this);

        setCustomTitle(getString(mTitleRes));

        setHamburgerClickHandler(new View.OnClickListener() {
            public void onClick(View v) {
                toggle();
            }
        });

        // The dialog is only for HomeActivity, only while the profile still asks for the
        // agreement, and only when the user's MSO requires it.
        if (this instanceof HomeActivity && UserProfileService.showParentControlAgreement()
                && SupportedMSOHelper.getInstance().IsParentalControlAgreementRequired(
                UserProfileService.getAuthenticatedUserInfo().getMsoInfo().getMsoIdentifier())){

            String parentalControlMsg = String.format(this.getResources().getString(R.string.PARENTAL_CONTROL_DIALOG_MESSAGE), Constants.applicationName);

            Utils.showDialog(BaseActivity.this, parentalControlMsg,
                    getResources().getString(R.string.ok), false, new Utils.CustomDialogInterface() {
                        @Override
                        public void onDismiss() {
                            addSearchClickListener();
                            // The agreement flag is cleared only on dismiss, so the dialog is
                            // shown again until the user dismisses it.
                            UserProfileService.setShowParentalControlAgreement(false);
                        }
                    });

        } else {
            addSearchClickListener();
        }

        setBehindContentView(R.layout.menu_frame);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        mFrag = new SlidingMenuList();
        ft.replace(R.id.menu_frame, mFrag);
        ft.commit();

        // Customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidth(15);
        sm.setShadowDrawable(R.drawable.shadow);
        // The behind offset comes from a dimension resource, so the visible width of the content
        // next to the open menu is set per screen density.
        sm.setBehindOffset((int)MainApplication.getContext().getResources()
                .getDimension(R.dimen.sliding_menu_width));
        sm.setFadeDegree(0.35f);

        // Margin touch mode with a threshold of 200 limits swipes that open or close the menu to a
        // band along the edge, leaving the rest of the screen to the content.
        sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        sm.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);

        sm.setTouchmodeMarginThreshold(200);
        setSlidingActionBarEnabled(true);
    }

    private void addSearchClickListener() {
        setSearchClickHandler(new View.OnClickListener() {
            public void onClick(View v) {
                Intent toLaunch = new Intent(BaseActivity.this, SearchActivity.class);
                startActivity(toLaunch);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        int activityPos = ((SlidingMenuList) mFrag).getActivityOnTopIndex();
        if (activityPos != -1) {
            activityOnTop = activityPos;
        }
        isPaused = false;

        // Any screen resumed without a signed-in user restarts at provider selection; clearing the
        // task leaves no old screen reachable by back.
        if (UserProfileService.getAuthenticatedUserInfo() == null) {
            Intent intent = new Intent(this, ChooseProviderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // isPaused stays false for a finishing activity, so onDestroy pops it; an activity
        // destroyed while paused and not finishing is not popped, and onResume resets the flag.
        if(!isFinishing()) {
            isPaused = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(!isPaused) {
            MainApplication.popFromStack();
        }
    }
}
