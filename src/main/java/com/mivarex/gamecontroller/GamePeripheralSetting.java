/*
 * Runs the settings screen for a left and a right gamepad. It swaps between two setting fragments
 * and routes key, motion, battery, version and connection events to the fragment for the device's
 * side. It drives a Bluetooth scan, bond and chooser flow, a calibration flow with a timeout, and
 * a firmware upgrade flow through OTAManager. Most callbacks come from the GamepadManager
 * singleton. Listeners are attached in onCreate and onResume and detached in onPause and
 * onDestroy. The scan lists, mConnectingDevice and the chooser adapter are shared between the scan
 * callbacks, the chooser dialog and the connect and disconnect callbacks.
 */
package com.mivarex.gamecontroller;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mivarex.bsperipheral.gamepad.BsGamePadControlManager;
import com.mivarex.gamecontroller.bluetooth.BsGamePadDownloadThread;
import com.mivarex.gamecontroller.bluetooth.ExtendedBluetoothDevice;
import com.mivarex.gamecontroller.bluetooth.GamepadManager;
import com.mivarex.gamecontroller.bluetooth.OTAManager;
import com.mivarex.gamecontroller.bluetooth.OnUpgradeListener;
import com.mivarex.gamecontroller.gamepad.reflectClass.BsGamePadManager;
import com.mivarex.gamecontroller.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class GamePeripheralSetting extends AppCompatActivity
{
    private static final String TAG = "PeripheralSetting1";
    /**
     * Stays true, so every key-down event and every scanned device is written to the log.
     */
    private static final boolean DBG = true;
    private static final String EXTRA_FROM = "from";
    private boolean mFromGameLauncher = true;

    // 获取权限返回码
    private static final int REQUEST_READ_PHONE_STATE = 1;
    /**
     * Result code whose grant runs connectBluetooth; checkBluetoothPermission uses it for every
     * location request it makes.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;
    /**
     * Result code for the location request made before a firmware upgrade; its grant resumes the
     * upgrade for mPreOtaDevice.
     */
    private static final int REQUEST_ACCESS_COARSE_LOCATION2 = 3;
    /**
     * The same tags are used when the fragments are added and when onCreate looks them up after
     * recreation, so restored fragments are reused instead of a second copy being added.
     */
    private final static String TAG_LEFT_FRAGMENT = "fragment_left";
    private final static String TAG_RIGHT_FRAGMENT = "fragment_right";

    private FragmentManager mFragmentManager;
    /**
     * Upgrade progress dialog, created once by showUpgradeDialog; the connect callback and the
     * upgrade result callbacks also dismiss it.
     */
    private ProgressDialog mProgressDialog;
    private GamepadSettingFragment mLeftGamepadFragment;
    private RightGamepadSettingFragment mRightGamepadFragment;

    /**
     * True while the right fragment is the visible one; only showFragment sets it.
     */
    private boolean mShowRightFragment;
    /**
     * In-layout panel asking for the draw-over-other-apps permission; back, cancel or a later
     * grant hides it.
     */
    private View mPermissionDialogView;
    /**
     * Any message that reaches this handler is treated as the calibration timeout; what code 0 is
     * used for scheduling and cancelling.
     */
    private Handler mTimeOutHandler;
    private AlertDialog mNotSupportDialog;
    /**
     * While this dialog is showing, finish() does nothing, so the screen cannot be closed
     * mid-calibration.
     */
    private AlertDialog mCalibrationDialog;
    /**
     * Holds the device chosen for upgrade across the location permission request, so the
     * REQUEST_ACCESS_COARSE_LOCATION2 result can start OTA for it.
     */
    private ExtendedBluetoothDevice mPreOtaDevice;

    /**
     * Device whose bond is in progress; while set, the chooser ignores new picks and shows a
     * spinner on this row. It is cleared when a connect or disconnect callback matches it.
     */
    private BluetoothDevice mConnectingDevice;

    private ProgressDialog mScannerDialog;
    /**
     * Set by connectBluetooth so that onBluetoothEnabled starts one scan once the adapter turns
     * on; onBluetoothEnabled and the searching dialog's dismiss clear it.
     */
    private boolean mStartScanner;
    /**
     * Left-hand devices come first in the chooser and right-hand devices follow; positions map
     * back through the size of this list.
     */
    private ArrayList<ExtendedBluetoothDevice> mScannerLeftList = new ArrayList<>();
    private ArrayList<ExtendedBluetoothDevice> mScannerRightList = new ArrayList<>();
    /**
     * Last position picked in the chooser; only reset and logged, never read for a decision.
     */
    private int mDeviceWhich;
    /**
     * Connection events for every bound gamepad; added in onCreate and removed in onDestroy.
     */
    private GamepadManager.OnDeviceBoundListener mOnDeviceBoundListener =
            new GamepadManager.OnDeviceBoundListener()
    {
        @Override
        public void onFound(ArrayList<ExtendedBluetoothDevice> devices)
        {
            Log.d("GamepadManager", "onFound, " + devices.size());
        }

        @Override
        public void onConnected(ExtendedBluetoothDevice device)
        {
            Log.d("GamepadManager", "onConnected, " + device.device.getName() +
                    ", " + device.device.getAddress());
            // The pending-bond marker is cleared only when the connected device is the one being
            // bonded, so connecting some other pad leaves the chooser spinner in place.
            if (mConnectingDevice != null && mConnectingDevice.equals(device.device)) {
                mConnectingDevice = null;
            }
            // Any connection closes a showing progress dialog, even when it is the upgrade
            // progress dialog.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // A device that reports neither side reaches no fragment and only refreshes the
            // chooser.
            if (device.isLeftGamepad()) {
                if (mLeftGamepadFragment != null) {
                    mLeftGamepadFragment.onConnected(device);
                }
            } else if (device.isRightGamepad()) {
                if (mRightGamepadFragment != null) {
                    mRightGamepadFragment.onConnected(device);
                }
            }
            // Redraws the chooser so the newly connected row switches from spinner to checked
            // radio.
            if (mDeviceChooserAdapter != null) {
                mDeviceChooserAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDisconnected(String mac)
        {
            Log.d("GamepadManager", "onDisconnected");
            // Only the MAC is known here, so the pending bond is matched by address rather than by
            // device equality.
            if (mConnectingDevice != null && mConnectingDevice.getAddress().equals(mac)) {
                mConnectingDevice = null;
            }
            // Both fragments get the MAC because the side of a disconnected device is not known
            // here.
            if (mLeftGamepadFragment != null) {
                mLeftGamepadFragment.onDisconnected(mac);
            }
            if (mRightGamepadFragment != null) {
                mRightGamepadFragment.onDisconnected(mac);
            }
            if (mDeviceChooserAdapter != null) {
                mDeviceChooserAdapter.notifyDataSetChanged();
            }
        }
    };
    /**
     * Key routing requires both keyboard and gamepad bits in the event source, because the mask
     * result must equal the whole constant.
     */
    public static final int KEYBOARD_SOURCE = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_GAMEPAD;
    public static final int GAMEPAD_SOURCE = InputDevice.SOURCE_JOYSTICK;
    /**
     * Battery threshold for upgrades. The automatic offer needs more than 50, while the manual
     * path in checkAndShowUpgradeDialog accepts 50 or more. At exactly 50, the offer is skipped
     * but a manual upgrade goes ahead.
     */
    public static final int UPGRADE_LOW_BATTERY = 50;
    private AlertDialog mDeviceChooseDialog;
    private OnUpgradeListener mOnUpgradeListener;
    private GamepadManager.OnBluetoothScannerListener mOnBluetoothScannerListener;
    BsGamePadControlManager mGamePadMgr = null;

    /**
     * The order matters: initView must set mPermissionDialogView before
     * checkAndShowPermissionDialog and checkPatch use it, and GamepadManager is initialised before
     * its receiver and listeners are registered.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // From API 28, content is drawn into the short-edge cutout, and the cutout's left safe
        // inset is recorded for other code to read.
        if (Build.VERSION.SDK_INT >= 28)
        {
            WindowManager.LayoutParams lp = getWindow().getAttributes ();
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow ().setAttributes (lp);
            getWindow ().getDecorView ().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                    // Writes the left safe inset to the "bsgamepad" preferences only when it
                    // differs from the stored value (default 0). The insets are passed on
                    // unchanged.
                    if (insets.getDisplayCutout () != null)
                    {
                        int notchSafeInset = insets.getDisplayCutout ().getSafeInsetLeft ();
                        SharedPreferences sharedPreferences = getApplicationContext ().getSharedPreferences ("bsgamepad", MODE_PRIVATE);
                        int safeCutOutLeft = sharedPreferences.getInt ("display_cutout_height", 0);
                        if (safeCutOutLeft != notchSafeInset)
                        {
                            sharedPreferences.edit ().putInt ("display_cutout_height", notchSafeInset).apply ();
                        }
                    }
                    return insets;
                }
            });
        }

        setContentView(R.layout.activity_gamepad_setting);
        // The device id is read only when phone-state permission is already held; otherwise a
        // request goes out, and the same read is repeated in onRequestPermissionsResult.
        if (checkPermissions(Manifest.permission.READ_PHONE_STATE, REQUEST_READ_PHONE_STATE)) {
             TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
             // On Android O and later the id comes from Utils.getMiuiImei; older releases use
             // TelephonyManager.getDeviceId.
             if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
             {
                 BsGamePadDownloadThread.IMEI = Utils.getMiuiImei(this);
             }
             else
             {
                 BsGamePadDownloadThread.IMEI = telephonyManager.getDeviceId();
             }
        }

        GamepadManager.getInstance().init(this);
        GamepadManager.getInstance().registerBluetoothReceiver(this);
        mFragmentManager = getSupportFragmentManager();
        initView();
        GamepadManager.getInstance().addOnDeviceBoundListener(mOnDeviceBoundListener);
        // Battery updates go to the left fragment for left devices and to the right fragment for
        // every other device, unlike onConnected, which checks isRightGamepad.
        GamepadManager.getInstance().setOnBatteryChangeListener(new GamepadManager.OnBatteryChangeListener() {
            @Override
            public void onBatteryChanged(ExtendedBluetoothDevice device) {
                if (device != null) {
                    if (device.isLeftGamepad()) {
                        // 如果是左手柄
                        if (mLeftGamepadFragment != null) {
                            mLeftGamepadFragment.onBatteryChanged(device);
                        }
                    } else {
                        if (mRightGamepadFragment != null) {
                            mRightGamepadFragment.onBatteryChanged(device);
                        }
                    }
                }
            }
        });

        // Version reports are routed the same way as battery updates: left devices to the left
        // fragment, everything else to the right one.
        GamepadManager.getInstance().setOnVersionFoundListener(new GamepadManager.OnVersionFoundListener() {
            @Override
            public void onVersionFound(ExtendedBluetoothDevice device) {
                if (device != null) {
                    if (device.isLeftGamepad()) {
                        if (mLeftGamepadFragment != null) {
                            mLeftGamepadFragment.onVersionChanged(device);
                        }
                    } else {
                        if (mRightGamepadFragment != null) {
                            mRightGamepadFragment.onVersionChanged(device);
                        }
                    }
                }
            }
        });

        // Built with the no-argument constructor during onCreate, so it runs on the main thread's
        // looper and may touch dialogs directly.
        mTimeOutHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Skips the dismiss and toast once the activity is finishing, and also when
                // success or error has already closed the dialog.
                if (!(isFinishing()) && mCalibrationDialog != null
                        && mCalibrationDialog.isShowing()) {
                    mCalibrationDialog.dismiss();
                    Toast.makeText(GamePeripheralSetting.this, R.string.handle_no_response, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // After a configuration change these find the restored fragments; on a fresh start both
        // are null and showFragment creates the left one.
        mLeftGamepadFragment = (GamepadSettingFragment) mFragmentManager.findFragmentByTag(TAG_LEFT_FRAGMENT);
        mRightGamepadFragment = (RightGamepadSettingFragment) mFragmentManager.findFragmentByTag(TAG_RIGHT_FRAGMENT);
        // The screen always opens on the left-hand page.
        showFragment(true);

        // Only builds the scan listener; onResume registers it and onPause removes it, so scan
        // callbacks arrive only while the screen is in the foreground.
        createBluetoothEnableListener();
        setNavigationBarTrans();

        checkAndShowPermissionDialog(getIntent());
        // 初始化ota工具类
        OTAManager.getInstance ().init (this);
        Utils.hideApiWarning(this);

        // The result is ignored here; on an unsupported system checkPatch hides the permission
        // panel and shows its own dialog.
        checkPatch();
    }

    /**
     * Returns false and blocks the screen with a message when BsGamePadManager reports no support.
     * A new dialog is built unless the previous one is still showing. Its button only closes the
     * dialog.
     */
    private boolean checkPatch() {
        if (!BsGamePadManager.getInstance(this).supportBsGamePad()) {
            mPermissionDialogView.setVisibility(View.GONE);
            if (mNotSupportDialog == null || !mNotSupportDialog.isShowing()) {
                mNotSupportDialog = new AlertDialog.Builder(this).setMessage(R.string.rom_version_error)
                        .setPositiveButton(R.string.i_know, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
            }
            mNotSupportDialog.show();
            return false;
        }
        return true;
    }

    private void setNavigationBarTrans() {
        // setNavigationBarColor takes effect only while the window draws the system bar
        // backgrounds, so the flag is added first.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it starts an
     * asynchronous request and returns false, so the caller's work must be repeated when the
     * result arrives under the same request code.
     */
    private boolean checkPermissions(String permission, int requestCode) {
        if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[] {permission}, requestCode);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        BsGamePadDownloadThread.IMEI = Utils.getMiuiImei(this);
                    }
                    else
                    {
                        BsGamePadDownloadThread.IMEI = telephonyManager.getDeviceId();
                    }
                }
                break;
            case REQUEST_ACCESS_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectBluetooth();
                }
                break;
            case REQUEST_ACCESS_COARSE_LOCATION2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If mPreOtaDevice is null, the grant starts nothing.
                    if (mPreOtaDevice != null) {
                        showUpgradeDialog();
                        OTAManager.getInstance().connectDeviceToOTA(mPreOtaDevice);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hides both fragments, then adds or shows the requested one and hands it the current device
     * for that side. A battery read is requested for that device. The fragment's onResume is
     * called by hand, since hide and show do not run lifecycle callbacks.
     */
    private void showFragment(boolean left) {
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (mLeftGamepadFragment != null) {
            ft.hide(mLeftGamepadFragment);
        }
        if (mRightGamepadFragment != null) {
            ft.hide(mRightGamepadFragment);
        }
        // Stays null when no device is bound on the chosen side, and then no battery read is sent.
        String mac = null;
        if (left) {
            mShowRightFragment = false;
            if (mLeftGamepadFragment == null) {
                mLeftGamepadFragment = new GamepadSettingFragment();
                ft.add(R.id.gamepad_container, mLeftGamepadFragment, TAG_LEFT_FRAGMENT);
                ExtendedBluetoothDevice leftDevice = GamepadManager.getInstance().getLeftDevice();
                if (leftDevice != null) {
                    mac = leftDevice.device.getAddress();
                }
                mLeftGamepadFragment.setExtendedBluetoothDevice(leftDevice);
            } else {
                ft.show(mLeftGamepadFragment);
                ExtendedBluetoothDevice leftDevice = GamepadManager.getInstance().getLeftDevice();
                if (leftDevice != null) {
                    mac = leftDevice.device.getAddress();
                }
                mLeftGamepadFragment.setExtendedBluetoothDevice(leftDevice);
            }
        } else {
            mShowRightFragment = true;
            if (mRightGamepadFragment == null) {
                mRightGamepadFragment = new RightGamepadSettingFragment();
                ft.add(R.id.gamepad_container, mRightGamepadFragment, TAG_RIGHT_FRAGMENT);
                ExtendedBluetoothDevice rightDevice = GamepadManager.getInstance().getRightDevice();
                if (rightDevice != null) {
                    mac = rightDevice.device.getAddress();
                }
                mRightGamepadFragment.setExtendedBluetoothDevice(rightDevice);
            } else {
                ft.show(mRightGamepadFragment);
                ExtendedBluetoothDevice rightDevice = GamepadManager.getInstance().getRightDevice();
                if (rightDevice != null) {
                    mac = rightDevice.device.getAddress();
                }
                mRightGamepadFragment.setExtendedBluetoothDevice(rightDevice);
            }
        }
        // The transaction is committed before the battery read, so the fragment is already set up
        // when OnBatteryChangeListener reports back.
        ft.commit();
        if (mac != null) {
            GamepadManager.getInstance().readBattery(mac);
        }

        if (!mShowRightFragment) {
            if (mLeftGamepadFragment != null) {
                mLeftGamepadFragment.onResume();
            }
        } else {
            if (mRightGamepadFragment != null) {
                mRightGamepadFragment.onResume();
            }
        }


        // The pressed side uses the "on" background and the other side uses "off".
        findViewById(R.id.gamepad_switch_left).setBackgroundResource(left ? R.drawable.button_on : R.drawable.button_off);
        findViewById(R.id.gamepad_switch_right).setBackgroundResource(!left ? R.drawable.button_on : R.drawable.button_off);
    }

    /**
     * Each resume hides the overlay panel if the permission was granted while the screen was away,
     * for example after returning from the settings page opened by the open_permission button.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mPermissionDialogView.getVisibility() == View.VISIBLE) {
            if (Settings.canDrawOverlays(getApplicationContext())) {
                mPermissionDialogView.setVisibility(View.GONE);
            }
        }
        Utils.hideNavigationBar(getWindow());
        // A new listener replaces the previous one on every resume.
        GamepadManager.getInstance().setOnNewVersionFoundListener(new GamepadManager.OnNewVersionFoundListener() {
            @Override
            public void onNewVersionFound(String version, long fileSize, ExtendedBluetoothDevice extendedBluetoothDevice) {
                // Reports without a device or a Bluetooth device are dropped.
                if (extendedBluetoothDevice == null) {
                    return;
                }
                if (extendedBluetoothDevice.device == null) {
                    return;
                }
                // Offers the upgrade only when battery is above UPGRADE_LOW_BATTERY, so a pad at
                // 50 gets no automatic offer.
                if (extendedBluetoothDevice.battery > UPGRADE_LOW_BATTERY) {
                    if (extendedBluetoothDevice.isRightGamepad() &&
                            !MyApplication.supportRightGamePad()) {
                        // 不支持右手手柄时，请禁止更新右手手柄的固件
                        return;
                    }
                    showFoundNewVersionDialog (version,fileSize,extendedBluetoothDevice);
                }
            }
        });
        GamepadManager.getInstance().setOnBluetoothEnableListener(mOnBluetoothScannerListener);
        // Created once and kept, so every resume registers the same instance again.
        if (mOnUpgradeListener == null) {
            mOnUpgradeListener = new OnUpgradeListener() {
                @Override
                public void onProgressChanged(int progress) {
                    if (mProgressDialog != null) {
                        // The first progress report switches the bar from the spinner to a fill;
                        // with the maximum set to 100 in showUpgradeDialog, a report of 40 fills
                        // 40 of 100.
                        if (mProgressDialog.isIndeterminate()) {
                            mProgressDialog.setIndeterminate(false);
                        }
                        mProgressDialog.setProgress(progress);
                    }
                }

                @Override
                public void onSuccess() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(GamePeripheralSetting.this, R.string.install_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    Toast.makeText(GamePeripheralSetting.this, R.string.install_error_tips, Toast.LENGTH_SHORT).show();
                }
            };
        }
        OTAManager.getInstance().setOnUpgradeListener(mOnUpgradeListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent, " + intent);
        checkAndShowPermissionDialog(intent);
    }

    /**
     * 检查并显示 permissionDialog
     * 注：已有悬浮窗权限或系统不支持时，不显示该 dialog
     *
     * @param intent 传入intent
     *
     */
    private void checkAndShowPermissionDialog(Intent intent) {
        // With the overlay permission already granted the panel never appears.
        if (Settings.canDrawOverlays(getApplicationContext())) {
            return;
        }
        // On an unsupported system checkPatch shows its own dialog instead, and the panel stays
        // hidden.
        if (checkPatch())
        {
            mPermissionDialogView.setVisibility(View.VISIBLE);
        }

    }



    @Override
    protected void onPause() {
        super.onPause();
        GamepadManager.getInstance().setOnBluetoothEnableListener(null);
    }

    @Override
    public void onBackPressed() {

        // While the permission panel is showing, back closes only the panel.
        if (mPermissionDialogView.getVisibility() == View.VISIBLE) {
            mPermissionDialogView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Offers a firmware upgrade for one device. The message shows length divided by 1000 in
     * integer math, so 245760 bytes shows as 245. Install stores the device, then starts OTA right
     * away if location is granted, or later from the REQUEST_ACCESS_COARSE_LOCATION2 result.
     * Cancel only closes the dialog.
     */
    private void showFoundNewVersionDialog (String newVersion, long length, final ExtendedBluetoothDevice
            extendedBluetoothDevice) {
        AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(R.string.install_new_version, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mPreOtaDevice = extendedBluetoothDevice;
                        if (checkPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                                REQUEST_ACCESS_COARSE_LOCATION2)) {
                            showUpgradeDialog();
                            OTAManager.getInstance().connectDeviceToOTA(mPreOtaDevice);
                        }
                    }
                }).setNegativeButton(R.string.cancel_install_new_version, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create();
        dialog.setCanceledOnTouchOutside(false);
        // The title names the right or left pad according to the device's side.
        if (extendedBluetoothDevice.isRightGamepad()) {
            dialog.setTitle(R.string.found_new_version_r);
        } else {
            dialog.setTitle(R.string.found_new_version_l);
        }
        dialog.setMessage(getResources().getString(R.string.upgrade_description,
                length/1000));
        dialog.show();
        // The left fragment is told after the dialog opens, whichever side the device is on.
        if (mLeftGamepadFragment!=null)
        {
            mLeftGamepadFragment.deviceUpgradeChanged ();
        }
    }

    /**
     * Built once and reused for later upgrades. It starts as a non-cancelable-by-touch spinner
     * with maximum 100 until the first progress report.
     */
    private void showUpgradeDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setTitle(R.string.gamepad_upgrading);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setMax(100);
        }
        mProgressDialog.show();
    }


    /**
     * Closes a running calibration and cancels its pending timeout, so the handler cannot fire
     * against a destroyed screen. Then it detaches from the shared managers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            mCalibrationDialog.dismiss();
            if (mTimeOutHandler.hasMessages(0)) {
                mTimeOutHandler.removeMessages(0);
            }
        }
        GamepadManager.getInstance().removeOnDeviceBoundListener(mOnDeviceBoundListener);
        // The shared OTA manager outlives this screen, so it lets go of the screen's listener.
        OTAManager.getInstance().setOnUpgradeListener(null);
        // The receiver registered in onCreate is unregistered here, before GamepadManager.clear is
        // called.
        GamepadManager.getInstance().unregisterBluetoothReceiver(this);
        GamepadManager.getInstance().clear();
    }

    /**
     * While calibration is showing, every finish request, including the default back action, is
     * ignored. The screen can close only after success, error or the timeout has dismissed the
     * dialog.
     */
    @Override
    public void finish() {
        if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
            return;
        }
        super.finish();
    }

    /**
     * Must run before anything reads mPermissionDialogView. Without right-hand support the
     * left/right switch is hidden but still takes up its space.
     */
    private void initView() {
        mPermissionDialogView = findViewById(R.id.permission_dialog_view);
        if(!MyApplication.supportRightGamePad()){
            // 如果不能支持左右手同时连接
            findViewById(R.id.gamepad_switch).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        InputDevice inputDevice = event.getDevice();
        int productId = -1;
        if (inputDevice != null) {
            productId = inputDevice.getProductId();
        }
        // Check that the event came from a joystick since a generic motion event could be almost anything.
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
            if (productId == 0x102) {
                if (mLeftGamepadFragment != null) {
                    mLeftGamepadFragment.onGenericMotionEvent(event);
                }
            }
        } else if ((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
            if (productId == 0x103) {
                if (mRightGamepadFragment != null) {
                    mRightGamepadFragment.onGenericMotionEvent(event);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Logs every key-down event, including ones not routed below.
        if(DBG)Log.d(TAG,"keyDown:" + keyCode + " " + event);
        // Check that the event came from the gamepad keys.
        if ((event.getSource() &  KEYBOARD_SOURCE) ==
                KEYBOARD_SOURCE)
        {
            // Product 0x102 is routed to the left fragment and 0x103 to the right; if the fragment
            // returns false, the event falls through to the default handling.
            int productId = event.getDevice().getProductId();
            if (productId == 0x102) {
                if (mLeftGamepadFragment!=null && mLeftGamepadFragment.onKeyDown(keyCode, event))
                {
                    return true;
                }
            } else if (productId == 0x103){
                if (mRightGamepadFragment != null && mRightGamepadFragment.onKeyDown(keyCode, event)) {
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Mirrors onKeyDown: same source mask and the same product ids for left and right.
        if ((event.getSource() &  KEYBOARD_SOURCE) ==
                KEYBOARD_SOURCE)
        {
            int productId = event.getDevice().getProductId();
            if (productId == 0x102) {
                if (mLeftGamepadFragment != null && mLeftGamepadFragment.onKeyUp(keyCode, event)) {
                    return true;
                }
            } else if (productId == 0x103) {
                if (mRightGamepadFragment != null && mRightGamepadFragment.onKeyUp(keyCode, event)) {
                    return true;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Chooses the action from the clicked view's id; ids not listed are ignored.
     */
    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.btn_key_sample:
                Intent keyIntent = new Intent(this, WebViewActivity.class);
                startActivity(keyIntent);
                break;
            case R.id.open_permission:
                // Opens the system overlay permission page in a new task; onResume hides the panel
                // once the user grants it.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.cancel_action:
                mPermissionDialogView.setVisibility(View.GONE);
                break;
            case R.id.gamepad_switch_left:
                showFragment(true);
                break;
            case R.id.gamepad_switch_right:
                showFragment(false);
                break;
        }
    }

    /**
     * Calibrates one pad. Below 50 battery it only warns. If the pad can adjust, it shows a
     * non-cancelable dialog, registers result callbacks, asks GamepadManager to start and arms a
     * 32 second timeout. Otherwise it explains that an upgrade is needed and, if showUpdateButton
     * is set, offers one.
     */
    public void checkAndCalibration(final ExtendedBluetoothDevice extendedBluetoothDevice,
                                     boolean showUpdateButton) {
        if (extendedBluetoothDevice == null) {
            return;
        }
        if (extendedBluetoothDevice.battery < 50) {
            AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.low_battery_dialog_title)
                    .setMessage(R.string.low_battery_calibration_dialog_message)
                    .setPositiveButton(R.string.low_battery_dialog_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
            return;
        }
        if (extendedBluetoothDevice.canAdjust) {
            mCalibrationDialog = new AlertDialog.Builder(this).create();
            mCalibrationDialog.setCanceledOnTouchOutside(false);
            mCalibrationDialog.setTitle(R.string.gamepad_calibration);
            // The number 30 fills the placeholder in the calibration description.
            String msg = getResources().getString(R.string.gamepad_calibration_description,
                    30);
            mCalibrationDialog.setMessage(msg);
            mCalibrationDialog.setCancelable(false);
            mCalibrationDialog.show();
            // Replaces any previous calibration listener, so only the latest calibration gets
            // results.
            GamepadManager.getInstance().setOnCalibrationListener(new GamepadManager.OnCalibrationListener() {
                @Override
                public void onAdjustSuccess() {
                    // The timeout is cancelled before the dialog closes, so a late timeout message
                    // cannot also raise the no-response toast.
                    mTimeOutHandler.removeMessages(0);
                    closeCalibrationDialog();
                    if (!(isFinishing())) {
                        Toast.makeText(GamePeripheralSetting.this, R.string.calibration_completed, Toast.LENGTH_SHORT).show();
                        if (mLeftGamepadFragment != null) {
                            // After success only the left fragment is told to reset its key and
                            // stick display.
                            mLeftGamepadFragment.onKeyRockerReset();
                        }
                    }
                }

                @Override
                public void onAdjustError(int error) {
                    mTimeOutHandler.removeMessages(0);
                    closeCalibrationDialog();
                    if (!(isFinishing())) {
                        // Error code 0 is shown as a calibration timeout; every other code is
                        // shown as a Bluetooth error.
                        if (error == 0) {
                            Toast.makeText(GamePeripheralSetting.this, R.string.calibration_timeout, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(GamePeripheralSetting.this, R.string.bluetooth_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // 挂起
            GamepadManager.getInstance().calibrationPending(extendedBluetoothDevice.device.getAddress());
            // Clears an older timeout first, so at most one is pending.
            if (mTimeOutHandler.hasMessages(0)) {
                mTimeOutHandler.removeMessages(0);
            }
            // If neither success nor error arrives within 32000 ms, the handler closes the dialog
            // and shows the no-response toast.
            mTimeOutHandler.sendEmptyMessageDelayed(0, 32000);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setNegativeButton(R.string.i_know, null)
                    .setTitle(R.string.handle_upgrade_title).setMessage(R.string.handle_upgrade_msg);
            if (showUpdateButton) {
                builder.setPositiveButton(R.string.handle_update_now, new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkAndShowUpgradeDialog(extendedBluetoothDevice);
                            }
                        });
            }
            builder.show();
        }
    }

    /**
     * Gates a manual upgrade on battery being at least UPGRADE_LOW_BATTERY. It prefers the full
     * upgrade file path and falls back to the patch path when the first is empty. If a new version
     * and a path both exist, the file's size feeds the offer dialog; otherwise only the left
     * fragment is told.
     */
    public void checkAndShowUpgradeDialog(ExtendedBluetoothDevice extendedBluetoothDevice) {
        if (extendedBluetoothDevice == null) {
            return;
        }
        if (extendedBluetoothDevice.battery < GamePeripheralSetting.UPGRADE_LOW_BATTERY) {
            showLowBatteryDialogWhenUpdateVersion();
            return;
        }

        String filePath = extendedBluetoothDevice.upgradeFilePath;
        if (TextUtils.isEmpty(filePath)) {
            filePath = extendedBluetoothDevice.patchUpgradeFilePath;
        }
        if (extendedBluetoothDevice.newVersion  != null && !TextUtils.isEmpty(filePath)) {
            // File.length returns 0 when the file does not exist, so the dialog would then show a
            // size of 0.
            File file = new File(filePath);
            showFoundNewVersionDialog(extendedBluetoothDevice.newVersion , file.length(),
                    extendedBluetoothDevice);
        } else {
            if (mLeftGamepadFragment != null) {
                mLeftGamepadFragment.deviceUpgradeChanged();
            }
        }
    }

    /**
     * Dismisses only while the activity is not finishing and the dialog is still showing.
     */
    private void closeCalibrationDialog() {
        if (!(isFinishing())) {
            if (mCalibrationDialog != null && mCalibrationDialog.isShowing()) {
                mCalibrationDialog.dismiss();
            }
        }
    }

    /**
     * Informational dialog; its button only closes it and nothing is retried.
     */
    public void showLowBatteryDialogWhenUpdateVersion() {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.low_battery_dialog_title)
                .setMessage(R.string.low_battery_dialog_message)
                .setPositiveButton(R.string.low_battery_dialog_btn, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
        dialog.show();
    }

    /**
     * 监听蓝牙开启，并做扫描动作
     */
    private void createBluetoothEnableListener() {
        // Builds the listener that drives scanning: Bluetooth turning on, each found device, and
        // the end of the scan.
        mOnBluetoothScannerListener = new GamepadManager.OnBluetoothScannerListener() {
            @Override
            public void onBluetoothEnabled() {
                // Starts at most one scan per connectBluetooth call, because the flag is cleared
                // right after use.
                if (mStartScanner) {
                    startScannerAndShowDialog();
                    mStartScanner = false;
                }
            }

            @Override
            public void onDeviceScanner(ExtendedBluetoothDevice device) {
                if (DBG) Log.v(TAG, "onDeviceScanner, " + device.device.getAddress()  + " name:"
                        + device.device.getName());
                // Devices with no name are skipped, because the side is decided only by the name
                // markers below.
                String name = device.device.getName();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                // Left-hand names go to the left list. Right-hand names are kept only when
                // MyApplication supports a right pad, and any other name is ignored without
                // touching the dialogs.
                if (name.contains("H66L") || name.contains("黑鲨双翼手柄L")) {
                    mScannerLeftList.add(device);
                } else if (name.contains("H66R") || name.contains("黑鲨双翼手柄R")) {
                    if (MyApplication.supportRightGamePad()) {
                        mScannerRightList.add(device);
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                // The first match closes the searching dialog; its dismiss listener does not stop
                // the scan, since a list is now non-empty.
                if (mScannerDialog != null) {
                    if (mScannerDialog.isShowing()) {
                        mScannerDialog.dismiss();
                    }
                }
                // Opens the chooser or, if it is already showing, refreshes it with the new entry.
                showDeviceConnectDialog();
            }

            @Override
            public void onScannerEnd() {
                if (mScannerDialog != null) {
                    if (mScannerDialog.isShowing()) {
                        mScannerDialog.dismiss();
                    }
                }
            }
        };
    }

    /**
     * coarseGranted[0] holds the coarse location state before the fine check runs, because
     * checkPermissions already fires its own request for fine location when that is missing. Every
     * result lands on REQUEST_ACCESS_COARSE_LOCATION, which connects only when grantResults[0] is
     * granted. For the pair {COARSE, FINE}, that entry is the coarse one.
     */
    public void checkBluetoothPermission() {
        // 记录是否已获取COARSE_LOCATION权限
        boolean[] coarseGranted = new boolean[] {
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED,
        };
        // Stays null when fine and coarse location are both already held, so nothing more is
        // requested.
        String[] requestPermission = null;
        if (checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_ACCESS_COARSE_LOCATION)) {
            if (coarseGranted[0]) {
                // 已有定位权限，可以连接蓝牙设备
                connectBluetooth();
            } else {
                requestPermission = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION};
            }

        } else {
            if (coarseGranted[0]) {
                requestPermission = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
            } else {
                requestPermission = new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            }
        }
        if (requestPermission != null) {
            requestPermissions(requestPermission, REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Starts a fresh search. Both lists are emptied and the chooser reference is dropped, so the
     * next showDeviceConnectDialog builds a new dialog. If the adapter is off, it is switched on
     * and the scan waits for onBluetoothEnabled. A null adapter leaves only mStartScanner set.
     */
    public void connectBluetooth() {
        mScannerLeftList.clear();
        mScannerRightList.clear();
        mDeviceWhich = 0;
        mDeviceChooseDialog = null;
        BluetoothAdapter adapter = GamepadManager.getInstance().getBluetoothAdapter();
        mStartScanner = true;
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                // 如果没有开启蓝牙
                adapter.enable();
                // 显示“正在扫描设备”dialog
                showScannerDialog();
            } else {
                startScannerAndShowDialog();
            }
        }
    }

    /**
     * Takes the devices returned at once by bluetoothScanner. With none, the searching dialog
     * waits for onDeviceScanner. Otherwise names are sorted into the two lists and the chooser is
     * shown. Unlike onDeviceScanner, this path does not check whether MyApplication supports a
     * right pad.
     */
    private void startScannerAndShowDialog() {
        ArrayList<ExtendedBluetoothDevice> list = GamepadManager.getInstance().bluetoothScanner(getApplicationContext());
        if (list == null || list.isEmpty()) {
            showScannerDialog();
        } else {
            for (ExtendedBluetoothDevice device : list) {
                if (DBG) Log.v(TAG, "connectBluetooth, " + device.device.getAddress()  + " name:"
                        + device.device.getName());
                String name = device.device.getName();
                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                if (name.contains("H66L") || name.contains("黑鲨双翼手柄L")) {
                    mScannerLeftList.add(device);
                } else if (name.contains("H66R") || name.contains("黑鲨双翼手柄R")) {
                    mScannerRightList.add(device);
                }
            }
            // The chooser opens even when every returned name was skipped, leaving it with no
            // rows.
            showDeviceConnectDialog();
        }
    }

    /**
     * Reuses a showing chooser by refreshing its rows; otherwise builds a new single-choice
     * dialog. One adapter instance serves every dialog and reads the two scan lists directly.
     */
    private void showDeviceConnectDialog() {
        if (mDeviceChooseDialog != null && mDeviceChooseDialog.isShowing()) {
            if (mDeviceChooserAdapter != null) {
                mDeviceChooserAdapter.notifyDataSetChanged();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choice_device_tips);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DBG) Log.v(TAG, "setPositiveButton, which: " + which + " mDeviceWhich:" + mDeviceWhich);
                    // OK stops the scan before closing; the dismiss listener then calls
                    // stopScanner a second time.
                    GamepadManager.getInstance().stopScanner();
                    mDeviceChooseDialog.dismiss();
                }
            });
            if (mDeviceChooserAdapter == null) {
                mDeviceChooserAdapter = new DeviceChooserAdapter();
            }
            // Row 0 starts as the checked item.
            builder.setSingleChoiceItems(mDeviceChooserAdapter, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (DBG) Log.v(TAG, "setSingleChoiceItems, which: " + which);
                    mDeviceWhich = which;
                    // While a bond is in progress, a tap only records its position.
                    if (mConnectingDevice == null) {
                        ExtendedBluetoothDevice extendedBluetoothDevice;
                        // Maps a flat position back to a list: with 2 left and 3 right devices,
                        // position 3 is right index 3 - 2 = 1.
                        if (which < mScannerLeftList.size()) {
                            extendedBluetoothDevice = mScannerLeftList.get(which);
                        } else {
                            extendedBluetoothDevice = mScannerRightList.get(which -
                                    mScannerLeftList.size());
                        }
                        // 当前设备未连接
                        if (GamepadManager.getInstance().bondDevice(extendedBluetoothDevice)) {
                            mConnectingDevice = extendedBluetoothDevice.device;
                            if (mDeviceChooserAdapter != null) {
                                mDeviceChooserAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // 未配对
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            String msg = getString(R.string.connect_device_tips, extendedBluetoothDevice.device.getName());
                            Toast.makeText(getApplicationContext(),
                                    msg, Toast.LENGTH_LONG).show();
                            GamepadManager.getInstance().stopScanner();
                            mDeviceChooseDialog.dismiss();
                        }
                    }
                }
            });

            // However the chooser closes, the scan is stopped.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    GamepadManager.getInstance().stopScanner();
                }
            });
            mDeviceChooseDialog = builder.create();
            mDeviceChooseDialog.setCanceledOnTouchOutside(false);
            // Divider drawable and 2 px height between rows of the device list.
            mDeviceChooseDialog.getListView().setDivider(getResources().getDrawable(R.drawable.divider_with_left_icon24dp, getTheme()));
            mDeviceChooseDialog.getListView().setDividerHeight(2);
            mDeviceChooseDialog.show();

        }
    }

    /**
     * 显示正在搜索设备的对话框
     */
    private void showScannerDialog() {
        // The old dialog is replaced, not given up: its dismiss listener is dropped first so that
        // it cannot stop the scan the new dialog waits for.
        if (mScannerDialog != null) {
            if (mScannerDialog.isShowing()) {
                mScannerDialog.setOnDismissListener(null);
                mScannerDialog.cancel();
            }
        }
        // A new dialog each time; the listener set below belongs to this instance only.
        mScannerDialog = new ProgressDialog(this);
        mScannerDialog.setTitle(R.string.searching);
        mScannerDialog.setCanceledOnTouchOutside(false);
        mScannerDialog.setMessage(getResources().getString(R.string.searching_device));
        mScannerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the pending-scan flag. The scan keeps running after a dismiss as long as
                // some device was found, so late results can still reach the chooser.
                mStartScanner = false;
                if (mScannerLeftList.isEmpty() && mScannerRightList.isEmpty()) {
                    GamepadManager.getInstance().stopScanner();
                }
            }
        });
        mScannerDialog.show();
    }

    /**
     * Created on the first chooser and kept for later ones.
     */
    private DeviceChooserAdapter mDeviceChooserAdapter;

    /**
     * 设备选择对话框的适配器
     */
    private class DeviceChooserAdapter extends BaseAdapter {
        /**
         * Fetched from GamepadManager once, when the adapter is built.
         */
        private BluetoothAdapter adapter;
        { adapter = GamepadManager.getInstance().getBluetoothAdapter(); }

        @Override
        public int getCount() {
            // One row per scanned device, left entries first and then right entries.
            return mScannerLeftList.size() + mScannerRightList.size();
        }

        @Override
        public Object getItem(int position) {
            // Uses the same position mapping as the chooser click handler: positions past the left
            // list index into the right list.
            ExtendedBluetoothDevice device;
            if (position < mScannerLeftList.size()) {
                device = mScannerLeftList.get(position);
            } else {
                device = mScannerRightList.get(position - mScannerLeftList.size());
            }
            return device;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            View view = null;
            if (convertView == null) {
                holder = new Holder();
                view = View.inflate(GamePeripheralSetting.this, R.layout.device_choose_layout, null);
                holder.deviceView = view.findViewById(R.id.device);
                holder.categoryView = view.findViewById(R.id.category);
                holder.radioButton = view.findViewById(R.id.radio);
                holder.progressBar = view.findViewById(R.id.progress);
                holder.categoryView.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
                view = convertView;
            }
            BluetoothDevice device;
            if (position < mScannerLeftList.size()) {
                device = mScannerLeftList.get(position).device;
                // 分类
                if (position == 0) {
                    holder.categoryView.setText(R.string.left_gamepad);
                }

            } else {
                device = mScannerRightList.get(position - mScannerLeftList.size()).device;
                // 分类
                if (position == mScannerLeftList.size()) {
                    holder.categoryView.setText(R.string.right_gamepad);
                }
            }
            holder.deviceView.setText(device.getName());
            // A connected device shows a checked radio, the device being bonded shows a spinner,
            // and any other row shows neither.
            if (GamepadManager.deviceConnected(device)) {
                holder.radioButton.setVisibility(View.VISIBLE);
                holder.radioButton.setChecked(true);
                holder.progressBar.setVisibility(View.GONE);
            } else {
                if (mConnectingDevice != null && mConnectingDevice.equals(device)) {
                    holder.radioButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.radioButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
            return view;
        }

        /**
         * Caches the row's child views so a recycled row is not searched again.
         */
        class Holder {
            TextView deviceView, categoryView;
            RadioButton radioButton;
            ProgressBar progressBar;
        }
    }

}
