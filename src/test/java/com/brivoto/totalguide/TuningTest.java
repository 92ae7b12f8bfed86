/*
 * Tunes jordan's set-top box DP-1002 from the guide grid's channel options. The test changes the
 * device object in the server state directly: it starts powered off, which makes the watch action
 * fail, and powering it on lets the retry tune it. The After method powers it off and clears the
 * tuned channel, so the box starts in the same state each time.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.DataSet;

/**
 * Tuning the set-top box to a channel (job 23) with the grid's channel options: Jordan's current
 * box (DP-1002) is off, so the box refuses until it is turned on, then it shows the channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TuningTest {

    /**
     * The DP-1002 device object in the server's state, shared with the server so that changing it
     * changes the box's answers.
     */
    private DataSet.Device box;

    @Before
    public void serverUp() throws Exception {
        // Picks the device whose profile id is DP-1002 among jordan's devices.
        for (DataSet.Device d : AppDriver.serverUp().state.account("jordan").user.devices) {
            if (d.deviceProfileId.equals("DP-1002")) {
                box = d;
            }
        }
    }

    @After
    public void settleWithTheBoxOff() {
        AppDriver.settle();
        // Resets the box to off and untuned for the next test.
        box.poweredOn = false;
        box.tunedChannel = null;
    }

    @Test
    public void watchShowsThatTheBoxIsOffAndOnceItIsOnTunesItToTheChannel() {
        ListingsGridActivity grid = ListingsGridTest.openGrid();
        ListView rows = (ListView) grid.findViewById(R.id.mainList);
        View row = rows.getChildAt(0);
        // A tap 10 px from the left, at the first row's vertical middle, opens that channel row's
        // options.
        AppDriver.tapAt(rows, 10, row.getY() + row.getHeight() / 2f);
        View options = row.findViewById(R.layout.options_view_grid_channel);

        AppDriver.click(options, R.id.options_watch);
        AppDriver.waitForText(grid, grid.getString(R.string.tuning_error_device_off));
        AppDriver.dismissAlert(grid);

        // Powering on in the server state, then idling 400 ms, makes the second watch succeed.
        box.poweredOn = true;
        AppDriver.idleFor(400);
        AppDriver.click(options, R.id.options_watch);
        AppDriver.waitForText(grid, grid.getString(R.string.tuning_success) + " HCNW");
        // The server records the tuned channel as "2", the channel reported as HCNW.
        assertEquals("2", box.tunedChannel);
    }
}
