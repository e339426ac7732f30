/*
 * Finds, bonds, connects and queries Bluetooth gamepads: an LE scan filtered by manufacturer data
 * collects candidates, bonding then connects them through the HID host profile proxy, and short
 * GATT sessions read each pad's name, firmware version, patch version and battery level or run a
 * calibration exchange. One shared instance holds maps keyed by device address plus left and right
 * slots, and GATT and broadcast callbacks post Message codes to a main-looper Handler that calls
 * the registered listeners. init must run first because it sets the context and adapter.
 * registerBluetoothReceiver drives the bond, HID connect and GATT steps. After the patch version
 * is read, a download thread checks for firmware images and records them in SharedPreferences.
 */
package com.mivarex.gamecontroller.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * 发现，连接，绑定，查询状态，电量，版本, OTA, 校准，事件监听，蓝牙状态监听
 */
public class GamepadManager {
    /**
     * Gates the extra debug logging in closeGatt and the GATT callbacks.
     */
    public static final boolean DBG = true;
    private static final String TAG = "GamepadManager";
    public static final String DEVICE_NAME_V1 = "MIVAREX";
    public static final String DEVICE_NAME_V1_2 = "MIVAREX_H66";
    /**
     * isMivaRexDevice accepts a name read over GATT when it starts with this or DEVICE_NAME_V2R,
     * so any suffix after the prefix still matches.
     */
    public static final String DEVICE_NAME_V2L = "MIVAREX_H66L";
    public static final String DEVICE_NAME_V2R = "MIVAREX_H66R";

    // Battery, the d0ff/e0ff services, ffd5 and ffe4 are the values bsperipheral/gamepad/Constant holds;
    // the others are this project's own definitions, shared with the stand-in gamepads.
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    /**
     * Battery Level characteristic of the standard Battery Service; only its first byte is used,
     * read as an unsigned level.
     */
    private static final UUID BATTERY_READ_CHARA = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");
    private static final UUID OTA_SERVICE_UUID = UUID.fromString("0000ffd0-0000-1000-8000-00805f9b34fb");
    /**
     * Whether a GATT session reads the pad's name at all depends on this service being present; it
     * also holds the firmware and patch version characteristics.
     */
    private static final UUID NEW_OTA_SERVICE_UUID = UUID.fromString("0000d0ff-3c17-d293-8e48-14fe2e4da212");
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("0000d0f0-3c17-d293-8e48-14fe2e4da212");
    private static final UUID READ_PATCH_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
    private static final UUID READ_VERSION_CHARACTERISTIC_UUID = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    private static final UUID READ_NAME_CHARACTERISTIC_UUID = UUID.fromString("0000ffd5-0000-1000-8000-00805f9b34fb");
    /**
     * When this service is present, canAdjust is set, the name is read from
     * READ_NAME_CHARACTERISTIC_UUID2 and not from the OTA service, and calibration uses its
     * CALIBRATION_CHARACTERISTIC_UUID.
     */
    private static final UUID NEW_SERVICE_UUID = UUID.fromString("0000e0ff-3c17-d293-8e48-14fe2e4da212");
    private static final UUID CALIBRATION_CHARACTERISTIC_UUID = UUID.fromString("0000ffe6-0000-1000-8000-00805f9b34fb");
    private static final UUID READ_NAME_CHARACTERISTIC_UUID2 = UUID.fromString("0000ffe4-0000-1000-8000-00805f9b34fb");
    /**
     * The scan callback replaces the decoded payload with the text "911" when the manufacturer id
     * is 911, so that it equals this constant.
     */
    private static final String MIUI_COMPANY = "911";
    /**
     * Compared case-insensitively with the manufacturer-data payload decoded as text.
     */
    private static final String COMPANY_SHARKPAD = "SHARKPAD";
    /**
     * The profile whose proxy is used to connect pads by reflection and to list already connected
     * input devices.
     */
    private static final int BLUETOOTH_INPUT_DEVICE = BluetoothProfile.HID_HOST;
    /**
     * Broadcast action of the input profile that the receiver uses to learn HID connect and
     * disconnect states.
     */
    private static final String ACTION_CONNECTION_STATE_CHANGED = "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
    /**
     * Message codes for mHandler; each code is handled by exactly one case of handleMessage.
     */
    private static final int WHAT_READ_BATTERY = 1;
    private static final int WHAT_READ_VERSION = 2;
    private static final int WHAT_STOP_SCAN = 3;
    private static final int WHAT_STOP_SCAN_TO_BOND = 4;
    private static final int WHAT_DEVICE_CONNECTED = 5;
    private static final int WHAT_NEW_VERSION_FOUND = 6;
    private static final int WHAT_DISCONNECTED = 7;
    private static final int WHAT_CALIBRATION = 8;
    private static final int WHAT_BLUETOOTH_ENABLED = 9;
    private static final int WHAT_BLUETOOTH_SCANNER = 10;

    /**
     * Battery readings below MIN_POWER_LEVEL, or above MAX_POWER_LEVEL and below this value, are
     * only logged as errors; the value is still stored and reported. For example, 120 is logged as
     * an error and 150 is not.
     */
    private static final int MIN_POWER_LEVEL_FOR_HUAWEI = 140;
    private static final int MAX_POWER_LEVEL = 110;
    private static final int MIN_POWER_LEVEL = 60;
    private static final int PERIPHERAL_SHARKPAD = 0x508;
    /**
     * AD type byte that marks a manufacturer-specific data structure in the raw scan record.
     */
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    /**
     * 20 seconds; after this delay WHAT_STOP_SCAN_TO_BOND stops the scan and signals onScannerEnd.
     */
    private static final long SCANNER_DURATION = 20 * 1000;
    /**
     * Preference file and key prefixes. The OTA keys get the pad's name appended, so each name
     * keeps its own version and file entries, for example SP_LATEST_OTA_VERSION followed by the
     * name.
     */
    public static final String SP_GAME_PAD = "bsgamepad";
    public static final String SP_LEFT_VERSION = "left_version";
    public static final String SP_LATEST_OTA_VERSION = "oat_new_version";
    public static final String SP_LATEST_OTA_FILE = "oat_new_file";
    public static final String SP_OTA_PATCH_VERSION = "oat_patch_version";
    public static final String SP_OTA_PATCH_FILE = "oat_patch_file";
    /**
     * Guards creation of the single instance in getInstance.
     */
    private static final Object lockObj = new Object();
    /**
     * Pads being bonded, connecting or connected, keyed by address. bondDevice and a successful
     * name read add entries; bond loss, HID disconnect and a failed connect remove them. Handler
     * cases look devices up here, so a removed pad is no longer reported to its listeners.
     */
    private HashMap<String, ExtendedBluetoothDevice> mConnectedDeviceMap =
            new HashMap<>();
    /**
     * Results of the current scan keyed by address, cleared at each scan start; it also keeps a
     * device from being handled twice in one scan.
     */
    private HashMap<String, ExtendedBluetoothDevice> mScanDevices =
            new HashMap<>();
    /**
     * Addresses waiting for a GATT session; tryConnectNext removes the finished one and opens the
     * next, and an HID disconnect empties it.
     */
    private HashMap<String, BluetoothDevice> mConnectedDevices = new HashMap<>();
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothProfile mBluetoothProfileInputDevice;
    /**
     * Last raw battery value, written from the GATT callback thread.
     */
    private volatile byte[] mReceivedReadData = null;
    private BluetoothGattCharacteristic mBluetoothBatteryReadCharacteristic;
    private OnBatteryChangeListener mOnBatteryChangeListener;
    private OnVersionFoundListener mOnVersionFoundListener;
    private OnNewVersionFoundListener mOnNewVersionFoundListener;
    private BluetoothSocket mBluetoothSocket;
    private BluetoothGattCharacteristic mReadAppCharacteristic;
    /**
     * Kept so that stopScan receives the same callback instance passed to startScan; each
     * bluetoothScanner call replaces it.
     */
    private ScanCallback mScanCallback;
    private ExtendedBluetoothDevice mLeftDevice;
    private ExtendedBluetoothDevice mRightDevice;
    /**
     * Session that is waiting for a calibration notification, so that clear can close it.
     */
    private BluetoothGatt mTmpBluetoothGatt;
    private OnCalibrationListener mOnCalibrationListener;
    public OnBluetoothScannerListener mOnBluetoothScannerListener;

