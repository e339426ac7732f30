/*
 * Coordinates gamepad key mapping for the app in the foreground. A single instance is made through
 * getBsGamePadControlManager; its constructor reads the screen size and a key-map file, builds the
 * mapper and the overlay views, schedules a periodic key-map download job and creates a Bluetooth
 * manager that is handed mHandler. loadApp and unloadApp post MSG_SWITCH_APP, and device changes
 * arrive as MSG_CHANGE_DEVICE. For either one the handler closes every overlay and then loads the
 * app's key map into BsGamePadManager only when both an app and a device are known; otherwise it
 * unloads the map. Battery, function-key, GATT-mode and show-view messages go to
 * handleOtherMessage, so view changes run on the handler's thread.
 */
package com.mivarex.gamecontroller.gamepad;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.mivarex.base.utils.ToastUtils;
import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.gamepad.forpubgmhd.GamePadSettingsWindowManager;
import com.mivarex.gamecontroller.gamepad.reflectClass.BsGamePadManager;
import com.mivarex.gamecontroller.gamepad.reflectClass.BsLightManager;
import com.mivarex.gamecontroller.gamepad.view.BsGameControlKeyMapView;
import com.mivarex.gamecontroller.gamepad.view.BsGamePadKeyMapFloatView;

import java.io.File;
import java.util.Locale;

public class BsGamePadControlManager {

    private static final String TAG = "BsGamePadControlManager";
    private static final boolean DEBUG = true;
    /**
     * Shared instance, created lazily under the class lock in getBsGamePadControlManager.
     */
    private static BsGamePadControlManager mControlManager;
    private BsGamePadBluetoothManager mBluetoothManager;
    private GamePadSettingsWindowManager mGamePadSettingsWindowManager;
    /**
     * Read from a system setting in the constructor; the default of 1 means an unset setting
     * counts as enabled.
     */
    private boolean mEnableTencentGattMode = false;
    /**
     * Set only by MSG_SET_GATT_MODE; while true, showKeyMapFloatView and addKeyMapView open the
     * settings window instead of the key-map views.
     */
    private boolean mIsInTencentGattMode = false;
    private Context mContext;
    private String mCurrentAppName;
    private String mBtDevice;
    /**
     * Battery percentage; reset to 100 on each device change until MSG_READ_BATTERY reports a real
     * value.
     */
    private int mBtDeviceBattery;
    /**
     * Width and height for the display's natural rotation, filled once by getScreenSize and passed
     * to the mapper.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private BsGamePadMapper mMapper;
    private BsGameControlKeyMapView mKeyMapView;
    private BsGamePadKeyMapFloatView mKeyMapFloatView;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the app and device cases fall through to the reload below; every other message
            // returns after handleOtherMessage.
            switch (msg.what) {
                case Constant.MSG_SWITCH_APP:
                    mCurrentAppName = (String) msg.obj;
                    break;
                case Constant.MSG_CHANGE_DEVICE:
                    mBtDevice = (String) msg.obj;
                    mBtDeviceBattery = 100;
                    break;
                default:
                    handleOtherMessage(msg);
                    return;
            }

            // Every overlay is closed first so no view keeps showing the mapping of the previous
            // app or device.
            mKeyMapView.removeView();
            mKeyMapFloatView.removeFloatView();
            mGamePadSettingsWindowManager.closeGamePadKeyMapView();
            mGamePadSettingsWindowManager.closeGamePadEntranceView();

            Log.d(TAG, "mCurrentAppName = " + mCurrentAppName);
            Log.d(TAG, "mBtDevice = " + mBtDevice);

            // Both values are needed; for example, switching apps while no device is known leads
            // to unloadKeyMap.
            if (mCurrentAppName != null && mBtDevice != null) {
                BsLightManager.setGamePadStatus(true);
                loadKeyMap(mCurrentAppName, mBtDevice);

                // GATT mode is turned on only for this one package and only when the setting
                // allows it; any other app turns it off.
                if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName) && mEnableTencentGattMode) {
                    mBluetoothManager.enableGattMode(true);
                    mGamePadSettingsWindowManager.setDevice(mBtDevice);
                } else {
                    mBluetoothManager.enableGattMode(false);
                }
            } else {
                BsLightManager.setGamePadStatus(false);
                // GATT mode is switched off only if a MSG_SET_GATT_MODE report said it is on.
                if (mIsInTencentGattMode) {
                    mBluetoothManager.enableGattMode(false);
                }
                unloadKeyMap();
            }
        }
    };

    public BsGamePadControlManager(Context context) {
        mContext = context;
        // Must run before the mapper is built, because the mapper takes the measured width and
        // height.
        getScreenSize(context);
        mEnableTencentGattMode = Settings.System.getInt(context.getContentResolver(), Constant.TENCENT_GATT_MODE_SETTING, 1) != 0;
        mMapper = new BsGamePadMapper(mContext, loadKeyMapFile(), mScreenWidth, mScreenHeight);
        mKeyMapView = new BsGameControlKeyMapView(mContext, mMapper);
        // While the key-map editor is open, the map in BsGamePadManager is unloaded; on close, the
        // edited mapper entries are pushed back and loaded again.
        mKeyMapView.setActionListener(new BsGameControlKeyMapView.ActionListener() {
            @Override
            public void onOpen() {
                BsGamePadManager.getInstance(mContext).unloadKeyMap();
            }

            @Override
            public void onClose() {
                copyLocalMapInformation();
                BsGamePadManager.getInstance(mContext).loadKeyMap(isAppChooseMove(mCurrentAppName),
                        mMapper.getGamePadRotation());
            }
        });

        mKeyMapFloatView = new BsGamePadKeyMapFloatView(mContext, mMapper, this);
        mGamePadSettingsWindowManager = new GamePadSettingsWindowManager(context, this);
        startDownloadJob();

        // Wraps the constructing thread's existing handler so that overlay windows are removed
        // before the previous handler deals with the exception.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (mKeyMapFloatView.isAdded()) {
                    mKeyMapFloatView.removeFloatView();
                }
                if (mKeyMapView.isAttachedToWindow()) {
                    mKeyMapView.removeView();
                }
                previousHandler.uncaughtException(t, e);
            }
        });

        // Created after the views and settings manager, because the handler uses them on every app
        // or device message.
        mBluetoothManager = new BsGamePadBluetoothManager(mContext, mHandler);
        // No app at start, so no key map is loaded until loadApp posts one.
        mCurrentAppName = null;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it.
     */
    public static BsGamePadControlManager getBsGamePadControlManager(Context context) {
        synchronized (BsGamePadControlManager.class) {
            if (mControlManager == null) {
                mControlManager = new BsGamePadControlManager(context);
            }

            return mControlManager;
        }
    }

