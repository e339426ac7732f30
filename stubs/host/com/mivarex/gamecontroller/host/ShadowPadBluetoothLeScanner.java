/*
 * Host stand-in: Robolectric's BluetoothLeScanner shadow, extended so that a scan hears the
 * advertisements of the stand-in gamepads (GamePad) in range. Listed in robolectric.properties.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class ShadowPadBluetoothLeScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        for (GamePad pad : GamePad.all()) {
            pad.advertiseTo(this, filters, callback);
        }
    }
}
