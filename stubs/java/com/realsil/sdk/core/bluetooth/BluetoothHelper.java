/*
 * Stand-in for Realsil's core library Bluetooth helper (com.realsil.sdk.core, not served by any
 * registry): the members this project calls.
 */
package com.realsil.sdk.core.bluetooth;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

public final class BluetoothHelper {
    private BluetoothHelper() {
    }

    /** Formats the first six bytes, most significant first, as "AA:BB:CC:DD:EE:FF"; null if fewer. */
    public static String formatAddressPositive(byte[] data) {
        if (data == null || data.length < 6) {
            return null;
        }
        return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                data[0], data[1], data[2], data[3], data[4], data[5]);
    }

    public static boolean isBleSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
