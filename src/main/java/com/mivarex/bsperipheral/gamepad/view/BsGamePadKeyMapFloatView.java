/*
 * Shows an overlay window that marks where each gamepad button is mapped on the screen, together
 * with controller battery levels, plus a second small window with a settings control. addFloatView
 * inflates the overlay, fills in the battery state, places one view per mapped button or direction
 * pad using the mapper's centre and radius data, marks the game-mouse switch key, adds both
 * windows and registers a screen-off receiver that tears them down. removeFloatView undoes all of
 * this and clears the view references, so a later addFloatView builds everything again. Lifting a
 * touch on the settings control closes the overlay, calls the manager's addKeyMapView and sets the
 * flag that isStartKeyMapView reports until endKeyMapView clears it.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManager;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.BsGamePadControlManager;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.AdvancedMouseSetting;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPad;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPadMap;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPadMapList;
import com.mivarex.bsperipheral.gamepad.Constant;
import com.mivarex.bsperipheral.utils.ViewUtils;
import com.mivarex.gamecontroller.R;

import java.util.ArrayList;

public class BsGamePadKeyMapFloatView {

    /**
     * Gates only the debug log for key codes that have no matching view.
     */
    private final boolean DEBUG = true;
    private final String TAG = "BsGamePadKeyMapFloatView";

    private Context mContext;
    private InputManager mInputManager;
    private WindowManager mWindowManager;
    private BsGamePadMapper mGameMapper;
    private BsGamePadControlManager mManager;

    private View mKeyMapFloatView;
    private BroadcastReceiver mReceiver;
    private String mCurrentAppName;
    /**
     * True from the end of addFloatView until removeFloatView runs, so a second removal (for
     * example a screen-off broadcast after a back press) returns early instead of removing the
     * window twice.
     */
    private boolean mIsAdded;
    /**
     * Separate window holding the settings control; it is added and removed together with the
     * overlay.
     */
    private View mShowKeyMapView;
    /**
     * Set only by the settings touch handler and cleared only by endKeyMapView.
     */
    private boolean mStartKeyMapView;

    private int mOldLockVirtualKey;

    /**
     * Only stores collaborators and system services; no views exist until addFloatView runs.
     */
    public BsGamePadKeyMapFloatView(Context context, BsGamePadMapper mapper, BsGamePadControlManager manager) {
        mContext = context;
        mInputManager = mContext.getSystemService(InputManager.class);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mGameMapper = mapper;
        mManager = manager;
        mIsAdded = false;
        mReceiver = null;
    }

    /**
     * Does nothing until the overlay has been inflated. Each entry maps a product name to a level;
     * the entry named BS_GAMEPAD3_DEVICENAME goes to the right icons, and any other name,
     * including null, goes to the left icons. More than one entry selects the double background.
     */
    public void setBattery(ArrayMap<String, Integer> batteryMap) {
        if (null == mKeyMapFloatView) {
            return;
        }
        if (mKeyMapFloatView.findViewById(R.id.layout_battery).getVisibility() != View.VISIBLE) {
            mKeyMapFloatView.findViewById(R.id.layout_battery).setVisibility(View.VISIBLE);
        }
        mKeyMapFloatView.findViewById(R.id.layout_battery).setBackgroundResource(
                batteryMap.size() > 1 ? R.drawable.double_battery_background : R.drawable.single_battery_background);
        for (int i = 0; i < batteryMap.size(); i++) {
            boolean isShowLowBatteryTip = false;
            String productName = batteryMap.keyAt(i);
            int battery = batteryMap.valueAt(i);
            boolean isLeftHandle = true;
            ImageView gamepadIcon = mKeyMapFloatView.findViewById(R.id.left_handle_icon);
            ImageView batteryIcon = mKeyMapFloatView.findViewById(R.id.left_handle_battery_icon);
            if (null != productName) {
                if (productName.equals(Constant.BS_GAMEPAD3_DEVICENAME)) {
                    gamepadIcon = mKeyMapFloatView.findViewById(R.id.right_handle_icon);
                    batteryIcon = mKeyMapFloatView.findViewById(R.id.right_handle_battery_icon);
                    isLeftHandle = false;
                }
            }
            // Thresholds are strict: 95 gives power_100, 90 gives power_80, 15 gives power_20 and
            // turns on the low-battery tip. A level of 0 or below leaves the previous icon image
            // in place but still makes the icons visible.
            if (battery > 90) {
                batteryIcon.setImageResource(R.drawable.power_100);
            } else if (battery > 70) {
                batteryIcon.setImageResource(R.drawable.power_80);
            } else if (battery > 50) {
                batteryIcon.setImageResource(R.drawable.power_60);
            } else if (battery > 20) {
                batteryIcon.setImageResource(R.drawable.power_40);
            } else if (battery > 0) {
                batteryIcon.setImageResource(R.drawable.power_20);
                isShowLowBatteryTip = true;
            }
            if (gamepadIcon.getVisibility() != View.VISIBLE) {
                gamepadIcon.setVisibility(View.VISIBLE);
            }
            if (batteryIcon.getVisibility() != View.VISIBLE) {
                batteryIcon.setVisibility(View.VISIBLE);
            }
            // Tip visibility is set again for every entry, so the last entry processed decides it;
            // left at 10 then right at 80 ends with the tip hidden.
            if (isShowLowBatteryTip) {
                TextView lowBatteryTipTxt = mKeyMapFloatView.findViewById(R.id.gamepad_low_battery_tip_txt);
                lowBatteryTipTxt.setText(isLeftHandle ? R.string.left_gamepad_low_battery_tip : R.string.right_gamepad_low_battery_tip);
                mKeyMapFloatView.findViewById(R.id.gamepad_low_battery_tip).setVisibility(View.VISIBLE);
            } else {
                mKeyMapFloatView.findViewById(R.id.gamepad_low_battery_tip).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns early while an overlay already exists, so repeated calls do not add a second window.
     */
    public void addFloatView(String appName, ArrayMap<String, Integer> batteryMap) {
        if (mKeyMapFloatView != null) return;

        WindowManager.LayoutParams floatLp = ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_GAMEPAD_FLOAT);
        // From Android P on, short-edges cutout mode lets the overlay extend into the display
        // cutout area, so marker positions line up with full-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            floatLp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        mCurrentAppName = appName;
        if (null == mKeyMapFloatView) {
            mKeyMapFloatView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.key_map_floating_new, null);
        }

        // Must run after inflation, because setBattery returns without doing anything while the
        // overlay view is null.
        setBattery(batteryMap);

        // Each mapper entry pairs a list of ButtonPad keys with their screen targets. Every key in
        // the list is handled with the whole list, and addButtonAndDirectionPad positions views
        // from the first target only. For a list [L1, A], both button_lt and button_a are
        // therefore centred on the same point.
        for (int i = 0; i < mGameMapper.getGamePadKeyMapper().size(); i++) {
            ArrayList<ButtonPad> buttonList = mGameMapper.getGamePadKeyMapper().keyAt(i);
            ButtonPadMapList buttonMapList = mGameMapper.getGamePadKeyMapper().valueAt(i);
            for (int b = 0; b < buttonList.size(); b++) {
                int productId = buttonList.get(b).getProductId();
                int key = buttonList.get(b).getKeyCode();
                switch (key) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                        // BS_GAMEPAD3 A, B, X and Y keys use the right-hand views; every other
                        // product uses the left-hand ones.
                        final View buttonA = mKeyMapFloatView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ? R.id.button_right_a : R.id.button_a);
                        if (productId == Constant.BS_GAMEPAD1_PRODUCT_ID) {
                            ((ImageView) buttonA).setImageResource(R.drawable.buttom_lt_off);
                        }
                        addButtonAndDirectionPad(buttonA, buttonList, buttonMapList);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        final View buttonB = mKeyMapFloatView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ? R.id.button_right_b : R.id.button_b);
                        if (productId == Constant.BS_GAMEPAD1_PRODUCT_ID) {
                            ((ImageView) buttonB).setImageResource(R.drawable.buttom_lb_off);
                        }
                        addButtonAndDirectionPad(buttonB, buttonList, buttonMapList);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        final View buttonX = mKeyMapFloatView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ? R.id.button_right_x : R.id.button_x);
                        addButtonAndDirectionPad(buttonX, buttonList, buttonMapList);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        final View buttonY = mKeyMapFloatView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ? R.id.button_right_y : R.id.button_y);
                        addButtonAndDirectionPad(buttonY, buttonList, buttonMapList);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        final View buttonLb = mKeyMapFloatView.findViewById(R.id.button_lb);
                        addButtonAndDirectionPad(buttonLb, buttonList, buttonMapList);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        final View buttonRb = mKeyMapFloatView.findViewById(R.id.button_rb);
                        addButtonAndDirectionPad(buttonRb, buttonList, buttonMapList);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                        final View buttonLt = mKeyMapFloatView.findViewById(R.id.button_lt);
                        addButtonAndDirectionPad(buttonLt, buttonList, buttonMapList);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        final View buttonRt = mKeyMapFloatView.findViewById(R.id.button_rt);
                        addButtonAndDirectionPad(buttonRt, buttonList, buttonMapList);
                        break;
                    // The left direction pad gets one shared view, which addButtonAndDirectionPad
                    // resizes to the mapped circle.
                    case ButtonPad.DIRECTION_PAD_L:
                        final View directionPad = mKeyMapFloatView.findViewById(R.id.direction_pad);
                        addButtonAndDirectionPad(directionPad, buttonList, buttonMapList);
                        break;
                    default:
                        if (DEBUG)
                            Log.d(TAG, "NOT support button [" + key + "]");
                }
            }
        }

        // Runs after every button view has been made visible, because updateGameMouseSwitchKey
        // hides the button that the switch icon replaces; in the other order that button would be
        // shown again.
        for (int i = 0; i < mGameMapper.getGameMouseSettingMapper().size(); i++) {
            AdvancedMouseSetting mouseSetting = mGameMapper.getGameMouseSettingMapper().valueAt(i);
            // display [game mouse] switch view
            updateGameMouseSwitchKey(mouseSetting.getGameMouseEnabled(), mouseSetting.getSwitchKey());
        }

        // The overlay must be attached before the settings window and receiver exist, since
        // removeFloatView tears all three down together.
        mWindowManager.addView(mKeyMapFloatView, floatLp);
        addKeyMapSettingView();
        mIsAdded = true;

        // Turning the screen off closes the overlay; removeFloatView also unregisters this
        // receiver.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    removeFloatView();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, filter);
    }

    public boolean isAdded(){
        return mIsAdded;
    }

    /**
     * Haptic feedback is given only for the back key; every key code still closes the overlay.
     */
    public void removeFloatView(int keyCode) {
        if (null == mKeyMapFloatView) return;
        if (KeyEvent.KEYCODE_BACK == keyCode){
            mKeyMapFloatView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
        removeFloatView();
    }

    public void removeFloatView() {
        // Works as a no-op when nothing is showing, so the screen-off receiver and a key press can
        // both call it safely.
        if (null == mKeyMapFloatView || !mIsAdded) return;

        // The receiver is unregistered first and nulled, so a later addFloatView registers a fresh
        // one.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        mWindowManager.removeView(mKeyMapFloatView);
        // Clearing the reference lets the next addFloatView inflate a new overlay instead of
        // returning early.
        mKeyMapFloatView = null;
        removeKeyMapSettingView();
        mIsAdded = false;
    }

    /**
     * The switch icon's tag holds the id of the button view hidden by the previous call. That view
     * is shown again first, so when several mouse settings are applied only the last one leaves a
     * button hidden.
     */
    private void updateGameMouseSwitchKey(boolean enabled, ButtonPad switchKey) {
        ImageView view = mKeyMapFloatView.findViewById(R.id.game_mouse_switchkey);
        if (null != view.getTag()) {
            int resId = (int) view.getTag();
            mKeyMapFloatView.findViewById(resId).setVisibility(View.VISIBLE);
        }
        // With game mouse disabled, the switch icon's container is hidden and no button is
        // replaced.
        if (!enabled) {
            mKeyMapFloatView.findViewById(R.id.game_mouse_switchkey_pad).setVisibility(View.GONE);
            return;
        }
        mKeyMapFloatView.findViewById(R.id.game_mouse_switchkey_pad).setVisibility(View.VISIBLE);

        int gameDeviceRotation = mGameMapper.getGameDeviceRotationMapper().get(Constant.BS_GAMEPAD3_PRODUCT_ID);

        // Remap the switch key when the right gamepad is rotated by 270 degrees
        int key = switchKey.getKeyCode();
        // At 270 degrees each key is replaced by the key printed at its rotated position: A
        // becomes X, B becomes A, X becomes Y and Y becomes B.
        if (gameDeviceRotation == 270f) {
            switch (key) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    key = KeyEvent.KEYCODE_BUTTON_X;
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    key = KeyEvent.KEYCODE_BUTTON_A;
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    key = KeyEvent.KEYCODE_BUTTON_Y;
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    key = KeyEvent.KEYCODE_BUTTON_B;
                    break;
            }
        }

        // Given default resource
        int resourceId = R.id.button_right_a;
        // A rotation of 0 hides the key's own view, and any other rotation hides the shifted view.
        // Example at 270: switch key A becomes X, which hides button_right_a and shows the right_x
        // image, matching the right_x picture that addButtonAndDirectionPad draws on
        // button_right_a. A key outside this switch keeps the default id and the icon's previous
        // image.
        switch (key) {
            case KeyEvent.KEYCODE_BUTTON_A:
                resourceId = gameDeviceRotation == 0 ? R.id.button_right_a : R.id.button_right_b;
                view.setImageResource(R.drawable.gamepad_right_a_float);
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                resourceId = gameDeviceRotation == 0 ? R.id.button_right_b : R.id.button_right_y;
                view.setImageResource(R.drawable.gamepad_right_b_float);
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                resourceId = gameDeviceRotation == 0 ? R.id.button_right_x : R.id.button_right_a;
                view.setImageResource(R.drawable.gamepad_right_x_float);
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                resourceId = gameDeviceRotation == 0 ? R.id.button_right_y : R.id.button_right_x;
                view.setImageResource(R.drawable.gamepad_right_y_float);
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                resourceId = R.id.button_rb;
                view.setImageResource(R.drawable.gamepad_right_rb_float);
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                resourceId = R.id.button_rt;
                view.setImageResource(R.drawable.gamepad_right_rt_float);
                break;
        }
        // The tag is written after hiding so the next call can restore this same view.
        mKeyMapFloatView.findViewById(resourceId).setVisibility(View.GONE);
        view.setTag(resourceId);
    }

    /**
     * Positions and shows one button or direction-pad view from the first screen target in the
     * list, and tags the view with the whole key list.
     */
    private void addButtonAndDirectionPad(View buttonpad, ArrayList<ButtonPad> buttonList, ButtonPadMapList buttonMapList) {
        boolean isDirectionPad = false;
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) buttonpad.getLayoutParams();
        ButtonPadMap buttonMap = buttonMapList.get(0);
        // For direction pad view,reset it layout params
        if (buttonList.get(0).getKeyCode() == ButtonPad.DIRECTION_PAD_L) {
            // A direction pad becomes a square of side 2r around the centre; centre (300, 500)
            // with radius 100 gives x 200, y 400 and a 200 by 200 size.
            lp.x = (int) (buttonMap.getCenterX() - buttonMap.getRadius());
            lp.y = (int) (buttonMap.getCenterY() - buttonMap.getRadius());
            lp.width = (int) (buttonMap.getRadius() * 2);
            lp.height = (int) (buttonMap.getRadius() * 2);
            isDirectionPad = true;
        } else {
            // Other buttons keep their layout size and are centred with integer halves; width 80
            // at centre x 300 gives x 260.
            lp.x = (int) (buttonMap.getCenterX() - lp.width / 2);
            lp.y = (int) (buttonMap.getCenterY() - lp.height / 2);
        }

        buttonpad.setVisibility(View.VISIBLE);
        buttonpad.setLayoutParams(lp);
        buttonpad.setTag(R.id.VIEW_TAG_KEYLIST, buttonList);

        // Centres one oval on each edge midpoint of the pad square; with the example above they
        // sit at (300, 400), (300, 600), (200, 500) and (400, 500).
        if (isDirectionPad) {
            addDirection(buttonpad, mKeyMapFloatView.findViewById(R.id.direction),
                    (int) buttonMap.getCenterX(), (int) buttonMap.getCenterY(), (int) buttonMap.getRadius());

            View directionUpOval = mKeyMapFloatView.findViewById(R.id.direction_up_oval);
            int x = (int) (buttonMap.getCenterX());
            int y = lp.y;
            setDirectionPadOval(buttonpad, directionUpOval, x, y);

            View directionDownOval = mKeyMapFloatView.findViewById(R.id.direction_down_oval);
            x = (int) (buttonMap.getCenterX());
            y = lp.y + lp.height;
            setDirectionPadOval(buttonpad, directionDownOval, x, y);

            View directionLeftOval = mKeyMapFloatView.findViewById(R.id.direction_left_oval);
            x = lp.x;
            y = (int) (buttonMap.getCenterY());
            setDirectionPadOval(buttonpad, directionLeftOval, x, y);

            View directionRightOval = mKeyMapFloatView.findViewById(R.id.direction_right_oval);
            x = lp.x + lp.width;
            y = (int) (buttonMap.getCenterY());
            setDirectionPadOval(buttonpad, directionRightOval, x, y);
        } else {
            // Adjust abxy button pad resource
            int productId = buttonList.get(0).getProductId();
            int rotation = mGameMapper.getGameDeviceRotationMapper().get(productId);
            // For BS_GAMEPAD3 at 270 degrees, the four right buttons swap pictures around the
            // rotation; this must match the remapping in updateGameMouseSwitchKey.
            if (productId == Constant.BS_GAMEPAD3_PRODUCT_ID) {
                ((ImageView) mKeyMapFloatView.findViewById(R.id.button_right_a)).setImageResource(rotation == 270f ? R.drawable.gamepad_right_x : R.drawable.gamepad_right_a);
                ((ImageView) mKeyMapFloatView.findViewById(R.id.button_right_b)).setImageResource(rotation == 270f ? R.drawable.gamepad_right_a : R.drawable.gamepad_right_b);
                ((ImageView) mKeyMapFloatView.findViewById(R.id.button_right_y)).setImageResource(rotation == 270f ? R.drawable.gamepad_right_b : R.drawable.gamepad_right_y);
                ((ImageView) mKeyMapFloatView.findViewById(R.id.button_right_x)).setImageResource(rotation == 270f ? R.drawable.gamepad_right_y : R.drawable.gamepad_right_x);
            }
        }
    }

    /**
     * Sizes the inner direction view to the pad, then makes it visible.
     */
    private void addDirection(View buttonPad, View direction, int centerX, int centerY, int radius) {
        updateDirection(direction, centerX, centerY, radius);
        direction.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the oval's own size and centres it on (x, y). bringToFront draws it above the pad, and
     * the tag links the oval back to its pad view.
     */
    private void setDirectionPadOval(View buttonPad, final View direction, int x, int y) {
        AbsoluteLayout.LayoutParams lp =
                (AbsoluteLayout.LayoutParams) direction.getLayoutParams();
        lp.x = x - lp.width / 2;
        lp.y = y - lp.height / 2;
        direction.setVisibility(View.VISIBLE);
        direction.bringToFront();
        direction.setLayoutParams(lp);
        direction.setTag(buttonPad);
    }

    /**
     * The inner knob has a radius of 2r/5, truncated, so its diameter is 4r/5. For radius 100 that
     * is 40, giving an 80 by 80 view at centre minus 40; radius 101 also gives 40.
     */
    private void updateDirection(View direction, float x, float y, float radius) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) direction.getLayoutParams();
        int tempRadius = (int) ((radius * 2) / 5);
        lp.x = (int) (x - tempRadius);
        lp.y = (int) (y - tempRadius);
        lp.width = tempRadius * 2;
        lp.height = tempRadius * 2;
        direction.setLayoutParams(lp);
    }

    private void addKeyMapSettingView() {
        // Skips creation while a settings window already exists, so it is never added twice.
        if (null != mShowKeyMapView) return;
        WindowManager.LayoutParams settingLp = ViewUtils.getLayoutParamsForShowKeyMapView(mContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            settingLp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (null == mShowKeyMapView) {
            mShowKeyMapView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.key_floating, null);
            // Consumes every touch event but acts only on ACTION_UP. removeFloatView also removes
            // this settings window before the manager shows its key map view and the flag is set.
            mShowKeyMapView.findViewById(R.id.setting).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        removeFloatView();
                        mManager.addKeyMapView();
                        startKeyMapView();
                    }
                    return true;
                }
            });
        }
        mWindowManager.addView(mShowKeyMapView, settingLp);
    }

    private void removeKeyMapSettingView() {
        // Skips views that are not attached to a window; clearing the reference lets the next
        // addKeyMapSettingView inflate and add a new one.
        if (null == mShowKeyMapView || !mShowKeyMapView.isAttachedToWindow()) return;
        mWindowManager.removeView(mShowKeyMapView);
        mShowKeyMapView = null;
    }

    public boolean isStartKeyMapView() {
        return mStartKeyMapView;
    }

    /**
     * Called from the settings touch handler right after the overlay closes; endKeyMapView is the
     * only way to clear the flag again.
     */
    public void startKeyMapView() {
        mStartKeyMapView = true;
    }

    public void endKeyMapView() {
        mStartKeyMapView = false;
    }
}
