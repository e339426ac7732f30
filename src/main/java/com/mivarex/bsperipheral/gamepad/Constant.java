/*
 * Central constants for the gamepad code: device names with vendor and product ids, indices and
 * counts for the controller's buttons and direction pads, preference keys and file names, message
 * codes, Bluetooth GATT UUIDs and fixed byte commands. The one method, getCenteredAxis, reads a
 * motion axis from an input event and zeroes readings that fall inside the device's flat zone for
 * that axis.
 */
package com.mivarex.bsperipheral.gamepad;

import android.view.InputDevice;
import android.view.MotionEvent;

import java.util.UUID;

public class Constant {
    public static final String BS_GAMEPAD1_DEVICENAME = "MIVAREX_H66";
    public static final int BS_GAMEPAD1_PRODUCT_ID = 257;
    public static final String BS_GAMEPAD2_DEVICENAME = "MIVAREX_H66L";
    public static final int BS_GAMEPAD2_PRODUCT_ID = 258;
    public static final String BS_GAMEPAD3_DEVICENAME = "MIVAREX_H66R";
    public static final int BS_GAMEPAD3_PRODUCT_ID = 259;

    /**
     * A single vendor id, 0xffe0 (65504), declared next to the three product ids 257, 258 and 259.
     */
    public final static int BS_GAMEPAD_VENDOR_ID = 0xffe0;
    public static final int INVALID_POINTER_ID = -1;
    /**
     * 0x10 is 16 pointers, half of the 32 allowed by MAX_POINTER_ID_COUNT.
     */
    public static final int MAX_POINTER_COUNT = 0x10;
    public static final int MAX_POINTER_ID_COUNT = 32;
    public static final int GAMEPAD_SOURCE = 16;
    /**
     * Bitwise OR of the platform's keyboard and gamepad source flags, so it carries the bits of
     * both; GAMEPAD_SOURCE above is a plain literal instead.
     */
    public static final int KEYBOARD_SOURCE = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_GAMEPAD;

    public static final String GAMEPAD_KEYMAP_FILE = "bsgamepadmapper.xml";
    public static final String GAMEPAD_USER_KEYMAP_FILE = "bsgamepadmapper_user.xml";

    /**
     * Control indices run 0 to 12 without gaps: buttons take 0 to 9 and the three direction pads
     * take 10 to 12.
     */
    public static final int GAMEBUTTON_START = 0;
    public static final int GAMEBUTTON_SELECT = 1;

    public static final int SET_TOUCH_PAD_CONFIG_DELAY = 10000;

    public static final int GAMEBUTTON_BUTTON_A = 2;
    public static final int GAMEBUTTON_BUTTON_B = 3;
    public static final int GAMEBUTTON_BUTTON_X = 4;
    public static final int GAMEBUTTON_BUTTON_Y = 5;

    public static final int GAMEBUTTON_BUTTON_L1 = 6;
    public static final int GAMEBUTTON_BUTTON_R1 = 7;
    public static final int GAMEBUTTON_BUTTON_L2 = 8;
    public static final int GAMEBUTTON_BUTTON_R2 = 9;

    public static final int DIRECTION_PAD_L = 10;
    public static final int DIRECTION_PAD_R = 11;
    public static final int DIRECTION_PAD_HAT = 12;

    /**
     * 13 is GAMEBUTTON_COUNT (10) plus DIRECTIONPAD_COUNT (3), one per index 0 to 12.
     */
    public static final int GAMEPAD_CONTROL_COUNT = 13;
    public static final int DIRECTIONPAD_COUNT = 3;
    public static final int GAMEBUTTON_COUNT = 10;


    /**
     * 1023 is 2^10 - 1, binary 11 1111 1111: one bit for each of the ten button indices 0 to 9, so
     * a pad index such as 10 falls outside it.
     */
    public static final int GAMEBUTTON_MASK = 1023;

    public static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";

    public static final String SP_GAME_PAD = "bsgamepad";
    public static final  String DEFAULT_EXCLUDED_PACKAGE_NAME = "com.tencent.metal";
    public static final  String EXCLUDED_PACKAGE_NAME = "excluded_package_name";
    public static final  String TENCENT_GATT_MODE_SETTING = "tencent_gatt_mode";
    public static final  String SP_SCREEN_SIZE = "screen_size";
    public static final  String SP_VERTICAL_TIP_COUNT = "vertical_tip_count";
    public static final  String SP_TENCENT_GATT_KEY_MAP_SUFFIX = "_tencent_gatt_key_map";

    public static final int DOWNLOAD_KEYMAP_JOB_ID = 1;
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000, one week in milliseconds; the product is computed in
     * int and still fits below 2,147,483,647 before widening to long.
     */
    public static final long DOWNLOAD_PERIODIC = 7*24 * 60 * 60 * 1000;
    /**
     * Key map XML versions are held as strings; the latest is "3.0", after the "1.0" and "2.0"
     * ones below.
     */
    public static final String LATEST_KEY_MAP_XML_VERSION = "3.0";
    public static final String V1_KEY_MAP_XML_VERSION = "1.0";
    public static final String V2_KEY_MAP_XML_VERSION = "2.0";
    public static final String GAMEPAD_RIGHT_KEYMAP_PNG = "gamepad_right_keymap.png";
    public static final String SP_LATEST_CONFIG_FILE_URL = "lastest_key_map_file_url";

