/*
 * Robolectric tests of the firmware check, download and install flow on the settings screen. Each
 * test registers images on a local ConfigServer and connects the left pad through the UI with
 * connectPad. It then pumps the main looper with waitFor while the background download and DFU
 * threads work. setUp clears the GamepadManager, OTAManager and GlobalGatt singletons so no pad or
 * OTA state carries over between tests, grants the location and Bluetooth permissions, starts the
 * server and builds a pad at version 1.0.5, patch 3 and 90% battery with a DFU target attached.
 * connectPad stores the activity controller that panel, offer and tearDown rely on, and tearDown
 * destroys the activity before it stops the server.
 */
package com.mivarex.gamecontroller.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivarex.gamecontroller.GamePeripheralSetting;
import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.host.ConfigServer;
import com.mivarex.gamecontroller.host.GamePad;
import com.mivarex.gamecontroller.host.PadDfuTarget;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.dfu.image.BinInputStreamBee1;

import org.json.JSONObject;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * J7 firmware check and download, J8 firmware upgrade: a stand-in left pad (GamePad + PadDfuTarget)
 * connected through the main screen, the stand-in config/file server (ConfigServer).
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    /**
     * The server files images under app ids. The test asserts that the patch id is queried first,
     * with the pad's patch number as keywords, and the firmware id second, with the pad's version.
     */
    private static final String FIRMWARE_APP = "YOUR_FIRMWARE_APP_ID";
    private static final String PATCH_APP = "YOUR_PATCH_APP_ID";
    /**
     * The pad's advertised name. It is also the suffix of the bsgamepad preference keys that
     * remember a download.
     */
    private static final String PAD = "MIVAREX_H66L";

    private ConfigServer server;
    private ActivityController<GamePeripheralSetting> controller;
    private Application app;
    private GamePad pad;
    private PadDfuTarget dfu;

    @Before
    public void setUp() throws Exception {
        // The singletons are nulled by reflection so each test gets fresh managers; otherwise a
        // device or OTA state from an earlier test would still be held.
        ReflectionHelpers.setStaticField(GamepadManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(OTAManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(GlobalGatt.class, "sInstance", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        server = ConfigServer.start();
        // A battery of 90 is above the level below which no offer is shown; the low-battery test
        // lowers it to 40.
        pad = GamePad.left().setVersion("1.0.5").setPatchVersion(3).setBattery(90);
        dfu = PadDfuTarget.addTo(pad);
    }

    @After
    public void tearDown() {
        // try/finally stops the server even when tearing down the activity throws, so a failed
        // test does not leave it running.
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void newerFirmwareIsDownloadedAndOfferedOnceThePadsVersionIsRead() throws Exception {
        byte[] image = image(0x0106, 2000);
        server.addFile(FIRMWARE_APP, "1.0.6", PAD, "h66l_1.0.6.bin", image);
        // A higher version filed under the right pad's name must not be offered, because the
        // request names this pad.
        server.addFile(FIRMWARE_APP, "1.0.9", "MIVAREX_H66R", "h66r_1.0.9.bin", image(0x0109, 400));

        connectPad();
        AlertDialog offer = waitForOffer();

        // Patch check first (pad patch 3, nothing on the server), then the full image for this pad.
        List<ConfigServer.Request> requests = server.getRequests();
        // There are exactly two requests: the patch check that finds nothing, then the firmware
        // check.
        assertEquals(2, requests.size());
        assertEquals(PATCH_APP, requests.get(0).appId);
        assertEquals("3", requests.get(0).body.getString("keywords"));
        JSONObject body = requests.get(1).body;
        assertEquals(FIRMWARE_APP, requests.get(1).appId);
        assertEquals("1.0.5", body.getString("keywords"));
        assertEquals(1, body.getInt("cmpmethod"));
        assertEquals(PAD, body.getString("version"));

        // The image is written to the app cache under the server's file name, and the bsgamepad
        // preferences record its version and path, keyed by the pad name.
        File file = new File(app.getCacheDir(), "h66l_1.0.6.bin");
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
        SharedPreferences sp = app.getSharedPreferences("bsgamepad", 0);
        assertEquals("1.0.6", sp.getString("oat_new_version" + PAD, null));
        assertEquals(file.getPath(), sp.getString("oat_new_file" + PAD, null));

        assertEquals(View.VISIBLE, panel().findViewById(R.id.found_new_version).getVisibility());
        assertEquals(app.getString(R.string.upgrade_description, 2), shadowOf(offer).getMessage().toString());
    }

    @Test
    public void installSendsTheDownloadedImageToThePad() throws Exception {
        byte[] image = image(0x0106, 2000);
        server.addFile(FIRMWARE_APP, "1.0.6", "h66l_1.0.6.bin", image);
        connectPad();

        // Accepting the offer starts the install; idling lets the progress dialog appear before it
        // is fetched.
        waitForOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // A toast is the first visible sign that the DFU thread has finished.
        waitFor(() -> ShadowToast.getLatestToast() != null, "no toast after the upgrade");
        // The DFU thread closes its own stream before it reports success; nothing else keeps one.
        assertFalse(isOpen(new File(app.getCacheDir(), "h66l_1.0.6.bin").toPath().toRealPath()));

        assertEquals(app.getString(R.string.install_success), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // The progress dialog is dismissed and left at 100.
        assertEquals(100, progress.getProgress());
        // The target activated exactly the downloaded bytes, header included, and has left OTA
        // mode.
        assertArrayEquals(image, dfu.getActivatedImage());
        assertFalse(dfu.isInOtaMode());
    }

    @Test
    public void equalPatchDownloadsNothingAndAnAlreadyDownloadedVersionIsNotFetchedAgain() throws Exception {
        // The server's patch equals the pad's patch 3, so it is not newer and must not be
        // downloaded.
        server.addFile(PATCH_APP, "3", "h66l_patch3.bin", image(3, 400));
        server.addFile(FIRMWARE_APP, "1.0.6", "h66l_1.0.6.bin", image(0x0106, 2000));
        // The same version was downloaded before: the file on the phone is kept as it is.
        File earlier = new File(app.getCacheDir(), "earlier_1.0.6.bin");
        byte[] kept = image(0x0106, 3000);
        try (FileOutputStream out = new FileOutputStream(earlier)) {
            out.write(kept);
        }
        // commit writes synchronously, so the values exist before connectPad starts the check.
        app.getSharedPreferences("bsgamepad", 0).edit().putString("oat_new_version" + PAD, "1.0.6")
                .putString("oat_new_file" + PAD, earlier.getPath()).commit();

        connectPad();
        AlertDialog offer = waitForOffer();

        // Neither the patch nor a second copy of 1.0.6 is fetched. The device points at the
        // earlier file and has no patch path.
        assertFalse(new File(app.getCacheDir(), "h66l_patch3.bin").exists());
        assertFalse(new File(app.getCacheDir(), "h66l_1.0.6.bin").exists());
        assertArrayEquals(kept, Files.readAllBytes(earlier.toPath()));
        ExtendedBluetoothDevice device = GamepadManager.getInstance().getLeftDevice();
        assertEquals(earlier.getPath(), device.upgradeFilePath);
        assertNull(device.patchUpgradeFilePath);
        assertEquals(app.getString(R.string.upgrade_description, 3), shadowOf(offer).getMessage().toString());
    }

    @Test
    public void newerPatchIsTakenInsteadOfTheFullImage() throws Exception {
        byte[] patch = image(4, 800);
        // Patch 4 is newer than the pad's 3, so it is downloaded and the firmware request is never
        // sent, which leaves one request in total.
        server.addFile(PATCH_APP, "4", "h66l_patch4.bin", patch);
        server.addFile(FIRMWARE_APP, "1.0.6", "h66l_1.0.6.bin", image(0x0106, 2000));

        connectPad();
        waitForOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null, "no toast after the upgrade");

        assertEquals(1, server.getRequests().size());
        ExtendedBluetoothDevice device = GamepadManager.getInstance().getLeftDevice();
        assertEquals("4", device.newVersion);
        // Only the patch path is set on the device, and it is also remembered under the
        // oat_patch_file key.
        assertNull(device.upgradeFilePath);
        File file = new File(app.getCacheDir(), "h66l_patch4.bin");
        assertEquals(file.getPath(), device.patchUpgradeFilePath);
        assertEquals(file.getPath(), app.getSharedPreferences("bsgamepad", 0).getString("oat_patch_file" + PAD, null));
        assertEquals(app.getString(R.string.install_success), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(patch, dfu.getActivatedImage());
    }

    @Test
    public void lowBatteryGetsTheLowBatteryDialogInsteadOfTheOffer() throws Exception {
        pad.setBattery(40);
        server.addFile(FIRMWARE_APP, "1.0.6", "h66l_1.0.6.bin", image(0x0106, 2000));
        connectPad();
        // No dialog should appear, so the test waits for the check to set newVersion instead; the
        // extra second of idling gives a late offer the chance to show.
        waitFor(() -> GamepadManager.getInstance().getLeftDevice().newVersion != null, "no new version");
        idle();
        assertNull("no offer below 50", offer());

        // Back on the screen the panel shows the link; tapping it explains the battery is too low.
        controller.pause().resume();
        View link = panel().findViewById(R.id.found_new_version);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.low_battery_dialog_message), shadowOf(dialog).getMessage().toString());
        assertNull(dfu.getActivatedImage());
    }

    @Test
    public void transferThePadRejectsOrCannotStartEndsInTheErrorToast() throws Exception {
        server.addFile(FIRMWARE_APP, "1.0.6", "h66l_1.0.6.bin", image(0x0106, 2000));
        // The target refuses the image. All 12 + 2000 bytes arrive, but nothing is activated and
        // the pad leaves OTA mode.
        dfu.rejectImages(true);
        connectPad();

        waitForOffer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null, "no toast after the rejected upgrade");
        assertEquals(app.getString(R.string.install_error_tips), ShadowToast.getTextOfLatestToast());
        assertEquals(12 + 2000, dfu.getReceivedImage().length);
        assertNull(dfu.getActivatedImage());
        assertFalse(dfu.isInOtaMode());

        // Retried from the panel's link on a pad without the OTA device info: the DFU cannot start.
        ShadowToast.reset();
        // Without the DEVICE_INFO characteristic on the OTA service, the DFU fails before any
        // transfer.
        pad.removeCharacteristic(GamePad.OTA_SERVICE, PadDfuTarget.DEVICE_INFO);
        panel().findViewById(R.id.found_new_version).performClick();
        // Here the offer is expected right after the link click, without waiting.
        offer().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null, "no toast after the failed start");
        assertEquals(app.getString(R.string.install_error_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
        assertNull(dfu.getActivatedImage());
    }

    @Test
    public void padUnpairedWhileTheOfferIsOnItsWayGetsNoOfferAndNoCrash() throws Exception {
        server.addFile(FIRMWARE_APP, "1.0.6", "h66l_1.0.6.bin", image(0x0106, 2000));
        List<Thread> checks = new ArrayList<>();
        // The server holds the check until the pad has been unpaired; its broadcasts stay queued.
        synchronized (server) {
            connectPad();
            // The download threads are collected while they are held, so they can be joined once
            // the lock is released.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof BsGamePadDownloadThread) {
                    checks.add(thread);
                }
            }
            panel().findViewById(R.id.disconnect).performClick();
            // Main-looper tasks run one at a time until the unbond completes.
            while (pad.getBondState() != BluetoothDevice.BOND_NONE) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertFalse(checks.isEmpty());
        for (Thread check : checks) {
            // Each thread is joined for at most 20 s, then idling delivers whatever they queued
            // for the main thread.
            check.join(20000);
        }
        idle();

        // The late result must produce no offer, and the panel must read unconnected.
        assertNull(offer());
        assertEquals(app.getString(R.string.unconnected),
                ((TextView) panel().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void bee1SizeFieldIsAnUnsignedCountOfWords() throws Exception {
        byte[] header = new byte[12];
        // The size field is the little-endian short at offset 8, so byte 9 = 0x84 gives 0x8400.
        // Read as a signed short that would be -31744; unsigned it is 0x8400 words, or 0x21000
        // bytes.
        header[9] = (byte) 0x84; // 0x8400 words, little-endian
        BinInputStreamBee1 image = new BinInputStreamBee1(new ByteArrayInputStream(header));
        assertEquals(0x8400, image.getImageSize());
        assertEquals(0x8400 * 4, image.remainSizeInBytes());
    }

    /** The user's way: connect on the left panel, pick the pad in the chooser; it bonds and is read. */
    private void connectPad() {
        // The adapter is enabled and the pad switched on before the activity exists, so the
        // chooser's scan can find the pad.
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        pad.switchOn();
        // The controller is kept so that panel() and tearDown can reach the activity.
        controller = Robolectric.buildActivity(GamePeripheralSetting.class).setup();
        panel().findViewById(R.id.connect).performClick();
        idle();
        // The chooser is the latest dialog shown, and its first row must be this pad.
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = chooser.getListView();
        // getView builds the row the way the list itself would, so the click below sees a real
        // row.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(PAD, ((TextView) row.findViewById(R.id.device)).getText().toString());
        rows.performItemClick(row, 0, 0);
        idle();
        // The title shows the pad name only after it has bonded and been read.
        assertEquals(PAD, ((TextView) panel().findViewById(R.id.title)).getText().toString());
    }

    /** The "new firmware for the left gamepad" dialog on screen, or null. */
    private AlertDialog offer() {
        // Several AlertDialogs may have been shown over a test, so the offer is picked out by its
        // title, among those still showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog instanceof AlertDialog && app.getString(R.string.found_new_version_l)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private AlertDialog waitForOffer() {
        waitFor(() -> offer() != null, "no upgrade offer");
        return offer();
    }

    private View panel() {
        // The left panel is the fragment tagged fragment_left in the activity's support fragment
        // manager.
        return controller.get().getSupportFragmentManager().findFragmentByTag("fragment_left").getView();
    }

    private static void idle() {
        // One second of looper time also runs delayed tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper in small steps while the download and DFU threads work (≤ 20 s). */
    private static void waitFor(BooleanSupplier done, String failure) {
        // The deadline uses wall-clock time because the work runs on real threads. Each pass
        // advances the looper by 10 ms and sleeps 1 ms of real time.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail(failure);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A BEE1 image: 12-byte header (flash address, id, version, crc, size / 4, flags), payload. */
    private static byte[] image(int version, int payloadBytes) {
        byte[] image = new byte[12 + payloadBytes];
        // For example, image(0x0106, 2000) is 2012 bytes with 500 in the size field; bytes 10 and
        // 11 stay zero.
        ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0x0800).putShort((short) 0x2793)
                .putShort((short) version).putShort((short) 0).putShort((short) (payloadBytes / 4));
        for (int i = 12; i < image.length; i++) {
            // The payload depends on both the index and the version, so images of different
            // versions differ and an array comparison catches a mixed-up file.
            image[i] = (byte) (i * 31 + version);
        }
        return image;
    }

    /** Whether this process holds a file descriptor on the file (Linux: /proc/self/fd). */
    private static boolean isOpen(Path file) {
        // Each entry is a symlink to what its descriptor refers to. A descriptor closed between
        // listing and reading, such as the one used by the listing itself, makes readSymbolicLink
        // fail and counts as not open.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.anyMatch(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(file);
                } catch (IOException closed) {
                    return false;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
