/*
 * Drives a signed-in search to the details screen of a series and then of a movie, checking the
 * title, the duration line, the favourite button and the similar, cast and crew, and airings tabs.
 * Each tab helper taps its tab and then waits for content before reading it, because the screen
 * fills in after the tap. The movie's screen stays open while a cast member's details open, and
 * the similar tab is tapped again afterwards because the airings tab is showing by then. Last, the
 * similar programme's intent is reused with a changed details URL to build a fresh screen that
 * must show the server error string.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Program details from a search result's "info": the synopsis, similar programmes, cast and crew
 * and airings tabs of a series and of a movie, and a details URL that the server does not know.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramDetailsTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aSeriesAndAMovieShowEachTabsDataAndAnUnknownProgramShowsTheServerError() throws Exception {
        SearchActivity search = AppDriver.openSearch(AppDriver.signInToHome("101", "jordan", "guide123"));

        // Opens the options on row 0 of the results and presses info, naming the options layout
        // that row uses.
        ProgramActivity series = AppDriver.openInfo(find(search, "Harbor"), 0, R.layout.options_view_celeb);
        // The rating text is a sign the details have arrived, so the fields below are read only
        // after it shows.
        AppDriver.waitForText(series, "(TV-G)");
        assertEquals("Harbor City Tonight", text(series, R.id.txtTitle));
        // The text is passed as the failure message so a mismatch shows the whole line; only its
        // end is fixed, so endsWith is used.
        assertTrue(text(series, R.id.txtDuration), text(series, R.id.txtDuration).endsWith("| News"));
        assertTrue(series.findViewById(R.id.favButton).isEnabled());
        // Not activated means the series is not a favourite, in contrast to the movie's lit heart.
        assertFalse(series.findViewById(R.id.favButton).isActivated());
        assertEquals(Arrays.asList("Weather Desk"), titles(similar(series)));
        assertCast(series, "Ruben Castellanos", "Host");
        assertAirings(series, "Harbor City Tonight", "HCNW", "CMTY");
        // Back returns to the same search screen, so find can reuse it for the movie.
        series.onBackPressed();

        ProgramActivity movie = AppDriver.openInfo(find(search, "Lantern"), 0, R.layout.options_view_celeb);
        AppDriver.waitForText(movie, "1998 (PG)");
        assertEquals("The Lantern Keeper", text(movie, R.id.txtTitle));
        assertTrue(text(movie, R.id.txtDuration), text(movie, R.id.txtDuration).endsWith("| Drama, Family"));
        // The user's favourite movie shows a lit heart.
        assertTrue(movie.findViewById(R.id.favButton).isActivated());
        AppDriver.savePng(movie, "program");
        GridView grid = similar(movie);
        assertEquals(Arrays.asList("Midnight at Gull Point", "Seven Paper Boats", "The Quiet Orchard",
                "Last Train to Varrow", "Pocket Robots"), titles(grid));
        assertCast(movie, "Marisol Quintero", "Actor");
        // The cast and crew list is the view with id schedule_list, the same id assertAirings
        // reads, and it is tapped below.
        AppDriver.waitForText(movie, "Greta Vollmer");
        // A cast member's options open their details.
        ProgramActivity person = AppDriver.openInfo((ListView) movie.findViewById(R.id.schedule_list), 0,
                R.layout.options_view_cast);
        AppDriver.waitForText(person, "Born March 14, 1972 in Tucson, Arizona, USA");
        // The movie's screen is still alive under the person's details, so its airings tab can
        // still be checked.
        assertAirings(movie, "The Lantern Keeper", "CLSC");

        // A similar programme opens its own details, as a movie.
        grid = similar(movie);
        // Passes the child view, position and row id, as a real tap on the first cell would.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Intent next = AppDriver.nextIntentOf(ProgramActivity.class);
        assertEquals("Midnight at Gull Point", next.getStringExtra("Title"));
        assertEquals(GatewayDataType.GatewayDataType_MOVIE.getValue(), next.getIntExtra("Type", -1));

        // A details URL that the server does not know (404) shows the app's server error.
        next.putExtra("Program", next.getStringExtra("Program").replace("/Details/2003", "/Details/2999"));
        // Built straight from the edited intent; setup runs the screen through create, start and
        // resume so its request goes out.
        Activity unknown = Robolectric.buildActivity(ProgramActivity.class, next).setup().get();
        AppDriver.waitForText(unknown, unknown.getString(R.string.server_error));
    }

    /** Searches for the word with the keyboard's search key and returns the results list. */
    static ListView find(SearchActivity search, String word) {
        EditText field = (EditText) search.findViewById(R.id.searchEditText);
        field.setText(word);
        // Sends the search key's editor action, as the keyboard's search key does, instead of
        // tapping a button.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The results heading naming the word marks the search as finished.
        AppDriver.waitForText(search, "results for '" + word + "'");
        return (ListView) search.findViewById(R.id.search_results_list);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static GridView similar(ProgramActivity program) {
        AppDriver.tapTab(program, program.getString(R.string.similar));
        final GridView grid = (GridView) program.findViewById(R.id.grid);
        AppDriver.waitFor("similar programmes", new AppDriver.Condition() {
            public boolean holds() {
                // Requires a non-null first item as well as a count before the grid is handed
                // back.
                return grid.getAdapter().getCount() > 0 && grid.getAdapter().getItem(0) != null;
            }
        });
        return grid;
    }

    /**
     * Takes AdapterView so it serves both the grid and the lists; null items are skipped, so the
     * result can be shorter than the count.
     */
    private static List<String> titles(AdapterView<?> list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Program program = (Program) list.getItemAtPosition(i);
            if (program != null) {
                titles.add(program.getTitle());
            }
        }
        return titles;
    }

    private static void assertCast(ProgramActivity program, String name, String role) {
        AppDriver.tapTab(program, program.getString(R.string.cast_and_crew));
        // Name and role are waited for separately, so this does not prove they share a row.
        AppDriver.waitForText(program, name);
        AppDriver.waitForText(program, role);
    }

    /** The airings tab lists coming airings of the title, on these channels only. */
    private static void assertAirings(ProgramActivity program, String title, String... channels) {
        AppDriver.tapTab(program, program.getString(R.string.schedule));
        final ListView list = (ListView) program.findViewById(R.id.schedule_list);
        AppDriver.waitFor("airings", new AppDriver.Condition() {
            public boolean holds() {
                // Waits for laid-out rows as well as items, because the first child is read below.
                return list.getCount() > 0 && list.getChildCount() > 0;
            }
        });
        // Every non-null airing must carry the same title.
        for (String shown : titles(list)) {
            assertEquals(title, shown);
        }
        // Only the first row's call letters are checked, and any of the listed channels is
        // accepted.
        String callLetters = ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString();
        assertTrue(callLetters, Arrays.asList(channels).contains(callLetters));
        View airing = list.getChildAt(0).findViewById(R.id.airings);
        assertEquals(View.VISIBLE, airing.getVisibility());
    }
}
