/*
 * Stand-in for Realsil's core library logger (com.realsil.sdk.core, not served by any registry):
 * the members this project calls, written over android.util.Log.
 */
package com.realsil.sdk.core.logger;

import android.util.Log;

public final class ZLogger {
    private static String sTag = "Realsil";
    private static boolean sDebug = true;

    private ZLogger() {
    }

    public static void initialize(String tag, boolean debug) {
        sTag = tag;
        sDebug = debug;
    }

    public static void v(String msg) {
        v(sDebug, msg);
    }

    public static void v(boolean enabled, String msg) {
        if (enabled) {
            Log.v(sTag, msg);
        }
    }

    public static void d(String msg) {
        d(sDebug, msg);
    }

    public static void d(boolean enabled, String msg) {
        if (enabled) {
            Log.d(sTag, msg);
        }
    }

    public static void i(String msg) {
        i(true, msg);
    }

    public static void i(boolean enabled, String msg) {
        if (enabled) {
            Log.i(sTag, msg);
        }
    }

    public static void w(String msg) {
        w(true, msg);
    }

    public static void w(boolean enabled, String msg) {
        if (enabled) {
            Log.w(sTag, msg);
        }
    }

    public static void e(String msg) {
        Log.e(sTag, msg);
    }
}
