/*
 * Thin wrapper over android.util.Log: d, w and trace log at debug, warn and verbose, while e,
 * fatal, failure and error all log at error level.
 */
package me.gall.totalpay.android.common;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void fatal(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void failure(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }
}
