/*
 * Runs the signed-in app under Robolectric against a stub server. Each test signs jordan in with
 * "guide123", goes from Settings to the account page, fills a form by setting its fields' text,
 * and presses the control with id settings_about to submit. The server field shares the server's
 * account records with the tests, so a test can check what the server kept, not only what the
 * screen shows. Because the first test really changes jordan's record, the @After hook's restart
 * is what lets both tests start from the same data in either order.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;

import android.view.View;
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
 * Settings' account page: a new e-mail address and password that the server keeps, so that the
 * user signs in again with them after signing out; the form's checks of the e-mail confirmation
 * and of the current password.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountSettingsTest {

    /**
     * Kept so assertions can read the stub server's account records directly.
     */
    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    /** The server starts again from its data, so jordan's address and password are back. */
    @After
    public void settleAndRestoreTheServer() throws Exception {
        AppDriver.settle();
        AppDriver.serverDown();
        AppDriver.serverUp();
    }

    @Test
    public void aNewEmailAndPasswordAreKeptAndTheUserSignsInWithThem() throws Exception {
        // The page must first show jordan's starting address before the screenshot is saved and
        // the change begins.
        SubSettingsActivity account = openAccount();
        View info = AppDriver.page(account, R.id.settings_logout);
        AppDriver.waitForText(account, "jordan@example.com");
        AppDriver.savePng(account, "account");

        AppDriver.click(info, R.id.settings_update_email);
        View email = AppDriver.page(account, R.id.new_email);
        // Both fields get the same address so the confirmation check passes and the request
        // reaches the server.
        type(email, R.id.new_email, "jordan.reyes@example.com");
        type(email, R.id.confirm_email, "jordan.reyes@example.com");
        AppDriver.click(email, R.id.settings_about);
        AppDriver.waitForText(account, account.getString(R.string.updated_email));
        // The e-mail page's own address field already shows the new value before the user leaves
        // it.
        assertEquals("jordan.reyes@example.com", ((TextView) email.findViewById(R.id.emailid)).getText().toString());
        AppDriver.dismissAlert(account);
        // Dismissing the alert and cancelling brings back the info page, which the next step opens
        // again.
        AppDriver.click(email, R.id.cancel);

        // On the info page, the same settings_about control opens the password form.
        AppDriver.click(AppDriver.page(account, R.id.settings_logout), R.id.settings_about);
        View password = AppDriver.page(account, R.id.old_password);
        // "guide123" is the password that openAccount signed in with, so the current-password
        // check passes.
        type(password, R.id.old_password, "guide123");
        type(password, R.id.new_password, "secret99");
        type(password, R.id.confirm_password, "secret99");
        AppDriver.click(password, R.id.settings_about);
        info = AppDriver.page(account, R.id.settings_logout);
        assertEquals("jordan.reyes@example.com", ((TextView) info.findViewById(R.id.emailid)).getText().toString());

        // Signing out needs the confirmation dialog's action and leads back to the splash screen.
        AppDriver.click(info, R.id.settings_logout);
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_action);
        AppDriver.next(BaseActivitySplashScreen.class);

        // This sign-in works only if the server kept "secret99", and the profile's e-mail then
        // comes from the server's record.
        AppDriver.signInToHome("101", "jordan", "secret99");
        assertEquals("jordan.reyes@example.com",
                UserProfileService.getAuthenticatedUserInfo().getRoviCredential().getemailId());
    }

    @Test
    public void aMismatchedConfirmationAndAWrongCurrentPasswordAreRefused() throws Exception {
        SubSettingsActivity account = openAccount();
        AppDriver.click(AppDriver.page(account, R.id.settings_logout), R.id.settings_update_email);
        View email = AppDriver.page(account, R.id.new_email);
        type(email, R.id.new_email, "jordan.reyes@example.com");
        // The confirmation differs from the new address, so the form refuses it with the mismatch
        // message.
        type(email, R.id.confirm_email, "jordan.r@example.com");
        AppDriver.click(email, R.id.settings_about);
        AppDriver.waitForText(account, account.getString(R.string.email_doesnt_match_to_new));
        AppDriver.dismissAlert(account);
        AppDriver.click(email, R.id.cancel);

        AppDriver.click(AppDriver.page(account, R.id.settings_logout), R.id.settings_about);
        View password = AppDriver.page(account, R.id.old_password);
        // "guide124" is not jordan's current password, so the change is refused.
        type(password, R.id.old_password, "guide124");
        type(password, R.id.new_password, "secret99");
        type(password, R.id.confirm_password, "secret99");
        AppDriver.click(password, R.id.settings_about);
        AppDriver.waitForText(account, account.getString(R.string.old_pwd_doesnt_match));
        // Reading the server's record shows that neither refused form changed the password or the
        // address.
        assertEquals("guide123", server.state.account("jordan").user.password);
        assertEquals("jordan@example.com", server.state.account("jordan").user.email);
    }

    /**
     * Signs jordan in, opens Settings, taps the account entry and returns the account activity
     * that opens next.
     */
    private static SubSettingsActivity openAccount() {
        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", "jordan", "guide123"));
        AppDriver.click(settings, R.id.settings_manage_account);
        return AppDriver.next(SubSettingsActivity.class);
    }

    private static void type(View page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }
}
