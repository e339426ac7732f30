/*
 * Stand-in part of the gamepads (see GamePad): the pad's side of one GATT client connection, that
 * is one BluetoothGatt from connectGatt. ShadowPadBluetoothGatt hands the client's calls here.
 * Every answer reaches the client's BluetoothGattCallback a little later on the main looper, as
 * Android's Bluetooth stack delivers it asynchronously; one request at a time, as Android allows.
 */
package com.mivarex.gamecontroller.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the remote pad for one BluetoothGatt: each request is checked, marked busy and answered
 * later on the main looper, and nothing queued runs once close is called. Unlike a real link,
 * connecting always succeeds. A notification reaches the client only after two steps:
 * setNotification, and, where the characteristic has a CCCD, a descriptor write whose first byte
 * is nonzero.
 */
public class PadGattLink {
    /** Status a client sees when the pad ends the connection (GATT_CONN_TERMINATE_PEER_USER). */
    public static final int STATUS_PEER_TERMINATED = 19;
    /** Status a client sees when the phone ends it, e.g. on unpairing (GATT_CONN_TERMINATE_LOCAL_HOST). */
    public static final int STATUS_LOCAL_TERMINATED = 22;

    private final GamePad pad;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback callback;
    private final List<BluetoothGattService> services = new CopyOnWriteArrayList<>();
    // "service/characteristic" keys: notifications the client registered for, and CCCDs it enabled
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();
    private volatile boolean connected;
    private volatile boolean closed;
    private volatile boolean busy;

    PadGattLink(GamePad pad, BluetoothGatt gatt, BluetoothGattCallback callback) {
        this.pad = pad;
        this.gatt = gatt;
        this.callback = callback;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends a notification of the characteristic to this client, if it enabled notifications. */
    public void notify(UUID service, UUID characteristic, byte[] value) {
        post(() -> {
            BluetoothGattCharacteristic c = find(service, characteristic);
            if (!connected || c == null || !notifying(c)) {
                return;
            }
            c.setValue(value);
            callback.onCharacteristicChanged(gatt, c, value);
        });
    }

    /** The pad ends this connection; the client gets STATE_DISCONNECTED with the status. */
    public void disconnect(int status) {
        post(() -> {
            if (!connected) {
                return;
            }
            connected = false;
            callback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    void open() {
        post(() -> {
            // Always GATT_SUCCESS here, where a real connection attempt can fail or time out with
            // an error status.
            connected = true;
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    void clientDisconnect() {
        post(() -> {
            if (!connected) {
                return;
            }
            connected = false;
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    void close() {
        closed = true;
        connected = false;
        pad.removeLink(this);
    }

    boolean discoverServices() {
        if (!connected) {
            return false;
        }
        post(() -> {
            services.clear();
            services.addAll(pad.buildServices());
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    List<BluetoothGattService> getServices() {
        return new ArrayList<>(services);
    }

    BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    boolean read(BluetoothGattCharacteristic c) {
        PadCharacteristic model = model(c);
        if (!connected || busy || model == null
                || (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            return false;
        }
        busy = true;
        post(() -> {
            busy = false;
            byte[] value = model.read(this);
            if (value == null) {
                // A ReadHandler returning null fails the read with GATT_READ_NOT_PERMITTED and an
                // empty value, and the characteristic's cached value is left unchanged.
                callback.onCharacteristicRead(gatt, c, new byte[0], BluetoothGatt.GATT_READ_NOT_PERMITTED);
                return;
            }
            c.setValue(value);
            callback.onCharacteristicRead(gatt, c, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    boolean write(BluetoothGattCharacteristic c) {
        PadCharacteristic model = model(c);
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        if (!connected || busy || model == null || c.getValue() == null
                || (c.getProperties() & writable) == 0) {
            return false;
        }
        byte[] value = c.getValue().clone();
        busy = true;
        post(() -> {
            busy = false;
            model.write(this, value);
            callback.onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    boolean writeDescriptor(BluetoothGattDescriptor d) {
        BluetoothGattCharacteristic c = d.getCharacteristic();
        if (!connected || busy || c == null || model(c) == null || d.getValue() == null) {
            return false;
        }
        byte[] value = d.getValue().clone();
        busy = true;
        post(() -> {
            busy = false;
            if (GamePad.CCCD.equals(d.getUuid())) {
                if (value.length > 0 && value[0] != 0) {
                    enabled.add(key(c));
                } else {
                    enabled.remove(key(c));
                }
            }
            callback.onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    boolean setNotification(BluetoothGattCharacteristic c, boolean enable) {
        if (model(c) == null) {
            return false;
        }
        if (enable) {
            registered.add(key(c));
        } else {
            registered.remove(key(c));
        }
        return true;
    }

    private boolean notifying(BluetoothGattCharacteristic c) {
        return registered.contains(key(c))
                && (c.getDescriptor(GamePad.CCCD) == null || enabled.contains(key(c)));
    }

    private PadCharacteristic model(BluetoothGattCharacteristic c) {
        if (c.getService() == null || getService(c.getService().getUuid()) != c.getService()) {
            return null;
        }
        return pad.getCharacteristic(c.getService().getUuid(), c.getUuid());
    }

    private BluetoothGattCharacteristic find(UUID service, UUID characteristic) {
        BluetoothGattService s = getService(service);
        return s != null ? s.getCharacteristic(characteristic) : null;
    }

    private static String key(BluetoothGattCharacteristic c) {
        return c.getService().getUuid() + "/" + c.getUuid();
    }

    private void post(Runnable r) {
        GamePad.post(() -> {
            if (!closed) {
                r.run();
            }
        });
    }
}
