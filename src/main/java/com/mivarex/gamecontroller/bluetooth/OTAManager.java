/*
 * Singleton that drives the DFU library's DfuHelper to send a firmware or patch file to a gamepad
 * over the air, and reports the outcome through an OnUpgradeListener. init must run first, because
 * it sets the context, logging and helper, and connectDeviceToOTA returns false while the helper
 * is null. connectDeviceToOTA records which file to send for the device's address and connects.
 * The helper's onTargetInfoChanged callback then sets the work mode, loads the file, picks the
 * content type and starts the transfer. Error, state and progress callbacks are forwarded to the
 * listener.
 */
package com.mivarex.gamecontroller.bluetooth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.realsil.sdk.core.logger.WriteLog;
import com.realsil.sdk.core.logger.ZLogger;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.RtkDfu;
import com.realsil.sdk.dfu.image.BinFactory;
import com.realsil.sdk.dfu.model.BinInfo;
import com.realsil.sdk.dfu.model.DfuConfig;
import com.realsil.sdk.dfu.model.DfuProgressInfo;
import com.realsil.sdk.dfu.model.FileTypeInfo;
import com.realsil.sdk.dfu.model.Throughput;
import com.realsil.sdk.dfu.ota.OtaDeviceInfo;
import com.realsil.sdk.dfu.utils.DfuHelper;
import com.realsil.sdk.dfu.utils.DfuUtils;

import java.util.HashMap;
import java.util.List;

public class OTAManager {
    private static final String TAG = "OTAManager";

    /**
     * Created on the first getInstance call. The inner null check under lockObj keeps two racing
     * callers from creating two instances.
     */
    private static OTAManager INSTANCE;
    private static final Object lockObj = new Object();

    private Context mContext;
    private DfuHelper mDfuHelper;
    private DfuConfig mDfuConfig;
    private OtaDeviceInfo mOtaDeviceInfo;
    private BinInfo mBinInfo;
    private OnUpgradeListener mOnUpgradeListener;

    /**
     * Maps a device address to the file path to send and whether it is a full image (true) or a
     * patch (false). Entries are only added or overwritten; clear leaves them in place.
     */
    private HashMap<String, Pair<String, Boolean>> mUpgradePath = new HashMap<>();

    public static OTAManager getInstance() {
        if (INSTANCE == null) {
            synchronized (lockObj) {
                if (INSTANCE == null) {
                    INSTANCE = new OTAManager();
                }
            }
        }
        return INSTANCE;
    }

    private OTAManager() {

    }

    public void init(Context context) {
        // Keeps the application context so the singleton does not hold on to an Activity.
        mContext = context.getApplicationContext();

        ZLogger.initialize("OTA", true);
        WriteLog.install(mContext, "OTA", 3);

        RtkDfu.initialize(mContext);

        initialize();
    }
    /**
     * Lazily creates the config, which clear resets to null and onTargetInfoChanged replaces with
     * the helper's.
     */
    private DfuConfig getDfuConfig() {
        if (mDfuConfig == null) {
            mDfuConfig = new DfuConfig();
        }
        return mDfuConfig;
    }

    /**
     * 初始化OTA
     */
    private void initialize() {
        mDfuHelper = new DfuHelper(mContext, new DfuHelper.DfuHelperCallback() {
            @Override
            public void onTargetInfoChanged(OtaDeviceInfo otaDeviceInfo, DfuConfig dfuConfig) {
                super.onTargetInfoChanged(otaDeviceInfo, dfuConfig);
                Log.v(TAG,"onTargetInfoChanged2, otaDeviceInfo:" + otaDeviceInfo + " dfuConfig:" + dfuConfig);
                mOtaDeviceInfo = otaDeviceInfo;
                // The address is read from the old config before it is replaced, then copied onto
                // the new one. That way the address set in connectDeviceToOTA survives and keys
                // the path lookup below.
                String address = mDfuConfig.getAddress();
                mDfuConfig = dfuConfig;
                mDfuConfig.setAddress(address);
                changeWorkMode();
                Pair<String, Boolean> upgradePath = mUpgradePath.get(address);
                String path = upgradePath.first;
                loadImageFile(path);
                // Order matters: the file must be loaded into mBinInfo before the supported
                // contents are queried, and selectFileContentType ends by starting the transfer.
                // Full images pass 0x20 and patches pass 0x10.
                selectFileContentType(upgradePath.second ? 0x20 : 0x10);
            }

            @Override
            public void onError(int type, int error) {
                super.onError(type, error);
                Log.v(TAG,"onError, type:" + type + " error:" + error);
                // Each helper error reaches the listener as a bare onError; type and error are
                // only logged.
                if (mOnUpgradeListener != null) {
                    mOnUpgradeListener.onError();
                }
            }

            @Override
            public void onProcessStateChanged(int state, Throughput throughput) {
                super.onProcessStateChanged(state, throughput);
                Log.v(TAG,"onProcessStateChanged, state:" + state);
                // Only state 267 reports success to the listener; 265 and all other states are
                // only logged.
                switch (state) {
                    case 265:
                        break;
                    case 267:
                        //升级成功的回调
                        if (mOnUpgradeListener != null) {
                            mOnUpgradeListener.onSuccess();
                        }
                        break;
                }
            }

            @Override
            public void onProgressChanged(DfuProgressInfo dfuProgressInfo) {
                super.onProgressChanged(dfuProgressInfo);
                Log.v(TAG,"onProgressChanged, dfuProgressInfo:" + dfuProgressInfo.getProgress());
                if (mOnUpgradeListener != null) {
                    mOnUpgradeListener.onProgressChanged(dfuProgressInfo.getProgress());
                }
            }
            /**
             * 升级进度改变的回调
             */
            @Override
            public void onProgressChanged(int progress) {
                super.onProgressChanged(progress);
                Log.v(TAG,"onProgressChanged, p:" + progress);
                if (mOnUpgradeListener != null) {
                    mOnUpgradeListener.onProgressChanged(progress);
                }
            }

            @Override
            public void onBatteryLevelChanged(int level) {
                super.onBatteryLevelChanged(level);
                Log.v(TAG,"onBatteryLevelChanged, p:" + level);
            }
        });
    }

