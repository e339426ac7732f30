package com.realsil.sdk.dfu.core;

import com.realsil.sdk.core.bluetooth.BluetoothUuid;

import java.util.UUID;

/**
 * GATT attributes of the DFU service, which the device offers once it is in OTA mode.
 */
public final class DfuProfile {

    private DfuProfile() {
    }

    // The DFU service UUID is the one GamepadManager.DFU_SERVICE_UUID names. The data and control
    // point UUIDs are this project's own definitions, shared with the stand-in gamepad.
    public static final UUID DFU_SERVICE_UUID =
            UUID.fromString("0000d0f0-3c17-d293-8e48-14fe2e4da212");
    /**
     * Image data, written without response in packets of the configured size.
     */
    public static final UUID DFU_DATA_UUID =
            UUID.fromString("0000d0f1-3c17-d293-8e48-14fe2e4da212");
    /**
     * Commands are written here with response; replies come back as notifications.
     */
    public static final UUID DFU_CONTROL_POINT_UUID =
            UUID.fromString("0000d0f2-3c17-d293-8e48-14fe2e4da212");

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = BluetoothUuid.fromShortValue(0x2902);

    public static final UUID BATTERY_SERVICE = BluetoothUuid.fromShortValue(0x180F);
    public static final UUID BATTERY_READ_CHARACTERITIC = BluetoothUuid.fromShortValue(0x2A19);
}
