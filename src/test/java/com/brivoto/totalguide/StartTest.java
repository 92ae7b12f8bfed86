/*
 * Follows the app from the launcher, through the splash, to the provider choice, and then the
 * provider list with its logos, all against the stub server. It also saves the screenshots start
 * and providers. A second test takes the server down before the list opens and expects the failure
 * message. The After method brings the server back up for later test classes.
 */
package com.brivoto.totalguide;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: from the launcher, the splash asks for the server's time and the provider choice
 * lists the server's providers. It leaves target/screens/start.png and providers.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @After
    public void serverBackUp() throws Exception {
        // Needed after the server-down test, which leaves the server stopped.
        AppDriver.serverUp();
    }

    @Test
    public void launcherAsksServerTimeAndProviderChoiceListsServerProviders() throws Exception {
        StubServer server = AppDriver.serverUp();
        AppDriver.launch();
        ChooseProviderActivity choose = AppDriver.next(ChooseProviderActivity.class);
        // The log holds entries as "METHOD path", so the splash's time request is matched exactly.
        assertTrue(server.requests().contains("GET /Puma/en-US/Listing/GetServerUtcInfo"));
        AppDriver.savePng(choose, "start");

        AppDriver.click(choose, R.id.chooseproviderbutton);
        final DisplayProviderListActivity list = AppDriver.next(DisplayProviderListActivity.class);
        AppDriver.waitForText(list, "101");
        AppDriver.waitForText(list, "102");
        // The rows show the logos that the server draws with each provider's name.
        AppDriver.waitFor("provider logos", new AppDriver.Condition() {
            public boolean holds() {
                ListView rows = (ListView) list.findViewById(R.id.list);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    ImageView logo = (ImageView) rows.getChildAt(i).findViewById(R.id.logo);
                    // A row passes only once its logo is a BitmapDrawable whose class is named
                    // PicassoDrawable.
                    if (!(logo.getDrawable() instanceof BitmapDrawable)
                            || !logo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable")) {
                        return false;
                    }
                }
                // Even with every row passing, there must be exactly two rows, for 101 and 102.
                // With no rows yet, the loop passes but this count fails.
                return rows.getChildCount() == 2;
            }
        });
        // Provider 101's logo must have been fetched at mdpi.
        assertTrue(server.requests().contains("GET /image/101/mdpi/mso_row_logo.png"));
        AppDriver.savePng(list, "providers");
    }

    @Test
    public void withServerDownTheProviderChoiceSaysTheListCannotBeLoaded() {
        // The server is down before the provider list opens, so its first fetch fails.
        AppDriver.serverDown();
        DisplayProviderListActivity list = AppDriver.openProviderList();
        AppDriver.waitForText(list, list.getString(R.string.fetchMSOListFailure));
    }
}
