/*
 * Routes the foreground app and the connected gamepad into a per-app key map, and drives the
 * overlays that edit that map. loadApp, unloadApp and the Bluetooth and device managers post
 * messages to mHandler. mHandler records the current app and device, and when both are known it
 * loads the map from BsGamePadMapper into BsGamePadManager; otherwise it unloads it. Function-key
 * broadcasts open or close the float view, the key map view or the settings window.
 * mUnloadKeyMapCount counts open editing overlays: the map stays unloaded while any is open and is
 * reloaded when the last one closes. init(Context) must run before any other instance method.
 */
package com.mivarex.bsperipheral.gamepad;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.mivarex.base.utils.ToastUtils;
import com.mivarex.bsperipheral.core.StateMachine;
import com.mivarex.bsperipheral.gamepad.forpubgmhd.GamePadKeyType;
import com.mivarex.bsperipheral.gamepad.forpubgmhd.GamePadSettingsWindowManager;
import com.mivarex.bsperipheral.gamepad.reflectClass.BsGamePadManager;
import com.mivarex.bsperipheral.gamepad.reflectClass.BsLightManager;
import com.mivarex.bsperipheral.gamepad.reflectClass.InputManager;
import com.mivarex.bsperipheral.gamepad.view.BsGameControlKeyMapView;
import com.mivarex.bsperipheral.gamepad.view.BsGamePadKeyMapFloatView;
import com.mivarex.gamecontroller.R;

import java.io.File;
import java.util.BitSet;
import java.util.Locale;
import java.util.Vector;

/**
 * Process-wide singleton from getInstance(). Apart from constants and initialised fields, every
 * field is unset until init runs, so getBluetoothManager returns null before then.
 */
public class BsGamePadControlManager {
    private static final String TAG = "BsGamePadControlManager";
    private static final boolean DEBUG = true;

    /**
     * Packages that never get a key map: isIgnoreApp compares them case-insensitively, and loadApp
     * then posts a null app name.
     */
    private static final String[] sIgnoreApps = {
            "com.mivarex.gamelauncher",
            "com.miui.home",
            "com.android.systemui",
    };
    /**
     * Optional listener, null-checked; it is called after showKeyMapFloatView opens an overlay.
     */
    private onKeyMapFloatViewListener mOnKeyMapFloatViewListener;
    /**
     * Optional listener, null-checked; it is told about each MSG_CHANGE_DEVICE after the overlays
     * have been closed.
     */
    private onBluetoothDeviceListener mOnBluetoothDeviceListener;
    private Context mContext;
    private BsGameControlKeyMapView mKeyMapView;
    private BsGamePadKeyMapFloatView mKeyMapFloatView;
    private GamePadSettingsWindowManager mGamePadSettingsWindowManager;
    private BsGamePadBluetoothManager mBluetoothManager;
    private BsGamePadDeviceManager mDeviceManager;

    /**
     * Written only by MSG_SWITCH_APP. Null means no key-mapped app is in front, because it was
     * ignored, excluded or unloaded.
     */
    private String mCurrentAppName;
    /**
     * Written only by MSG_CHANGE_DEVICE, where null means no gamepad. It is checked together with
     * mCurrentAppName to choose between loading and unloading.
     */
    private String mBtDevice;
    private BsGamePadMapper mMapper;
    private static BsGamePadControlManager INSTANCE;
    /**
     * Width and height are for rotation 0 or 180; both stay 0 until getScreenSize fills them, and
     * they are passed to BsGamePadMapper in init.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Device name to last reported battery level. A negative report removes the entry, and the
     * whole map is handed to the float view.
     */
    private ArrayMap<String, Integer> mDeviceBatteryMapper = new ArrayMap<>();
    // Disable Tencent GATT mode for default
    private boolean mEnableTencentGattMode = false;
    /**
     * The reported GATT state, set from MSG_SET_GATT_MODE. This differs from
     * mEnableTencentGattMode, which only says whether the mode may be used.
     */
    private boolean mIsInTencentGattMode = false;
    private ActivityManager mActivityManager;
    /**
     * Nesting depth of open editing overlays across both the key map view and the settings window.
     * The close paths never take it below 0, and an app switch resets it to 0.
     */
    private int mUnloadKeyMapCount = 0;

    /**
     * Broadcast actions for the gamepad function key; the receiver for both is registered in init.
     */
    private final String FUNCTION_KEY_CLICK_ACTION =
            "com.mivarex.gamedock.gamepad.FUNCTION_KEY_CLICK_ACTION";
    private final String FUNCTION_KEY_LONG_PRESS_ACTION =
            "com.mivarex.gamedock.gamepad.FUNCTION_KEY_LONG_PRESS_ACTION";

