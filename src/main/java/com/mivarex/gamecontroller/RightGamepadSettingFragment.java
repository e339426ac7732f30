/*
 * Drives the settings screen for one Bluetooth gamepad. It holds the connected
 * ExtendedBluetoothDevice and mirrors it into the name, version, battery, connect and calibration
 * views, plus a key-test panel that lights up button overlays and moves a stick image. Outside
 * code feeds state in through setExtendedBluetoothDevice, onConnected, onDisconnected,
 * onVersionChanged and onBatteryChanged, and forwards key and generic motion events here.
 * deviceConnectChanged and deviceUpgradeChanged redraw from the held device but return early until
 * onCreateView has bound the views, so onActivityCreated and onResume redraw once the views exist.
 * Button clicks are handed to the host activity, which must be a GamePeripheralSetting.
 */
package com.mivarex.gamecontroller;

import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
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

import com.mivarex.base.reflectUtils.MethodUtils;
import com.mivarex.gamecontroller.bluetooth.ExtendedBluetoothDevice;
import com.mivarex.gamecontroller.bluetooth.GamepadManager;

public class RightGamepadSettingFragment extends Fragment implements View.OnClickListener {

    private final static String TAG = "GamepadFragment";

    private final static float TRANSLATION_RADIUS = 30f;
    /**
     * The single device this screen shows; null means nothing is connected, and every redraw and
     * input handler branches on that.
     */
    private ExtendedBluetoothDevice mExtendedBluetoothDevice;
    private boolean isRightShow = false;

