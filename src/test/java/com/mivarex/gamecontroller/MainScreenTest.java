/*
 * Exercises GamePeripheralSetting's screen without any pad. It covers switching between the left
 * and right panel fragments and their tab backgrounds, and hiding the tab switch when right-pad
 * support is off. It also checks that a display-cutout inset is stored and that a not-supported
 * dialog appears when the game-pad service is missing. The remaining tests cover the
 * overlay-permission banner across new intents, Back and resume, the long-press OAID dialog, and
 * the guide button. freshRomCheck runs around every test, so each one builds its activity against
 * a fresh BsGamePadManager and an available service.
 */
package com.mivarex.gamecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.android.id.IdentifierManager;
import com.mivarex.gamecontroller.gamepad.reflectClass.BsGamePadManager;
import com.mivarex.gamecontroller.host.ShadowBsGamePadContextImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen (GamePeripheralSetting with its left panel): tabs, cutout inset, ROM check,
 * overlay-permission banner, OAID dialog and the guide button (JOBS J2, J3, J10, J11).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class MainScreenTest {

    @Before
    @After
    public void freshRomCheck() {
        // GPS.checkPatch's BsGamePadManager keeps the service of the first Context for good.
        ReflectionHelpers.setStaticField(BsGamePadManager.class, "mInstance", null);
        // A test that wants the missing-service dialog sets this to false after the reset and
        // before building the activity.
        ShadowBsGamePadContextImpl.setServiceAvailable(true);
    }

    @Test
    public void opensOnTheLeftPanelAndTabsSwitchPanels() {
        GamePeripheralSetting activity = Robolectric.buildActivity(GamePeripheralSetting.class).setup().get();
        View leftTab = activity.findViewById(R.id.gamepad_switch_left);
        View rightTab = activity.findViewById(R.id.gamepad_switch_right);
        assertTrue(fragment(activity, "fragment_left").isVisible());
        // The right fragment is absent (null) rather than hidden until the right tab is first
        // clicked.
        assertNull(fragment(activity, "fragment_right"));
        assertTabs(activity, leftTab, rightTab);

        assertTrue(rightTab.performClick());
        // Runs the queued main-looper work so the tab click's fragment switch has taken effect
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity, "fragment_right").isVisible());
        // Switching hides the other fragment rather than removing it, so it can still be found by
        // its tag.
        assertTrue(fragment(activity, "fragment_left").isHidden());
        assertTabs(activity, rightTab, leftTab);

        assertTrue(leftTab.performClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment(activity, "fragment_left").isVisible());
        assertTrue(fragment(activity, "fragment_right").isHidden());
        assertTabs(activity, leftTab, rightTab);
    }

    @Test
    public void rightTabIsHiddenWithoutRightPadSupport() {
        ReflectionHelpers.setStaticField(MyApplication.class, "mSupportRightGamePad", false);
        GamePeripheralSetting activity = Robolectric.buildActivity(GamePeripheralSetting.class).setup().get();

        // The switch is INVISIBLE, not GONE, so it keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gamepad_switch).getVisibility());
        assertTrue(fragment(activity, "fragment_left").isVisible());
    }

    @Test
    public void displayCutoutInsetIsStored() {
        GamePeripheralSetting activity = Robolectric.buildActivity(GamePeripheralSetting.class).setup().get();
        // Robolectric's window has no cutout, so the insets a notched screen brings are
        // dispatched to the decor view here.
        DisplayCutout cutout = new DisplayCutout(Insets.of(42, 0, 0, 0), null, null, null, null);
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setDisplayCutout(cutout).build());

        assertEquals(42, activity.getSharedPreferences("bsgamepad", Context.MODE_PRIVATE)
                .getInt("display_cutout_height", 0));
    }

    @Test
    public void romWithoutServiceShowsNotSupportedDialog() {
        ShadowBsGamePadContextImpl.setServiceAvailable(false);
        GamePeripheralSetting activity = Robolectric.buildActivity(GamePeripheralSetting.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.rom_version_error), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.i_know),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // With the service missing, the overlay banner stays GONE even though it is visible on a
        // normal start.
        assertEquals(View.GONE, activity.findViewById(R.id.permission_dialog_view).getVisibility());
    }

    @Test
    public void overlayPermissionBannerOpensSettingsAndHides() {
        // With the overlay permission denied, setup shows the banner.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<GamePeripheralSetting> controller =
                Robolectric.buildActivity(GamePeripheralSetting.class).setup();
        GamePeripheralSetting activity = controller.get();
        View banner = activity.findViewById(R.id.permission_dialog_view);
        assertNull("no ROM dialog", ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, banner.getVisibility());

        activity.findViewById(R.id.open_permission).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The settings screen must be started with FLAG_ACTIVITY_NEW_TASK; the bitwise test checks
        // that flag alone and ignores any others set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        activity.findViewById(R.id.cancel_action).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        // A new intent asks again; Back closes the banner before the screen.
        controller.newIntent(new Intent(activity, GamePeripheralSetting.class));
        assertEquals(View.VISIBLE, banner.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(activity.isFinishing());

        // Back from the settings screen with the permission granted: the banner goes.
        controller.newIntent(new Intent(activity, GamePeripheralSetting.class));
        assertEquals(View.VISIBLE, banner.getVisibility());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
        // Once the permission is granted, a new intent no longer brings the banner back.
        controller.newIntent(new Intent(activity, GamePeripheralSetting.class));
        assertEquals(View.GONE, banner.getVisibility());

        // With the banner already gone, Back falls through to finishing the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnVersionTipShowsOaid() throws Exception {
        GamePeripheralSetting activity = Robolectric.buildActivity(GamePeripheralSetting.class).setup().get();
        View versionTip = fragment(activity, "fragment_left").getView().findViewById(R.id.version_tip);

        versionTip.performLongClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The expected message is "OAID:" followed by IdentifierManager's value for this activity.
        // It is computed the same way here, so the test does not depend on the value itself.
        assertEquals("OAID:" + IdentifierManager.getOAID(activity), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void keySampleButtonOpensTheGuide() {
        GamePeripheralSetting activity = Robolectric.buildActivity(GamePeripheralSetting.class).setup().get();

        activity.findViewById(R.id.btn_key_sample).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        // The guide opens with an intent naming WebViewActivity and carrying no extras.
        assertNull(started.getExtras());
    }

    /**
     * Looks a panel fragment up by the tag the activity gives it, returning null when that
     * fragment has not been added.
     */
    private static Fragment fragment(GamePeripheralSetting activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Drawables inflated from the same resource share one ConstantState. assertSame therefore
     * tells which background resource each tab carries without comparing pixels: the selected tab
     * must carry button_on and the other button_off.
     */
    private static void assertTabs(GamePeripheralSetting activity, View on, View off) {
        assertSame(activity.getDrawable(R.drawable.button_on).getConstantState(),
                on.getBackground().getConstantState());
        assertSame(activity.getDrawable(R.drawable.button_off).getConstantState(),
                off.getBackground().getConstantState());
    }
}