    /**
     * A click toggles overlays through showKeyMapFloatView. A long press starts the screen
     * recorder only for gamepad2; gamepad3 and other product ids, including the default 0, do
     * nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG) Log.i(TAG, "onReceive ACTION:"+intent.getAction());
            if (FUNCTION_KEY_CLICK_ACTION.equals(intent.getAction())) {
                showKeyMapFloatView(intent);
            } else if (FUNCTION_KEY_LONG_PRESS_ACTION.equals((intent.getAction()))) {
                int productId = intent.getIntExtra("productid", 0);
                switch (productId) {
                    case Constant.BS_GAMEPAD2_PRODUCT_ID:
                        startRecordScreen();
                        break;
                    case Constant.BS_GAMEPAD3_PRODUCT_ID:
                        break;
                }
            }
        }
    };

    /**
     * Each press closes at most one open surface, checked in this order: settings key map view,
     * key map view, entrance view, then float view. Only when nothing is open and the key is not
     * BACK does it open one. With no mapped app, the excluded app in front plus gamepad2 sends a
     * rotation write; any other case shows a tip.
     */
    public void showKeyMapFloatView(Intent intent) {

        int productId = intent.getIntExtra("productid", 0);

        if (mCurrentAppName == null) {
            // Package of the top activity in the front-most task, compared below
            // case-insensitively with mExcludePackageName.
            String excludeAppResumed = mActivityManager.getRunningTasks(1)
                    .get(0).topActivity.getPackageName();
            if (mExcludePackageName.equalsIgnoreCase(excludeAppResumed) && productId == Constant.BS_GAMEPAD2_PRODUCT_ID) {
                mBluetoothManager.writeRotationToGamePad(intent.getStringExtra("uniqueId"));
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.function_key_tip),
                        Toast.LENGTH_LONG).show();
            }
            return;
        }

        if (DEBUG) Log.i(TAG, "onReceive mCurrentAppName:"+mCurrentAppName);
        int keyCode = intent.getIntExtra("keycode", 0);
        // A missing keycode extra defaults to 0 and is ignored. With productid 0, only BACK is
        // accepted.
        if (keyCode == 0) {
            return;
        }
        if (productId == 0 && keyCode != KeyEvent.KEYCODE_BACK) {
            return;
        }
        // While the settings key map view is shown, the press does nothing at all.
        if (mGamePadSettingsWindowManager.isKeyMapViewShown()) {
            return;
        }
        if (mKeyMapView.isAttachedToWindow()) {
            // Only gamepad3 closes the key map view with this key; other products leave it open
            // and the press is consumed.
            if (productId == Constant.BS_GAMEPAD3_PRODUCT_ID) {
                mKeyMapView.removeView();
            }
            return;
        }
        // check entrance view
        if (mGamePadSettingsWindowManager.isEntranceViewShown()) {
            // In GATT mode the entrance view is left open, but the press is still consumed.
            if (!mIsInTencentGattMode) {
                mGamePadSettingsWindowManager.closeGamePadEntranceView();
            }
            return;
        }

        if (mKeyMapFloatView.isAdded()) {
            mKeyMapFloatView.removeFloatView(keyCode);
            return;
        }

        // BACK can close an overlay but never opens one.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return;
        }
        // The GATT game with the mode enabled and active gets the settings window. Otherwise
        // gamepad3 gets the full key map view, and any other product gets the float view with
        // battery levels plus a tip.
        if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName)
                && mEnableTencentGattMode && mIsInTencentGattMode) {
            mGamePadSettingsWindowManager.showGamePadSettings();
        } else {
            if (productId != Constant.BS_GAMEPAD3_PRODUCT_ID) {
                mKeyMapFloatView.addFloatView(mCurrentAppName, mDeviceBatteryMapper);
                ToastUtils.Toast(mContext, mContext.getString(R.string.function_key_in_game_tip));
            } else {
                mKeyMapView.addKeyMapView(mCurrentAppName);
            }
        }
        if (mOnKeyMapFloatViewListener != null) {
            mOnKeyMapFloatViewListener.onShow();
        }
    }

    /**
     * Launches a fixed screen-recorder activity. NEW_TASK lets the start work from a non-activity
     * Context, and a missing target is ignored.
     */
    private void startRecordScreen() {
        try {
            ComponentName cn = new ComponentName("com.mivarex.screenrecorder",
            "com.mivarex.screenrecorder.activity.ScreenRecorderAutoRunActivity");
            Intent intent = new Intent();
            intent.setComponent(cn);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void setOnKeyMapFloatViewListener(onKeyMapFloatViewListener listener) {
        mOnKeyMapFloatViewListener = listener;
    }

    public void setBluetoothDeviceListener(onBluetoothDeviceListener listener) {
        mOnBluetoothDeviceListener = listener;
    }

    /**
     * Handler() binds to the Looper of the thread that builds this instance. App and device
     * changes update state and then fall through to the load-or-unload tail; other message types
     * go to handleOtherMessage and return before that tail.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.MSG_SWITCH_APP: // game app changed
                    mCurrentAppName = (String) msg.obj;
                    if (DEBUG) Log.i(TAG, "mCurrentAppName:"+mCurrentAppName);
                    // Overlay counts from the previous app no longer apply, so the counter
                    // restarts.
                    mUnloadKeyMapCount = 0;
                    break;
                case Constant.MSG_CHANGE_DEVICE: // bluetooth device changed
                    mBtDevice = (String) msg.obj;
                    // All overlays are closed on a device change before the listener hears of it,
                    // because their contents were built for the previous device.
                    if (mKeyMapView.isAttachedToWindow()) {
                        mKeyMapView.removeView();
                    }
                    mKeyMapFloatView.removeFloatView();
                    if (mGamePadSettingsWindowManager.isEntranceViewShown()) {
                        mGamePadSettingsWindowManager.closeGamePadEntranceView();
                    }
                    if (mGamePadSettingsWindowManager.isKeyMapViewShown()) {
                        mGamePadSettingsWindowManager.closeGamePadDetailsView();
                    }
                    if (mBtDevice == null) {
                        if (mOnBluetoothDeviceListener != null) {
                            Log.d(TAG, "gamepad disconnect");
                            mOnBluetoothDeviceListener.onDisconnected();
                        }
                    } else {
                        if (mOnBluetoothDeviceListener != null) {
                            Log.d(TAG, "gamepad connect");
                            mOnBluetoothDeviceListener.onConnected(mBtDevice);
                        }
                    }
                    break;
                default:
                    handleOtherMessage(msg);
                    return;
            }
            // The tail runs for every app or device change. Example: the app is set but the device
            // is null, so lights are off, the gamepad is unhidden, GATT is turned off if active,
            // and the map is unloaded.
            if (mCurrentAppName != null && mBtDevice != null) {
                BsLightManager.setGamePadStatus(true);
                InputManager.hideGamePad(true);
                loadKeyMap(mCurrentAppName, mBtDevice);
                if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName)
                        && mEnableTencentGattMode) {
                    mBluetoothManager.enableGattMode(true);
                } else {
                    mBluetoothManager.enableGattMode(false);
                }
            } else {
                BsLightManager.setGamePadStatus(false);
                InputManager.hideGamePad(false);
                // GATT is turned off here only if it is currently active.
                if (mIsInTencentGattMode) {
                    mBluetoothManager.enableGattMode(false);
                }
                unloadKeyMap(false);
            }
        }
    };

    /**
     * Handles battery, GATT state, function-key data and touch-pad config messages; unknown
     * message types are ignored.
     */
    private void handleOtherMessage(Message msg) {
        switch (msg.what) {
            case Constant.MSG_READ_BATTERY: // device battery changed
                Log.d(TAG, "device = " + msg.obj + " battery = " + msg.arg1);
                // A negative level reaches only the settings window. The float view is not
                // refreshed and no low-battery tip is shown.
                if (msg.arg1 < 0) {
                    mDeviceBatteryMapper.remove((String) msg.obj);
                    mGamePadSettingsWindowManager.setBattery((String) msg.obj, msg.arg1);
                    break;
                }

                // Example: a report of 15 for a device is stored, pushed to both views, and shows
                // a tip because 15 < 20.
                mDeviceBatteryMapper.put((String) msg.obj, msg.arg1);
                if (mKeyMapFloatView != null) {
                    mKeyMapFloatView.setBattery(mDeviceBatteryMapper);
                }
                if (mGamePadSettingsWindowManager != null) {
                    mGamePadSettingsWindowManager.setBattery((String) msg.obj, msg.arg1);
                }
                // Levels 0 to 19 show a tip; 20 does not. Only the exact name MIVAREX_H66R
                // counts as the right pad; any other name gets the left-pad tip.
                if (msg.arg1 < 20) {
                    if (((String) msg.obj).equals(Constant.BS_GAMEPAD3_DEVICENAME)) {
                        ToastUtils.Toast(mContext,
                                mContext.getString(R.string.right_gamepad_low_battery_tip));
                    } else {
                        ToastUtils.Toast(mContext,
                                mContext.getString(R.string.left_gamepad_low_battery_tip));
                    }
                }
                break;
            case Constant.MSG_SET_GATT_MODE: // GATT mode state of a device changed
                // arg1 == 1 means GATT is active and any other value means it is not. A negative
                // arg1 also clears the settings window device if it is the one reported.
                mIsInTencentGattMode = (msg.arg1 == 1);
                if (mIsInTencentGattMode) {
                    mGamePadSettingsWindowManager.setDevice((String) msg.obj);
                    // When no device other than the reported one is returned, the mapper's pads
                    // are cleared and the key map is unloaded.
                    if (mBluetoothManager.getDevicesNameExcludeDevice((String) msg.obj) == null) {
                        mMapper.cleanGamePadMapper();
                        unloadKeyMap(false);
                    }
                    mGamePadSettingsWindowManager.setDeviceList(mMapper.getCurrentDevice());
                } else if (msg.arg1 < 0) {
                    if (msg.obj.equals(mGamePadSettingsWindowManager.getDevice())) {
                        mGamePadSettingsWindowManager.setDevice(null);
                    }
                }
                break;
            case Constant.MSG_READ_FUNCTION_KEY: // function key info
                // String.valueOf turns a null obj into the text "null", and getBytes encodes with
                // the platform default charset.
                byte[] functionKeys =  String.valueOf(msg.obj).getBytes();
                Log.d(TAG, "functionKeys = " + functionKeys.length);
                if (mGamePadSettingsWindowManager != null) {
                    mGamePadSettingsWindowManager.getFunctionKeys(functionKeys);
                }
                break;
            case Constant.MSG_READ_DEFAULT_FUNCTION_KEY: // default function key info
                byte[] defaultFunctionKeys =  String.valueOf(msg.obj).getBytes();
                Log.d(TAG, "default functionKeys = " + defaultFunctionKeys.length);
                if (mGamePadSettingsWindowManager != null) {
                    mGamePadSettingsWindowManager.getDefaultFunctionKeys(defaultFunctionKeys);
                }
                break;
            case Constant.MSG_SET_TOUCH_PAD_CONFIG: // touch pad config
                // Each value is cut to its low byte; these messages are posted with a delay from
                // loadKeyMapByApp.
                mBluetoothManager.sendTouchPadConfig(new byte[]{(byte)msg.arg1, (byte)msg.arg2});
                break;
        }
    }

    public BsGamePadBluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    /**
     * Computes only once, while either dimension is 0. Example: a real size of 2340x1080 at
     * ROTATION_90 gives width 1080 and height 2340, stored as "W1080H2340". The preference is
     * rewritten only when it differs.
     */
    private void getScreenSize(Context context) {
        if (mScreenWidth == 0 || mScreenHeight == 0) {
            WindowManager wm = context.getSystemService(WindowManager.class);
            Display defaultDisplay = wm.getDefaultDisplay();

            DisplayMetrics metrics = new DisplayMetrics();
            defaultDisplay.getMetrics(metrics);

            Point point = new Point();
            defaultDisplay.getRealSize(point);

            int rotation = defaultDisplay.getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                mScreenWidth = point.x;
                mScreenHeight = point.y;
            } else {
                mScreenWidth = point.y;
                mScreenHeight = point.x;
            }

            String key = String.format(Locale.US, "W%dH%d", mScreenWidth, mScreenHeight);
            SharedPreferences prefs = mContext.getSharedPreferences(Constant.SP_GAME_PAD,
                    Context.MODE_PRIVATE);
            if (prefs.getString(Constant.SP_SCREEN_SIZE, "").compareTo(key) != 0) {
                prefs.edit().putString(Constant.SP_SCREEN_SIZE, key).apply();
            }
        }
    }

    /**
     * JobScheduler.schedule replaces any job with the same id, so calling this from each init
     * keeps one periodic download job that needs any network.
     */
    private void startDownloadJob() {
        JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
        ComponentName cn = new ComponentName(mContext, BsGamePadKeyMapDownloadJobService.class);
        JobInfo job = new JobInfo.Builder(Constant.DOWNLOAD_KEYMAP_JOB_ID, cn)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(Constant.DOWNLOAD_PERIODIC)
                .build();

        jobScheduler.schedule(job);
    }

    /**
     * Prefers the user key map file; otherwise it returns the system file path whether or not that
     * file exists.
     */
    private File loadKeyMapFile() {
        File user = new File(mContext.getFilesDir(), Constant.GAMEPAD_USER_KEYMAP_FILE);
        if (user.exists()) return user;

        File system = new File(mContext.getFilesDir(), Constant.GAMEPAD_KEYMAP_FILE);
        if (system.exists()) return system;
        return system;
    }

    /**
     * Double-checked lazy creation under the class lock.
     */
    public static BsGamePadControlManager getInstance() {
        if (null == INSTANCE) {
            synchronized (BsGamePadControlManager.class) {
                if (null == INSTANCE) {
                    INSTANCE = new BsGamePadControlManager();
                }
            }
        }
        return INSTANCE;
    }

    public interface onKeyMapFloatViewListener {
        void onShow();
    }

    public interface onBluetoothDeviceListener {
        void onConnected(String deviceName);
        void onDisconnected();
    }

    /**
     * Order matters: the screen size is read before the mapper is built, and the views need the
     * mapper. The Bluetooth and device managers are created last, with mHandler as their message
     * target.
     */
    public void init(Context context) {
        mContext = context;
        getScreenSize(context);
        ContentResolver contentResolver = context.getContentResolver();
        // A missing setting defaults to 1, so GATT mode is allowed unless the setting is
        // explicitly 0.
        int gattModeEnableValue = Settings.System.getInt(contentResolver,
                Constant.TENCENT_GATT_MODE_SETTING,
                1);
        mEnableTencentGattMode = (gattModeEnableValue != 0);

        Log.d(TAG, "TENCENT_GATT_MODE_SETTING: " + mEnableTencentGattMode);

        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // A non-null system setting overrides the default excluded package.
        String excludePackageName = Settings.System.getString(
                context.getContentResolver(), Constant.EXCLUDED_PACKAGE_NAME);

        if (excludePackageName != null) {
            mExcludePackageName = excludePackageName;
        }
        mMapper = new BsGamePadMapper(mContext, loadKeyMapFile(), mScreenWidth, mScreenHeight);
        mKeyMapView = new BsGameControlKeyMapView(mContext, mMapper);
        // Opening the first overlay unloads maps for all devices and marks the gamepad shown;
        // nested opens only raise the count.
        mKeyMapView.setActionListener(new BsGameControlKeyMapView.ActionListener() {
            @Override
            public void onOpen() {
                mUnloadKeyMapCount++;
                Log.d(TAG, "onOpen : mUnloadKeyMapCount = " + mUnloadKeyMapCount);
                if (mUnloadKeyMapCount == 1) {
                    unloadKeyMap(true);
                    StateMachine.getInstance().setGamePadShown(true);
                    InputManager.hideGamePad(false);
                }
            }

            @Override
            public void onClose() {
                // Guards against a close without a matching open, which would drive the count
                // negative.
                if (mUnloadKeyMapCount == 0) return;

                mUnloadKeyMapCount--;
                Log.d(TAG, "onClose : mUnloadKeyMapCount = " + mUnloadKeyMapCount);
                // On the last close, the GATT game regains GATT mode and the app's map is reloaded
                // from the mapper.
                if (mUnloadKeyMapCount == 0) {
                    if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName)
                            && mEnableTencentGattMode) {
                        mBluetoothManager.enableGattMode(true);
                    }
                    loadKeyMapByApp();
                    StateMachine.getInstance().setGamePadShown(false);
                    InputManager.hideGamePad(true);
                }

                // When the float view launched the key map view, closing it brings the float view
                // back.
                if (mKeyMapFloatView.isStartKeyMapView()) {
                    mKeyMapFloatView.addFloatView(mCurrentAppName, mDeviceBatteryMapper);
                    mKeyMapFloatView.endKeyMapView();
                }

            }

            @Override
            public void onSwitch() {
            }

            @Override
            public void onClickToAnotherGamePad(String gamePadName) {
                    String anotherGamePad = null;
                    if (mIsInTencentGattMode) {
                        mBluetoothManager.enableGattMode(false);
                        mGamePadSettingsWindowManager.showGamePadDetailsView(GamePadKeyType.BUTTON_L1);
                    } else {
                        for (int i = 0; i < mMapper.getCurrentDevice().size(); i++) {
                            if (!mMapper.getCurrentDevice().get(i).equals(gamePadName)) {
                                anotherGamePad = mMapper.getCurrentDevice().get(i);
                            }
                        }
                        switchKeyMapView(anotherGamePad);
                    }
            }
        });

        // Both windows get a reference to this manager.
        mKeyMapFloatView = new BsGamePadKeyMapFloatView(mContext,
                mMapper, BsGamePadControlManager.this);

        mGamePadSettingsWindowManager = new GamePadSettingsWindowManager(mContext,
                BsGamePadControlManager.this);
        mGamePadSettingsWindowManager.setActionListener(
                new GamePadSettingsWindowManager.ActionListener() {
                    @Override
                    public void onEnterEntranceView() {
                        mUnloadKeyMapCount++;
                        Log.d(TAG, "onEnterEntranceView : mUnloadKeyMapCount = "
                                + mUnloadKeyMapCount);
                        if (mUnloadKeyMapCount == 1) {
                            // Entering the first overlay also turns GATT off before the map is
                            // unloaded.
                            mBluetoothManager.enableGattMode(false);
                            unloadKeyMap(true);
                            StateMachine.getInstance().setGamePadShown(true);
                            InputManager.hideGamePad(false);
                        }
                    }

                    @Override
                    public void onExitEntranceView() {
                        if (mUnloadKeyMapCount == 0) return;

                        mUnloadKeyMapCount--;
                        Log.d(TAG, "onExitEntranceView : mUnloadKeyMapCount = "
                                + mUnloadKeyMapCount);
                        if (mUnloadKeyMapCount == 0) {
                            if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName)
                                    && mEnableTencentGattMode) {
                                mBluetoothManager.enableGattMode(true);
                            }
                            loadKeyMapByApp();
                            StateMachine.getInstance().setGamePadShown(false);
                            InputManager.hideGamePad(true);
                        }
                    }

                    @Override
                    public void onGotoDetailsView() {

                    }

                    @Override
                    public void onGotoRightGamePadSettingView() {
                        // Turns GATT on without touching the overlay count.
                        mBluetoothManager.enableGattMode(true);
                    }

                    @Override
                    public void onSaveModify() {
                        // Unlike onExitEntranceView, the last close here re-enables GATT for any
                        // app.
                        if (mUnloadKeyMapCount == 0) return;
                        mUnloadKeyMapCount--;
                        Log.d(TAG, "onSaveModify : mUnloadKeyMapCount = " + mUnloadKeyMapCount);
                        if (mUnloadKeyMapCount == 0) {
                            mBluetoothManager.enableGattMode(true);
                            loadKeyMapByApp();
                            StateMachine.getInstance().setGamePadShown(false);
                            InputManager.hideGamePad(true);
                        }
                    }

                    @Override
                    public void onExitDetailsView() {
                        // Same counting and reload as onSaveModify.
                        if (mUnloadKeyMapCount == 0) return;
                        mUnloadKeyMapCount--;
                        Log.d(TAG, "onExitDetailsView : mUnloadKeyMapCount = " + mUnloadKeyMapCount);
                        if (mUnloadKeyMapCount == 0) {
                            mBluetoothManager.enableGattMode(true);
                            loadKeyMapByApp();
                            StateMachine.getInstance().setGamePadShown(false);
                            InputManager.hideGamePad(true);
                        }
                    }
                });

        startDownloadJob();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FUNCTION_KEY_CLICK_ACTION);
        intentFilter.addAction(FUNCTION_KEY_LONG_PRESS_ACTION);
        // Registered before mBluetoothManager and mDeviceManager are created at the end of init.
        mContext.registerReceiver(mReceiver, intentFilter);

        // When this thread dies with an uncaught exception, any overlay still on screen is
        // removed, and the exception then goes on to the handler the thread had before.
        final Thread.UncaughtExceptionHandler previousHandler =
                Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Views may be half-built if init itself threw, but both were assigned before this
                // handler was installed.
                if (mKeyMapFloatView.isAdded()) {
                    mKeyMapFloatView.removeFloatView();
                }
                if (mKeyMapView.isAttachedToWindow()) {
                    mKeyMapView.removeView();
                }
                previousHandler.uncaughtException(t, e);
            }
        });

        mBluetoothManager = new BsGamePadBluetoothManager(mContext, mHandler);
        mDeviceManager = new BsGamePadDeviceManager(mContext, mHandler);
    }

    /**
     * Passing true is used when an overlay opens; app changes and reloads pass false.
     */
    private void unloadKeyMap(boolean unloadAllDevice) {
        BsGamePadManager.getInstance(mContext).unloadKeyMap(unloadAllDevice);
    }

    /**
     * Pushes the mapper's tables into BsGamePadManager in this order: unload, rotations, keys,
     * mouse settings, touch regions, then loadKey and loadKeyMap. If buildBitSet returns null, it
     * stops after the rotations and nothing is loaded.
     */
    private void loadKeyMapByApp() {
        unloadKeyMap(false);

        ArrayMap<Integer, Integer> rotationMapper = mMapper.getGameDeviceRotationMapper();
        for (int i = 0; i < rotationMapper.size(); i++) {
            BsGamePadManager.getInstance(mContext)
                    .setDeviceRotation(rotationMapper.keyAt(i), rotationMapper.valueAt(i));
        }

        ArrayMap<BitSet, BsGamePadMapper.ButtonPadMapList> mappers = mMapper.buildBitSet();
        if (mappers == null) {
            return;
        }
        Vector<BsGamePadMapper.ButtonPad> gamePadKeyMappers = mMapper.getGamePadKeyVector();
        for (int j = 0; j < gamePadKeyMappers.size(); j++) {
            if (DEBUG)  Log.d(TAG, "key = " + gamePadKeyMappers.get(j));
            BsGamePadManager.getInstance(mContext)
                    .addKey(gamePadKeyMappers.get(j).getProductId(),
                            gamePadKeyMappers.get(j).getKeyCode());
        }

        // For each mouse setting: when the mouse is enabled, its switch key gets the quick or
        // normal switch flag and gamepad2 L2 becomes the drag key. Sensitivity is applied whether
        // or not it is enabled.
        for (int j = 0; j < mMapper.getGameMouseSettingMapper().size(); j++) {
            BsGamePadMapper.AdvancedMouseSetting settings = mMapper
                    .getGameMouseSettingMapper().valueAt(j);
            if (settings == null) {
                continue;
            }
            if (settings.getGameMouseEnabled()) {
                BsGamePadMapper.ButtonPad buttonPad = settings.getSwitchKey();
                BsGamePadManager.getInstance(mContext)
                        .setKeyFlag(buttonPad.getProductId(), buttonPad.getKeyCode(),
                                settings.getSwiftSwitch()
                                        ? BsGamePadManager.FLAG_MOUSE_QUICK_SWITCH_KEY
                                        : BsGamePadManager.FLAG_MOUSE_SWITCH_KEY);
                BsGamePadManager.getInstance(mContext)
                        .setKeyFlag(Constant.BS_GAMEPAD2_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_L2, BsGamePadManager.FLAG_MOUSE_DRAG_KEY);
            }
            // Called once per entry, so the pointer speed ends at the last entry's value.
            InputManager.tryPointerSpeed(settings
                    .getGameMouseSensitivity());
            BsGamePadMapper.ButtonPad buttonPad = mMapper.getGameMouseSettingMapper().keyAt(j);
            BsGamePadManager.getInstance(mContext)
                    .setMouseSensitivity(
                            buttonPad.getProductId(),
                            buttonPad.getKeyCode(),
                            settings.getMouseVerticalSensitivity(),
                            settings.getMouseHorizontalSensitivity());
            Log.d(TAG, "send SET_TOUCH_PAD_CONFIG_DELAY msg");
            // Posting with a delay routes this through MSG_SET_TOUCH_PAD_CONFIG to
            // sendTouchPadConfig. arg1 is chirality and arg2 is stability.
            Message msg = mHandler.obtainMessage(Constant.MSG_SET_TOUCH_PAD_CONFIG);
            msg.arg1 = settings.getMouseChirality();
            msg.arg2 = settings.getMouseStability();
            mHandler.sendMessageDelayed(msg, Constant.SET_TOUCH_PAD_CONFIG_DELAY);
        }

        // Each BitSet key gets all of its touch regions before its mode is set.
        for (int i = 0; i < mappers.size(); i++) {
            BitSet id = mappers.keyAt(i);
            BsGamePadMapper.ButtonPadMapList mapper = mappers.valueAt(i);

            for (int j = 0; j < mapper.size(); j++) {
                if (DEBUG) {
                    Log.d(TAG, "touchid = " + id.toString()
                            + " x = " + mapper.get(j).getCenterX()
                            + " y = " + mapper.get(j).getCenterY()
                            + " r = " + mapper.get(j).getRadius()
                            + " e = " + mapper.get(j).getExtra());
                }
                BsGamePadManager.getInstance(mContext)
                        .addKeyMap(id,
                                mapper.get(j).getCenterX(),
                                mapper.get(j).getCenterY(),
                                mapper.get(j).getRadius(),
                                mapper.get(j).getExtra());
            }

            BsGamePadManager.getInstance(mContext)
                    .setMode(id, mapper.getMode());
        }
        // Only a device name containing MIVAREX_H66R sets this flag.
        boolean isWolf = false;
        // The name is checked by substring, so any device name containing the gamepad3 name sets
        // isWolf.
        if (mBtDevice != null && mBtDevice.contains(Constant.BS_GAMEPAD3_DEVICENAME)) {
            isWolf = true;
        }
        BsGamePadManager.getInstance(mContext).loadKey();
        BsGamePadManager.getInstance(mContext).loadKeyMap(isAppChooseMove(mCurrentAppName), isWolf);
    }

    /**
     * The three mapper tables are cleared before loadXml so entries from the previous app or
     * device do not survive. While the key map view is attached, only the view is refreshed; the
     * real load waits for the last overlay close.
     */
    private void loadKeyMap(String appName, String deviceName) {
        mMapper.getGameDeviceRotationMapper().clear();
        mMapper.getGamePadKeyMapper().clear();
        mMapper.getGameMouseSettingMapper().clear();

        mMapper.loadXml(appName, deviceName);

        // The fix applies only to the special-cased game outside GATT mode, on a device whose name
        // contains H66L.
        if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName)
                && !mIsInTencentGattMode && deviceName.contains("H66L")) {
            mMapper.fixEmptyH66LConfig();
        }

        if (mKeyMapView.isAttachedToWindow()) {
            mKeyMapView.updateView(appName);
        } else {
            loadKeyMapByApp();
        }
    }

    // This app itself and the launcher / system UI apps never get a key map
    private boolean isIgnoreApp(String appName) {
        // The own-package check is exact and case-sensitive; the list below is case-insensitive.
        if (appName.equals(mContext.getPackageName())) {
            return true;
        }
        for (String ignore : sIgnoreApps) {
            if (ignore.compareToIgnoreCase(appName) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unloads at once, but the new app name reaches mCurrentAppName only when mHandler handles the
     * posted message. An excluded package requests rotation, reserves input devices (2, 2) and
     * posts null; other mapped apps reserve (1, 1) and post their name.
     */
    public void loadApp(String appName) {
        Log.i(TAG, "loadApp : appName = " + appName);
        unloadKeyMap(false);

        String targetAppName = null;
        if (!isIgnoreApp(appName)) {
            if (mExcludePackageName != null
                    && mExcludePackageName.compareToIgnoreCase(appName) == 0) {
                mBluetoothManager.writeRotationToGamePad(Constant.ROTATION_GET_RESULT);
                mDeviceManager.reserveInputDevice(2, 2);
            } else {
                mDeviceManager.reserveInputDevice(1, 1);
                targetAppName = appName;
            }
        }

        Message msg = mHandler.obtainMessage(Constant.MSG_SWITCH_APP);
        msg.obj = targetAppName;
        mHandler.sendMessage(msg);
    }

    public void unloadApp(String appName) {
        if (DEBUG) Log.d(TAG, "unloadApp : appName = " + appName);
        // One package named here is skipped entirely, so it neither closes overlays nor clears the
        // current app.
        if ("com.xiaomi.gamecenter".equals(appName)) {
            return;
        }

        // Both overlays are removed immediately, ahead of the posted null app name.
        mKeyMapView.removeView();
        mKeyMapFloatView.removeFloatView();

        Message msg = mHandler.obtainMessage(Constant.MSG_SWITCH_APP);
        msg.obj = null;
        mHandler.sendMessage(msg);
    }


    public void switchKeyMapView(String gamePadName) {
        Log.d(TAG, "switchKeyMapView");
        // For the GATT game with the mode enabled, the switch is ignored while GATT is active.
        if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName) && mEnableTencentGattMode) {
            if (!mIsInTencentGattMode) {
                mKeyMapView.switchtoKeyMapView(mCurrentAppName, gamePadName);
            }
        } else {
            mKeyMapView.switchtoKeyMapView(mCurrentAppName, gamePadName);
        }
    }

    public void addKeyMapView() {
        Log.d(TAG, "addKeyMapView");
        // With no mapped app in front, only a tip is shown.
        if (mCurrentAppName == null) {
            ToastUtils.Toast(mContext, mContext.getString(R.string.no_need_keymap_tip));
            return;
        }

        // For the GATT game: in GATT mode it opens settings; otherwise it opens the key map view
        // if gamepad1 or gamepad2 is among the current devices, and settings if not. Every other
        // app gets the key map view.
        if ("com.tencent.tmgp.pubgmhd".equalsIgnoreCase(mCurrentAppName) && mEnableTencentGattMode) {
            if (mIsInTencentGattMode) {
                mGamePadSettingsWindowManager.showGamePadSettings();
            } else if (mMapper.getCurrentDevice().contains(Constant.BS_GAMEPAD1_DEVICENAME)
                    || mMapper.getCurrentDevice().contains(Constant.BS_GAMEPAD2_DEVICENAME)) {
                mKeyMapView.addKeyMapView(mCurrentAppName);
            } else {
                mGamePadSettingsWindowManager.showGamePadSettings();
            }
        } else {
            mKeyMapView.addKeyMapView(mCurrentAppName);
        }
    }

    /**
     * Matches by substring, so a name that only contains a listed package also matches. A null
     * name returns false.
     */
    private boolean isAppChooseMove(String appName) {
        String[] moveApp = {
                "com.tencent.tmgp.sgame",
                "com.netease.dwrg",
                "com.netease.idv.googleplay",
                "com.yingxiong.hero",
                "com.tencent.tmgp.NBA",
                "com.tencent.freestyle",
                "com.tencent.tmgp.jxqy",
                "com.seasun.jxsj2.mi",
                "com.dts.freefireth",
                "com.garena.game.kgtw",
                "com.ztgame.jl",
        };
        if (appName == null)
            return false;
        for (String app : moveApp) {
            if (appName.contains(app))
                return true;
        }
        return false;
    }

    /**
     * Set at construction, before init runs; init replaces it when the system setting is present.
     */
    private String mExcludePackageName = Constant.DEFAULT_EXCLUDED_PACKAGE_NAME;
}
