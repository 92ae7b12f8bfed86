/*
 * Signs in as jordan with provider 101 through AppDriver, opens Search and taps "info" on the
 * first row of the list found for "Declan", which starts the celebrity's details screen. The test
 * then checks that screen's biography, favourite heart, credits tab and schedule tab against the
 * replacement server's data. The server is started before each test, and after each test the app
 * is left to finish its pending requests.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.models.CelebrityCredits;
import com.brivoto.totalguide.models.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A celebrity's details from a search result's "info": the biography, the credits and the
 * coming airings of their programmes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CelebrityDetailsTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aPersonShowsBiographyCreditsAndSchedule() throws Exception {
        SearchActivity search = AppDriver.openSearch(AppDriver.signInToHome("101", "jordan", "guide123"));
        // Row 0 is tapped, and R.layout.options_view_celeb is the id that openInfo looks up inside
        // that row to reach its options panel.
        ProgramActivity celebrity = AppDriver.openInfo(ProgramDetailsTest.find(search, "Declan"), 0,
                R.layout.options_view_celeb);

        // Waiting for the birth line first gives the details reply time to arrive before the other
        // fields are read straight from their views.
        AppDriver.waitForText(celebrity, "Born November 2, 1948 in Leeds, England");
        assertEquals("Declan Ashby", text(celebrity, R.id.name));
        assertEquals("Died July 21, 2019", text(celebrity, R.id.deathDetails));
        assertEquals("Zodiac: Scorpio", text(celebrity, R.id.zodiac));
        WebView biography = (WebView) celebrity.findViewById(R.id.biography);
        // The biography is loaded into a WebView as HTML data, so the shadow's last
        // loadDataWithBaseURL call is checked in place of a text view.
        assertTrue(shadowOf(biography).getLastLoadDataWithBaseURL().data.contains("played villains and fathers"));
        // The heart works for a celebrity who is not one of the user's favourites.
        assertTrue(celebrity.findViewById(R.id.favButton).isEnabled());
        assertFalse(celebrity.findViewById(R.id.favButton).isActivated());
        AppDriver.savePng(celebrity, "celebrity");

        AppDriver.tapTab(celebrity, celebrity.getString(R.string.credits));
        final ListView credits = (ListView) celebrity.findViewById(R.id.celeb_credit_list);
        // "(1987)" shows once credit rows are drawn; the credits are then read from the adapter's
        // items, so rows scrolled off screen count too.
        AppDriver.waitForText(celebrity, "(1987)");
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < credits.getCount(); i++) {
            CelebrityCredits credit = (CelebrityCredits) credits.getItemAtPosition(i);
            rows.add(credit.getName() + " " + credit.getRole());
        }
        assertEquals(Arrays.asList("Last Train to Varrow Actor", "Midnight at Gull Point Actor",
                "The Quiet Orchard Actor"), rows);

        AppDriver.tapTab(celebrity, celebrity.getString(R.string.schedule));
        final ListView schedule = (ListView) celebrity.findViewById(R.id.celeb_schedule_list);
        AppDriver.waitFor("airings", new AppDriver.Condition() {
            public boolean holds() {
                // Both counts are needed: the adapter can hold items before any row view is laid
                // out.
                return schedule.getCount() > 0 && schedule.getChildCount() > 0;
            }
        });
        for (int i = 0; i < schedule.getCount(); i++) {
            Program airing = (Program) schedule.getItemAtPosition(i);
            // Positions whose item is null are passed over, so only actual airings are checked
            // against the three credited titles.
            if (airing != null) {
                assertTrue(airing.getTitle(), Arrays.asList("Last Train to Varrow", "Midnight at Gull Point",
                        "The Quiet Orchard").contains(airing.getTitle()));
            }
        }
        // The channel text must end with the callsign after "| ", and the assertion message shows
        // the actual text on failure.
        assertTrue(text(celebrity, R.id.Channel), text(celebrity, R.id.Channel).endsWith("| CLSC"));
    }

    private static String text(ProgramActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
