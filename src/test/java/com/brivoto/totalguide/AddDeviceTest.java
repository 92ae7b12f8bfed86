/*
 * Adds a device through the whole Settings flow under Robolectric: sign in, open Settings, search
 * lineups by country and postal code, tap a lineup row by its text, then enter a name and a code
 * and save. A saved device must show as checked in Settings, become the profile's current device
 * and be the only device on morgan's server record. The @After hook empties morgan's device list,
 * so that count of one holds on every run.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brivoto.totalguide.services.UserProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Adding a device from Settings: its lineup, then its name and the code it shows; the new device
 * becomes the current one. A code that no device shows is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDeviceTest {

    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @After
    public void settleWithoutTheNewDevice() {
        AppDriver.settle();
        // Only morgan's list needs clearing, because jordan's code is refused and nothing is added
        // for him.
        server.state.account("morgan").user.devices.clear();
    }

    @Test
    public void aDeviceAddedByItsCodeBecomesTheCurrentDevice() throws Exception {
        AddDeviceActivity add = openAddDevice("morgan", "Canada", "M4B 1B3", "Oakhollow Cable Ontario");
        // With "1234" the save succeeds; the other test's "0000" is refused.
        type(add, "Kitchen Box", "1234");
        AppDriver.savePng(add, "add_device");
        AppDriver.click(add, R.id.save_device);

        // After saving, the service details screen is passed before Settings opens again.
        AppDriver.passServiceDetailsBlocker();
        SettingsActivity settings = AppDriver.next(SettingsActivity.class);
        TextView row = AppDriver.waitForText(settings, "Kitchen Box");
        // The check mark sits in the same row as the name, so it is looked up through the name's
        // parent.
        assertEquals(View.VISIBLE, ((View) row.getParent()).findViewById(R.id.check).getVisibility());
        assertEquals("Kitchen Box", UserProfileService.getCurrentDeviceDetailModel().getDeviceName());
        assertEquals("50130", UserProfileService.getServiceId());
        // Exactly one device, the one just added, since the @After hook leaves morgan with none.
        assertEquals(1, server.state.account("morgan").user.devices.size());
    }

    @Test
    public void aCodeThatNoDeviceShowsIsRefused() {
        AddDeviceActivity add = openAddDevice("jordan", "United States", "30301", "Oakhollow Cable Basic");
        type(add, "Spare Box", "0000");
        AppDriver.click(add, R.id.save_device);
        AppDriver.waitForText(add, add.getString(R.string.ERROR_REGISTER_DEVICE_INVALIDPIN));
        // After the refusal the loader is hidden again, so the screen does not stay busy.
        assertEquals(View.INVISIBLE, add.findViewById(R.id.loader).getVisibility());
    }

    /** Signs in, opens Settings from the menu, taps "Add Device" and picks the lineup. */
    private static AddDeviceActivity openAddDevice(String user, String country, String postalCode, String lineup) {
        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", user, "guide123"));
        AppDriver.click(settings, R.id.settings_add_device);
        ChannelLineupActivity picker = AppDriver.next(ChannelLineupActivity.class);
        AppDriver.searchLineups(picker, country, postalCode);
        AppDriver.tapRow(picker, (ListView) picker.findViewById(android.R.id.list), lineup);
        return AppDriver.next(AddDeviceActivity.class);
    }

    /**
     * Sets the name and code fields' text directly on the add-device screen.
     */
    private static void type(AddDeviceActivity add, String name, String code) {
        ((TextView) add.findViewById(R.id.device_name)).setText(name);
        ((TextView) add.findViewById(R.id.device_code)).setText(code);
    }
}
