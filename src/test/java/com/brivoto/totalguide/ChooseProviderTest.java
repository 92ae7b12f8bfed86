/*
 * Checks, under Robolectric against the stub server, what choosing a provider from the list does.
 * A provider with in-app sign-in causes a fetch of its details, registers its name, stores its
 * branding files and opens LoginActivity. A provider with web sign-in instead loads its web login
 * URL in a WebView, and the "not listed" link opens a message screen. Each test opens the list
 * through AppDriver and gets the activity that was started from AppDriver.next.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.brivoto.totalguide.utils.SupportedMSOHelper;
import com.brivoto.totalguide.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.StubServer;

/**
 * Choosing a provider: a tap loads its details and theme and opens its sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChooseProviderTest {

    /**
     * Read to check which requests the app sent to the server.
     */
    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @Test
    public void tappingAProviderLoadsItsDetailsAndThemeAndOpensItsSignIn() {
        DisplayProviderListActivity list = AppDriver.openProviderList();
        AppDriver.tapProvider(list, "101");
        LoginActivity login = AppDriver.next(LoginActivity.class);

        // Each request is logged as a "METHOD path" string, so this checks that the provider's
        // details were fetched at this exact path.
        assertTrue(server.requests().contains("GET /puma/v2.3/msos/101"));
        assertEquals("OAKHOLLOW", SupportedMSOHelper.getInstance().getMSONameForServer("101"));
        // The image on disk, in a folder named by the provider id, shows that the provider's theme
        // assets were written.
        assertTrue(new File(Utils.getBrandingAssetsFolderPath() + "/101/back_off.png").isFile());
        AppDriver.waitForText(login, login.getString(R.string.signin));
        assertTrue(login.findViewById(R.id.username).isShown());
    }

    @Test
    public void aProviderWithWebSignInOpensItsSignInPage() {
        DisplayProviderListActivity list = AppDriver.openProviderList();
        AppDriver.tapProvider(list, "102");
        LoginActivityWeb login = AppDriver.next(LoginActivityWeb.class);

        WebView page = (WebView) login.findViewById(R.id.webView);
        // Only the prefix up to the provider id and slash is checked, so whatever follows it in
        // the URL may vary.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://localhost:8642/puma/v1/weblogin/102/"));
    }

    @Test
    public void providerNotListedShowsItsMessage() {
        DisplayProviderListActivity list = AppDriver.openProviderList();
        AppDriver.click(list, R.id.noprovider);
        DisplayNoProviderMessage message = AppDriver.next(DisplayNoProviderMessage.class);
        AppDriver.waitForText(message, message.getString(R.string.provider_not_listed_msg));
    }
}
