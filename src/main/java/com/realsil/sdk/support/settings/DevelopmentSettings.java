/*
 * Keeps developer switches as booleans in the shared-preferences file named by PREF_FILE, through
 * one process-wide instance that initialize builds from the application context. Callers must run
 * initialize before getInstance, which returns null until then. Log auto-clear and background run
 * read as false when unset, while auto-upgrade defaults to true and writes that default the first
 * time it is read.
 */
package com.realsil.sdk.support.settings;

import android.content.Context;

import com.realsil.sdk.core.base.BaseSharedPrefes;

public class DevelopmentSettings extends BaseSharedPrefes {
    public final static String PREF_FILE = "development";
    private static volatile DevelopmentSettings instance;
    public static final String LOG_AUTO_CLEAR_ENABLED = "switch_log";
    public static final String AUTO_UPGRADE_ENABLED = "switch_upgrade";
    public static final String BACKGROUND_RUN_ENABLED = "switch_background";

    public DevelopmentSettings(Context context, String prefFile) {
        super(context, prefFile);
    }

    /**
     * Double-checked locking over the volatile field builds only one instance under concurrent
     * calls, and the application context keeps any Activity passed in from being held by the
     * singleton.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            synchronized (DevelopmentSettings.class) {
                if (instance == null) {
                    instance = new DevelopmentSettings(context.getApplicationContext(), PREF_FILE);
                }
            }
        }
    }

    public static DevelopmentSettings getInstance() {
        return instance;
    }

    public boolean isLogAutoClear() {
        return getBoolean(LOG_AUTO_CLEAR_ENABLED, false);
    }

    public void setLogAutoClear(boolean enabled) {
        set(LOG_AUTO_CLEAR_ENABLED, enabled);
    }

    public boolean isAutoUpgrade() {
        if (!contains(AUTO_UPGRADE_ENABLED)) {
            set(AUTO_UPGRADE_ENABLED, true);
            return true;
        }

        return getBoolean(AUTO_UPGRADE_ENABLED, true);
    }

    public boolean isBackgroundEnable() {
        return getBoolean(BACKGROUND_RUN_ENABLED, false);
    }

    public void setBackgroundEnable(boolean enable) {
        set(BACKGROUND_RUN_ENABLED, enable);
    }
}
