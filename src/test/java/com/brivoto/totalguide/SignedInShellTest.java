/*
 * Checks what every signed-in screen shares. First, Home's parental-control notice keeps the
 * search box hidden until it is dismissed. Second, the sliding menu lists the provider's entries
 * and opens their screens. Third, the session is renewed silently, and a failed renewal leads to
 * the expired screen and a sign-out. The expiry test changes jordan's password in the server
 * state, and the After method restores it so later sign-ins as jordan still work.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * What every signed-in screen shares: the parental-control notice on Home, the sliding menu, and
 * the session that is renewed silently and expires when the renewal fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignedInShellTest {

    @After
    public void settleWithThePasswordBack() throws Exception {
        // Restores the password the expiry test changes, since later tests sign in as jordan with
        // guide123.
        AppDriver.serverUp().state.account("jordan").user.password = "guide123";
        AppDriver.settle();
    }

    @Test
    public void homeShowsTheParentalNoticeAndSearchWaitsForItsDismissal() {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        // The latest dialog after sign-in is the parental notice, whose message carries the
        // application's name.
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.PARENTAL_CONTROL_DIALOG_MESSAGE, Constants.applicationName),
                ((TextView) notice.findViewById(R.id.alert_message)).getText().toString());
        View search = home.getActionBar().getCustomView().findViewById(R.id.searchContainer);
        // The search box is GONE while the notice is open.
        assertEquals(View.GONE, search.getVisibility());

        notice.findViewById(R.id.message_box).performClick();
        // Idling the main looper runs the work posted by the dismissal before visibility is
        // checked again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, search.getVisibility());
    }

    @Test
    public void theMenuButtonSlidesTheMenuInWithTheProvidersEntriesThatOpenTheirScreens() throws Exception {
        HomeActivity home = AppDriver.signInToHome("102", "casey", "fiber456");
        // The icon and title container in the action bar opens the menu, and the Settings label
        // appearing shows it is in.
        home.getActionBar().getCustomView().findViewById(R.id.iconTitleContainer).performClick();
        AppDriver.waitForText(home, home.getString(R.string.settings_item));
        AppDriver.savePng(home, "menu");

        ListView menu = (ListView) home.findViewById(android.R.id.list);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add((String) menu.getItemAtPosition(i));
        }
        // For You is hidden for this provider; the user's box records, so My DVR stays.
        assertEquals(Arrays.asList("Home", "What's On", "Guide", "My Favorites", "My DVR", "Settings"), entries);

        // The position is looked up by name, so the click follows Guide wherever it sits in the
        // list.
        int guide = entries.indexOf("Guide");
        menu.performItemClick(menu.getChildAt(guide), guide, menu.getItemIdAtPosition(guide));
        ListingsGridActivity grid = AppDriver.next(ListingsGridActivity.class);
        AppDriver.waitForText(grid, grid.getString(R.string.grid));
    }

    @Test
    public void aFailedSilentRenewalShowsTheExpiredScreenWhoseDismissalSignsOut() throws Exception {
        StubServer server = AppDriver.serverUp();
        AppDriver.signInToHome("101", "jordan", "guide123");
        // Changing the password on the server makes the next silent renewal fail.
        server.state.account("jordan").user.password = "changed";

        // Advances the main looper's clock by 9 h 3 s, so the scheduled renewal runs and, with the
        // changed password, fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(9).plusSeconds(3));
        UserSessionExpiredActivity expired = AppDriver.next(UserSessionExpiredActivity.class);
        AppDriver.waitForText(expired, expired.getString(R.string.USER_SESSION_EXPIRED));
        AppDriver.dismissAlert(expired);
        AppDriver.next(BaseActivitySplashScreen.class);
        // Dismissing the expired screen returns to the splash with no authenticated user left.
        assertNull(UserProfileService.getAuthenticatedUserInfo());
    }
}
