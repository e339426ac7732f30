/*
 * Builds window layout parameters for full-screen translucent overlay windows and sets immersive
 * system UI flags on a view. The string constants are window titles. The titled getLayoutParams
 * compares its title with the gamepad constant to decide whether the overlay can take focus, and
 * it also stamps the title and package name onto the parameters.
 */
package com.mivarex.base.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

public class ViewUtils {

    /**
     * Title tags for overlay windows; getLayoutParams sets the chosen one as the window title when
     * a context is given.
     */
    public static final String GAME_DOCK_VIEW_LEFT = "GDV-left";
    public static final String GAME_DOCK_VIEW_RIGHT = "GDV-right";
    public static final String GAME_DOCK_VIEW_LOCK_SCREEN = "GDV-screen";
    public static final String GAME_DOCK_VIEW_MONITOR = "GDV-monitor";
    public static final String GAME_DOCK_VIEW_PUBG_GAMEPAD = "GDV-pubggamepad";
    public static final String GAME_DOCK_VIEW_LAND = "GDV-landscape";
    public static final String GAME_DOCK_VIEW_CENTER = "GDV-gcc";
    public static final String GAME_DOCK_VIEW_COMPASS = "GDV-compass"; //特有的Compass View

    public static WindowManager.LayoutParams getLayoutParams(Context context, String windowTitle) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // Only the gamepad-titled window leaves out FLAG_NOT_FOCUSABLE, so only it can receive key
        // input; every other title gets a window that never takes focus.
        if (!GAME_DOCK_VIEW_PUBG_GAMEPAD.equals(windowTitle)) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // With a null context, the title and package name stay unset while the type, flags and
        // format are still applied.
        if (context != null) {
            layoutParams.setTitle(windowTitle);
            layoutParams.packageName = context.getPackageName();
        }
        return layoutParams;
    }

    /**
     * Untitled variant: always not focusable and touchable when waking, with no title or package
     * name attached.
     */
    public static WindowManager.LayoutParams getLayoutParams() {
        int type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING;
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type, flags, PixelFormat.TRANSLUCENT);
    }

    public static void setFullscreen(View view) {
        // Hides the status and navigation bars and lays content out behind them; sticky immersive
        // mode shows the bars only briefly after an edge swipe.
        int flag = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        view.setSystemUiVisibility(flag);
    }
}
