package com.brivoto.totalguide.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.brivoto.totalguide.BaseActivitySplashScreen;
import com.brivoto.totalguide.MainApplication;
import com.brivoto.totalguide.R;
import com.brivoto.totalguide.fragments.AlertFragment;
import com.brivoto.totalguide.models.MSOInfo;
import com.brivoto.totalguide.models.Program;
import com.brivoto.totalguide.services.ThemeService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Shared helpers: alerts and dialogs, posting to the UI thread, persisting objects as strings,
 * unpacking theme zips and the positions of ad rows.
 */
public class Utils {

    /**
     * Called once a dialog shown by showDialog has closed.
     */
    public interface CustomDialogInterface {
        void onDismiss();
    }

    private static final String ALERT_TAG = "alert";
    /** The first list row that shows an ad, and the rows between two ads. */
    private static final int FIRST_ADVERTISE_INDEX = 3;
    private static final int ADVERTISE_INTERVAL = 10;

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * True for a missing, null or empty node; a text node counts as empty when its text is.
     */
    public static boolean isNullOrEmpty(JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return true;
        }
        if (node.isContainerNode()) {
            return node.size() == 0;
        }
        return node.asText().isEmpty();
    }

    public static void postToUIThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Shows an alert over the activity; tapping it dismisses it and tells an
     * OnAlertDismissedListener activity.
     */
    public static void showAlert(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        removeAlert(activity);
        activity.getFragmentManager().beginTransaction()
                .add(android.R.id.content, AlertFragment.newInstance(message), ALERT_TAG)
                .commitAllowingStateLoss();
    }

    public static void removeAlert(Activity activity) {
        Fragment alert = activity.getFragmentManager().findFragmentByTag(ALERT_TAG);
        if (alert != null) {
            activity.getFragmentManager().beginTransaction().remove(alert).commitAllowingStateLoss();
        }
    }

    public static void showDialog(Activity activity, String message, String buttonText,
                                  CustomDialogInterface callback) {
        showDialog(activity, message, buttonText, true, callback);
    }

    /**
     * Shows a message with one button; callback.onDismiss runs once the dialog has closed.
     */
    public static void showDialog(Activity activity, String message, String buttonText,
                                  boolean cancelable, final CustomDialogInterface callback) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.activity_dialog_info);
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(R.id.alert_message)).setText(message);
        TextView button = (TextView) dialog.findViewById(R.id.message_box);
        button.setText(buttonText);
        button.setTextColor(ThemeService.getColor(R.color.navy_blue));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (callback != null) {
                    callback.onDismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Tells the user that the app must start again, then restarts it at the splash screen.
     */
    public static void showRelaunchDialog() {
        final Activity activity = MainApplication.getAnyActivityContext();
        if (activity == null) {
            return;
        }
        showDialog(activity, activity.getString(R.string.relaunch_message), activity.getString(R.string.ok),
                false, new CustomDialogInterface() {
                    @Override
                    public void onDismiss() {
                        Intent intent = new Intent(activity, BaseActivitySplashScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                    }
                });
    }

    public static String getStringFromResource(int resId) {
        return MainApplication.getContext().getString(resId);
    }

    /**
     * A text about the selected provider: its name fills the text's %s.
     */
    public static String getMSOString(int resId) {
        MSOInfo mso = SupportedMSOHelper.getInstance().getSelectedMSO();
        return String.format(getStringFromResource(resId), mso == null ? "" : mso.getMsoName());
    }

    /**
     * Serializes a Serializable object into Base64 text for the preferences; null stays null.
     */
    public static String ConvertObjectToString(Object object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object ConvertStringToObject(String text) {
        if (isEmpty(text)) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text re-encoded as UTF-8; null when there is none or it can't be encoded.
     */
    public static String convertToUTF8(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(text.getBytes("UTF-8"), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Where the providers' theme files are unpacked, without a trailing slash.
     */
    public static String getBrandingAssetsFolderPath() {
        return MainApplication.getContext().getFilesDir().getAbsolutePath() + "/branding";
    }

    /**
     * Unpacks the zip file into destDir (which ends with "/"), replacing files of the same name.
     */
    public static void extractFile(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(dest, entry.getName());
                if (!file.getCanonicalPath().startsWith(dest.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * The screen's density bucket, as the image server names its folders.
     */
    public static String getDeviceDensity() {
        int dpi = MainApplication.getContext().getResources().getDisplayMetrics().densityDpi;
        if (dpi <= DisplayMetrics.DENSITY_LOW) {
            return "ldpi";
        } else if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "mdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_HIGH) {
            return "hdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XHIGH) {
            return "xhdpi";
        } else if (dpi <= DisplayMetrics.DENSITY_XXHIGH) {
            return "xxhdpi";
        }
        return "xxxhdpi";
    }

    /**
     * Whether the list row at this position shows an ad: never when the provider has ads off.
     */
    public static boolean isAdvertiseIndex(int position) {
        return ThemeService.isAdvertisementEnabled() && position >= FIRST_ADVERTISE_INDEX
                && (position - FIRST_ADVERTISE_INDEX) % ADVERTISE_INTERVAL == 0;
    }

    /**
     * The next ad row after this position; past every row when the provider has ads off.
     */
    public static int getNextAdvertiseIndex(int position) {
        if (!ThemeService.isAdvertisementEnabled()) {
            return Integer.MAX_VALUE;
        }
        if (position < FIRST_ADVERTISE_INDEX) {
            return FIRST_ADVERTISE_INDEX;
        }
        return position + ADVERTISE_INTERVAL - (position - FIRST_ADVERTISE_INDEX) % ADVERTISE_INTERVAL;
    }

    /**
     * A program from a details reply may carry its id only as SeriesId; that one is then taken as
     * its id. True when the program has an id to look its airings up with.
     */
    public static boolean resolveIdConflict(Program program) {
        if (program.getId() == null && program.getSeriesId() != null) {
            program.setId(program.getSeriesId());
        }
        return program.getId() != null;
    }
}
