/*
 * Drives a firmware update of a BLE device over GATT. The flow checks the config, connects, and if
 * needed switches the device into an OTA mode and finds it again by scanning. It then reads device
 * information to choose an update mechanism and an upload routine, streams each image through a
 * data characteristic while commands and notifications go over a control point, and finally
 * validates and activates or resets. The worker thread in run() and the GATT and scan callbacks
 * share volatile flags, the common mErrorState slot and several monitor locks: each blocking
 * helper clears its flag, issues the request, waits on the matching lock with a timeout, and turns
 * a missing callback or recorded error into a DfuException. Calls must follow the order connect,
 * service discovery, notification enable, then commands, because the waits only block while the
 * connection state is 3, and only onServicesDiscovered sets it.
 */
package com.realsil.sdk.dfu.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.realsil.sdk.core.algorithm.CRC16;
import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.bluetooth.BluetoothUuid;
import com.realsil.sdk.core.bluetooth.GlobalGatt;
import com.realsil.sdk.core.bluetooth.scanner.SpecScanRecord;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.core.transaction.SpeedControl;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;
import com.realsil.sdk.dfu.ota.OtaProfile;
import com.realsil.sdk.dfu.utils.AesJni;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * BLE DFU Thread
 */
public class GattDfuThread extends BaseDfuThread {

    /**
     * Config that applyConfig copies settings from; getDfuConfig creates an empty one on demand if
     * none was stored.
     */
    private DfuConfig dfuConfig;

    /**
     * Defaults from DfuProfile; applyConfig replaces all three with the UUID strings from the
     * config, and the GATT callbacks compare against DFU_DATA_UUID to decide which writes count as
     * image progress.
     */
    private UUID DFU_SERVICE_UUID = DfuProfile.DFU_SERVICE_UUID;
    private UUID DFU_DATA_UUID = DfuProfile.DFU_DATA_UUID;
    private UUID DFU_CONTROL_POINT_UUID = DfuProfile.DFU_CONTROL_POINT_UUID;

    /**
     * Address from the config; the scan callback also compares advertised manufacturer data
     * against it for ic types other than 4 and 5.
     */
    private String mDeviceAddress;
    private String mFoundDeviceName;
    /**
     * Address actually connected to; it starts as mDeviceAddress and the scan callback replaces it
     * with the address of the device found advertising in OTA mode.
     */
    private String mNewDeviceAddress;
    private String mImageFilePath;

    private GlobalGatt mGlobalGatt;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattService mOtaService;
    private BluetoothGattCharacteristic mEnterOtaModeCharacteristic;
    private BluetoothGattCharacteristic mOtaMacAddrCharacteristic;
    private BluetoothGattCharacteristic mPatchVersionCharacteristic;
    private BluetoothGattCharacteristic mAppVersionCharacteristic;
    private BluetoothGattCharacteristic mPatchExtensionVersionCharacteristic;
    private BluetoothGattCharacteristic mOtaDeviceInfoCharacteristic;
    /**
     * Image version characteristics found by loadOtaService, in discovery order; readImageVersions
     * concatenates their values when otaVersion is nonzero.
     */
    private List<BluetoothGattCharacteristic> mImageVersionCharacteristics;
    private BluetoothGattService mDfuService;
    private BluetoothGattCharacteristic mControlPointCharacteristic;
    private BluetoothGattCharacteristic mDataCharacteristic;
    private BluetoothGattCharacteristic mBatteryCharacteristic;
    /**
     * Set only by onCharacteristicWrite; writeCharacteristicWithRetry loops until it becomes true.
     */
    private volatile boolean mWriteSuccess;

    // Connection Thread Signals
    private volatile boolean mConnectCallbackReceived = false;
    /**
     * Guards the connect, discovery and disconnect waits; onConnectionStateChange and
     * onServicesDiscovered notify it.
     */
    private final Object mConnectCallbackCalledLock = new Object();

    // BLE Scan Thread Signals
    private Handler mHandler = new Handler();
    /**
     * The scan callback notifies this lock when the target device is found, ending the wait in
     * scanOtaDevice.
     */
    private final Object mScanCallbackCalledLock = new Object();
    private volatile boolean mLeScanning;
    private volatile boolean mDeviceFound = false;

    /**
     * Write waits block on this lock until onCharacteristicWrite sets mWriteCallbackReceived and
     * notifies.
     */
    private final Object mCharacteristicWriteCalledLock = new Object();
    private volatile boolean mWriteCallbackReceived;
    /**
     * Cleared by a congested write callback so the retry loop returns instead of resending a
     * packet already counted as sent.
     */
    private volatile boolean mRetryPending;
    /**
     * Last control point response. It is cleared before every write so that readNotification only
     * returns a response that arrived after the latest command.
     */
    private volatile byte[] mNotificationValue = null;

    /**
     * Read waits block on this lock until onCharacteristicRead stores mReadValue and notifies.
     */
    private final Object mCharacteristicReadCalledLock = new Object();
    private volatile boolean mReadCallbackReceived;
    private volatile byte[] mReadValue = null;

    /**
     * Set only when the client characteristic configuration descriptor write succeeds;
     * setNotificationState checks it after its wait.
     */
    private volatile boolean mDescriptorWriteCallbackReceived = false;
    private volatile boolean mNotificationReceived = false;

    private volatile boolean mMtuChangedCallbackReceived = false;

    /**
     * Updated from busy notifications (response type 0x10, opcode 0x08); waitIfRemoteBusy pauses
     * uploads while it is true.
     */
    private boolean mRemoteBusy = false;
    private final Object mGattStateCallbackCalledLock = new Object();

    /**
     * Chooses the upload routine in transferImage: 1 selects uploadImageWithCheckBuffer, 3 selects
     * a CRC-report routine, and any other value a sequential routine.
     */
    private int mRemoteOtaFunctionInfo = 0;

    /**
     * Offset reported by the device, counted with the 12-byte image header; resumes a transfer,
     * and the CRC routines treat -1 as a value that skips the alignment reload.
     */
    private int mImageUpdateOffset = 0;
    @Deprecated
    private int mOriginalFwVersion;
    /**
     * Bytes per checked buffer. readDeviceInfo, readOtaFunctionInfo and readCurrentBufferSize
     * overwrite the default, each capping it at mMaxBufferCheckSize.
     */
    private int mCurrentMaxBufferSize = 256; //from dfuNotifyRemoteOtaFunctionVersion
    /**
     * Packet size used inside the CRC-report upload routines; readOtaFunctionInfo sets it from the
     * device's reply.
     */
    private int mBufferCheckMtuSize = 16; //from dfuNotifyRemoteOtaFunctionVersion
    /**
     * Packet size from the config; sizes each write in the sequential and check-buffer uploads and
     * sets the speed-control packet size.
     */
    private int mDefaultMaxPacketSize = 20;
    /**
     * Upper bound from the config for the checked buffer size; device values at or above it are
     * replaced by it.
     */
    private int mMaxBufferCheckSize = 256;

    /**
     * Built in applyConfig; the upload loops call start() before each packet and block() after it
     * to pace writes.
     */
    private SpeedControl mSpeedControl;
    /**
     * Parsed device capabilities (ic type, OTA version, encryption, buffer check) that steer
     * almost every branch; prepareOtaEnvironment replaces it with a fresh object before reading.
     */
    private OtaDeviceInfo mOtaDeviceInfo;

    /**
     * Config values are copied before initialize, and any failure while copying is reported
     * through notifyError with 4101.
     */
    public GattDfuThread(Context context, DfuThreadCallback callback, DfuConfig config) {
        super(context, callback);

        // Must run before initialize, which reads the work mode when setting isSkipActiveImage.
        applyConfig(config);

        initialize();

        // Starts the thread in a running state so isRunning passes until aborted is set.
        aborted = false;
    }

    /**
     * Creates an empty DfuConfig only when none was stored, so callers never receive null.
     */
    public DfuConfig getDfuConfig() {
        if (dfuConfig == null) {
            dfuConfig = new DfuConfig();
        }
        return dfuConfig;
    }

