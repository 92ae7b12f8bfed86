package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.services.UserProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Creating an account from the sign-in screen's link: a lineup by postal code, the form, the
 * provider's and the common terms, then Home; and a user name that is taken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateAccountTest {

    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aNewAccountReachesHomeAndSignsInAgainAfterSigningOut() throws Exception {
        CreateAccountActivity form = openForm();
        fillIn(form, "riley", "riley@example.com");
        AppDriver.savePng(form, "create_account");
        AppDriver.click(form, R.id.createaccount);

        acceptTerms(form, "Oakhollow Cable Terms");
        acceptTerms(form, "Terms of Use");
        AppDriver.waitFor("the account", new AppDriver.Condition() {
            public boolean holds() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing();
            }
        });
        Dialog checkMail = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.check_mail), ((TextView) checkMail.findViewById(R.id.alert_message)).getText().toString());
        checkMail.findViewById(R.id.message_box).performClick();
        AppDriver.next(LoginCallLoaderActivity.class);
        AppDriver.next(TutorialActivity.class);
        assertEquals("50120", UserProfileService.getServiceId());
        assertEquals("50120 US", server.state.account("riley").user.serviceId + " " + server.state.account("riley").user.country);

        AppDriver.settle();
        MainApplication.logOut();
        AppDriver.signInToHome("101", "riley", "secret12");
    }

    @Test
    public void aUserNameThatIsTakenIsRefused() {
        CreateAccountActivity form = openForm();
        fillIn(form, "jordan", "someone.new@example.com");
        AppDriver.click(form, R.id.createaccount);
        AppDriver.waitForText(form, form.getString(R.string.username_exists));
        // the form stays, with no terms page
        assertEquals(View.VISIBLE, form.findViewById(R.id.create_acc_container).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.fragment_container).getVisibility());
    }

    /** From the launcher to the sign-up form, with a lineup found by postal code on the way. */
    private static CreateAccountActivity openForm() {
        Activity login = AppDriver.openSignIn("101");
        AppDriver.click(login, R.id.createaccount);
        ChannelLineupActivity picker = AppDriver.next(ChannelLineupActivity.class);
        AppDriver.searchLineups(picker, "United States", "30301");
        AppDriver.tapRow(picker, (ListView) picker.findViewById(android.R.id.list), "Oakhollow Cable Digital HD");
        return AppDriver.next(CreateAccountActivity.class);
    }

    /** Types into each field of the form, as its user does: each tap gives its field the focus. */
    private static void fillIn(CreateAccountActivity form, String userName, String email) {
        int[] fields = {R.id.username, R.id.emailid, R.id.password, R.id.confirmpassword};
        String[] values = {userName, email, "secret12", "secret12"};
        for (int i = 0; i < fields.length; i++) {
            TextView field = (TextView) form.findViewById(fields[i]);
            field.requestFocus();
            // Robolectric reports the focus that it is told of
            shadowOf(form).setCurrentFocus(field);
            field.setText(values[i]);
        }
    }

    /** Waits for the terms page with this title, lets it render, and taps Accept once it is enabled. */
    private static void acceptTerms(final CreateAccountActivity form, final String title) {
        AppDriver.waitFor("the page \"" + title + "\"", new AppDriver.Condition() {
            public boolean holds() {
                WebView page = (WebView) form.findViewById(R.id.webView);
                return page != null && shadowOf(page).getLastLoadDataWithBaseURL() != null
                        && shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>" + title + "</h1>");
            }
        });
        assertFalse(form.findViewById(R.id.accept).isEnabled());
        shadowOf((WebView) form.findViewById(R.id.webView)).performSuccessfulPageLoadClientCallbacks();
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.click(form, R.id.accept);
    }
}
