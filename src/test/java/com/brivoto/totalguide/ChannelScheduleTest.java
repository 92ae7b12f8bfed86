/*
 * Checks, under Robolectric with the stub server, that the channel schedule screen opened from the
 * first grid row's options lists exactly the airings the server's schedule gives for that channel
 * over the current day, counted in the lineup's own offset. The test drives the UI through
 * AppDriver and waits for the loader to hide and the channel number to appear. It then builds the
 * expected titles from the server's DataSet and compares them, in order, with the adapter's
 * non-null programs.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.brivoto.totalguide.adapters.ChannelAdapter;
import com.brivoto.totalguide.models.GridProgram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import stubserver.DataSet;
import stubserver.Schedule;
import stubserver.StubServer;

/**
 * One channel's schedule (job 11), opened from the grid's channel options: the day's airings of
 * that channel in the lineup's time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewSwitcherShadow.class)
public class ChannelScheduleTest {

    /**
     * Set before each test. The test reads its state.data to work out the airings it expects.
     */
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
    public void theChannelOptionsGridButtonListsTheChannelsAiringsOfTheDay() throws Exception {
        ListingsGridActivity grid = ListingsGridTest.openGrid();
        ListView rows = (ListView) grid.findViewById(R.id.mainList);
        View row = rows.getChildAt(0);
        // The tap lands at x 10 and at the row's vertical centre, which opens the row's channel
        // options. For a row at y 0 with height 120, the tap lands at y 60.
        AppDriver.tapAt(rows, 10, row.getY() + row.getHeight() / 2f);
        // The options view is looked up by a layout id, and its options_grid button is then
        // clicked. That click is what starts ChannelActivity.
        AppDriver.click(row.findViewById(R.layout.options_view_grid_channel), R.id.options_grid);

        final ChannelActivity channel = AppDriver.next(ChannelActivity.class);
        // The schedule loads asynchronously. Reading the adapter before channelLoader is GONE
        // could compare against a partly filled list.
        AppDriver.waitFor("the schedule", new AppDriver.Condition() {
            public boolean holds() {
                return channel.findViewById(R.id.channelLoader).getVisibility() == View.GONE;
            }
        });
        AppDriver.waitForText(channel, channel.getString(R.string.ch) + ". 2");
        AppDriver.savePng(channel, "channel");

        // Channel 2 of lineup 50110 is Harbor City News (10010); the lineup's day is UTC-5.
        DataSet data = server.state.data;
        DataSet.Lineup lineup = data.lineups.get("50110");
        // The offset is converted from minutes to seconds, so -300 minutes gives the ZoneOffset
        // -05:00.
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(lineup.utcOffsetMinutes * 60);
        // The window starts at the lineup's local midnight today, in epoch milliseconds. It ends
        // 86,400,000 ms (24 hours) later.
        long from = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
        List<String> airings = new ArrayList<String>();
        // The lineup's first channel is used, which matches the first grid row tapped above.
        for (Schedule.Airing a : Schedule.channel(data, lineup.channels.get(0), from, from + 86400000L)) {
            airings.add(data.series.get(a.seriesId).title);
        }
        ChannelAdapter list = (ChannelAdapter) ((ListView) channel.findViewById(R.id.channelList)).getAdapter();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            GridProgram program = list.getProgram(i);
            // Null entries from getProgram are skipped, so only program rows take part in the
            // comparison.
            if (program != null) {
                shown.add(program.getTitle());
            }
        }
        // List equality checks both order and count. The screen must list every airing in schedule
        // order, with nothing extra.
        assertEquals(airings, shown);
    }
}