    /**
     * Message codes 0 to 6, each distinct, so one switch on the code can tell them apart.
     */
    public static final int MSG_SWITCH_APP = 0;
    public static final int MSG_CHANGE_DEVICE = 1;
    public static final int MSG_READ_BATTERY = 2;
    public static final int MSG_READ_FUNCTION_KEY = 3;
    public static final int MSG_SET_GATT_MODE = 4;
    public static final int MSG_READ_DEFAULT_FUNCTION_KEY = 5;
    public static final int MSG_SET_TOUCH_PAD_CONFIG = 6;


    /**
     * Battery UUIDs use the standard Bluetooth base UUID with the assigned 16-bit numbers 0x180F
     * (Battery Service), 0x2A19 (Battery Level) and 0x2902 (Client Characteristic Configuration
     * descriptor).
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_NOTIFY_ENABLE_CHARA = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_READ_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The services here use a vendor 128-bit base ending -3c17-d293-8e48-14fe2e4da212, while the
     * 0xffxx characteristics use the standard Bluetooth base.
     */
    public static final  UUID NEW_OTA_SERVICE_UUID = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public static final  UUID READ_DEVICE_CHARACTERISTIC_UUID = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
    public static final  UUID SHARK_SERVICE_UUID = UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212");
    public static final  UUID DEVICE_INFO_CHARACTERISTIC_UUID = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    public static final  UUID GATT_MODE_CHARACTERISTIC_UUID = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");
    public static final  UUID FUNCTION_KEY_CHARACTERISTIC_UUID = UUID.fromString("0000ffeb-0000-1000-8000-00805f9b34fb");
    public static final  UUID DEFAULT_FUNCTION_KEY_CHARACTERISTIC_UUID = UUID.fromString("0000ffec-0000-1000-8000-00805f9b34fb");
    public static final  UUID SHARK_TP_CONFIG_CHARACTERISTIC_UUID = UUID.fromString("0000ffee-0000-1000-8000-00805f9b34fb");


    public static final  UUID ROTATION_SERVICE_UUID = UUID.fromString("0000a0a0-3c17-d293-8e48-14fe2e4da212");
    public static final  UUID ROTATION_WRITE_UUID = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
    public static final  UUID ROTATION_NOTIFY_UUID = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    /**
     * Same 0x2902 configuration descriptor as BATTERY_READ_DESCRIPTOR_UUID.
     */
    public static final  UUID ROTATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    public static final  byte[] ROTATION_GET_RESULT = {(byte)0x05,(byte)0x08,(byte)0x00,(byte)0x00,(byte)0x04};
    public static final  byte[] ROTATION_GET_VERTICAL = {(byte)0x86,(byte)0x08,(byte)0x00,(byte)0x00,(byte)0x04,(byte)0x00};
    public static final  byte[] ROTATION_GET_HORIZONTAL = {(byte)0x86,(byte)0x08,(byte)0x00,(byte)0x00,(byte)0x04,(byte)0x01};
    public static final  byte[] ROTATION_SET_VERTICAL = {(byte)0x06,(byte)0x08,(byte)0x08,(byte)0x00,(byte)0x04,(byte)0x00};
    public static final  byte[] ROTATION_SET_HORIZONTAL = {(byte)0x06,(byte)0x08,(byte)0x08,(byte)0x00,(byte)0x04,(byte)0x01};
    public static final  byte[] ROTATION_SET_RESULT = {(byte)0x86,(byte)0x08,(byte)0x08,(byte)0x00,(byte)0x04,(byte)0x00};

    /**
     * Returns the axis reading, or 0 when its magnitude does not exceed the range's flat value; a
     * null event, an event with no device, or no motion range for this axis and the event's source
     * also give 0. With flat 0.1, a reading of 0.05 returns 0 and -0.3 returns -0.3.
     */
    public static float getCenteredAxis(MotionEvent event , int axis , int historyPos){
        float value = 0.0f;
        if(event == null || event.getDevice() == null){
                return value;
        }else{
            InputDevice.MotionRange range = event.getDevice().getMotionRange(axis , event.getSource());
            if(range != null){
                float flat = range.getFlat();
                // A negative historyPos reads the current sample; any other value indexes the
                // batched history and must be below event.getHistorySize().
                if(historyPos < 0)
                    value = event.getAxisValue(axis);
                else
                    value = event.getHistoricalAxisValue(axis , historyPos);
                // Strict comparison: a reading exactly equal to flat is still treated as resting.
                if(Math.abs(value) > flat)
                    return  value;
                else
                    return 0.0F;
            }else{
                return  value;

            }
        }
    }
}
