package com.brivoto.totalguide.services;

import android.util.Log;

import com.brivoto.totalguide.BuildConfig;

/**
 * The app's logging. Debug and verbose lines are written only in debug builds; info and errors
 * always.
 */
public class LogService {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
