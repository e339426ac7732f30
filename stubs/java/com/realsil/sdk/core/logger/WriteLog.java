/*
 * Stand-in for Realsil's core library file logger (com.realsil.sdk.core, not served by any
 * registry): nothing to install, since ZLogger already writes to the system log.
 */
package com.realsil.sdk.core.logger;

import android.content.Context;

public final class WriteLog {
    private WriteLog() {
    }

    public static void install(Context context, String tag, int level) {
    }
}
