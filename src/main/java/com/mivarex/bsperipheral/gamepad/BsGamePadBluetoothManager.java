package com.mivarex.bsperipheral.gamepad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The engine's own GATT link to the pads. A pad is a bonded device named like one of the
 * Constant device names that is connected over HID: the bonded ones found connected at start, and
 * later ones from the HID connection-state broadcast. Each gets a GATT client that reads the
 * battery level and subscribes to the notifying characteristics of the battery, SHARK and
 * rotation services. Results go to the handler: 2 battery, 3 function keys, 4 GATT mode, 5
 * default function keys (see Constant.MSG_*).
 *
 * Commands go to every linked pad that has the characteristic; a pad without it skips the
 * command. Android allows one GATT request at a time per link, so each pad runs its requests from
 * a queue, the next one starting when the callback of the previous one arrives.
 */
public class BsGamePadBluetoothManager {
    private static final String TAG = "BsGamePadBluetoothManager";
    private static final boolean DEBUG = true;

    private static final String[] sGamePadNames = {
            Constant.BS_GAMEPAD1_DEVICENAME,
            Constant.BS_GAMEPAD2_DEVICENAME,
            Constant.BS_GAMEPAD3_DEVICENAME,
    };

    private static final int OP_READ = 0;
    private static final int OP_WRITE = 1;
    private static final int OP_ENABLE_NOTIFICATION = 2;

    private static class GattOperation {
        final int type;
        final UUID service;
        final UUID characteristic;
        final byte[] value;

