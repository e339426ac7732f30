/*
 * Stand-in for Realsil's core library shared GATT registry (com.realsil.sdk.core, not served by
 * any registry): the members this project calls. One BluetoothGatt per device address, opened
 * with BluetoothDevice.connectGatt.
 */
package com.realsil.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class GlobalGatt {
    private static GlobalGatt sInstance;

    private final Context mContext;
    private final Map<String, BluetoothGatt> mGatts = new HashMap<>();

    private GlobalGatt(Context context) {
        mContext = context;
    }

    public static synchronized void initial(Context context) {
        if (sInstance == null) {
            sInstance = new GlobalGatt(context);
        }
    }

    /** Null until {@link #initial(Context)} was called. */
    public static synchronized GlobalGatt getInstance() {
        return sInstance;
    }

    /**
     * Closes any earlier GATT of the address and opens a new one that reports to callback, so each
     * connect gets its own callback sequence.
     */
    public boolean connect(String address, BluetoothGattCallback callback) {
        closeGatt(address);
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            return false;
        }
        BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(mContext, false, callback);
        if (gatt == null) {
            return false;
        }
        synchronized (mGatts) {
            mGatts.put(address, gatt);
        }
        return true;
    }

    public BluetoothGatt getBluetoothGatt(String address) {
        synchronized (mGatts) {
            return mGatts.get(address);
        }
    }

    public void closeGatt(String address) {
        BluetoothGatt gatt;
        synchronized (mGatts) {
            gatt = mGatts.remove(address);
        }
        if (gatt != null) {
            gatt.close();
        }
    }
}
