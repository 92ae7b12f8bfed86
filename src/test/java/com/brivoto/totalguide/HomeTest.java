package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.services.HomeScreenService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;
import com.brivoto.totalguide.utils.ProgramUtls;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.DataSet;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Home (job 9): the slideshow of the programmes premiering in the next hour, and the picks that
 * HomeScreenService collects from What's On, For You and the favourites, in time order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    /**
     * Which group a pick lands in depends on the order the replies land (a title goes to the first
     * group that takes it, and the recordings and favourites' airings are read once What's On's and
     * For You's have all landed), so the app's background work runs one task at a time in the order
     * the app starts it: the box's recordings asked for at sign-in, What's On's, then For You's.
     */
    private static final Executor inOrder = Executors.newSingleThreadExecutor();

    @Before
    public void freshStart() throws Exception {
        AppDriver.serverUp();
        // As in a new process: no picks collected for the user of an earlier test.
        HomeScreenService.cleanCollections();
        ShadowPausedAsyncTask.overrideExecutor(inOrder);
    }

    @After
    public void settle() throws Exception {
        AppDriver.settle();
        AppDriver.serverUp().failNone();
    }

    /** The server's premieres of the next hour on the app's lineup, as the slideshow asks for them. */
    private static JsonNode serverPremieres(Date from) throws Exception {
        String now = URLEncoder.encode(DateTimeUtility.getDateString(from), "UTF-8");
        return AppDriver.serverData("/Puma/en-US/Program/Recommended/premieringthisweek/2/"
                + UserProfileService.getServiceId() + "/?startDateUtc=" + now + "&duration=60", null).path("ProgramInfos");
    }

    private static List<String> channels(JsonNode programs, int count) {
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            numbers.add(programs.get(i).path("Channel").asText());
        }
        return numbers;
    }

    /**
     * The channel numbers under the slides, once they have loaded. Robolectric's ViewFlipper shows
     * no page once a page was added in front of the shown one, so the first page is shown again.
     */
    private static List<String> slideChannels(final HomeActivity home) {
        AppDriver.waitFor("the slides", new AppDriver.Condition() {
            public boolean holds() {
                View pages = home.findViewById(R.id.main_view_flipper);
                return pages != null && ((ViewGroup) pages).getChildCount() > 0;
            }
        });
        ViewFlipper pages = (ViewFlipper) home.findViewById(R.id.main_view_flipper);
        ViewFlipper details = (ViewFlipper) home.findViewById(R.id.secondary_view_flipper);
        pages.setDisplayedChild(0);
        details.setDisplayedChild(0);
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < details.getChildCount(); i++) {
            numbers.add(((TextView) details.getChildAt(i).findViewById(R.id.channelNumber)).getText().toString());
        }
        return numbers;
    }

    /**
     * The picks under the slideshow, once rows of each group given have loaded (each group's reply
     * adds its picks when it lands, and another group's may land first).
     */
    private static List<HomeScreenService.CuratedItem> rows(HomeActivity home, final HomeScreenService.Collections... groups) {
        final ListView list = (ListView) home.findViewById(R.id.list);
        AppDriver.waitFor("the picks of " + Arrays.toString(groups), new AppDriver.Condition() {
            public boolean holds() {
                Set<HomeScreenService.Collections> shown = EnumSet.noneOf(HomeScreenService.Collections.class);
                for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    shown.add(((HomeScreenService.CuratedItem) list.getAdapter().getItem(i)).type);
                }
                return shown.containsAll(Arrays.asList(groups));
            }
        });
        List<HomeScreenService.CuratedItem> items = new ArrayList<HomeScreenService.CuratedItem>();
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            items.add((HomeScreenService.CuratedItem) list.getAdapter().getItem(i));
        }
        return items;
    }

    @Test
    public void homeShowsTheHoursPremieresAndThePicksInTimeOrderAndASlideOpensItsProgram() throws Exception {
        // The app's answer is the server's for a time just before or just after it asked.
        Date before = DateTimeUtility.utcNow();
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        List<String> slides = slideChannels(home);
        JsonNode after = serverPremieres(DateTimeUtility.utcNow());
        JsonNode premieres = slides.equals(channels(after, 5)) ? after : serverPremieres(before);
        assertEquals(channels(premieres, 5), slides);

        List<HomeScreenService.CuratedItem> picks = rows(home, HomeScreenService.Collections.WHATS_ON);
        List<String> whatsOn = WhatsOnTest.serverPage("Tv", null);
        whatsOn.addAll(WhatsOnTest.serverPage("Movie", null));
        int fromWhatsOn = 0;
        for (int i = 0; i < picks.size(); i++) {
            if (picks.get(i).type == HomeScreenService.Collections.WHATS_ON) {
                fromWhatsOn++;
                assertTrue(picks.get(i).program.getTitle(), whatsOn.contains(picks.get(i).program.getTitle()));
            }
            assertTrue(i == 0 || !picks.get(i).program.getStartTimeD().before(picks.get(i - 1).program.getStartTimeD()));
        }
        assertEquals(3, fromWhatsOn);
        AppDriver.waitForText(home, picks.get(0).program.getTitle());
        AppDriver.savePng(home, "home");

        // A tap on the first slide opens its program as the type it is.
        View show = home.findViewById(R.id.view1);
        long time = SystemClock.uptimeMillis();
        show.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        show.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent details = AppDriver.nextIntentOf(ProgramActivity.class);
        JsonNode first = premieres.get(0);
        assertEquals(first.path("DetailUrl").asText(), details.getStringExtra("Program"));
        assertEquals(ProgramUtls.dataTypeFromProgramType(first.path("ProgramType").asText()),
                GatewayDataType.values()[details.getIntExtra("Type", -1)]);
    }

    @Test
    public void withoutPremieresTheSlideshowShowsThePicksThatHavePictures() throws Exception {
        AppDriver.serverUp().failOn("/premieringthisweek/");
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        List<HomeScreenService.CuratedItem> picks = rows(home, HomeScreenService.Collections.WHATS_ON);
        List<String> slides = slideChannels(home);
        List<String> expected = new ArrayList<String>();
        for (HomeScreenService.CuratedItem pick : picks.subList(0, Math.min(5, picks.size()))) {
            expected.add(pick.program.getChannel());
        }
        assertEquals(expected, slides);
    }

    /**
     * Harper's lineup airs more titles than What's On's first page holds, so her favourite series,
     * other For You picks and her box's recordings reach Home in their own groups.
     */
    @Test
    public void homeShowsAUsersForYouFavouriteAndRecordingRowsBesideWhatsOn() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "harper", "guide123");
        List<HomeScreenService.CuratedItem> picks = rows(home, HomeScreenService.Collections.values());
        List<String> whatsOn = WhatsOnTest.serverPage("Tv", null);
        whatsOn.addAll(WhatsOnTest.serverPage("Movie", null));
        List<String> forYou = ForYouTest.serverPicks(true);
        forYou.addAll(ForYouTest.serverPicks(false));
        DataSet.User harper = AppDriver.serverUp().state.account("harper").user;
        List<String> recorded = new ArrayList<String>();
        for (String list : new String[] { "scheduled", "completed" }) {
            for (JsonNode r : AppDriver.serverData("/puma/v1/device/DP-1201/recording/" + list, null).path("Recording")) {
                recorded.add(r.path("Program").path("title").asText());
            }
        }
        for (HomeScreenService.CuratedItem pick : picks) {
            String title = pick.program.getTitle();
            switch (pick.type) {
            case WHATS_ON:
                assertTrue(title, whatsOn.contains(title));
                break;
            case FOR_YOU:
                assertTrue(title, forYou.contains(title) && !whatsOn.contains(title));
                break;
            case FAV:
                assertTrue(title, harper.favorites.tvSeries.contains(pick.program.getSeriesId()));
                break;
            default:
                assertTrue(title, recorded.contains(title));
            }
        }
        AppDriver.scrollToEnd((ListView) home.findViewById(R.id.list));
        AppDriver.savePng(home, "home_groups");
    }
}
