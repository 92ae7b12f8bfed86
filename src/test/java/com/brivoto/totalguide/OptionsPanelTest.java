package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.models.GatewayDataType;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.ui.CustomOptionsView;
import com.brivoto.totalguide.utils.DateTimeUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The options panel (S2) on a list row: a tap slides it over the row, and its "info" button opens
 * the program's details as the type the row shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsPanelTest {

    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @After
    public void settleWithoutTheNewDevice() {
        AppDriver.settle();
        server.state.account("morgan").user.devices.clear();
    }

    @Test
    public void aWhatsOnRowOpensItsOptionsWhoseInfoOpensTheMovie() throws Exception {
        HomeActivity home = AppDriver.signInToHome("101", "jordan", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);
        final ViewGroup row = (ViewGroup) AppDriver.tapRow(list, 0);
        Program movie = (Program) list.getAdapter().getItem(0);

        final CustomOptionsView options = (CustomOptionsView) row.findViewById(R.layout.options_view_whatson);
        assertNotNull(options);
        // The first row airs now (a movie channel always plays one) and Jordan's current box tunes
        // but does not record: once the details arrive, watch and grid join favourite and info.
        AppDriver.waitFor("watch to be enabled", new AppDriver.Condition() {
            public boolean holds() {
                return options.findViewById(R.id.options_watch).isEnabled();
            }
        });
        assertEquals(Arrays.asList(true, true, false, true, true), Arrays.asList(
                options.findViewById(R.id.options_favorite).isEnabled(), options.findViewById(R.id.options_info).isEnabled(),
                options.findViewById(R.id.options_rec).isEnabled(), options.findViewById(R.id.options_watch).isEnabled(),
                options.findViewById(R.id.options_grid).isEnabled()));
        // Oakhollow shows the record and watch buttons.
        ViewGroup buttons = (ViewGroup) options.findViewById(R.id.options_view_container);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < buttons.getChildCount(); i++) {
            ids.add(buttons.getChildAt(i).getId());
        }
        assertEquals(Arrays.asList(R.id.options_favorite, R.id.options_info, R.id.options_rec, R.id.options_watch,
                R.id.options_grid), ids);
        AppDriver.savePng(whatsOn, "options");

        View info = options.findViewById(R.id.options_info);
        info.performClick();
        Intent details = AppDriver.nextIntentOf(ProgramActivity.class);
        assertEquals(movie.getDetailUrl(), details.getStringExtra("Program"));
        assertEquals(movie.getTitle(), details.getStringExtra("Title"));
        assertEquals(GatewayDataType.GatewayDataType_MOVIE,
                GatewayDataType.values()[details.getIntExtra("Type", -1)]);
    }

    @Test
    public void afterWatchAskedForADeviceAndOneWasAddedTheButtonsStillRespond() throws Exception {
        // Morgan has no box, so a What's On row's watch offers to add one. The row is one that
        // starts later: with a box, there is no channel to tune to.
        HomeActivity home = AppDriver.signInToHome("101", "morgan", "guide123");
        WhatsOnActivity whatsOn = AppDriver.openFromMenu(home, "What's On", WhatsOnActivity.class);
        final ListView list = (ListView) whatsOn.findViewById(R.id.whatson_list);
        AppDriver.waitFor("the rows", new AppDriver.Condition() {
            public boolean holds() {
                return list.getChildCount() > 1 && list.getAdapter().getItem(0) != null;
            }
        });
        int later = 0;
        while (((Program) list.getAdapter().getItem(later)).getStartTimeD().getTime()
                < DateTimeUtility.utcNow().getTime() + 5 * 60000L) {
            later++;
        }
        list.setSelection(later);
        Program movie = (Program) list.getAdapter().getItem(later);
        final CustomOptionsView options = (CustomOptionsView) AppDriver.tapRow(list, later)
                .findViewById(R.layout.options_view_whatson);
        AppDriver.waitFor("watch to be enabled", new AppDriver.Condition() {
            public boolean holds() {
                return options.findViewById(R.id.options_watch).isEnabled();
            }
        });
        AppDriver.idleFor(800);
        AppDriver.click(options, R.id.options_watch);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(whatsOn.getString(R.string.NO_DEVICE_DIALOG_MESSAGE),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());

        // "Add device" opens Settings, where Morgan adds the box that shows 1234, then comes back.
        AppDriver.click(dialog.getWindow().getDecorView(), R.id.dialog_action);
        SettingsActivity settings = AppDriver.next(SettingsActivity.class);
        AppDriver.click(settings, R.id.settings_add_device);
        ChannelLineupActivity picker = AppDriver.next(ChannelLineupActivity.class);
        AppDriver.searchLineups(picker, "Canada", "M4B 1B3");
        AppDriver.tapRow(picker, (ListView) picker.findViewById(android.R.id.list), "Oakhollow Cable Ontario");
        AddDeviceActivity add = AppDriver.next(AddDeviceActivity.class);
        ((TextView) add.findViewById(R.id.device_name)).setText("Kitchen Box");
        ((TextView) add.findViewById(R.id.device_code)).setText("1234");
        AppDriver.click(add, R.id.save_device);
        AppDriver.passServiceDetailsBlocker();
        AppDriver.waitForText(AppDriver.next(SettingsActivity.class), "Kitchen Box");
        assertNotNull(UserProfileService.getCurrentDeviceDetailModel());

        // Back on What's On the panel is still open. Watch now has a box but nothing on air to
        // tune; info must still open the movie's details.
        AppDriver.idleFor(400);
        assertTrue(options.findViewById(R.id.options_watch).isEnabled());
        AppDriver.click(options, R.id.options_watch);
        AppDriver.idleFor(400);
        AppDriver.click(options, R.id.options_info);
        Intent details = AppDriver.nextIntentOf(ProgramActivity.class);
        assertEquals(movie.getDetailUrl(), details.getStringExtra("Program"));
    }
}
