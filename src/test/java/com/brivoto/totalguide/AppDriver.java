package com.brivoto.totalguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/**
 * Drives the app in the tests as its user does: starts it from the launcher with the replacement
 * server up, follows the screens it opens, waits for what they show and saves them as PNGs.
 */
public class AppDriver {

    interface Condition {
        boolean holds();
    }

    private static final long TIMEOUT_MS = 20000;
    private static final long STEP_MS = 20;
    private static final long SETTLE_MS = 500;
    private static StubServer server;
    /** Screens the app has started that the driver has not looked at yet, oldest first. */
    private static final List<Intent> started = new ArrayList<Intent>();

    public static StubServer serverUp() throws Exception {
        if (server == null) {
            server = StubServer.start(StubServer.DEFAULT_PORT, StubServer.DEFAULT_DATA_DIR);
        }
        return server;
    }

    public static void serverDown() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Lets the app finish the requests it started while its state is still there: runs the main
     * thread until the server has had no new request for a second. Tests that sign in end with it,
     * so that no late reply reaches the next test.
     */
    public static void settle() {
        final int[] seen = {-1};
        final long[] quietSince = {0};
        waitFor("the app to settle", new Condition() {
            public boolean holds() {
                int now = server == null ? 0 : server.requests().size();
                if (now != seen[0]) {
                    seen[0] = now;
                    quietSince[0] = System.currentTimeMillis();
                }
                return System.currentTimeMillis() - quietSince[0] > 1000;
            }
        });
    }