    /**
     * Posts the key instead of calling showKeyMapFloatView directly, so the view work runs on the
     * handler's thread.
     */
    public void handleKeyMapFloatView(int keyCode) {
        Message message = mHandler.obtainMessage(Constant.MSG_SHOW_KEY_MAP_VIEW);
        message.arg1 = keyCode;
        mHandler.sendMessage(message);
    }

    /**
     * Guards run in order: no app shows a tip, key 0 is ignored, an open key-map or editor view
     * blocks it, and an open entrance view is only closed. Only after that does the float view
     * toggle.
     */
    public void showKeyMapFloatView(int keyCode) {
        if (mCurrentAppName == null) {
            ToastUtils.Toast(mContext, mContext.getString(R.string.function_key_tip));
            return;
        }

        if (keyCode == 0) {
            return;
        }

        if (mGamePadSettingsWindowManager.isKeyMapViewShown()) {
            return;
        }

        if (mKeyMapView.isAttachedToWindow()) {
            return;
        }
        if (mGamePadSettingsWindowManager.isEntranceViewShown()) {
            mGamePadSettingsWindowManager.removeGamePadSettingsView();
            return;
        }

        // A shown float view is removed with the key passed on; keyCode 4 can close the view this
        // way but never opens it.
        if (mKeyMapFloatView.isAdded()) {
            mKeyMapFloatView.removeFloatView(keyCode);
        } else if (keyCode != 4) {
            if (mIsInTencentGattMode) {
                mGamePadSettingsWindowManager.showGamePadSettings();
            } else {
                ToastUtils.Toast(mContext, R.string.keymap_open_toast, false);
                mKeyMapFloatView.addFloatView(mCurrentAppName, mBtDeviceBattery);
            }
        }
    }

