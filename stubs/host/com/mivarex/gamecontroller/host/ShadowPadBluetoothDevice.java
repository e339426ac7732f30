/*
 * Host stand-in: Robolectric's BluetoothDevice shadow, extended so that a device whose address is
 * a stand-in gamepad's (GamePad) is that pad: its name, class, bond state and connection state, and
 * its bonding, unbonding and GATT server. Other devices behave as in Robolectric. Listed in
 * robolectric.properties.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Unlike a real BluetoothDevice, name, class, bond state, bonding and connection state come from
 * the GamePad found by address at each call. When no pad has the address, the call goes to
 * Robolectric's shadow.
 */
@Implements(BluetoothDevice.class)
public class ShadowPadBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice realDevice;

    private GamePad pad() {
        return GamePad.find(realDevice.getAddress());
    }

    @Implementation
    @Override
    protected String getName() {
        GamePad pad = pad();
        return pad != null ? pad.getName() : super.getName();
    }

    @Implementation
    @Override
    public BluetoothClass getBluetoothClass() {
        GamePad pad = pad();
        return pad != null ? pad.getBluetoothClass() : super.getBluetoothClass();
    }

    @Implementation
    @Override
    protected int getBondState() {
        GamePad pad = pad();
        return pad != null ? pad.getBondState() : super.getBondState();
    }

    @Implementation
    @Override
    protected boolean createBond() {
        GamePad pad = pad();
        return pad != null ? pad.createBond() : super.createBond();
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        GamePad pad = pad();
        return pad != null ? pad.removeBond() : super.removeBond();
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        GamePad pad = pad();
        return pad != null ? pad.isConnected() : super.isConnected();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return attach(super.connectGatt(context, autoConnect, callback));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                        int transport) {
        return attach(super.connectGatt(context, autoConnect, callback, transport));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                        int transport, int phy) {
        return attach(super.connectGatt(context, autoConnect, callback, transport, phy));
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback,
                                        int transport, int phy, Handler handler) {
        return attach(super.connectGatt(context, autoConnect, callback, transport, phy, handler));
    }

    /**
     * Each connectGatt overload returns Robolectric's client unchanged. A matching pad is handed
     * that client first.
     */
    private BluetoothGatt attach(BluetoothGatt gatt) {
        GamePad pad = pad();
        if (pad != null) {
            pad.attach(gatt);
        }
        return gatt;
    }
}
