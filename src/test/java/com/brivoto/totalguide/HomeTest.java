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

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Home (job 9): the slideshow of the programmes premiering in the next hour, and the picks that
 * HomeScreenService collects from What's On, For You and the favourites, in time order.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    @Before
    public void freshStart() throws Exception {
        AppDriver.serverUp();
        // As in a new process: no picks collected for the user of an earlier test.
        HomeScreenService.cleanCollections();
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
     * The picks under the slideshow, once What's On's have loaded (each group's reply adds its
     * picks when it lands, and another group's may land first).
     */
    private static List<HomeScreenService.CuratedItem> rows(HomeActivity home) {
        final ListView list = (ListView) home.findViewById(R.id.list);
        AppDriver.waitFor("the picks", new AppDriver.Condition() {
            public boolean holds() {
                for (int i = 1; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    if (((HomeScreenService.CuratedItem) list.getAdapter().getItem(i)).type == HomeScreenService.Collections.WHATS_ON) {
                        return true;
                    }
                }
                return false;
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

        List<HomeScreenService.CuratedItem> picks = rows(home);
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
        List<HomeScreenService.CuratedItem> picks = rows(home);
        List<String> slides = slideChannels(home);
        List<String> expected = new ArrayList<String>();
        for (HomeScreenService.CuratedItem pick : picks.subList(0, Math.min(5, picks.size()))) {
            expected.add(pick.program.getChannel());
        }
        assertEquals(expected, slides);
    }
}
