package com.realsil.sdk.dfu.ota;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;

import java.util.UUID;

/**
 * GATT attributes of the OTA service, which the device offers in normal mode.
 */
public final class OtaProfile {

    private OtaProfile() {
    }

    /**
     * The service UUID the app names Constant.NEW_OTA_SERVICE_UUID.
     */
    public static final UUID OTA_SERVICE = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");

    // The characteristic UUIDs below and OPCODE_ENTER_OTA_MODE are this project's own definitions,
    // shared with the stand-in gamepad. They stay clear of the 0xFFD1/0xFFD3/0xFFD5
    // characteristics GamepadManager reads in the same service and of 0xFFE0-0xFFEE, which
    // GattDfuThread takes as image version characteristics.
    /**
     * Written with {@link #OPCODE_ENTER_OTA_MODE}: the device restarts in OTA mode.
     */
    public static final UUID OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = BluetoothUuid.fromShortValue(0xFFC1);
    /**
     * Read: the device's 6-byte address, as it will advertise it in OTA mode.
     */
    public static final UUID OTA_DEVICE_MAC_CHARACTERISTIC_UUID = BluetoothUuid.fromShortValue(0xFFC2);
    /**
     * Read: patch version, little-endian (2 bytes, 4 for IC type 5).
     */
    public static final UUID OTA_PATCH_VERSION_CHARACTERISTIC_UUID = BluetoothUuid.fromShortValue(0xFFC3);
    /**
     * Read: app version, little-endian (2 bytes, 4 for IC type 5).
     */
    public static final UUID OTA_APP_VERSION_CHARACTERISTIC_UUID = BluetoothUuid.fromShortValue(0xFFC4);
    /**
     * Read: patch extension version, 2 bytes little-endian.
     */
    public static final UUID OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID = BluetoothUuid.fromShortValue(0xFFC5);
    /**
     * Read: the device info, see {@link OtaDeviceInfo#parse(byte[])}.
     */
    public static final UUID OTA_DEVICE_INFO_CHARACTERISTIC_UUID = BluetoothUuid.fromShortValue(0xFFC6);

    public static final byte[] OPCODE_ENTER_OTA_MODE = new byte[]{0x01};
}
