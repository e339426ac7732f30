/*
 * Stand-in for Android's HID-host profile proxy (BluetoothProfile.HID_HOST = 4, the "input device"
 * profile), which BluetoothAdapter.getProfileProxy hands out under Robolectric (see
 * ShadowPadBluetoothAdapter). It connects bonded stand-in gamepads (GamePad); the app calls
 * connect(BluetoothDevice) by reflection.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class HidHostProfile implements BluetoothProfile {

    public boolean connect(BluetoothDevice device) {
        GamePad pad = GamePad.find(device.getAddress());
        return pad != null && pad.hidConnect();
    }

    @Override
    public List<BluetoothDevice> getConnectedDevices() {
        return getDevicesMatchingConnectionStates(new int[] {STATE_CONNECTED});
    }

    @Override
    public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
        List<BluetoothDevice> devices = new ArrayList<>();
        for (GamePad pad : GamePad.all()) {
            for (int state : states) {
                if (pad.getHidState() == state) {
                    devices.add(pad.getDevice());
                }
            }
        }
        return devices;
    }

    @Override
    public int getConnectionState(BluetoothDevice device) {
        GamePad pad = GamePad.find(device.getAddress());
        return pad != null ? pad.getHidState() : STATE_DISCONNECTED;
    }

    @Override
    public BluetoothAdapter getAdapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    @Override
    public void onServiceConnected(IBinder service) {
    }

    @Override
    public void onServiceDisconnected() {
    }
}
