package com.brivoto.totalguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A forgotten password: from the sign-in screen, the server sends the reset mail to an address of
 * an account, and refuses one that no account uses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgotPasswordTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    private ForgotPasswordActivity askForReset(String email) {
        Activity login = AppDriver.openSignIn("101");
        AppDriver.click(login, R.id.forgotpassword);
        ForgotPasswordActivity forgot = AppDriver.next(ForgotPasswordActivity.class);
        TextView field = (TextView) forgot.findViewById(R.id.emailid);
        // The user taps the field (Robolectric keeps the focused view of a screen apart).
        shadowOf(forgot).setCurrentFocus(field);
        field.setText(email);
        AppDriver.click(forgot, R.id.send);
        return forgot;
    }

    @Test
    public void theResetMailGoesToTheAccountsAddress() throws Exception {
        ForgotPasswordActivity forgot = askForReset("jordan@example.com");
        AppDriver.savePng(forgot, "forgot_password");
        ResetPwdSuccessMsgActivity sent = AppDriver.next(ResetPwdSuccessMsgActivity.class);
        AppDriver.waitForText(sent, sent.getString(R.string.reset_pwd_success));
    }

    @Test
    public void anAddressNoAccountUsesIsRefused() {
        ForgotPasswordActivity forgot = askForReset("nobody@example.com");
        AppDriver.waitForText(forgot, forgot.getString(R.string.email_doesnotexist));
    }
}
