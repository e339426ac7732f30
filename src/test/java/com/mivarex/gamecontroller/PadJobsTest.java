/*
 * Drives the left and right panels against GamePad host objects through disconnect, stick
 * calibration, key and stick display, and the stored V1/V2 layout. It also covers the chooser's
 * ordering and filtering and the battery and version labels. Each test switches pads on and opens
 * a panel, then runs connect, which taps the connect button, picks a chooser row and lets the main
 * looper finish the bond, HID and GATT steps. Pad events such as keyDown or moveStick are checked
 * right away on the panel's views, while dialog and toast outcomes need idle to let delayed work
 * run.
 */
package com.mivarex.gamecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.gamecontroller.bluetooth.ExtendedBluetoothDevice;
import com.mivarex.gamecontroller.bluetooth.GamepadManager;
import com.mivarex.gamecontroller.host.GamePad;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The pad jobs of the main screen with the stand-in pads: disconnect (J5), stick calibration
 * (J6), key and stick test (J9), and the chooser, battery and version rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PadJobsTest {
    /**
     * Holds the test's activity: openLeftPanel replaces it, openRightPanel reuses it, and
     * closeScreen tears it down after each test.
     */
    private ActivityController<GamePeripheralSetting> controller;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshManager() {
        // GamepadManager is a singleton; a screen that was never destroyed leaves its devices.
        ReflectionHelpers.setStaticField(GamepadManager.class, "INSTANCE", null);
        // Grants both location permissions before any screen is built, since each connect flow
        // here begins with the scan that fills the chooser.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ---- J5 ----

    @Test
    public void disconnectButtonUnpairsThePadAndPanelShowsUnconnected() {
        GamePad pad = GamePad.left().switchOn();
        View panel = openLeftPanel();
        connect(panel, 0);
        assertEquals("MIVAREX_H66L", text(panel, R.id.title));

        panel.findViewById(R.id.disconnect).performClick();
        idle();

        // Disconnect both unbonds the pad (BOND_NONE) and drops its connection. The panel then
        // returns to its start state: unconnected title, hidden version, connect button back,
        // calibration disabled and the disconnected battery picture.
        assertEquals(BluetoothDevice.BOND_NONE, pad.getBondState());
        assertFalse(pad.isConnected());
        assertEquals(app.getString(R.string.unconnected), text(panel, R.id.title));
        assertEquals(View.GONE, panel.findViewById(R.id.version_name).getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.connect).getVisibility());
        assertFalse(panel.findViewById(R.id.gamepad_calibration).isEnabled());
        assertEquals(R.drawable.ic_power_disconnected, imageRes(panel, R.id.battery_img));
    }

    // ---- J6 ----

    @Test
    public void calibrationWritesToThePadAndToastsCompletion() {
        GamePad.left().switchOn();
        View panel = openLeftPanel();
        connect(panel, 0);

        panel.findViewById(R.id.gamepad_calibration).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.gamepad_calibration), shadowOf(dialog).getTitle().toString());
        // The description is formatted with the number 30, and the dialog cannot be cancelled
        // while the pad works.
        assertEquals(app.getString(R.string.gamepad_calibration_description, 30),
                shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // One second of looper time lets the pad answer, which closes the dialog and toasts
        // completion.
        idle();

        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.calibration_completed), ShadowToast.getTextOfLatestToast());
        // The 32 s watchdog was called off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // Forty more seconds pass the 32 s mark; a count of one means only the completion toast
        // was ever shown.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void calibrationIsRefusedOnLowBatteryAndOnPadsWithoutTheService() {
        // Battery 49 trips the low-battery refusal asserted below. Removing SHARK_SERVICE prepares
        // the second refusal, which appears once the battery reaches 50.
        GamePad pad = GamePad.left().setBattery(49).switchOn();
        pad.removeService(GamePad.SHARK_SERVICE);
        View panel = openLeftPanel();
        connect(panel, 0);

        panel.findViewById(R.id.gamepad_calibration).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.low_battery_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.low_battery_calibration_dialog_message),
                shadowOf(dialog).getMessage().toString());

        // Charged to 50 and read again (the tab re-reads the battery): the pad lacks e0ff.
        pad.setBattery(50);
        controller.get().findViewById(R.id.gamepad_switch_left).performClick();
        idle();
        panel.findViewById(R.id.gamepad_calibration).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.handle_upgrade_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.handle_upgrade_msg), shadowOf(dialog).getMessage().toString());
        assertEquals(app.getString(R.string.i_know), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void calibrationFailuresAreToasted() {
        GamePad pad = GamePad.left().switchOn();
        View panel = openLeftPanel();
        connect(panel, 0);
        View calibrate = panel.findViewById(R.id.gamepad_calibration);

        // Each answer is set before its click. An answer of 0x02 ends in the timeout toast and
        // CALIBRATION_DISCONNECT in the Bluetooth error toast, each after one second of looper
        // time.
        pad.setCalibrationAnswer(0x02);
        calibrate.performClick();
        idle();
        assertEquals(app.getString(R.string.calibration_timeout), ShadowToast.getTextOfLatestToast());

        pad.setCalibrationAnswer(GamePad.CALIBRATION_DISCONNECT);
        calibrate.performClick();
        idle();
        assertEquals(app.getString(R.string.bluetooth_error), ShadowToast.getTextOfLatestToast());

        pad.setCalibrationAnswer(GamePad.CALIBRATION_SILENT);
        calibrate.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no answer, at 31 s the dialog is still up and the toast count still holds only the
        // two earlier failures. The next second reaches 32 s, which closes the dialog and adds the
        // no-response toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(dialog.isShowing());
        assertEquals(2, ShadowToast.shownToastCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.handle_no_response), ShadowToast.getTextOfLatestToast());
    }

    // ---- J9 ----

    @Test
    public void leftPadKeysAndStickLightTheLeftPanel() {
        GamePad pad = GamePad.left().switchOn();
        View panel = openLeftPanel();
        connect(panel, 0);

        // Key state is asserted right after keyDown with no looper idle. A lights both a1 and a2,
        // and L2 lights lb and lb2, while the unrelated keys stay INVISIBLE.
        pad.keyDown(KeyEvent.KEYCODE_BUTTON_A);
        pad.keyDown(KeyEvent.KEYCODE_BUTTON_L2);
        assertVisibility(panel, View.VISIBLE, R.id.button_a1, R.id.button_a2, R.id.button_lb, R.id.button_lb2);
        assertVisibility(panel, View.INVISIBLE, R.id.button_b, R.id.button_lt, R.id.button_x1);
        pad.keyUp(KeyEvent.KEYCODE_BUTTON_A);
        pad.keyUp(KeyEvent.KEYCODE_BUTTON_L2);
        assertVisibility(panel, View.INVISIBLE, R.id.button_a1, R.id.button_a2, R.id.button_lb, R.id.button_lb2);

        View rocker = panel.findViewById(R.id.button_rocker);
        // Full deflection (1, -1) moves the rocker by 30 on each axis, with Y keeping its sign,
        // and switches it to the lit background.
        pad.moveStick(1f, -1f);
        assertEquals(30f, rocker.getTranslationX(), 0.01f);
        assertEquals(-30f, rocker.getTranslationY(), 0.01f);
        assertEquals(R.drawable.button_rocker_light, shadowOf(rocker.getBackground()).getCreatedFromResId());
        // Inside the dead zone (the axis flat) the stick is at rest.
        pad.moveStick(0.05f, 0f);
        assertEquals(0f, rocker.getTranslationX(), 0.01f);
        assertEquals(R.drawable.button_rocker, shadowOf(rocker.getBackground()).getCreatedFromResId());
    }

    @Test
    public void rightPadKeysAndMouseStickLightTheRightPanel() {
        GamePad pad = GamePad.right().switchOn();
        View panel = openRightPanel();
        // Only the right pad is on, so row 0 is the right pad.
        connect(panel, 0);
        assertEquals("MIVAREX_H66R", text(panel, R.id.title));

        // On the right pad, R1 lights rt and X lights x1 and x2, while a1 and rb stay INVISIBLE.
        pad.keyDown(KeyEvent.KEYCODE_BUTTON_R1);
        pad.keyDown(KeyEvent.KEYCODE_BUTTON_X);
        assertVisibility(panel, View.VISIBLE, R.id.button_rt, R.id.button_x1, R.id.button_x2);
        assertVisibility(panel, View.INVISIBLE, R.id.button_a1, R.id.button_rb);
        pad.keyUp(KeyEvent.KEYCODE_BUTTON_R1);
        pad.keyUp(KeyEvent.KEYCODE_BUTTON_X);
        assertVisibility(panel, View.INVISIBLE, R.id.button_rt, R.id.button_x1, R.id.button_x2);

        View rocker = panel.findViewById(R.id.button_rocker);
        // On the right panel, (500, 250) shows the rocker at X 117 with Y left at 0, and (0, 0)
        // hides it as GONE.
        pad.moveStick(500f, 250f);
        assertEquals(View.VISIBLE, rocker.getVisibility());
        assertEquals(117f, rocker.getTranslationX(), 0.01f);
        assertEquals(0f, rocker.getTranslationY(), 0.01f);
        pad.moveStick(0f, 0f);
        assertEquals(View.GONE, rocker.getVisibility());
    }

    @Test
    public void storedV1LeftPadGivesTheV1KeyPictures() {
        // commit writes synchronously, so the stored 4 is in place before the panel inflates; with
        // it, the layout has button_lt and lacks button_x1.
        app.getSharedPreferences("bsgamepad", Context.MODE_PRIVATE).edit().putInt("left_version", 4).commit();
        GamePad pad = GamePad.left().switchOn();
        View panel = openLeftPanel();
        assertNotNull(panel.findViewById(R.id.button_lt));
        assertNull("V2 keys in the V1 layout", panel.findViewById(R.id.button_x1));

        // A V2 pad swaps the layout and is remembered.
        connect(panel, 0);
        assertNotNull(panel.findViewById(R.id.button_x1));
        assertEquals(8, app.getSharedPreferences("bsgamepad", Context.MODE_PRIVATE).getInt("left_version", 0));

        // No V1 pad gets through the GATT name check (notes J44), so the screen's hand-off to the
        // panel gives it one: its A key lights LT.
        ExtendedBluetoothDevice v1 = new ExtendedBluetoothDevice(pad.getDevice(), -1);
        v1.setDeviceName("MIVAREX_H66");
        // Handing the panel a device whose name lacks the L suffix switches it back to the layout
        // without button_x1. The same A key then lights lt instead of a1.
        leftFragment().setExtendedBluetoothDevice(v1);
        assertNull(panel.findViewById(R.id.button_x1));
        pad.keyDown(KeyEvent.KEYCODE_BUTTON_A);
        assertVisibility(panel, View.VISIBLE, R.id.button_lt);
        assertVisibility(panel, View.INVISIBLE, R.id.button_a1);
        pad.keyUp(KeyEvent.KEYCODE_BUTTON_A);
        assertVisibility(panel, View.INVISIBLE, R.id.button_lt);
    }

    // ---- rules ----

    @Test
    public void chooserListsLeftPadsBeforeRightOnesAndDropsRightWithoutSupport() {
        // Three pads are on: the right pad first, the standard left pad, and a left pad renamed
        // with its own address. The chooser shows two rows, left before right despite the
        // switch-on order, and the renamed pad is not listed.
        GamePad.right().switchOn();
        GamePad.left().switchOn();
        GamePad.left().setName("MIVAREX_K10").setAddress("F0:66:00:00:03:4B").switchOn();
        View panel = openLeftPanel();

        panel.findViewById(R.id.connect).performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        assertEquals("MIVAREX_H66L", rowName(chooser.getListView(), 0));
        assertEquals("MIVAREX_H66R", rowName(chooser.getListView(), 1));
        // The positive button closes the chooser, so the next connect click opens a fresh one.
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(chooser.isShowing());

        ReflectionHelpers.setStaticField(MyApplication.class, "mSupportRightGamePad", false);
        panel.findViewById(R.id.connect).performClick();
        idle();
        chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        assertEquals("MIVAREX_H66L", rowName(chooser.getListView(), 0));
    }

    @Test
    public void panelsShowBatteryStepsAndVersionWithLastPatchDigit() {
        // Left pad: version 1.0.5, patch 12, battery 20; right pad: empty version with the same
        // patch. After connecting, the left label is the version text plus the last digit of 12,
        // giving "1.0.52", and battery 20 gives ic_power_05.
        GamePad left = GamePad.left().setVersion("1.0.5").setPatchVersion(12).setBattery(20).switchOn();
        GamePad.right().setVersion("").setPatchVersion(12).switchOn();
        View panel = openLeftPanel();
        assertEquals(View.GONE, panel.findViewById(R.id.version_name).getVisibility());
        connect(panel, 0);
        assertEquals("1.0.52", text(panel, R.id.version_name));
        assertEquals(R.drawable.ic_power_05, imageRes(panel, R.id.battery_img));

        // Expected pictures by battery value: 21 and 50 give ic_power_01, 70 gives 02, 90 gives 03
        // and 91 gives 04. With 20 giving 05, the picture changes between 20 and 21 and again
        // between 90 and 91.
        int[][] steps = {{21, R.drawable.ic_power_01}, {50, R.drawable.ic_power_01}, {70, R.drawable.ic_power_02},
                {90, R.drawable.ic_power_03}, {91, R.drawable.ic_power_04}};
        for (int[] step : steps) {
            left.setBattery(step[0]);
            // Tapping the already selected left tab makes the panel read the battery again; idle
            // lets that read finish before the check.
            controller.get().findViewById(R.id.gamepad_switch_left).performClick();
            idle();
            assertEquals("battery " + step[0], step[1], imageRes(panel, R.id.battery_img));
        }

        // A pad without a version shows no version text, patch digit or not.
        View right = openRightPanel();
        connect(right, 0);
        assertEquals("MIVAREX_H66R", text(right, R.id.title));
        assertEquals("", text(right, R.id.version_name));
    }

    // ---- driving the app ----

    private View openLeftPanel() {
        // Always builds a new activity and overwrites controller; each test calls it at most once.
        controller = Robolectric.buildActivity(GamePeripheralSetting.class).setup();
        return leftFragment().getView();
    }

    /**
     * Builds the activity only when none exists yet. It then taps the right tab and idles so the
     * right fragment exists before it is looked up by tag.
     */
    private View openRightPanel() {
        if (controller == null) {
            controller = Robolectric.buildActivity(GamePeripheralSetting.class).setup();
        }
        controller.get().findViewById(R.id.gamepad_switch_right).performClick();
        idle();
        return controller.get().getSupportFragmentManager().findFragmentByTag("fragment_right").getView();
    }

    /**
     * Returns the left panel's fragment typed as GamepadSettingFragment, which the V1 test uses to
     * hand the panel a device directly.
     */
    private GamepadSettingFragment leftFragment() {
        return (GamepadSettingFragment) controller.get().getSupportFragmentManager().findFragmentByTag("fragment_left");
    }

    /** The panel's connect button, then the chooser's row: bond, HID and the GATT reads. */
    private void connect(View panel, int row) {
        // The first idle lets the scan fill the chooser, so the latest dialog is that chooser.
        panel.findViewById(R.id.connect).performClick();
        idle();
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The row view is built from the chooser's own adapter, and row serves as the click
        // position.
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, 0);
        idle();
    }

    private static String rowName(ListView rows, int row) {
        return text(rows.getAdapter().getView(row, null, rows), R.id.device);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the ImageView's current drawable was inflated from, read through its
     * shadow, for comparison with R.drawable ids.
     */
    private static int imageRes(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Uses the view's resource entry name as the message, so a failure names the offending view.
     */
    private static void assertVisibility(View root, int visibility, int... ids) {
        for (int id : ids) {
            assertEquals(root.getResources().getResourceEntryName(id), visibility,
                    root.findViewById(id).getVisibility());
        }
    }

    /**
     * Advances the main looper by one second: long enough for the connection steps and calibration
     * answers used here, but short of the 32 s calibration limit.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
