package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What's On (job 12): the programmes the server finds from now on, a page at a time, by type,
 * genre and HD, each row with its options panel (OptionsPanelTest).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhatsOnTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @After
    public void settle() throws Exception {
        AppDriver.settle();
        AppDriver.serverUp().failNone();
    }

    /**
     * The titles of the server's first What's On page for the app's lineup from now on, as the app
     * asks for it (type Movie or Tv, genre id or null).
     */
    static List<String> serverPage(String type, String genreId) throws Exception {
        String now = URLEncoder.encode(DateTimeUtility.getDateString(DateTimeUtility.utcNow()), "UTF-8");
        JsonNode data = AppDriver.serverData("/Puma/en-US/Search/ProgramInfo/" + type + "/2/"
                + UserProfileService.getServiceId() + "?pageNumber=0&startDateUtc=" + now + "&duration=20160"
                + (genreId == null ? "" : "&genreIdentifiers=" + genreId), null);
        List<String> titles = new ArrayList<String>();
        for (JsonNode p : data.findPath("ProgramInfos")) {
            titles.add(p.path("Title").asText());
        }
        return titles;
    }

    /** Waits for a list of the screen built after the one given, and returns its rows' titles. */
    static List<String> rowsAfter(final ListView list, final ListAdapter old) {
        AppDriver.waitFor("rows", new AppDriver.Condition() {
            public boolean holds() {
                return list.getAdapter() != old && list.getAdapter().getCount() > 0;
            }
        });
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Program) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void whatsOnListsTheMoviesFromNowOnAndItsTabsNarrowThemToAGenreOrSwitchToTv() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        // The server's answer is read just before and just after the app asks: the app's answer is
        // one of the two, whichever side of a programme's end it asked on.
        List<String> before = serverPage("Movie", null);
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);
        List<String> rows = rowsAfter(list, null);
        assertTrue(rows + " vs " + before, rows.equals(before) || rows.equals(serverPage("Movie", null)));
        // A movie channel always plays one, so the first row is airing now.
        TextView airing = (TextView) list.getChildAt(0).findViewById(R.id.airings);
        assertEquals(whatsOn.getString(R.string.text_airing_now), airing.getText().toString());
        AppDriver.savePng(whatsOn, "whatson");

        before = serverPage("Movie", "13");
        ListAdapter movies = list.getAdapter();
        AppDriver.pickFromTab(whatsOn, whatsOn.getString(R.string.all_genres), "drama");
        List<String> dramas = rowsAfter(list, movies);
        assertTrue(dramas + " vs " + before, dramas.equals(before) || dramas.equals(serverPage("Movie", "13")));
        assertTrue(rows.containsAll(dramas) && dramas.size() < rows.size());

        // On the TV tab the genre drop-down lists the TV genres.
        before = serverPage("Tv", null);
        ListAdapter filtered = list.getAdapter();
        AppDriver.tapTab(whatsOn, whatsOn.getString(R.string.tv));
        List<String> shows = rowsAfter(list, filtered);
        assertTrue(shows + " vs " + before, shows.equals(before) || shows.equals(serverPage("Tv", null)));
        // Scrolled to its last row, the list loads the next page.
        assertEquals(13, list.getAdapter().getCount());
        AppDriver.scrollToEnd(list);
        final ListView tv = list;
        AppDriver.waitFor("the second page", new AppDriver.Condition() {
            public boolean holds() {
                return tv.getAdapter().getCount() > 13;
            }
        });
        AppDriver.tapTab(whatsOn, whatsOn.getString(R.string.all_genres));
        ListView genres = (ListView) whatsOn.findViewById(R.id.tabBarList);
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < genres.getCount(); i++) {
            names.add(genres.getItemAtPosition(i));
        }
        assertEquals(Arrays.<Object>asList("All", "news", "sports", "kids", "lifestyle", "music", "comedy", "drama"), names);
    }

    @Test
    public void aServerErrorOnTheFirstPageIsShownInAnAlert() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        AppDriver.serverUp().failOn("/Search/ProgramInfo/");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        AppDriver.waitForText(whatsOn, whatsOn.getString(R.string.server_error));
    }
}
