/*
 * Static helpers that write messages to android.util.Log under the single tag LMVideo, one per
 * level from error down to verbose, which fine maps to.
 */
package com.velmeria.video;

import android.util.Log;

/**
 * Logger of the video module, on android.util.Log under one tag.
 */
public class LMVLog {

    private static final String TAG = "LMVideo";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void fine(String msg) {
        Log.v(TAG, msg);
    }
}
