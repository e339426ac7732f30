package com.realsil.sdk.dfu.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.core.DfuThreadCallback;
import com.realsil.sdk.dfu.core.GattDfuThread;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.image.SubFileInfo;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;
import com.realsil.sdk.dfu.ota.OtaProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs an update in two steps: {@link #connectDevice} reads the device info and hands back a
 * config made for the device, then {@link #startOtaProcess} sends the image with a
 * {@link GattDfuThread}. Every callback comes on the main thread.
 */
public class DfuHelper {

    /**
     * onError type: reading the device info failed.
     */
    public static final int ERROR_TYPE_CONNECT = 1;
    /**
     * onError type: the update itself failed.
     */
    public static final int ERROR_TYPE_OTA = 2;

    private final Context mContext;
    private final DfuHelperCallback mCallback;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BluetoothGatt mInfoGatt;
    private GattDfuThread mDfuThread;

    public DfuHelper(Context context, DfuHelperCallback callback) {
        mContext = context;
        mCallback = callback;
    }

    /**
     * Connects, reads the OTA device info and disconnects; then
     * {@link DfuHelperCallback#onTargetInfoChanged} gets the info and the given config, set to the
     * image format of the device's IC type.
     *
     * @param autoConnect as for BluetoothDevice.connectGatt
     */
    public boolean connectDevice(BluetoothDevice device, boolean autoConnect, DfuConfig config) {
        closeInfoGatt();
        ZLogger.d(true, "read target info: " + device.getAddress());
        mInfoGatt = device.connectGatt(mContext, autoConnect, new TargetInfoReader(config));
        return mInfoGatt != null;
    }

    /**
     * One entry per sub-image of a merged file that fits the device; empty for a single image.
     */
    public List<FileTypeInfo> getSupportedFileContents(BinInfo binInfo) {
        List<FileTypeInfo> contents = new ArrayList<>();
        if (binInfo != null && binInfo.supportSubFileInfos != null) {
            for (SubFileInfo subFileInfo : binInfo.supportSubFileInfos) {
                contents.add(new FileTypeInfo(subFileInfo.bitNumber));
            }
        }
        return contents;
    }

    /**
     * Starts sending the configured file; false while an update is still running. The thread is
     * built on the main thread, whose Looper it posts to.
     */
    public boolean startOtaProcess(final DfuConfig config) {
        if (mDfuThread != null && mDfuThread.isAlive()) {
            ZLogger.w("an OTA process is already running");
            return false;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startDfuThread(config);
        } else {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDfuThread(config);
                }
            });
        }
        return true;
    }

    private void startDfuThread(DfuConfig config) {
        mDfuThread = new GattDfuThread(mContext, mThreadCallback, config);
        mDfuThread.start();
    }

    /**
     * Stops a running update and drops the device info connection.
     */
    public void close() {
        if (mDfuThread != null) {
            mDfuThread.abort();
            mDfuThread = null;
        }
        closeInfoGatt();
    }

    private void closeInfoGatt() {
        if (mInfoGatt != null) {
            mInfoGatt.close();
            mInfoGatt = null;
        }
    }

    /**
     * ≤3 takes BEE1 images, 4 BBPRO and later types BEE2.
     */
    private static int getBinFormat(int icType) {
        if (icType <= 3) {
            return BinFactory.BIN_FILE_FORMAT_BEE1;
        } else if (icType == 4) {
            return BinFactory.BIN_FILE_FORMAT_BBPRO;
        } else {
            return BinFactory.BIN_FILE_FORMAT_BEE2;
        }
    }

    /**
     * Connect, discover, read the device info characteristic, close: reports once.
     */
    private class TargetInfoReader extends BluetoothGattCallback {

        private final DfuConfig mConfig;
        private boolean mFinished;

        TargetInfoReader(DfuConfig config) {
            mConfig = config;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) {
                    fail(gatt, 258);
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The link failed or dropped before the info was read.
                fail(gatt, status | 0x800);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(gatt, status | 0x800);
                return;
            }
            BluetoothGattService otaService = gatt.getService(OtaProfile.OTA_SERVICE);
            if (otaService == null) {
                ZLogger.w("OTA_SERVICE not found");
                fail(gatt, 262);
                return;
            }
            BluetoothGattCharacteristic deviceInfo =
                    otaService.getCharacteristic(OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
            if (deviceInfo == null) {
                ZLogger.w("OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found");
                fail(gatt, 263);
                return;
            }
            if (!gatt.readCharacteristic(deviceInfo)) {
                fail(gatt, 270);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic.getValue() == null) {
                fail(gatt, 270);
                return;
            }
            final OtaDeviceInfo info = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_LE);
            info.parse(characteristic.getValue());
            ZLogger.d(info.toString());

            mConfig.setBinFormat(getBinFormat(info.icType));

            if (finish(gatt)) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onTargetInfoChanged(info, mConfig);
                    }
                });
            }
        }

        private void fail(BluetoothGatt gatt, final int error) {
            if (finish(gatt)) {
                ZLogger.w("read target info failed: " + error);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onError(ERROR_TYPE_CONNECT, error);
                    }
                });
            }
        }

        /**
         * Closes the connection; true only the first time, so the result is reported once.
         */
        private synchronized boolean finish(BluetoothGatt gatt) {
            if (mFinished) {
                return false;
            }
            mFinished = true;
            gatt.disconnect();
            gatt.close();
            return true;
        }
    }

    private final DfuThreadCallback mThreadCallback = new DfuThreadCallback() {
        @Override
        public void onStateChanged(final int state, final Throughput throughput) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onProcessStateChanged(state, throughput);
                }
            });
        }

        @Override
        public void onError(final int error) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onError(ERROR_TYPE_OTA, error);
                }
            });
        }

        @Override
        public void onProgressChanged(final DfuProgressInfo progressInfo) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onProgressChanged(progressInfo);
                }
            });
        }

        @Override
        public void onBatteryLevelChanged(final int level) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCallback.onBatteryLevelChanged(level);
                }
            });
        }
    };

    /**
     * Reports of a DfuHelper, all on the main thread. Override the ones needed.
     */
    public abstract static class DfuHelperCallback {

        /**
         * The device info was read; the config is the one given to connectDevice, filled for the
         * device.
         */
        public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo, DfuConfig dfuConfig) {
        }

        /**
         * @param type  {@link #ERROR_TYPE_CONNECT} or {@link #ERROR_TYPE_OTA}
         * @param error the error code
         */
        public void onError(int type, int error) {
        }

        /**
         * A process state of the update; 267 when the image was sent and activated.
         */
        public void onProcessStateChanged(int state, Throughput throughput) {
        }

        /**
         * Progress of the image being sent; this is the progress report DfuHelper makes.
         */
        public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
        }

        /**
         * Progress as a percentage; DfuHelper reports progress through
         * {@link #onProgressChanged(DfuProgressInfo)} only, never through this one.
         */
        public void onProgressChanged(int progress) {
        }

        public void onBatteryLevelChanged(int level) {
        }
    }
}
