/*
 * Runs three sign-in flows against the stub server, which is started before each test and settled
 * after it. Morgan's first sign-in opens the tutorial, and a second sign-in after logging out goes
 * straight to Home. Jordan signs in and the app is launched again, so the splash signs the stored
 * user in again and reaches Home. If the server's password has changed since, the relaunch shows a
 * mismatch alert and ends on the provider screen.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * After sign-in: the tutorial on a user's first sign-in only, and the later start, where the
 * splash signs the stored user in again by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

    /**
     * Kept so a test can change an account on the server.
     */
    private StubServer server;

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @Test
    public void theFirstSignInShowsTheTutorialAndTheNextGoesStraightHome() throws Exception {
        Activity first = AppDriver.signIn("101", "morgan", "guide123");
        assertTrue(first instanceof TutorialActivity);
        AppDriver.savePng(first, "tutorial");
        AppDriver.click(first, R.id.cancel);
        AppDriver.next(HomeActivity.class);

        AppDriver.settle();
        MainApplication.logOut();
        assertTrue(AppDriver.signIn("101", "morgan", "guide123") instanceof HomeActivity);
    }

    @Test
    public void aLaterStartSignsTheStoredUserInAndLandsOnHome() {
        AppDriver.signInToHome("101", "jordan", "guide123");
        AppDriver.launch();
        AppDriver.next(LoginCallLoaderActivity.class);
        // Either screen may come next, but the test passes only if it is Home.
        assertTrue(AppDriver.nextOf(HomeActivity.class, ChooseProviderActivity.class) instanceof HomeActivity);
    }

    @Test
    public void aLaterStartWithAStoredPasswordThatNoLongerMatchesEndsOnTheProviderScreen() {
        AppDriver.signInToHome("101", "jordan", "guide123");
        // The password changes only on the server, so the one the app stored no longer matches.
        server.state.account("jordan").user.password = "changed";
        try {
            Activity splash = AppDriver.launch();
            AppDriver.waitForText(splash, splash.getString(R.string.usrnm_pwd_doesnt_match));
            AppDriver.dismissAlert(splash);
            AppDriver.next(ChooseProviderActivity.class);
        } finally {
            // Put back in finally, so later tests can sign in as jordan even when this one fails.
            server.state.account("jordan").user.password = "guide123";
        }
    }
}
