/*
 * Wraps two BluetoothDevice methods that are invoked by name through reflection, one to drop a
 * device's pairing and one to ask whether it is connected. A null device is ignored, and any
 * reflection failure is printed and swallowed.
 */
package com.mivarex.gamecontroller.gamepad.reflectClass;

import android.bluetooth.BluetoothDevice;

import com.mivarex.base.reflectUtils.MethodUtils;

public class BsBluetoothDevice {
    public static void removeBond(BluetoothDevice device) {
        if(device == null) {
            return;
        }
        try {
            MethodUtils.invokeMethod(device, "removeBond");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    public static boolean isConnected(BluetoothDevice device) {
        if(device == null) {
            return false;
        }
        // Stays false when the reflective call throws, so a failed lookup reads the same as "not
        // connected".
        boolean isConnected = false;
        try{
            isConnected = (boolean)MethodUtils.invokeMethod(device, "isConnected");
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return isConnected;
    }
}
