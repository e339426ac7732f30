/*
 * Shared constants for the gamepad package, such as preference keys, handler message codes, key
 * map file names, controller names, control indices and masks, and GATT UUIDs, plus one helper
 * that reads a joystick axis with its flat zone removed.
 */
package com.mivarex.gamecontroller.gamepad;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.UUID;

public class Constant {
    public static final int INVALID_POINTER_ID = -1;
    public static final int MAX_POINTER_COUNT = 16;
    public static final int MAX_POINTER_ID_COUNT = 32;
    public static final String  SP_VERTICAL_TIP_COUNT= "vertical_tip_count";
    public static final String  SP_SCREEN_SIZE= "screen_size";
    public static final String  SP_DISPLAY_CUTOUT_HEIGHT= "display_cutout_height";
    public static final String SP_GAME_PAD = "bsgamepad";
    public static final String TENCENT_GATT_MODE_SETTING = "tencent_gatt_mode";
    public static final String SP_LATEST_CONFIG_FILE_URL = "lastest_key_map_file_url";
    public static final String SP_TENCENT_GATT_KEY_MAP_SUFFIX = "_tencent_gatt_key_map";
    /**
     * Message codes 0 to 6 are all distinct, so one handler can switch on them.
     */
    public static final int MSG_SWITCH_APP = 0;
    public static final int MSG_CHANGE_DEVICE = 1;
    public static final int MSG_READ_BATTERY = 2;
    public static final int MSG_READ_FUNCTION_KEY = 3;
    public static final int MSG_SET_GATT_MODE = 4;
    public static final int MSG_READ_DEFAULT_FUNCTION_KEY = 5;
    public static final int MSG_SHOW_KEY_MAP_VIEW = 6;
    /**
     * Read-only fallback for BsGamePadMapper: loadXml reads it after the user file, and
     * resetGamePadMapper reloads from it. Saves always go to the user file below.
     */
    public static final String  GAMEPAD_KEYMAP_FILE= "bsgamepadmapper.xml";
    public static final String  GAMEPAD_USER_KEYMAP_FILE= "bsgamepadmapper_user.xml";
    /**
     * Compared in BsGamePadMapper's default-layout switch and used there as XML element names, so
     * they must stay valid element names.
     */
    public static final String  BS_GAMEPAD1_DEVICE_NAME= "MIVAREX_H66";
    public static final String  BS_GAMEPAD2_DEVICE_NAME= "MIVAREX_H66L";
    public static final int  DIRECTIONPAD_COUNT= 3;
    public static final int  GAMEBUTTON_COUNT= 10;
    /**
     * 10 buttons plus 3 direction pads gives 13 controls, matching the indices 0 to 12 below.
     */
    public static final int  GAMEPAD_CONTROL_COUNT= GAMEBUTTON_COUNT + DIRECTIONPAD_COUNT;
    /**
     * The ten low bits give 1023, matching the ten button indices 0 to 9.
     */
    public static final int  GAMEBUTTON_MASK= 0b1111111111; //10 button
    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    /**
     * Computed in int arithmetic as 604,800,000 milliseconds, which stays below Integer.MAX_VALUE
     * before it is widened to long.
     */
    public static final long DOWNLOAD_PERIODIC = 7*24*60*60*1000;
    public static final int DOWNLOAD_KEYMAP_JOB_ID = 1;
    /**
     * A negative historyPos reads the current value; otherwise the historical sample at that
     * position is read. Values inside the device's flat range return 0, so with a flat of 0.1 a
     * reading of 0.05 gives 0 and -0.3 is returned as is. A null event, device or range also gives
     * 0.
     */
    public static float getCenteredAxis(MotionEvent event, int axis, int historyPos) {
        if (event != null) {
            InputDevice device = event.getDevice();
            if (device != null) {
                final InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
                if (range != null) {
                    final float flat = range.getFlat();
                    final float value =
                            historyPos < 0 ? event.getAxisValue(axis)
                            : event.getHistoricalAxisValue(axis, historyPos);

                    if (Math.abs(value) > flat) {
                        return value;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Each UUID is parsed once when the class loads, and every read returns that same object.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");

    public static final UUID BATTERY_NOTIFY_ENABLE_CHARA = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

    public static final UUID BATTERY_READ_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID NEW_OTA_SERVICE_UUID =
            UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");

    public static final UUID READ_DEVICE_CHARACTERISTIC_UUID =
            UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");

    public static final UUID SHARK_SERVICE_UUID =
            UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212");

    public static final UUID DEVICE_INFO_CHARACTERISTIC_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");

    public static final UUID GATT_MODE_CHARACTERISTIC_UUID = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");

    public static final UUID FUNCTION_KEY_CHARACTERISTIC_UUID = UUID.fromString("0000ffeb-0000-1000-8000-00805f9b34fb");

    public static final UUID DEFAULT_FUNCTION_KEY_CHARACTERISTIC_UUID =
                                UUID.fromString("0000ffec-0000-1000-8000-00805f9b34fb");

    /**
     * A bitwise OR that combines both source flags into one mask.
     */
    public static final int KEYBOARD_SOURCE = InputDevice.SOURCE_KEYBOARD|InputDevice.SOURCE_GAMEPAD;

    public static final int GAMEPAD_SOURCE = 16;

    /**
     * The direction pad indices 10 to 12 follow the button indices 0 to 9, so all 13 controls have
     * distinct indices.
     */
    public static final int DIRECTION_PAD_L = 10;

    public static final int DIRECTION_PAD_R = 11;

    public static final int DIRECTION_PAD_HAT = 12;

    public static final int GAMEBUTTON_SELECT = 1;

    public static final int GAMEBUTTON_START = 0;

    public static final int GAMEBUTTON_BUTTON_A = 2;
    public static final int GAMEBUTTON_BUTTON_B = 3;
    public static final int GAMEBUTTON_BUTTON_X = 4;
    public static final int GAMEBUTTON_BUTTON_Y = 5;
    public static final int GAMEBUTTON_BUTTON_L1 = 6;
    public static final int GAMEBUTTON_BUTTON_R1 = 7;
    public static final int GAMEBUTTON_BUTTON_L2 = 8;
    public static final int GAMEBUTTON_BUTTON_R2 = 9;
}
