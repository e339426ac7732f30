/*
 * Stand-in for Realsil's core library UUID helper (com.realsil.sdk.core, not served by any
 * registry): the member this project calls.
 */
package com.realsil.sdk.core.bluetooth;

import java.util.UUID;

public final class BluetoothUuid {
    private BluetoothUuid() {
    }

    /** The 16-bit value on the Bluetooth base UUID: 0x180F gives 0000180f-0000-1000-8000-00805f9b34fb. */
    public static UUID fromShortValue(int value) {
        return new UUID(((long) (value & 0xffff) << 32) | 0x1000L, 0x800000805f9b34fbL);
    }
}
