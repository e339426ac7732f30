/*
 * Stand-in for Realsil's core library file helpers (com.realsil.sdk.core, not served by any
 * registry): the member this project calls.
 */
package com.realsil.sdk.core.utility;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
