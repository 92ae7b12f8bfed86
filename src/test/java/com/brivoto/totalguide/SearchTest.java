/*
 * Drives the search screen opened from Home's search button against the stub server, and checks
 * both what the lists show and what the server's request log records. A single test walks the flow
 * in a fixed order: an empty search, typed suggestions, a full search, a type filter, and then a
 * tapped suggestion. Each step relies on the screen state the previous one left. The helpers items
 * and rows turn a ListView's adapter contents into plain lists, so each can be compared with an
 * expected order.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brivoto.totalguide.models.SearchResult;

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
 * Search from Home's search button: suggestions while typing, the results of a word (programmes
 * and people), a type tab that narrows them, and a suggestion that runs its own search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void aWordListsProgrammesAndPeopleATypeTabNarrowsThemAndASuggestionRunsItsSearch() throws Exception {
        // Signs in as jordan of provider 101 and opens search. The 2.5 s idle runs the looper
        // before the request count below is sampled.
        final SearchActivity search = AppDriver.openSearch(AppDriver.signInToHome("101", "jordan", "guide123"));
        final EditText field = (EditText) search.findViewById(R.id.searchEditText);
        final ListView results = (ListView) search.findViewById(R.id.search_results_list);
        AppDriver.idleFor(2500);

        // An empty query is ignored: the keyboard's search sends nothing.
        int before = AppDriver.serverUp().requests().size();
        // Only requests logged after `before` are checked, so earlier requests made during sign-in
        // cannot trip the assertion. The 500 ms idle gives a search, if one were sent, time to
        // reach the log.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idleFor(500);
        List<String> requests = AppDriver.serverUp().requests();
        for (String request : requests.subList(before, requests.size())) {
            assertFalse(request, request.contains("/Search/Results/"));
        }

        // Typing two letters sets off the suggestion request. Waiting for the last expected entry
        // makes sure the list is complete before it is compared.
        field.setText("la");
        final ListView suggestions = (ListView) search.findViewById(R.id.autosuggest_results_list);
        AppDriver.waitForText(search, "Ruben Castellanos");
        // The expected suggestions are four programme titles followed by two people, compared in
        // order.
        assertEquals(Arrays.asList("Last Train to Varrow", "The Lantern Keeper", "Orbit of Glass", "Office Plants",
                "Declan Ashby", "Ruben Castellanos"), items(suggestions));
        // The keyboard's search on "la" fills the results list. rows() pairs each title with its
        // display type, such as "Office Plants TV".
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.waitForText(search, "6 results for 'la'");
        assertEquals(Arrays.asList("Last Train to Varrow MOVIE", "The Lantern Keeper MOVIE", "Orbit of Glass MOVIE",
                "Office Plants TV", "Declan Ashby CELEBRITY", "Ruben Castellanos CELEBRITY"), rows(results));
        AppDriver.savePng(search, "search");

        // Picking Movies from the tab labelled All keeps 3 of the 6 results: Office Plants (TV)
        // and the two CELEBRITY rows drop out.
        AppDriver.pickFromTab(search, search.getString(R.string.all), "Movies");
        AppDriver.waitForText(search, "3 results for 'la'");
        assertEquals(Arrays.asList("Last Train to Varrow MOVIE", "The Lantern Keeper MOVIE", "Orbit of Glass MOVIE"),
                rows(results));

        // A touch on the field brings the suggestions back.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // After the touch, typing "Or" asks for suggestions again, and the wait is for that row to
        // appear.
        field.setText("Or");
        AppDriver.waitForText(search, "Orbit of Glass");
        // The count is taken just before the tap, so the check below covers only the requests the
        // tap causes.
        before = AppDriver.serverUp().requests().size();
        // Tapping suggestion 0 searches for its full title, which gives exactly one result.
        AppDriver.tapRow(suggestions, 0);
        AppDriver.waitForText(search, "1 results for 'Orbit of Glass'");
        assertEquals(Arrays.asList("Orbit of Glass MOVIE"), rows(results));
        // The field takes the suggestion's text without asking for suggestions again: the results
        // show, with no suggestion list over them.
        AppDriver.settle();
        // No AutoSuggest request may follow the tap, even though the field's text changed to the
        // suggestion's.
        requests = AppDriver.serverUp().requests();
        for (String request : requests.subList(before, requests.size())) {
            assertFalse(request, request.contains("/Search/AutoSuggest"));
        }
        assertEquals(View.VISIBLE, results.getVisibility());
        // The suggestion list is expected to be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, suggestions.getVisibility());
    }

    /**
     * Returns the adapter's items uncast, so a list of Strings such as the suggestions compares
     * with equals.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<Object>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i));
        }
        return items;
    }

    /**
     * Casts every item to SearchResult, so this fits only the results list. Each row reads "title
     * type", e.g. "Orbit of Glass MOVIE".
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            SearchResult result = (SearchResult) list.getItemAtPosition(i);
            rows.add(result.getTitle() + " " + result.getDisplayType());
        }
        return rows;
    }
}
