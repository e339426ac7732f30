/*
 * Host stand-in: Robolectric's BluetoothGatt shadow, extended so that a GATT client of a stand-in
 * gamepad (GamePad) talks to the pad's GATT server through its PadGattLink: connection, service
 * discovery, reads, writes, descriptor writes, notifications, disconnect and close. Other GATT
 * clients behave as in Robolectric. Listed in robolectric.properties.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;

@Implements(BluetoothGatt.class)
public class ShadowPadBluetoothGatt extends ShadowBluetoothGatt {
    // set by GamePad when this client connects to a pad
    volatile PadGattLink link;

    @Implementation
    @Override
    protected boolean discoverServices() {
        return link != null ? link.discoverServices() : super.discoverServices();
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return link != null ? link.getServices() : super.getServices();
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        return link != null ? link.getService(uuid) : super.getService(uuid);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return link != null ? link.read(characteristic) : super.readCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return link != null ? link.write(characteristic) : super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return link != null ? link.writeDescriptor(descriptor) : super.writeDescriptor(descriptor);
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return link != null ? link.setNotification(characteristic, enable)
                : super.setCharacteristicNotification(characteristic, enable);
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (link != null) {
            link.clientDisconnect();
        } else {
            super.disconnect();
        }
    }

    @Implementation
    @Override
    protected void close() {
        if (link != null) {
            link.close();
        }
        super.close();
    }
}
