/*
 * Boots the application and the launcher activity in a 640x360dp landscape configuration, then
 * checks the first screen: no dialog, the left panel visible, the title reading unconnected, and
 * both the tab switch and the permission banner visible. It then prints the visible texts and
 * renders the window to a PNG file whose path is printed. collectTexts walks the decor view tree
 * to build the printed line.
 */
package com.mivarex.gamecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The app's start, as the README runs it: MyApplication boots (with the stand-in ROM service) and
 * the launcher activity opens on its left panel. Prints the texts on screen and writes a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStartTest {

    @Test
    public void startsOnTheLeftPanel() throws Exception {
        // The tab switch asserted visible below depends on this flag, since MainScreenTest shows
        // the switch turning INVISIBLE when right-pad support is off.
        assertTrue(MyApplication.supportRightGamePad());
        GamePeripheralSetting activity = Robolectric.buildActivity(GamePeripheralSetting.class).setup().get();

        assertNull("no ROM dialog", ShadowDialog.getLatestDialog());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragment_left").isVisible());
        TextView title = activity.findViewById(R.id.title);
        assertEquals(activity.getString(R.string.unconnected), title.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gamepad_switch).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permission_dialog_view).getVisibility());

        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        File png = Screenshots.write(Screenshots.render(activity), "main");
        System.out.println("Main screen shows:" + texts);
        System.out.println("Main screen rendered -> " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that appends each non-empty TextView text as " [text]". A view that is
     * INVISIBLE or GONE is skipped together with its whole subtree, so hidden texts never reach
     * the printout.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
