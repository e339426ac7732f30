/*
 * Shows the state of a connected left gamepad and a live key-test panel that lights up as buttons
 * are pressed and moves a stick image with the joystick. The hosting activity drives it: it calls
 * setExtendedBluetoothDevice, onConnected, onDisconnected, onVersionChanged and onBatteryChanged
 * as the link changes, and forwards onKeyDown, onKeyUp and onGenericMotionEvent from the gamepad.
 * Every change goes through mExtendedBluetoothDevice, which is null while nothing is connected.
 * After each change, updateKeyTestView, deviceConnectChanged and deviceUpgradeChanged refresh the
 * view. Each of these returns early until initView has run, and onActivityCreated repeats them so
 * that state set before the view existed still shows.
 */
package com.mivarex.gamecontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.gamecontroller.bluetooth.ExtendedBluetoothDevice;
import com.mivarex.gamecontroller.bluetooth.GamepadManager;
import com.mivarex.gamecontroller.util.Utils;

public class GamepadSettingFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = "GamepadFragment";
    public static final int KEYBOARD_SOURCE = (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD);
    public static final int GAMEPAD_SOURCE = InputDevice.SOURCE_JOYSTICK;


    private Button mConnectButton;
    private TextView mVersionView;
    private TextView mNameView;
    private Button mDisconnectButton;
    private ImageView mBatteryImg;
    private ImageView mKeyRocker;
    private Button mCalibrationButton;
    private TextView mFoundNewVersionView;

    private View mVersionTipView;

    /**
     * The gamepad shown on screen, or null when none is connected; a null value is what makes
     * every refresh method draw the unconnected state and makes the key handlers ignore input.
     */
    private ExtendedBluetoothDevice mExtendedBluetoothDevice;
    // 按键测试区域
    private FrameLayout mKeyTestContainer;
    // v1 按键
    private View mKeyLT;
    private View mKeyLB1;
    private View mKeyLB2;
    // v2 按键 和 v1 重合按键
    private View mKeyB;
    private View mKeyA1;
    private View mKeyA2;
    private View mKeyX1;
    private View mKeyX2;
    private View mKeyY1;
    private View mKeyY2;

    /**
     * Pixels that the stick image moves per unit of axis value; an axis value of 0.5 moves it 15
     * pixels.
     */
    private static final float TRANSLATION_RADIUS = 30f;

    /**
     * These values are stored as the key-test container's tag to record which layout is inflated,
     * and 0 means none is inflated yet; the tag lets updateKeyTestView skip re-inflating when the
     * version has not changed.
     */
    private static final int TAG_V1 = 1;
    private static final int TAG_V2 = 2;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_left_gamepad_setting,null);
        initView(root);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views exist now, and it applies any device that was
        // handed in before they did.
        updateKeyTestView();
        deviceConnectChanged();
        deviceUpgradeChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The link may have dropped while the fragment was paused, so a device that is no longer
        // connected is dropped here before the view is redrawn.
        if (mExtendedBluetoothDevice != null &&
                (mExtendedBluetoothDevice.device == null ||
                        GamepadManager.deviceConnected(mExtendedBluetoothDevice.device) == false)) {
            mExtendedBluetoothDevice = null;
        }
        // Centers the stick image so it does not stay offset from movement made before the pause.
        onKeyRockerReset();
        deviceConnectChanged();
        deviceUpgradeChanged();
    }

    /**
     * Replaces the shown device, which may be null, and redraws the layout, the labels and the
     * upgrade link in one step.
     */
    public void setExtendedBluetoothDevice(ExtendedBluetoothDevice device){
        mExtendedBluetoothDevice = device;
        updateKeyTestView();
        deviceConnectChanged();
        deviceUpgradeChanged();
    }

    private void displayOAIDDialog() {
        // Shown only above Android P and only while the fragment is attached to a context; a null
        // or empty identifier shows no dialog.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && getContext() != null) {
            String oaid = Utils.getOAID(getContext());
            if (oaid != null && !oaid.isEmpty()) {
                new AlertDialog.Builder(getContext())
                        .setMessage("OAID:" + oaid)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        }
    }

    private void initView(View root){
        mConnectButton = root.findViewById(R.id.connect);
        mVersionView = root.findViewById(R.id.version_name);
        mNameView = root.findViewById(R.id.title);
        mDisconnectButton = root.findViewById(R.id.disconnect);
        mBatteryImg = root.findViewById(R.id.battery_img);
        mCalibrationButton = root.findViewById(R.id.gamepad_calibration);
        mDisconnectButton.setOnClickListener(this);
        mConnectButton.setOnClickListener(this);
        mCalibrationButton.setOnClickListener(this);
        mFoundNewVersionView = root.findViewById(R.id.found_new_version);
        // Wraps the string in an underline tag so that the clickable upgrade text reads as a link.
        String foundNewVersionStr = "<u>" + getString(R.string.found_new_version) + "</u>";
        mFoundNewVersionView.setText(Html.fromHtml(foundNewVersionStr,Html.FROM_HTML_MODE_LEGACY));
        mFoundNewVersionView.setOnClickListener(this);
        mVersionTipView = root.findViewById(R.id.version_tip);
        mVersionTipView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                displayOAIDDialog();
                // Returning false leaves the long press unconsumed after the dialog has been
                // opened.
                return false;
            }
        });


        mKeyTestContainer = root.findViewById(R.id.key_test_layout);
        updateKeyTestView();
    }

    /**
     * Chooses the old (V1) or new (V2) key-test layout and rebuilds the button references only
     * when the choice differs from the container tag. For example, with the tag at 1, a V2 device
     * inflates the new layout and sets the tag to 2, while a second V1 device keeps the current
     * views.
     */
    private void updateKeyTestView() {
        if (mKeyTestContainer == null) return;

        int containerTag = 0;
        if (mKeyTestContainer.getTag() != null) {
            containerTag = (int) mKeyTestContainer.getTag();
        }
        View keyTestView = null;
        // With no device, a layout is inflated only the first time (tag 0), and the version of the
        // last connected left gamepad picks it. After that, disconnecting keeps whichever layout
        // is already there.
        if (mExtendedBluetoothDevice == null) {
            if (containerTag == 0) {
                // 未连接 手柄状态未知 可能是V1 也可能是V2
                // 按上次连接的左手柄版本显示
                if (GamepadManager.getInstance().lastLeftVersion() == ExtendedBluetoothDevice.DEVICE_V1) {
                    keyTestView = View.inflate(getContext(), R.layout.layout_key_test_old, null);
                    mKeyTestContainer.setTag(TAG_V1);
                } else {
                    keyTestView = View.inflate(getContext(), R.layout.layout_key_test_new, null);
                    mKeyTestContainer.setTag(TAG_V2);
                }
            }
        } else if (mExtendedBluetoothDevice.isV1() && containerTag != TAG_V1){
            keyTestView = View.inflate(getContext(), R.layout.layout_key_test_old, null);
            mKeyTestContainer.setTag(TAG_V1);

        } else if (mExtendedBluetoothDevice.isV2() && containerTag != TAG_V2) {
            keyTestView = View.inflate(getContext(), R.layout.layout_key_test_new, null);
            mKeyTestContainer.setTag(TAG_V2);
        }

        if (keyTestView != null) {
            // The old layout is removed first so that only one key-test layout sits in the
            // container.
            if (mKeyTestContainer.getChildCount() > 0) {
                mKeyTestContainer.removeAllViews();
            }
            mKeyTestContainer.addView(keyTestView);

            // 赋值v1v2重合按钮
            mKeyLB2 = keyTestView.findViewById(R.id.button_lb2);
            mKeyLB1 = keyTestView.findViewById(R.id.button_lb);
            mKeyLT = keyTestView.findViewById(R.id.button_lt);
            mKeyRocker = keyTestView.findViewById(R.id.button_rocker);

            // The fields are reassigned from the new layout on every swap because the old views
            // are detached. The X and Y fields are read on a V1 layout as well, but the key
            // handlers touch them only when the device is not V1.
            mKeyA1 = keyTestView.findViewById(R.id.button_a1);
            mKeyA2 = keyTestView.findViewById(R.id.button_a2);
            mKeyB = keyTestView.findViewById(R.id.button_b);

            // v2独有 4颗按钮
            mKeyX1 = keyTestView.findViewById(R.id.button_x1);
            mKeyX2 = keyTestView.findViewById(R.id.button_x2);
            mKeyY1 = keyTestView.findViewById(R.id.button_y1);
            mKeyY2 = keyTestView.findViewById(R.id.button_y2);
        }
    }

    /**
     * Behaves the same as setExtendedBluetoothDevice: the newly connected device becomes the shown
     * one and the whole panel is refreshed.
     */
    public void onConnected (ExtendedBluetoothDevice device) {
        mExtendedBluetoothDevice = device;
        updateKeyTestView();
        deviceConnectChanged();
        deviceUpgradeChanged();
    }

    /**
     * Only a disconnect whose address matches the shown device clears it; a disconnect from any
     * other device leaves the panel as it is.
     */
    public void onDisconnected (String address) {
        if (mExtendedBluetoothDevice != null
                && mExtendedBluetoothDevice.device.getAddress().equals(address)) {
            mExtendedBluetoothDevice = null;
            onKeyRockerReset();
            deviceConnectChanged();
            deviceUpgradeChanged();
        }
    }

    /**
     * mNameView stands in for all the views from initView, since they are set together. Without a
     * device, calibration is disabled and dimmed to 30% opacity, and the battery shows as
     * disconnected.
     */
    private void deviceConnectChanged() {
        if (mNameView == null) return;
        if (mExtendedBluetoothDevice == null) {
            mNameView.setText(R.string.unconnected);
            mVersionView.setText(R.string.unknown);
            mVersionView.setVisibility(View.GONE);
            mConnectButton.setVisibility(View.VISIBLE);
            mCalibrationButton.setEnabled(false);
            mCalibrationButton.setAlpha(0.3f);
            mBatteryImg.setImageResource(R.drawable.ic_power_disconnected);
        } else {
            mNameView.setText(mExtendedBluetoothDevice.device.getName());
            mVersionView.setText(mExtendedBluetoothDevice.getShowVersion());
            mVersionView.setVisibility(View.VISIBLE);
            updateBatteryImg(mExtendedBluetoothDevice.battery);
            mConnectButton.setVisibility(View.GONE);
            mCalibrationButton.setEnabled(true);
            mCalibrationButton.setAlpha(1f);
        }
    }

    public void onVersionChanged(ExtendedBluetoothDevice device) {
        // Devices are matched by their Bluetooth device. The version fields are copied into the
        // held object rather than swapping it out, so its other fields, such as battery, stay as
        // they were.
        if (mExtendedBluetoothDevice != null && mExtendedBluetoothDevice.device.equals(device.device)) {
            mExtendedBluetoothDevice.version = device.version;
            mExtendedBluetoothDevice.patchVersion = device.patchVersion;
            // Before onCreateView only the held object changes; onActivityCreated shows it.
            if (mVersionView != null) {
                mVersionView.setText(mExtendedBluetoothDevice.getShowVersion());
            }
        }
    }

    /**
     * Matches by Bluetooth device like onVersionChanged and copies only the battery level; the
     * icon is redrawn once the view exists.
     */
    public void onBatteryChanged(ExtendedBluetoothDevice device) {
        if (mExtendedBluetoothDevice != null && mExtendedBluetoothDevice.device.equals(device.device)) {
            mExtendedBluetoothDevice.battery = device.battery;
            if (mBatteryImg != null) {
                updateBatteryImg(mExtendedBluetoothDevice.battery);
            }
        }
    }

    /**
     * A non-null newVersion on the shown device swaps the version tip for the clickable upgrade
     * link; otherwise the tip is shown again.
     */
    public void deviceUpgradeChanged () {
        if (mNameView == null) return;
        if (mExtendedBluetoothDevice != null && mExtendedBluetoothDevice.newVersion != null) {
            mFoundNewVersionView.setVisibility(View.VISIBLE);
            mVersionTipView.setVisibility(View.GONE);
        } else {
            mFoundNewVersionView.setVisibility(View.GONE);
            mVersionTipView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a level to an icon: 0 or less shows disconnected, 1–20, 21–50, 51–70 and 71–90 each get
     * their own icon, and anything above 90 the last one. For example, 65 falls in the 51–70 band.
     */
    private void updateBatteryImg (int battery) {
        if (battery <= 0) {
            mBatteryImg.setImageResource(R.drawable.ic_power_disconnected);
        } else if (battery <= 20) {
            mBatteryImg.setImageResource(R.drawable.ic_power_05);
        } else if (battery <= 50) {
            mBatteryImg.setImageResource(R.drawable.ic_power_01);
        } else if (battery <= 70) {
            mBatteryImg.setImageResource(R.drawable.ic_power_02);
        } else if (battery <= 90) {
            mBatteryImg.setImageResource(R.drawable.ic_power_03);
        } else {
            mBatteryImg.setImageResource(R.drawable.ic_power_04);
        }
    }

    /**
     * Returns the axis value, or 0 when it lies inside the device's flat (dead) zone or when the
     * event has no device or motion range. With a flat of 0.05, a reading of 0.03 gives 0 and 0.4
     * gives 0.4.
     */
    private static float getCenteredAxis(MotionEvent event,
                                         int axis, int historyPos) {
        if (event != null && event.getDevice() != null) {
            final InputDevice.MotionRange range = event.getDevice().getMotionRange(axis, event.getSource());
            if (range != null) {
                final float flat = range.getFlat();
                // A negative historyPos reads the current value; any other value reads that
                // batched history sample.
                final float value =
                        historyPos < 0 ? event.getAxisValue(axis):
                                event.getHistoricalAxisValue(axis, historyPos);

                // Ignore axis values that are within the 'flat' region of the
                // joystick axis center.
                // A joystick at rest does not always report an absolute position of
                // (0,0).
                if (Math.abs(value) > flat) {
                    return value;
                }
            }
        }
        return 0;
    }

    /**
     * Handles only movement events while a device is shown; each one moves and highlights the
     * stick image from the newest X/Y sample.
     */
    public void onGenericMotionEvent(MotionEvent event) {
        if (mExtendedBluetoothDevice == null) return;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Get the most recent joystick event
            final float rockerX = getCenteredAxis(event, MotionEvent.AXIS_X, -1);
            final float rockerY = getCenteredAxis(event, MotionEvent.AXIS_Y, -1);

            // Highlight the rocker image while the stick is off center
            if (rockerX == 0f && rockerY == 0f) {
                mKeyRocker.setBackgroundResource(R.drawable.button_rocker);
            } else {
                mKeyRocker.setBackgroundResource(R.drawable.button_rocker_light);
            }

            // Y goes down on screen, so X 0.5 and Y -1 shift the image 15 right and 30 up.
            float translationX = TRANSLATION_RADIUS * rockerX;
            float translationY = TRANSLATION_RADIUS * rockerY;
            mKeyRocker.setTranslationX(translationX);
            mKeyRocker.setTranslationY(translationY);
        }
    }

    /**
     * Shows the highlight views for a pressed button, and the mapping depends on the version. On
     * V1, A lights LT and B lights both LB views; on V2, A, B, X and Y light their own views, L1
     * lights LT and L2 lights both LB views.
     */
    public boolean onKeyDown(int keyCode,KeyEvent event){
        if (mKeyTestContainer == null || mExtendedBluetoothDevice == null) return false;

        boolean isV1 = mExtendedBluetoothDevice.isV1();
        boolean eventHandle = true;
        switch ((keyCode)) {
            // The same keycode can light different views on V1 and V2, so isV1 is read once before
            // the switch.
            case KeyEvent.KEYCODE_BUTTON_A:
                if (isV1) {
                    mKeyLT.setVisibility(View.VISIBLE);
                } else {
                    mKeyA1.setVisibility(View.VISIBLE);
                    mKeyA2.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                if (isV1) {
                    mKeyLB1.setVisibility(View.VISIBLE);
                    mKeyLB2.setVisibility(View.VISIBLE);
                } else {
                    mKeyB.setVisibility(View.VISIBLE);
                }
                break;
            // On V1, X, Y, L1 and L2 light nothing but still return true, so those presses count
            // as handled.
            case KeyEvent.KEYCODE_BUTTON_X:
                if (!isV1) {
                    mKeyX1.setVisibility(View.VISIBLE);
                    mKeyX2.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                if (!isV1) {
                    mKeyY1.setVisibility(View.VISIBLE);
                    mKeyY2.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                if (!isV1) {
                    mKeyLT.setVisibility(View.VISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                if (!isV1) {
                    mKeyLB1.setVisibility(View.VISIBLE);
                    mKeyLB2.setVisibility(View.VISIBLE);
                }
                break;
            // Any other keycode returns false, as does a call with no layout or no device.
            default:
                eventHandle = false;
                break;
        }
        return eventHandle;
    }
    /**
     * Mirrors onKeyDown with the same version mapping, hiding the views again. INVISIBLE keeps
     * their place in the layout, so the panel does not shift.
     */
    public boolean onKeyUp(int keyCode,KeyEvent event){
        if (mKeyTestContainer == null || mExtendedBluetoothDevice == null) return false;
        boolean isV1 = mExtendedBluetoothDevice.isV1();
        boolean eventHandle = true;
        switch ((keyCode)) {
            case KeyEvent.KEYCODE_BUTTON_A:
                if (isV1) {
                    mKeyLT.setVisibility(View.INVISIBLE);
                } else {
                    mKeyA1.setVisibility(View.INVISIBLE);
                    mKeyA2.setVisibility(View.INVISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                if (isV1) {
                    mKeyLB1.setVisibility(View.INVISIBLE);
                    mKeyLB2.setVisibility(View.INVISIBLE);
                } else {
                    mKeyB.setVisibility(View.INVISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                if (!isV1) {
                    mKeyX1.setVisibility(View.INVISIBLE);
                    mKeyX2.setVisibility(View.INVISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                if (!isV1) {
                    mKeyY1.setVisibility(View.INVISIBLE);
                    mKeyY2.setVisibility(View.INVISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_L1:
                if (!isV1) {
                    mKeyLT.setVisibility(View.INVISIBLE);
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_L2:
                if (!isV1) {
                    mKeyLB1.setVisibility(View.INVISIBLE);
                    mKeyLB2.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                eventHandle = false;
                break;
        }
        return eventHandle;
    }

    /**
     * Connect and disconnect share one branch, and the device state picks the action. With no
     * device it asks the activity for the Bluetooth permission check; with a device it removes the
     * bond. Calibration passes along whether the upgrade link is showing.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.connect || id == R.id.disconnect) {
            if (mExtendedBluetoothDevice == null) {
                GamePeripheralSetting activity = (GamePeripheralSetting) getActivity();
                activity.checkBluetoothPermission();
            } else {
                GamepadManager.deviceRemoveBound(mExtendedBluetoothDevice.device);
            }
        } else if (id == R.id.gamepad_calibration) {
            ((GamePeripheralSetting) getActivity()).checkAndCalibration(
                    mExtendedBluetoothDevice,
                    mFoundNewVersionView.getVisibility() == View.VISIBLE);
        } else if (id == R.id.found_new_version) {
            ((GamePeripheralSetting) getActivity()).checkAndShowUpgradeDialog(mExtendedBluetoothDevice);
        }
    }

    /**
     * Moves the stick image back to its resting position; it does nothing before a key-test layout
     * is inflated.
     */
    public void onKeyRockerReset () {
        if (mKeyRocker != null) {
            mKeyRocker.setTranslationX(0f);
            mKeyRocker.setTranslationY(0f);
        }
    }

}