    private ImageView mKeyRocker;
    private View mKeyA1;
    private View mKeyA2;
    private View mKeyB;
    private View mKeyX1;
    private View mKeyX2;
    private View mKeyY1;
    private View mKeyY2;
    private View mKeyRT;
    private View mKeyRB1;
    private View mKeyRB2;
    private ImageView mBatteryImg;
    private TextView mVersionView;
    private TextView mNameView;
    private FrameLayout mKeyTestContainer;
    private Button mConnectButton;
    private Button mDisconnectButton;
    private Button mCalibrationButton;
    private View mVersionTipView;
    private TextView mFoundNewVersionView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_right_gamepad_setting, null);
        initView(view);

        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views exist by now, so a device stored earlier through a setter is drawn here.
        deviceConnectChanged();
        deviceUpgradeChanged();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        super.onPause();
        setPointerVisibility(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mExtendedBluetoothDevice != null) {
            // A device held across a pause may have dropped off; clearing it makes the redraw
            // below show the unconnected state and stops the key and motion tests.
            if(mExtendedBluetoothDevice.device == null || !GamepadManager.deviceConnected(mExtendedBluetoothDevice.device)) {
                mExtendedBluetoothDevice = null;
            }
        }
        isRightShow = true;
        setPointerVisibility(false);
        // Recenters the stick image so a stale offset from before the pause is not left showing.
        onKeyRockerReset();
        deviceConnectChanged();
        deviceUpgradeChanged();
    }


    /**
     * Can be called before the views exist; the redraw calls then return early and only the field
     * is set.
     */
    public void setExtendedBluetoothDevice(ExtendedBluetoothDevice device) {
        this.mExtendedBluetoothDevice = device;
        deviceConnectChanged();
        deviceUpgradeChanged();
    }

    /**
     * OR of the keyboard and gamepad source bits, so one mask test matches either source.
     */
    public final static int KEYBOARD_SOURCE = InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_GAMEPAD;
    public final static int GAMEPAD_SOURCE = InputDevice.SOURCE_JOYSTICK;
    private void initView(View v) {
        mConnectButton = v.findViewById(R.id.connect);
        mVersionView = v.findViewById(R.id.version_name);
        mNameView = v.findViewById(R.id.title);
        mDisconnectButton = v.findViewById(R.id.disconnect);
        mBatteryImg = v.findViewById(R.id.battery_img);
        mCalibrationButton = v.findViewById(R.id.gamepad_calibration);

        mDisconnectButton.setOnClickListener(this);
        mConnectButton.setOnClickListener(this);
        mCalibrationButton.setOnClickListener(this);
        mFoundNewVersionView = v.findViewById(R.id.found_new_version);
        // Wraps the string in <u> so the new-version link renders underlined.
        mFoundNewVersionView.setText(Html.fromHtml("<u>"+getString(R.string.found_new_version)+"</u>", Html.FROM_HTML_MODE_LEGACY));
        mFoundNewVersionView.setOnClickListener(this);
        mVersionTipView = v.findViewById(R.id.version_tip);

        //test
        mKeyTestContainer = v.findViewById(R.id.key_test_layout);
        mKeyRocker = v.findViewById(R.id.button_rocker);
        mKeyA1 = v.findViewById(R.id.button_a1);
        mKeyA2 = v.findViewById(R.id.button_a2);
        mKeyB = v.findViewById(R.id.button_b);
        mKeyX1 = v.findViewById(R.id.button_x1);
        mKeyX2 = v.findViewById(R.id.button_x2);
        mKeyY1 = v.findViewById(R.id.button_y1);
        mKeyY2 = v.findViewById(R.id.button_y2);
        mKeyRT = v.findViewById(R.id.button_rt);
        mKeyRB1 = v.findViewById(R.id.button_rb);
        mKeyRB2 = v.findViewById(R.id.button_rb2);
    }

    private void setPointerVisibility(Boolean visible) {
    }


    public void onConnected(ExtendedBluetoothDevice device) {
        this.mExtendedBluetoothDevice = device;
        deviceConnectChanged();
        deviceUpgradeChanged();
    }

    public void onDisconnected(String address) {
        // Matches by Bluetooth address string, so a disconnect for a different gamepad leaves this
        // screen unchanged.
        if(mExtendedBluetoothDevice != null && mExtendedBluetoothDevice.device.getAddress().equals(address)) {
            mExtendedBluetoothDevice = null;
            onKeyRockerReset();
            deviceConnectChanged();
            deviceUpgradeChanged();
        }
    }

    /**
     * Picks the display name: the device name if it is non-empty, otherwise the result of calling
     * getAliasName through reflection; if either call throws, the Bluetooth address is shown
     * instead.
     */
    private String hackRightGamePadName(BluetoothDevice device) {
        try {
            String name = device.getName();
            if(!TextUtils.isEmpty(name)) return name;
            return (String)MethodUtils.invokeMethod(device, "getAliasName");
        } catch (Exception e) {
            Log.d(TAG, "hackRightGamePadName "+e.getMessage());
            return device.getAddress();
        }
    }


    private void deviceConnectChanged() {
        // mNameView is bound in initView together with every other view used here, so it serves as
        // the check that onCreateView has run.
        if(mNameView == null) return;
        if(mExtendedBluetoothDevice == null) {
            mNameView.setText(R.string.unconnected);
            mVersionView.setText(R.string.unknown);
            mVersionView.setVisibility(View.GONE);
            mConnectButton.setVisibility(View.VISIBLE);
            // Calibration needs a device, so the button is disabled and dimmed to 30% alpha until
            // one is held.
            mCalibrationButton.setEnabled(false);
            mCalibrationButton.setAlpha(0.3f);
            mBatteryImg.setImageResource(R.drawable.ic_power_disconnected);
        } else {
            String name = hackRightGamePadName(mExtendedBluetoothDevice.device);
            mNameView.setText(name);
            mVersionView.setText(mExtendedBluetoothDevice.getShowVersion());
            mVersionView.setVisibility(View.VISIBLE);
            updateBatteryImg(mExtendedBluetoothDevice.battery);
            mConnectButton.setVisibility(View.GONE);
            mCalibrationButton.setEnabled(true);
            mCalibrationButton.setAlpha(1f);
        }
    }

    public void onVersionChanged(ExtendedBluetoothDevice device) {
        // Only the version fields are copied into the held object, so its battery and other state
        // stay as they were.
        if(mExtendedBluetoothDevice != null && mExtendedBluetoothDevice.device.equals(device.device)) {
            mExtendedBluetoothDevice.version = device.version;
            mExtendedBluetoothDevice.patchVersion = device.patchVersion;
            // Before onCreateView only the device is updated; onActivityCreated shows it.
            if(mVersionView != null) mVersionView.setText(mExtendedBluetoothDevice.getShowVersion());
        }
    }

    public void onBatteryChanged(ExtendedBluetoothDevice device) {
        // Same device match as onVersionChanged; the battery view is only touched once it has been
        // bound.
        if(mExtendedBluetoothDevice != null && mExtendedBluetoothDevice.device.equals(device.device)) {
            mExtendedBluetoothDevice.battery = device.battery;
            if(mBatteryImg != null) updateBatteryImg(mExtendedBluetoothDevice.battery);
        }
    }

    public void deviceUpgradeChanged() {
        if(mNameView == null) return;
        // A non-null newVersion on the held device swaps the plain version tip for the clickable
        // upgrade link; onClick later reads that link's visibility when starting calibration.
        if(mExtendedBluetoothDevice != null && mExtendedBluetoothDevice.newVersion != null) {
            mFoundNewVersionView.setVisibility(View.VISIBLE);
            mVersionTipView.setVisibility(View.GONE);
        } else {
            mFoundNewVersionView.setVisibility(View.GONE);
            mVersionTipView.setVisibility(View.VISIBLE);
        }
    }

    private void updateBatteryImg(int battery) {
        // Thresholds are inclusive upper bounds: 0 or less shows the disconnected icon, 1 to 20,
        // 21 to 50, 51 to 70 and 71 to 90 each get their own icon, and above 90 the last; for
        // example 35 falls through to ic_power_01.
        if(battery <= 0)
            mBatteryImg.setImageResource(R.drawable.ic_power_disconnected);
        else if(battery <= 20)
            mBatteryImg.setImageResource(R.drawable.ic_power_05);
        else if(battery <= 50)
            mBatteryImg.setImageResource(R.drawable.ic_power_01);
        else if(battery <= 70)
            mBatteryImg.setImageResource(R.drawable.ic_power_02);
        else if(battery <= 90)
            mBatteryImg.setImageResource(R.drawable.ic_power_03);
        else
            mBatteryImg.setImageResource(R.drawable.ic_power_04);
    }


    /**
     * Reads an axis from the event's device, treating any value within the axis's flat dead zone
     * as 0; a negative historyPos reads the current value, otherwise that historical sample.
     * Returns 0 when the event, its device or the axis range is missing.
     */
    private static float getCenteredAxis(MotionEvent event, int axis, int historyPos) {
        if(event == null || event.getDevice() == null) return 0f;
        final InputDevice.MotionRange range = event.getDevice().getMotionRange(axis, event.getSource());
        if(range != null) {
            final float flat = range.getFlat();
            final float value =
                    historyPos < 0 ? event.getAxisValue(axis):
                            event.getHistoricalAxisValue(axis, historyPos);

            if (Math.abs(value) > flat) {
                return value;
            }
        }
        return 0;
    }

    /**
     * Scales a raw stick reading to a pixel offset around the image centre: FACTOR is 0.468, so in
     * onGenericMotionEvent 250 maps to 0, 500 to +117 and 125 to -58.5.
     */
    private final static float FACTOR = 117 / 250f;

    public void onGenericMotionEvent(MotionEvent event) {
        // Motion is ignored until a device is held.
        if (mExtendedBluetoothDevice == null) return;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_HOVER_MOVE ||
                action == MotionEvent.ACTION_HOVER_EXIT) {
            float translationX = 0;
            float translationY = 0;
            float x = event.getAxisValue(MotionEvent.AXIS_GENERIC_1);
            float y = event.getAxisValue(MotionEvent.AXIS_GENERIC_2);
            // Both axes at 0 or below counts as no stick input, so the image is hidden and its
            // offset stays 0 below.
            if(x > 0 || y > 0) {
                mKeyRocker.setVisibility(View.VISIBLE);
                // map the raw stick value onto the rocker image offset
                translationX = FACTOR * x - 117f;
                translationY = FACTOR * y - 117f;
            } else {
                mKeyRocker.setVisibility(View.GONE);
            }
            Log.d(TAG, String.format("x,y->%.3f,%.3f",x, y));
            mKeyRocker.setTranslationX(translationX);
            mKeyRocker.setTranslationY(translationY);
        } else {
                // Any other action hides the stick image and recenters it.
                mKeyRocker.setVisibility(View.GONE);
                mKeyRocker.setTranslationX(0f);
                mKeyRocker.setTranslationY(0f);
        }
    }

    /**
     * Key down shows the highlight and key up makes it INVISIBLE, which keeps its layout space.
     * Returns false for unmapped keys so the caller can handle them.
     */
    private boolean onKeyTest(int keyCode, int visibility) {
        switch (keyCode) {
            // A, Y, X and R2 each light two overlay views; B and R1 light one each.
            case KeyEvent.KEYCODE_BUTTON_A:
                mKeyA1.setVisibility(visibility);
                mKeyA2.setVisibility(visibility);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                mKeyB.setVisibility(visibility);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                mKeyY1.setVisibility(visibility);
                mKeyY2.setVisibility(visibility);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                mKeyX1.setVisibility(visibility);
                mKeyX2.setVisibility(visibility);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                mKeyRT.setVisibility(visibility);
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                mKeyRB1.setVisibility(visibility);
                mKeyRB2.setVisibility(visibility);
                break;
            default:
                return false;
        }
        return true;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a device held, the result says whether the key is one the test panel maps; with
        // none, every key is left to the caller.
        if (mExtendedBluetoothDevice != null) {
            return onKeyTest(keyCode, View.VISIBLE);
        }
        return false;
    }
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mExtendedBluetoothDevice != null) {
            return onKeyTest(keyCode, View.INVISIBLE);
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks are delegated to the host activity; the casts throw ClassCastException if the
        // fragment sits in any other activity.
        switch (v.getId()) {
            case R.id.connect:
            case R.id.disconnect:
                // Connect and disconnect share one branch: with no device the host checks
                // Bluetooth permission, with one the device's bond is removed through
                // GamepadManager.
                if(mExtendedBluetoothDevice == null)
                    ((GamePeripheralSetting) getActivity()).checkBluetoothPermission();
                else
                    GamepadManager.deviceRemoveBound(mExtendedBluetoothDevice.device);
                break;
            case R.id.found_new_version:
                ((GamePeripheralSetting) getActivity()).checkAndShowUpgradeDialog(mExtendedBluetoothDevice);
                break;
            // The flag passed along is whether the upgrade link is showing, which
            // deviceUpgradeChanged set from newVersion.
            case R.id.gamepad_calibration:
                ((GamePeripheralSetting)getActivity()).checkAndCalibration(mExtendedBluetoothDevice, mFoundNewVersionView.getVisibility() == View.VISIBLE);
                break;
        }
    }

    public void onKeyRockerReset() {
        // Null before onCreateView, so the guard lets this be called from onResume or
        // onDisconnected at any time.
        if(mKeyRocker != null) {
            mKeyRocker.setTranslationX(0f);
            mKeyRocker.setTranslationY(0f);
        }
    }
}