    /**
     * 清理ota的所有临时数据
     */
    public void clear() {
        // Once the helper is closed and nulled, connectDeviceToOTA returns false until init runs
        // again. mUpgradePath, mBinInfo and the listener are kept.
        if (mDfuHelper != null)  {
            mDfuHelper.close();
            mDfuHelper = null;
        }
        mDfuConfig = null;
        mOtaDeviceInfo = null;
    }

    /**
     * 开始ota
     * @param extendedBluetoothDevice 要升级的设备
     */
    public boolean connectDeviceToOTA(ExtendedBluetoothDevice extendedBluetoothDevice) {
        if (mDfuHelper == null) {
            return false;
        }
        // The full image takes priority, and the patch path is used only when upgradeFilePath is
        // empty. With neither path, nothing is connected and false is returned.
        String path = extendedBluetoothDevice.upgradeFilePath;
        //先升级完整版
        if (!TextUtils.isEmpty(path)) {
            mUpgradePath.put(extendedBluetoothDevice.device.getAddress(), new Pair<>(path, true));
        } else {
            //再升级补丁版
            path = extendedBluetoothDevice.patchUpgradeFilePath;
            if (TextUtils.isEmpty(path)) {
                return false;
            } else {
                mUpgradePath.put(extendedBluetoothDevice.device.getAddress(), new Pair<>(path, false));
            }
        }
        // The address goes onto the config before connecting, because onTargetInfoChanged reads it
        // back to find the path recorded above.
        getDfuConfig().setAddress(extendedBluetoothDevice.device.getAddress());
        // True means only that a connection was requested. The transfer starts later from
        // onTargetInfoChanged, and success or failure arrive through the listener.
        mDfuHelper.connectDevice(extendedBluetoothDevice.device, false, getDfuConfig());
        return true;
    }

    /**
     * 改变ota模式
     */
    private void changeWorkMode() {
        getDfuConfig().setOtaWorkMode(0);
    }

    /**
     * 加载ota升级文件
     */
    private void loadImageFile(String path) {
        getDfuConfig().setFilePath(path);
        // An earlier file's info must not pick the content type of a file that cannot be read.
        mBinInfo = null;
        // Without device info the file is not parsed, and a parse failure is printed. In both
        // cases mBinInfo stays null.
        if (null != mOtaDeviceInfo) {
            try {
                mBinInfo = BinFactory.loadImageBinInfo(path, getDfuConfig().getBinFormat(), mOtaDeviceInfo, 0);
            } catch (DfuException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 选择ota文件的内容类型
     */
    private void selectFileContentType(int fileIndicator) {
        List<FileTypeInfo> supportedFileContents = mDfuHelper.getSupportedFileContents(mBinInfo);
        // When the helper reports no supported content for the loaded file, the indicator becomes
        // -1 instead of the requested one. The transfer is started either way.
        if (supportedFileContents != null && supportedFileContents.size() > 0) {
            getDfuConfig().setFileIndicator(fileIndicator);
        } else {
            getDfuConfig().setFileIndicator(-1);
        }
        startOtaProcess();
    }

    /**
     * 开始ota过程
     */
    private void startOtaProcess() {
        // With buffer check enabled, the max check size comes from DfuUtils. Otherwise speed
        // control is switched off and the max packet size is set to 20.
        if (mOtaDeviceInfo.isBufferCheckEnabled()) {
            int bufferCheck = DfuUtils.getBufferCheckLength(0);
            getDfuConfig().setMaxBufferCheckSize(bufferCheck);
        } else {
            getDfuConfig().setSpeedControlEnabled(false);
            getDfuConfig().setControlSpeed(0);
            getDfuConfig().setMaxPacketSize(20);
        }

        // The start result is only logged; the listener is not told when it is false.
        boolean result = mDfuHelper.startOtaProcess(getDfuConfig());
        Log.d(TAG, "startOtaProcess : " + result);
    }

    /**
     * One listener serves every device, so a new call replaces the previous one.
     */
    public void setOnUpgradeListener(OnUpgradeListener listener) {
        mOnUpgradeListener = listener;
    }

}
