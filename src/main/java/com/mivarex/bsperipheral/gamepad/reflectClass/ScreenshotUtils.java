/*
 * getScreenshot looks up a class by name with Class.forName, prints the stack trace if it is
 * absent, and returns null in every case, so callers must handle a null Bitmap.
 */
package com.mivarex.bsperipheral.gamepad.reflectClass;

import android.content.Context;
import android.graphics.Bitmap;

public class ScreenshotUtils {
    public static final String TAG = "ScreenshotUtils";

    public static Bitmap getScreenshot(Context context) {
        try {
            Class.forName("com.mivarex.appsnapshot.util.ScreenshotUtils");
        } catch (Throwable throwable) {
              throwable.printStackTrace();
        }
        return null;
    }
}