    /**
     * Handles the messages that do not change app or device, so none of them reload the key map;
     * unlisted message codes are ignored.
     */
    private void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case Constant.MSG_READ_BATTERY:
                mBtDeviceBattery = msg.arg1;
                if (mKeyMapFloatView != null) {
                    mKeyMapFloatView.setBattery(mBtDeviceBattery);
                }

                if (mGamePadSettingsWindowManager != null) {
                    mGamePadSettingsWindowManager.setBattery(mBtDeviceBattery);
                }

                // Warns on each reading below 20, so a report of 19 shows the tip and 20 does not.
                if (mBtDeviceBattery < 20) {
                    ToastUtils.Toast(mContext, mContext.getString(R.string.gamepad_low_battery_tip));
                }
                break;
            case Constant.MSG_READ_FUNCTION_KEY:
                // String.valueOf turns a null obj into the text "null"; getBytes uses the platform
                // default charset.
                String applicationContent = String.valueOf(msg.obj);
                byte[] functionKeys = applicationContent.getBytes();
                Log.d(TAG, "functionKeys = " + functionKeys.length);
                if (mGamePadSettingsWindowManager != null) {
                    mGamePadSettingsWindowManager.getFunctionKeys(functionKeys);
                }
                break;
            case Constant.MSG_SET_GATT_MODE:
                // A nonzero arg1 means GATT mode is on; entering it unloads the key map, and
                // leaving it does not reload one.
                mIsInTencentGattMode = msg.arg1 != 0;
                if (mIsInTencentGattMode) {
                    unloadKeyMap();
                }
                break;
            case Constant.MSG_READ_DEFAULT_FUNCTION_KEY:
                applicationContent = String.valueOf(msg.obj);
                byte[] defaultFunctionKeys = applicationContent.getBytes();
                Log.d(TAG, "default functionKeys = " + defaultFunctionKeys.length);
                if (mGamePadSettingsWindowManager != null) {
                    mGamePadSettingsWindowManager.getDefaultFunctionKeys(defaultFunctionKeys);
                }
                break;
            case Constant.MSG_SHOW_KEY_MAP_VIEW:
                showKeyMapFloatView(msg.arg1);
                break;
        }
    }

    public BsGamePadBluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    private void getScreenSize(Context context) {
        // The fields are zero only before the first measurement, so this measures once per
        // instance.
        if (mScreenWidth == 0 || mScreenHeight == 0) {
            Display display = context.getSystemService(WindowManager.class).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);

            Point size = new Point();
            display.getRealSize(size);
            // For 90 or 270 degrees the real size is swapped; for example, 2340x1080 at
            // ROTATION_90 gives width 1080 and height 2340.
            int rotation = display.getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                mScreenWidth = size.x;
                mScreenHeight = size.y;
            } else {
                mScreenWidth = size.y;
                mScreenHeight = size.x;
            }

            // Produces text such as "W1080H2340"; it is written only when it differs from the
            // stored value, and the download thread sends it as its keyword.
            String screenSize = String.format(Locale.US, "W%dH%d", mScreenWidth, mScreenHeight);
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE);
            String save = sharedPreferences.getString(Constant.SP_SCREEN_SIZE, "");
            if (save.compareTo(screenSize) != 0) {
                sharedPreferences.edit().putString(Constant.SP_SCREEN_SIZE, screenSize).apply();
            }
        }
    }

    /**
     * Schedules under a fixed job id, so scheduling again replaces the earlier job instead of
     * adding one; it runs periodically on any network.
     */
    private void startDownloadJob() {
        JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(mContext, BsGamePadKeyMapDownloadJobService.class);
        JobInfo jobInfo = new JobInfo.Builder(Constant.DOWNLOAD_KEYMAP_JOB_ID, componentName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(Constant.DOWNLOAD_PERIODIC)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * A user key-map file wins when it exists; otherwise the downloaded key-map path is returned
     * even if that file is absent.
     */
    private File loadKeyMapFile() {
        File defaultFile = new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE);
        if (defaultFile.exists()) {
            return defaultFile;
        }

        defaultFile = new File(mContext.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE);
        return defaultFile;
    }

    /**
     * Copies every mapper entry (key, center x, center y, radius) into BsGamePadManager; this must
     * happen before BsGamePadManager.loadKeyMap.
     */
    private void copyLocalMapInformation() {
        for (int i = 0; i < mMapper.getGamePadMapper().size(); ++i) {
            if (DEBUG) {
                Log.d(TAG, "loadKeyMap : key = " + mMapper.getGamePadMapper().keyAt(i) + " map = " + mMapper.getGamePadMapper().valueAt(i));
            }
            BsGamePadManager.getInstance(mContext).addKeyMap(mMapper.getGamePadMapper()
                    .keyAt(i), mMapper.getGamePadMapper().valueAt(i).getCenterX(),
                    mMapper.getGamePadMapper().valueAt(i).getCenterY(),
                    mMapper.getGamePadMapper().valueAt(i).getRadius());
        }
    }

    private void unloadKeyMap() {
        BsGamePadManager.getInstance(mContext).unloadKeyMap();
    }

    /**
     * Clears the mapper, then loads the app- and device-specific XML or falls back to the default
     * map, and pushes the result.
     */
    private void loadKeyMap(String appName, String deviceName) {
        mMapper.getGamePadMapper().clear();

        boolean hasXml = mMapper.loadXml(appName, deviceName);
        if (!hasXml) {
            mMapper.loadDefaultKeyMap();
        }

        copyLocalMapInformation();
        BsGamePadManager.getInstance(mContext).loadKeyMap(isAppChooseMove(appName), mMapper.getGamePadRotation());
    }

    /**
     * A repeat of the current app is ignored. The launcher package and this app's own package
     * become null, so they are treated as leaving a game and the key map is unloaded.
     */
    public void loadApp(String appName) {
        Log.d(TAG, "loadApp : appName = " + appName);
        if (mCurrentAppName != null && mCurrentAppName.equals(appName)) {
            return;
        }

        if ("com.mivarex.gamelauncher".compareToIgnoreCase(appName) == 0) {
            appName = null;
        }
        if (appName != null && appName.equals(mContext.getPackageName())) {
            appName = null;
        }

        Message message = mHandler.obtainMessage(Constant.MSG_SWITCH_APP);
        message.obj = appName;
        mHandler.sendMessage(message);
    }

    /**
     * The listed package is ignored; for any other app the views are removed at once and a switch
     * to no app is posted.
     */
    public void unloadApp(String appName) {
        Log.d(TAG, "unloadApp : appName = " + appName);
        if ("com.xiaomi.gamecenter".equals(appName)) {
            return;
        }
        mKeyMapView.removeView();
        mKeyMapFloatView.removeFloatView();
        Message message = mHandler.obtainMessage(Constant.MSG_SWITCH_APP);
        message.obj = null;
        mHandler.sendMessage(message);
    }

    /**
     * In GATT mode the settings window opens instead of the key-map editor.
     */
    public void addKeyMapView() {
        Log.d(TAG, "addKeyMapView");
        if (!mIsInTencentGattMode) {
            mKeyMapView.addKeyMapView(mCurrentAppName);
        } else {
            mGamePadSettingsWindowManager.showGamePadSettings();
        }
    }

    /**
     * Uses substring matching, so a package that contains a listed name also counts; the result is
     * the first argument to BsGamePadManager.loadKeyMap.
     */
    private boolean isAppChooseMove(String appName) {
        String[] packageNames = new String[]{
                "com.tencent.tmgp.sgame",
                "com.netease.dwrg",
                "com.netease.idv.googleplay",
                "com.yingxiong.hero",
                "com.tencent.tmgp.NBA",
                "com.tencent.freestyle",
                "com.tencent.tmgp.jxqy",
                "com.ztgame.jl"
        };

        for (String packageName : packageNames) {
            if (appName.contains(packageName)) {
                return true;
            }
        }

        return false;
    }
}
