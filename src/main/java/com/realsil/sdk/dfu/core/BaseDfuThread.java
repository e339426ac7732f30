package com.realsil.sdk.dfu.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuConstants;
import com.realsil.sdk.dfu.image.BaseBinInputStream;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.ThroughputManager;
import com.realsil.sdk.dfu.utils.AesJni;

import java.util.List;

/**
 * State shared by the DFU threads: process and connection state, the images to send, progress
 * and the lock that the Bluetooth callbacks wake.
 */
public abstract class BaseDfuThread extends Thread {

    protected Context mContext;
    protected DfuThreadCallback callback;

    protected volatile boolean aborted;
    /**
     * Set when the current image has been fully sent; the upload loops run until it is true.
     */
    protected volatile boolean isDfuActionFinish;
    /**
     * True once the Bluetooth manager and adapter were obtained.
     */
    protected boolean isInitialized;
    /**
     * True once the OTA environment (device info, images) has been prepared.
     */
    protected boolean isOtaEnvironmentPrepared;
    protected boolean mIsPause;
    protected boolean isSkipActiveImage;
    /**
     * True when the DFU service is already there, so OTA mode needs not be entered.
     */
    protected boolean mIsInOtaMode;

    /**
     * Waited on for notifications and descriptor writes; {@link #wakeWaiters()} wakes it.
     */
    protected final Object mLock = new Object();

    /**
     * The error slot the Bluetooth callbacks fill; 0 means no error.
     */
    protected volatile int mErrorState;
    protected volatile int mProcessState;
    /**
     * 0 disconnected, 1 connecting, 2 connected, 3 services discovered, 4 disconnecting, 5 closed.
     */
    protected volatile int mConnectionState;

    protected int mOtaWorkMode;
    protected int mFileIndicator;
    protected int mBinFormat;
    protected int mVersionCheckMechanism;
    protected int mBatteryCheckMechanism;
    /**
     * How several images are activated: 1 reset after each, 2 all at the end, 3 when the device's
     * temp buffer would overflow.
     */
    protected int mMechanism;
    protected int mBytesSentBuffer;

    protected byte[] mEncryptKey;
    protected AesJni mAesJni;

    protected BluetoothManager mBluetoothManager;
    protected BluetoothAdapter mBluetoothAdapter;

    protected List<BaseBinInputStream> mImages;
    protected BaseBinInputStream mCurBinInputStream;
    protected BaseBinInputStream mNextBinInputStream;
    protected DfuProgressInfo mProgressInfo;

    private final ThroughputManager mThroughputManager = new ThroughputManager();

    public BaseDfuThread(Context context, DfuThreadCallback callback) {
        this.mContext = context;
        this.callback = callback;
    }

    protected void setProcessState(int state) {
        ZLogger.d(true, "processState: " + DfuConstants.parseOtaState(mProcessState)
                + " -> " + DfuConstants.parseOtaState(state));
        mProcessState = state;
        if (callback != null) {
            callback.onStateChanged(state, mThroughputManager.getThroughput());
        }
    }

    protected void setConnectionState(int state) {
        ZLogger.d("connectionState: " + mConnectionState + " -> " + state);
        mConnectionState = state;
    }

    public DfuProgressInfo getProgressInfo() {
        if (mProgressInfo == null) {
            mProgressInfo = new DfuProgressInfo();
        }
        return mProgressInfo;
    }

    public ThroughputManager getThroughputManager() {
        return mThroughputManager;
    }

    /**
     * True when the session has been aborted or the link is already down, so there is nothing
     * left to wait for.
     */
    protected boolean isFinished() {
        return aborted || mConnectionState == 0;
    }

    /**
     * Wakes the thread waiting on {@link #mLock} for a notification or a descriptor write.
     */
    protected void wakeWaiters() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Stops the update: the thread ends with error 4102 at its next step or write.
     */
    public void abort() {
        ZLogger.d(true, "abort");
        aborted = true;
        wakeWaiters();
    }
}