    /**
     * Lazily creates an LE device-info object so the scan callback and the transfer code can read
     * fields before any device data is parsed.
     */
    private OtaDeviceInfo getOtaDeviceInfo() {
        if (mOtaDeviceInfo == null) {
            mOtaDeviceInfo = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_LE);
        }
        return mOtaDeviceInfo;
    }

    /**
     * Copies the settings of the given config into this thread.
     *
     * @param config
     */
    private void applyConfig(DfuConfig config) {
        // A null config or a malformed UUID string throws here; the catch reports 4101, and the
        // fields assigned before the failure keep their new values.
        try {
            ZLogger.d(config.toString());
            dfuConfig = config;
            DFU_SERVICE_UUID = UUID.fromString(config.getServiceUuid());
            DFU_DATA_UUID = UUID.fromString(config.getDataUuid());
            DFU_CONTROL_POINT_UUID = UUID.fromString(config.getControlPointUuid());
            mDeviceAddress = config.getAddress();

            mOtaWorkMode = config.getOtaWorkMode();

            mImageFilePath = config.getFilePath();
            mFileIndicator = config.getFileIndicator();
            mBinFormat = config.getBinFormat();
            mVersionCheckMechanism = config.getVersionCheckMechanism();
            mBatteryCheckMechanism = config.getBatteryCheckMechanism();
            mDefaultMaxPacketSize = config.getMaxPacketSize();
            mMaxBufferCheckSize = config.getMaxBufferCheckSize();

            mSpeedControl = new SpeedControl(mDefaultMaxPacketSize, config.getControlSpeed(),
                    config.isSpeedControlEnabled());
            mEncryptKey = config.getSecretKey();
        } catch (Exception e) {
            ZLogger.e(e.toString());
            notifyError(4101);
        }
    }

    /**
     * Resets per-run state and obtains the Bluetooth manager and adapter; if either is missing the
     * method returns early and isInitialized stays false, so run() later fails in isConfigValid.
     */
    private void initialize() {
        setProcessState(257);

        isInitialized = false;
        mGlobalGatt = GlobalGatt.getInstance();
        mAesJni = new AesJni();
        isOtaEnvironmentPrepared = false;
        mIsPause = false;
        mImages = new ArrayList<>();
        mBytesSentBuffer = 0;
        mProgressInfo = new DfuProgressInfo();
        mErrorState = 0;

        // A fresh device-info object drops values parsed during any earlier run.
        mOtaDeviceInfo = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_LE);
        mRemoteBusy = false;
        // Work mode 16 makes run() stop after the last image in state 265 and leave activation to
        // activeImage.
        isSkipActiveImage = mOtaWorkMode == 16;

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                ZLogger.w(true, "Unable to initialize BluetoothManager.");
                return;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            ZLogger.w(true, "Unable to obtain a BluetoothAdapter.");
            return;
        }

        // isInitialized is true only when both the manager and the adapter were obtained.
        // isConfigValid depends on it.
        isInitialized = true;
        ZLogger.d("initialize success");
    }

    /*
     *==========================================================
     * check status and data
     *==========================================================
     */
    protected boolean isRunning() {
        // The thread counts as running until aborted is set; every step checks this before it
        // starts.
        return !aborted;
    }

    /**
     * Checks run in order and the first failure returns false: initialization, a valid Bluetooth
     * address, a non-empty path, the bin extension, then file existence.
     */
    private boolean isConfigValid() {
        if (!isInitialized) {
            ZLogger.w("DfuThread not initialized");
            return false;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(mDeviceAddress)) {
            ZLogger.w(true, "invalid address: " + mDeviceAddress);
            return false;
        }

        if (TextUtils.isEmpty(mImageFilePath)) {
            ZLogger.w(true, "the file path string is null");
            return false;
        }

        // The extension comes from the path string, so "fw.BIN" passes through equalsIgnoreCase
        // while "fw.hex" fails.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(mImageFilePath);
        if (!BinFactory.FILE_EXTENSION_BIN.equalsIgnoreCase(extension)) {
            ZLogger.w(true, "the file extension is not right");
            return false;
        }

        if (!FileUtils.exists(mImageFilePath)) {
            ZLogger.w(true, "the bin file not exist, path: " + mImageFilePath);
            return false;
        }

        return true;
    }

    /**
     * One pass of connect, prepare and optional OTA-mode switch, run once per image; it returns
     * false only when no current image stream could be selected.
     */
    private boolean connectAndPrepare() throws DfuException {
        // 1. connect to the device
        enterStateAndConnect(263, mNewDeviceAddress);

        int errorState;
        // In work mode 0 a missing DFU service means the device still runs normal firmware, so the
        // method continues and switches it into OTA mode below; in any other mode the device must
        // already expose the service.
        if ((errorState = checkDfuService()) != 0) {
            if (mOtaWorkMode != 0) {
                throw new DfuException("load dfu service failed", errorState);
            } else {
                mIsInOtaMode = false;
            }
        }
        // 2. Reload image input stream
        if (!isOtaEnvironmentPrepared) {
            // The environment is prepared only once. On later passes isOtaEnvironmentPrepared is
            // true, so only the current file is selected.
            prepareOtaEnvironment();
        } else {
            selectCurrentImageFile();
        }

        // selectCurrentImageFile may leave the stream null; the error is reported here and run()
        // ends without retrying.
        if (mCurBinInputStream == null) {
            notifyError(4097);
            return false;
        }

        // 3. enter OTA mode
        if (!mIsInOtaMode) {
            // Switching modes needs a full cycle: send the enter command, wait for the disconnect,
            // scan for the device advertising in OTA mode, then connect again to the address it
            // advertises from.
            enterOtaMode();

            // 4. scan new device
            scanOtaDevice();

            // 5. re-connect to target device
            enterStateAndConnect(263, mNewDeviceAddress);

            // 6. get service
            int errorState2;
            if ((errorState2 = checkDfuService()) != 0) {
                throw new DfuException("load dfu service failed", errorState2);
            }
            mIsInOtaMode = true;
        }
        return true;
    }

    /*
     *==========================================================
     * override method
     *==========================================================
     */
    @Override
    public void run() {
        // Runs the whole update on this thread: one loop pass per image, with DfuExceptions either
        // retried once (work mode 0, errors flagged with 0x800) or ending the run with a reset
        // command and an error callback.
        int errorState;
        int connectErrorCount = 0;
        boolean isFinish = false;

        try {
            ZLogger.i("DfuThread running.");

            // The throughput manager's total is set in prepareOtaEnvironment once the image sizes
            // are known.
            getThroughputManager().start();

            long startTime = System.currentTimeMillis();

            if (!isConfigValid()) {
                notifyError(4101);
                return;
            }

            setProcessState(258);

            // Every run starts at the configured address; the scan step may later switch it to the
            // OTA-mode address.
            mNewDeviceAddress = mDeviceAddress;

            if (mOtaWorkMode == 0) {
                mIsInOtaMode = false;
            } else {
                mIsInOtaMode = true;
            }

            // Each pass uploads the current image; isFinish becomes true only after the last
            // image, and the catch either continues or breaks.
            do {
                if (!isRunning()) {
                    notifyError(4102);
                    return;
                }

                try {
                    if (!connectAndPrepare()) {
                        return;
                    }
                    transferImage();

                    // Running total across images, used by mechanism 3 to judge whether the
                    // device's temporary buffer can take the next image.
                    mBytesSentBuffer += getProgressInfo().getBytesSent();

                    isFinish = false;
                    // After the last image, work mode 16 (isSkipActiveImage) parks in state 265
                    // for activeImage; otherwise the image is activated at once and the state
                    // becomes 267.
                    if (getProgressInfo().isLastImageFile()) {
                        ZLogger.d("no pendding image file to upload.");
                        getThroughputManager().sendOver();
                        isFinish = true;
                        if (isSkipActiveImage) {
                            setProcessState(265);
                        } else {
                            sendImageReset();
                            setProcessState(267);
                        }
                    } else {
                        ZLogger.i("has pendding image file to upload");
                        //choose the bin file
                        if (mMechanism == 1) {
                            // reset device, let the bootloader to active next image bin
                            sendImageReset();
                            // Mechanism 1 resets the device after each image, so the next pass
                            // must reconnect to the original address and, in work mode 0, re-enter
                            // OTA mode.
                            mNewDeviceAddress = mDeviceAddress;
                            if (mOtaWorkMode == 0) {
                                mIsInOtaMode = false;
                            } else {
                                mIsInOtaMode = true;
                            }
                        } else if (mMechanism == 3) {
                            // Mechanism 3 keeps uploading on the same link until the temporary
                            // buffer would overflow; for example, otaTempBufferSize 2 gives 8192
                            // bytes, so 5000 sent plus a 4000-byte next image (9000) triggers
                            // activation type 1 and resets the running total.
                            if (mNextBinInputStream != null) {
                                ZLogger.v(String.format(Locale.US,
                                        "nextBinSize=%d, mBytesSentBuffer=%d, otaTempBufferSize=%d",
                                        mNextBinInputStream.remainSizeInBytes(), mBytesSentBuffer,
                                        getOtaDeviceInfo().otaTempBufferSize * 4096));
                                /*
                                 * If next bin size + has send bin size > the otaTempBufferSize,
                                 * the device must activate the image first before the next ota.
                                 */
                                if (mNextBinInputStream.remainSizeInBytes() + mBytesSentBuffer
                                        > getOtaDeviceInfo().otaTempBufferSize * 4096) {
                                    ZLogger.i("make device to enter the ota advertiser mode, and let the app continue update imae");
                                    mBytesSentBuffer = 0;
                                    sendActivateImage((byte) 1);
                                }
                            }
                        }
                    }
                } catch (DfuException e) {
                    // Connection failures from enterStateAndConnect use 256, which lacks the 0x800
                    // flag and is not retried; disconnects recorded by the GATT callback carry
                    // 0x800 and are.
                    ZLogger.e(DfuConstants.parseOtaState(mProcessState) + ", " + e.toString());

                    errorState = e.getErrorNumber();
                    connectErrorCount++;

                    // With work mode 0, the first flagged error (count 1) tears the link down and
                    // retries the pass; the second (count 2) falls through to the reset below.
                    if (mOtaWorkMode == 0 && connectErrorCount < 2
                            && !isNotGattError(errorState)) {
                        terminateConnection(mBluetoothGatt, errorState);
                        continue;
                    }

                    // The reset command is best effort; sendResetSystem logs and swallows its own
                    // write failure.
                    sendResetSystem();

                    if (mOtaWorkMode == 0) {
                        waitUntilDisconnected();
                    }

                    notifyError(errorState);
                    break;
                }
            } while (!isFinish);

            // Reached after the last image or after a break; the current stream is closed here
            // even if notifyError already closed it.
            closeStream(mCurBinInputStream);

            ZLogger.i(true,
                    "DfuThread stopped"
                            + ", time consuming=" + (System.currentTimeMillis() - startTime) + " ms");
        } catch (Exception e) {
            e.printStackTrace();
            ZLogger.e(e.toString());
            notifyError(0);
        }
    }

    /*
     *==========================================================
     * api
     *==========================================================
     */
    public boolean activeImage(boolean needActive) {
        // Only valid while run() has parked in state 265 after the last image in work mode 16;
        // otherwise nothing is sent and false is returned.
        if (mProcessState != 265) {
            ZLogger.w("active image failed, state not right, current state is: " + mProcessState);
            return false;
        }

        // The link may have dropped while waiting for the caller, so the method reconnects with up
        // to 3 attempts before sending anything.
        if (mConnectionState != 3) {
            ZLogger.i(true, "start to re-connect the RCU which going to active image"
                    + ", current state is: "
                    + mConnectionState);
            int errorCode = connectWithRetry(mNewDeviceAddress, 3);
            if (errorCode != 0) {
                ZLogger.e("Something error in OTA process"
                        + ", errorCode: "
                        + errorCode
                        + "mProcessState"
                        + mProcessState);

                notifyError(errorCode);
                return false;
            }
        }

        // true activates the image through sendImageReset; false sends a system reset and reports
        // 274 through notifyError, which also tears the connection down.
        if (needActive) {
            sendImageReset();
            setProcessState(267);
        } else {
            sendResetSystem();

            if (!isFinished()) {
                waitUntilDisconnected();
            }

            notifyError(274);
        }
        return true;
    }

    /*
     *==========================================================
     * private method
     *==========================================================
     */

    /**
     * Determine correct image file name and prepare OTA environment
     *
     * @throws DfuException
     */
    private void prepareOtaEnvironment() throws DfuException {
        // The prepared flag is cleared first so that a failure part-way leaves the environment to
        // be prepared again on the next pass.
        isOtaEnvironmentPrepared = false;
        if (!isRunning()) {
            notifyError(4102);
            return;
        }

        setProcessState(260);

        // A battery check failure under mechanism 2 throws 269 and aborts before any device info
        // is read.
        if (mBatteryCheckMechanism > 0) {
            checkBatteryLevel();
        }

        mOtaDeviceInfo = new OtaDeviceInfo(BluetoothDevice.DEVICE_TYPE_LE);
        // Reads and parses device info, which also sets mCurrentMaxBufferSize; a missing device
        // info characteristic leaves default values.
        readDeviceInfo();

        ZLogger.d(getOtaDeviceInfo().toString());

        // The MAC is needed only for ic types 4 and 5 in work mode 0, where the scan callback
        // matches the advertised manufacturer data against it.
        if (mOtaWorkMode == 0
                && (getOtaDeviceInfo().icType == 5
                || getOtaDeviceInfo().icType == 4)) {
            getOtaDeviceInfo().setDeviceMac(readDeviceMac());
        }

        readImageVersions();

        // Mechanism choice: otaVersion 0 gives 2 if the update-image flag is 1, else 1; a nonzero
        // otaVersion gives 3 when the flag is 1 and otaTempBufferSize is nonzero, 2 when the flag
        // is 1 and it is zero, and 1 otherwise.
        if (getOtaDeviceInfo().otaVersion == 0x00) {
            if (getOtaDeviceInfo().getUpdateImageFlag() == 0x01) {
                mMechanism = 2;
            } else {
                mMechanism = 1;
            }
        } else {
            if (getOtaDeviceInfo().getUpdateImageFlag() == 0x01) {
                if (getOtaDeviceInfo().otaTempBufferSize != 0x00) {
                    mMechanism = 3;
                } else {
                    mMechanism = 2;
                }
            } else {
                if (getOtaDeviceInfo().otaVersion == 0x01) {
                    mMechanism = 1;
                } else {
                    mMechanism = 1;
                }
            }
        }

        ZLogger.d(String.format("mUpdateMechanism=0x%02x", mMechanism));
        // Loading runs after readImageVersions because BinFactory receives the device info,
        // including the versions just read, when it builds the image list.
        loadImageFiles();

        // Total bytes over all selected images, for example 40000 + 24000 gives 64000, handed to
        // the throughput manager.
        int packageSize = 0;
        if (mImages != null && mImages.size() > 0) {
            for (BaseBinInputStream bin : mImages) {
                packageSize += bin.getImageSize();
            }
        }
        getThroughputManager().setPacketSize(packageSize);

        isOtaEnvironmentPrepared = true;
        ZLogger.d("Ota Environment prepared.");
    }

    /**
     * Makes the device enter OTA mode and releases the current connection.
     */
    private void enterOtaMode() throws DfuException {
        // Best-effort switch: sendEnterOtaMode ignores write errors, and the GATT is closed even
        // if the disconnect wait times out.
        if (!isRunning()) {
            notifyError(4102);
            return;
        }

        setProcessState(261);
        sendEnterOtaMode();

        // A connection state of 0 means the device already dropped the link; otherwise wait up to
        // 30 s for its disconnect.
        if (mConnectionState != 0) {
            waitUntilDisconnected();
        }
        // Closing sets the connection state to 5, so the following connect starts from a released
        // GATT.
        closeGatt(mBluetoothGatt);
    }

    /**
     * Scans for the device advertising in OTA mode.
     */
    private void scanOtaDevice() throws DfuException {
        // Throws 265 when no matching device is seen before the wait expires, or 259 if the wait
        // is interrupted.
        if (!isRunning()) {
            notifyError(4102);
            return;
        }

        setProcessState(262);
        mErrorState = 0;
        mDeviceFound = false;

        // The scan stops itself after 30 s, and the wait below is 31 s, so a timeout here means
        // the scan has already ended.
        setLeScanning(true);

        try {
            // The flags are checked inside the lock so that a device found before the wait starts
            // is not missed.
            synchronized (mScanCallbackCalledLock) {
                if (mErrorState == 0 && !mDeviceFound) {
                    mScanCallbackCalledLock.wait(31000L);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("scanLeDevice interrupted" + ", e = " + e.toString());
            mErrorState = 259;
        }

        // Neither a found device nor an error after the wait means the scan window closed without
        // a match.
        if (mErrorState == 0 && !mDeviceFound) {
            ZLogger.w("didn't find the special device");
            // no find special device
            mErrorState = 265;
        }

        if (mErrorState != 0) {
            throw new DfuException("Error while send command", mErrorState);
        }
    }

    // common code for connect
    private void enterStateAndConnect(int newState, String address) throws DfuException {
        // Sets the given process state first, so the GATT callback can tell which phase a
        // disconnect happened in.
        if (!isRunning()) {
            notifyError(4102);
            return;
        }

        setProcessState(newState);
        // Any connection failure, whatever its code, becomes 256 here.
        int errorCode = connectWithRetry(address, 3);
        if (errorCode != 0) {
            ZLogger.e("An error occurred while connecting to the device, report error!!!");
            throw new DfuException("Unable to connect the device", 256);
        }
    }

    /**
     * Tries to connect up to maxRetryCount times, releasing the GATT and pausing 1 s after each
     * failure; it returns 0 on success, the last error after the final attempt, or 4102 when
     * stopped.
     */
    private int connectWithRetry(String address, int maxRetryCount) {
        int errorCode;
        int retryCount = 0;

        while (isRunning()) {
            // Connect to the GATT server on the device
            errorCode = connectDevice(address);
            // Errors carry the 0x800 flag from the callback; masking it off leaves the raw status,
            // so 0x800|133 (2181) masks to 133 and skips the disconnect, while other statuses
            // disconnect before closing.
            if (errorCode == 0) {
                return 0;
            }
            // 133 is GATT_ERROR
            if ((errorCode & ~0x800) != 133) {
                disconnectGatt(mBluetoothGatt);
            } else {
                ZLogger.w(true, "connect fail with GATT_ERROR, do not need disconnect");
            }

            closeGatt(mBluetoothGatt);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // With maxRetryCount 3 the attempts run with retryCount 0, 1 and 2; the third failure
            // makes it 3 and returns that failure's code.
            retryCount++;
            if (retryCount >= maxRetryCount) {
                return errorCode;
            }
        }
        // Only reached when the thread is stopped between attempts.
        return 4102;
    }

    /**
     * Uploads the current image: set up notifications and the upload mode, report the target
     * image, start DFU if starting from zero, send the image data, then validate it. The order
     * matters because each command reads its response from the control point notifications enabled
     * first.
     */
    private void transferImage() throws DfuException {
        if (!isRunning()) {
            notifyError(4102);
            return;
        }

        // State 264 lets onConnectionStateChange record a disconnect during the upload as a
        // flagged error.
        setProcessState(264);

        ZLogger.v(true, String.format("mOtaWorkMode=%s, ICType=%s",
                DfuConstants.parseOtaMode(mOtaWorkMode),
                DfuConstants.parseIcType(getOtaDeviceInfo().icType)));
        ZLogger.i(true, String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)", mImageUpdateOffset, mImageUpdateOffset));

        // Notifications must be on before any command below, since every response arrives as a
        // control point notification.
        ZLogger.d(getProgressInfo().toString());
        // enable Control Point notifications
        setNotificationState(mBluetoothGatt, mControlPointCharacteristic, true);

        // query the remote ota function
        if (getOtaDeviceInfo().icType <= 3) {
            // ic types up to 3 ask for the OTA function version; a positive reply (1) also needs
            // the device's current buffer size for checked-buffer uploads.
            mRemoteOtaFunctionInfo = reportOtaFunctionVersion();
            ZLogger.v(true, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);
            if (mRemoteOtaFunctionInfo == 1) {
                mCurrentMaxBufferSize = readCurrentBufferSize();
                ZLogger.v(true, "mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
            }
        } else {
            // Higher ic types use the buffer-check capability from device info;
            // readOtaFunctionInfo returns 3 when the device replies with buffer-check sizes, else
            // 0.
            ZLogger.d("isBufferCheckEnabled=" + getOtaDeviceInfo().isBufferCheckEnabled());

            if (!getOtaDeviceInfo().isBufferCheckEnabled()) {
                mRemoteOtaFunctionInfo = 0;
            } else {
                mRemoteOtaFunctionInfo = readOtaFunctionInfo();
            }
            ZLogger.v(true, "mRemoteOtaFunctionInfo=" + mRemoteOtaFunctionInfo);
        }
        // The connection parameter request is sent only in work mode 0.
        if (mOtaWorkMode == 0) {
            sendConnectionParameterUpdate();
        }

        // initialize encryption
        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            // AES must initialize with the configured key before any encrypted packet or header is
            // sent; a null key or a failed init reports 4100 and ends the transfer.
            if (mEncryptKey == null || !mAesJni.aesInit(3, mEncryptKey)) {
                ZLogger.w(true, "encrpt initial error");
                notifyError(4100);
                return;
            }
        }

        // target info
        reportTargetImageInfo(getProgressInfo().getCurImageId());

        // enter dfu mode
        if (mImageUpdateOffset == 0) {
            // Start-DFU carries the image header, so it is sent only for a fresh upload (offset
            // 0), not when resuming.
            sendStartDfu();
        }

        // The offset includes the 12-byte header, so with a 4096-byte image an offset of 4108
        // gives 4096, which is not below 4096, and the data phase is skipped and only validation
        // follows.
        if (mImageUpdateOffset - 12 >= getProgressInfo().getImageSizeInBytes()) {
            ZLogger.i(true, "Last send reach the bottom");
        } else {
            ZLogger.v("Step 5.2 send"
                    + " Start OPCODE_DFU_RECEIVE_FW_IMAGE command"
                    + " to Control Point");

            // ic types up to 3 use the plain receive command (work mode 2 has its own variant);
            // every other type announces the offset with the header counted.
            if (getOtaDeviceInfo().icType <= 3) {
                if (mOtaWorkMode == 2) {
                    startReceiveFwImageForWorkMode2(getProgressInfo().getCurImageId());
                } else {
                    startReceiveFwImage(getProgressInfo().getCurImageId());
                }
            } else if (getOtaDeviceInfo().icType == 4) {
                startReceiveFwImageWithOffset(getProgressInfo().getCurImageId());
            } else if (getOtaDeviceInfo().icType == 5) {
                startReceiveFwImageWithOffset(getProgressInfo().getCurImageId());
            } else {
                startReceiveFwImageWithOffset(getProgressInfo().getCurImageId());
            }

            // The elapsed time below is printed from System.nanoTime differences.
            long startTime = System.nanoTime();

            // mRemoteOtaFunctionInfo is 1 only from reportOtaFunctionVersion and 3 only from
            // readOtaFunctionInfo; ic type 5 has its own variant of the CRC-report and sequential
            // routines.
            switch (mRemoteOtaFunctionInfo) {
                case 1:
                    uploadImageWithCheckBuffer(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    break;
                case 3:
                    if (getOtaDeviceInfo().icType == 5) {
                        uploadImageWithCrcCheckForBee2(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    } else {
                        uploadImageWithCrcCheck(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    }
                    break;
                default:
                    if (getOtaDeviceInfo().icType == 5) {
                        uploadImageSequentiallyWithHeader(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    } else {
                        uploadImageSequentially(mBluetoothGatt, mDataCharacteristic, mCurBinInputStream);
                    }
                    break;
            }
            ZLogger.i(true, "Transfer of " + getProgressInfo().getBytesSent()
                    + " bytes has taken " + (System.nanoTime() - startTime) + " ms");
        }

        // Marks the current image as sent in the progress info before validation.
        getProgressInfo().sendOver();

        // Work mode 2 pauses 30 ms before validation.
        if (mOtaWorkMode == 2) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The validate command waits for its response; a failure throws and is handled by run().
        sendValidateFwImage(getProgressInfo().getCurImageId());
    }

    /**
     * Activation without an argument byte; the command helper also closes the link and the stream.
     */
    private void sendImageReset() {
        sendActiveImageCommand(new byte[]{0x04});
    }

    /**
     * Activation with an extra type byte, used by mechanism 3 when the device's temporary buffer
     * would overflow.
     */
    private void sendActivateImage(byte type) {
        sendActiveImageCommand(new byte[]{0x04, type});
    }

    private void sendActiveImageCommand(byte[] value) {
        // Sets state 266, then writes and tears down; the device drops the link after this
        // command, so no response is read.
        setProcessState(266);

        // Write errors are logged and ignored, since the device may drop the link while handling
        // the command.
        try {
            ZLogger.d(true, "<< OPCODE_DFU_ACTIVE_IMAGE_RESET" + "(0x04)");
            writeControlPoint(mControlPointCharacteristic, value);
        } catch (DfuException e) {
            ZLogger.w("Send the last command have some error, ignore it, errorCode="
                    + e.getErrorNumber());
        }

        // State 3 means the link is still up, so wait up to 30 s for the device to disconnect.
        if (mConnectionState == 3) {
            waitUntilDisconnected();
        } else {
            ZLogger.d("device already connected");
        }

        // Releases the GATT and closes the stream whether or not the disconnect was seen.
        terminateConnection(mBluetoothGatt, 0);
        closeStream(mCurBinInputStream);
        ZLogger.i(true, "image active success");
    }

    // a. send image data in sequence (no buffer check)
    private void uploadImageSequentially(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         BaseBinInputStream bbis) throws DfuException {
        // Streams the image in packets of mDefaultMaxPacketSize with no buffer check; the loop
        // ends when onCharacteristicWrite, through updateProgress, reports that the whole file has
        // been sent.
        ZLogger.d(String.format(Locale.US,
                "uploadFirmwareImage: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));
        mErrorState = 0;
        int bufferSize;
        int offset;
        byte[] writeBuffer;

        // One packet buffer is reused for every write; writeCharacteristicValue copies just the
        // valid length out of it.
        writeBuffer = new byte[mDefaultMaxPacketSize];
        isDfuActionFinish = false;
        // Image data uses write without response; the write callback still reports each packet and
        // drives progress.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // isDfuActionFinish is cleared above and set only from updateProgress in the write
        // callback.
        while (!isDfuActionFinish) {
            if (!isRunning()) {
                notifyError(4102);
                return;
            }

            if (mOtaWorkMode != 2) {
                // Outside work mode 2, an image over 102400 bytes that has reached exactly 104000
                // bytes sent jumps to 143348 and the stream skips 39348 bytes; since 104000 +
                // 39348 = 143348, the count stays in step with the stream.
                if (getProgressInfo().getImageSizeInBytes() > 102400
                        && getProgressInfo().getBytesSent() == 104000) {
                    try {
                        getProgressInfo().setBytesSent(143348);
                        bbis.skip(39348);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ZLogger.i(true, "big image reach the special size, skip some packet");
                }
            }

            //speed control
            if (mSpeedControl != null) {
                // Speed control brackets each packet: start() before reading and block() after the
                // write and busy wait.
                mSpeedControl.start();
            }

            try {
                // Work mode 2 puts the 12-byte header in front of the first packet; with a 20-byte
                // packet that is 12 header bytes plus 8 image bytes.
                if (mOtaWorkMode == 2) {
                    offset = getProgressInfo().getBytesSent();
                    if (offset == 0) {
                        final byte[] data_temp = new byte[mDefaultMaxPacketSize];
                        bbis.read(data_temp, mDefaultMaxPacketSize - 12);
                        System.arraycopy(bbis.getHeaderBuf(), 0, writeBuffer, 0, 12);
                        System.arraycopy(data_temp, 0, writeBuffer, 12,
                                mDefaultMaxPacketSize - 12);
                        bufferSize = mDefaultMaxPacketSize;
                    } else {
                        // Keeps each 256-byte block aligned: at offset 240 (240 % 256 = 240, 240 %
                        // 240 = 0) or 496 (496 % 256 = 240) only 16 bytes are read to reach the
                        // next multiple of 256.
                        if (offset % 256 != 0
                                && (offset % 256) % 240 == 0) {
                            bufferSize = bbis.read(writeBuffer, 16);
                        } else {
                            bufferSize = bbis.readPacket(writeBuffer);
                        }
                    }
                } else {
                    // Outside work mode 2 each packet is a full buffer read.
                    bufferSize = bbis.read(writeBuffer, writeBuffer.length);
                }

                // Near the end the packet is cut to what is left, so with 20-byte packets and 7
                // bytes remaining exactly 7 bytes are written.
                if (getProgressInfo().getRemainSizeInBytes() < mDefaultMaxPacketSize) {
                    ZLogger.i(true, "reach the end of the file, only read some");
                    bufferSize = getProgressInfo().getRemainSizeInBytes();
                }

                // Zero or negative means nothing was read or nothing remains; this is reported as
                // a file read error, 257.
                if (bufferSize <= 0) {
                    ZLogger.e("Error while reading file with size: " + bufferSize);
                    throw new DfuException("Error while reading file", 257);
                }

                // encrypt 16-byte blocks
                if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                    // Encrypts full 16-byte blocks from the start of the packet; with bufferSize
                    // 20, i = 20 encrypts bytes 0 to 15 and i = 4 leaves the last 4 bytes plain.
                    // Encrypt mode 0 stops after the first block.
                    for (int i = bufferSize; i > 0; i -= 16) {
                        if (i >= 16) {
                            offset = bufferSize - i;
                            // copy encrypt
                            System.arraycopy(mAesJni.aesEncrypt(writeBuffer, offset, 16), 0,
                                    writeBuffer, offset, 16);
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0x00) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            // Blocks until the write callback reports success or throws after the retry limit or
            // on a recorded error.
            writeCharacteristicWithRetry(gatt, characteristic, writeBuffer, bufferSize);

            // Pauses while the device reports itself busy.
            waitIfRemoteBusy();

            if (mSpeedControl != null) {
                mSpeedControl.block();
            }
        }
    }

    // wait while the remote reports it is busy
    private void waitIfRemoteBusy() {
        // Waits once, up to 60 s, when the device reported busy; any busy-state notification wakes
        // it, as does the timeout, and the caller continues without checking the flag again.
        synchronized (mGattStateCallbackCalledLock) {
            if (mRemoteBusy) {
                ZLogger.w("Remote busy now, just wait!");
                try {
                    mGattStateCallbackCalledLock.wait(60 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                ZLogger.d(true, "Remote idle now, just go!");
            }
        }
    }


    // b. send image data with a CRC16 check of each buffer
    private void uploadImageWithCheckBuffer(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                            BaseBinInputStream bbis) throws DfuException {
        // Reads the image in checked buffers of mCurrentMaxBufferSize, sends each buffer as
        // packets, then asks the device for its CRC16 of the buffer and compares it with the local
        // one before confirming.
        ZLogger.d(true, "updateImageWithCheckBuffer");
        int bufferSize;
        int retransTimes;
        mErrorState = 0;
        byte[] writeBuffer = new byte[mDefaultMaxPacketSize];
        // The checked buffer keeps the plain bytes; encryption only changes the packet copy, so
        // the local CRC below covers unencrypted data.
        byte[] checkImageBuffer = new byte[mCurrentMaxBufferSize];

        boolean isBufferCheckPass;
        isDfuActionFinish = false;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        while (!isDfuActionFinish) {
            if (!isRunning()) {
                notifyError(4102);
                return;
            }

            ZLogger.v(getProgressInfo().toString());

            try {
                // A full buffer is read each time; the last one may come back short.
                bufferSize = bbis.read(checkImageBuffer);

                // If fewer bytes remain than were read, only the remaining count is sent and
                // checked.
                if (getProgressInfo().getRemainSizeInBytes() < bufferSize) {
                    ZLogger.i(true, "File in the middle, only read some,  checkImageBufferSize: "
                            + bufferSize);
                    bufferSize = getProgressInfo().getRemainSizeInBytes();
                }

                if (bufferSize != checkImageBuffer.length) {
                    ZLogger.i(true, "Reach the bottom of the image, checkImageBufferSize: "
                            + bufferSize + "<" + checkImageBuffer.length);
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            // Counts failed checks for this buffer; it is reset for each new buffer.
            retransTimes = 0;
            do {
                int pos = 0;
                while (pos < bufferSize) {
                    //speed control
                    if (mSpeedControl != null) {
                        mSpeedControl.start();
                    }

                    // Splits the buffer into packets; with a 256-byte buffer and 20-byte packets
                    // that is 12 packets of 20 and one of 16.
                    int size = Math.min(writeBuffer.length, bufferSize - pos);
                    System.arraycopy(checkImageBuffer, pos, writeBuffer, 0, size);
                    pos += size;

                    // encrypt the first 16-byte block
                    if (getOtaDeviceInfo().isAesEncryptEnabled() && size >= 16) {
                        // copy encrypt
                        System.arraycopy(mAesJni.aesEncrypt(writeBuffer, 0, 16), 0,
                                writeBuffer, 0, 16);
                    } else if (size <= 0) {
                        ZLogger.e("Error while reading file with bufferSize= " + size);
                        throw new DfuException("Error while reading file", 257);
                    }

                    writeCharacteristicWithRetry(gatt, characteristic, writeBuffer, size);

                    waitIfRemoteBusy();

                    if (mSpeedControl != null) {
                        mSpeedControl.block();
                    }
                }

                // report the mBufferSize bytes
                ZLogger.v(true, "pos: " + pos + ", checkImageBufferSize: "
                        + bufferSize + ", retransBufferCheckTimes: " + retransTimes);
                // The device returns its CRC over the bytes it received and checkCurrentBuffer
                // compares it with CRC16 over the same bufferSize bytes; a mismatch or a non-1
                // status counts as a failure.
                if (!(isBufferCheckPass =
                        checkCurrentBuffer(CRC16.calcCrc16(checkImageBuffer, 0, bufferSize)))) {
                    // Takes back the bytes the write callbacks counted for this buffer, so
                    // progress reflects only confirmed data.
                    getProgressInfo().addBytesSent(0 - bufferSize);
                    retransTimes++;
                    ZLogger.w(true, "check failed, retransBufferCheckTimes: " + retransTimes);
                }

                // send confirm to device and confirm whether it retrans
                sendEnsureCurrentBuffer(isBufferCheckPass);

                // The confirm is sent before this test, so the device learns the result even when
                // the transfer stops; one failure is enough to throw 275.
                if (retransTimes >= 1) {
                    ZLogger.e("Error while buffer check"
                            + ", reach max try times: " + retransTimes
                            + ", MAX_BUFFER_CHECK_RETRANS_TIME: 1");
                    throw new DfuException("Error while buffer check", 275);
                }
            } while (!isBufferCheckPass);
        }
    }

    // c. send image data and report the CRC of each buffer
    private void uploadImageWithCrcCheck(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         BaseBinInputStream bbis) throws DfuException {
        // Sends the image in checked buffers and reports the CRC of each buffer; the device
        // replies with a status and its next offset, which then decides where the next buffer
        // starts.
        ZLogger.v(true, "updateImageWithCheckBufferForBeeUpdate");
        int pos;
        int bufferSize;
        int retransTimes;
        byte[] writeBuffer;
        byte[] checkImageBuffer;
        mErrorState = 0;

        boolean isBufferCheckPass;
        isDfuActionFinish = false;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        while (!isDfuActionFinish) {
            // The failure counter restarts for each buffer.
            retransTimes = 0;

            if (!isRunning()) {
                notifyError(4102);
                return;
            }

            // Fresh buffers are allocated for each checked buffer, sized by the current values of
            // mCurrentMaxBufferSize and mBufferCheckMtuSize.
            checkImageBuffer = new byte[mCurrentMaxBufferSize];
            writeBuffer = new byte[mBufferCheckMtuSize];
            do {
                ZLogger.d(getProgressInfo().toString());
                ZLogger.d(String.format(Locale.US, "mImageUpdateOffset=0x%08x(%d)", mImageUpdateOffset,
                        mImageUpdateOffset));

                // The device offset counts the 12-byte header, so it should equal bytes sent plus
                // 12; if it differs and is not -1, the images are reloaded and the stream is
                // skipped forward to that offset.
                try {
                    //for make sure all data will be send finish
                    if (mImageUpdateOffset != -1
                            && mImageUpdateOffset != getProgressInfo().getBytesSent() + 12) {
                        ZLogger.w("the last sent to remote may not alignment, reinstall input stream");
                        loadImageFiles();
                        seekImageOffset(mImageUpdateOffset, true);
                    }

                    // At offset 0 the first buffer holds the 12 header bytes plus image data, and
                    // the image size is raised by 12 so progress includes the header.
                    if (mImageUpdateOffset == 0x00) {
                        //copy header
                        System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, checkImageBuffer, 0, 12);

                        //copy remain datas
                        final byte[] remainData = new byte[checkImageBuffer.length - 12];
                        mCurBinInputStream.read(remainData, remainData.length);
                        System.arraycopy(remainData, 0, checkImageBuffer, 12, remainData.length);
                        bufferSize = checkImageBuffer.length;

                        getProgressInfo().addImageSizeInBytes(12);
                        getProgressInfo().setBytesSent(0);
                    } else if (mImageUpdateOffset == 12) {
                        // At offset 12 the header is already on the device, so 12 fewer bytes are
                        // sent; with a 256-byte buffer, 244 bytes go out and the next offset is
                        // 256, a whole buffer boundary.
                        int validLen = checkImageBuffer.length - 12;
                        int fillReadLen = mCurBinInputStream.read(checkImageBuffer, validLen);
                        ZLogger.v("validLen=" + fillReadLen);

                        bufferSize = validLen;
                        ZLogger.v("checkImageBufferSize=" + bufferSize);

                        getProgressInfo().setBytesSent(0);
                    } else {
                        // Otherwise reads a full buffer, or only what remains; for example 100
                        // bytes left and a 256-byte buffer reads 100.
                        int expectBufferCheckSize = Math.min(mCurrentMaxBufferSize,
                                mCurBinInputStream.remainSizeInBytes());
                        bufferSize = mCurBinInputStream.read(checkImageBuffer, expectBufferCheckSize);
                        if (bufferSize != checkImageBuffer.length) {
                            ZLogger.i(true, "Reach the bottom of the image");
                        }
                    }
                } catch (IOException e) {
                    throw new DfuException("Error while reading file", 257);
                }
                ZLogger.d(getProgressInfo().toString());
                ZLogger.d(String.format(Locale.US, "checkImageBufferSize=%d", bufferSize));

                ZLogger.v("checkImageBuffer1:" + DataConverter.bytes2Hex(checkImageBuffer));

                // Splits the buffer into packets of mBufferCheckMtuSize bytes.
                pos = 0;
                while (pos < bufferSize) {
                    int size = Math.min(writeBuffer.length, bufferSize - pos);
                    System.arraycopy(checkImageBuffer, pos, writeBuffer, 0, size);

                    // Encrypts each full 16-byte block of the packet; a shorter tail is sent
                    // plain, and encrypt mode 0 encrypts only the first block.
                    if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                        int encryptSize;
                        for (int i = 0; i < size; i = i + 16) {
                            encryptSize = Math.min(size - i, 16);
                            if (encryptSize < 16) {
                                ZLogger.w("encryptSize < 16, no need to encrypt:" + encryptSize);
                                break;
                            }

                            byte[] encrypted = mAesJni.aesEncrypt(writeBuffer, i, 16);

                            // copy encrypt
                            System.arraycopy(encrypted, 0, writeBuffer, i, 16);
                            // The encrypted block is also copied back into the checked buffer, so
                            // the reported CRC covers the bytes actually sent.
                            System.arraycopy(encrypted, 0, checkImageBuffer, pos + i, 16);

                            if (getOtaDeviceInfo().getAesEncryptMode() == 0x00) {
                                break;
                            }
                        }
                    }

                    // pos moves forward before the write so that the next packet starts after this
                    // one.
                    pos += size;
                    writeCharacteristicWithRetry(gatt, characteristic, writeBuffer, size);

                    waitIfRemoteBusy();
                }

                // report the mBufferSize bytes
                if (!(isBufferCheckPass =
                        verifyBufferCrc(checkImageBuffer, bufferSize))) {
                    // verifyBufferCrc also stored the device's next offset in mImageUpdateOffset,
                    // which the next loop pass reads.
                    retransTimes++;
                    ZLogger.w("check failed, retransTimes: " + retransTimes);
                }

                // A single failed check throws 275.
                if (retransTimes >= 1) {
                    ZLogger.e("Error while buffer check"
                            + ", reach max try times: " + retransTimes
                            + ", MAX_BUFFER_CHECK_RETRANS_TIME: 1");
                    throw new DfuException("Error while buffer check", 275);
                }
            } while (!isBufferCheckPass);
        }
    }

    // d. send image data in sequence, the first packet carries the image header
    private void uploadImageSequentiallyWithHeader(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                   BaseBinInputStream bbis) throws DfuException {
        // Sequential upload that sends the 12-byte image header inside the first packet, in all
        // work modes.
        ZLogger.d(String.format(Locale.US,
                "uploadFirmwareImage: %s", DfuConstants.parseOtaMode(mOtaWorkMode)));
        mErrorState = 0;
        int bufferSize;
        int offset;
        byte[] readBuffer;

        readBuffer = new byte[mDefaultMaxPacketSize];
        isDfuActionFinish = false;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // A fresh start counts from 0; resuming at offset 12 counts the header as already sent.
        if (mImageUpdateOffset == 0x00) {
            getProgressInfo().setBytesSent(0x00);
        } else if (mImageUpdateOffset == 12) {
            getProgressInfo().setBytesSent(12);
        }

        while (!isDfuActionFinish) {
            if (!isRunning()) {
                notifyError(4102);
                return;
            }

            // check middle very big data
            if (mOtaWorkMode != 2) {
                // Same big-image jump as in uploadImageSequentially: at 104000 bytes sent,
                // progress moves to 143348 and the stream skips the 39348 bytes between them.
                if (getProgressInfo().getImageSizeInBytes() > 102400
                        && getProgressInfo().getBytesSent() == 104000) {
                    try {
                        getProgressInfo().setBytesSent(143348);
                        bbis.skip(39348);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    ZLogger.i(true, "big image reach the special size, skip some packet");
                }
            }

            //speed control
            if (mSpeedControl != null) {
                mSpeedControl.start();
            }

            try {
                if (mOtaWorkMode == 2) {
                    offset = getProgressInfo().getBytesSent();
                    if (offset == 0) {
                        final byte[] data_temp = new byte[mDefaultMaxPacketSize];
                        bbis.read(data_temp, mDefaultMaxPacketSize - 12);
                        System.arraycopy(bbis.getHeaderBuf(), 0, readBuffer, 0, 12);
                        System.arraycopy(data_temp, 0, readBuffer, 12,
                                mDefaultMaxPacketSize - 12);
                        bufferSize = mDefaultMaxPacketSize;
                    } else {
                        if (offset % 256 != 0
                                && (offset % 256) % 240 == 0) {
                            bufferSize = bbis.read(readBuffer, 16);
                        } else {
                            bufferSize = bbis.readPacket(readBuffer);
                        }
                    }
                } else {
                    // Outside work mode 2 the header is also put in front of the first packet;
                    // with 20-byte packets that gives 12 header bytes and 8 image bytes.
                    if (getProgressInfo().getBytesSent() == 0x00) {
                        //copy 12 bytes header
                        final byte[] data_temp = new byte[mDefaultMaxPacketSize];
                        bbis.read(data_temp, mDefaultMaxPacketSize - 12);
                        System.arraycopy(bbis.getHeaderBuf(), 0, readBuffer, 0, 12);
                        System.arraycopy(data_temp, 0, readBuffer, 12,
                                mDefaultMaxPacketSize - 12);
                        bufferSize = mDefaultMaxPacketSize;
                    } else {
                        // Later packets are full reads of the packet size.
                        bufferSize = bbis.read(readBuffer, readBuffer.length);
                    }
                }

                /*
                 * After read data, check whether the read reached the bottom of the image.
                 */
                if (getProgressInfo().getRemainSizeInBytes() < mDefaultMaxPacketSize) {
                    ZLogger.i(true, "reach the end of the file, only read some");
                    bufferSize = getProgressInfo().getRemainSizeInBytes();
                }

                // A zero or negative size is reported as a read error, 257.
                if (bufferSize <= 0) {
                    ZLogger.e("Error while reading file with size: " + bufferSize);
                    throw new DfuException("Error while reading file", 257);
                }

                // encrypt 16-byte blocks
                if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                    // Same block rule as uploadImageSequentially: full 16-byte blocks from the
                    // packet start, only the first in encrypt mode 0, and a short tail left plain.
                    for (int i = bufferSize; i > 0; i -= 16) {
                        if (i >= 16) {
                            offset = bufferSize - i;
                            // copy encrypt
                            System.arraycopy(mAesJni.aesEncrypt(readBuffer, offset, 16), 0,
                                    readBuffer, offset, 16);
                            if (getOtaDeviceInfo().getAesEncryptMode() == 0x00) {
                                break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new DfuException("Error while reading file", 257);
            }

            // Each packet waits for its write callback before the busy check and pacing.
            writeCharacteristicWithRetry(gatt, characteristic, readBuffer, bufferSize);

            waitIfRemoteBusy();

            if (mSpeedControl != null) {
                mSpeedControl.block();
            }
        }
    }

    // e. send image data and report the CRC of each buffer (ic type 5)
    private void uploadImageWithCrcCheckForBee2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                                BaseBinInputStream bbis) throws DfuException {
        // Variant of uploadImageWithCrcCheck used for ic type 5: the same CRC report per buffer,
        // without the alignment reload, and with different progress counting at offset 12.
        ZLogger.v(true, "updateImageWithCheckBufferForBee2Update");
        int pos;
        int bufferSize;
        int retransTimes;
        byte[] writeBuffer;
        byte[] checkImageBuffer;
        mErrorState = 0;

        boolean isBufferCheckPass;
        isDfuActionFinish = false;
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        while (!isDfuActionFinish) {
            // Failure counter for the current buffer; any failure throws below.
            retransTimes = 0;

            if (!isRunning()) {
                notifyError(4102);
                return;
            }

            checkImageBuffer = new byte[mCurrentMaxBufferSize];
            writeBuffer = new byte[mBufferCheckMtuSize];
            do {
                ZLogger.d(getProgressInfo().toString());
                ZLogger.d(String.format(Locale.US,
                        "mImageUpdateOffset=0x%08x(%d)", mImageUpdateOffset, mImageUpdateOffset));

                try {
                    // At offset 0 the first buffer carries the 12-byte header followed by image
                    // data.
                    if (mImageUpdateOffset == 0x00) {
                        //copy header
                        System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, checkImageBuffer, 0, 12);

                        //copy remain datas
                        final byte[] remainData = new byte[checkImageBuffer.length - 12];
                        mCurBinInputStream.read(remainData, remainData.length);
                        System.arraycopy(remainData, 0, checkImageBuffer, 12, remainData.length);

                        bufferSize = checkImageBuffer.length;
                        getProgressInfo().setBytesSent(0);
                    } else if (mImageUpdateOffset == 12) {
                        int validLen = checkImageBuffer.length - 12;
                        int fillReadLen = mCurBinInputStream.read(checkImageBuffer, validLen);
                        ZLogger.v("validLen=" + fillReadLen);

                        bufferSize = validLen;
                        ZLogger.v("checkImageBufferSize=" + bufferSize);

                        // Unlike uploadImageWithCrcCheck, resuming at offset 12 counts the header
                        // as already sent.
                        getProgressInfo().setBytesSent(12);
                    } else {
                        // Reads a whole buffer or only what remains in the stream.
                        int expectBufferCheckSize = Math.min(mCurrentMaxBufferSize,
                                mCurBinInputStream.remainSizeInBytes());
                        bufferSize = mCurBinInputStream.read(checkImageBuffer, expectBufferCheckSize);

                        ZLogger.v(getProgressInfo().toString());
                        // The progress count can limit the size further; if it reports fewer bytes
                        // remaining than were read, only that many are sent.
                        if (getProgressInfo().getRemainSizeInBytes() < bufferSize) {
                            ZLogger.i(true, "File in the middle, only read some, checkImageBufferSize: "
                                    + bufferSize);
                            bufferSize = getProgressInfo().getRemainSizeInBytes();
                        }

                        if (bufferSize != checkImageBuffer.length) {
                            ZLogger.i(true, "Reach the bottom of the image: " + bufferSize);
                        }
                    }
                } catch (IOException e) {
                    throw new DfuException("Error while reading file", 257);
                }

                ZLogger.d(getProgressInfo().toString());
                ZLogger.d(String.format(Locale.US, "checkImageBufferSize=%d", bufferSize));

                ZLogger.v("checkImageBuffer1:" + DataConverter.bytes2Hex(checkImageBuffer));

                // Sends the buffer as packets of mBufferCheckMtuSize bytes.
                pos = 0;
                while (pos < bufferSize) {
                    int size = Math.min(writeBuffer.length, bufferSize - pos);
                    System.arraycopy(checkImageBuffer, pos, writeBuffer, 0, size);

                    // Encrypted blocks are also written back into the checked buffer so the CRC
                    // reported below covers the sent bytes.
                    if (getOtaDeviceInfo().isAesEncryptEnabled()) {
                        int encryptSize;
                        for (int i = 0; i < size; i = i + 16) {
                            encryptSize = Math.min(size - i, 16);
                            if (encryptSize < 16) {
                                ZLogger.w("encryptSize < 16, no need to encrypt:" + encryptSize);
                                break;
                            }

                            byte[] encrypted = mAesJni.aesEncrypt(writeBuffer, i, 16);

                            // copy encrypt
                            System.arraycopy(encrypted, 0, writeBuffer, i, 16);
                            System.arraycopy(encrypted, 0, checkImageBuffer, pos + i, 16);

                            if (getOtaDeviceInfo().getAesEncryptMode() == 0x00) {
                                break;
                            }
                        }
                    }

                    pos += size;
                    writeCharacteristicWithRetry(gatt, characteristic, writeBuffer, size);

                    waitIfRemoteBusy();
                }

                // report the mBufferSize bytes
                isBufferCheckPass = verifyBufferCrc(checkImageBuffer, bufferSize);
                // A failed check (status 5, 6 or 7) counts once and the test below throws 275.
                if (!isBufferCheckPass) {
                    retransTimes++;
                    ZLogger.w("check failed, retransTimes: " + retransTimes);
                }

                if (retransTimes >= 1) {
                    ZLogger.e("Error while buffer check"
                            + ", reach max try times: " + retransTimes
                            + ", MAX_BUFFER_CHECK_RETRANS_TIME: 1");
                    throw new DfuException("Error while buffer check", 275);
                }
            } while (!isBufferCheckPass);
        }
    }

    /**
     * Reports the CRC of the sent buffer and reads the new update offset.
     */
    private boolean verifyBufferCrc(byte[] bufferData, int bufferSize) throws DfuException {
        // Computes a 16-bit XOR over little-endian byte pairs of the buffer, sends it with opcode
        // 0x0A and the buffer length, then reads the device's status and next offset.
        ZLogger.v("bufferCheck >>" + DataConverter.bytes2Hex(bufferData));

        // Reads whole byte pairs, so bufferSize is expected to be even and within the array.
        // Example: bytes 01 02 03 04 form 0x0201 and 0x0403, whose XOR is 0x0602.
        short crc16 = 0x0000;
        for (int i = 0; i < bufferSize; ) {
            crc16 ^= (short) ((bufferData[i] & 0x00ff) | (bufferData[i + 1] << 8));
            i += 2;
        }
        // Swaps the two bytes, so 0x0602 becomes 0x0206; the low byte written next is then 0x06,
        // which puts the XOR on the wire high byte first.
        short remoteCrc = (short) (((crc16 & 0x000000ff) << 8) | ((crc16 & 0x0000ff00) >> 8));

        CRC16.calcCrc16(bufferData, 0, bufferSize);
        ZLogger.d(true, "<< OPCODE_DFU_REPORT_BUFFER_CRC(0x0A)");
        // Layout: opcode, length low and high byte, then the two checksum bytes; a 256-byte buffer
        // sends length bytes 00 01.
        final byte[] crc16Value = new byte[5];
        crc16Value[0] = 0x0A;
        crc16Value[1] = (byte) (bufferSize & 0x00ff);
        crc16Value[2] = (byte) (bufferSize >> 8);
        crc16Value[3] = (byte) (remoteCrc & 0x00ff);
        crc16Value[4] = (byte) ((remoteCrc >> 8) & 0x00ff);
        writeControlPoint(mControlPointCharacteristic, crc16Value);

        // wait for remote dev response ----- start
        ZLogger.d(true, "... waiting OPCODE_DFU_REPORT_BUFFER_CRC(0x0A) response");
        // The reply needs at least 7 bytes: byte 2 is the status and bytes 3 to 6 a little-endian
        // offset.
        byte[] value = requireResponseLength(readNotificationResponse(), 7);
        int errorNumber = value[2];
        ByteBuffer byteBuffer = ByteBuffer.wrap(value);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The offset is stored even when the check fails, so the next pass of the calling loop
        // starts from where the device says it is.
        mImageUpdateOffset = byteBuffer.getInt(3);
        ZLogger.d(true, String.format(Locale.US,
                "mImageUpdateOffset=0x%08x(%d)", mImageUpdateOffset, mImageUpdateOffset));
        if (errorNumber == 1) {
            return true;
        } else {
            // Statuses 5, 6 and 7 report a failed check; 8 throws 0x200 | 8 (520); any other
            // status throws 766.
            switch (errorNumber) {
                case 5:
                case 6:
                case 7:
                    return false;
                case 8:
                    throw new DfuException("DFU_STATUS_FLASH_ERASE_ERROR", errorNumber | 0x200);
                default:
                    // opcode not supported, no need to retrans
                    throw new DfuException("ERROR_OPCODE_RESPONSE_NOT_SUPPORTED", 766);
            }
        }
    }

    /**
     * Prepare the next input stream ready to upload next image file
     */
    private void loadImageFiles() throws DfuException {
        // The current stream and the rest of the old list are closed before the files are loaded
        // again. The new list then replaces the old one.
        closeStream(mCurBinInputStream);
        // Closing first keeps the old streams from staying open once the list is replaced.
        if (mImages != null) {
            for (BaseBinInputStream image : mImages) {
                closeStream(image);
            }
        }

        // Load the files mFileIndicator enables
        mImages = BinFactory.loadImageBinFile(mImageFilePath, mFileIndicator, mBinFormat,
                getOtaDeviceInfo(), mVersionCheckMechanism);
        // BinFactory may return null or an empty list when the file or indicator selects nothing;
        // both throw 4097.
        if (mImages == null || mImages.size() <= 0) {
            ZLogger.w("pendingImageInputStreams == null || pendingImageInputStreams.size() <= 0");
            throw new DfuException("laod image bin file error", 4097);
        }
        // The file count must be set before selectCurrentImageFile, which checks the index against
        // it.
        getProgressInfo().setMaxFileCount(mImages.size());
        ZLogger.v(getProgressInfo().toString());

        selectCurrentImageFile();
        // Marks the stream list as freshly loaded; startReceiveFwImage and
        // startReceiveFwImageWithOffset clear the flag before reloading.
        mIsPause = true;
    }

    /**
     * get the current file ready to be upload
     */
    private void selectCurrentImageFile() {
        // Picks the stream at the progress info's current file index and the one after it; an
        // index outside 0 to count-1 falls back to 0.
        int maxFileCount = getProgressInfo().getMaxFileCount();
        int curFileIndex = getProgressInfo().getCurrentFileIndex();

        // For example index 3 with 3 files is out of range and becomes 0.
        if (curFileIndex < 0 || curFileIndex >= maxFileCount) {
            ZLogger.w("invalid mCurrentUploadImageFileIndex: " + curFileIndex + ", reset to 0");
            curFileIndex = 0;
        }
        getProgressInfo().setCurrentFileIndex(curFileIndex);

        // get() throws if the list is empty; loadImageFiles rejects an empty list before calling
        // this.
        mCurBinInputStream = mImages.get(curFileIndex);
        if (mCurBinInputStream != null) {
            ZLogger.d("mCurBinInputStream's indicatorBitNumber="
                    + mCurBinInputStream.getIndicatorBitNumber());
            // Progress is restarted for this image with its id, version and remaining bytes, so
            // all byte counts are per image.
            getProgressInfo().initialize(mCurBinInputStream.getImageId(),
                    mCurBinInputStream.getImageVersion(),
                    mCurBinInputStream.remainSizeInBytes());
        } else {
            ZLogger.w("mCurBinInputStream == null");
        }

        // With 3 files and index 1, the next stream is index 2; at index 2 there is none and
        // mNextBinInputStream becomes null.
        curFileIndex++;
        if (curFileIndex < maxFileCount) {
            mNextBinInputStream = mImages.get(curFileIndex);
        } else {
            mNextBinInputStream = null;
        }
    }

    /**
     * Skips the current input stream forward to the given offset and updates the bytes sent.
     *
     * @param offset         for offset
     * @param includedHeader for header
     */
    private void seekImageOffset(int offset, boolean includedHeader) {
        // Reads and discards data from the freshly loaded stream up to the device offset, minus
        // the 12 header bytes, then sets progress to the number of bytes actually read.
        int bytesSent = 0;
        try {
            if (offset == 0x00) {
                bytesSent = 0;
            } else {
                // For example offset 1036 skips 1024 bytes; offset -1 is clamped to a 0-byte read.
                int reFillLen = offset - 12;
                reFillLen = Math.max(reFillLen, 0);
                byte[] reFill = new byte[getProgressInfo().getImageSizeInBytes()];
                if (includedHeader) {
                    bytesSent = mCurBinInputStream.read(reFill, reFillLen);
                } else {
                    bytesSent = mCurBinInputStream.read(reFill, 0, reFillLen);
                }
            }
            //update the mBytesSend
            getProgressInfo().setBytesSent(bytesSent);
        } catch (IOException e) {
            ZLogger.e(e.toString());
        }
    }

    /**
     * Always releases the connection and the current stream; the callback fires only for a nonzero
     * code, so 0 gives a silent teardown.
     */
    private void notifyError(int errorState) {
        ZLogger.i(true, "error = " + errorState);
        terminateConnection(mBluetoothGatt, errorState);
        closeStream(mCurBinInputStream);

        if (errorState != 0) {
            if (callback != null) {
                callback.onError(errorState);
            }
        }
    }

    /**
     * Runs on the write callback thread; it sets the flag that ends the upload loops once the
     * progress info reports the file fully sent.
     */
    private void updateProgress() {
        isDfuActionFinish = getProgressInfo().isFileSendOver();
        if (callback != null) {
            callback.onProgressChanged(getProgressInfo());
        }
    }

    /**
     * Disconnects if a link may still exist, clears the GATT service cache, and closes; a null
     * GATT does nothing.
     */
    private void terminateConnection(BluetoothGatt gatt, int errorState) {
        if (gatt == null) {
            return;
        }

        // States 0 and 5 mean the link is already down or the GATT is already released.
        if (mConnectionState != 0 && mConnectionState != 5) {
            ZLogger.i(true, "is connected, with connect state: " + mConnectionState
                    + ", do disconnect");
            disconnectGatt(gatt);
        }

        // Clears the cached services so the next connection discovers them fresh, which matters
        // after the device switches into OTA mode.
        refreshDeviceCache(gatt, true);
        closeGatt(gatt);

        ZLogger.d(true, "terminateConnection(): error = " + errorState);
    }

    /**
     * Disconnects the GATT and waits until the disconnection is notified
     * in {BluetoothGattCallback#onConnectionStateChange}.
     */
    private void disconnectGatt(BluetoothGatt gatt) {
        // Returns at once when already disconnected; otherwise marks the state as 4 and waits up
        // to 30 s for the disconnect callback.
        ZLogger.d(true, "disconnect()");
        if (mConnectionState == 0) {
            return;
        }
        if (gatt != null) {
            setConnectionState(4);

            gatt.disconnect();
            waitUntilDisconnected();

        } else {
            // No GATT object means no link to close, so the state is set to 0 directly.
            setConnectionState(0);
        }
    }

    private void refreshDeviceCache(BluetoothGatt gatt, boolean force) {
        // If the force parameter is set to true, we will refresh the device
        // directly. Otherwise, we check the bond state. If the device is not
        // bonded, we also refresh the device.
        if (force || gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE) {
            try {
                ZLogger.d(true, "refreshDeviceCache()");
                // Looks up a public no-argument method named refresh by reflection; any failure is
                // logged and does not stop the teardown.
                final Method refresh = gatt.getClass().getMethod("refresh");

                if (refresh != null) {
                    final boolean success = (Boolean) refresh.invoke(gatt);
                    ZLogger.d(true, "refreshDeviceCache: " + success);
                }
            } catch (Exception e) {
                ZLogger.e(
                        "An exception occured while refreshing device,"
                                + " " + e.toString()
                );
            }
        }
    }

    /**
     * Releases the GATT. The connection must be closed using {@link #disconnectGatt} before calling close()
     * function.
     */
    private void closeGatt(BluetoothGatt gatt) {
        // Goes through GlobalGatt when it exists, matching how connectDevice opened the
        // connection.
        if (gatt != null) {
            ZLogger.d(true, "close gatt connection: " + gatt.getDevice().getAddress());
            if (mGlobalGatt != null) {
                mGlobalGatt.closeGatt(gatt.getDevice().getAddress());
            } else {
                gatt.close();
            }
        }
        // State 5 is set even for a null GATT, marking the connection as released.
        setConnectionState(5);
    }

    /**
     * Waits up to 30 s on the connect lock until the disconnect callback sets state 0; it returns
     * at once if already disconnected or an error is already recorded.
     */
    private void waitUntilDisconnected() {
        try {
            synchronized (mConnectCallbackCalledLock) {
                // The state check inside the lock avoids waiting for a disconnect callback that
                // has already run.
                if (mConnectionState == 0 || mErrorState != 0) {
                    ZLogger.d(true, "connection already disconnected");
                    return;
                }

                ZLogger.d(true, "wait for disconnect, wait for 30000ms");
                mConnectCallbackCalledLock.wait(30000L);
            }
        } catch (InterruptedException e) {
            ZLogger.e("waitUntilDisconnected interrupted: " + e.toString());
        }

        // Only logs the outcome; a timeout is not thrown.
        if (mConnectionState != 0) {
            ZLogger.w(true, "waitUntilDisconnected timeout");
        } else {
            ZLogger.d(true, "connection disconnected");
        }
    }

    /**
     * Close failures are only logged, so closing an already closed or null stream is harmless.
     */
    private void closeStream(InputStream is) {
        if (is != null) {
            try {
                ZLogger.d(true, "closeInputStream...");
                is.close();
            } catch (IOException e) {
                ZLogger.e("closeInputStream fail: " + e.toString());
            }
        }
    }

    /**
     * Command responses wait up to 10 s; the function-version queries use a shorter 1 s wait.
     */
    private byte[] readNotificationResponse() throws DfuException {
        return readNotification(10000);
    }

    /**
     * Waits for a control point notification.
     *
     * @param timeout wait time in ms
     */
    private byte[] readNotification(int timeout) throws DfuException {
        // mErrorState is the shared error slot that the callbacks fill. Each operation clears it
        // first so that an older error cannot end this wait.
        mErrorState = 0;
        // If a response is already stored (it arrived right after the write), the wait is skipped
        // and that value is returned.
        mNotificationReceived = true;
        try {
            synchronized (mLock) {
                // Waits only while connected (state 3); disconnected with no stored value, it
                // returns null without waiting, and requireResponseLength turns that into 766.
                if (mErrorState == 0 && mNotificationValue == null && mConnectionState == 3) {
                    mNotificationReceived = false;
                    ZLogger.v(true, "wait for notification, wait for " + timeout + "ms");
                    mLock.wait(timeout);
                }

                // The flag is cleared just before waiting, so if it is still false after the wait
                // no response came within the timeout, giving 767.
                if (mErrorState == 0 && !mNotificationReceived) {
                    ZLogger.e("wait for notification, but not come");
                    mErrorState = 767;
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("readNotificationResponse interrupted, " + e.toString());
            mErrorState = 259;
        }

        if (mErrorState != 0) {
            throw new DfuException("Unable to receive notification", mErrorState);
        }

        // The caller receives the stored array itself; the next write clears the field before the
        // next command.
        ZLogger.v(">> " + DataConverter.bytes2Hex(mNotificationValue));
        return mNotificationValue;
    }

    /**
     * Connects to the device and waits for the service discovery.
     *
     * @return 0 on success, else the error state
     */
    private int connectDevice(String address) {
        // Starts the connection, then waits up to 30 s; the connected callback starts service
        // discovery without notifying, so the wait normally ends only when onServicesDiscovered
        // reports.
        setConnectionState(1);
        mErrorState = 0;
        mConnectCallbackReceived = false;
        ZLogger.d(true, "Connecting to the device..." + address);

        // The device object is used only for the direct connectGatt path below.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        BluetoothGatt gatt;
        // With GlobalGatt the connection is opened through it and its GATT object is stored for
        // later calls.
        if (mGlobalGatt != null) {
            mGlobalGatt.connect(address, mGattCallback);
            gatt = mGlobalGatt.getBluetoothGatt(address);
            mBluetoothGatt = gatt;
        } else {
            gatt = device.connectGatt(mContext, false, mGattCallback);
            mBluetoothGatt = gatt;
        }

        try {
            // The flag check inside the lock catches a callback that ran before this thread
            // reached the wait.
            synchronized (mConnectCallbackCalledLock) {
                if (!mConnectCallbackReceived && mErrorState == 0) {
                    ZLogger.d(true, "wait for connect gatt for 30000 ms");
                    mConnectCallbackCalledLock.wait(30000L);
                }
            }
        } catch (InterruptedException e) {
            ZLogger.e("Sleeping interrupted : " + e.toString());
            mErrorState = 259;
        }

        // No callback and no error within 30 s gives 260.
        if (mErrorState == 0 && !mConnectCallbackReceived) {
            ZLogger.w("wait for connect, but can not connect with no callback");
            mErrorState = 260;
        }

        // A callback without state 3 means service discovery did not finish, giving 264.
        if (mErrorState == 0 && (gatt == null || mConnectionState != 3)) {
            ZLogger.w("connect with some error, please check. mConnectionState" + mConnectionState);
            mErrorState = 264;
        }

        // On failure a state still at 1 is reset to 0 so the retry code sees the link as down.
        if (mErrorState != 0) {
            if (mConnectionState == 1) {
                setConnectionState(0);
            }
        } else {
            ZLogger.v(true, "connected the RCU which going to upgrade");
        }
        return mErrorState;
    }

    /*
     *==========================================================
     * connect and scan callback method
     *==========================================================
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Success with STATE_CONNECTED starts service discovery and returns without waking the
        // connector; a disconnect or any failure wakes it with mErrorState set as needed.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setConnectionState(2);
                    ZLogger.d(true, "Attempting to start service discovery...");

                    boolean succeed = gatt.discoverServices();
                    ZLogger.d(true, "discoverServices " + (succeed ? "succeed" : "failed"));
                    if (succeed) {
                        return;
                    }
                    mErrorState = 258;
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Only a disconnect during the upload state 264 records an error (status |
                    // 0x800), so waiting writes and reads fail and run() treats it as retryable.
                    if (mProcessState == 264) {
                        mErrorState = status | 0x800;
                        ZLogger.i(true, "disconnect in OTA process"
                                + ", mErrorState: " + mErrorState);
                    }
                    setConnectionState(0);
                }
            } else {
                // Any non-success status records status | 0x800; for example status 8 gives 0x808
                // (2056).
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    setConnectionState(0);
                }

                mErrorState = status | 0x800;
            }

            // Wakes both connectDevice and waitUntilDisconnected, which share this lock.
            synchronized (mConnectCallbackCalledLock) {
                mConnectCallbackReceived = true;
                mConnectCallbackCalledLock.notifyAll();
            }
        }

        // On success all three services are looked up before the state becomes 3, so a waiter
        // woken here finds the characteristics set.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mOtaService = gatt.getService(OtaProfile.OTA_SERVICE);

                mDfuService = gatt.getService(DFU_SERVICE_UUID);

                loadOtaService(gatt);

                loadDfuService(gatt);

                loadBatteryService(gatt);

                setConnectionState(3);
            } else {
                mErrorState = status | 0x800;
            }

            synchronized (mConnectCallbackCalledLock) {
                mConnectCallbackReceived = true;
                mConnectCallbackCalledLock.notifyAll();
            }
        }

        // Stores the value or records status | 0x400, then wakes readCharacteristicValue.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mReadValue = characteristic.getValue();
            } else {
                mErrorState = status | 0x400;
                ZLogger.e("Characteristic read error: " + mErrorState);
            }

            synchronized (mCharacteristicReadCalledLock) {
                mReadCallbackReceived = true;
                mCharacteristicReadCalledLock.notifyAll();
            }
        }

        // Success on the data characteristic counts the written length as progress; control point
        // writes only set mWriteSuccess.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mWriteSuccess = true;
                //update progress
                if (DFU_DATA_UUID.equals(characteristic.getUuid())) {
                    // The value holds exactly the bytes written, because writeCharacteristicValue
                    // trims the buffer to size.
                    getProgressInfo().addBytesSent(characteristic.getValue().length);
                    updateProgress();
                }
            } else {
                // GATT_FAILURE and GATT_CONNECTION_CONGESTED (0x8f) on the data characteristic are
                // not fatal: mWriteSuccess stays false, so the write loop sends again. Any other
                // failing status becomes 0x400 | status and stops the loop.
                if (status != BluetoothGatt.GATT_FAILURE && status != BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                    mErrorState = status | 0x400;
                    ZLogger.w(true, "Characteristic write error: " + mErrorState);
                } else {
                    if (DFU_DATA_UUID.equals(characteristic.getUuid())) {
                        // resend this data
                        mWriteSuccess = false;
                        ZLogger.d(true, "write image packet error, status=" + status
                                + ", please retry.");
                        // A congested data write still counts as sent, and clearing mRetryPending
                        // makes the retry loop return after its pause instead of sending the
                        // packet again.
                        if (status == BluetoothGatt.GATT_CONNECTION_CONGESTED) {
                            mRetryPending = false;
                            getProgressInfo().addBytesSent(characteristic.getValue().length);
                            updateProgress();
                        }
                    }
                }
            }

            // Every outcome wakes the writer, which then reads mWriteSuccess and mErrorState.
            synchronized (mCharacteristicWriteCalledLock) {
                mWriteCallbackReceived = true;
                mCharacteristicWriteCalledLock.notifyAll();
            }
        }

        // Only a successful write of the client configuration descriptor sets the flag that
        // setNotificationState waits for; a failure records status | 0x400.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (DfuProfile.CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                    mDescriptorWriteCallbackReceived = true;
                }
            } else {
                mErrorState = status | 0x400;
            }

            wakeWaiters();
        }

        // Records that the MTU callback arrived and wakes the shared waiters.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMtuChangedCallbackReceived = true;

            wakeWaiters();
        }

        // Every control point notification starts with a response type byte and the request opcode
        // byte; only type 0x10 is handled.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Control Point notifications are used in all operations
            Integer responseType = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            Integer requestOpCode = characteristic.getIntValue(
                    BluetoothGattCharacteristic.FORMAT_UINT8, 1);

            ZLogger.d(
                    true,
                    "responseType = "
                            + responseType
                            + ", requestOpCode = "
                            + requestOpCode
            );

            // Values shorter than two bytes give null and are ignored.
            if (responseType == null || requestOpCode == null) {
                return;
            }

            if (responseType == 0x10) {
                switch (requestOpCode) {
                    case 0x07:
                        ZLogger.w("ignore connection parameters notification");
                        break;
                    // Opcode 0x08 reports the device's busy state in byte 2; a value of 1 means
                    // busy, and anything else, including a missing byte, means idle.
                    case 0x08:
                        Integer busyMode = characteristic.getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT8, 2);
                        ZLogger.d("remote state changed, busyMode=" + busyMode);
                        synchronized (mGattStateCallbackCalledLock) {
                            mRemoteBusy = (busyMode != null && busyMode == 1);
                            mGattStateCallbackCalledLock.notifyAll();
                        }
                        break;
                    // Any other opcode is a command response: it is stored for readNotification
                    // and the waiters are woken.
                    default:
                        // handle response
                        mNotificationValue = characteristic.getValue();
                        mNotificationReceived = true;
                        wakeWaiters();
                        break;
                }
            }
        }
    };

    /**
     * Matches advertisements while a scan for the OTA-mode device is running, using manufacturer
     * data with id 93.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi,
                             byte[] scanRecord) {
            // Callbacks can still arrive just after the scan was stopped; those are ignored.
            if (!mLeScanning) {
                ZLogger.w(true, "is already stop the le scan, do nothing");
                return;
            }

            SpecScanRecord specScanRecord = SpecScanRecord.parseFromBytes(scanRecord);
            ZLogger.v(specScanRecord.toString());
            // Advertisements without manufacturer data for id 93 cannot be the target and are
            // skipped.
            byte[] msdData = specScanRecord.getManufacturerSpecificData(93);
            if (msdData == null) {
                return;
            }
            ZLogger.v("manufacturerSpecificData=" + DataConverter.bytes2HexWithSeparate(msdData));

            boolean isRight = false;
            // ic types 4 and 5 match the raw bytes against the MAC read earlier by readDeviceMac;
            // a MAC that was never read stays null and matches nothing.
            if (getOtaDeviceInfo().icType == 5
                    || getOtaDeviceInfo().icType == 4) {
                ZLogger.v(true, "deviceMac= " + DataConverter.bytes2Hex(getOtaDeviceInfo().getDeviceMac()));
                if (Arrays.equals(getOtaDeviceInfo().getDeviceMac(), msdData)) {
                    isRight = true;
                }
            } else {
                // Other types format the manufacturer bytes as an address string and compare it
                // with the configured address.
                final String manufacturerAddr = BluetoothHelper.formatAddressPositive(msdData);
                ZLogger.v("manufacturerAddr= " + manufacturerAddr
                        + ", mDeviceAddress= " + mDeviceAddress);
                if (manufacturerAddr != null && manufacturerAddr.equals(mDeviceAddress)) {
                    isRight = true;
                }
            }

            // The device may advertise in OTA mode from a different address, so the found address
            // replaces mNewDeviceAddress for the reconnect.
            if (isRight) {
                mFoundDeviceName = bluetoothDevice.getName();
                mNewDeviceAddress = bluetoothDevice.getAddress();
                ZLogger.i(true, "find target device: name=" + mFoundDeviceName
                        + " addr=" + mNewDeviceAddress);

                // Stops scanning before waking the waiter, so no later advertisement changes the
                // stored address.
                if (mLeScanning) {
                    setLeScanning(false);
                }

                // Wakes scanOtaDevice, which checks mDeviceFound after its wait.
                synchronized (mScanCallbackCalledLock) {
                    mDeviceFound = true;
                    mScanCallbackCalledLock.notifyAll();
                }
            }
        }
    };

    /**
     * Starts or stops LE Scan.
     *
     * @param enable true to start scan, false to stop scan.
     */
    private void setLeScanning(final boolean enable) {
        // Starting also posts a stop after 30 s on mHandler; stopping clears mLeScanning first so
        // late results are ignored.
        if (enable) {
            // Stops scanning after a predefined scan period.
            ZLogger.d(true, "start le scan");
            mLeScanning = true;

            // mHandler was created with the no-argument constructor, which binds it to the Looper
            // of the thread that built this object.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLeScanning) {
                        setLeScanning(false);
                    }
                }
            }, 30000L);

            // Uses the adapter's legacy LE scan API with the shared callback, so stopLeScan must
            // pass the same instance.
            mBluetoothAdapter.startLeScan(mLeScanCallback);

            ZLogger.v(true, "le scan started");
        } else {
            // The flag is cleared before stopping, so a result arriving in between is ignored.
            mLeScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Looks up the OTA service and its characteristics.
     */
    private void loadOtaService(BluetoothGatt gatt) {
        // Looks up the OTA service and caches each characteristic it needs; missing ones are
        // logged and left null, and the code that reads them checks for null.
        mOtaService = gatt.getService(OtaProfile.OTA_SERVICE);
        if (mOtaService == null) {
            ZLogger.w(true, "OTA_SERVICE not found");
            return;
        }
        ZLogger.d("find OTA_SERVICE: " + OtaProfile.OTA_SERVICE.toString());

        mEnterOtaModeCharacteristic = mOtaService.getCharacteristic(
                OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        // A missing enter-OTA-mode characteristic is logged as a warning only in work mode 0;
        // sendEnterOtaMode then does nothing.
        if (mEnterOtaModeCharacteristic == null
                && mOtaWorkMode == 0) {
            ZLogger.w(true, "OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC not found");
        } else {
            ZLogger.d("find OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC = "
                    + OtaProfile.OTA_CONTROL_ENTER_OTA_MODE_CHARACTERISTIC);
        }
        // The enter command is written without a response because the device leaves the connection
        // after it.
        if (mEnterOtaModeCharacteristic != null) {
            mEnterOtaModeCharacteristic
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }

        mOtaMacAddrCharacteristic = mOtaService.getCharacteristic(
                OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        if (mOtaMacAddrCharacteristic == null) {
            ZLogger.w(true, "OTA_MAC_ADDR_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d(true, "find OTA_MAC_ADDR_CHARACTERISTIC_UUID = "
                    + OtaProfile.OTA_DEVICE_MAC_CHARACTERISTIC_UUID);
        }

        mPatchVersionCharacteristic = mOtaService.getCharacteristic(
                OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID);
        if (mPatchVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_READ_PATCH_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_PATCH_VERSION_CHARACTERISTIC_UUID.toString());
        }

        mAppVersionCharacteristic = mOtaService.getCharacteristic(
                OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID);
        if (mAppVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_READ_APP_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_APP_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_APP_VERSION_CHARACTERISTIC_UUID.toString());
        }

        mPatchExtensionVersionCharacteristic = mOtaService.getCharacteristic(
                OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID);
        if (mPatchExtensionVersionCharacteristic == null) {
            ZLogger.w(true, "OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID: "
                    + OtaProfile.OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID.toString());
        }

        mOtaDeviceInfoCharacteristic = mOtaService.getCharacteristic(
                OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);

        if (mOtaDeviceInfoCharacteristic == null) {
            ZLogger.w(true, "OTA_DEVICE_INFO_CHARACTERISTIC_UUID not found");
        } else {
            ZLogger.d("find OTA_DEVICE_INFO_CHARACTERISTIC_UUID: " +
                    OtaProfile.OTA_DEVICE_INFO_CHARACTERISTIC_UUID);
        }

        // The list is rebuilt on every discovery, so values from an earlier connection are not
        // kept.
        mImageVersionCharacteristics = new ArrayList<>();
        // Probes short UUIDs 0xffe0 to 0xffee, at most 15, and stops at the first gap; for example
        // if 0xffe2 is missing only 0xffe0 and 0xffe1 are kept.
        for (int i = 0xffe0; i < 0xffef; i++) {
            UUID tempUuid = BluetoothUuid.fromShortValue(i);
            BluetoothGattCharacteristic tempCharacteristic =
                    mOtaService.getCharacteristic(tempUuid);
            if (tempCharacteristic == null) {
                ZLogger.w(true, "not found image version characteristic:" +
                        tempUuid.toString());
                break;
            } else {
                ZLogger.d("find image version characteristic: " + tempUuid.toString());
                mImageVersionCharacteristics.add(tempCharacteristic);
            }
        }
    }

    /**
     * Returns 262 if the DFU service is missing and 263 if either characteristic is missing; the
     * discovery callback ignores the code and checkDfuService checks the fields later.
     */
    protected int loadDfuService(BluetoothGatt gatt) {
        mDfuService = gatt.getService(DFU_SERVICE_UUID);
        if (mDfuService == null) {
            ZLogger.w("DFU service not found");
            return 262;
        }
        ZLogger.d("find DFU_SERVICE_UUID: " + DFU_SERVICE_UUID.toString());

        mControlPointCharacteristic = mDfuService.getCharacteristic(DFU_CONTROL_POINT_UUID);
        if (mControlPointCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_CONTROL_POINT_UUID.toString());
            return 263;
        }
        ZLogger.d("find DFU_CONTROL_POINT_UUID: " + DFU_CONTROL_POINT_UUID.toString());
        // Control point commands use acknowledged writes, so each command gets a write callback
        // before its response is read.
        mControlPointCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        mDataCharacteristic = mDfuService.getCharacteristic(DFU_DATA_UUID);
        if (mDataCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_DATA_UUID.toString());
            return 263;
        }
        ZLogger.d("find DFU_DATA_UUID: " + DFU_DATA_UUID.toString());
        // Image data uses write without response for speed; the upload routines also set this
        // before each transfer.
        mDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        return 0;
    }

    /**
     * Checks the cached fields from the last discovery and returns 0, 262 or 263 in the same way
     * as loadDfuService.
     */
    protected int checkDfuService() {
        if (mDfuService == null) {
            ZLogger.w("DFU service not found");
            return 262;
        }

        if (mControlPointCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_CONTROL_POINT_UUID.toString());
            return 263;
        } else {
            ZLogger.d("find DFU_CONTROL_POINT_UUID: " + DFU_CONTROL_POINT_UUID.toString());
        }

        if (mDataCharacteristic == null) {
            ZLogger.w("OTA characteristic not found with: " + DFU_DATA_UUID.toString());
            return 263;
        }

        return 0;
    }

    /**
     * Caches the battery level characteristic; 262 or 263 are returned when the service or
     * characteristic is missing.
     */
    private int loadBatteryService(BluetoothGatt gatt) {
        BluetoothGattService batteryService = gatt.getService(DfuProfile.BATTERY_SERVICE);
        if (batteryService == null) {
            ZLogger.w("BATTERY_SERVICE not found");
            return 262;
        } else {
            ZLogger.d("find BATTERY_SERVICE: " + DfuProfile.BATTERY_SERVICE.toString());
        }

        mBatteryCharacteristic = batteryService.getCharacteristic(
                DfuProfile.BATTERY_READ_CHARACTERITIC);
        if (mBatteryCharacteristic == null) {
            ZLogger.w("BATTERY_READ_CHARACTERITIC not found");
            return 263;
        } else {
            ZLogger.d("find BATTERY_READ_CHARACTERITIC: "
                    + DfuProfile.BATTERY_READ_CHARACTERITIC.toString());
        }
        return 0;
    }

    /**
     * Reads one battery byte and reports it to the callback; false means no characteristic or an
     * empty value, and neither stops the update.
     */
    private boolean checkBatteryLevel() throws DfuException {
        if (mBatteryCharacteristic == null) {
            ZLogger.w("no BATTERY_READ_CHARACTERITIC found.");
            return false;
        }

        ZLogger.d(true, "start to read remote power.");
        byte[] batteryInfo = readCharacteristicValue(mBluetoothGatt, mBatteryCharacteristic);

        if (batteryInfo == null || batteryInfo.length <= 0) {
            ZLogger.w("get battery info failed, do nothing.");
            return false;
        }

        // The first byte is read as unsigned, giving 0 to 255.
        int currentBatteryLevel = batteryInfo[0] & 0xff;

        ZLogger.d("currentBatteryLevel=" + currentBatteryLevel);
        // Mechanism 2 rejects levels below 30 and levels from 111 to 139 with 269; for example 25
        // and 120 throw, while 80 and 150 pass.
        if (mBatteryCheckMechanism == 2) {
            if (currentBatteryLevel < 30) {
                throw new DfuException("[NORMAL] Remote battery low", 269);
            } else if (currentBatteryLevel > 110 && currentBatteryLevel < 140) {
                throw new DfuException("[HUAWEI] Remote battery low", 269);
            }
        }

        // Only levels that passed the check reach the callback.
        if (callback != null) {
            callback.onBatteryLevelChanged(currentBatteryLevel);
        }
        return true;
    }

    /**
     * Reads the first 6 bytes of the MAC characteristic; null means the characteristic is missing,
     * and a shorter value throws 277.
     */
    private byte[] readDeviceMac() throws DfuException {
        if (mOtaMacAddrCharacteristic == null) {
            ZLogger.w(true, "mOtaMacAddrCharacteristic not found");
            return null;
        }

        ZLogger.d(true, "start to read remote dev Mac Addr info");

        byte[] bDeviceMacAddr = readCharacteristicValue(mBluetoothGatt, mOtaMacAddrCharacteristic);

        // A null read or fewer than 6 bytes cannot form an address, so the transfer stops with
        // 277.
        if (bDeviceMacAddr == null || bDeviceMacAddr.length < 6) {
            ZLogger.e("Get remote dev Mac Addr info failed, do nothing.");
            throw new DfuException("remote dev Mac Addr info error", 277);
        }

        final byte[] macAddr = new byte[6];
        System.arraycopy(bDeviceMacAddr, 0, macAddr, 0, 6);

        ZLogger.d(true, "macAddr 3: "
                + BluetoothHelper.formatAddressPositive(macAddr));
        return macAddr;
    }

    /**
     * With otaVersion 0 the patch, app and patch-extension versions are read separately; otherwise
     * every image version characteristic is read and their values are joined.
     */
    private void readImageVersions() throws DfuException {
        if (getOtaDeviceInfo().otaVersion == 0x00) {
            if (mPatchVersionCharacteristic != null) {
                ZLogger.v("read patch version");
                byte[] patchInfo = readCharacteristicValue(mBluetoothGatt,
                        mPatchVersionCharacteristic);

                if (patchInfo == null) {
                    ZLogger.e("Get patch info failed, do nothing.");
                    throw new DfuException("Remote patch info error", 272);
                }

                // Width depends on ic type: 32-bit little-endian for type 5, 16-bit otherwise; a
                // value too short for the width throws, is logged, and leaves the version unset.
                try {
                    int patchVersion = 0;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(patchInfo);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    if (getOtaDeviceInfo().icType <= 3) {
                        patchVersion = byteBuffer.getShort(0);
                    } else if (getOtaDeviceInfo().icType == 5) {
                        patchVersion = byteBuffer.getInt(0);
                    } else {
                        patchVersion = byteBuffer.getShort(0);
                    }
                    getOtaDeviceInfo().setPatchVersion(patchVersion);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }

            if (mAppVersionCharacteristic != null) {
                ZLogger.v("read app version");
                byte[] appVersion = readCharacteristicValue(mBluetoothGatt,
                        mAppVersionCharacteristic);
                if (appVersion == null) {
                    ZLogger.e("read app image version failed");
                    throw new DfuException("Remote app image version error", 271);
                }

                try {
                    int versionValue = 0;
                    ByteBuffer byteBuffer = ByteBuffer.wrap(appVersion);
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    if (getOtaDeviceInfo().icType <= 3) {
                        versionValue = byteBuffer.getShort(0);
                    } else if (getOtaDeviceInfo().icType == 5) {
                        versionValue = byteBuffer.getInt(0);
                    } else {
                        versionValue = byteBuffer.getShort(0);
                    }
                    getOtaDeviceInfo().setAppVersion(versionValue);
                } catch (Exception e) {
                    ZLogger.e(e.toString());
                }
            }

            if (mPatchExtensionVersionCharacteristic != null) {
                ZLogger.v("read patch extension version");
                byte[] extensionVersionValues =
                        readCharacteristicValue(mBluetoothGatt, mPatchExtensionVersionCharacteristic);

                // The extension version needs at least 2 bytes; shorter or null values throw 272.
                if (extensionVersionValues == null || extensionVersionValues.length < 2) {
                    ZLogger.e("Get patch info failed, do nothing.");
                    throw new DfuException("Remote patch info error", 272);
                }

                ByteBuffer byteBuffer = ByteBuffer.wrap(extensionVersionValues);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                short versionValue = byteBuffer.getShort(0);
                getOtaDeviceInfo().setPatchExtensionVersion(versionValue);
            }
        } else {
            // No image version characteristics stores null versions and continues.
            if (mImageVersionCharacteristics == null
                    || mImageVersionCharacteristics.size() <= 0) {
                getOtaDeviceInfo().setImageVersionValues(null);
                ZLogger.w("no ImageVersionCharacteristics to read");
            } else {
                byte[] imageVersionValues = null;
                byte[] imageVersion;

                for (BluetoothGattCharacteristic bluetoothGattCharacteristic
                        : mImageVersionCharacteristics) {
                    ZLogger.v(true, "read image version : "
                            + bluetoothGattCharacteristic.getUuid().toString());
                    imageVersion = readCharacteristicValue(mBluetoothGatt, bluetoothGattCharacteristic);

                    if (imageVersion == null) {
                        ZLogger.e("Get image version failed");
                        throw new DfuException("Get image version failed", 273);
                    }

                    // Values are joined in discovery order; for example two 4-byte values give one
                    // 8-byte array.
                    if (imageVersionValues == null) {
                        imageVersionValues = imageVersion;
                    } else {
                        final byte[] newByte =
                                new byte[imageVersionValues.length + imageVersion.length];
                        System.arraycopy(imageVersionValues, 0, newByte, 0, imageVersionValues.length);
                        System.arraycopy(
                                imageVersion,
                                0,
                                newByte,
                                imageVersionValues.length,
                                imageVersion.length
                        );
                        imageVersionValues = newByte;
                    }
                }
                getOtaDeviceInfo().setImageVersionValues(imageVersionValues);
            }
        }
    }

    /**
     * Sends a fixed 9-byte request under opcode 0x07; the device's 0x07 notification is ignored by
     * the callback, and only the write result is checked.
     */
    private void sendConnectionParameterUpdate() throws DfuException {
        ZLogger.d(true, "<< OPCODE_DFU_CONNECTION_PARAMETER_UPDATE(0x07)");
        final byte args[] = {
                0x07,
                0x06,
                0x00,
                0x11,
                0x00,
                0x00,
                (byte) 0x00,
                (byte) 0xF4,
                (byte) 0x01
        };
        writeControlPoint(mControlPointCharacteristic, args);
    }

    /**
     * Best effort: a failed write is logged and the caller carries on.
     */
    private void sendResetSystem() {
        try {
            ZLogger.d(true, "<< OPCODE_DFU_RESET_SYSTEM "
                    + "(0x05)");
            writeControlPoint(mControlPointCharacteristic, new byte[]{0x05});
        } catch (DfuException e) {
            ZLogger.e("Send " + "OPCODE_DFU_RESET_SYSTEM"
                    + " failed, ignore it"
                    + ", errorcode= " + e.getErrorNumber());
        }
    }

    /**
     * The callers pass the buffer check result here: a pass sends 0x00 and a failure sends 0x01.
     */
    private void sendEnsureCurrentBuffer(boolean isRetrans) throws DfuException {
        ZLogger.d(true, "<< OPCODE_DFU_ENSURE_CURRENT_BUFFER"
                + "(0x0C)");

        final byte[] opCode = new byte[2];
        opCode[0] = 0x0C;
        opCode[1] = isRetrans ? (byte) 0x00 : (byte) 0x01;
        writeControlPoint(mControlPointCharacteristic, opCode);
    }

    /**
     * Does nothing without the enter-OTA-mode characteristic; write failures are ignored, since
     * the device may drop the link.
     */
    private void sendEnterOtaMode() {
        if (mEnterOtaModeCharacteristic == null) {
            return;
        }

        /*
         * <<OTA_CONTROL_ENTER_OTA_MODE(0x01)
         */
        try {
            ZLogger.d(true, "<< OPCODE_ENTER_OTA_MODE(0x01)"
                    + ", enable RCU to enter OTA mode");
            writeControlPoint(mEnterOtaModeCharacteristic, OtaProfile.OPCODE_ENTER_OTA_MODE);
        } catch (DfuException e) {
            ZLogger.e("Send OPCODE_ENTER_OTA_MODE"
                    + " command failed, ignore it :"
                    + e.getMessage());
        }

        // Pauses 1 s after the command before the caller waits for the disconnect and starts
        // scanning.
        try {
            ZLogger.v(true, "delay 1s make sure RCU enter the OTA mode, then start le scan");
            Thread.sleep(1000);
            ZLogger.v(true, "delay 1s reached");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Invoking this api will need to read the device, make sure the connection is ready
     *
     * @return
     */
    private boolean readDeviceInfo() throws DfuException {
        // Parses the device info and derives mCurrentMaxBufferSize; false means the characteristic
        // is missing and defaults are kept.
        if (mOtaDeviceInfoCharacteristic == null) {
            ZLogger.w("no mOtaDeviceInfoCharacteristic found");
            return false;
        }

        ZLogger.d(true, "start to read remote dev info");
        byte[] devInfo = readCharacteristicValue(mBluetoothGatt, mOtaDeviceInfoCharacteristic);

        if (devInfo == null) {
            ZLogger.e("Get dev info failed");
            throw new DfuException("get remote dev info failed", 270);
        }

        // Parsing fills in the ic type, OTA version, flags and sizes that later branches use.
        getOtaDeviceInfo().parse(devInfo);

        // A device value at or above the config cap uses the cap; a smaller one is halved, so with
        // a cap of 256, 512 gives 256 and 200 gives 100.
        if (getOtaDeviceInfo().maxBufferchecksize >= mMaxBufferCheckSize) {
            mCurrentMaxBufferSize = mMaxBufferCheckSize;
        } else {
            mCurrentMaxBufferSize = getOtaDeviceInfo().maxBufferchecksize / 2;
        }
        ZLogger.v(true, "mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
        return true;
    }

    /**
     * Invoking this api will need to read the device, make sure the connection is ready
     * For ic type 3 and below
     *
     * @return
     */
    private int reportOtaFunctionVersion() throws DfuException {
        // Returns 1 when the device answers the 0x09 query with status 1, else 0; a missing
        // response is treated as a device without the feature rather than an error.
        int remoteOtaFunction = 0;

        if (mControlPointCharacteristic == null) {
            ZLogger.w(true, "no mControlPointCharacteristic found");
            return remoteOtaFunction;
        }

        ZLogger.d(true, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION" + "(0x09)");
        final byte[] opCode = new byte[]{0x09,};
        writeControlPoint(mControlPointCharacteristic, opCode);

        try {
            ZLogger.d(true, "Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION"
                    + " notification");
            // Uses a 1 s wait since older devices may not answer this query at all.
            byte[] response = requireResponseLength(readNotification(1000), 3);
            int status = response[2];
            // Status 1 is the only value that enables checked-buffer uploads.
            if (status == 1) {
                ByteBuffer byteBuffer = ByteBuffer.wrap(response);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                remoteOtaFunction = 1;
            } else {
                ZLogger.w(true,
                        "reportOtaFunctionVersion failed, status: "
                                + status
                );
            }
        } catch (DfuException e) {
            ZLogger.e("reportOtaFunctionVersion failed, just think remote is normal function.");
        }

        return remoteOtaFunction;
    }

    /**
     * For ic type above 3
     *
     * @return
     */
    private int readOtaFunctionInfo() throws DfuException {
        // Returns 3 when the device answers the 0x09 query with status 1 and buffer sizes, setting
        // both sizes; otherwise returns 0 and the sequential upload is used.
        if (mControlPointCharacteristic == null) {
            ZLogger.w("no mControlPointCharacteristic found");
            return 0;
        }

        ZLogger.d(true, "<< OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION(0x09)");
        final byte[] opCode = new byte[]{0x09,};
        writeControlPoint(mControlPointCharacteristic, opCode);

        // if read failed, it will not cause error
        try {
            ZLogger.d(true, "... Reading OPCODE_DFU_REPORT_OTA_FUNCTION_VERSION"
                    + " notification");
            // Status 1 also requires 7 bytes, for the two 16-bit sizes at bytes 3 and 4 and bytes
            // 5 and 6.
            byte[] response = requireResponseLength(readNotification(1000), 3);
            if (response[2] == 1) {
                requireResponseLength(response, 7);
                ByteBuffer byteBuffer = ByteBuffer.wrap(response);
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
                // Little-endian pair: byte 3 = 0x00 and byte 4 = 0x02 give 512.
                final int maxBufferCheckSize =
                        (short) (byteBuffer.get(4) & 0xff) << 8
                                | (short) (byteBuffer.get(3) & 0xff);
                final int bufferCheckMtuSize =
                        (short) (byteBuffer.get(6) & 0xff) << 8
                                | (short) (byteBuffer.get(5) & 0xff);

                ZLogger.v(true, "maxBufferSize=" + maxBufferCheckSize
                        + ", bufferCheckMtuSize=" + bufferCheckMtuSize);

                // Same rule as readDeviceInfo: at or above the cap uses the cap, below it uses
                // half the device value.
                if (maxBufferCheckSize >= mMaxBufferCheckSize) {
                    mCurrentMaxBufferSize = mMaxBufferCheckSize;
                    ZLogger.d(true, "> mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
                } else {
                    mCurrentMaxBufferSize = maxBufferCheckSize / 2;
                    ZLogger.d(true, "> mCurrentMaxBufferSize=" + mCurrentMaxBufferSize);
                }
                // The packet size goes through DfuUtils.adjustBufferCheckMtuSize before use.
                mBufferCheckMtuSize = DfuUtils.adjustBufferCheckMtuSize(bufferCheckMtuSize);

                ZLogger.v(
                        true,
                        "mCurrentMaxBufferSize=" + mCurrentMaxBufferSize
                                + ", mBufferCheckMtuSize=" + mBufferCheckMtuSize
                );
                // 3 selects the CRC-report upload routines in transferImage.
                return 3;
            }
        } catch (DfuException e) {
            ZLogger.e("Read DFU_REPORT_OTA_FUNCTION_VERSION failed, just think remote is normal function.");
        }
        return 0;
    }

    /**
     * Reads the current buffer size of the remote device.
     *
     * @return
     */
    private int readCurrentBufferSize() throws DfuException {
        // Asks with opcode 0x0A for the device's buffer size, used by checked-buffer uploads on ic
        // types up to 3.
        ZLogger.d(true, "Sending " + "OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE"
                + "(0x0A)");
        final byte[] opCode = new byte[]{
                0x0A,
        };
        writeControlPoint(mControlPointCharacteristic, opCode);

        ZLogger.d(true, "Reading "
                + "OPCODE_DFU_REPORT_CURRENT_BUFFER_SIZE"
                + " notification"
        );
        // Byte 2 is the status; anything but 1 throws 0x200 | status, for example status 4 gives
        // 516.
        byte[] response = requireResponseLength(readNotificationResponse(), 3);
        int status = response[2];
        if (status != 1) {
            ZLogger.e("Get remote buffer size info failed"
                    + ", status: " + status
            );
            throw new DfuException("Get remote buffer size info failed", 0x200 | status);
        } else {
            requireResponseLength(response, 7);
            ByteBuffer byteBuffer = ByteBuffer.wrap(response);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            // A 32-bit little-endian size at bytes 3 to 6, capped at mMaxBufferCheckSize; for
            // example 1024 with a cap of 256 gives 256.
            int currentBufferSize = byteBuffer.getInt(3);
            if (currentBufferSize > mMaxBufferCheckSize) {
                currentBufferSize = mMaxBufferCheckSize;
            }
            // A zero or negative size (a large unsigned value read as signed) throws 766.
            if (currentBufferSize <= 0) {
                ZLogger.e("Get remote buffer size info failed, size: " + currentBufferSize);
                throw new DfuException("Get remote buffer size info failed", 766);
            }
            return currentBufferSize;
        }
    }

    /**
     * A null or too short response throws 766, so callers can index up to minLength - 1 without
     * further checks.
     */
    private byte[] requireResponseLength(byte[] response, int minLength) throws DfuException {
        if (response == null || response.length < minLength) {
            ZLogger.e("invalid notification length: " + (response == null ? 0 : response.length));
            throw new DfuException("Invalid notification response", 766);
        }
        return response;
    }

    /**
     * Report target image info and read the original version and update offset
     *
     * @param imageId
     */
    private void reportTargetImageInfo(int imageId) throws DfuException {
        // Sends the image id (little-endian) with opcode 0x06 and reads the device's current
        // version and resume offset.
        ZLogger.v(true, "<< "
                + "OPCODE_DFU_REPORT_TARGET_IMAGE_INFO"
                + "(0x06)");
        // Example: id 0x1234 is sent as 06 34 12.
        final byte[] opCode = new byte[3];
        opCode[0] = 0x06;
        opCode[1] = (byte) (imageId & 0xff);
        opCode[2] = (byte) ((imageId >> 8) & 0xff);
        writeControlPoint(mControlPointCharacteristic, opCode);

        ZLogger.v(true, "... Reading "
                + "OPCODE_DFU_REPORT_TARGET_IMAGE_INFO"
                + "(0x06)"
                + " notification"
        );

        byte[] response = readNotificationResponse();
        int responseLen = (response == null ? 0 : response.length);
        // Responses of 2 bytes or fewer get status -2, which is not 1 and so throws 766.
        int errorState = responseLen > 2 ? response[2] : -2;
        if (errorState == 1) {
            // Long replies (11+) hold the offset at byte 7 and 9- or 10-byte replies at byte 5;
            // shorter successful replies keep the previous offset.
            ByteBuffer byteBuffer = ByteBuffer.wrap(response);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            //original fw version may set null and update the image start from beginning
            if (responseLen >= 11) {
                mOriginalFwVersion = byteBuffer.getShort(3);
                mImageUpdateOffset = byteBuffer.getInt(7);
            } else if (responseLen >= 9) {
                mOriginalFwVersion = byteBuffer.getShort(3);
                mImageUpdateOffset = byteBuffer.getInt(5);
            }

            ZLogger.d(true, String.format(Locale.US,
                    "mOriginalFwVersion=%d, mImageUpdateOffset=0x%08x(%d)",
                    mOriginalFwVersion,
                    mImageUpdateOffset, mImageUpdateOffset));
        } else {
            ZLogger.e(String.format("0x%02x, Get target image info failed", 766));
            throw new DfuException("Get target image info failed", 766);
        }
    }

    /**
     * Sends opcode 0x01 followed by one 16-byte block: the 12 header bytes padded with 4 zero
     * bytes, AES-encrypted when enabled.
     */
    private void sendStartDfu() throws DfuException {
        ZLogger.v(true, "<< OPCODE_DFU_START_DFU(0x01)");

        // The padding lets the header fill a single 16-byte cipher block.
        byte[] headerData = new byte[16];
        System.arraycopy(mCurBinInputStream.getHeaderBuf(), 0, headerData, 0, 12);

        byte[] opCode = new byte[17];
        opCode[0] = 0x01;

        // The key was set in transferImage before this call, so encryption here uses it.
        if (getOtaDeviceInfo().isAesEncryptEnabled()) {
            byte[] encryptHeaderData = mAesJni.aesEncrypt(headerData, 0, 16);
            System.arraycopy(
                    encryptHeaderData, 0,
                    opCode, 1,
                    16);
        } else {
            System.arraycopy(
                    headerData, 0,
                    opCode, 1,
                    16);
        }

        writeControlPoint(mControlPointCharacteristic, opCode);

        ZLogger.v(true, "... Reading "
                + "OPCODE_DFU_START_DFU(0x01)"
                + " notification"
        );

        // Only status 1 continues; any other status throws 766.
        byte[] response = requireResponseLength(readNotificationResponse(), 3);
        byte errorState = response[2];
        if (errorState != 1) {
            ZLogger.e(String.format(
                    "0x%02x(not supported), start dfu failed", errorState));
            throw new DfuException("start dfu failed", 766);
        }
    }

    /**
     * a. Send OTA_RECEIVE_FW_IMAGE command to dfu
     *
     * @param imageId
     */
    private void startReceiveFwImage(int imageId) throws DfuException {
        // Offset 0 is sent as 12 so the device expects data right after the header; otherwise the
        // device's own offset is echoed.
        if (mImageUpdateOffset == 0x00) {
            sendReceiveFwImage(imageId, 12);
        } else {
            sendReceiveFwImage(imageId, mImageUpdateOffset);
        }

        // If local progress disagrees with the device offset, the images are reloaded and the
        // stream is skipped forward to match.
        if (getProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset"
                    + ", reload image bin file");

            // Cleared before loadImageFiles, which sets it again.
            mIsPause = false;
            loadImageFiles();
            //update the mBytesSend
            seekImageOffset(mImageUpdateOffset, false);
        }
        ZLogger.d(getProgressInfo().toString());
    }

    /**
     * Send OTA_RECEIVE_FW_IMAGE command to dfu for work mode 2
     *
     * @param imageId
     */
    private void startReceiveFwImageForWorkMode2(int imageId) throws DfuException {
        // Work mode 2 sends the offset unchanged, including 0.
        sendReceiveFwImage(imageId, mImageUpdateOffset);

        if (getProgressInfo().getBytesSent() != mImageUpdateOffset) {
            ZLogger.w("mBytesSent != mImageUpdateOffset"
                    + ", reload image bin file");

            loadImageFiles();
            //update the mBytesSend
            seekImageOffset(mImageUpdateOffset, false);
        }

        // The header travels inside the first data packet in this mode, so 12 is added to the
        // image size, and to a nonzero resume count, to match the device's offsets.
        if (getProgressInfo().getBytesSent() != 0x00) {
            getProgressInfo().addBytesSent(12);
        }
        getProgressInfo().addImageSizeInBytes(12);
        ZLogger.d(getProgressInfo().toString());
    }

    // Send OTA_RECEIVE_FW_IMAGE command to dfu, the offset includes the image header
    private void startReceiveFwImageWithOffset(int imageId) throws DfuException {
        // Offset 0 becomes 12 and is kept in the field, so the CRC routines take their offset-12
        // branch.
        if (mImageUpdateOffset == 0x00) {
            mImageUpdateOffset = 12;
            ZLogger.d(true, String.format(Locale.US,
                    "Fisrt Packet, mImageUpdateOffset=0x%08x(%d)",
                    mImageUpdateOffset, mImageUpdateOffset));
        } else {
            ZLogger.d(true, String.format(Locale.US,
                    "mImageUpdateOffset=0x%08x(%d)", mImageUpdateOffset, mImageUpdateOffset));
        }

        sendReceiveFwImage(imageId, mImageUpdateOffset);

        // -1 skips the reload; any other mismatch between progress and offset reloads and skips
        // the stream forward.
        if (getProgressInfo().getBytesSent() != mImageUpdateOffset && mImageUpdateOffset != -1) {
            ZLogger.w("mBytesSent != mImageUpdateOffset"
                    + ", reload image bin file");
            mIsPause = false;

            loadImageFiles();
            //update the mBytesSend
            seekImageOffset(mImageUpdateOffset, false);
        }
    }

    //Send OTA_RECEIVE_FW_IMAGE command to dfu
    private void sendReceiveFwImage(int imageId, int imgUpdateOffset) throws DfuException {
        // Opcode 0x02, image id in 2 little-endian bytes, then the offset in 4 little-endian
        // bytes; offset 12 is sent as 0C 00 00 00.
        final byte[] opCode = new byte[7];
        opCode[0] = 0x02;
        opCode[1] = (byte) (imageId & 0xff);
        opCode[2] = (byte) ((imageId >> 8) & 0xff);
        opCode[3] = (byte) (imgUpdateOffset & 0xff);
        opCode[4] = (byte) ((imgUpdateOffset >> 8) & 0xff);
        opCode[5] = (byte) ((imgUpdateOffset >> 16) & 0xff);
        opCode[6] = (byte) ((imgUpdateOffset >> 24) & 0xff);

        ZLogger.d(true, "<< "
                + "OPCODE_DFU_RECEIVE_FW_IMAGE"
                + " "
                + "(0x02)");
        writeControlPoint(mControlPointCharacteristic, opCode);
    }

    /**
     * validate FW image command
     *
     * @param imageId
     */
    private void sendValidateFwImage(int imageId) throws DfuException {
        // Sends opcode 0x03 with the image id and waits for the verdict: status 1 returns, 5
        // throws 517, and any other throws 766.
        final byte[] opCode = new byte[3];
        opCode[0] = 0x03;
        opCode[1] = (byte) (imageId & 0xff);
        opCode[2] = (byte) ((imageId >> 8) & 0xff);

        ZLogger.d(true, "<< "
                + "OPCODE_DFU_VALIDATE_FW_IMAGE"
                + " "
                + "(0x03)");
        writeControlPoint(mControlPointCharacteristic, opCode);

        ZLogger.d(true, "... waiting DFU_VALIDATE_FW_IMAGE response");
        byte[] response = requireResponseLength(readNotificationResponse(), 3);
        byte errorState = response[2];
        // 517 is 0x200 | 5.
        if (errorState == 1) {
            return;
        } else {
            if (errorState == 5) {
                ZLogger.e(String.format("0x%02x, Validate FW failed", errorState));
                throw new DfuException("Validate FW failed", 517);
            } else {
                ZLogger.e(
                        String.format("0x%02x(not supported), Validate FW failed", errorState)
                );
                throw new DfuException("Validate FW failed", 766);
            }
        }
    }


    /**
     * Check current Buffer
     *
     * @param localCrc16 the CRC16 computed here over the buffer just sent
     * @return true means confirm ok, false means retrans now
     */
    private boolean checkCurrentBuffer(int localCrc16) throws DfuException {
        // Asks the device (opcode 0x0B) for its CRC of the buffer just sent and compares it with
        // localCrc16; any non-1 status also returns false.
        ZLogger.d(true, "Sending "
                + "OPCODE_DFU_CHECK_CURRENT_BUFFER"
                + "(0x0B)" + " command");

        final byte opCode = 0x0B;
        writeControlPoint(mControlPointCharacteristic, new byte[]{opCode});

        ZLogger.d(true, "Reading " + "CHECK_CURRENT_BUFFER" + " notification");
        byte[] response = requireResponseLength(readNotificationResponse(), 3);
        int errorState = response[2];
        if (errorState == 1) {
            requireResponseLength(response, 5);
            // Little-endian 16 bits with the high byte masked to clear sign extension: 34 12 gives
            // 0x1234.
            int remoteCrc16 = ((response[3] & 0xff) | (response[4] << 8 & 0x0000ff00));
            if (remoteCrc16 != localCrc16) {
                ZLogger.w("CRC check error"
                        + ", remote crc16: " + remoteCrc16
                        + ", local crc16: " + localCrc16);
                return false;
            } else {
                return true;
            }
        } else {
            // A failed status is not thrown here; the caller counts it as a failed check.
            ZLogger.w("check current buffer failed, status: " + errorState);
            return false;
        }
    }

    /**
     * Enables or disables notifications/indications for given characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enable         If true, enable notification. False otherwise.
     */
    private void setNotificationState(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      boolean enable) throws DfuException {
        // Enables notifications locally, writes the client configuration descriptor, and waits up
        // to 10 s for its callback; a characteristic without that descriptor fails with 266.
        ZLogger.d(true, "setCharacteristicNotification() - uuid: "
                + characteristic.getUuid() + " enable: " + enable
        );

        // Write the success flag (Descriptor write result)
        mErrorState = 0;
        mDescriptorWriteCallbackReceived = false;

        // First call setCharacteristicNotification to enable notification.
        gatt.setCharacteristicNotification(characteristic, enable);

        // Then use writeDescriptor to write the notification value.
        final BluetoothGattDescriptor cccd = characteristic.getDescriptor(
                DfuProfile.CLIENT_CHARACTERISTIC_CONFIG
        );
        // Without the descriptor nothing is written, and the check below reports 266.
        if (cccd != null) {
            cccd.setValue(
                    enable ?
                            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                            BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            );
            gatt.writeDescriptor(cccd);

            // The result is received in the Binder thread. We have to wait for the result.
            synchronized (mLock) {
                // Skips the wait if the callback already arrived or an error is already recorded.
                if (mErrorState == 0 && !mDescriptorWriteCallbackReceived) {
                    ZLogger.d(true, "wait write Characteristic Notification 10000ms");
                    try {
                        mLock.wait(10000L);
                    } catch (InterruptedException e) {
                        ZLogger.e("wait writeDescriptor interrupted: " + e.toString());
                    }
                }
            }
        }

        // No callback within 10 s and no other error gives 266.
        if (mErrorState == 0 && !mDescriptorWriteCallbackReceived) {
            ZLogger.e((enable ? "Enabling " : "Disabling") + " notifications failed");
            mErrorState = 266;
        }

        if (mErrorState != 0) {
            throw new DfuException("Unable to set notifications state", mErrorState);
        } else {
            ZLogger.v(true, (enable ? "Enabe" : "Disable") + " notifications success");
        }
    }

    /*
     *==========================================================
     * Internal methods for packet read and write
     *==========================================================
     */
    private void writeControlPoint(BluetoothGattCharacteristic characteristic, byte[] value)
            throws DfuException {
        // Control point writes go through the same retry path as data packets, on the current
        // GATT.
        writeCharacteristicData(mBluetoothGatt, characteristic, value);
    }

    private void writeCharacteristicData(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, byte[] value)
            throws DfuException {
        // The whole array is written.
        writeCharacteristicWithRetry(gatt, characteristic, value, value.length);
    }

    /**
     * Writes a command or data packet and waits for the write callback, retrying on failure.
     */
    private void writeCharacteristicWithRetry(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              byte[] buffer,      // first of buffer
                                              int bufferSize)     // value of buffer length
            throws DfuException {
        // Writes one packet and waits up to 10 s for its callback, resending after a 1 s pause
        // until the callback reports success; an error recorded by a callback or a missing
        // callback throws.
        if (aborted) {
            throw new DfuException("user aborted", 4102);
        }

        // A null buffer or negative size returns without writing, and without an error.
        if (buffer == null || bufferSize < 0) {
            ZLogger.w("value == null || size < 0");
            return;
        }

        mErrorState = 0;
        // Clearing the stored response before the write means a response read after this command
        // belongs to this command.
        mNotificationValue = null;
        mWriteSuccess = false;
        // Stays true unless a congested-write callback clears it, which tells the pause below to
        // return.
        mRetryPending = true;

        // With no recorded error, a packet is written at most 5 times: attempts with retryCount 0
        // to 3 each add 1, and a fifth failure, with retryCount 4, throws 268.
        int retryCount = 0;

        //only mWriteSuccess = true , else continue to send command
        while (!mWriteSuccess) {
            // Only retries pause; if the congested callback already counted the packet as sent,
            // the method returns without resending.
            if (retryCount > 0) {
                try {
                    ZLogger.d(true, "re-send command just wait a while");
                    Thread.sleep(1000);
                    if (!mRetryPending) {
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Notify waiting thread that sending operation has started
            mWriteCallbackReceived = false;

            // A false return means the stack refused the write; no callback will come, so the
            // check below throws 261.
            if (writeCharacteristicValue(gatt, characteristic, buffer, bufferSize)) {
                // Lock is used to wait for the onCharacteristicWrite callback.
                synchronized (mCharacteristicWriteCalledLock) {
                    try {
                        // Waits only while connected; a recorded error or an earlier callback
                        // skips the wait.
                        if (mErrorState == 0 && !mWriteCallbackReceived &&
                                mConnectionState == 3) {
                            mCharacteristicWriteCalledLock.wait(10000L);
                        }
                    } catch (InterruptedException e) {
                        ZLogger.e("mCharacteristicWriteCalledLock Sleeping interrupted,"
                                + "e:" + e);
                        mErrorState = 259;
                    }
                }
            }

            // No callback in time, with no other error, gives 261.
            if (mErrorState == 0 && !mWriteCallbackReceived) {
                ZLogger.e("send command but no callback");
                mErrorState = 261;
            }

            // max try times
            if (!mWriteSuccess && mErrorState == 0 && retryCount > 3) {
                ZLogger.e("send command reach max try time");
                mErrorState = 268;
            } else {
                retryCount++;
            }

            // Any error from the callbacks, the retry limit or an interrupt stops the write here.
            if (mErrorState != 0) {
                throw new DfuException("Error while send command", mErrorState);
            }
        }
    }

    private boolean writeCharacteristicValue(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             byte[] buffer, int bufferSize) {
        if (characteristic != null && gatt != null) {
            // Copies only the valid bytes when the buffer is larger, so the characteristic value
            // and the progress count match the packet.
            if (buffer.length > bufferSize) {
                final byte[] temp = new byte[bufferSize];
                System.arraycopy(buffer, 0, temp, 0, bufferSize);
                buffer = temp;
            }

            ZLogger.v(
                    true,
                    String.format(
                            Locale.US,
                            "[TX]%s >> (%d)%s",
                            characteristic.getUuid(),
                            buffer.length,
                            DataConverter.bytes2Hex(buffer))
            );

            // The value is set on the shared characteristic object, which the write callback reads
            // back for its length.
            characteristic.setValue(buffer);
            return gatt.writeCharacteristic(characteristic);
        } else {
            ZLogger.w(
                    "characteristic == null" + " || gatt == null");
        }

        return false;
    }

    private byte[] readCharacteristicValue(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic)
            throws DfuException {
        // Clears the previous value and flags before the read so a late callback from an earlier
        // read is not taken for this one.
        mErrorState = 0;
        mReadValue = null;
        mReadCallbackReceived = false;
        gatt.readCharacteristic(characteristic);

        // Lock is used to wait for the onCharacteristicRead callback.
        synchronized (mCharacteristicReadCalledLock) {
            try {
                // Waits up to 10 s, only while connected and while no error is recorded.
                if (mErrorState == 0 && !mReadCallbackReceived
                        && mConnectionState == 3) {
                    mCharacteristicReadCalledLock.wait(10000L);
                }
            } catch (InterruptedException e) {
                ZLogger.e("mCharacteristicReadCalledLock Sleeping interrupted,e:" + e);
                mErrorState = 259;
            }
        }

        // No callback gives 261.
        if (mErrorState == 0 && !mReadCallbackReceived) {
            ZLogger.w(true, "read value but no callback");
            mErrorState = 261;
        }

        if (mErrorState != 0) {
            throw new DfuException("Error while send command", mErrorState);
        }

        // May be null if the callback reported success with no value.
        return mReadValue;
    }

    private boolean isNotGattError(int errorState) {
        // The GATT callbacks mark connection and discovery failures with 0x800; a code without it
        // (such as 256 or 0x400 | status) is treated as non-retryable by run().
        return (errorState & 0x800) == 0x00;
    }
}
