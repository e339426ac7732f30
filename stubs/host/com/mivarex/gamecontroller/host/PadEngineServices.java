/*
 * Stand-in part of the gamepads (see GamePad): the GATT services that the key-mapping engine's
 * link (com.mivarex.bsperipheral.gamepad.BsGamePadBluetoothManager) reads and writes, added to a
 * pad through GamePad's addCharacteristic. The battery service is GamePad's own.
 * - left pad, SHARK service: ffea GATT mode (write 01 enters, 00 leaves), ffeb function keys
 *   (read, write; a write is what the next read returns), ffec the factory function keys (read);
 *   32 bytes = 8 records [type, code, x, 0];
 * - left pad, rotation service: a001 takes the rotation commands, a002 notifies the answers;
 * - right pad, SHARK service: ffee touch-pad config, 2 bytes {chirality, stability}, no reply.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

public class PadEngineServices {
    public static final UUID GATT_MODE = UUID.fromString("0000ffea-0000-1000-8000-00805f9b34fb");
    public static final UUID FUNCTION_KEYS = UUID.fromString("0000ffeb-0000-1000-8000-00805f9b34fb");
    public static final UUID DEFAULT_FUNCTION_KEYS = UUID.fromString("0000ffec-0000-1000-8000-00805f9b34fb");
    public static final UUID TOUCH_PAD_CONFIG = UUID.fromString("0000ffee-0000-1000-8000-00805f9b34fb");
    public static final UUID ROTATION_SERVICE = UUID.fromString("0000a0a0-3c17-d293-8e48-14fe2e4da212");
    public static final UUID ROTATION_WRITE = UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
    public static final UUID ROTATION_NOTIFY = UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");

    /**
     * The factory function keys: LT Fire, LB Aim, up Jump, down Crouch, left Lean left, right Lean
     * right (codes 1-based into gamepad_details_all_settings_name), then two unused records.
     */
    public static final byte[] FACTORY_FUNCTION_KEYS = {
            7, 5, 0x1e, 0,
            9, 6, 0, 0,
            5, 1, 0x16, 0,
            1, 2, 0x17, 0,
            4, 13, 0x18, 0,
            2, 14, 0x19, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
    };

    private static final byte[] GET = {0x05, 0x08, 0x00, 0x00, 0x04};
    private static final byte[] SET_VERTICAL = {0x06, 0x08, 0x08, 0x00, 0x04, 0x00};
    private static final byte[] SET_HORIZONTAL = {0x06, 0x08, 0x08, 0x00, 0x04, 0x01};
    private static final byte[] GET_ANSWER = {(byte) 0x86, 0x08, 0x00, 0x00, 0x04};
    private static final byte[] SET_ANSWER = {(byte) 0x86, 0x08, 0x08, 0x00, 0x04, 0x00};

    private volatile boolean horizontal;

    private PadEngineServices() {
    }

    /** Adds the engine's services: the left pad's, or the right pad's for MIVAREX_H66R. */
    public static PadEngineServices addTo(GamePad pad) {
        PadEngineServices services = new PadEngineServices();
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        if ("MIVAREX_H66R".equals(pad.getName())) {
            pad.addCharacteristic(GamePad.SHARK_SERVICE, TOUCH_PAD_CONFIG, write);
            return services;
        }
        pad.addCharacteristic(GamePad.SHARK_SERVICE, GATT_MODE, write);
        pad.addCharacteristic(GamePad.SHARK_SERVICE, FUNCTION_KEYS, read | write)
                .setValue(FACTORY_FUNCTION_KEYS.clone());
        pad.addCharacteristic(GamePad.SHARK_SERVICE, DEFAULT_FUNCTION_KEYS, read)
                .setValue(FACTORY_FUNCTION_KEYS.clone());
        pad.addCharacteristic(ROTATION_SERVICE, ROTATION_WRITE, write).onWrite(services::rotate);
        pad.addCharacteristic(ROTATION_SERVICE, ROTATION_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        return services;
    }

    /** The left pad's rotation: true when it is held horizontally. */
    public boolean isHorizontal() {
        return horizontal;
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
    }

    private void rotate(PadGattLink link, byte[] command) {
        if (Arrays.equals(command, GET)) {
            byte[] answer = Arrays.copyOf(GET_ANSWER, GET_ANSWER.length + 1);
            answer[GET_ANSWER.length] = (byte) (horizontal ? 1 : 0);
            link.notify(ROTATION_SERVICE, ROTATION_NOTIFY, answer);
        } else if (Arrays.equals(command, SET_VERTICAL) || Arrays.equals(command, SET_HORIZONTAL)) {
            horizontal = command[command.length - 1] == 1;
            link.notify(ROTATION_SERVICE, ROTATION_NOTIFY, SET_ANSWER);
        }
    }
}
