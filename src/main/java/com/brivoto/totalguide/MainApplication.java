/*
 * Keeps process-wide state in static fields, so every static helper here depends on onCreate
 * having stored the application context first. Screens call pushToStack and popFromStack in pairs,
 * and getAnyActivityContext reads the top entry, or the last resumed screen when the stack is
 * empty. The language, cache, logout, network and device helpers pass straight to the services and
 * to Android, using the stored context. The session receiver and crash handler are registered once
 * at start and stay in place for the life of the process.
 */
package com.brivoto.totalguide;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.brivoto.totalguide.adapters.ListingsGridDataAdapter;
import com.brivoto.totalguide.models.DeviceDetailModel;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.RoviDeviceType;
import com.brivoto.totalguide.services.DiskCacheService;
import com.brivoto.totalguide.services.HomeScreenService;
import com.brivoto.totalguide.services.RequestService;
import com.brivoto.totalguide.services.SynchronizationService;
import com.brivoto.totalguide.services.ThemeService;
import com.brivoto.totalguide.services.UserProfileService;
import com.brivoto.totalguide.utils.GlobalServiceDetailsHolder;
import com.brivoto.totalguide.utils.SupportedMSOHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: holds the app context and the stack of open menu screens, sets up the
 * services at process start, sends the user to the session-expired screen when a silent
 * sign-in fails, and to the crash report when the app fails.
 */
public class MainApplication extends Application {

    /** Items the list adapters keep in memory. */
    private static final int CACHE_SIZE = 200;
    /** WebViews load the fonts from the app's assets. */
    private static final String FONTS_PATH = "/android_asset";

    /**
     * Set in onCreate; updateLanguage, isNetworkReachable, getUniqueAndroidDeviceId and the two
     * listeners below read it, so they need onCreate to have run.
     */
    private static Context context;
    /**
     * Starts as the JVM default when the class loads; only updateLanguage replaces it.
     */
    private static Locale locale = Locale.getDefault();
    /**
     * The last element is the top screen; all reads and changes go through the synchronized static
     * methods, which lock on the class.
     */
    private static final List<Activity> activityStack = new ArrayList<Activity>();
    /** The screen that came to the front last, menu screen or not. */
    private static Activity openActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else, so the services, the receiver and the crash handler below
        // can all reach it.
        context = getApplicationContext();
        UserProfileService.initialize(context);
        DiskCacheService.initialize(context);

        // LocalBroadcastManager delivers only in-process broadcasts; this receiver reacts to the
        // action "userSessionRenewalError" and is not unregistered in the code here.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Intent expired = new Intent(context, UserSessionExpiredActivity.class);
                // Needed because the screen is started from the application context, not from an
                // activity.
                expired.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(expired);
            }
        }, new IntentFilter("userSessionRenewalError"));

        // An uncaught exception on the main thread opens the crash report when the provider asks
        // for reports (the process then ends, and the report starts it again); any other goes to
        // the handler that was there before.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The earlier handler is captured before it is replaced, so exceptions that are not
        // reported still reach it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                MSOInfo mso = SupportedMSOHelper.getInstance().getSelectedMSO();
                // The thread is compared with the main looper's thread; before a provider is
                // selected mso is null and the previous handler is used.
                if (thread == Looper.getMainLooper().getThread() && mso != null
                        && SupportedMSOHelper.getInstance().crashReportEnabledForMSO(mso.getMsoIdentifier())) {
                    Intent report = new Intent(context, ErrorActivity.class);
                    // The whole stack trace goes to the report as plain text in the "Error" extra.
                    report.putExtra("Error", Log.getStackTraceString(error));
                    // NEW_TASK together with CLEAR_TASK starts the report in a task of its own
                    // with nothing above it.
                    report.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(report);
                    android.os.Process.killProcess(android.os.Process.myPid());
                } else if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, error);
                }
            }
        });

        // Only onActivityResumed does anything here; it keeps the fallback used by
        // getAnyActivityContext.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                openActivity = activity;
            }
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Callers must pair each push with a pop in the same order, since pop takes off the last entry
     * whichever screen calls it.
     */
    public static synchronized void pushToStack(Activity activity) {
        activityStack.add(activity);
    }

    public static synchronized void popFromStack() {
        // Popping an empty stack does nothing.
        if (!activityStack.isEmpty()) {
            activityStack.remove(activityStack.size() - 1);
        }
    }

    /**
     * The menu screen on top of the stack; while none is open, the screen that came to the front
     * last (sign-in, loaders, lineup picker).
     */
    public static synchronized Activity getAnyActivityContext() {
        // With the stack [A, B] this returns B; with an empty stack it returns openActivity, which
        // is null until some screen has resumed.
        return activityStack.isEmpty() ? openActivity : activityStack.get(activityStack.size() - 1);
    }

    public static int getCacheSize() {
        return CACHE_SIZE;
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void updateLanguage(Locale newLocale) {
        locale = newLocale;
        // Besides the static field, the JVM default and the app's resources are changed, so later
        // formatting and resource lookups use the new language.
        Locale.setDefault(newLocale);
        Resources resources = context.getResources();
        // The current configuration is copied, and only the copy is edited before it is applied to
        // the resources.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(newLocale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void invalidateCache() {
        // Pending requests are cancelled and the in-memory service details and grid data are
        // dropped before the disk and home caches are cleared.
        RequestService.cancelAllRequests();
        GlobalServiceDetailsHolder.getInstance().destroy();
        ListingsGridDataAdapter.getInstance().destroy();
        invalidateCacheWithoutCancellingRequests();
    }

    public static void invalidateCacheWithoutCancellingRequests() {
        // Clears only the disk cache and the home collections; requests in flight and the
        // in-memory holders stay as they are.
        DiskCacheService.clear();
        HomeScreenService.cleanCollections();
    }

    /**
     * Forgets the signed-in user and everything fetched for them.
     */
    public static void logOut() {
        // The user data is cleared first, then the sync state, then the requests and caches
        // through invalidateCache.
        UserProfileService.clearUserData();
        SynchronizationService.clear();
        invalidateCache();
    }

    public static boolean isCurrentDevicePassport() {
        DeviceDetailModel device = UserProfileService.getCurrentDeviceDetailModel();
        // Gives false when there is no current device.
        return device != null && device.getDeviceType() == RoviDeviceType.RoviDeviceTypePassport;
    }

    public static boolean isNetworkReachable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // unreachable.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static String getUniqueAndroidDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getFontsPath() {
        return FONTS_PATH;
    }

    /**
     * Tells the user that no device is set up, and offers to add one in the settings.
     */
    public static void showNoDeviceDialog(final Context activityContext) {
        // The dialog is built on the context it is given, so an activity context is needed for its
        // window; both buttons dismiss it first.
        final Dialog dialog = new Dialog(activityContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_confirm);
        ((TextView) dialog.findViewById(R.id.message)).setText(R.string.NO_DEVICE_DIALOG_MESSAGE);
        TextView addDevice = (TextView) dialog.findViewById(R.id.dialog_action);
        addDevice.setText(R.string.DIALOG_ADD_DEVICE_BUTTON);
        // The top and bottom bars are tinted with the theme's navy_blue color.
        dialog.findViewById(R.id.listTopBar).setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
        dialog.findViewById(R.id.listBottomBar).setBackgroundColor(ThemeService.getColor(R.color.navy_blue));
        dialog.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        addDevice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activityContext.startActivity(new Intent(activityContext, SettingsActivity.class));
            }
        });
        dialog.show();
    }
}
