package com.brivoto.totalguide;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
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
    /** The screens the driver has opened since the last launch. */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();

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

    /**
     * Starts the manifest's launcher activity. The screens opened before stay resumed, with their
     * receivers in the app-wide LocalBroadcastManager: they are paused first, as a new start would
     * leave them, so that no broadcast of this run reaches them.
     */
    public static Activity launch() {
        for (ActivityController<? extends Activity> screen : opened) {
            try {
                screen.pause();
            } catch (RuntimeException e) {
                // already paused, or gone with an earlier test's application
            }
        }
        opened.clear();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens started before this launch are not looked at
        }
        started.clear();
        try {
            // Robolectric keeps the app's static fields from the test before: none of its menu
            // screens is open at a start (else the service-details blocker would go over one).
            Field stack = MainApplication.class.getDeclaredField("activityStack");
            stack.setAccessible(true);
            ((List<?>) stack.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            opened.add(screen);
            return screen.get();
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

    /**
     * Taps a tab of the screen's tab bar as its user does: slides the tab items in when they are
     * hidden, then taps the one with this title.
     */
    public static void tapTab(Activity screen, final String title) {
        final ViewGroup items = (ViewGroup) screen.findViewById(R.id.tabItemsContainer);
        final View bar = screen.findViewById(R.id.tabBar);
        waitFor("the tab bar to rest", new Condition() {
            public boolean holds() {
                return bar.getX() == 0 || (tab(items, title) != null && tab(items, title).isEnabled());
            }
        });
        if (bar.getX() == 0) {
            click(screen, R.id.tabButton);
        }
        waitFor("tab " + title, new Condition() {
            public boolean holds() {
                return tab(items, title) != null && tab(items, title).isEnabled();
            }
        });
        tab(items, title).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View tab(ViewGroup items, String title) {
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView text = (TextView) items.getChildAt(i).findViewById(R.id.itemTitle);
            if (text.getText().toString().equals(title)) {
                return items.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens the drop-down list of a tab and picks this entry. */
    public static void pickFromTab(Activity screen, String tab, String entry) {
        tapTab(screen, tab);
        ListView list = (ListView) screen.findViewById(R.id.tabBarList);
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No entry " + entry + " under tab " + tab);
    }

    /**
     * The Data of the replacement server's reply to a GET of this path and query, or to a POST of
     * this JSON body: what the server computes for a request as the app sends it.
     */
    public static JsonNode serverData(String pathAndQuery, String postBody) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUp().state.baseUrl + pathAndQuery).openConnection();
        if (postBody != null) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            connection.getOutputStream().write(postBody.getBytes("UTF-8"));
        }
        return new ObjectMapper().readTree(connection.getInputStream()).path("Data");
    }

    /** Scrolls the list to its last row and lets it come to rest there, as a user's drag does. */
    public static void scrollToEnd(ListView list) {
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long time = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2, y = list.getHeight() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 100, MotionEvent.ACTION_MOVE, x, y - step * 10, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, x, y - 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Opens Search with a signed-in screen's search button, once the parental notice (if any) is dismissed. */
    public static SearchActivity openSearch(Activity screen) {
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice != null && notice.isShowing() && notice.findViewById(R.id.message_box) != null) {
            notice.findViewById(R.id.message_box).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.getActionBar().getCustomView().findViewById(R.id.searchContainer).performClick();
        return next(SearchActivity.class);
    }

    /** Lets the app run for this long, its clock moving with real time. */
    public static void idleFor(long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", new Condition() {
            public boolean holds() {
                return System.currentTimeMillis() >= end;
            }
        });
    }

    /**
     * Taps the list's row at this position, waits until its options panel (the view whose id is
     * the adapter's panel id) enables "info", taps it and opens the details screen it starts.
     */
    public static ProgramActivity openInfo(ListView list, int position, int panelLayout) {
        final View info = tapRow(list, position).findViewById(panelLayout).findViewById(R.id.options_info);
        waitFor("info to be enabled", new Condition() {
            public boolean holds() {
                return info.isEnabled();
            }
        });
        idleFor(800);
        info.performClick();
        return next(ProgramActivity.class);
    }

    /** Opens Settings from the sliding menu of a signed-in screen. */
    public static SettingsActivity openSettings(Activity screen) {
        screen.getActionBar().getCustomView().findViewById(R.id.iconTitleContainer).performClick();
        tapRow(screen, (ListView) screen.findViewById(android.R.id.list), screen.getString(R.string.settings_item));
        return next(SettingsActivity.class);
    }

    /** Waits until a row of the list shows this text, and taps it. */
    public static void tapRow(Activity activity, final ListView rows, final String text) {
        waitForText(activity, text);
        for (int i = 0; i < rows.getChildCount(); i++) {
            List<TextView> found = new ArrayList<TextView>();
            collectText(rows.getChildAt(i), text, found);
            if (!found.isEmpty()) {
                int position = rows.getFirstVisiblePosition() + i;
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No row \"" + text + "\"");
    }

    /**
     * On the lineup picker, as its user: picks the country when the picker lists countries,
     * types the postal code and taps Done.
     */
    public static void searchLineups(ChannelLineupActivity picker, String countryName, String postalCode) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView countries = (ListView) picker.findViewById(R.id.country_list);
        if (countries != null) {
            tapRow(picker, countries, countryName);
        }
        EditText code = (EditText) picker.findViewById(R.id.postalzipcode);
        code.setText(postalCode);
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Taps the view at (x, y) of its own coordinates, and waits until a single tap counts as one. */
    public static void tapAt(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Swipes across the view's upper part, to the left (next) or to the right, and lets it settle. */
    public static void swipe(View view, boolean next) {
        float y = view.getHeight() / 4f;
        float from = view.getWidth() * (next ? 0.8f : 0.2f);
        float to = view.getWidth() * (next ? 0.2f : 0.8f);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SETTLE_MS + 200));
    }
}
