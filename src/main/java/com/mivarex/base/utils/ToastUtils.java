package com.mivarex.base.utils;

import android.content.Context;

public class ToastUtils {

    /**
     * Shows a short toast from the application context, so that overlays without an activity can
     * use it.
     */
    public static void Toast(Context context, String text) {
        android.widget.Toast.makeText(context.getApplicationContext(), text,
                android.widget.Toast.LENGTH_SHORT).show();
    }
}
