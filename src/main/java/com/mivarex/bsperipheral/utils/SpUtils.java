/*
 * Holds a single SharedPreferences handle opened privately under Constant.GAME_DOCK_PRE. init
 * builds the instance and getInstance returns it, so getInstance gives null until init has run.
 */
package com.mivarex.bsperipheral.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivarex.bsperipheral.base.Constant;

/**
 * Process-wide preferences in the "configs" file; init runs once in Application.onCreate.
 */
public class SpUtils {

    private static SpUtils mInstance;
    private final SharedPreferences mPreferences;

    private SpUtils(Context context) {
        mPreferences = context.getSharedPreferences(Constant.GAME_DOCK_PRE, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        mInstance = new SpUtils(context.getApplicationContext());
    }

    public static SpUtils getInstance() {
        return mInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void put(String key, boolean value) {
        // apply commits in memory at once and writes to disk in the background, so a following
        // getBoolean already sees the new value.
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
