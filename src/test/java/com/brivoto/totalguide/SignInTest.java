/*
 * Signs in through the two flows the providers use, each ending at Home. Provider 101 uses the
 * app's own form and provider 102 a web page loaded in a WebView. The other tests cover the form's
 * refusals and its recovery from a server outage. The server is up at the start of each test; one
 * test takes it down midway and brings it back.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.util.Scanner;

/**
 * Signing in: with a user name and password, and on the provider's web page, to Home; the
 * form's check of an empty user name, a wrong password, and a server that does not answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @Test
    public void signingInWithUserNameAndPasswordReachesHome() throws Exception {
        // jordan of provider 101 signs in on the form, and the screen's Home label proves the
        // arrival.
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        AppDriver.waitForText(home, home.getString(R.string.home));
        AppDriver.savePng(home, "home");
    }

    @Test
    public void signingInOnTheProviderWebPageReachesHome() {
        // casey of provider 102 signs in on the provider's web page.
        HomeActivity home = AppDriver.signInToHome("102", "casey", "fiber456");
        AppDriver.waitForText(home, home.getString(R.string.home));
    }

    @Test
    public void anEmptyUserNameIsAskedFor() {
        Activity login = AppDriver.openSignIn("101");
        AppDriver.submitSignIn(login, "", "guide123");
        AppDriver.waitForText(login, login.getString(R.string.username_empty));
    }

    @Test
    public void aWrongPasswordOnTheWebPageIsRefusedAndThePageCanBeUsedAgain() throws Exception {
        Activity login = AppDriver.openSignIn("102");
        // Fetches the URL the WebView last loaded straight over HTTP, to check that the page
        // carries a form and that quoted name.
        String url = shadowOf((WebView) login.findViewById(R.id.webView)).getLastLoadedUrl();
        String page = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("<form") && page.contains("\"rovi:totalGuide:authUser\""));

        AppDriver.submitSignIn(login, "casey", "wrong");
        AppDriver.waitForText(login, login.getString(R.string.usrnm_pwd_doesnt_match));
        // The loader must be hidden after the refusal, so the form can be used again.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loader).getVisibility());
    }

    @Test
    public void withTheServerDownTheFormShowsTheServerErrorAndCanBeUsedAgain() throws Exception {
        Activity login = AppDriver.openSignIn("101");
        // The server goes down only after the sign-in page is open, so the failure hits the
        // submission itself.
        AppDriver.serverDown();
        AppDriver.submitSignIn(login, "jordan", "guide123");
        AppDriver.waitForText(login, login.getString(R.string.server_error));
        // The sign-in button stays enabled after the server error.
        assertTrue(login.findViewById(R.id.signin).isEnabled());

        AppDriver.dismissAlert(login);
        // With the server back, the same form's submission reaches LoginCallLoaderActivity.
        AppDriver.serverUp();
        AppDriver.submitSignIn(login, "jordan", "guide123");
        AppDriver.next(LoginCallLoaderActivity.class);
    }
}
