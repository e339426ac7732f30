/*
 * Wraps android.util.Log so every call is gated on one DEBUG flag and writes under the fixed
 * "GameDock" tag, or under a caller tag rewritten by replaceTag. The varargs overloads run
 * String.format only when arguments are present. The Exception overloads hand the throwable to Log
 * unformatted. trace adds the current call stack to the message.
 */
package com.mivarex.bsperipheral.utils;

import android.os.Build;
import android.util.Log;

public class LogUtils {
    public static final String TAG = "GameDock";
    /**
     * True on eng, userdebug and user builds, so on those DEBUG holds whatever the loggable
     * setting is.
     */
    public static final boolean BUILD_TYPE = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE) || "user".equals(Build.TYPE);
    /**
     * Computed once at class load, so changing the loggable property later has no effect in a
     * running process.
     */
    public static final boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG) || BUILD_TYPE;

    public static void v(String msg, Object... args) {
        // A null or empty args array skips formatting, so v("50%") logs "50%" as is instead of
        // handing a lone percent sign to String.format.
        if (DEBUG) Log.v(TAG, args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void v(String tag, String msg, Object... args) {
        if (DEBUG)
            Log.v(replaceTag(tag), args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void d(String msg, Object... args) {
        if (DEBUG) Log.d(TAG, args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void d(String tag, String msg, Object... args) {
        if (DEBUG)
            Log.d(replaceTag(tag), args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void d(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }

    public static void i(String msg, Object... args) {
        if (DEBUG) Log.i(TAG, args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void i(String tag, String msg, Object... args) {
        if (DEBUG)
            Log.i(replaceTag(tag), args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void w(String msg, Object... args) {
        if (DEBUG) Log.w(TAG, args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void w(String tag, String msg, Object... args) {
        if (DEBUG)
            Log.w(replaceTag(tag), args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void e(String msg, Object... args) {
        if (DEBUG) Log.e(TAG, args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void e(String tag, String msg, Object... args) {
        if (DEBUG)
            Log.e(replaceTag(tag), args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    /**
     * These overloads skip formatting and let Log append the exception's stack trace after the
     * message.
     */
    public static void e(String msg, Exception e) {
        if (DEBUG) Log.e(TAG, msg, e);
    }

    public static void e(String tag, String msg, Exception e) {
        if (DEBUG) Log.e(replaceTag(tag), msg, e);
    }

    public static void wtf(String msg, Object... args) {
        if (DEBUG) Log.wtf(TAG, args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void wtf(String tag, String msg, Object... args) {
        if (DEBUG)
            Log.wtf(replaceTag(tag), args != null && args.length != 0 ? String.format(msg, args) : msg);
    }

    public static void trace(String tag, String msg) {
        // A fresh Throwable captures the stack at this call. Its text follows a dashed separator
        // after the message and is logged at info level.
        if (DEBUG) Log.i(replaceTag(tag), msg + "----------\n" + Log.getStackTraceString(new Throwable()));
    }

    /**
     * A tag starting with TAG gets a dash inserted after TAG's length, e.g. "GameDockService"
     * becomes "GameDock-Service". Other tags and null pass through unchanged.
     */
    private static String replaceTag(String tag) {
        if (tag == null) {
            return null;
        }
        if (tag.startsWith(TAG)) {
            String suffix = tag.substring(TAG.length(), tag.length());
            return TAG + "-" + suffix;
        } else {
            return tag;
        }
    }
}