        GattOperation(int type, UUID service, UUID characteristic, byte[] value) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
        }
    }

    /**
     * One linked pad. Guarded by itself.
     */
    private static class GamePad {
        final String address;
        final String name;
        BluetoothGatt gatt;
        boolean servicesDiscovered;
        boolean busy;
        GattOperation current;
        final LinkedList<GattOperation> operations = new LinkedList<>();
        // Rotation the pad last reported on a002 (true = horizontal); null until it answers.
        Boolean horizontal;
        // Rotation asked for by the last ROTATION_SET_* command, taken when ROTATION_SET_RESULT
        // comes back.
        Boolean pendingHorizontal;

        GamePad(String address, String name) {
            this.address = address;
            this.name = name;
        }
    }

    private Context mContext;
    private Handler mHandler;

    // Address to pad; guarded by itself.
    private final ArrayMap<String, GamePad> mGamePads = new ArrayMap<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED);
            if (DEBUG) Log.d(TAG, "HID " + device.getAddress() + " state " + state);
            if (!isGamePad(device)) {
                return;
            }
            if (state == BluetoothProfile.STATE_CONNECTED) {
                openGatt(device);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                closeGamePad(device.getAddress());
            }
        }
    };

    public BsGamePadBluetoothManager(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;

        // Registered before the scan, so a pad connecting in between is not missed; openGatt
        // links each pad once.
        mContext.registerReceiver(mReceiver,
                new IntentFilter(Constant.ACTION_CONNECTION_STATE_CHANGED));

        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            if (isGamePad(device) && isConnected(device)) {
                openGatt(device);
            }
        }
    }

    /**
     * Writes 1 (enter) or 0 (leave) to the GATT-mode characteristic. A successful write is
     * reported as message 4 with that value.
     */
    public void enableGattMode(boolean enable) {
        for (GamePad pad : getGamePads()) {
            enqueue(pad, new GattOperation(OP_WRITE, Constant.SHARK_SERVICE_UUID,
                    Constant.GATT_MODE_CHARACTERISTIC_UUID, new byte[]{(byte) (enable ? 1 : 0)}));
        }
    }

    /**
     * Writes a ROTATION_* command to a001; the pad answers on a002.
     */
    public void writeRotationToGamePad(byte[] command) {
        for (GamePad pad : getGamePads()) {
            writeRotation(pad, command);
        }
    }

    /**
     * Called on the left pad's function-key click in the excluded app. uniqueId is the input
     * device's unique id, which for a Bluetooth pad is its address. The click flips that pad's
     * rotation: to vertical when it last reported horizontal, else to horizontal.
     */
    public void writeRotationToGamePad(String uniqueId) {
        for (GamePad pad : getGamePads()) {
            if (pad.address.equalsIgnoreCase(uniqueId)) {
                boolean horizontal;
                synchronized (pad) {
                    horizontal = Boolean.TRUE.equals(pad.horizontal);
                }
                writeRotation(pad, horizontal
                        ? Constant.ROTATION_SET_VERTICAL : Constant.ROTATION_SET_HORIZONTAL);
            }
        }
    }

    /**
     * Returns the names of the other linked pads, sorted and joined by "-", or null when there
     * are none.
     */
    public String getDevicesNameExcludeDevice(String deviceName) {
        ArrayList<String> names = new ArrayList<>();
        for (GamePad pad : getGamePads()) {
            if (!pad.name.equals(deviceName)) {
                names.add(pad.name);
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        Collections.sort(names);
        return TextUtils.join("-", names);
    }

    /**
     * config is {chirality, stability}.
     */
    public void sendTouchPadConfig(byte[] config) {
        for (GamePad pad : getGamePads()) {
            enqueue(pad, new GattOperation(OP_WRITE, Constant.SHARK_SERVICE_UUID,
                    Constant.SHARK_TP_CONFIG_CHARACTERISTIC_UUID, config));
        }
    }

    /**
     * Reads the function keys; the reply is message 3.
     */
    public void getFunctionKeyFromGamePad() {
        for (GamePad pad : getGamePads()) {
            enqueue(pad, new GattOperation(OP_READ, Constant.SHARK_SERVICE_UUID,
                    Constant.FUNCTION_KEY_CHARACTERISTIC_UUID, null));
        }
    }

    public void sendFunctionKeyForPubgTencent(byte[] functionKeys) {
        for (GamePad pad : getGamePads()) {
            enqueue(pad, new GattOperation(OP_WRITE, Constant.SHARK_SERVICE_UUID,
                    Constant.FUNCTION_KEY_CHARACTERISTIC_UUID, functionKeys));
        }
    }

    /**
     * Reads the default function keys; the reply is message 5.
     */
    public void getDefaultFunctionKeyFromGamePad() {
        for (GamePad pad : getGamePads()) {
            enqueue(pad, new GattOperation(OP_READ, Constant.SHARK_SERVICE_UUID,
                    Constant.DEFAULT_FUNCTION_KEY_CHARACTERISTIC_UUID, null));
        }
    }

    private void writeRotation(GamePad pad, byte[] command) {
        synchronized (pad) {
            if (Arrays.equals(command, Constant.ROTATION_SET_HORIZONTAL)) {
                pad.pendingHorizontal = true;
            } else if (Arrays.equals(command, Constant.ROTATION_SET_VERTICAL)) {
                pad.pendingHorizontal = false;
            }
        }
        enqueue(pad, new GattOperation(OP_WRITE, Constant.ROTATION_SERVICE_UUID,
                Constant.ROTATION_WRITE_UUID, command));
    }

    private static boolean isGamePad(BluetoothDevice device) {
        for (String name : sGamePadNames) {
            if (name.equals(device.getName())) {
                return true;
            }
        }
        return false;
    }

    // BluetoothDevice.isConnected() is hidden, so it is called by reflection.
    private static boolean isConnected(BluetoothDevice device) {
        try {
            Method m = device.getClass().getMethod("isConnected");
            return (Boolean) m.invoke(device);
        } catch (Exception e) {
            Log.e(TAG, "isConnected", e);
            return false;
        }
    }

    private ArrayList<GamePad> getGamePads() {
        synchronized (mGamePads) {
            return new ArrayList<>(mGamePads.values());
        }
    }

    private GamePad getGamePad(BluetoothGatt gatt) {
        synchronized (mGamePads) {
            return mGamePads.get(gatt.getDevice().getAddress());
        }
    }

    private void openGatt(BluetoothDevice device) {
        GamePad pad;
        synchronized (mGamePads) {
            if (mGamePads.containsKey(device.getAddress())) {
                return;
            }
            pad = new GamePad(device.getAddress(), device.getName());
            mGamePads.put(pad.address, pad);
        }
        if (DEBUG) Log.d(TAG, "connectGatt " + pad.name + " " + pad.address);
        // The pad is listed before connectGatt, because the callbacks may come before it returns.
        BluetoothGatt gatt = device.connectGatt(mContext, false, mGattCallback);
        synchronized (pad) {
            if (pad.gatt == null) {
                pad.gatt = gatt;
            }
        }
    }

    /**
     * Drops the pad's link and reports it gone: battery -1, and GATT mode -1 for a pad that has
     * the GATT-mode characteristic.
     */
    private void closeGamePad(String address) {
        GamePad pad;
        synchronized (mGamePads) {
            pad = mGamePads.remove(address);
        }
        if (pad == null) {
            return;
        }
        boolean hasGattMode;
        synchronized (pad) {
            pad.operations.clear();
            hasGattMode = pad.gatt != null && findCharacteristic(pad.gatt,
                    Constant.SHARK_SERVICE_UUID, Constant.GATT_MODE_CHARACTERISTIC_UUID) != null;
            if (pad.gatt != null) {
                pad.gatt.close();
            }
        }
        if (DEBUG) Log.d(TAG, "gone " + pad.name);
        mHandler.obtainMessage(Constant.MSG_READ_BATTERY, -1, 0, pad.name).sendToTarget();
        if (hasGattMode) {
            mHandler.obtainMessage(Constant.MSG_SET_GATT_MODE, -1, 0, pad.name).sendToTarget();
        }
    }

    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt,
            UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = gatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    private void enqueue(GamePad pad, GattOperation operation) {
        synchronized (pad) {
            pad.operations.add(operation);
        }
        runNext(pad);
    }

    /**
     * Starts queued requests until one is in flight. busy is set before the request, because the
     * callback may arrive inside the call; a request the pad cannot take (no such characteristic)
     * is skipped.
     */
    private void runNext(GamePad pad) {
        synchronized (pad) {
            while (!pad.busy && pad.servicesDiscovered && !pad.operations.isEmpty()) {
                GattOperation operation = pad.operations.poll();
                pad.busy = true;
                pad.current = operation;
                if (!start(pad.gatt, operation)) {
                    pad.busy = false;
                    pad.current = null;
                }
            }
        }
    }

    private void operationDone(GamePad pad) {
        synchronized (pad) {
            pad.busy = false;
            pad.current = null;
        }
        runNext(pad);
    }

    private boolean start(BluetoothGatt gatt, GattOperation operation) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt,
                operation.service, operation.characteristic);
        if (characteristic == null) {
            return false;
        }
        switch (operation.type) {
            case OP_READ:
                return gatt.readCharacteristic(characteristic);
            case OP_WRITE:
                characteristic.setValue(operation.value);
                return gatt.writeCharacteristic(characteristic);
            default:
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor =
                        characteristic.getDescriptor(Constant.BATTERY_READ_DESCRIPTOR_UUID);
                if (descriptor == null) {
                    return false;
                }
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * A value the pad sent, as a read reply or a notification.
     */
    private void onValue(GamePad pad, UUID uuid, byte[] value) {
        if (DEBUG) Log.d(TAG, pad.name + " " + uuid + " = " + Arrays.toString(value));
        if (Constant.BATTERY_NOTIFY_ENABLE_CHARA.equals(uuid)) {
            mHandler.obtainMessage(Constant.MSG_READ_BATTERY, value[0] & 0xff, 0, pad.name)
                    .sendToTarget();
        } else if (Constant.GATT_MODE_CHARACTERISTIC_UUID.equals(uuid)) {
            mHandler.obtainMessage(Constant.MSG_SET_GATT_MODE, value[0], 0, pad.name)
                    .sendToTarget();
        } else if (Constant.FUNCTION_KEY_CHARACTERISTIC_UUID.equals(uuid)) {
            // The receiver takes String.valueOf(obj).getBytes(), which encodes in the default
            // charset (UTF-8 on Android and in the test JVM), so the String is decoded with that
            // same charset. The records' bytes are all below 0x80, which UTF-8 keeps one to one.
            mHandler.obtainMessage(Constant.MSG_READ_FUNCTION_KEY, new String(value))
                    .sendToTarget();
        } else if (Constant.DEFAULT_FUNCTION_KEY_CHARACTERISTIC_UUID.equals(uuid)) {
            mHandler.obtainMessage(Constant.MSG_READ_DEFAULT_FUNCTION_KEY, new String(value))
                    .sendToTarget();
        } else if (Constant.ROTATION_NOTIFY_UUID.equals(uuid)) {
            synchronized (pad) {
                if (Arrays.equals(value, Constant.ROTATION_GET_VERTICAL)) {
                    pad.horizontal = false;
                } else if (Arrays.equals(value, Constant.ROTATION_GET_HORIZONTAL)) {
                    pad.horizontal = true;
                } else if (Arrays.equals(value, Constant.ROTATION_SET_RESULT)) {
                    pad.horizontal = pad.pendingHorizontal;
                }
            }
        }
    }

    /**
     * From API 33 the stack calls the forms that carry the value; older ones call the forms that
     * leave it in the characteristic. Each form handles the value itself, so it is handled once.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (DEBUG) Log.d(TAG, "onConnectionStateChange " + gatt.getDevice().getAddress()
                    + " status " + status + " newState " + newState);
            GamePad pad = getGamePad(gatt);
            if (pad == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS
                    && newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (pad) {
                    pad.gatt = gatt;
                }
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                closeGamePad(pad.address);
            }
        }

        /**
         * Queues, ahead of any command already waiting, a battery read and the subscriptions to
         * every notifying characteristic of the battery, SHARK and rotation services.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            GamePad pad = getGamePad(gatt);
            if (pad == null) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                closeGamePad(pad.address);
                return;
            }
            ArrayList<GattOperation> operations = new ArrayList<>();
            operations.add(new GattOperation(OP_READ, Constant.BATTERY_SERVICE,
                    Constant.BATTERY_NOTIFY_ENABLE_CHARA, null));
            UUID[] services = {Constant.BATTERY_SERVICE, Constant.SHARK_SERVICE_UUID,
                    Constant.ROTATION_SERVICE_UUID};
            for (UUID uuid : services) {
                BluetoothGattService service = gatt.getService(uuid);
                if (service == null) {
                    continue;
                }
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        operations.add(new GattOperation(OP_ENABLE_NOTIFICATION, uuid,
                                c.getUuid(), null));
                    }
                }
            }
            synchronized (pad) {
                pad.operations.addAll(0, operations);
                pad.servicesDiscovered = true;
            }
            runNext(pad);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            onRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            onRead(gatt, characteristic, characteristic.getValue(), status);
        }

        private void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            GamePad pad = getGamePad(gatt);
            if (pad == null) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onValue(pad, characteristic.getUuid(), value);
            }
            operationDone(pad);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            GamePad pad = getGamePad(gatt);
            if (pad == null) {
                return;
            }
            GattOperation operation;
            synchronized (pad) {
                operation = pad.current;
            }
            if (DEBUG) Log.d(TAG, "onCharacteristicWrite " + characteristic.getUuid()
                    + " status " + status);
            if (status == BluetoothGatt.GATT_SUCCESS
                    && Constant.GATT_MODE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                mHandler.obtainMessage(Constant.MSG_SET_GATT_MODE, operation.value[0], 0,
                        pad.name).sendToTarget();
            }
            operationDone(pad);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            GamePad pad = getGamePad(gatt);
            if (pad == null) {
                return;
            }
            operationDone(pad);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, byte[] value) {
            GamePad pad = getGamePad(gatt);
            if (pad != null) {
                onValue(pad, characteristic.getUuid(), value);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            GamePad pad = getGamePad(gatt);
            if (pad != null) {
                onValue(pad, characteristic.getUuid(), characteristic.getValue());
            }
        }
    };
}
