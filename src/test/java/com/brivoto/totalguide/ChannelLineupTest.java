package com.brivoto.totalguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brivoto.totalguide.services.UserProfileService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.DataSet;
import stubserver.StubServer;

/**
 * Picking a channel lineup: by postal code after signing in without a lineup, by the device's
 * location from Settings' "no device" row, and a postal code that is not valid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelLineupTest {

    /** Where the device is in the location test: Montreal, postal code H2X 1Y4. */
    static final double LATITUDE = 45.5088, LONGITUDE = -73.5617;

    /** The device's geocoder: the address of the test's location, none elsewhere. */
    @Implements(Geocoder.class)
    public static class ShadowMontrealGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<Address>();
            if (Math.abs(latitude - LATITUDE) < 0.01 && Math.abs(longitude - LONGITUDE) < 0.01) {
                Address address = new Address(Locale.CANADA);
                address.setPostalCode("H2X 1Y4");
                found.add(address);
            }
            return found;
        }
    }

    private StubServer server;

    @Before
    public void serverUp() throws Exception {
        server = AppDriver.serverUp();
    }

    @After
    public void settleWithTheLineupsBack() {
        AppDriver.settle();
        server.state.account("taylor").user.serviceId = null;
        server.state.account("taylor").user.postalCode = null;
        server.state.account("morgan").user.serviceId = "50130";
        server.state.account("morgan").user.postalCode = "M4B1B3";
    }

    @Test
    public void aUserWithoutALineupFindsOneByPostalCodeAndReachesHome() throws Exception {
        AppDriver.submitSignIn(AppDriver.openSignIn("101"), "taylor", "guide123");
        AppDriver.next(LoginCallLoaderActivity.class);
        ChannelLineupActivity picker = AppDriver.next(ChannelLineupActivity.class);
        AppDriver.searchLineups(picker, "United States", "30305");
        AppDriver.waitForText(picker, "Oakhollow Cable Digital HD");
        AppDriver.savePng(picker, "lineups");

        AppDriver.tapRow(picker, (ListView) picker.findViewById(android.R.id.list), "Oakhollow Cable Digital HD");
        AppDriver.passServiceDetailsBlocker();
        AppDriver.nextOf(TutorialActivity.class, HomeActivity.class);
        assertEquals("50120", UserProfileService.getServiceId());
        DataSet.User taylor = server.state.account("taylor").user;
        assertEquals("50120 30305", taylor.serviceId + " " + taylor.postalCode);
    }

    @Test
    @Config(shadows = ShadowMontrealGeocoder.class)
    public void theNoDeviceRowOfSettingsFindsALineupByTheDevicesLocation() {
        ChannelLineupActivity picker = locateFromSettings(LocationManager.GPS_PROVIDER);
        AppDriver.tapRow(picker, (ListView) picker.findViewById(android.R.id.list), "Oakhollow Cable Quebec");

        AppDriver.passServiceDetailsBlocker();
        SettingsActivity settings = AppDriver.next(SettingsActivity.class);
        AppDriver.waitForText(settings, "No device - Oakhollow Cable Quebec");
        assertEquals("50140", server.state.account("morgan").user.serviceId);
    }

    @Test
    @Config(shadows = ShadowMontrealGeocoder.class)
    public void withBothProvidersOnAndOnlyANetworkFixTheLocationStillFindsTheLineups() {
        // Indoors: GPS is on but has no fix yet; the network provider knows where the device is.
        ChannelLineupActivity picker = locateFromSettings(LocationManager.NETWORK_PROVIDER);
        // The network fix's postal code fills the field and its lineups are listed.
        AppDriver.waitForText(picker, "Oakhollow Cable Quebec");
        assertEquals("H2X 1Y4", ((EditText) picker.findViewById(R.id.postalzipcode)).getText().toString());
    }

    /**
     * GPS and the given provider are on, and only that provider has a last known fix. Morgan taps
     * Settings' no-device row, picks Canada and taps the location button.
     */
    private static ChannelLineupActivity locateFromSettings(String provider) {
        ShadowLocationManager location = shadowOf((LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(provider, true);
        Location here = new Location(provider);
        here.setLatitude(LATITUDE);
        here.setLongitude(LONGITUDE);
        location.setLastKnownLocation(provider, here);

        SettingsActivity settings = AppDriver.openSettings(AppDriver.signInToHome("101", "morgan", "guide123"));
        ((View) AppDriver.waitForText(settings, "No device - Oakhollow Cable Ontario").getParent()).performClick();
        ChannelLineupActivity picker = AppDriver.next(ChannelLineupActivity.class);
        AppDriver.tapRow(picker, (ListView) picker.findViewById(R.id.country_list), "Canada");
        AppDriver.click(picker, R.id.navigation);
        return picker;
    }

    @Test
    public void aPostalCodeThatIsNotValidIsRefused() {
        Activity login = AppDriver.openSignIn("101");
        AppDriver.click(login, R.id.createaccount);
        ChannelLineupActivity picker = AppDriver.next(ChannelLineupActivity.class);
        AppDriver.searchLineups(picker, "Canada", "M4");
        AppDriver.waitForText(picker, picker.getString(R.string.zip_code_not_valid));
        // this provider's postal codes hold letters, so the keypad is not a number pad
        EditText code = (EditText) picker.findViewById(R.id.postalzipcode);
        assertTrue((code.getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT);
    }
}
