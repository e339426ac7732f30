/*
 * Drives the full connect path for the left pad. Location permissions are granted and Bluetooth
 * starts off. Tapping the left panel's connect button turns the adapter on and opens a chooser
 * listing the one pad heard. Tapping that row leaves the panel showing the pad's name, version
 * label and battery picture. The controller field keeps the activity so the teardown can run its
 * pause, stop and destroy callbacks after the test.
 */
package com.mivarex.gamecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.gamecontroller.host.GamePad;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConnectPadTest {
    /**
     * Null until the test builds the screen; closeScreen skips the teardown in that case.
     */
    private ActivityController<GamePeripheralSetting> controller;

    @After
    public void closeScreen() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void leftPadChosenFromScanIsBondedConnectedAndShownOnLeftPanel() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Starting from STATE_OFF lets the test prove that the connect button enables the adapter.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        // The pad reports version text 1.0.5, patch 7 and battery 95, which become the "1.0.57"
        // label and the ic_power_04 picture asserted at the end.
        GamePad.left().setVersion("1.0.5").setPatchVersion(7).setBattery(95).switchOn();

        controller = Robolectric.buildActivity(GamePeripheralSetting.class).setup();
        View panel = controller.get().getSupportFragmentManager().findFragmentByTag("fragment_left").getView();
        panel.findViewById(R.id.connect).performClick();
        idle();
        assertTrue(adapter.isEnabled());

        // The chooser lists the pad the scan heard; the user taps it.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = chooser.getListView();
        assertNotNull("no device chooser", rows);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("MIVAREX_H66L", ((TextView) row.findViewById(R.id.device)).getText().toString());
        rows.performItemClick(row, 0, 0);
        idle();

        // Bonded, HID-connected and read over GATT: name, version + last patch digit, battery 95.
        assertEquals("MIVAREX_H66L", ((TextView) panel.findViewById(R.id.title)).getText().toString());
        assertEquals("1.0.57", ((TextView) panel.findViewById(R.id.version_name)).getText().toString());
        ImageView battery = (ImageView) panel.findViewById(R.id.battery_img);
        assertEquals(R.drawable.ic_power_04, shadowOf(battery.getDrawable()).getCreatedFromResId());
    }

    /**
     * Runs main-looper tasks due within the next second, so posted and delayed work from the scan,
     * chooser and connection steps completes before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
