/*
 * Drives the key-mapping engine end to end under Robolectric. Tests bring a game to the front with
 * play, send function-key broadcasts through functionKey, and read the overlay windows back from
 * the shadow window manager with windows and onScreen. freshEngine rebuilds the control manager
 * and its singleton helpers before every test. Pads enter through messages on the manager's
 * private mHandler. Where batteries or GATT key maps matter, connectPads also bonds and
 * HID-connects two pads that carry the engine's GATT services. Most steps end in idle, so queued
 * and delayed main-looper work has run before the assertions.
 */
package com.mivarex.bsperipheral.gamepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.forpubgmhd.GamePadGridItemBean;
import com.mivarex.bsperipheral.gamepad.forpubgmhd.GamePadListItemBean;
import com.mivarex.bsperipheral.view.ItemView;
import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.host.BsGamePadService;
import com.mivarex.gamecontroller.host.GamePad;
import com.mivarex.gamecontroller.host.HidHostProfile;
import com.mivarex.gamecontroller.host.PadEngineServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The key-mapping engine's overlays as a player meets them: the pad's function key over a game
 * opens the float overlay, the key-map editor or the PUBG GATT settings, and from there the
 * advanced settings, the help page and the GATT details. Pads come in as the engine learns of
 * them (handler message 1 with the pads' device string); where batteries or the GATT settings
 * count, the stand-in pads with the engine's GATT services are connected over HID as well.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class OverlaysTest {
    /**
     * Broadcast actions sent by functionKey: click uses CLICK, and only the long-press test sends
     * LONG_PRESS.
     */
    private static final String CLICK = "com.mivarex.gamedock.gamepad.FUNCTION_KEY_CLICK_ACTION";
    private static final String LONG_PRESS =
            "com.mivarex.gamedock.gamepad.FUNCTION_KEY_LONG_PRESS_ACTION";
    /**
     * For GAME the function key opens the float overlay; for PUBG with both pads connected it
     * opens the GATT entrance instead.
     */
    private static final String GAME = "com.example.shooter";
    private static final String PUBG = "com.tencent.tmgp.pubgmhd";
    /**
     * Device strings for MSG_CHANGE_DEVICE: LEFT names one pad, and BOTH joins two names with '-'.
     */
    private static final String LEFT = "MIVAREX_H66L";
    private static final String BOTH = "MIVAREX_H66L-MIVAREX_H66R";

    /** The left pad's function keys: LT, LB, up, down, left, right take functions 1 to 6. */
    private static final byte[] PAD_KEYS = records(1, 2, 3, 4, 5, 6);

    /**
     * The engine's host service; tests read its loaded key maps, its recorded driver calls and
     * whether a key map is loaded.
     */
    private final BsGamePadService service = BsGamePadService.get();
    private Application app;
    /**
     * Rebuilt in freshEngine for every test; tests reach its private mHandler and mMapper by
     * reflection.
     */
    private BsGamePadControlManager manager;

    @Before
    public void freshEngine() {
        app = RuntimeEnvironment.getApplication();
        // MyApplication.onCreate has run init on the process-wide manager, but the singleton
        // helpers it builds keep an earlier test's Application and mapper. Start the engine afresh,
        // with only its own receivers registered.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Receivers left over from earlier tests are removed, so each broadcast reaches only
            // the manager built below.
            app.unregisterReceiver(receiver.getBroadcastReceiver());
        }
        // Clearing INSTANCE before getInstance forces a new manager, and the helper singletons and
        // the mapper's static app and device are cleared so none of them is reused from an earlier
        // test.
        ReflectionHelpers.setStaticField(BsGamePadControlManager.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(BsGamePadAdvancedWindowManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BsGamePadHelpManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BsGamePadMapper.class, "mCurrentAppName", null);
        ReflectionHelpers.setStaticField(BsGamePadMapper.class, "mCurrentDevice", null);
        manager = BsGamePadControlManager.getInstance();
        // init has to come after the unregistering loop, because it registers this manager's
        // receivers on app.
        manager.init(app);
        // The service is reset after init, so anything init sent to it does not count toward the
        // test's own assertions.
        service.reset();
    }

    // ---- J17: the function key ----------------------------------------------------------------

    @Test
    public void functionKeyOverAGameTogglesTheFloatOverlay() {
        // The pads are connected here only because the battery icons (80 left, 60 right) are
        // checked below.
        connectPads();
        play(GAME, BOTH);

        // In these tests product id 258 is the left pad's function key and 259 the right pad's.
        click(258);

        // Centres are in pixels: the configured landscape xhdpi screen is 1280×720, so y 700 on
        // the stick lies near the bottom edge.
        assertCenter(300, 400, onScreen(R.id.button_a));
        assertCenter(800, 400, onScreen(R.id.button_right_a));
        // The left stick: its pad, knob and the four ovals around the mapped circle.
        View stick = onScreen(R.id.direction_pad);
        assertEquals(View.VISIBLE, stick.getVisibility());
        assertCenter(300, 700, stick);
        // A width of 400 with centre x 300 puts the stick's left edge at lp.x 100.
        assertEquals(400, stick.getLayoutParams().width);
        assertEquals(View.VISIBLE, onScreen(R.id.direction).getVisibility());
        assertCenter(300, 500, onScreen(R.id.direction_up_oval));
        assertEquals(View.VISIBLE, onScreen(R.id.layout_battery).getVisibility());
        assertImage(R.drawable.power_80, onScreen(R.id.left_handle_battery_icon));
        assertImage(R.drawable.power_60, onScreen(R.id.right_handle_battery_icon));
        assertEquals(app.getString(R.string.function_key_in_game_tip),
                ShadowToast.getTextOfLatestToast());
        assertNotNull("the settings button", onScreen(R.id.setting));

        // A second press of the same key removes every overlay window, not only the float view.
        click(258);

        assertTrue(windows().isEmpty());
    }

    @Test
    public void floatOverlaySettingButtonOpensTheEditorWhoseCloseBringsTheFloatBack() {
        // There is no connectPads here; the device string LEFT alone is enough for the float
        // overlay to open.
        play(GAME, LEFT);
        click(258);

        // The settings button is driven by a lone touch-up rather than performClick.
        touchUp(onScreen(R.id.setting));

        // The editor replaces the float overlay: the battery layout and settings button are gone
        // and the save button is present.
        assertNull(onScreen(R.id.layout_battery));
        assertNull(onScreen(R.id.setting));
        assertNotNull(onScreen(R.id.save));

        onScreen(R.id.close).performClick();
        idle();

        assertNull(onScreen(R.id.save));
        assertNotNull(onScreen(R.id.layout_battery));
    }

    @Test
    public void rightPadFunctionKeyOpensAndClosesTheEditorDirectly() {
        play(GAME, BOTH);

        // 259 opens the editor directly, without the float overlay first.
        click(259);

        assertNotNull(onScreen(R.id.save));
        assertNull(onScreen(R.id.layout_battery));
        assertFalse("editing unloads the key map", service.isKeyMapLoaded());

        // While the editor is open the left pad's key does nothing; only 259 closes it and loads
        // the key map again.
        click(258);
        assertNotNull("only the right pad closes it", onScreen(R.id.save));

        click(259);

        assertNull(onScreen(R.id.save));
        assertTrue(service.isKeyMapLoaded());
    }

    @Test
    public void functionKeyWithoutAGameOnlyGivesTheTip() {
        // A launcher task on top, with the app's own package as the current app, is the no-game
        // case: it shows function_key_tip and opens no window.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(home));
        play(app.getPackageName(), BOTH);

        click(258);

        assertTrue(windows().isEmpty());
        assertEquals(app.getString(R.string.function_key_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressOfTheLeftPadStartsTheScreenRecorderWhenOneIsInstalled() {
        ComponentName recorder = new ComponentName("com.mivarex.screenrecorder",
                "com.mivarex.screenrecorder.activity.ScreenRecorderAutoRunActivity");
        // With checkActivities(true) Robolectric starts only activities the package manager
        // resolves, so nothing is started until the recorder component is added.
        shadowOf(app).checkActivities(true);
        play(GAME, BOTH);

        functionKey(LONG_PRESS, 258);
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getPackageManager()).addActivityIfNotPresent(recorder);
        // Even with the recorder installed, the right pad's long press starts nothing; only 258
        // starts it.
        functionKey(LONG_PRESS, 259);
        assertNull(shadowOf(app).getNextStartedActivity());

        functionKey(LONG_PRESS, 258);
        assertEquals(recorder, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void guideShownTwiceBeforeItsLayoutIsOneWindowThatCloseRemoves() {
        BsGamePadGuideManager guide = new BsGamePadGuideManager(app);

        // A second call made before the first layout has happened must not add a second window.
        guide.showGamepadGuideView();
        guide.showGamepadGuideView();
        assertEquals(1, windows().size());
        guide.gamePadGuideClose();
        idle();

        assertTrue(windows().isEmpty());
    }

    // ---- J18: the key-map editor ----------------------------------------------------------------

    @Test
    public void editorSaveWritesTheUserFileAndLoadsTheNewKeyMap() throws Exception {
        play(GAME, BOTH);
        click(259);

        // Moves button A by (40, 20), from its default centre (300, 400) to (340, 420), the
        // position the save must persist.
        drag(onScreen(R.id.button_a), 40, 20);
        onScreen(R.id.save).performClick();
        idle();
        // Reading the file before awaitSaves would race the mapper's queued write.
        awaitSaves();

        assertNull(onScreen(R.id.save));
        // The saved record holds the new centre as "340.0-420.0-0.0-0"; hasKeyMapAt then checks
        // the same point in the loaded key map.
        assertTrue(userFile(), userFile().contains("340.0-420.0-0.0-0"));
        assertTrue(service.isKeyMapLoaded());
        assertTrue(service.getKeyMaps().toString(), hasKeyMapAt(340, 420));

        // The next time the game comes up the key map is read from the user file.
        play("com.example.other", BOTH);
        service.reset();
        play(GAME, BOTH);
        assertTrue(service.getKeyMaps().toString(), hasKeyMapAt(340, 420));
    }

    @Test
    public void editorResetPutsTheKeysBackAndCloseLoadsTheKeyMapAgain() {
        play(GAME, BOTH);
        click(259);
        View buttonA = onScreen(R.id.button_a);
        drag(buttonA, 40, 20);

        // Reset restores the defaults in the open editor without saving, and the same buttonA view
        // returns to (300, 400).
        onScreen(R.id.reset).performClick();
        idle();

        assertCenter(300, 400, buttonA);

        onScreen(R.id.close).performClick();
        idle();

        assertNull(onScreen(R.id.save));
        assertTrue(service.isKeyMapLoaded());
        assertTrue(service.getKeyMaps().toString(), hasKeyMapAt(300, 400));
        // Closing without a save leaves no user file, so the loaded map is the default one at
        // (300, 400).
        assertFalse(new File(app.getFilesDir(), "bsgamepadmapper_user.xml").exists());
    }

    @Test
    public void editorAdvancedButtonAndRockerBubbleOpenTheAdvancedSettings() {
        play(GAME, BOTH);
        click(259);

        onScreen(R.id.advanced).performClick();
        idle();

        assertShown(R.id.hand_key_RB);
        onScreen(R.id.advanced_settings_close_img).performClick();
        idle();
        assertNull(onScreen(R.id.advanced_settings_close_img));

        // The sensitivity bubble opens the advanced settings on the touch-pad sensitivity page
        // rather than the key page.
        touchUp(onScreen(R.id.button_sensitivity_adjust));

        assertShown(R.id.advanced_horizontal_sensitivity_seekBar);
    }

    @Test
    public void gameMouseDialogShowsOnceWhenTheRightPadIsThere() {
        // With only LEFT there is no game-mouse dialog, and the second 259 closes the editor.
        play(GAME, LEFT);
        click(259);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        click(259);

        play(GAME, BOTH);
        click(259);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads straight to the advanced settings, where hand_key_RB is shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertShown(R.id.hand_key_RB);

        click(259);
        // The shadow dialogs are cleared, so the null below proves the dialog does not appear a
        // second time.
        ShadowAlertDialog.reset();
        click(259);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // ---- J19: the advanced settings -------------------------------------------------------------

    @Test
    public void advancedSettingsChangesAreSavedOnClose() throws Exception {
        play(GAME, BOTH);
        click(259);
        onScreen(R.id.advanced).performClick();
        idle();

        // Clicks the game-hand item, opens the left-play tab and clicks its item, then opens the
        // right-play tab and moves the horizontal bar one step right; closing the editor
        // afterwards saves.
        onScreen(R.id.game_hand_itemview).performClick();
        onScreen(R.id.game_left_play_layout).performClick();
        onScreen(R.id.game_left_play_itemview).performClick();
        onScreen(R.id.game_right_play_layout).performClick();
        press(onScreen(R.id.advanced_horizontal_sensitivity_seekBar), KeyEvent.KEYCODE_DPAD_RIGHT);
        onScreen(R.id.advanced_settings_close_img).performClick();
        idle();
        assertNull(onScreen(R.id.advanced_settings_close_img));
        onScreen(R.id.close).performClick();
        idle();
        // The user file must be written before the reload in the second pass reads it.
        awaitSaves();

        // They reach the driver now and again when the game comes back, read from the user file.
        for (int load = 0; load < 2; load++) {
            List<String> calls = service.getCalls();
            assertTrue(calls.toString(), calls.contains("setDeviceRotation(258, 270)"));
            assertTrue(calls.toString(), calls.contains("setMouseKey(259, 105, 2)"));
            assertTrue(calls.toString(), calls.contains("setMouseSensitivity(259, -4, 1.0, 1.025)"));
            play("com.example.other", BOTH);
            service.reset();
            play(GAME, BOTH);
        }
    }

    @Test
    public void gameMouseSensitivityReadsBackWhereItWasSet() {
        play(GAME, BOTH);
        click(259);
        onScreen(R.id.advanced).performClick();
        idle();
        onScreen(R.id.game_hand_itemview).performClick();
        SeekBar bar = onScreen(R.id.hand_sensitivity_seekBar);
        // Progress 50 stands for sensitivity 0.
        assertEquals("sensitivity 0 sits mid-bar", 50, bar.getProgress());

        // One DPAD_LEFT press lowers the bar by one key step, which is stored as -1.
        press(bar, KeyEvent.KEYCODE_DPAD_LEFT);
        onScreen(R.id.advanced_settings_close_img).performClick();
        idle();

        // Reads the stored setting straight from the mapper, for the right pad's mouse-tracker
        // button.
        BsGamePadMapper.AdvancedMouseSetting setting = ((BsGamePadMapper) ReflectionHelpers
                .getField(manager, "mMapper")).getAdvancedMouseSetting(
                new BsGamePadMapper.ButtonPad(259, BsGamePadMapper.ButtonPad.MOUSE_TRACKER));
        assertEquals("pointer speed, -7..7", -1, setting.getGameMouseSensitivity());
        onScreen(R.id.advanced).performClick();
        idle();
        // Reopening sets the bar from the stored -1, not from where the press left it: -1 on -7..7
        // spread over 0..100 and truncated is 6 × 100 / 14 = 42.86, so 42.
        assertEquals(42, ((SeekBar) onScreen(R.id.hand_sensitivity_seekBar)).getProgress());
    }

    @Test
    public void switchKeyPickedWithTheFlipOnReadsBackAsPicked() {
        play(GAME, BOTH);
        click(259);
        onScreen(R.id.advanced).performClick();
        idle();
        onScreen(R.id.game_left_play_layout).performClick();
        onScreen(R.id.game_left_play_itemview).performClick();
        onScreen(R.id.game_hand_layout).performClick();
        onScreen(R.id.game_hand_itemview).performClick();

        // The clicks go X, then A, then X again; the last pick wins, so X is selected and A is
        // not.
        onScreen(R.id.hand_key_X).performClick();
        onScreen(R.id.hand_key_A).performClick();
        onScreen(R.id.hand_key_X).performClick();
        // The tab opened again keeps the picked key.
        onScreen(R.id.game_right_play_layout).performClick();
        onScreen(R.id.game_hand_layout).performClick();
        assertTrue(onScreen(R.id.hand_key_X).isSelected());
        assertFalse(onScreen(R.id.hand_key_A).isSelected());
        onScreen(R.id.advanced_settings_close_img).performClick();
        idle();
        // Closing and reopening the advanced settings checks that the pick survives beyond the
        // views that were open.
        onScreen(R.id.advanced).performClick();
        idle();

        assertTrue(onScreen(R.id.hand_key_X).isSelected());
        assertFalse(onScreen(R.id.hand_key_A).isSelected());
        assertFalse(onScreen(R.id.hand_key_Y).isSelected());
    }

    @Test
    public void swiftSwitchTurnedOffForRtStaysOffWhenItsTabIsOpenedAgain() {
        play(GAME, BOTH);
        click(259);
        onScreen(R.id.advanced).performClick();
        idle();
        onScreen(R.id.game_hand_itemview).performClick();
        onScreen(R.id.hand_key_RT).performClick();
        // swift is held across the tab switch, so the final assertion reads the same view object.
        ItemView swift = onScreen(R.id.game_hand_operation_itemview);
        assertTrue("RT turns the swift switch on", swift.isChecked());
        swift.performClick();

        onScreen(R.id.game_right_play_layout).performClick();
        onScreen(R.id.game_hand_layout).performClick();

        assertFalse(swift.isChecked());
    }

    @Test
    public void touchPadBarsLabelEachTickOnce() {
        play(GAME, BOTH);
        click(259);
        touchUp(onScreen(R.id.button_sensitivity_adjust));

        final List<String> labels = new ArrayList<>();
        // The Canvas subclass records drawText calls instead of drawing, so the labels come out in
        // draw order.
        onScreen(R.id.advanced_chirality_seekBar).draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        });

        // A label drawn twice or a missing end tick would change the list.
        assertEquals("four intervals, five ticks", Arrays.asList("-2", "-1", "0", "1", "2"), labels);
    }

    // ---- J20: the help overlay ------------------------------------------------------------------

    @Test
    public void helpButtonShowsTheGuidePageAndItsToolbarClosesIt() {
        play(GAME, BOTH);
        click(259);

        onScreen(R.id.game_pad_advanced_help).performClick();
        idle();

        WebView page = onScreen(R.id.game_pad_webview);
        // This is the help URL for a plain game; the PUBG package gets a path of its own in the
        // next test.
        assertEquals("http://gamepad.vendor.example/guide", shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, onScreen(R.id.game_pad_help_no_net).getVisibility());
        // pageLoads runs the client callbacks by hand; the page is expected to be visible once it
        // has been told the load finished.
        pageLoads(page);
        assertEquals(View.VISIBLE, page.getVisibility());

        onScreen(R.id.game_pad_help_toolbar).performClick();
        idle();

        assertNull(onScreen(R.id.game_pad_webview));
        assertNotNull("the editor stays", onScreen(R.id.save));
    }

    @Test
    public void helpWithoutNetworkShowsTheNoNetViewUntilRefresh() {
        // The current network is kept before clearing it, so it can be brought back for the
        // refresh later.
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        play(PUBG, LEFT);
        click(259);

        onScreen(R.id.game_pad_advanced_help).performClick();
        idle();

        WebView page = onScreen(R.id.game_pad_webview);
        assertEquals(View.VISIBLE, onScreen(R.id.game_pad_help_no_net).getVisibility());
        assertEquals(View.GONE, page.getVisibility());
        assertNull("no page load starts offline", shadowOf(page).getLastLoadedUrl());

        // about:blank marks the last load: a refresh that loaded anything while offline would
        // replace it, and here it stays.
        page.loadUrl("about:blank");
        onScreen(R.id.game_pad_help_refresh).performClick();
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

        // With the network back, refresh loads the game-specific guide and swaps the no-net view
        // for the page.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        onScreen(R.id.game_pad_help_refresh).performClick();
        pageLoads(page);

        assertEquals("http://gamepad.vendor.example/guide/pubgmhd",
                shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, onScreen(R.id.game_pad_help_no_net).getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
    }

    // ---- J21: the PUBG GATT settings ------------------------------------------------------------

    @Test
    public void pubgFunctionKeyInGattModeOpensTheEntranceWithThePadsKeysAndBatteries() {
        connectPads();
        play(PUBG, BOTH);

        click(258);

        ListView rows = onScreen(R.id.left_game_pad_list);
        // The six rows must follow the first six names of the settings array, in order.
        String[] functions = app.getResources().getStringArray(R.array.gamepad_details_all_settings_name);
        assertEquals(6, rows.getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(functions[i], ((GamePadListItemBean) rows.getAdapter().getItem(i)).getName());
        }
        assertImage(R.drawable.power_80, onScreen(R.id.left_handle_battery_icon));
        assertImage(R.drawable.power_60, onScreen(R.id.right_handle_battery_icon));
        assertShown(R.id.right_game_pad_layout);
        // The right pad's panel shows its default picture.
        assertImage(R.drawable.game_pad_right_default, onScreen(R.id.game_pad_right_screen_shot_img));
        // In this mode the entrance replaces the float overlay.
        assertNull("no float overlay", onScreen(R.id.setting));

        onScreen(R.id.button_close).performClick();
        idle();
        assertTrue(windows().isEmpty());
    }

    @Test
    public void gattDetailsSaveSendsTheKeysToTheLeftPadAndStoresThem() {
        GamePad left = connectPads();
        play(PUBG, BOTH);
        click(258);

        // button_setting opens the left pad's details and removes the entrance window.
        onScreen(R.id.button_setting).performClick();
        idle();
        assertNull("the entrance makes way", onScreen(R.id.left_game_pad_list));
        // Tapping the up key and then picking "Reload" changes only the up record, whose function
        // goes from 3 to 7 in the bytes checked below.
        onScreen(R.id.key_up_img).performClick();
        pickFunction("Reload");
        onScreen(R.id.details_save).performClick();
        idle();

        byte[] saved = records(1, 2, 7, 4, 5, 6);
        // The engine writes the whole 32-byte array to the left pad's function-keys
        // characteristic.
        assertArrayEquals(saved, functionKeys(left));
        assertNull(onScreen(R.id.details_save));
        // The same bytes are stored as a String in the "bsgamepad" preferences, under the left
        // device's name plus a suffix; new String uses the platform charset.
        assertEquals(new String(saved), app.getSharedPreferences("bsgamepad", Context.MODE_PRIVATE)
                .getString(LEFT + "_tencent_gatt_key_map", null));
    }

    @Test
    public void gattDetailsRestoreAsksThePadForItsDefaults() {
        GamePad left = connectPads();
        play(PUBG, BOTH);
        click(258);
        ListView rows = onScreen(R.id.left_game_pad_list);
        // Row position 2 is the third function in the order LT, LB, up, so the up key; position
        // and id are both 2.
        rows.performItemClick(null, 2, 2);
        idle();
        assertTrue("the row's key is picked", onScreen(R.id.key_up_img).isSelected());

        onScreen(R.id.details_restore).performClick();
        idle();
        // Restore and then close without saving still leaves FACTORY_FUNCTION_KEYS on the pad.
        onScreen(R.id.details_close).performClick();
        idle();

        assertNull(onScreen(R.id.details_save));
        assertArrayEquals("kept, as after a save", PadEngineServices.FACTORY_FUNCTION_KEYS,
                functionKeys(left));
    }

    @Test
    public void rightPadPictureOpensItsEditorWhoseLinkLeadsToTheLeftPadDetails() {
        connectPads();
        play(PUBG, BOTH);
        click(258);

        // Tapping the right pad's picture opens the key-map editor with only the right pad's
        // buttons; button_a is GONE.
        onScreen(R.id.game_pad_right_screen_shot_img).performClick();
        idle();

        assertNull(onScreen(R.id.left_game_pad_list));
        assertShown(R.id.button_right_a);
        assertEquals(View.GONE, onScreen(R.id.button_a).getVisibility());
        TextView link = onScreen(R.id.change_to_another_game_pad_view);
        assertEquals(View.VISIBLE, link.getVisibility());

        // The link leaves the editor for the left pad's GATT details, with the LT row picked.
        link.performClick();
        idle();

        assertNull(onScreen(R.id.save));
        assertTrue("LT's row is picked", onScreen(R.id.key_lt_img).isSelected());
        assertNotNull(onScreen(R.id.details_save));
    }

    @Test
    public void gattDetailsOfAPadWithOnlyItsDirectionalKeysSetTheTappedKey() {
        GamePad left = connectPads();
        // The characteristic gets the 32 bytes from offset 8 of PAD_KEYS: the up, down, left and
        // right records (16 bytes), then 16 zeros, because copyOfRange pads past the end of the
        // 32-byte array.
        left.getCharacteristic(GamePad.SHARK_SERVICE, PadEngineServices.FUNCTION_KEYS)
                .setValue(Arrays.copyOfRange(PAD_KEYS, 8, 40));
        play(PUBG, BOTH);
        click(258);
        onScreen(R.id.button_setting).performClick();
        idle();

        onScreen(R.id.key_left_img).performClick();
        pickFunction("Reload");
        onScreen(R.id.details_save).performClick();
        idle();

        // The expected bytes are cut the same way from records with left changed from 5 to 7, so
        // only the tapped key's record differs.
        assertArrayEquals(Arrays.copyOfRange(records(1, 2, 3, 4, 7, 6), 8, 40), functionKeys(left));
    }

    @Test
    public void entranceWaitingForTheLeftPadTakesAKeyWithoutCrashing() {
        play(PUBG, BOTH);
        // The left pad was in GATT mode and told its keys, then it left.
        Handler handler = ReflectionHelpers.getField(manager, "mHandler");
        handler.obtainMessage(Constant.MSG_SET_GATT_MODE, 1, 0, LEFT).sendToTarget();
        handler.obtainMessage(Constant.MSG_READ_FUNCTION_KEY, new String(PAD_KEYS)).sendToTarget();
        handler.obtainMessage(Constant.MSG_SET_GATT_MODE, -1, 0, LEFT).sendToTarget();
        // Only the right pad's name is current, so the settings button leads to the entrance
        // showing the tip to connect the left pad first.
        play(PUBG, "MIVAREX_H66R");
        click(258);
        touchUp(onScreen(R.id.setting));
        assertShown(R.id.tips_for_connect_left_pad_first_textview);

        // A BUTTON_A press from device id 7, whose InputDevice reports product id 258, goes to the
        // entrance window's root; false means it was not consumed, and dispatch must not throw.
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0,
                0, InputDevice.SOURCE_GAMEPAD);
        ((ShadowInputEvent) Shadow.extract(key)).setDevice(
                new InputDevice.Builder().setId(7).setProductId(258).build());

        assertFalse(onScreen(R.id.button_close).getRootView().dispatchKeyEvent(key));
    }

    // ---- J24: screen off ------------------------------------------------------------------------

    @Test
    public void screenOffClosesTheOverlays() {
        play(GAME, BOTH);
        click(258);
        // Screen-off is checked three times: on the float overlay, on the editor with the advanced
        // settings open, and on the GATT entrance.
        screenOff();
        assertTrue(windows().isEmpty());

        click(259);
        onScreen(R.id.advanced).performClick();
        idle();
        screenOff();
        assertNull(onScreen(R.id.save));
        assertNull(onScreen(R.id.advanced_settings_close_img));
        // Closing the editor by screen-off still loads the key map again, as close does.
        assertTrue(service.isKeyMapLoaded());

        connectPads();
        play(PUBG, BOTH);
        click(258);
        assertNotNull(onScreen(R.id.left_game_pad_list));
        screenOff();
        assertNull(onScreen(R.id.left_game_pad_list));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static byte[] records(int lt, int lb, int up, int down, int left, int right) {
        // The array is six 4-byte records followed by 8 zero bytes, 32 bytes in all. Each argument
        // becomes the second byte of its record, at offsets 1, 5, 9, 13, 17 and 21, and the other
        // bytes are fixed.
        return new byte[] {
                7, (byte) lt, 0x1e, 0, 9, (byte) lb, 0, 0, 5, (byte) up, 0x16, 0,
                1, (byte) down, 0x17, 0, 4, (byte) left, 0x18, 0, 2, (byte) right, 0x19, 0,
                0, 0, 0, 0, 0, 0, 0, 0};
    }

    /** Runs what is due within a second: the stand-in pads answer within it. */
    private void idle() {
        // idleFor moves the main looper's clock one second forward and runs the posted and delayed
        // messages that fall due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The game comes to the front while the pads named by devices are its input devices. */
    private void play(String game, String devices) {
        // loadApp runs at once, while the device message waits on the handler until idle runs it.
        manager.loadApp(game);
        Handler handler = ReflectionHelpers.getField(manager, "mHandler");
        handler.obtainMessage(Constant.MSG_CHANGE_DEVICE, devices).sendToTarget();
        idle();
    }

    private void click(int productId) {
        functionKey(CLICK, productId);
    }

    private void functionKey(String action, int productId) {
        // The extras are the pad's product id, the keycode BUTTON_MODE and a fixed unique id; the
        // broadcast is delivered on the main looper, which is why idle follows.
        app.sendBroadcast(new Intent(action)
                .putExtra("productid", productId)
                .putExtra("keycode", KeyEvent.KEYCODE_BUTTON_MODE)
                .putExtra("uniqueId", "00:11:22:33:44:55"));
        idle();
    }

    private void screenOff() {
        // ACTION_SCREEN_OFF reaches the manager's registered receivers like the system broadcast
        // would.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
    }

    private List<View> windows() {
        // The shadow window manager lists the views added with addView and not yet removed, so an
        // empty list means every overlay is closed.
        ShadowWindowManagerImpl windowManager =
                Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    /** The view with this id in the windows on screen, or null. */
    @SuppressWarnings("unchecked")
    private <T extends View> T onScreen(int id) {
        // Windows are searched in the order they were added and the first match wins; null means
        // no window has the id, which tests use to assert that an overlay is gone.
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view != null) {
                return (T) view;
            }
        }
        return null;
    }

    private void assertShown(int id) {
        View view = onScreen(id);
        assertNotNull(view);
        // isShown also needs every ancestor to be visible, so a view inside a GONE tab fails here.
        assertTrue(view.isShown());
    }

    private static void assertCenter(int x, int y, View view) {
        // The cast fails unless the view's params are AbsoluteLayout params. The centre is x plus
        // half the width with integer division, so x 100 and width 400 give 300.
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(x, lp.x + lp.width / 2);
        assertEquals(y, lp.y + lp.height / 2);
    }

    private static void assertImage(int drawable, View view) {
        // Compares the resource the drawable was created from, not its pixels.
        assertEquals(drawable, shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
    }

    private void touchUp(View view) {
        // Sends only an ACTION_UP at (5, 5), with no DOWN before it.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private void drag(View view, int dx, int dy) {
        // DOWN at (10, 10), then MOVE and UP at (10+dx, 10+dy), 10 ms apart; with dx 40 and dy 20
        // it ends at (50, 30), and the tests expect the view's centre to move by the same (40,
        // 20).
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
        idle();
    }

    /** The WebView reports the page it was last asked for as loaded. */
    private static void pageLoads(WebView page) {
        // Both callbacks get the last requested URL; the favicon argument is null.
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        client.onPageFinished(page, shadowOf(page).getLastLoadedUrl());
    }

    private static void press(View view, int keyCode) {
        // A SeekBar with focus moves by its key increment on a DPAD key's ACTION_DOWN.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private void pickFunction(String name) {
        GridView grid = onScreen(R.id.all_opetation_key_name);
        // Linear search by the item bean's name. The index is passed to performItemClick as both
        // position and id, and an absent name fails the test.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (name.equals(((GamePadGridItemBean) grid.getAdapter().getItem(i)).getName())) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no function " + name);
    }

    private boolean hasKeyMapAt(int x, int y) {
        for (String keyMap : service.getKeyMaps()) {
            // (float) 340 prints as "340.0", so a match is a key map ending "@340.0,420.0,0.0".
            if (keyMap.endsWith("@" + (float) x + "," + (float) y + ",0.0")) {
                return true;
            }
        }
        return false;
    }

    private String userFile() throws Exception {
        // Reads the whole file as UTF-8; a missing file throws rather than returning empty text.
        return new String(Files.readAllBytes(
                new File(app.getFilesDir(), "bsgamepadmapper_user.xml").toPath()), StandardCharsets.UTF_8);
    }

    /** The mapper writes on AsyncTask's serial executor; this waits for what is queued there. */
    private static void awaitSaves() throws InterruptedException {
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this runnable counts
        // down only after every task queued before it; if that takes over 10 seconds the test
        // fails.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /**
     * The stand-in pads with the engine's services, bonded and connected over HID: the left one
     * (battery 80) with the function keys PAD_KEYS, the right one with battery 60. The engine's
     * GATT link finds them from the HID broadcasts. Returns the left pad.
     */
    private GamePad connectPads() {
        // The function keys are set on the characteristic before connecting, so the engine can
        // read PAD_KEYS from the left pad.
        GamePad left = GamePad.left();
        PadEngineServices.addTo(left);
        left.getCharacteristic(GamePad.SHARK_SERVICE, PadEngineServices.FUNCTION_KEYS).setValue(PAD_KEYS);
        GamePad right = GamePad.right().setBattery(60);
        PadEngineServices.addTo(right);
        for (GamePad pad : new GamePad[] {left, right}) {
            // Each pad is switched on, bonded and then connected over HID, idling after each step
            // so the engine handles the broadcasts before the next pad; connect must return true.
            pad.switchOn();
            pad.getDevice().createBond();
            idle();
            assertTrue(new HidHostProfile().connect(pad.getDevice()));
            idle();
        }
        return left;
    }

    private static byte[] functionKeys(GamePad pad) {
        // Returns the characteristic's current value, which after a save is what the engine wrote.
        return pad.getCharacteristic(GamePad.SHARK_SERVICE, PadEngineServices.FUNCTION_KEYS).getValue();
    }
}
