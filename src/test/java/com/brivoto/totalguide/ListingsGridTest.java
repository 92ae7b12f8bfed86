package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brivoto.totalguide.adapters.ListingsGridAdapter;
import com.brivoto.totalguide.adapters.ListingsGridDataAdapter;
import com.brivoto.totalguide.models.Channel;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.DateTimeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubserver.DataSet;
import stubserver.Schedule;
import stubserver.StubServer;

/**
 * The listings grid (job 10) from the menu's Guide entry, and its ad rows (job 24): the channels of
 * the lineup of Jordan's current box (50110), what they air in the half hour on screen, swiping to
 * later half hours, the HD tab, the banner that opens the ad's page, the channels of another box's
 * lineup once it is the current box, and the date-time picker's arrow to the next day.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewSwitcherShadow.class)
public class ListingsGridTest {

    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @After
    public void settle() {
        AppDriver.settle();
    }

    @Test
    public void theGridShowsTheLineupsChannelsWhatAirsNowLaterHoursOnSwipesAndItsHdChannels() throws Exception {
        ListingsGridActivity grid = openGrid();
        ListView list = (ListView) grid.findViewById(R.id.mainList);
        // Each channel of the lineup in number order, the fourth row an ad (no channel).
        assertEquals(Arrays.asList("2", "5", "7", null, "9", "12", "15", "18", "20", "23"), channelNumbers(list));
        assertShowsWhatAirs(list, "50110");
        // The programs' details, asked for each cell on screen, add their synopses.
        final View kids = list.getChildAt(1);
        AppDriver.waitFor("a synopsis", new AppDriver.Condition() {
            public boolean holds() {
                View page = ((ViewSwitcher) kids.findViewById(R.id.flipper)).getCurrentView();
                return ((TextView) page.findViewById(R.id.description1)).getText().length() > 0;
            }
        });
        AppDriver.savePng(grid, "grid");

        // Each swipe moves the grid half an hour on; one past the four hours fetched loads the next.
        int schedules = schedules();
        int page = ((ListingsGridAdapter) list.getAdapter()).getPageIndex();
        for (int i = 1; schedules() == schedules; i++) {
            assertTrue("four hours a schedule", i <= 8);
            AppDriver.swipe(list, true);
            assertEquals(page + i, ((ListingsGridAdapter) list.getAdapter()).getPageIndex());
        }
        assertShowsWhatAirs(list, "50110");

        AppDriver.tapTab(grid, grid.getString(R.string.hd));
        assertEquals(Arrays.asList("2", "20"), channelNumbers(list));
    }

    @Test
    public void swipesStillMoveTheGridAfterASwipeOverTheEmptyFavoritesTab() throws Exception {
        ListingsGridActivity grid = openGrid();
        ListView list = (ListView) grid.findViewById(R.id.mainList);
        ListingsGridAdapter adapter = (ListingsGridAdapter) list.getAdapter();
        int page = adapter.getPageIndex();
        // Jordan's favourite channel (720) is on lineup 50120, so the Favorites tab empties the grid.
        AppDriver.tapTab(grid, grid.getString(R.string.favorites));
        assertEquals(0, list.getAdapter().getCount());
        // A swipe over the empty grid still moves it on half an hour.
        AppDriver.swipe(list, true);
        assertEquals(page + 1, adapter.getPageIndex());

        // With Favorites off the channels are back, and the next swipe moves the grid on again.
        AppDriver.tapTab(grid, grid.getString(R.string.favorites));
        assertEquals(Arrays.asList("2", "5", "7", null, "9", "12", "15", "18", "20", "23"), channelNumbers(list));
        AppDriver.swipe(list, true);
        assertEquals(page + 2, adapter.getPageIndex());
        assertShowsWhatAirs(list, "50110");
    }

    @Test
    public void anAdRowShowsTheBannerWhoseTapOpensTheAdsPage() throws Exception {
        ListingsGridActivity grid = openGrid();
        final ListView list = (ListView) grid.findViewById(R.id.mainList);
        AppDriver.waitFor("the banner", new AppDriver.Condition() {
            public boolean holds() {
                Drawable banner = ((ImageView) list.getChildAt(3).findViewById(R.id.adImage)).getDrawable();
                return banner instanceof BitmapDrawable && ((BitmapDrawable) banner).getBitmap() != null;
            }
        });
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.channelInfo).getVisibility());
        AppDriver.savePng(grid, "ad");

        int clicks = audits("click");
        View ad = list.getChildAt(3);
        AppDriver.tapAt(list, list.getWidth() / 2f, ad.getY() + ad.getHeight() / 2f);
        AdvertiseActivity page = AppDriver.next(AdvertiseActivity.class);
        String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.state.baseUrl + "/advertising/page/"));
        AppDriver.waitFor("the click audit", new AppDriver.Condition() {
            public boolean holds() {
                return audits("click") == clicks + 1;
            }
        });
    }

    @Test
    public void afterTheCurrentBoxChangesTheGridListsThatBoxsLineupAlone() throws Exception {
        // From the Guide, Settings makes the Living Room Box (lineup 50120) Jordan's current box.
        SettingsActivity settings = AppDriver.openSettings(openGrid());
        ((View) AppDriver.waitForText(settings, "Living Room Box").getParent()).performClick();
        View page = AppDriver.page(AppDriver.next(SubSettingsActivity.class), R.id.state_on);
        ((RadioButton) page.findViewById(R.id.state_on)).setChecked(true);
        AppDriver.click(page, R.id.save_changes);
        AppDriver.passServiceDetailsBlocker();

        ListingsGridActivity grid = guide(AppDriver.next(SettingsActivity.class));
        ListView list = (ListView) grid.findViewById(R.id.mainList);
        List<String> lineup = new ArrayList<String>();
        for (DataSet.LineupChannel channel : server.state.data.lineups.get("50120").channels) {
            lineup.add(channel.number);
        }
        List<String> shown = channelNumbers(list);
        shown.removeAll(Collections.singleton(null));
        Collections.sort(lineup);
        Collections.sort(shown);
        assertEquals(lineup, shown);
        assertShowsWhatAirs(list, "50120");
    }

    @Test
    public void thePickersDayArrowMovesTheGridToTheNextDay() throws Exception {
        ListingsGridActivity grid = openGrid();
        ListView list = (ListView) grid.findViewById(R.id.mainList);
        int page = ((ListingsGridAdapter) list.getAdapter()).getPageIndex();
        AppDriver.click(grid, R.id.datePickerToggler);
        AppDriver.click(grid, R.id.dayNext);
        final ListView days = (ListView) grid.findViewById(R.id.dayList);
        AppDriver.waitFor("today's row at the top of the day list", new AppDriver.Condition() {
            public boolean holds() {
                View today = days.getChildAt(1 - days.getFirstVisiblePosition());
                return today != null && today.getTop() == 0;
            }
        });
        AppDriver.idleFor(500);
        // Only the day the picker has chosen takes a tap: the one in the middle of the list.
        AppDriver.tapAt(days, days.getWidth() / 2f, days.getHeight() / 2f);

        assertEquals(page + 48, ((ListingsGridAdapter) list.getAdapter()).getPageIndex());
        assertShowsWhatAirs(list, "50110");
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(server.state.data.lineups.get("50110").utcOffsetMinutes * 60);
        long day = ListingsGridDataAdapter.getInstance().getPageDate(page + 48).getTime();
        assertEquals(String.valueOf(Instant.ofEpochMilli(day).atOffset(zone).getDayOfMonth()),
                ((TextView) grid.findViewById(R.id.Day)).getText().toString());
        AppDriver.savePng(grid, "grid_next_day");
    }

    @Test
    public void thePickersNowAfterADayShowsTheHalfHourOfNow() throws Exception {
        ListingsGridActivity grid = openGrid();
        ListView list = (ListView) grid.findViewById(R.id.mainList);
        // A day passes with the grid open.
        UserProfileService.setOffsetDeviceDateTimeUtc(UserProfileService.getOffsetDeviceDateTimeUtc() + 24 * 60 * 60 * 1000L);
        AppDriver.click(grid, R.id.datePickerToggler);
        AppDriver.click(grid, R.id.now);
        long sinceStart = DateTimeUtility.utcNow().getTime() - ListingsGridDataAdapter.getInstance().getStartDate().getTime();
        assertEquals(sinceStart / (30 * 60 * 1000), ((ListingsGridAdapter) list.getAdapter()).getPageIndex());
    }

    /** Signs Jordan in, opens the Guide and waits until its first rows show their programs. */
    static ListingsGridActivity openGrid() {
        return guide(AppDriver.signInToHome("101", "jordan", "guide123"));
    }

    /** Opens the Guide from a signed-in screen's menu and waits until its first rows show their programs. */
    static ListingsGridActivity guide(Activity screen) {
        ListingsGridActivity grid = AppDriver.openFromMenu(screen, "Guide", ListingsGridActivity.class);
        final ListView list = (ListView) grid.findViewById(R.id.mainList);
        AppDriver.waitFor("the grid's programs", new AppDriver.Condition() {
            public boolean holds() {
                return list.getChildCount() > 0 && title(list.getChildAt(0)).length() > 0;
            }
        });
        return grid;
    }

    /** The title of a grid row's first program in the half hour on screen. */
    static String title(View row) {
        View page = ((ViewSwitcher) row.findViewById(R.id.flipper)).getCurrentView();
        return ((TextView) page.findViewById(R.id.title1)).getText().toString();
    }

    /** The title the server gives the program that airs at time on this channel of the lineup. */
    static String airing(DataSet data, String lineup, int sourceId, long time) {
        for (DataSet.LineupChannel slot : data.lineups.get(lineup).channels) {
            if (slot.sourceId == sourceId) {
                Schedule.Airing a = Schedule.channel(data, slot, time, time + 1).get(0);
                return a.seriesId == null ? data.movies.get(a.programId).title : data.series.get(a.seriesId).title;
            }
        }
        throw new AssertionError("no channel " + sourceId);
    }

    /** Every row on screen shows what its channel of the lineup airs at the start of the half hour on screen. */
    private void assertShowsWhatAirs(final ListView list, final String lineup) {
        final long start = ListingsGridDataAdapter.getInstance()
                .getPageDate(((ListingsGridAdapter) list.getAdapter()).getPageIndex()).getTime();
        AppDriver.waitFor("the programs at " + start, new AppDriver.Condition() {
            public boolean holds() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    Channel channel = (Channel) list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
                    if (channel != null && !airing(server.state.data, lineup, channel.getSourceId(), start)
                            .equals(title(list.getChildAt(i)))) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    static List<String> channelNumbers(ListView list) {
        List<String> numbers = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Channel channel = (Channel) list.getAdapter().getItem(i);
            numbers.add(channel == null ? null : channel.getChannelNo());
        }
        return numbers;
    }

    private int schedules() {
        int n = 0;
        for (String r : server.requests()) {
            if (r.equals("GET /puma/v1/service/50110/schedule")) n++;
        }
        return n;
    }

    private int audits(String action) {
        int n = 0;
        for (String key : server.state.adAudits.keySet()) {
            if (key.startsWith(action + " ")) n += server.state.adAudits.get(key);
        }
        return n;
    }
}

