/*
 * Forwards to android.util.Log at verbose, debug and info levels; print writes at info level, not
 * to standard output.
 */
package com.zenvivik.digitalpressuregauge.util;

import android.util.Log;

/**
 * Log output, one method per level.
 */
public class LogUtils {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void print(String tag, String message) {
        Log.i(tag, message);
    }
}
