/*
 * Exercises the device settings flow against the stub server. The Settings list marks the default
 * device with a visible check, a device page shows its disk usage, one save renames a device and
 * makes it the default, a delete confirmed in a dialog removes it, and a name starting with a sign
 * is refused. Each effect is checked both on screen and in the server's account state. Because
 * these tests change the account's devices, teardown stops and restarts the server so that later
 * tests see the devices from its data again.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import stubserver.DataSet;
import stubserver.StubServer;

/**
 * Settings' devices: the list with the current device ticked, a device's page with its disk
 * space, renaming it and making it the default in one save, removing it; a name the form refuses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceSettingsTest {

    /**
     * Its account state is read to confirm that each change on screen reached the server.
     */
    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    /** The server starts again from its data, so jordan has both boxes again. */
    @After
    public void settleAndRestoreTheServer() throws Exception {
        AppDriver.settle();
        AppDriver.serverDown();
        AppDriver.serverUp();
    }

    @Test
    public void aDeviceIsRenamedMadeTheDefaultAndRemoved() throws Exception {
        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", "jordan", "guide123"));
        // Before any change, the other box is the default: only its check is VISIBLE, while this
        // one's is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, row(settings, "Living Room Box").findViewById(R.id.check).getVisibility());
        assertEquals(View.VISIBLE, row(settings, "Bedroom Box").findViewById(R.id.check).getVisibility());
        AppDriver.savePng(settings, "settings");

        SubSettingsActivity device = openDevice(settings, "Living Room Box");
        View page = AppDriver.page(device, R.id.edit_device_name);
        // The usage line is matched as a whole string, with the used and free parts summing to
        // 100.
        AppDriver.waitForText(device, "43% used, 57% free");
        AppDriver.savePng(device, "device_info");
        ((TextView) page.findViewById(R.id.edit_device_name)).setText("Family Room Box");
        ((RadioButton) page.findViewById(R.id.state_on)).setChecked(true);
        AppDriver.click(page, R.id.save_changes);
        // After the save, the app shows a service-details step, which the driver passes so that
        // Settings comes back.
        AppDriver.passServiceDetailsBlocker();

        settings = AppDriver.next(SettingsActivity.class);
        assertEquals(View.VISIBLE, row(settings, "Family Room Box").findViewById(R.id.check).getVisibility());
        assertEquals(View.INVISIBLE, row(settings, "Bedroom Box").findViewById(R.id.check).getVisibility());
        // DP-1001 is the profile id of the box first listed as Living Room Box, and the server's
        // copy must now carry the new name.
        assertEquals("Family Room Box", device("DP-1001").name);

        device = openDevice(settings, "Family Room Box");
        AppDriver.click(AppDriver.page(device, R.id.settings_devices_del), R.id.settings_devices_del);
        // The delete button opens a confirmation dialog, and its dialog_action button confirms the
        // delete.
        AppDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_action);
        AppDriver.passServiceDetailsBlocker();

        settings = AppDriver.next(SettingsActivity.class);
        LinearLayout rows = (LinearLayout) settings.findViewById(R.id.settings_device_list);
        // Only one row is left, and the remaining box is the default again, both on screen and on
        // the server.
        assertEquals(1, rows.getChildCount());
        assertEquals(View.VISIBLE, row(settings, "Bedroom Box").findViewById(R.id.check).getVisibility());
        assertEquals(1, server.state.account("jordan").user.devices.size());
    }

    @Test
    public void aNameThatStartsWithASignIsRefused() throws Exception {
        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", "jordan", "guide123"));
        SubSettingsActivity device = openDevice(settings, "Living Room Box");
        View page = AppDriver.page(device, R.id.edit_device_name);
        ((TextView) page.findViewById(R.id.edit_device_name)).setText("#1 Box");
        AppDriver.click(page, R.id.save_changes);
        AppDriver.waitForText(device, device.getString(R.string.invalid_device_name_error));
        // The server still has the old name, which shows the refused form saved nothing.
        assertEquals("Living Room Box", device("DP-1001").name);
    }

    /** Taps the device's row in Settings and returns its page. */
    private static SubSettingsActivity openDevice(SettingsActivity settings, String name) {
        row(settings, name).performClick();
        return AppDriver.next(SubSettingsActivity.class);
    }

    private static View row(SettingsActivity settings, String name) {
        // A row is the parent of the text view that shows the device's name. Waiting for that text
        // also waits for the list to fill.
        return (View) AppDriver.waitForText(settings, name).getParent();
    }

    /**
     * Finds a device of the test account on the server by its profile id. If none matches, it
     * fails the test with an AssertionError instead of returning null.
     */
    private DataSet.Device device(String deviceProfileId) {
        for (DataSet.Device d : server.state.account("jordan").user.devices) {
            if (d.deviceProfileId.equals(deviceProfileId)) {
                return d;
            }
        }
        throw new AssertionError("jordan has no device " + deviceProfileId);
    }
}
