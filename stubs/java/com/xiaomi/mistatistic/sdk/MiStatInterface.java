/*
 * Stand-in for Xiaomi's statistics SDK (com.xiaomi.mistatistic, not served by any registry): the
 * two calls this project makes. It sends nothing; events go to the system log.
 */
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class MiStatInterface {
    private static final String TAG = "MiStat";
    private static String sAppId;

    private MiStatInterface() {
    }

    public static void initialize(Context context, String appId, String appKey, String channel) {
        sAppId = appId;
    }

    public static void recordCalculateEvent(String category, String key, long value,
            Map<String, String> params) {
        Log.i(TAG, sAppId + " " + category + "/" + key + "=" + value + " " + params);
    }
}
