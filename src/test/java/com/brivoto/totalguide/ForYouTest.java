package com.brivoto.totalguide;

import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.UserProfileService;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * For You (job 13): the server names a recommendation list per type, and the screen shows the
 * one of the tab chosen, movies first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForYouTest {

    @Before
    public void serverUp() throws Exception {
        AppDriver.serverUp();
    }

    @After
    public void settle() throws Exception {
        AppDriver.settle();
        AppDriver.serverUp().failNone();
    }

    /** The titles the server recommends the signed-in user now, in TV (display order 1) or movies. */
    static List<String> serverPicks(boolean tv) throws Exception {
        JsonNode lists = AppDriver.serverData("/Puma/en-US/Program/Recommended/foryou/2/" + UserProfileService.getServiceId(), null);
        String url = null;
        for (JsonNode list : lists.findPath("SelectList")) {
            if ((list.path("DisplayOrder").asInt() == 1) == tv) {
                url = list.path("RequestUrl").asText();
            }
        }
        JsonNode data = AppDriver.serverData(url.substring(url.indexOf("/Puma/")), "{\"SecurityToken\":\""
                + UserProfileService.getSecurityToken() + "\",\"DurationInMinutes\":20160,\"PageSize\":32,\"MaxCount\":32}");
        List<String> titles = new ArrayList<String>();
        for (JsonNode p : data.findPath("ProgramInfos")) {
            titles.add(p.path("Title").asText());
        }
        return titles;
    }

    @Test
    public void forYouShowsTheUsersMoviePicksThenOnTheTvTabHisTvPicks() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        // As in What's On, the app's answer is the server's just before or just after it asked.
        List<String> before = serverPicks(false);
        ForYouActivity forYou = AppDriver.openFromMenu(home, "For You", ForYouActivity.class);
        ListView list = (ListView) forYou.findViewById(R.id.foryou_list);
        List<String> movies = WhatsOnTest.rowsAfter(list, null);
        assertTrue(movies + " vs " + before, movies.equals(before) || movies.equals(serverPicks(false)));
        // Jordan's favourites are dramas, family films, science fiction and action films: those come
        // first, the comedy and the documentary last.
        assertTrue(movies.indexOf("Double Cheese Detective") > movies.size() - 3);
        AppDriver.savePng(forYou, "foryou");

        before = serverPicks(true);
        ListAdapter movieList = list.getAdapter();
        AppDriver.tapTab(forYou, forYou.getString(R.string.tv));
        List<String> shows = WhatsOnTest.rowsAfter(list, movieList);
        assertTrue(shows + " vs " + before, shows.equals(before) || shows.equals(serverPicks(true)));
        assertTrue(((Program) list.getAdapter().getItem(0)).getDetailUrl().contains("dt=tv"));
    }

    @Test
    public void aServerErrorForTheListOfRecommendationsIsShownInAnAlert() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        AppDriver.serverUp().failOn("/Program/Recommended/foryou/");
        ForYouActivity forYou = AppDriver.openFromMenu(home, "For You", ForYouActivity.class);
        AppDriver.waitForText(forYou, forYou.getString(R.string.server_error));
    }
}