    private static GamepadManager INSTANCE;
    /**
     * Stays true until the adapter reports STATE_ON after start-up. After that, a new proxy is
     * only stored and does not open GATT sessions to input devices that are already connected.
     */
    private boolean isInit = true;

    private GamepadManager() {
    }

    /**
     * Double-checked creation under lockObj. clear sets INSTANCE to null, so the next call builds
     * a fresh instance that needs init again.
     */
    public static GamepadManager getInstance() {
        if (INSTANCE == null) {
            synchronized (lockObj) {
                if (INSTANCE == null) {
                    INSTANCE = new GamepadManager();
                }
            }
        }
        return INSTANCE;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Keeps the application context, not the caller's, because the singleton outlives it. The HID
     * profile proxy is requested only when the adapter is already on; otherwise the receiver's
     * STATE_ON branch requests it later.
     */
    public void init(Context context) {
        mContext = context.getApplicationContext();
        BluetoothManager bluetooth =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetooth.getAdapter();
        Log.d(TAG, "init, bluetooth.isEnabled:" + mBluetoothAdapter.isEnabled());

        mScanDevices.clear();

        if (mBluetoothAdapter.isEnabled() &&
                mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            setProfileProxy(context);
        }
    }

    /**
     * Acts only while the timed stop is still queued, so a call after the timeout, or with no scan
     * running, does nothing. Removing the message first means onScannerEnd fires once per scan.
     */
    public void stopScanner() {
        if (mHandler.hasMessages(WHAT_STOP_SCAN_TO_BOND)) {
            mHandler.removeMessages(WHAT_STOP_SCAN_TO_BOND);
            if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            if (mOnBluetoothScannerListener != null) {
                mOnBluetoothScannerListener.onScannerEnd();
            }
        }
    }

    /**
     * Always returns null. Matching devices reach the listener through WHAT_BLUETOOTH_SCANNER
     * messages, and null is also returned at once when the adapter is off or has no LE scanner.
     */
    public ArrayList<ExtendedBluetoothDevice> bluetoothScanner(Context context) {
        mScanDevices.clear();

        BluetoothLeScanner btScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (!mBluetoothAdapter.isEnabled() || btScanner == null) {
            return null;
        }

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Only results delivered as ALL_MATCHES are processed; other callback types are
                // logged and dropped.
                if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                    Log.e(TAG, "LE Scan has already started");
                    return;
                }

                ScanRecord scanRecord = result.getScanRecord();
                if (scanRecord == null) {
                    return;
                }
                // The first result per address wins for the rest of this scan; later RSSI values
                // are not recorded.
                if (mScanDevices.containsKey(result.getDevice().getAddress())) {
                    return;
                }

                ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result.getDevice(), result.getRssi());
                // Advertisers without a name are skipped before the record is parsed.
                if (device.device.getName() == null) {
                    return;
                }
                byte[] data = scanRecord.getBytes();
                // Walks the AD structures: each has a length byte, then a type byte and length
                // minus one data bytes. For example, [3, 0xFF, a, b] gives len 3 and type 0xFF,
                // copies [a, b], and moves index past both bytes to the next structure.
                int index = 0;
                while (index < data.length) {
                    int len = data[index++] & 0xff;
                    // A zero length ends the significant part of the record, and a length larger
                    // than the bytes left stops parsing instead of reading past the end.
                    if (len == 0) break;
                    if (len > data.length - index) break;

                    int type = data[index++] & 0xff;
                    switch (type) {
                        case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA: {
                            byte[] tmpData = new byte[len - 1];
                            System.arraycopy(data, index, tmpData, 0, len - 1);
                            // The payload is decoded as text with the platform default charset and
                            // compared with the company constants.
                            String str = new String(tmpData);
                            // 设置公司标识
                            int company = scanRecord.getManufacturerSpecificData().keyAt(0);
                            if (911 == company) {
                                str = String.valueOf(company);
                            }
                            if (isMivaRexDevice(str, null)) {
                                device.company = str;
                            } else {
                                // One non-matching manufacturer structure drops the whole result,
                                // so the device is neither stored nor announced.
                                return;
                            }
                        }
                        break;
                        default:
                            break;
                    }

                    // index already points past the type byte, so only the len - 1 data bytes
                    // remain to skip.
                    index += len - 1;
                }
                // Only devices that carried a matching manufacturer structure are kept. The
                // address is posted, not the object, so the listener runs on the main thread and
                // receives the stored entry.
                if (device.company != null) {
                    mScanDevices.put(result.getDevice().getAddress(), device);

                    Message msg = Message.obtain();
                    msg.what = WHAT_BLUETOOTH_SCANNER;
                    msg.obj = device.device.getAddress();
                    mHandler.sendMessage(msg);
                }
            }
        };

        ScanSettings settings = new ScanSettings.Builder()
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // One filter per manufacturer id; a result that matches either filter is delivered.
        List<ScanFilter> filters = new ArrayList<>();

        // SharkPad
        filters.add(new ScanFilter.Builder()
                .setManufacturerData(18515, new byte[]{})
                .build());

        // xiaomi
        addMiuiManufacturerData(filters, miuiBleApplicationId, miuiGamePad2SubId);

        // do scanner
        btScanner.startScan(filters, settings, mScanCallback);

        // Schedules the automatic stop; stopScanner cancels this message when it stops early.
        mHandler.sendEmptyMessageDelayed(WHAT_STOP_SCAN_TO_BOND, SCANNER_DURATION);
        return null;
    }

    /**
     * Gets the HID host proxy asynchronously. During start-up (isInit true), each input device
     * that reflection reports as connected gets a GATT session, so pads that were already
     * connected are identified without a new bond.
     */
    private void setProfileProxy(Context context) {
        mBluetoothAdapter.getProfileProxy(
                context,
                new BluetoothProfile.ServiceListener() {
                    @Override
                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        Log.d(TAG, "bluetooth, onServiceConnected, " +
                                profile + ", " + proxy);
                        mBluetoothProfileInputDevice = proxy;
                        if (!isInit) return;

                        List<BluetoothDevice> connected =
                                mBluetoothProfileInputDevice.getConnectedDevices();
                        if (connected != null && connected.size() > 0) {
                            boolean connecting = false;
                            for (BluetoothDevice device : connected) {
                                Log.d(TAG, "bluetooth, onServiceConnected, " + device.getName() + " " +
                                        device.getAddress() + " bondState:" + device.getBondState() +
                                        " BOND_BONDED:" + BluetoothDevice.BOND_BONDED +
                                        " type:" + Integer.toHexString(device.getBluetoothClass().getDeviceClass()) +
                                        " / " + Integer.toHexString(device.getBluetoothClass().getMajorDeviceClass()));
                                if (deviceConnected(device)) {
                                    connectGatt(context, device);
                                    connecting = true;
                                }
                            }
                            if (connecting) return;
                        } else {
                            Log.d(TAG, "bluetooth, onServiceConnected, no connected devices");
                        }
                    }

                    // With the proxy gone, connectBluetoothInputDevice returns false, so connect
                    // drops any pad it is asked to connect.
                    public void onServiceDisconnected(int profile) {
                        Log.d(TAG, "bluetooth, onServiceDisconnected");
                        mBluetoothProfileInputDevice = null;
                    }
                },
                BLUETOOTH_INPUT_DEVICE);
    }

    /**
     * Returns the internal map itself, so changes made by the caller change this manager's state.
     */
    public HashMap<String, ExtendedBluetoothDevice> getConnectedDevice() {
        return mConnectedDeviceMap;
    }

    public ExtendedBluetoothDevice getLeftDevice() {
        return mLeftDevice;
    }

    public ExtendedBluetoothDevice getRightDevice() {
        return mRightDevice;
    }

    private BroadcastReceiver mBluetoothReceiver;

    /**
     * The receiver object is built once and reused until unregisterBluetoothReceiver clears it. It
     * handles bond changes, adapter on and off, and HID connection changes.
     */
    public void registerBluetoothReceiver(Context context) {
        if (mBluetoothReceiver == null) {
            mBluetoothReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    Log.d(TAG, "action:" + action);
                    switch (action) {
                        // Acts only on pads in the map that are in the bonding state, that is,
                        // pads passed to bondDevice. BOND_NONE drops the pad and reports a
                        // disconnect; BOND_BONDED moves it to connecting and starts the HID
                        // connect.
                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);

                            int preState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, 0);
                            Log.d(TAG, "bond state changed, " + state + "," + preState + " " + device.toString());
                            ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(device.getAddress());
                            if (extendedDevice == null || !extendedDevice.isBonding()) {
                                return;
                            }
                            switch (state) {
                                case BluetoothDevice.BOND_NONE:
                                    mConnectedDeviceMap.remove(device.getAddress());
                                    Message msg = Message.obtain();
                                    msg.what = WHAT_DISCONNECTED;
                                    msg.obj = device.getAddress();
                                    mHandler.sendMessage(msg);
                                    break;
                                case BluetoothDevice.BOND_BONDED:
                                    extendedDevice.stateConnecting();
                                    connect(device);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                        // STATE_ON clears isInit, so the proxy requested again is stored without
                        // auto-opening GATT sessions, and then the listener is told that Bluetooth
                        // is on.
                        case BluetoothAdapter.ACTION_STATE_CHANGED: {
                            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                            switch (state) {
                                case BluetoothAdapter.STATE_ON:
                                    isInit = false;
                                    setProfileProxy(mContext);
                                    mHandler.sendEmptyMessage(WHAT_BLUETOOTH_ENABLED);
                                    break;
                                case BluetoothAdapter.STATE_OFF:
                                    break;
                            }
                        }
                        break;
                        // A known pad in the connecting state becomes connected and gets a GATT
                        // session; a known pad that is already connected is ignored. An unknown
                        // address gets a session only if it is bonded and reflection reports it
                        // connected, and the name read then decides whether it is added.
                        case ACTION_CONNECTION_STATE_CHANGED: {
                            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
                            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            switch (state) {
                                case BluetoothProfile.STATE_CONNECTED: {
                                    ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(device.getAddress());
                                    if (extendedDevice != null) {
                                        if (extendedDevice.isConnected()) {
                                            return;
                                        }
                                        if (extendedDevice.isConnecting()) {
                                            extendedDevice.stateConnected();
                                            connectGatt(context, device);
                                        }

                                        break;
                                    }
                                    Iterator<BluetoothDevice> iterator = mBluetoothAdapter.getBondedDevices().iterator();
                                    while (iterator.hasNext()) {
                                        BluetoothDevice bondDevice = iterator.next();
                                        if (bondDevice.getAddress().equalsIgnoreCase(device.getAddress()) &&
                                                deviceConnected(bondDevice)) {
                                            connectGatt(context, bondDevice);
                                        }
                                    }
                                }
                                break;
                                // Disconnecting is treated like disconnected: the pad is dropped,
                                // the pending session queue is emptied, and WHAT_DISCONNECTED
                                // frees its left or right slot.
                                case BluetoothProfile.STATE_DISCONNECTED:
                                case BluetoothProfile.STATE_DISCONNECTING: {
                                    ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(device.getAddress());
                                    if (extendedDevice != null) {
                                        mConnectedDeviceMap.remove(extendedDevice.device.getAddress());
                                        mConnectedDevices.clear();
                                        Message msg = Message.obtain();
                                        msg.what = WHAT_DISCONNECTED;
                                        msg.obj = extendedDevice.device.getAddress();
                                        mHandler.sendMessage(msg);
                                    }
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                }
            };
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mBluetoothReceiver, filter);
    }

    public void unregisterBluetoothReceiver(Context context) {
        if (mBluetoothReceiver != null) {
            context.unregisterReceiver(mBluetoothReceiver);
            mBluetoothReceiver = null;
        }
    }

    /**
     * Sets adjusting and clears readingBattery so onServicesDiscovered takes the calibration
     * branch. The chain is notification enable, descriptor write, command write and result
     * notification, ending in WHAT_CALIBRATION. If the session closes first,
     * checkAndNotifyAdjustingState reports an error.
     */
    public void calibrationPending(String address) {
        if (!TextUtils.isEmpty(address)) {
            ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(address);
            if (extendedDevice != null) {
                extendedDevice.adjusting = true;
                extendedDevice.readingBattery = false;
                connectGatt(mContext, extendedDevice.device);
            }
        }
    }

    /**
     * Clearing adjusting before posting means each calibration attempt reports at most once. arg1
     * stays 0 from Message.obtain, so the handler calls onAdjustError with code 1.
     */
    private void checkAndNotifyAdjustingState(ExtendedBluetoothDevice extendedDevice) {
        if (extendedDevice == null || !extendedDevice.adjusting) {
            return;
        }

        extendedDevice.adjusting = false;
        Message msg = Message.obtain();
        msg.what = WHAT_CALIBRATION;
        msg.arg2 = 1;
        mHandler.sendMessage(msg);
    }

    /**
     * readingBattery makes the next session read only the battery; the read result then clears the
     * flag and skips the new-version report.
     */
    public void readBattery(String address) {
        if (!TextUtils.isEmpty(address)) {
            ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(address);
            if (extendedDevice != null) {
                extendedDevice.readingBattery = true;
                connectGatt(mContext, extendedDevice.device);
            }
        }
    }

    /**
     * Scan code passes only a company and the name read passes only a name, so each caller
     * exercises one half of the test.
     */
    private boolean isMivaRexDevice(String company, String deviceName) {
        return (company != null &&
                (COMPANY_SHARKPAD.equalsIgnoreCase(company) ||
                        MIUI_COMPANY.equalsIgnoreCase(company))) ||
                (deviceName != null &&
                        deviceName.startsWith(DEVICE_NAME_V2L)) ||
                (deviceName != null &&
                        deviceName.startsWith(DEVICE_NAME_V2R));
    }

    /**
     * A refused connect removes the pad from the map without notifying any listener.
     */
    private void connect(BluetoothDevice device) {
        boolean connected = connectBluetoothInputDevice(device);
        Log.d(TAG, "connect: " + connected);
        if (!connected) {
            mConnectedDeviceMap.remove(device.getAddress());
        }
    }

    public static void deviceRemoveBound(BluetoothDevice device) {
        getInstance().removeBond(device);
    }

    /**
     * Calls the hidden removeBond method by reflection; any failure is printed and swallowed, so
     * callers get no result.
     */
    private void removeBond(BluetoothDevice device) {
        Method m = null;
        try {
            m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when bonding has started. An already bonded device returns false and is
     * removed again, so it is not left in the map. The entry stays in the map while bonding
     * because the receiver ignores bond changes for unknown addresses.
     */
    public boolean bondDevice(ExtendedBluetoothDevice extendedDevice) {
        if (!mConnectedDeviceMap.containsKey(extendedDevice.device.getAddress())) {
            mConnectedDeviceMap.put(extendedDevice.device.getAddress(), extendedDevice);
        }
        Log.v(TAG, "bondDevice, state:" + extendedDevice.device.getBondState());
        if (extendedDevice.device.getBondState() == BluetoothDevice.BOND_BONDED) {
            mConnectedDeviceMap.remove(extendedDevice.device.getAddress());
            return false;
        }

        extendedDevice.stateBonding();
        if (!extendedDevice.device.createBond()) {
            mConnectedDeviceMap.remove(extendedDevice.device.getAddress());
            return false;
        }

        return true;
    }

    /**
     * Calls the hidden connect method of the proxy by reflection. It returns false when the proxy
     * is missing, the method is absent or the call throws. A true result only starts the
     * connection; the outcome arrives through ACTION_CONNECTION_STATE_CHANGED.
     */
    private boolean connectBluetoothInputDevice(BluetoothDevice device) {
        boolean ret = false;
        if (mBluetoothProfileInputDevice != null) {
            Method m = null;
            try {
                m = mBluetoothProfileInputDevice.getClass().getMethod("connect", BluetoothDevice.class);
                m.setAccessible(true);
                Object o = m.invoke(mBluetoothProfileInputDevice, device);
                Log.d(TAG, "Bluetooth.connect:" + o.toString());
                if (o instanceof Boolean) {
                    ret = (boolean) o;
                }
            } catch (NoSuchMethodException
                    | IllegalAccessException
                    | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Each failed or finished session ends here, so a calibration that was still pending is
     * reported as failed once the session closes.
     */
    private void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            String address = gatt.getDevice().getAddress();
            if (DBG) Log.d(TAG, "gatt disconnect and close");
            gatt.close();
            checkAndNotifyAdjustingState(mConnectedDeviceMap.get(address));
        }
    }

    /**
     * Each call opens a new session without auto-connect. All sessions share mGattCallback, which
     * tells them apart only by device address.
     */
    private void connectGatt(Context context, BluetoothDevice device) {
        Log.d(TAG, "connectGatt, device:" + device.getAddress());
        device.connectGatt(context, false, mGattCallback);
    }

    /**
     * Opens a session for one remaining queued address; HashMap order decides which one.
     */
    private void tryConnectNext(Context context, BluetoothDevice device) {
        if (device != null) {
            mConnectedDevices.remove(device.getAddress());
        }

        if (!mConnectedDevices.isEmpty()) {
            Set<String> devices = mConnectedDevices.keySet();
            Iterator<String> iterator = devices.iterator();
            if (iterator.hasNext()) {
                String address = iterator.next();
                connectGatt(context, mConnectedDevices.get(address));
            }
        }
    }

    private void checkLocalVersionAndFile(ExtendedBluetoothDevice extendedDevice) {
        {
            startDownloadAndCheckUpgrade(extendedDevice);
        }
    }

    /**
     * Starts one download thread per call and ignores a null device. The need-download callbacks
     * return true when the stored version differs from the server's, no file path is stored, or
     * the stored file is missing or empty. For example, stored "1.2" against server "1.3" gives
     * true.
     */
    private void startDownloadAndCheckUpgrade(ExtendedBluetoothDevice extendedDevice) {
        if (extendedDevice != null) {
            BsGamePadDownloadThread thread = new BsGamePadDownloadThread(mContext, extendedDevice);
            thread.setOnFinishListener(new BsGamePadDownloadThread.onFinishListener() {
                @Override
                public boolean downloadNewVersion(String serverVersion) {
                    SharedPreferences sp = mContext.getSharedPreferences(SP_GAME_PAD, Context.MODE_PRIVATE);
                    String localVersion = sp.getString(SP_LATEST_OTA_VERSION +
                            extendedDevice.getDeviceName(), "");
                    if (!localVersion.equals(serverVersion)) {
                        return true;
                    }
                    String localAppPath = sp.getString(SP_LATEST_OTA_FILE +
                            extendedDevice.getDeviceName(), "");
                    if (TextUtils.isEmpty(localAppPath)) {
                        return true;
                    }
                    File file = new File(localAppPath);
                    boolean needDownload = !file.exists() || (file.length() <= 0);

                    Log.d(TAG, "new version:" + serverVersion + " localAppPath:" + localAppPath + " needDownload:" + needDownload);
                    return needDownload;
                }

                @Override
                public boolean downloadPatchVersion(String serverVersion) {
                    SharedPreferences sp = mContext.getSharedPreferences(SP_GAME_PAD, Context.MODE_PRIVATE);
                    String localVersion = sp.getString(SP_OTA_PATCH_VERSION +
                            extendedDevice.getDeviceName(), "");
                    if (!localVersion.equals(serverVersion)) {
                        return true;
                    }
                    String localAppPath = sp.getString(SP_OTA_PATCH_FILE +
                            extendedDevice.getDeviceName(), "");
                    if (TextUtils.isEmpty(localAppPath)) {
                        return true;
                    }
                    File file = new File(localAppPath);
                    boolean needDownload = !file.exists() || (file.length() <= 0);

                    Log.d(TAG, "new version:" + serverVersion + " localAppPath:" + localAppPath + " needDownload:" + needDownload);
                    return needDownload;
                }

                @Override
                public void onFinish(String localAppPath, String version, ExtendedBluetoothDevice device) {
                    SharedPreferences sp = mContext.getSharedPreferences(SP_GAME_PAD, Context.MODE_PRIVATE);
                    if (localAppPath == null) {
                        String localVersion = sp.getString(SP_LATEST_OTA_VERSION +
                                device.getDeviceName(), "");
                        if (!localVersion.equals(version)) {
                            // 文件版本不一致
                            return;
                        }
                        localAppPath = sp.getString(SP_LATEST_OTA_FILE +
                                device.getDeviceName(), "");
                    } else {
                        // 记录下载下来的最新的文件
                        sp.edit()
                                .putString(SP_LATEST_OTA_VERSION +
                                        device.getDeviceName(), version)
                                .putString(SP_LATEST_OTA_FILE +
                                        device.getDeviceName(), localAppPath)
                                .apply();
                    }

                    Log.d(TAG, "end Download");

                    if (mOnNewVersionFoundListener != null) {
                        long size = 0;
                        if (!TextUtils.isEmpty(localAppPath)) {
                            File localAppFile = new File(localAppPath);
                            size = localAppFile.length();
                        }

                        Log.d(TAG, "onVersionFound, version:" + version + " size:" + size + " mLocalAppPath:" + localAppPath);
                        ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(device.device.getAddress());
                        if (extendedDevice != null) {
                            extendedDevice.newVersion = version;
                            // Setting one path and clearing the other means a pad holds either a
                            // full image or a patch, whichever finished last.
                            extendedDevice.upgradeFilePath = localAppPath;
                            extendedDevice.patchUpgradeFilePath = null;

                            if (extendedDevice.battery > 0) {
                                if (!mHandler.hasMessages(WHAT_NEW_VERSION_FOUND)) {
                                    Message msg = Message.obtain();
                                    msg.what = WHAT_NEW_VERSION_FOUND;
                                    msg.obj = extendedDevice.device.getAddress();
                                    msg.arg1 = (int) size;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onPatchFinish(String patchAppPath, String version, ExtendedBluetoothDevice device) {
                    SharedPreferences sp = mContext.getSharedPreferences(SP_GAME_PAD, Context.MODE_PRIVATE);
                    if (patchAppPath == null) {
                        String localVersion = sp.getString(SP_OTA_PATCH_VERSION +
                                device.getDeviceName(), "");
                        if (!localVersion.equals(version)) {
                            // 文件版本不一致
                            return;
                        }
                        patchAppPath = sp.getString(SP_OTA_PATCH_FILE +
                                device.getDeviceName(), "");
                    } else {
                        // 记录下载下来的最新的文件
                        sp.edit()
                                .putString(SP_OTA_PATCH_VERSION +
                                        device.getDeviceName(), version)
                                .putString(SP_OTA_PATCH_FILE +
                                        device.getDeviceName(), patchAppPath)
                                .apply();
                    }

                    Log.d(TAG, "end patch Download");

                    if (mOnNewVersionFoundListener != null) {
                        long size = 0;
                        if (!TextUtils.isEmpty(patchAppPath)) {
                            File patchFile = new File(patchAppPath);
                            size = patchFile.length();
                        }

                        Log.d(TAG, "onVersionFound, version:" + version + " size:" + size + " mLocalAppPath:" + patchAppPath);
                        ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(device.device.getAddress());
                        if (extendedDevice != null) {
                            extendedDevice.newVersion = version;
                            extendedDevice.upgradeFilePath = null;
                            extendedDevice.patchUpgradeFilePath = patchAppPath;

                            if (extendedDevice.battery > 0) {
                                if (!mHandler.hasMessages(WHAT_NEW_VERSION_FOUND)) {
                                    Message msg = Message.obtain();
                                    msg.what = WHAT_NEW_VERSION_FOUND;
                                    msg.obj = extendedDevice.device.getAddress();
                                    msg.arg1 = (int) size;
                                    mHandler.sendMessage(msg);
                                }
                            }
                        }
                    }
                }
            });
            thread.start();
        }
    }

    // 设置是否支持校准功能
    private void canAdjust(BluetoothGatt gatt,
                           ExtendedBluetoothDevice device) {
        if (gatt != null &&
                device != null &&
                device.device != null &&
                device.device.equals(gatt.getDevice())) {
            BluetoothGattService calibrationService = gatt.getService(NEW_SERVICE_UUID);
            device.canAdjust = calibrationService != null;
        }
    }

    // 资源回收
    public void clear() {
        if (mTmpBluetoothGatt != null) {
            closeGatt(mTmpBluetoothGatt);
        }
        if (mBluetoothAdapter != null && mBluetoothProfileInputDevice != null) {
            mBluetoothAdapter.closeProfileProxy(BLUETOOTH_INPUT_DEVICE, mBluetoothProfileInputDevice);
        }

        mScanDevices.clear();
        INSTANCE = null;
    }

    /**
     * One callback serves every session. Each completed read chooses the next read from the
     * characteristic UUID, and any step that does not return early falls through to closeGatt,
     * which ends the session.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (DBG) Log.d(TAG, "onConnectionStateChange: " + "status = " + status
                    + ",newState = " + newState);
            // On success, a connect starts service discovery; a disconnect clears the battery
            // flag, reports any pending calibration as failed, and closes the session.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(TAG, "onConnectionStateChange: " + "Connected to GATT server: " + gatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(TAG, "onConnectionStateChange: " + "Disconnected from GATT server");
                    ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(gatt.getDevice().getAddress());
                    if (extendedDevice != null) {
                        extendedDevice.readingBattery = false;
                        checkAndNotifyAdjustingState(extendedDevice);
                    }
                    gatt.close();
                }
            } else {
                // Any non-success status closes the session; closeGatt then reports a pending
                // calibration as failed.
                Log.i(TAG, "onConnectionStateChange error: status " + status + " newState: " + newState);
                ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(gatt.getDevice().getAddress());
                if (extendedDevice != null) {
                    extendedDevice.readingBattery = false;
                }
                closeGatt(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (DBG) Log.d(TAG, "onServicesDiscovered: status = " + status);
            // The flags choose the path: readingBattery reads only the battery, adjusting starts
            // calibration, and otherwise the full chain runs: name, firmware version, patch
            // version, battery. Each early return keeps the session open for the next callback.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(gatt.getDevice().getAddress());
                if (extendedDevice != null && extendedDevice.readingBattery) {
                    BluetoothGattService service = gatt.getService(BATTERY_SERVICE);
                    BluetoothGattCharacteristic batteryRead = service.getCharacteristic(BATTERY_READ_CHARA);
                    if (batteryRead != null) {
                        boolean batteryReading = gatt.readCharacteristic(batteryRead);
                        Log.d(TAG, "onServicesDiscovered, readBattery:" + batteryReading);
                        return;
                    }
                    Log.e(TAG, "Battery characteristic not found");
                } else if (extendedDevice != null && extendedDevice.adjusting) {
                    BluetoothGattService service = gatt.getService(NEW_SERVICE_UUID);
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(CALIBRATION_CHARACTERISTIC_UUID);
                    if (characteristic != null) {
                        // 打开通知
                        gatt.setCharacteristicNotification(characteristic, true);
                        // Every descriptor of the characteristic gets the enable value, and each
                        // completed write runs onDescriptorWrite.
                        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                        Log.d(TAG, "Calibration characteristic writeDescriptor :");
                        return;
                    }
                    Log.e(TAG, "Calibration characteristic not found");
                } else {
                    // 读取手柄名称
                    BluetoothGattService otaService = gatt.getService(NEW_OTA_SERVICE_UUID);
                    if (otaService != null) {
                        BluetoothGattService calibrationService = gatt.getService(NEW_SERVICE_UUID);
                        BluetoothGattCharacteristic readCharacteristic;
                        // Pads with the calibration service expose the name under that service;
                        // others expose it under the OTA service.
                        if (calibrationService == null) {
                            readCharacteristic = otaService.getCharacteristic(READ_NAME_CHARACTERISTIC_UUID);
                        } else {
                            readCharacteristic = calibrationService.getCharacteristic(READ_NAME_CHARACTERISTIC_UUID2);
                        }
                        if (readCharacteristic != null) {
                            gatt.readCharacteristic(readCharacteristic);
                        } else {
                            tryConnectNext(mContext, gatt.getDevice());
                            closeGatt(gatt);
                        }
                        return;
                    }
                    // Devices without the OTA service are not pads this code identifies; the next
                    // queued device is tried and this session is closed below.
                    tryConnectNext(mContext, gatt.getDevice());
                }
            } else {
                tryConnectNext(mContext, gatt.getDevice());
            }

            closeGatt(gatt);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (DBG) Log.d(TAG, "onCharacteristicRead(): status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {

                final UUID uuid = characteristic.getUuid();
                ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(gatt.getDevice().getAddress());

                if (BATTERY_READ_CHARA.equals(uuid)) {
                    mReceivedReadData = characteristic.getValue();
                    Log.i(TAG, "onCharacteristicRead(): mReceivedReadData = " + Arrays.toString(mReceivedReadData)
                            + ", characteristic.getUuid(): " + characteristic.getUuid().toString());

                    if (mReceivedReadData != null) {
                        // Only the first byte counts, read unsigned: 0xFF gives 255, which is
                        // stored like any other value.
                        int battery = (mReceivedReadData[0] & 0xff);
                        if (battery < MIN_POWER_LEVEL) {
                            // 电量错误
                            Log.e(TAG, "Remote battery error, battery: " + battery);
                        } else if (battery > MAX_POWER_LEVEL && battery < MIN_POWER_LEVEL_FOR_HUAWEI) {
                            // 华为的电量有bug
                            Log.e(TAG, "Remote battery error(huawei), battery: " + battery);
                        } else {
                            Log.i(TAG, "Current battery: " + battery);
                        }
                        // Drops a queued battery message so that the listener sees a single,
                        // latest report.
                        if (mHandler.hasMessages(WHAT_READ_BATTERY)) {
                            mHandler.removeMessages(WHAT_READ_BATTERY);
                        }
                        if (extendedDevice == null) return;
                        extendedDevice.battery = battery;

                        Message msg = Message.obtain();
                        msg.what = WHAT_READ_BATTERY;
                        msg.obj = extendedDevice.device.getAddress();
                        mHandler.sendMessage(msg);

                        // readingBattery false means this read ended the full identify chain. A
                        // version found earlier is reported now, using the full image path first
                        // and then the patch path, with the size taken from the file.
                        if (!extendedDevice.readingBattery) {
                            if (mOnNewVersionFoundListener != null &&
                                    extendedDevice.newVersion != null) {
                                if (!mHandler.hasMessages(WHAT_NEW_VERSION_FOUND)) {
                                    String path = extendedDevice.upgradeFilePath;
                                    if (TextUtils.isEmpty(path)) {
                                        path = extendedDevice.patchUpgradeFilePath;
                                    }
                                    if (!TextUtils.isEmpty(path)) {
                                        File file = new File(path);
                                        // 有新版本
                                        msg = Message.obtain();
                                        msg.what = WHAT_NEW_VERSION_FOUND;
                                        msg.obj = extendedDevice.device.getAddress();
                                        msg.arg1 = (int) file.length();
                                        mHandler.sendMessage(msg);
                                    }
                                }
                            }
                        } else {
                            extendedDevice.readingBattery = false;
                        }
                    }
                } else if (READ_VERSION_CHARACTERISTIC_UUID.equals(uuid)) {
                    byte[] originalData = characteristic.getValue();
                    // Trimmed text decoded with the platform charset.
                    String firmwareVersion = new String(originalData).trim();
                    Log.d(TAG, "old firmware version: " + firmwareVersion + " " +
                            ".getValue=" + Arrays.toString(characteristic.getValue()));
                    // Without the patch version characteristic, the session closes here and
                    // WHAT_READ_VERSION is never sent, so no update check runs for this pad.
                    if (extendedDevice != null) {
                        extendedDevice.version = firmwareVersion;
                        BluetoothGattService service = gatt.getService(NEW_OTA_SERVICE_UUID);
                        if (service != null) {
                            BluetoothGattCharacteristic patchVersionRead = service.getCharacteristic(READ_PATCH_VERSION_CHARACTERISTIC_UUID);
                            if (patchVersionRead != null) {
                                if (DBG) Log.d(TAG, "BluetoothGatt readCharacteristic, patchVersionRead:" + gatt.readCharacteristic(patchVersionRead));
                                return;
                            }
                        }
                    }
                } else if (READ_NAME_CHARACTERISTIC_UUID.equals(uuid) ||
                        READ_NAME_CHARACTERISTIC_UUID2.equals(uuid)) {
                    byte[] originalData = characteristic.getValue();
                    // The name is not trimmed; isMivaRexDevice only tests prefixes, so trailing
                    // bytes do not block a match.
                    String gamepadName = new String(originalData);
                    Log.d(TAG, "gamepad name: " + gamepadName + " " +
                            "characteristic.getUuid =" + characteristic.getUuid().toString());
                    if (isMivaRexDevice(null, gamepadName)) {
                        // A pad reached through the HID or start-up path has no entry yet and gets
                        // a new one with RSSI -1.
                        if (extendedDevice == null) {
                            extendedDevice = new ExtendedBluetoothDevice(gatt.getDevice(), -1);
                        }
                        extendedDevice.stateConnected();
                        extendedDevice.setDeviceName(gamepadName);
                        String address = gatt.getDevice().getAddress();
                        // When a same-side pad already fills a slot, the slot is overwritten with
                        // this device; the map entry for this address is put back just below.
                        if (mLeftDevice != null && extendedDevice.isLeftGamepad()) {
                            mConnectedDeviceMap.remove(address);
                            mLeftDevice = extendedDevice;
                        } else if (mRightDevice != null && extendedDevice.isRightGamepad()) {
                            mConnectedDeviceMap.remove(address);
                            mRightDevice = extendedDevice;
                        }
                        if (extendedDevice.isLeftGamepad()) {
                            mLeftDevice = extendedDevice;
                        } else if (extendedDevice.isRightGamepad()) {
                            mRightDevice = extendedDevice;
                        }
                        // 保持连接，存入缓存
                        mConnectedDeviceMap.put(address, extendedDevice);
                        // 是否支持校准功能
                        canAdjust(gatt, extendedDevice);

                        Message msg = Message.obtain();
                        msg.what = WHAT_DEVICE_CONNECTED;
                        msg.obj = address;
                        mHandler.sendMessage(msg);

                        BluetoothGattService service = gatt.getService(NEW_OTA_SERVICE_UUID);
                        if (service != null) {
                            mReadAppCharacteristic = service.getCharacteristic(READ_VERSION_CHARACTERISTIC_UUID);
                            if (mReadAppCharacteristic != null) {
                                // 读取应用版本
                                boolean versionRead = gatt.readCharacteristic(mReadAppCharacteristic);
                                if (DBG) Log.d(TAG, "BluetoothGatt readCharacteristic, versionRead:" + versionRead);
                                return;
                            }
                        }
                    } else {
                        // A name that does not match moves on to the next queued device; this
                        // session is closed at the end of the method.
                        tryConnectNext(mContext, gatt.getDevice());
                    }
                } else if (READ_PATCH_VERSION_CHARACTERISTIC_UUID.equals(uuid)) {
                    byte[] originalData = characteristic.getValue();
                    // 可能多个字节
                    String firmwareVersion = null;
                    // Two little-endian bytes: [0x34, 0x12] gives 0x1234, that is "4660". Fewer
                    // than two bytes leave the version null, and bytes after the second are
                    // ignored.
                    if (originalData.length >= 2) {
                        int low = originalData[0] & 0xff;
                        int high = (originalData[1] & 0xff) << 8;
                        int version = high | low;
                        firmwareVersion = Integer.toString(version);
                    }
                    Log.d(TAG, "patch version: " + firmwareVersion + " " +
                            ".getValue=" + Arrays.toString(characteristic.getValue()));
                    if (extendedDevice != null) {
                        extendedDevice.patchVersion = firmwareVersion;

                        // Replacing a queued message means the version listener and the update
                        // check run once for the latest read.
                        if (mHandler.hasMessages(WHAT_READ_VERSION)) {
                            mHandler.removeMessages(WHAT_READ_VERSION);
                        }
                        Message msg = Message.obtain();
                        msg.what = WHAT_READ_VERSION;
                        msg.obj = extendedDevice.device.getAddress();
                        mHandler.sendMessage(msg);
                        // 读取电量
                        BluetoothGattService service = gatt.getService(BATTERY_SERVICE);
                        mBluetoothBatteryReadCharacteristic = service.getCharacteristic(BATTERY_READ_CHARA);
                        if (mBluetoothBatteryReadCharacteristic != null) {
                            boolean batteryRead = gatt.readCharacteristic(mBluetoothBatteryReadCharacteristic);
                            Log.d(TAG, "BluetoothGatt readCharacteristic, batteryRead:" + batteryRead);
                            return;
                        } else {
                            Log.e(TAG, "Battery characteristic not found");
                        }
                    }
                }
            }
            // Reached for a failed status, an unknown characteristic, or a step with no next read,
            // and it ends the session.
            closeGatt(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (DBG) Log.d(TAG, "onCharacteristicWrite(): status = " + status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Calibration results arrive here. Clearing adjusting first stops closeGatt from
            // adding a second, error report. An empty value closes the session with no report at
            // all.
            ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(gatt.getDevice().getAddress());
            if (extendedDevice != null) {
                extendedDevice.adjusting = false;
                byte[] originalData = characteristic.getValue();
                if (DBG) Log.d(TAG, "onCharacteristicChanged(): " + Arrays.toString(originalData));
                if (originalData.length > 0) {
                    Message msg = Message.obtain();
                    msg.what = WHAT_CALIBRATION;
                    // The byte is sent signed; the handler treats exactly 0x01 as success.
                    msg.arg1 = originalData[0];
                    mHandler.sendMessage(msg);
                }
                mTmpBluetoothGatt = null;
                closeGatt(gatt);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            if (DBG) Log.d(TAG, "onDescriptorRead(): status = " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs after every descriptor write, whatever its status, and writes the one-byte
            // calibration command without response. A write that starts keeps the session open and
            // saves it for clear; otherwise the session closes and the calibration is reported as
            // failed.
            super.onDescriptorWrite(gatt, descriptor, status);
            if (DBG) Log.d(TAG, "onDescriptorWrite(): status = " + status);
            BluetoothGattService service = gatt.getService(NEW_SERVICE_UUID);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(CALIBRATION_CHARACTERISTIC_UUID);
            if (characteristic != null) {
                characteristic.setValue(new byte[]{0x1e});
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                boolean write = gatt.writeCharacteristic(characteristic);
                if (DBG) Log.d(TAG, "Calibration characteristic write :" + write);
                if (write) {
                    mTmpBluetoothGatt = gatt;
                    return;
                }
            } else {
                Log.e(TAG, "Calibration characteristic not found");
            }
            closeGatt(gatt);
        }
    };
    /**
     * Listeners are called in the order they were added; add does not check for duplicates.
     */
    private ArrayList<OnDeviceBoundListener> mOnDeviceBoundListeners =
            new ArrayList<>();

    public void addOnDeviceBoundListener(OnDeviceBoundListener listener) {
        if (listener != null) {
            mOnDeviceBoundListeners.add(listener);
        }
    }

    public void removeOnDeviceBoundListener(OnDeviceBoundListener listener) {
        if (listener != null) {
            mOnDeviceBoundListeners.remove(listener);
        }
    }

    private void onFound(ArrayList<ExtendedBluetoothDevice> devices) {
        for (OnDeviceBoundListener listener : mOnDeviceBoundListeners) {
            listener.onFound(devices);
        }
    }

    static final Byte miuiClassicApplicationId = 0x20;
    static final Byte miuiBleApplicationId = 0x21;
    static final Byte miuiGamePad2SubId = 0x01;
    static final Byte miuiCooler2SubId = 0x02;
    static final Byte miuiGamePad3LeftSubId = 0x03;

    /**
     * Adds a filter on manufacturer id 911, the id the scan callback maps to MIUI_COMPANY.
     */
    private void addMiuiManufacturerData(List<ScanFilter> scanFilters, Byte appId, Byte subId) {
        scanFilters.add(new ScanFilter.Builder().setManufacturerData(911,
                new byte[]{}, new byte[]{}).build());
    }

    /**
     * Records the generation only for the left pad, using commit so the value is written before
     * returning; lastLeftVersion reads it back.
     */
    private void saveDeviceVersion(ExtendedBluetoothDevice extendedDevice) {
        if (extendedDevice.isLeftGamepad()) {
            // 记录蓝牙版本
            SharedPreferences sp = mContext.getSharedPreferences(SP_GAME_PAD, Context.MODE_PRIVATE);
            if (extendedDevice.isV1()) {
                // 代表连接的是BS一代手柄
                sp.edit().putInt(SP_LEFT_VERSION, ExtendedBluetoothDevice.DEVICE_V1).commit();
            } else if (extendedDevice.isV2()) {
                // 代表连接的是BS二代手柄
                sp.edit().putInt(SP_LEFT_VERSION, ExtendedBluetoothDevice.DEVICE_V2).commit();
            }
        }
    }

    /**
     * Calls the hidden isConnected method by reflection and returns false when the method is
     * missing or the call fails.
     */
    public static boolean deviceConnected(BluetoothDevice device) {
        boolean ret = false;
        Method m = null;
        try {
            m = device.getClass().getMethod("isConnected", (Class[]) null);
            if (m != null) {
                Object o = m.invoke(device, (Object[]) null);
                if (o instanceof Boolean) {
                    ret = (boolean) o;
                }
            }
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // 获取上次左手柄bs的蓝牙版本
    public int lastLeftVersion() {
        SharedPreferences sp = mContext.getSharedPreferences(SP_GAME_PAD, Context.MODE_PRIVATE);
        // Returns DEVICE_V2 when no left pad has been recorded yet.
        return sp.getInt(SP_LEFT_VERSION, ExtendedBluetoothDevice.DEVICE_V2);
    }

    private void onConnected(ExtendedBluetoothDevice device) {
        saveDeviceVersion(device);
        for (OnDeviceBoundListener listener : mOnDeviceBoundListeners) {
            listener.onConnected(device);
        }
    }

    private void onDisconnected(String address) {
        for (OnDeviceBoundListener listener : mOnDeviceBoundListeners) {
            listener.onDisconnected(address);
        }
    }

    /**
     * Bound to the main looper, so every listener call below runs on the main thread whatever
     * thread posted the message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_READ_BATTERY: {
                    String address = (String) msg.obj;
                    ExtendedBluetoothDevice device = mConnectedDeviceMap.get(address);
                    if (device != null &&
                            mOnBatteryChangeListener != null) {
                        mOnBatteryChangeListener.onBatteryChanged(device);
                    }
                }
                break;
                case WHAT_READ_VERSION: {
                    String address = (String) msg.obj;
                    // The device can be null here if the pad was removed; the version listener
                    // still receives it, and startDownloadAndCheckUpgrade ignores null.
                    ExtendedBluetoothDevice device = mConnectedDeviceMap.get(address);
                    if (mOnVersionFoundListener != null) {
                        mOnVersionFoundListener.onVersionFound(device);
                    }
                    // 开始检查版本号，并且在手机本地查找镜像
                    checkLocalVersionAndFile(device);
                }
                break;
                // Timed end of a scan; stopScanner removes this message when it stops the scan
                // early.
                case WHAT_STOP_SCAN_TO_BOND: {
                    if (mBluetoothAdapter.isEnabled() && mBluetoothAdapter.getBluetoothLeScanner() != null) {
                        mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
                    }
                    if (mOnBluetoothScannerListener != null) {
                        mOnBluetoothScannerListener.onScannerEnd();
                    }
                }
                break;
                case WHAT_DEVICE_CONNECTED: {
                    String address = (String) msg.obj;
                    ExtendedBluetoothDevice extendedDevice = mConnectedDeviceMap.get(address);
                    if (extendedDevice != null) {
                        extendedDevice.stateConnected();
                        onConnected(extendedDevice);
                    }
                }
                break;
                case WHAT_NEW_VERSION_FOUND: {
                    String address = (String) msg.obj;
                    ExtendedBluetoothDevice device = mConnectedDeviceMap.get(address);
                    // The pad may have disconnected since the message was queued.
                    if (device != null && mOnNewVersionFoundListener != null) {
                        String newVersion = device.newVersion;
                        long size = msg.arg1;
                        mOnNewVersionFoundListener.onNewVersionFound(newVersion, size, device);
                    }
                }
                break;
                case WHAT_DISCONNECTED: {
                    String address = (String) msg.obj;
                    // Only the slot whose address matches is cleared; the listeners get the
                    // address in any case.
                    if (mLeftDevice != null &&
                            mLeftDevice.device.getAddress().equals(address)) {
                        mLeftDevice = null;
                    } else if (mRightDevice != null &&
                            mRightDevice.device.getAddress().equals(address)) {
                        mRightDevice = null;
                    }

                    onDisconnected(address);
                }
                break;
                case WHAT_CALIBRATION: {
                    // 0x01 means success. Otherwise arg2 is the error code: 0 when the pad
                    // answered with another byte, 1 when the session closed first. For example, a
                    // notification byte 0x02 gives onAdjustError(0).
                    int adjusted = msg.arg1;
                    if (mOnCalibrationListener != null) {
                        if (adjusted == 0x01) {
                            mOnCalibrationListener.onAdjustSuccess();
                        } else {
                            mOnCalibrationListener.onAdjustError(msg.arg2);
                        }
                    }
                }
                break;
                case WHAT_BLUETOOTH_ENABLED: {
                    if (mOnBluetoothScannerListener != null) {
                        mOnBluetoothScannerListener.onBluetoothEnabled();
                    }
                }
                break;
                case WHAT_BLUETOOTH_SCANNER: {
                    String address = (String) msg.obj;
                    if (mOnBluetoothScannerListener != null) {
                        // Passes the stored scan entry, which is null if a new scan cleared the
                        // map before this message ran.
                        mOnBluetoothScannerListener.onDeviceScanner(
                                mScanDevices.get(address));
                    }
                }
                break;
            }
        }
    };

    public void setOnBatteryChangeListener(OnBatteryChangeListener listener) {
        mOnBatteryChangeListener = listener;
    }

    public void setOnVersionFoundListener(OnVersionFoundListener listener) {
        mOnVersionFoundListener = listener;
    }

    public void setOnNewVersionFoundListener(OnNewVersionFoundListener listener) {
        mOnNewVersionFoundListener = listener;
    }

    public void setOnCalibrationListener(OnCalibrationListener listener) {
        mOnCalibrationListener = listener;
    }

    /**
     * This one listener receives Bluetooth-enabled events, each new scan result and the end of a
     * scan.
     */
    public void setOnBluetoothEnableListener(OnBluetoothScannerListener listener) {
        mOnBluetoothScannerListener = listener;
    }

    public interface OnDeviceBoundListener {
        void onConnected(ExtendedBluetoothDevice device);

        void onDisconnected(String address);

        void onFound(ArrayList<ExtendedBluetoothDevice> devices);
    }

    /**
     * onDeviceScanner fires once per new address in a scan; onScannerEnd fires on timeout or when
     * stopScanner stops a running scan.
     */
    public interface OnBluetoothScannerListener {
        void onBluetoothEnabled();

        void onDeviceScanner(ExtendedBluetoothDevice device);

        void onScannerEnd();
    }

    public interface OnBatteryChangeListener {
        void onBatteryChanged(ExtendedBluetoothDevice device);
    }

    public interface OnVersionFoundListener {
        void onVersionFound(ExtendedBluetoothDevice device);
    }

    public interface OnNewVersionFoundListener {
        void onNewVersionFound(String version, long size, ExtendedBluetoothDevice device);
    }

    /**
     * onAdjustError receives 1 when the session closed before a result arrived, and 0 when the pad
     * sent a result other than 0x01.
     */
    public interface OnCalibrationListener {
        void onAdjustSuccess();

        void onAdjustError(int error);
    }
}
