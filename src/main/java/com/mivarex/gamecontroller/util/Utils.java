/*
 * Static helpers for a game-controller app: reading a device identifier by reflection, formatting
 * durations and byte counts, querying non-public ActivityManager methods, setting immersive window
 * flags, and timing sessions for analytics. Two SharedPreferences files hold timing state between
 * calls. One maps each controller address to its connect time. The other holds the current
 * foreground package and the time it started. deviceConnected must run before deviceDisconnected
 * for an address, and each appSwitch call closes the previous package's session and opens a new
 * one. Closed sessions are reported in whole seconds through MiStatInterface.
 */
package com.mivarex.gamecontroller.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.mivarex.base.reflectUtils.MethodUtils;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;

public class Utils {
    /**
     * Preference file used by appSwitch, holding the keys "pkg" and "start".
     */
    private static final String SHARED_PREFERENCE_GAME = "game_time";
    /**
     * Preference file used by deviceConnected and deviceDisconnected, keyed by controller address
     * with a connect time in epoch milliseconds.
     */
    private static final String SHARED_PREFERENCE_DEVICE = "bluetooth_device";

    public static String getMiuiImei(Context context) {
        // Above API 28 the OAID is returned instead. Otherwise the vendor TelephonyManager class
        // is looked up by name and its default instance queried by reflection. Any failure, such
        // as the class not existing on the device, yields null, so callers must handle null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return getOAID(context);
        }
        String miuiImei = null;
        try {
            Class<?> aClass = Class.forName("miui.telephony.TelephonyManager");
            Object telephony = MethodUtils.invokeStaticMethod(aClass, "getDefault");
            miuiImei = (String) MethodUtils.invokeMethod(telephony, "getMiuiDeviceId");
            if (miuiImei == null) {
                Log.i("GameController", "deviceId is null");
            }
        } catch (Exception e) {
            miuiImei = null;
        }
        return miuiImei;
    }

    public static String getOAID(Context context) {
        Log.i("GameController", "getOAID");
        String oaid = null;
        try {
            // Calls the static getOAID(Context) on IdentifierManager by reflection. A missing
            // class or method, or any exception it throws, is swallowed and null is returned.
            Class<?> aClass = Class.forName("com.android.id.IdentifierManager");
            oaid = (String) MethodUtils.invokeStaticMethod(aClass, "getOAID", context);
            if (oaid == null) {
                Log.i("GameController", "OAID is null");
            }
        } catch (Exception e) {
            oaid = null;
        }
        return oaid;
    }

    public static String getTimeString(long ms) {
        // Minutes are the remainder after whole hours, and zero parts are left out; seconds appear
        // only under an hour. For 3,725,000 ms, hour is 1 and minutes is 2, giving "1h2m". For
        // 65,000 ms, minutes is 1 and seconds is 65 - 60 = 5, giving "1m5s". For 500 ms the result
        // is "0s".
        int hour = (int) (ms / 3600000);
        int minutes = (int) (ms / 60000) - hour * 60;
        String timeString = "";
        if (hour > 0) {
            timeString += hour + "h";
        }
        if (minutes > 0) {
            timeString += minutes + "m";
        }
        if (hour == 0) {
            // Subtracting only the minutes is enough because this branch runs only when hour is 0.
            int seconds = (int) (ms / 1000 - minutes * 60);
            timeString += seconds + "s";
        }
        return timeString;
    }


    public static String getChinaTimeString(long ms) {
        // Unlike getTimeString, the minutes part is always written and seconds never appear.
        // 30,000 ms gives 0 minutes, and 5,400,000 ms gives 1 hour and 30 minutes.
        int hour = (int) (ms / 3600000);
        int minutes = (int) (ms / 60000) - hour * 60;
        String timeString = "";
        if (hour > 0) {
            timeString += hour + "小时";
        }
        timeString += minutes + "分钟";
        return timeString;
    }

    public static String getBytesString(long byteCount) {
        // Uses decimal units (1000, not 1024) with one decimal place: 999 gives "999B", 1500 gives
        // "1.5KB" and 2,500,000 gives "2.5MB". Locale.CHINA keeps a dot as the decimal separator
        // whatever the device locale.
        if (byteCount < 1000) {
            return byteCount + "B";
        } else {
            if (byteCount < 1_000_000) {
                return String.format(Locale.CHINA, "%.1fKB", byteCount / 1000F);
            } else {
                if (byteCount < 1_000_000_000) {
                    return String.format(Locale.CHINA, "%.1fMB",
                            byteCount / 1_000_000F);
                } else {
                    return String.format(Locale.CHINA, "%.1fGB",
                            byteCount / 1_000_000_000F);
                }
            }
        }
    }

    public static String getTimeStringFromLong(long ms) {
        // Same as getTimeString without the seconds part, so anything under one minute yields an
        // empty string.
        int hour = (int) (ms / 3600000);
        int minutes = (int) (ms / 60000) - hour * 60;
        String timeString = "";
        if (hour > 0) {
            timeString += hour + "h";
        }
        if (minutes > 0) {
            timeString += minutes + "m";
        }
        return timeString;
    }


    public static boolean isMoreThanOneHour(long ms) {
        // True from 3,600,000 ms upward; the division truncates, so 3,599,999 ms is false.
        int hour = (int) (ms / 3600000);
        return hour > 0;
    }


    public static boolean isOversea() {
        return false;
    }

    /**
     * 判断app是否被定义为可控游戏
     */
    public static boolean isAppControlled(Context context, String pkgName) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = false;
        try {
            // The method is not public API, so it is looked up by reflection. If the platform
            // lacks it, or the call throws, the app is treated as not controlled.
            Method method =
                    ActivityManager.class.getMethod("isAppControled", String.class);
            result = (boolean) method.invoke(activityManager, pkgName);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * 判断app是否为自定义按键布局的游戏
     */
    public static boolean isAppHasSoftLock(Context context, String pkgName) {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = false;
        try {
            // Same reflective pattern as isAppControlled; if the method is absent or fails, the
            // result is false.
            Method method =
                    ActivityManager.class.getMethod("isAppHasSoftLock", String.class);
            result = (boolean) method.invoke(activityManager, pkgName);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static void hideNavigationBar(Window window) {
        if (window != null) {
            View decorView = window.getDecorView();
            if (decorView != null) {
                // The LAYOUT_* flags let content lay out as if the bars were hidden, so it does
                // not jump when they come and go. IMMERSIVE_STICKY makes the bars reappear only
                // briefly after a swipe.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }

    /**
     * 隐藏安卓P系统弹窗警告
     */
    public static void hideApiWarning(Activity activity) {
        try {
            // Gets the Activity's ActivityThread through its getActivityThread method and sets
            // that object's private mHiddenApiWarningShown field to true. Each listed reflective
            // failure is only printed, so where the method or field does not exist the call has no
            // effect.
            Method getActivityThreadMethod =
                    activity.getClass().getMethod("getActivityThread", (Class[]) null);
            Object activityThread = getActivityThreadMethod
                    .invoke(activity, (Object[]) null);
            Field warningShownField =
                    activityThread.getClass().getDeclaredField("mHiddenApiWarningShown");
            warningShownField.setAccessible(true);
            warningShownField.setBoolean(activityThread, true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏手柄连接事件打点
     * @param address       Targeted device's address
     */
    public static void deviceConnected(Context context, String address) {
        if (context == null) return;
        if (TextUtils.isEmpty(address)) return;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCE_DEVICE, Context.MODE_PRIVATE);
        // Stores the connect time under the address, replacing any earlier unpaired connect time.
        // commit() writes on the calling thread.
        sharedPreferences.edit().putLong(address, System.currentTimeMillis()).commit();
    }

    /**
     * 游戏手柄断开连接事件打点
     */
    public static void deviceDisconnected(Context context, String address) {
        if (context == null) return;
        if (TextUtils.isEmpty(address)) return;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCE_DEVICE, Context.MODE_PRIVATE);
        // A disconnect with no stored connect time is ignored. The entry is removed before
        // reporting, so a second disconnect for the same address reports nothing.
        if (sharedPreferences.contains(address)) {
            long start = sharedPreferences.getLong(address, 0);
            long duration = System.currentTimeMillis() - start;
            sharedPreferences.edit().remove(address).commit();
            recordJoystickEvent(duration, address);
        }
    }

    private static void recordJoystickEvent(long duration, String address) {
        HashMap<String, String> params =
                new HashMap<>(1);
        params.put("mac", address);
        // duration / 1000 truncates to whole seconds; the address is sent as the "mac" parameter.
        MiStatInterface.recordCalculateEvent("default_category", "joystick_duration",
                duration / 1000, params);
    }

    /**
     * 进入游戏，计时
     * @param pkgName       The switched app package name
     */
    public static void appSwitch(Context context, String pkgName) {
        if (context == null) return;
        if (TextUtils.isEmpty(pkgName)) return;
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SHARED_PREFERENCE_GAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Example: with "pkg" = A and "start" = t, switching to B at t + 90,000 reports A with 90
        // seconds. Switching at t + 30,000 reports nothing, because sessions of 60 seconds or less
        // are dropped.
        String previousPkg = sharedPreferences.getString("pkg", null);
        if (previousPkg != null) {
            // A repeat call with the same package reports nothing, and the write below restarts
            // its session at now.
            if (!previousPkg.equals(pkgName)) {
                long start = sharedPreferences.getLong("start", 0);
                long duration = now - start;
                if (duration > 60 * 1000) {
                    recordGameEvent(duration, previousPkg);
                }
            }
        }
        // Runs on every call, including the first, when no package is stored yet.
        sharedPreferences.edit().putString("pkg", pkgName)
                .putLong("start", now).commit();
    }

    private static void recordGameEvent(long duration, String pkgName) {
        HashMap<String, String> params =
                new HashMap<>(1);
        params.put("pkg", pkgName);
        // Reported under "game_duration" in whole seconds, with the package as the "pkg"
        // parameter.
        MiStatInterface.recordCalculateEvent("default_category", "game_duration",
                duration / 1000, params);
    }

    public static boolean isNetworkConnected(Context context) {
        if (context !=null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the result is false. isAvailable() tells whether connectivity
            // is possible, not whether a connection is established.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }
}