    /** Starts the manifest's launcher activity. */
    public static Activity launch() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before this launch are not looked at
        }
        started.clear();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the app and walks to the list of providers: the user's first steps.
     */
    public static DisplayProviderListActivity openProviderList() {
        launch();
        ChooseProviderActivity choose = next(ChooseProviderActivity.class);
        click(choose, R.id.chooseproviderbutton);
        return next(DisplayProviderListActivity.class);
    }

    /** Taps the row of the provider list whose label names this provider id. */
    public static void tapProvider(DisplayProviderListActivity list, String msoId) {
        final ListView rows = (ListView) list.findViewById(R.id.list);
        waitForText(list, msoId);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.label);
            if (label.getText().toString().endsWith(" " + msoId)) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
                return;
            }
        }
        fail("No row for provider " + msoId);
    }

    /**
     * Starts the app and opens the sign-in screen of this provider: LoginActivity, or
     * LoginActivityWeb for a provider that signs in on its web page.
     */
    public static Activity openSignIn(String msoId) {
        DisplayProviderListActivity list = openProviderList();
        tapProvider(list, msoId);
        return nextOf(LoginActivity.class, LoginActivityWeb.class);
    }

    /**
     * Signs in on a sign-in screen as its user does: fills in the form and taps "Sign in", or, on
     * the provider's web page, submits its form, which hands the app
     * "{callback_url}:{user name}:{password}".
     */
    public static void submitSignIn(Activity signIn, String userName, String password) {
        if (signIn instanceof LoginActivityWeb) {
            WebView page = (WebView) signIn.findViewById(R.id.webView);
            String callback = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("callback_url");
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback + ":" + userName + ":" + password);
        } else {
            ((TextView) signIn.findViewById(R.id.username)).setText(userName);
            ((TextView) signIn.findViewById(R.id.password)).setText(password);
            click(signIn, R.id.signin);
        }
    }

    /**
     * Signs the user in with this provider from the launcher and follows the loading screen to
     * the signed-in screen it opens, which it returns: TutorialActivity on the user's first
     * sign-in, else HomeActivity.
     */
    public static Activity signIn(String msoId, String userName, String password) {
        submitSignIn(openSignIn(msoId), userName, password);
        next(LoginCallLoaderActivity.class);
        return nextOf(TutorialActivity.class, HomeActivity.class);
    }

    /** Signs the user in as signIn does, closes the tutorial if it shows, and returns Home. */
    public static HomeActivity signInToHome(String msoId, String userName, String password) {
        Activity screen = signIn(msoId, userName, password);
        if (screen instanceof TutorialActivity) {
            click(screen, R.id.cancel);
            return next(HomeActivity.class);
        }
        return (HomeActivity) screen;
    }

    /** Opens the sliding menu of a signed-in screen, taps this entry and opens the screen it starts. */
    public static <T extends Activity> T openFromMenu(Activity screen, String entry, Class<T> type) {
        screen.getActionBar().getCustomView().findViewById(R.id.iconTitleContainer).performClick();
        waitForText(screen, entry);
        ListView menu = (ListView) screen.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (entry.equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
                return next(type);
            }
        }
        throw new AssertionError("No menu entry " + entry);
    }

    /**
     * Waits until the list shows a row at this position (header rows count), and taps it as its user
     * does; returns the row.
     */
    public static View tapRow(final ListView list, final int position) {
        waitFor("row " + position, new Condition() {
            public boolean holds() {
                return list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition()
                        && list.getAdapter().getItem(position) != null;
            }
        });
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    /** Waits until the app starts a screen of this type, and opens it. */
    public static <T extends Activity> T next(Class<T> type) {
        return type.cast(nextOf(type));
    }

    /**
     * Waits until the app starts a screen of one of these types, and opens the first such one;
     * screens it started before that one are passed over.
     */
    public static Activity nextOf(final Class<?>... types) {
        return start(nextIntentOf(types));
    }

    /**
     * Waits until the app starts a screen of one of these types, and returns the intent that
     * starts it without opening it; screens it started before that one are passed over.
     */
    public static Intent nextIntentOf(final Class<?>... types) {
        final Intent[] found = new Intent[1];
        waitFor("start of " + types[0].getSimpleName(), new Condition() {
            public boolean holds() {
                // Robolectric hands the started screens back newest first.
                List<Intent> newest = new ArrayList<Intent>();
                Intent intent;
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                    newest.add(0, intent);
                }
                started.addAll(newest);
                while (found[0] == null && !started.isEmpty()) {
                    intent = started.remove(0);
                    for (Class<?> type : types) {
                        if (intent.getComponent().getClassName().equals(type.getName())) {
                            found[0] = intent;
                        }
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /**
     * Lets the app run until the condition holds: the main thread's clock moves on with real time,
     * so that delayed work runs too.
     */
    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(Activity activity, int viewId) {
        click(activity.getWindow().getDecorView(), viewId);
    }

    /** Taps the view with this id inside root (a page, a dialog's content). */
    public static void click(View root, int viewId) {
        root.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the alert shown over the activity (Utils.showAlert), which dismisses it. */
    public static void dismissAlert(Activity activity) {
        activity.getFragmentManager().findFragmentByTag("alert").getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a shown text view of the activity holds this text, and returns it. */
    public static TextView waitForText(final Activity activity, final String text) {
        final List<TextView> found = new ArrayList<TextView>();
        waitFor("text \"" + text + "\"", new Condition() {
            public boolean holds() {
                collectText(activity.getWindow().getDecorView(), text, found);
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    private static void collectText(View view, String text, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text, found);
            }
        }
    }

    /** Draws the activity's window, once its animations have ended, into target/screens/<name>.png. */
    public static File savePng(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SETTLE_MS));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Opens Settings from Home's sliding menu, as its user does. */
    public static SettingsActivity openSettings(HomeActivity home) {
        home.getActionBar().getCustomView().findViewById(R.id.iconTitleContainer).performClick();
        waitForText(home, home.getString(R.string.settings_item));
        ListView menu = (ListView) home.findViewById(android.R.id.list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (home.getString(R.string.settings_item).equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getItemIdAtPosition(i));
            }
        }
        return next(SettingsActivity.class);
    }

    /**
     * The page that a screen of pages (Settings' pages, developer settings) shows in its
     * fragment_container, once it is the one page there and holds the view with this id.
     */
    public static View page(final Activity activity, final int viewId) {
        final ViewGroup container = (ViewGroup) activity.findViewById(R.id.fragment_container);
        waitFor("a page with " + activity.getResources().getResourceEntryName(viewId), new Condition() {
            public boolean holds() {
                Fragment page = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
                return page != null && container.getChildCount() == 1 && container.getChildAt(0) == page.getView()
                        && page.getView().findViewById(viewId) != null;
            }
        });
        return container.getChildAt(0);
    }

    /**
     * Follows the blocker that the app puts over its screens while it loads the channels again:
     * opens it, waits until it closes itself, and ends it as the system would (Robolectric leaves a
     * finished screen alive), which lets the screens waiting for it go on.
     */
    public static void passServiceDetailsBlocker() {
        final ActivityController<ServiceDetailsBlockActivity> blocker = Robolectric.buildActivity(
                ServiceDetailsBlockActivity.class, nextIntentOf(ServiceDetailsBlockActivity.class)).setup();
        waitFor("the channels to load", new Condition() {
            public boolean holds() {
                return blocker.get().isFinishing();
            }
        });
        blocker.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the tab bar of a tabbed screen and taps its tab at tabIndex, then, for a tab with a
     * list, the list's entry at listIndex.
     */
    public static void chooseTab(Activity screen, int tabIndex, int listIndex) {
        click(screen, R.id.tabButton);
        final ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.tabItemsContainer);
        tabs.getChildAt(tabIndex).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (listIndex >= 0) {
            tapRow((ListView) screen.findViewById(R.id.tabBarList), listIndex);
        }
    }

    /**
     * Presses Back as the platform does: the screen's last fragment step goes, or with none left
     * the screen closes (Robolectric's Activity.onBackPressed only finishes the screen).
     */
    public static void back(Activity screen) {
        if (screen.getFragmentManager().getBackStackEntryCount() > 0) {
            screen.getFragmentManager().popBackStackImmediate();
        } else {
            screen.onBackPressed();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
