/*
 * Exercises the Settings entries against the stub server. It checks that a picked language sets
 * the locale of later requests and the language of the screens. It also covers the About page with
 * its terms web view, the developer environment switch that restarts the app at the splash against
 * a second server on port 8643, and Help's tutorial. The helpers openFromSettings, pickLanguage
 * and title hold the shared navigation, and each test signs in as jordan of provider 101. The
 * staging field holds the second server only in the environment test, and the After method stops
 * it there.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.services.RequestService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Settings' language, about and help entries, and the developer settings that About leads to.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    /**
     * The default server, whose request log the language test reads.
     */
    private StubServer server;
    /** The "Staging" environment of the developer settings, when a test starts it. */
    private StubServer staging;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
        // JUnit makes a new instance per test, so staging is null in every test but the
        // environment one.
        if (staging != null) {
            staging.stop();
        }
    }

    @Test
    public void aLanguagePickedIsTheLocaleOfTheNextRequests() throws Exception {
        // Row 1 of the language list is Español. Settling before the count keeps earlier requests
        // out of the slice that is checked.
        SubSettingsActivity language = openFromSettings(R.id.settings_manage_language);
        ListView list = (ListView) AppDriver.page(language, R.id.language_list).findViewById(R.id.language_list);
        assertEquals("Español", list.getItemAtPosition(1));
        AppDriver.settle();
        int before = server.requests().size();
        // Clicks with the row's child view, position and id, as a tap on that row would.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        // The pick starts a new language page, and the ServiceDetails request that follows is let
        // through before the log is read.
        language = AppDriver.next(SubSettingsActivity.class);
        AppDriver.passServiceDetailsBlocker();
        List<String> after = server.requests().subList(before, server.requests().size());
        // Every later request must use es-US and none en-US, e.g.
        // "/Puma/es-US/Listing/ServiceDetails/".
        assertTrue(after.toString(), after.toString().contains("/Puma/es-US/Listing/ServiceDetails/"));
        assertFalse(after.toString(), after.toString().contains("/en-US/"));
        list = (ListView) AppDriver.page(language, R.id.language_list).findViewById(R.id.language_list);
        // The new page checks row 1, so the choice survived the restart.
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void spanishShowsSettingsInSpanishAndEnglishBringsItBack() throws Exception {
        // Checks a round trip: Spanish turns the Settings title into "Configuración", and English
        // (row 0) turns it back.
        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", "jordan", "guide123"));
        settings = pickLanguage(settings, 1);
        assertEquals("Configuración", title(settings));
        settings = pickLanguage(settings, 0);
        assertEquals("Settings", title(settings));
    }

    @Test
    public void aboutShowsTheTermsPageOfTheServer() throws Exception {
        SubSettingsActivity about = openFromSettings(R.id.settings_about);
        View page = AppDriver.page(about, R.id.about_tgxd_terms);
        // The version label must read " 2.6" after the app_version string, and the terms title
        // comes from the server's page.
        AppDriver.waitForText(about, about.getString(R.string.app_version) + " 2.6");
        AppDriver.waitForText(about, "Oakhollow Cable Terms of Use");
        AppDriver.savePng(about, "about");

        // Tapping the terms entry loads HTML into a WebView. Robolectric's shadow records the last
        // loadDataWithBaseURL call, so the wait polls until that record is non-null.
        AppDriver.click(page, R.id.about_tgxd_terms);
        final WebView terms = (WebView) AppDriver.page(about, R.id.webView).findViewById(R.id.webView);
        AppDriver.waitFor("the terms page", new AppDriver.Condition() {
            public boolean holds() {
                return shadowOf(terms).getLastLoadDataWithBaseURL() != null;
            }
        });
        String html = shadowOf(terms).getLastLoadDataWithBaseURL().data;
        // Both the heading and the body text must be in the loaded HTML.
        assertTrue(html, html.contains("<h1>Terms of Use</h1>") && html.contains("stand-in terms page"));
        AppDriver.waitForText(about, about.getString(R.string.about_tgxd_terms));
    }

    @Test
    public void anEnvironmentPickedRestartsTheAppAtTheSplashPointedAtIt() throws Exception {
        // Starts a second StubServer on 8643 with the default data set. The host name assertion
        // below shows that the Staging row points at it.
        staging = StubServer.start(8643, StubServer.DEFAULT_DATA_DIR);
        SubSettingsActivity about = openFromSettings(R.id.settings_about);
        AppDriver.click(AppDriver.page(about, R.id.application_settings), R.id.application_settings);
        ApplicationSettingsActivity developer = AppDriver.next(ApplicationSettingsActivity.class);
        AppDriver.click(AppDriver.page(developer, R.id.settings_manage_environment), R.id.settings_manage_environment);
        ListView environments = (ListView) AppDriver.page(developer, R.id.settings_list).findViewById(R.id.settings_list);
        assertEquals("Staging", environments.getItemAtPosition(1));
        // Staging is row 1 of the environment list.
        environments.performItemClick(environments.getChildAt(1), 1, environments.getItemIdAtPosition(1));
        // The restart is reached through the negative button of the dialog that the pick opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        BaseActivitySplashScreen splash = AppDriver.next(BaseActivitySplashScreen.class);
        // The splash must be started with FLAG_ACTIVITY_CLEAR_TASK set, so the earlier screens are
        // cleared with the old task.
        assertTrue((splash.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("localhost:8643", RequestService.getHostName());
        AppDriver.next(ChooseProviderActivity.class);
        // At least one request on the staging server proves the restarted app talks to it.
        assertTrue(staging.requests().size() > 0);
    }

    @Test
    public void helpShowsTheTutorialWhichClosesBackToSettings() throws Exception {
        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", "jordan", "guide123"));
        AppDriver.click(settings, R.id.settings_help);
        TutorialActivity tutorial = AppDriver.next(TutorialActivity.class);
        AppDriver.click(tutorial, R.id.cancel);
        assertTrue(tutorial.isFinishing());
        // getNextStartedActivity takes the next started intent off the queue. Null means closing
        // the tutorial launched nothing new.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Settings must stay open beneath the closed tutorial.
        assertTrue(!settings.isFinishing());
    }

    /**
     * On Settings, taps Language and the row at this position, follows the page's restart and the
     * channels' reload, presses Back and returns the Settings screen that opens.
     */
    private static SettingsActivity pickLanguage(SettingsActivity settings, int position) {
        // Position 0 is English and 1 is Español, as the tests use them.
        AppDriver.click(settings, R.id.settings_manage_language);
        SubSettingsActivity language = AppDriver.next(SubSettingsActivity.class);
        ListView list = (ListView) AppDriver.page(language, R.id.language_list).findViewById(R.id.language_list);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        language = AppDriver.next(SubSettingsActivity.class);
        AppDriver.passServiceDetailsBlocker();
        // Back from the restarted language page opens a fresh Settings, which is returned so the
        // caller reads its title.
        AppDriver.back(language);
        return AppDriver.next(SettingsActivity.class);
    }

    private static String title(Activity screen) {
        // Reads the title from the action bar's custom view, not from the activity's title.
        return ((TextView) screen.getActionBar().getCustomView().findViewById(R.id.topbar_title)).getText().toString();
    }

    /** Signs jordan in, opens Settings from the menu, taps an entry and returns the page it opens. */
    private static SubSettingsActivity openFromSettings(int entry) {
        // Every caller starts from a fresh sign-in, so each page opens from the same Home state.
        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", "jordan", "guide123"));
        AppDriver.click(settings, entry);
        return AppDriver.next(SubSettingsActivity.class);
    }
}
