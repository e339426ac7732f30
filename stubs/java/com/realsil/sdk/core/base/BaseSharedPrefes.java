/*
 * Stand-in for Realsil's core library SharedPreferences wrapper (com.realsil.sdk.core, not served
 * by any registry): the members this project calls.
 */
package com.realsil.sdk.core.base;

import android.content.Context;
import android.content.SharedPreferences;

public class BaseSharedPrefes {
    private final SharedPreferences mSharedPreferences;

    public BaseSharedPrefes(Context context, String prefFile) {
        mSharedPreferences = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return mSharedPreferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mSharedPreferences.getBoolean(key, defValue);
    }

    public void set(String key, boolean value) {
        mSharedPreferences.edit().putBoolean(key, value).apply();
    }
}
