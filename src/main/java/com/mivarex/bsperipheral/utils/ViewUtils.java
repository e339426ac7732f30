/*
 * Builds WindowManager.LayoutParams for the app's overlay windows and provides two small drawing
 * helpers. getLayoutParams picks its flags from the title constant passed in, while the other two
 * builders produce fixed overlays that size to their content. dp2px converts the offsets used by
 * the key-map overlay, and drawableToBitmap renders a drawable at its intrinsic size. Each builder
 * sets the window title and package name only when the context is non-null.
 */
package com.mivarex.bsperipheral.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.WindowManager;

public class ViewUtils {
    /**
     * These are window titles for getLayoutParams. Only the gamepad-float and compass titles
     * change the flags chosen there, and all the others share the default path.
     */
    public static final String GAME_DOCK_VIEW_GAMEPAD = "GDV-gamepad";
    public static final String GAME_DOCK_VIEW_GAMEPAD_FLOAT = "GDV-gamepad-float";
    public static final String GAME_DOCK_VIEW_PRESSURE_MANAGER = "GDV-pressure-manager";
    public static final String GAME_DOCK_VIEW_LOCK_SCREEN = "GDV-screen";
    public static final String GAME_DOCK_VIEW_MONITOR = "GDV-monitor";
    public static final String GAME_DOCK_VIEW_PUBG_GAMEPAD = "GDV-pubggamepad"; // 吃鸡手游按键还原
    public static final String GAME_DOCK_VIEW_CENTER = "GDV-gcc";
    public static final String GAME_DOCK_VIEW_LAND = "GDV-landscape";
    public static final String GAME_DOCK_VIEW_LEFT = "GDV-left";
    public static final String GAME_DOCK_VIEW_RIGHT = "GDV-right";
    public static final String GAME_DOCK_VIEW_VIBRATE_AREA = "GDV-vibrate-area";
    public static final String GAME_DOCK_VIEW_GUIDE = "GDV-guide";//主面板引导层
    public static final String GAME_DOCK_VIEW_TRIGGER_FLOAT_GUIDE = "GDV-trigger-float-guide"; //自定义压感时浮窗引导
    public static final String GAME_DOCK_VIEW_PRESSURE_GUIDE = "GDV-pressure-guide"; //自定义压感引导
    public static final String GAME_DOCK_VIEW_PRESSURE_VIEW = "GDV-pressure-view"; //压感面板
    public static final String GAME_DOCK_VIEW_COMPASS = "GDV-dock_performance_master"; //指南针
    public static final String GAME_DOCK_VIEW_PERFORMANCE_LIMIT = "GDV-performance-limit";

    /**
     * All three builders use this overlay window type.
     */
    private static final int GAME_DOCK_WINDOW_TYPE = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

    public static WindowManager.LayoutParams getLayoutParams(Context context, String title) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        params.type = GAME_DOCK_WINDOW_TYPE;
        // A fixed base flag set, shared with getLayoutParamsForAccSpeed. The branches below either
        // replace it or add to it.
        params.flags = 159645696;
        if (GAME_DOCK_VIEW_GAMEPAD_FLOAT.equals(title)) {
            // The floating gamepad drops the base set entirely and uses its own flag value instead
            // of adding to it.
            params.flags = 16778520;
        } else if (GAME_DOCK_VIEW_COMPASS.equals(title)) {
            params.flags |= 0x80000040;
        } else {
            // Any other title, including null or an unknown string, gets the base set plus
            // not-focusable, so the overlay does not take key focus.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        params.format = PixelFormat.TRANSLUCENT;
        // The floating gamepad keeps the default soft input mode, while every other title resizes
        // with the keyboard.
        if (!GAME_DOCK_VIEW_GAMEPAD_FLOAT.equals(title)) {
            params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        }
        // With a null context the params are still returned, but without a title or package name.
        if (context != null) {
            params.setTitle(title);
            params.packageName = context.getPackageName();
        }
        return params;
    }

    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, e.g. 3dp at
        // density 1.5 gives 4.5 + 0.5 = 5px.
        return (int) (dp * scale + 0.5f);
    }

    public static WindowManager.LayoutParams getLayoutParamsForShowKeyMapView(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = GAME_DOCK_WINDOW_TYPE;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With RIGHT|TOP gravity, x and y are offsets inward from the right and top edges, here
        // 24dp and 12dp.
        params.x = dp2px(context, 24);
        params.y = dp2px(context, 12);
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        params.format = PixelFormat.RGBA_8888;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (context != null) {
            params.setTitle("show-key-map-view");
            params.packageName = context.getPackageName();
        }
        return params;
    }

    public static WindowManager.LayoutParams getLayoutParamsForAccSpeed(Context context) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        params.type = GAME_DOCK_WINDOW_TYPE;
        // These are the same flags as the default branch of getLayoutParams, but this window is
        // sized to its content instead of filling the screen.
        params.flags = 159645696;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        if (context != null) {
            params.setTitle("accspeed");
            params.packageName = context.getPackageName();
        }
        return params;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The drawable must report a positive intrinsic width and height, since
        // Bitmap.createBitmap rejects zero or negative sizes.
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds match the canvas, so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
