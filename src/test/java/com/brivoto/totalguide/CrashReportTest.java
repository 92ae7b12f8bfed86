package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The crash report: an exception that nothing catches on the main thread, for a provider that
 * asks for crash reports, opens the report screen, whose "notify" hands the report to an e-mail app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReportTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aCrashOpensTheReportWhichIsSentToTheProvidersAddress() throws Exception {
        AppDriver.signInToHome("101", "jordan", "guide123");
        // What the runtime does with an exception that a main-thread task lets through.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                new IllegalStateException("broken guide row"));

        ErrorActivity report = AppDriver.next(ErrorActivity.class);
        AppDriver.waitForText(report, report.getString(R.string.crash_alert_message));
        AppDriver.click(report, R.id.dialog_action);

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("crash-reports@oakhollow.example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("CRASH REPORT:Oakhollow Cable<"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("broken guide row"));
    }
}
