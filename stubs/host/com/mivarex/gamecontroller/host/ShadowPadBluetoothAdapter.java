/*
 * Host stand-in: Robolectric's BluetoothAdapter shadow, extended with what the phone's Bluetooth
 * does around the stand-in gamepads (GamePad): enable() turns the radio on with Android's
 * ACTION_STATE_CHANGED broadcasts (TURNING_ON, then ON); getProfileProxy for HID_HOST hands out
 * the HID-host profile (HidHostProfile); bonded pads are among the bonded devices; a legacy
 * startLeScan hears the pads' advertisements. Listed in robolectric.properties.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@Implements(BluetoothAdapter.class)
public class ShadowPadBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean enable() {
        if (getState() == BluetoothAdapter.STATE_ON || getState() == BluetoothAdapter.STATE_TURNING_ON) {
            return true;
        }
        changeState(BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_OFF);
        GamePad.post(() -> changeState(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON));
        return true;
    }

    private void changeState(int state, int previous) {
        setState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        if (profile == BluetoothProfile.HID_HOST && !hasActiveProfileProxy(profile)) {
            setProfileProxy(profile, GamePad.hidHost());
        }
        return super.getProfileProxy(context, listener, profile);
    }

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (super.getBondedDevices() != null) {
            bonded.addAll(super.getBondedDevices());
        }
        // Bonded pads are listed whatever the adapter state, whereas Android gives no bonded
        // devices while the radio is not on.
        for (GamePad pad : GamePad.all()) {
            if (pad.getBondState() == BluetoothDevice.BOND_BONDED) {
                bonded.add(pad.getDevice());
            }
        }
        return bonded;
    }

    @Implementation
    @Override
    protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
        boolean started = super.startLeScan(serviceUuids, callback);
        // Pads advertise only to a scan with no service UUID filter; Android also reports devices
        // whose advertised services match the UUIDs, but a filtered scan here gets no pad
        // advertisements.
        if (started && serviceUuids == null) {
            for (GamePad pad : GamePad.all()) {
                pad.advertiseTo(this, callback);
            }
        }
        return started;
    }
}
