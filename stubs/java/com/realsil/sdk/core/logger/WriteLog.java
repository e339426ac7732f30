/*
 * Stand-in for Realsil's core library file logger (com.realsil.sdk.core, not served by any
 * registry): install only records the tag and level; ZLogger already writes to the system log.
 */
package com.realsil.sdk.core.logger;

import android.content.Context;

public final class WriteLog {
    private static String sTag;
    private static int sLevel;

    private WriteLog() {
    }

    public static void install(Context context, String tag, int level) {
        sTag = tag;
        sLevel = level;
    }
}
