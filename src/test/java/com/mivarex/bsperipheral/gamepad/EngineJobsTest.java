/*
 * Robolectric tests that drive the key-mapping engine through the application's start, the ROM
 * service recorder, simulated gamepads and a local config server. Each test takes the engine
 * singleton built during app start, then triggers something: an app load, a pad connect, a battery
 * change, a broadcast or the download job. It then advances the main looper with idle() so that
 * queued handler messages run before the assertions. The ROM service keeps every call it receives
 * as a string, so assertions compare whole call sequences or just the newest entry. Static
 * singletons are cleared before the class and after each test, so the next application start
 * rebuilds them.
 */
package com.mivarex.bsperipheral.gamepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Point;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.mivarex.bsperipheral.gamepad.forpubgmhd.GamePadSettingsWindowManager;
import com.mivarex.bsperipheral.gamepad.reflectClass.BsGamePadManager;
import com.mivarex.gamecontroller.KeyTestActivity;
import com.mivarex.gamecontroller.MyApplication;
import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.host.BsGamePadService;
import com.mivarex.gamecontroller.host.ConfigServer;
import com.mivarex.gamecontroller.host.GamePad;
import com.mivarex.gamecontroller.host.HidHostProfile;
import com.mivarex.gamecontroller.host.PadEngineServices;
import com.mivarex.gamecontroller.host.ShadowBsGamePadContextImpl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The key-mapping engine's jobs as the app starts and drives it, with the stand-in "bsgamepad"
 * ROM service, the stand-in gamepads and the stand-in config server.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {
    /**
     * Robolectric's application for the running test; the engine's shared preferences and key-map
     * files live under it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The ROM service recorder, which keeps the calls it receives in order and tracks whether a
     * key map is loaded; most assertions read it.
     */
    private final BsGamePadService rom = BsGamePadService.get();

    /**
     * The engine, the ROM-service front and the stand-in service outlive a test in this JVM, but the
     * app's start must build them for its own test: dropped before the first start (@BeforeClass
     * runs before it) and after each test.
     */
    @BeforeClass
    public static void dropEarlierEngine() {
        dropEngine();
    }

    @After
    public void dropThisEngine() {
        dropEngine();
    }

    /**
     * Clears the context shadow and both static singleton fields by reflection; without this,
     * getInstance would return an engine bound to an earlier test's application.
     */
    private static void dropEngine() {
        ShadowBsGamePadContextImpl.reset();
        ReflectionHelpers.setStaticField(BsGamePadControlManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(BsGamePadManager.class, "mInstance", null);
    }

    /** J1: the app's start builds the engine and schedules the weekly key-map download. */
    @Test
    public void appStartBuildsTheEngine() {
        assertTrue(MyApplication.supportRightGamePad());
        BsGamePadControlManager engine = BsGamePadControlManager.getInstance();
        // assertSame demands the very Application instance, so an engine built with a wrapped or
        // activity context fails here.
        assertSame(app, ReflectionHelpers.getField(engine, "mContext"));
        // Each listed part is read by reflection and must be non-null after startup; the part's
        // name is the failure message, so a missing part is named in the report.
        for (String part : new String[] {"mMapper", "mKeyMapView", "mKeyMapFloatView",
                "mGamePadSettingsWindowManager", "mBluetoothManager", "mDeviceManager"}) {
            assertNotNull(part, ReflectionHelpers.getField(engine, part));
        }
        // The stored screen key is built from the real display size, so a 1080×2340 display gives
        // "W1080H2340", the same form as the key-map files' root element.
        Point size = new Point();
        app.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
        assertEquals("W" + size.x + "H" + size.y,
                app.getSharedPreferences("bsgamepad", 0).getString("screen_size", null));

        // Job id 1 is the weekly download; the download test passes the same id in its
        // JobParameters.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(BsGamePadKeyMapDownloadJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // Seven days is 604800000 ms, and any network type is allowed.
        assertEquals(TimeUnit.DAYS.toMillis(7), job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    /** J13: the key-test screen has "keytest" loaded while it is shown; a spot follows the finger. */
    @Test
    public void keyTestScreenLoadsKeytestWhileShownAndItsSpotFollowsTouches() {
        // A pad must be connected before the screen opens; with no pad, loading an app puts
        // nothing in the ROM service, as the next test shows.
        connect(GamePad.left());
        ActivityController<KeyTestActivity> screen = Robolectric.buildActivity(KeyTestActivity.class).setup();
        idle();
        assertTrue(rom.isKeyMapLoaded());
        // last() checks only the newest call, so any earlier calls made while the screen opened
        // don't matter.
        assertEquals("loadKeyMap(false, false)", last(rom.getCalls()));

        View spot = screen.get().findViewById(R.id.spot);
        // A zero width would mean layout had not run, and the centring checks below would prove
        // nothing.
        assertTrue(spot.getWidth() > 0);
        touch(screen.get(), MotionEvent.ACTION_DOWN, 100, 200);
        assertEquals(View.VISIBLE, spot.getVisibility());
        // The spot is centred on the finger: for a 40-px spot touched at x=100 the translation is
        // 100 - 20 = 80; the 0.5 delta absorbs integer halving of odd sizes.
        assertEquals(100 - spot.getWidth() / 2, spot.getTranslationX(), 0.5f);
        assertEquals(200 - spot.getHeight() / 2, spot.getTranslationY(), 0.5f);
        touch(screen.get(), MotionEvent.ACTION_MOVE, 300, 150);
        assertEquals(300 - spot.getWidth() / 2, spot.getTranslationX(), 0.5f);
        assertEquals(150 - spot.getHeight() / 2, spot.getTranslationY(), 0.5f);
        touch(screen.get(), MotionEvent.ACTION_UP, 300, 150);
        // Lifting the finger hides the spot with GONE rather than INVISIBLE.
        assertEquals(View.GONE, spot.getVisibility());

        // Pausing alone is enough to unload; the activity is not destroyed first.
        screen.pause();
        idle();
        assertFalse(rom.isKeyMapLoaded());
        assertEquals("unloadKeyMap(false)", last(rom.getCalls()));
    }

    /**
     * J16: while an app is loaded, each pad connect or disconnect (input devices, message 1) pushes
     * the app's current key map to the ROM service: built-in defaults, the downloaded file, or the
     * user's file; with no pad left it is unloaded.
     */
    @Test
    public void keyMapOfTheLoadedAppFollowsThePadsIntoTheRomService() throws Exception {
        BsGamePadControlManager engine = BsGamePadControlManager.getInstance();
        // Loading an app while no pad is connected leaves the ROM service without a key map.
        engine.loadApp("keytest");
        idle();
        assertFalse(rom.isKeyMapLoaded());

        // The first pad's connect (message 1) pushes the built-in defaults: seven keys, all for
        // product 258.
        GamePad left = connect(GamePad.left());
        assertTrue(rom.isKeyMapLoaded());
        assertEquals(Arrays.asList("258:104", "258:102", "258:100", "258:99", "258:97", "258:96", "258:-3"),
                rom.getKeys());
        // Default entries carry x, y and radius, such as 300.0,700.0,200.0.
        assertTrue(rom.getKeyMaps().contains("{5}@300.0,400.0,0.0"));
        assertTrue(rom.getKeyMaps().contains("{6}@300.0,700.0,200.0"));
        assertEquals("loadKeyMap(false, false)", last(rom.getCalls()));

        // The file is written before the second pad connects, so that connect's reload reads it.
        write(Constant.GAMEPAD_KEYMAP_FILE, KeyMapperTest.DOWNLOADED);
        GamePad right = connect(GamePad.right());
        // The whole load, starting at its unload. Rotations come from rotation="0-270": the first
        // value goes to 258, the second to 259. Then come the keys, then the mouse keys and
        // sensitivity from the adv entry. Then each map with its mode: the two-key "258:96+258:97"
        // entry gets mode 1, the single key gets mode 0. The load call comes last.
        assertEquals(Arrays.asList(
                "unloadKeyMap(false)",
                "setDeviceRotation(258, 0)", "setDeviceRotation(259, 270)",
                "addKey(258, 97)", "addKey(258, 96)", "addKey(258, -3)",
                "setMouseKey(259, 103, 2)", "setMouseKey(258, 104, 3)",
                "setMouseSensitivity(259, -4, 1.5, 2.0)",
                "addKeyMap({0, 1}, 300.0, 400.0, 0.0, 0)", "addKeyMap({0, 1}, 500.0, 400.0, 0.0, 0)",
                "setMode({0, 1}, 1)",
                "addKeyMap({2}, 300.0, 700.0, 200.0, 0)", "setMode({2}, 0)",
                "loadKey()", "loadKeyMap(false, true)"), lastLoad());

        // The user's file (no mouse setting in it) wins from the next load on, here an app switch.
        write(Constant.GAMEPAD_USER_KEYMAP_FILE, KeyMapperTest.USER);
        // An app switch reloads from the files, so the user file written just above now applies.
        engine.loadApp("keytest");
        idle();
        // The user's rotation "270-0" swaps the two device rotations. The mouse calls match the
        // previous load, because the user file has no mouse setting and that part falls back on
        // the downloaded file.
        assertEquals(Arrays.asList(
                "unloadKeyMap(false)",
                "setDeviceRotation(258, 270)", "setDeviceRotation(259, 0)",
                "addKey(259, 99)",
                "setMouseKey(259, 103, 2)", "setMouseKey(258, 104, 3)",
                "setMouseSensitivity(259, -4, 1.5, 2.0)",
                "addKeyMap({0}, 800.0, 200.0, 0.0, 0)", "setMode({0}, 0)",
                "loadKey()", "loadKeyMap(false, true)"), lastLoad());

        // With one pad left, the reload again has seven keys and the same load flags as after the
        // first connect.
        right.getDevice().removeBond();
        idle();
        assertTrue(rom.isKeyMapLoaded());
        assertEquals(7, rom.getKeys().size());
        assertEquals("loadKeyMap(false, false)", last(rom.getCalls()));
        // Once the last pad is gone, the key map is unloaded.
        left.getDevice().removeBond();
        idle();
        assertFalse(rom.isKeyMapLoaded());
        assertEquals("unloadKeyMap(false)", last(rom.getCalls()));
    }

    /** J22: each pad's battery reaches the engine (message 2); a level below 20 is told by a toast. */
    @Test
    public void padBatteriesReachTheEngineAndLowOnesAreTold() {
        BsGamePadControlManager engine = BsGamePadControlManager.getInstance();
        // Levels are set before connecting, so the first report already carries them.
        GamePad left = GamePad.left().setBattery(80);
        GamePad right = GamePad.right().setBattery(60);
        PadEngineServices.addTo(left);
        PadEngineServices.addTo(right);
        connect(left);
        connect(right);
        // The engine's battery map is read by reflection and compared through its toString, keyed
        // by pad name.
        Object batteries = ReflectionHelpers.getField(engine, "mDeviceBatteryMapper");
        assertEquals("{MIVAREX_H66L=80, MIVAREX_H66R=60}", batteries.toString());
        // 80 and 60 are not below 20, so no toast is shown yet.
        assertEquals(0, ShadowToast.shownToastCount());

        // 15 is below 20: the map updates and the left pad's tip is shown.
        left.setBattery(15);
        idle();
        assertEquals("{MIVAREX_H66L=15, MIVAREX_H66R=60}", batteries.toString());
        assertEquals(app.getString(R.string.left_gamepad_low_battery_tip), ShadowToast.getTextOfLatestToast());
        right.setBattery(19);
        idle();
        assertEquals(app.getString(R.string.right_gamepad_low_battery_tip), ShadowToast.getTextOfLatestToast());
        // 20 is not below 20, so the count stays at two: one toast for 15, one for 19.
        right.setBattery(20);
        idle();
        assertEquals(2, ShadowToast.shownToastCount());

        // A disconnected pad is dropped from the battery map.
        right.getDevice().removeBond();
        idle();
        assertEquals("{MIVAREX_H66L=15}", batteries.toString());
    }

    /**
     * J22: GATT mode (message 4) with the function keys it asks for (message 3), sending and
     * restoring function keys (messages 3 and 5), the touch-pad config ten seconds after a load
     * (message 6) and the rotation writes, all with the pads over BsGamePadBluetoothManager.
     */
    @Test
    public void gattModeFunctionKeysTouchPadAndRotationReachThePads() {
        BsGamePadControlManager engine = BsGamePadControlManager.getInstance();
        GamePad left = GamePad.left();
        GamePad right = GamePad.right();
        // Only the left pad's services are kept, so its horizontal flag can be set and read later.
        PadEngineServices leftServices = PadEngineServices.addTo(left);
        PadEngineServices.addTo(right);
        connect(left);
        connect(right);
        GamePadSettingsWindowManager gattSettings =
                ReflectionHelpers.getField(engine, "mGamePadSettingsWindowManager");

        // Loading this package writes GATT mode byte 1 to the left pad and sets the engine's
        // GATT-mode flag. The settings window manager then holds the left pad and its function
        // keys, which start as the factory set.
        engine.loadApp("com.tencent.tmgp.pubgmhd");
        idle();
        assertArrayEquals(new byte[] {1}, value(left, PadEngineServices.GATT_MODE));
        assertTrue((Boolean) ReflectionHelpers.getField(engine, "mIsInTencentGattMode"));
        assertEquals("MIVAREX_H66L", gattSettings.getDevice());
        assertArrayEquals(PadEngineServices.FACTORY_FUNCTION_KEYS, functionKeys(gattSettings));

        // Two slots of a copy are changed, so the written and read-back values can be told apart
        // from the factory set.
        byte[] chosen = PadEngineServices.FACTORY_FUNCTION_KEYS.clone();
        chosen[1] = 3;
        chosen[5] = 4;
        BsGamePadBluetoothManager link = engine.getBluetoothManager();
        // The send writes the left pad's function-key characteristic; the get then reads it back
        // into the settings window manager's copy.
        link.sendFunctionKeyForPubgTencent(chosen);
        link.getFunctionKeyFromGamePad();
        idle();
        assertArrayEquals(chosen, value(left, PadEngineServices.FUNCTION_KEYS));
        assertArrayEquals(chosen, functionKeys(gattSettings));
        // Asking for the defaults returns the manager's copy to the factory set.
        link.getDefaultFunctionKeyFromGamePad();
        idle();
        assertArrayEquals(PadEngineServices.FACTORY_FUNCTION_KEYS, functionKeys(gattSettings));

        // The load above sends the right pad's touch-pad defaults {chirality 5, stability 3} 10 s later.
        assertEquals(0, value(right, PadEngineServices.TOUCH_PAD_CONFIG).length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertArrayEquals(new byte[] {5, 3}, value(right, PadEngineServices.TOUCH_PAD_CONFIG));

        // The excluded app asks the pad, held horizontally, for its rotation; then each
        // function-key click of the left pad in that app flips it.
        leftServices.setHorizontal(true);
        // Loading a different package writes GATT mode byte 0 to the left pad.
        engine.loadApp("com.tencent.metal");
        idle();
        assertArrayEquals(new byte[] {0}, value(left, PadEngineServices.GATT_MODE));
        // The running-task list is set so that this package is at the top when the click arrives.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.tencent.metal", "com.tencent.metal.Game");
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
        // The broadcast names the pad by product id 258 and its address, which together identify
        // the left pad.
        Intent click = new Intent("com.mivarex.gamedock.gamepad.FUNCTION_KEY_CLICK_ACTION")
                .putExtra("productid", 258).putExtra("uniqueId", left.getAddress());
        app.sendBroadcast(click);
        idle();
        // Each click flips the flag: true to false, then back to true.
        assertFalse(leftServices.isHorizontal());
        app.sendBroadcast(click);
        idle();
        assertTrue(leftServices.isHorizontal());
    }

    /**
     * J23: the weekly job POSTs the screen size to the config server, downloads the key map it
     * offers into files/bsgamepadmapper.xml, and the engine's mapper then reads it.
     */
    @Test
    public void downloadJobFetchesTheKeyMapThatTheMapperThenReads() throws Exception {
        String screen = app.getSharedPreferences("bsgamepad", 0).getString("screen_size", "");
        // The offered file's root carries the stored screen size, matching what the job sends and
        // what the mapper later accepts.
        byte[] offered = KeyMapperTest.DOWNLOADED.replace("W1080H2340", screen).getBytes(StandardCharsets.UTF_8);
        ConfigServer server = ConfigServer.start();
        try {
            // The server offers the file only for this app id and keywords value; the request
            // checks below confirm that the job sent both.
            server.addFile("YOUR_APP_ID", screen, Constant.GAMEPAD_KEYMAP_FILE, offered);
            // JobParameters is built through its hidden constructor: job id 1 as scheduled at
            // startup, with everything else empty, false or null.
            JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class,
                    ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                    ClassParameter.from(int.class, 1), ClassParameter.from(PersistableBundle.class, new PersistableBundle()),
                    ClassParameter.from(Bundle.class, new Bundle()), ClassParameter.from(ClipData.class, null),
                    ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                    ClassParameter.from(Network.class, null));
            BsGamePadKeyMapDownloadJobService job =
                    Robolectric.buildService(BsGamePadKeyMapDownloadJobService.class).create().get();
            // true means the job is still working on another thread and will call jobFinished
            // itself.
            assertTrue(job.onStartJob(params));
            ShadowJobService jobShadow = Shadow.extract(job);
            // Polls up to 200 times at 50 ms, 10 s in all, for that finish.
            for (int i = 0; i < 200 && !jobShadow.getIsJobFinished(); i++) {
                Thread.sleep(50);
            }
            assertTrue(jobShadow.getIsJobFinished());
            // A completed download asks for no reschedule.
            assertFalse(jobShadow.getIsRescheduleNeeded());

            // The first request carries the screen size as keywords, cmpmethod 0 and the AppID
            // header.
            ConfigServer.Request check = server.getRequests().get(0);
            assertEquals(screen, check.body.getString("keywords"));
            assertEquals(0, check.body.getInt("cmpmethod"));
            assertEquals("YOUR_APP_ID", check.headers.getFirst("AppID"));
            // The file is stored byte for byte as offered.
            assertArrayEquals(offered,
                    Files.readAllBytes(new File(app.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE).toPath()));
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            server.stop();
        }
        // The engine's mapper, given the pads' combined name, reads the downloaded file and yields
        // the fixture's two entries.
        BsGamePadMapper mapper = ReflectionHelpers.getField(BsGamePadControlManager.getInstance(), "mMapper");
        mapper.loadXml("keytest", KeyMapperTest.PADS);
        assertEquals(Arrays.asList(
                "258:-3 -> 300.0,700.0,200.0 mode 0",
                "258:96+258:97 -> 300.0,400.0,0.0 500.0,400.0,0.0 mode 1"), KeyMapperTest.keyMap(mapper));
    }

    /** An uncaught exception on the thread that started the engine still reaches its earlier handler. */
    @Test
    public void uncaughtExceptionStillReachesTheThreadsEarlierHandler() {
        Thread thread = Thread.currentThread();
        Thread.UncaughtExceptionHandler before = thread.getUncaughtExceptionHandler();
        final Throwable[] reported = new Throwable[1];
        // The recording handler is installed before init, so the engine's handler, set over it,
        // sees it as the earlier one.
        thread.setUncaughtExceptionHandler((t, e) -> reported[0] = e);
        try {
            BsGamePadControlManager.getInstance().init(app);
            RuntimeException crash = new RuntimeException("crash");

            // Calls whichever handler init left on the thread, which must pass the same exception
            // on to the recorder.
            thread.getUncaughtExceptionHandler().uncaughtException(thread, crash);

            assertSame(crash, reported[0]);
        } finally {
            // Restores the runner's own handler so later tests are unaffected.
            thread.setUncaughtExceptionHandler(before);
        }
    }

    /** The pad switched on, bonded and connected over HID: an input device and a GATT server. */
    private GamePad connect(GamePad pad) {
        // Bonding and the HID connect are each followed by idle(), so the engine's broadcast and
        // message handling runs before the next step.
        pad.switchOn();
        pad.getDevice().createBond();
        idle();
        assertTrue(new HidHostProfile().connect(pad.getDevice()));
        idle();
        return pad;
    }

    private static byte[] value(GamePad pad, UUID characteristic) {
        // Reads one characteristic of the pad's service; the tests use it to see what the engine
        // wrote to the pad.
        return pad.getCharacteristic(GamePad.SHARK_SERVICE, characteristic).getValue();
    }

    private static byte[] functionKeys(GamePadSettingsWindowManager gattSettings) {
        // The settings window manager's function-key array, read by reflection.
        return ReflectionHelpers.getField(gattSettings, "mFunctionKeys");
    }

    /** The ROM calls of the last key-map load, from its unloadKeyMap on. */
    private List<String> lastLoad() {
        List<String> calls = rom.getCalls();
        // Every reload starts with "unloadKeyMap(false)", so the last one marks where the last
        // load begins; if there is none, lastIndexOf gives -1 and subList throws.
        return calls.subList(calls.lastIndexOf("unloadKeyMap(false)"), calls.size());
    }

    private static String last(List<String> calls) {
        // Throws on an empty list.
        return calls.get(calls.size() - 1);
    }

    /** A key-map file, with the fixture's screen size replaced by the one the engine stored. */
    private void write(String name, String xml) throws Exception {
        // The fixtures are written for W1080H2340; replacing that with the stored size makes the
        // files match this display. A size mismatch sends the mapper back to its defaults.
        String screen = app.getSharedPreferences("bsgamepad", 0).getString("screen_size", "");
        Files.write(new File(app.getFilesDir(), name).toPath(),
                xml.replace("W1080H2340", screen).getBytes(StandardCharsets.UTF_8));
    }

    private static void touch(KeyTestActivity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y), with down and event times both now and meta state 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // Returns the event to the pool once it has been dispatched.
        event.recycle();
    }

    private static void idle() {
        // Moves the main looper's clock 1 s forward and runs every message due by then; longer
        // delays need several calls or idleFor directly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
