/*
 * Shows a full-screen overlay window in which the gamepad key mappings held by BsGamePadMapper
 * appear as views the user can drag: buttons, a direction pad with a knob and four resize handles,
 * and a mouse-tracker area. addKeyMapView or switchtoKeyMapView inflates the layout, places one
 * view per mapped key through addButtonAndDirectionPad, wires the save, reset, close and advanced
 * buttons, adds the window and registers a screen-off receiver. While a drag is in progress,
 * hideRelatedView hides the top controls and sets mIsSetting, and removeView does nothing until
 * the drag ends. Key and joystick events that reach the root view are routed to the matching views
 * to show press feedback and move the knob. Save reads each shown view's center and radius back
 * into the mapper, and rotation changes from the advanced window manager animate the four handles
 * around the pad.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.BsGamePadAdvancedWindowManager;
import com.mivarex.bsperipheral.gamepad.BsGamePadHelpManager;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper;
import com.mivarex.bsperipheral.gamepad.Constant;
import com.mivarex.bsperipheral.utils.LogUtils;
import com.mivarex.bsperipheral.utils.ViewUtils;
import com.mivarex.gamecontroller.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Not a View itself: the inflated layout lives in mKeyMapView, which is null before the first open
 * and again after the window's onClose callback. Most methods check that field before touching
 * views.
 */
public class BsGameControlKeyMapView{

    private final boolean DEBUG = true;
    private final String TAG = "BsGameControlKeyMapView";

    /**
     * Message codes for mHandler. MSG_DIRECTION_RELEASE carries the knob view in msg.obj; the
     * other two carry nothing.
     */
    private static final int MSG_DIRECTION_RELEASE = 0;
    private static final int MSG_LONG_PRESS = 1;
    private static final int MSG_HIDE_TIP = 2;
    /**
     * Delay in milliseconds before a centered stick snaps the knob back. Any non-zero reading
     * inside that window cancels the pending reset, so a brief zero between two moves does not
     * make the knob jump to the middle.
     */
    private static final int DIRECTION_RELEASE_TIMEOUT = 60;

    /**
     * Optional; every call site checks it for null before firing a callback.
     */
    private ActionListener mActionListener;

    private Context mContext;
    private WindowManager mWindowManager;
    private InputManager mInputManager;
    private BsGamePadMapper mGameMapper;

    /**
     * Holds the most recently inflated sensitivity panel, so the panel's save button can remove
     * that same view from the window manager.
     */
    private View mTouchPadSensitivityView;

    /**
     * Kept in a field so the window's onClose callback can cancel a rotation animation that is
     * still running. The end listener of that animation reads mKeyMapView, which onClose sets to
     * null.
     */
    private AnimatorSet mRotationAnimatorSet;

    private BsGameControllKeyMapRelativeLayout mKeyMapView;
    /**
     * The app name picks the reset behaviour, the layout styling and the help page. A null
     * mCurrentDevice means general mode; a non-null value means the view shows one pad, and
     * checkKeyListShow then filters mappings by that pad's product id.
     */
    private String mCurrentAppName;
    private String mCurrentDevice;
    /**
     * At most one screen-off receiver is kept registered: addKeyMapSettingView unregisters any old
     * one before it makes a new one, and removeKeyMapView unregisters it and clears the field.
     */
    private BroadcastReceiver mReceiver;
    /**
     * True between a touch down and the matching up or cancel on a draggable element. removeView
     * returns early while it is set, so the window cannot close in the middle of a drag.
     */
    private boolean mIsSetting;
    private int mOldLockVirtualKey;
    private BsGamePadAdvancedWindowManager mGamePadAdvancedWindowManager;

    /**
     * onOpen follows addKeyMapView, onSwitch follows switchtoKeyMapView, onClose follows
     * removeView, and onClickToAnotherGamePad receives the current device name after the window
     * has been removed by the device-switch label.
     */
    public interface ActionListener {
        void onOpen();
        void onClose();
        void onSwitch();
        void onClickToAnotherGamePad(String deviceName);
    }

    /**
     * Created without a looper argument, so it runs on the looper of the thread that builds this
     * object. All three message kinds change views or start an activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DIRECTION_RELEASE:
                    // A null event makes setDirectionPos put the knob back at the pad center.
                    setDirectionPos((View) msg.obj, null);
                    break;
                case MSG_LONG_PRESS:
                    try {
                        // Starts an activity through an explicit component. If it is not
                        // installed, the ActivityNotFoundException is caught and nothing happens.
                        ComponentName comp = new ComponentName("com.mivarex.screenrecorder",
                                "com.mivarex.screenrecorder.activity.ScreenRecorderAutoRunActivity");
                        Intent intent = new Intent();
                        intent.setComponent(comp);
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    break;
                case MSG_HIDE_TIP:
                    // Checked because this message arrives long after it is posted, and the window
                    // may have closed in between.
                    if (mKeyMapView != null){
                        View tipView = mKeyMapView.findViewById(R.id.vertical_tip);
                        tipView.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Besides getting the system services, the constructor registers with the shared advanced
     * window manager. Switch-key and rotation changes made there then reach
     * updateGameMouseSwitchKey and updateRotation here, and both return early when no window is
     * open.
     */
    public BsGameControlKeyMapView(Context context, BsGamePadMapper gamePadMapper) {
        mContext = context;
        mInputManager = mContext.getSystemService(InputManager.class);
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mGameMapper = gamePadMapper;
        mReceiver = null;
        mGamePadAdvancedWindowManager = BsGamePadAdvancedWindowManager.getInstance(mContext, mGameMapper);
        mGamePadAdvancedWindowManager.setActionListener(new BsGamePadAdvancedWindowManager.ActionListener() {
            @Override
            public void onUpdateSwitchKey(boolean switchOn, BsGamePadMapper.ButtonPad newButtonPad) {
                updateGameMouseSwitchKey(switchOn, newButtonPad);
            }
            @Override
            public void onUpdateRotation(int newRotation) {
                updateRotation(newRotation);
            }
        });
    }

    public void setActionListener(ActionListener aListener){
        mActionListener = aListener;
    }

    /**
     * Shifts a view by (dx, dy) through its absolute layout params. Unless force is set, a move is
     * refused when any edge would leave mKeyMapView, and false is returned with the params
     * unchanged. Example: x 10, width 80, dx -15 gives left -5, so the move is rejected. Handles
     * use force so they keep following the pad even when they hang past the overlay edge.
     */
    private boolean moveKeyMapElement(View view, float dx, float dy, boolean force) {
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        if(!force) {
            int left = (int) (params.x + dx);
            int right = left + params.width;
            int top = (int) (params.y + dy);
            int bottom = top + params.height;
            if(left < 0 || right > mKeyMapView.getWidth()) {
                return false;
            }
            if(top < 0 || bottom > mKeyMapView.getHeight()) {
                return false;
            }
        }
        // Fractional offsets are cut to whole pixels here, and the cut is done separately on each
        // axis.
        params.x = (int) (params.x + dx);
        params.y = (int) (params.y + dy);
        // Every dragged element except the pad, the knob and the rocker is raised to the top.
        // Those three keep their stacking order, so the knob stays drawn over the pad.
        if (view != mKeyMapView.findViewById(R.id.direction_pad) &&
                view != mKeyMapView.findViewById(R.id.direction) && view != mKeyMapView.findViewById(R.id.button_rocker)) {
            view.bringToFront();
        }
        view.setLayoutParams(params);
        return true;
    }
    /**
     * Centers one resize handle on (centerX, centerY), gives it the rotation of the current
     * layout, and stores the pad as its tag. The touch listener then resizes the pad from the
     * finger's distance to the pad center, measured along the axis that handle lies on.
     */
    private void setDirectionPadOval(View view, View directOval, int centerX, int centerY, int rotation) {
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) directOval.getLayoutParams();
        params.x = centerX - params.width / 2;
        params.y = centerY - params.height / 2;
        directOval.setVisibility(View.VISIBLE);
        directOval.setRotation(rotation);
        directOval.bringToFront();
        directOval.setLayoutParams(params);
        directOval.setTag(view);
        directOval.setOnTouchListener(new View.OnTouchListener() {
            // -1 marks "no pad center recorded". ACTION_MOVE records one itself if it arrives
            // without a preceding down.
            int mInitialX = -1;
            int mInitialY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        View view = (View) v.getTag();
                        // The pad center is taken in parent coordinates and compared directly with
                        // the screen coordinates from getRawX/getRawY.
                        mInitialX = view.getLeft() + view.getWidth() / 2;
                        mInitialY = view.getTop() + view.getHeight() / 2;
                        // Hiding the controls also sets mIsSetting, which blocks removeView until
                        // the finger lifts.
                        hideRelatedView(true);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        View view1 = (View) v.getTag();
                        if (mInitialX == -1 || mInitialY == -1) {
                            mInitialX = view1.getLeft() + view1.getWidth() / 2;
                            mInitialY = view1.getTop() + view1.getHeight() / 2;
                        }
                        // With rotation 0 the up and down handles sit on the top and bottom edges,
                        // so vertical distance sets the radius. With any other rotation the left
                        // and right handles sit there instead. Example: pad center y 500, finger
                        // at raw y 700, giving radius 200 and a pad diameter of 400.
                        // updateDirectionViewRadius ignores radii outside 100 to 300.
                        if (v.getRotation() == 0) {
                            if (v == mKeyMapView.findViewById(R.id.direction_up_oval) ||
                                    v == mKeyMapView.findViewById(R.id.direction_down_oval)) {
                                updateDirectionViewRadius(view1, mInitialX, mInitialY, Math.abs(mInitialY - event.getRawY()));
                            } else {
                                updateDirectionViewRadius(view1, mInitialX, mInitialY, Math.abs(mInitialX - event.getRawX()));
                            }
                        } else {
                            if (v == mKeyMapView.findViewById(R.id.direction_left_oval) ||
                                    v == mKeyMapView.findViewById(R.id.direction_right_oval)) {
                                updateDirectionViewRadius(view1, mInitialX, mInitialY, Math.abs(mInitialY - event.getRawY()));
                            } else {
                                updateDirectionViewRadius(view1, mInitialX, mInitialY, Math.abs(mInitialX - event.getRawX()));
                            }
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    // Cancel is handled like up, so the controls return and mIsSetting clears even
                    // when the gesture is taken away.
                    case MotionEvent.ACTION_UP:
                        hideRelatedView(false);
                        mInitialX = -1;
                        mInitialY = -1;
                        break;
                }
                return true;
            }
        });
    }
    /**
     * Re-centers a plain button at its stored position with no rotation. Reset uses it for views
     * that are already shown.
     */
    private void updateButton(View view, float centerX, float centerY) {
        updateDirectionPadOval(view, centerX, centerY, 0);
    }

    /**
     * Moves a view so its center sits on the given point, keeping its layout size. The translation
     * is cleared because the path animation in startOvalAnimation moves handles by animating X and
     * Y, which changes translation. Without clearing it, the handle would be drawn offset from its
     * new layout position.
     */
    private void updateDirectionPadOval(View view, float centerX, float centerY, int rotation) {
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        params.x = (int) (centerX - params.width / 2);
        params.y = (int) (centerY - params.height / 2);
        view.setLayoutParams(params);
        view.setTranslationX(0);
        view.setTranslationY(0);
        view.setRotation(rotation);
        view.setVisibility(View.VISIBLE);
    }
    /**
     * Sizes the knob to a square whose half-side is two fifths of the pad radius, centered on the
     * pad. Example: radius 150 gives newRadius 60, so a 120 px knob at (centerX-60, centerY-60).
     */
    private void updateDirection(View directView, float centerX, float centerY, float radius) {
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) directView.getLayoutParams();
        int newRadius = (int)(2 * radius / 5);
        params.x = (int) (centerX - newRadius);
        params.y = (int) (centerY - newRadius);
        params.width = newRadius * 2;
        params.height = newRadius * 2;
        directView.setLayoutParams(params);
    }
    /**
     * Acts only on the sensitivity button and ignores any other view. The sensitivities are stored
     * as keyed tags on the view, and showSensitivitySettingsView reads them back from there.
     */
    private void updateMouseSensitivityView(View settingView, float centerX, float centerY,
                                          float mouseVerticalSensitivity, float mouseHorizontalSensitivity) {
        if (settingView != mKeyMapView.findViewById(R.id.button_sensitivity_adjust)) {
            return;
        }
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) settingView.getLayoutParams();
        params.x = (int) (centerX - params.width / 2);
        params.y = (int) (centerY - params.height / 2);
        settingView.setLayoutParams(params);
        settingView.setTag(R.id.VIEW_TAG_MOUSE_VERITCAL_SENSITIVITY, mouseVerticalSensitivity);
        settingView.setTag(R.id.VIEW_TAG_MOUSE_HORIZONTAL_SENSITIVITY, mouseHorizontalSensitivity);
    }
    /**
     * Resizes the rocker to a square of side 2*radius centered on the given point, then centers
     * the sensitivity button on the rocker's bottom edge. Example: center (300, 400) and radius 80
     * give x 220, y 320, size 160, with the button centered at (300, 480).
     */
    private void updateMouseTracker(View view, float centerX, float centerY, float radius, float mouseVerticalSensitivity, float mouseHorizontalSensitivity) {
        if (view != mKeyMapView.findViewById(R.id.button_rocker)) {
            return;
        }
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        int newLength = (int)(2 * radius);
        params.x = (int) (centerX - radius);
        params.y = (int) (centerY - radius);
        params.width = newLength;
        params.height = newLength;
        view.setLayoutParams(params);
        updateMouseSensitivityView(mKeyMapView.findViewById(R.id.button_sensitivity_adjust), centerX, centerY + radius, mouseVerticalSensitivity, mouseHorizontalSensitivity);
    }
    /**
     * Resizes the direction pad around a fixed center, resizes the knob to match, and moves the
     * four handles onto the pad's edge midpoints. Example: center (400, 400) and radius 150 give
     * params 250, 250 and size 300, and in rotation 0 the up handle centers at (400, 250).
     */
    private void updateDirectionViewRadius(View view, float centerX, float centerY, float radius) {
        if (view != mKeyMapView.findViewById(R.id.direction_pad)) {
            return;
        }
        // Radii outside 100 to 300 are ignored without any notice. This bounds the pad's diameter
        // to 200 to 600 px, and a handle dragged past either limit simply stops resizing.
        if (radius < 100 || radius > 300) {
            return;
        }
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        int newDiameter = (int)(2 * radius);
        params.x = (int) (centerX - radius);
        params.y = (int) (centerY - radius);
        params.width = newDiameter;
        params.height = newDiameter;
        view.setLayoutParams(params);

        updateDirection(mKeyMapView.findViewById(R.id.direction), centerX, centerY, radius);
        ArrayList<BsGamePadMapper.ButtonPad> buttonPads =
                (ArrayList<BsGamePadMapper.ButtonPad>)view.getTag(R.id.VIEW_TAG_KEYLIST);
        // When the pad has no key list tag, or its mappings belong to another device, the pad and
        // knob are resized but the handles stay where they were.
        if (!checkKeyListShow(buttonPads)) {
            return;
        }
        // Rotation 0 puts up/down ovals on the top/bottom edge midpoints and left/right on the
        // side midpoints. Every non-zero rotation here gets the arrangement
        // addButtonAndDirectionPad uses for 270: right on top, left at bottom, up on the left
        // edge, down on the right edge. Each map lookup is unboxed, so a rotation entry must
        // exist for this product id or the call throws.
        if (mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()) == 0){
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_up_oval), (int) centerX, params.y,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_down_oval), (int) centerX, params.y + params.height,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_left_oval), params.x, (int)centerY,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_right_oval), params.x + params.width, (int)centerY,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
        } else {
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_right_oval), (int) centerX, params.y,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_left_oval), (int) centerX, params.y + params.height,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_up_oval), params.x, (int) centerY,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
            updateDirectionPadOval(mKeyMapView.findViewById(R.id.direction_down_oval), params.x + params.width, (int) centerY,
                    mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()));
        }
    }
    /**
     * Places the knob, passed as view, inside the pad stored as its tag. With no event it
     * recenters the knob on the pad. With a joystick event the axis values scale by dradius, the
     * pad radius minus half the knob width, so the knob never crosses the pad's edge. Example: pad
     * 300 wide, knob 120, so dradius 90, and x axis 0.5 moves the knob center 45 px right.
     */
    private void setDirectionPos(View view, MotionEvent event) {
        View direction = (View) view.getTag();
        int width = direction.getWidth();
        int radius = width / 2;

        int x, y;
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        if (event == null) {
            x = direction.getLeft() + radius;
            y = direction.getTop() + radius;
        } else {
            int dradius = radius - view.getWidth() / 2;

            float moveX = event.getX();
            float moveY = event.getY();

            ArrayList<BsGamePadMapper.ButtonPad> buttonPads =
                    (ArrayList<BsGamePadMapper.ButtonPad>)direction.getTag(R.id.VIEW_TAG_KEYLIST);
            // The lookup needs a key list tag on the pad and a rotation entry for its product id;
            // unboxing a missing entry throws. At 270 the axes are turned a quarter: screen x
            // takes the stick's y and screen y takes the negated stick x.
            if (mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId()) == 270){
                moveX = event.getY();
                moveY = -event.getX();
            }
            x = direction.getLeft() + radius + (int)(dradius * moveX);
            y = direction.getTop() + radius + (int)(dradius * moveY);
        }
        params.x = x - params.width / 2;
        params.y = y - params.height / 2;
        view.setLayoutParams(params);
    }
    /**
     * Sizes and shows the knob and stores the pad as its tag. Joystick motion moves the knob, and
     * touches on the knob are passed to the pad, so grabbing the knob drags the whole pad.
     */
    private void addDirection(View directParent, View direction, int centerX, int centerY,int radius) {
        updateDirection(direction, centerX, centerY, radius);
        direction.setVisibility(View.VISIBLE);
        direction.setTag(directParent);
        direction.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // Only joystick-class sources are handled. Returning false for others lets them
                // pass on to other handlers.
                if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
                    final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_MOVE: {
                            float x = Constant.getCenteredAxis(event, 0, -1);
                            float y = Constant.getCenteredAxis(event, 1 , -1);
                            // Each zero reading queues another delayed reset, and removeMessages
                            // clears all queued resets as soon as a non-zero reading arrives.
                            if (x == 0 && y == 0) {
                                Message msg = mHandler.obtainMessage(MSG_DIRECTION_RELEASE);
                                msg.obj = v;
                                mHandler.sendMessageDelayed(msg, DIRECTION_RELEASE_TIMEOUT);
                            } else {
                                if (mHandler.hasMessages(MSG_DIRECTION_RELEASE)) {
                                    mHandler.removeMessages(MSG_DIRECTION_RELEASE);
                                }
                                setDirectionPos(v, event);
                            }
                            return true;
                        }
                    }
                    // Joystick events other than ACTION_MOVE are also consumed, so they stop here.
                    return true;
                }
                return false;
            }
        });
        direction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View directParent = (View) v.getTag();
                // The pad's own drag listener moves the pad, and it moves the knob and handles
                // along with it.
                directParent.dispatchTouchEvent(event);
                return true;
            }
        });
    }
    /**
     * Used by the drag and resize listeners. While hidden, the panel, close button, device label
     * and switch-key pad are all invisible. On release, the panel and close button always come
     * back. The switch-key pad returns only when a switch key is assigned, shown by a non-null
     * tag, and the device label only in device mode.
     */
    private void hideRelatedView(boolean hide){
        if (hide){
            mKeyMapView.findViewById(R.id.save_reset_pannel).setVisibility(View.INVISIBLE);
            mKeyMapView.findViewById(R.id.close).setVisibility(View.INVISIBLE);
            mKeyMapView.findViewById(R.id.change_to_another_game_pad_view).setVisibility(View.INVISIBLE);
            mKeyMapView.findViewById(R.id.game_mouse_switchkey_pad).setVisibility(View.INVISIBLE);
            mIsSetting = true;
        } else {
            mKeyMapView.findViewById(R.id.save_reset_pannel).setVisibility(View.VISIBLE);
            mKeyMapView.findViewById(R.id.close).setVisibility(View.VISIBLE);
            ImageView switchkey = mKeyMapView.findViewById(R.id.game_mouse_switchkey);
            if(switchkey != null && switchkey.getTag() != null){
                mKeyMapView.findViewById(R.id.game_mouse_switchkey_pad).setVisibility(View.VISIBLE);
            }
            if (mCurrentDevice != null){
                mKeyMapView.findViewById(R.id.change_to_another_game_pad_view).setVisibility(View.VISIBLE);
            }
            mIsSetting = false;
        }
    }
    /**
     * Centers the sensitivity button on (x, y). It stores the tracker as the plain tag and both
     * sensitivities as keyed tags. Lifting a finger on the button, not a tap elsewhere, opens the
     * advanced settings at the right-play area.
     */
    private void addMouseSensitivityView(View mouseTrack, View settingView, int x, int y,
                                         int radius, float mouseVerticalSensitivity, float mouseHorizontalSensitivity) {
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) settingView.getLayoutParams();
        params.x = x - params.width / 2;
        params.y = y - params.height / 2;
        settingView.setVisibility(View.VISIBLE);
        settingView.setLayoutParams(params);
        settingView.setTag(mouseTrack);
        settingView.setTag(R.id.VIEW_TAG_MOUSE_VERITCAL_SENSITIVITY, mouseVerticalSensitivity);
        settingView.setTag(R.id.VIEW_TAG_MOUSE_HORIZONTAL_SENSITIVITY, mouseHorizontalSensitivity);
        settingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP){
                    enterAdvancedSetting(R.id.game_right_play_layout);
                }
                return true;
            }
        });
    }
    /**
     * saveKeyMap skips views that are not shown, and the button replaced by the switch key is made
     * invisible. This writes that hidden button's mapping back separately, so it survives the
     * mapper being cleared on save. The switch-key image's tag holds that button's view id.
     */
    private void saveGameMouseSwitchKey(){
        ImageView switchkey = mKeyMapView.findViewById(R.id.game_mouse_switchkey);
        if(switchkey.getTag() == null){
            return;
        }
        int keyId = (int)switchkey.getTag();
        View view = mKeyMapView.findViewById(keyId);

        int centerX = view.getLeft() + view.getWidth() / 2;
        int centerY = view.getTop() + view.getHeight() / 2;
        ArrayList<BsGamePadMapper.ButtonPad> buttonPads =
                (ArrayList<BsGamePadMapper.ButtonPad>)view.getTag(R.id.VIEW_TAG_KEYLIST);
        if(buttonPads == null){
            return;
        }
        // Only a direction pad or tracker entry gets a radius, half the view's width. Plain
        // buttons are saved with radius 0.
        int radius = 0;
        for (int i = 0; i < buttonPads.size(); i++){
            if (buttonPads.get(i).getKeyCode() == BsGamePadMapper.ButtonPad.DIRECTION_PAD_L ||
                    buttonPads.get(i).getKeyCode() == BsGamePadMapper.ButtonPad.MOUSE_TRACKER){
                radius = view.getWidth() / 2;
            }
        }
        BsGamePadMapper.ButtonPadMapList mapList = new BsGamePadMapper.ButtonPadMapList(
            new ArrayList<>(Arrays.asList(
                new BsGamePadMapper.ButtonPadMap(
                    centerX,
                    centerY,
                    radius,
                    0))), 0);
        mGameMapper.updateGamePadKeyMapper(buttonPads, mapList);
    }
    /**
     * Assigns or clears the physical key that acts as the switch key on the third pad. It reads
     * that pad's rotation (an entry must exist or unboxing throws) and undoes any earlier
     * assignment first. When enabling, it picks the image and the on-screen button to hide, then
     * shows the switch-key pad.
     */
    private void updateGameMouseSwitchKey(boolean isEnabled, BsGamePadMapper.ButtonPad newButton){
        if(mKeyMapView == null){
            return;
        }
        int rotation = mGameMapper.getGameDeviceRotationMapper().get(Constant.BS_GAMEPAD3_PRODUCT_ID);
        ImageView switchkey = mKeyMapView.findViewById(R.id.game_mouse_switchkey);
        // Restores the button hidden by the previous assignment and clears the tag, so only one
        // button is ever hidden by the switch key.
        if(switchkey.getTag() != null){
            int oldTag = (int)switchkey.getTag();
            switchkey.setTag(null);
            View oldview = mKeyMapView.findViewById(oldTag);
            oldview.setVisibility(View.VISIBLE);
        }
        if(!isEnabled){
            mKeyMapView.findViewById(R.id.game_mouse_switchkey_pad).setVisibility(View.INVISIBLE);
            return;
        }

        int keyId = newButton.getKeyCode();
        // At 270 the key code is remapped with the inverse of the remap applied to incoming keys
        // in the button key listener below. Other non-zero rotations skip this step.
        if (rotation == 270.0f) {
            switch (keyId) {
                case KeyEvent.KEYCODE_BUTTON_A:
                    keyId = KeyEvent.KEYCODE_BUTTON_X;
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    keyId = KeyEvent.KEYCODE_BUTTON_A;
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    keyId = KeyEvent.KEYCODE_BUTTON_Y;
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    keyId = KeyEvent.KEYCODE_BUTTON_B;
                    break;
                default:
                    break;
            }
        }
        // The button hidden is the one whose image matches the chosen key. At non-zero rotation,
        // addButtonAndDirectionPad gives button_right_a the X image and button_right_b the A
        // image. Example: rotation 270 and key B become A, so the A image is shown and
        // button_right_b is hidden. Keys not listed keep the defaults, button_right_a with no
        // image change.
        int viewId = R.id.button_right_a;
        switch (keyId) {
            case KeyEvent.KEYCODE_BUTTON_A:
                switchkey.setImageResource(R.drawable.gamepad_right_a);
                if (rotation != 0) {
                    viewId = R.id.button_right_b;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                switchkey.setImageResource(R.drawable.gamepad_right_x);
                if (rotation == 0) {
                    viewId = R.id.button_right_x;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                switchkey.setImageResource(R.drawable.gamepad_right_y);
                if (rotation != 0) {
                    viewId = R.id.button_right_x;
                } else {
                    viewId = R.id.button_right_y;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                switchkey.setImageResource(R.drawable.gamepad_right_b);
                if (rotation != 0) {
                    viewId = R.id.button_right_y;
                } else {
                    viewId = R.id.button_right_b;
                }
                break;
            case KeyEvent.KEYCODE_BUTTON_R1:
                switchkey.setImageResource(R.drawable.gamepad_right_rt);
                viewId = R.id.button_rt;
                break;
            case KeyEvent.KEYCODE_BUTTON_R2:
                switchkey.setImageResource(R.drawable.gamepad_right_rb);
                viewId = R.id.button_rb;
                break;
            default:
                break;
        }

        // Swaps the switch-key image between pressed and released drawables by key code. Keys it
        // does not know return false, so the caller can try other handlers.
        switchkey.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                ImageView imageView = (ImageView) v;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                        imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                R.drawable.gamepad_right_a_feedback : R.drawable.gamepad_right_a);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                R.drawable.gamepad_right_b_feedback : R.drawable.gamepad_right_b);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN  ?
                                R.drawable.gamepad_right_x_feedback : R.drawable.gamepad_right_x);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN  ?
                                R.drawable.gamepad_right_y_feedback : R.drawable.gamepad_right_y);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN  ?
                                R.drawable.gamepad_right_rt_feedback : R.drawable.gamepad_right_rt);
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R2:
                        imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN  ?
                                R.drawable.gamepad_right_rb_feedback : R.drawable.gamepad_right_rb);
                        break;
                    default:
                        return false;
                }

                return true;
            }
        });
        mKeyMapView.findViewById(viewId).setVisibility(View.INVISIBLE);
        // The view id stored here is read back by saveGameMouseSwitchKey, by onSwitchKeyDown and
        // by the next call to this method.
        switchkey.setTag(viewId);
        mKeyMapView.findViewById(R.id.game_mouse_switchkey_pad).setVisibility(View.VISIBLE);
    }
    /**
     * Places one mapped view from the first entry of its map list and tags it with its key list,
     * which save, key routing and the device filter all read back. Pads and trackers are sized
     * from the stored radius, while plain buttons keep their layout size and are only centered.
     * Example: center (200, 300) and radius 120 give x 80, y 180 and a 240 px square. Only the
     * first ButtonPad decides the view's kind.
     */
    private void addButtonAndDirectionPad(View view, final ArrayList<BsGamePadMapper.ButtonPad> buttonPads,
                                          BsGamePadMapper.ButtonPadMapList mapList) {
        AbsoluteLayout.LayoutParams params =
                (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        boolean isDirection = false;
        boolean isMouseTrack = false;
        BsGamePadMapper.ButtonPadMap gamePadMap = mapList.get(0);

        if (buttonPads.get(0).getKeyCode() == BsGamePadMapper.ButtonPad.DIRECTION_PAD_L
                || buttonPads.get(0).getKeyCode() == BsGamePadMapper.ButtonPad.MOUSE_TRACKER) {
            params.x = (int) (gamePadMap.getCenterX() - gamePadMap.getRadius());
            params.y = (int) (gamePadMap.getCenterY() - gamePadMap.getRadius());
            params.width = (int) (2 * gamePadMap.getRadius());
            params.height = (int) (2 * gamePadMap.getRadius());
            if (buttonPads.get(0).getKeyCode() == BsGamePadMapper.ButtonPad.DIRECTION_PAD_L) {
                isDirection = true;
            } else {
                isMouseTrack = true;
            }
        } else {
            params.x = (int) (gamePadMap.getCenterX() - params.width / 2);
            params.y = (int) (gamePadMap.getCenterY() - params.height / 2);
        }

        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(params);
        view.setTag(R.id.VIEW_TAG_KEYLIST, buttonPads);

        if (!isMouseTrack){
            int productId = buttonPads.get(0).getProductId();
            // The rotation map must hold an entry for this product id; unboxing a missing one
            // throws.
            int rotation = mGameMapper.getGameDeviceRotationMapper().get(productId);

            if (isDirection) {
                View direction = mKeyMapView.findViewById(R.id.direction);
                addDirection(view, direction, (int)gamePadMap.getCenterX(), (int)gamePadMap.getCenterY(), (int)gamePadMap.getRadius());
                // Each non-zero rotation places the handles in its own arrangement. A rotation
                // other than 90, 180 or 270 leaves them unplaced and unrotated. The 90 case puts
                // left on top, right at the bottom, down on the left edge and up on the right.
                if (rotation != 0){
                    switch (rotation){
                        case 90 :
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_left_oval), (int)gamePadMap.getCenterX(), params.y, 90);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_right_oval), (int)gamePadMap.getCenterX(), params.y + params.height, 90);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_down_oval), params.x, (int)gamePadMap.getCenterY(), 90);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_up_oval), params.x + params.width, (int)gamePadMap.getCenterY(), 90);
                            break;
                        case 180 :
                            //下-上-右-左
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_down_oval), (int)gamePadMap.getCenterX(), params.y, 180);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_up_oval), (int)gamePadMap.getCenterX(), params.y + params.height, 180);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_right_oval), params.x, (int)gamePadMap.getCenterY(), 180);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_left_oval), params.x + params.width, (int)gamePadMap.getCenterY(), 180);
                            break;
                        case 270 :
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_right_oval), (int)gamePadMap.getCenterX(), params.y, 270);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_left_oval), (int)gamePadMap.getCenterX(), params.y + params.height, 270);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_up_oval), params.x, (int)gamePadMap.getCenterY(), 270);
                            setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_down_oval), params.x + params.width, (int)gamePadMap.getCenterY(), 270);
                            break;
                        default :
                            break;
                    }
                } else {
                    setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_up_oval), (int)gamePadMap.getCenterX(), params.y, 0);
                    setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_down_oval), (int)gamePadMap.getCenterX(), params.y + params.height, 0);
                    setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_left_oval), params.x, (int)gamePadMap.getCenterY(), 0);
                    setDirectionPadOval(view, mKeyMapView.findViewById(R.id.direction_right_oval), params.x + params.width, (int)gamePadMap.getCenterY(), 0);
                }
            } else if(productId == Constant.BS_GAMEPAD3_PRODUCT_ID) {
                ((ImageView)mKeyMapView.findViewById(R.id.button_right_a)).setImageResource(
                        (rotation == 270.0f) ? R.drawable.gamepad_right_x : R.drawable.gamepad_right_a);
                ((ImageView)mKeyMapView.findViewById(R.id.button_right_b)).setImageResource(
                        (rotation == 270.0f) ? R.drawable.gamepad_right_a : R.drawable.gamepad_right_b);
                ((ImageView)mKeyMapView.findViewById(R.id.button_right_x)).setImageResource(
                        (rotation == 270.0f) ? R.drawable.gamepad_right_y : R.drawable.gamepad_right_x);
                ((ImageView)mKeyMapView.findViewById(R.id.button_right_y)).setImageResource(
                        (rotation == 270.0f) ? R.drawable.gamepad_right_b : R.drawable.gamepad_right_y);
            }
        } else {
            // Trackers get the sensitivity button on their bottom edge. It is loaded with the
            // mapper's advanced mouse setting for the tracker's key.
            BsGamePadMapper.AdvancedMouseSetting mouseTrackSetting = mGameMapper.getAdvancedMouseSetting(buttonPads.get(0));
            addMouseSensitivityView(view, mKeyMapView.findViewById(R.id.button_sensitivity_adjust), (int)gamePadMap.getCenterX(), (int)(gamePadMap.getCenterY() + gamePadMap.getRadius()), 0,
                    mouseTrackSetting.getMouseVerticalSensitivity(), mouseTrackSetting.getMouseHorizontalSensitivity());
        }
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The event's source must include both the gamepad and the keyboard bits. An event
                // from a source with only one of them falls through as unhandled.
                if ((event.getSource() & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD))
                        != (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD)) {
                    return false;
                }
                ArrayList<BsGamePadMapper.ButtonPad> buttonPads =
                        (ArrayList<BsGamePadMapper.ButtonPad>)v.getTag(R.id.VIEW_TAG_KEYLIST);
                if (buttonPads == null) {
                    return false;
                }
                int rotation = mGameMapper.getGameDeviceRotationMapper().get(buttonPads.get(0).getProductId());
                // At 270 the incoming key code is remapped before being compared with the mapped
                // key. Example: the device sends X, which becomes A, so only a view mapped to A
                // reacts.
                if (rotation == 270.0f) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            keyCode = KeyEvent.KEYCODE_BUTTON_B;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            keyCode = KeyEvent.KEYCODE_BUTTON_A;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            keyCode = KeyEvent.KEYCODE_BUTTON_X;
                            break;
                        default:
                            break;
                    }
                }
                if (buttonPads.get(0).getKeyCode() != keyCode) {
                    return false;
                }

                InputDevice device = event.getDevice();
                if (device == null) {
                    return false;
                }
                int productId = device.getProductId();
                // A product id of 0 is treated as the first pad. The view reacts only when both
                // the key and the device's product id match its mapping.
                if (productId == 0) {
                    productId = Constant.BS_GAMEPAD1_PRODUCT_ID;
                }
                if (buttonPads.get(0).getProductId() !=  productId) {
                    return false;
                }
                ImageView imageView = (ImageView) v;
                // Chooses pressed or released images by key and product. On the third pad at
                // non-zero rotation the image follows the swap made above: key A shows the X
                // drawable. A key and product pair with no case leaves the image unchanged but
                // still reports the event handled.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_A:
                        switch (productId) {
                            case Constant.BS_GAMEPAD1_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_lt_on : R.drawable.buttom_lt_off);
                                break;
                            case Constant.BS_GAMEPAD2_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_a_on : R.drawable.buttom_a_off);
                                break;
                            case Constant.BS_GAMEPAD3_PRODUCT_ID:
                                if (rotation != 0){
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_x_feedback : R.drawable.gamepad_right_x);
                                } else {
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_a_feedback : R.drawable.gamepad_right_a);
                                }
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_B:
                        switch (productId) {
                            case Constant.BS_GAMEPAD1_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_lb_on : R.drawable.buttom_lb_off);
                                break;
                            case Constant.BS_GAMEPAD2_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_b_on : R.drawable.buttom_b_off);
                                break;
                            case Constant.BS_GAMEPAD3_PRODUCT_ID:
                                if (rotation != 0){
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_a_feedback : R.drawable.gamepad_right_a);
                                } else {
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_b_feedback : R.drawable.gamepad_right_b);
                                }
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_X:
                        switch (productId) {
                            case Constant.BS_GAMEPAD2_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_x_on : R.drawable.buttom_x_off);
                                break;
                            case Constant.BS_GAMEPAD3_PRODUCT_ID:
                                if (rotation != 0){
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_y_feedback : R.drawable.gamepad_right_y);
                                } else {
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_x_feedback : R.drawable.gamepad_right_x);
                                }
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_Y:
                        switch (productId) {
                            case Constant.BS_GAMEPAD2_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_y_on : R.drawable.buttom_y_off);
                                break;
                            case Constant.BS_GAMEPAD3_PRODUCT_ID:
                                if (rotation != 0){
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_b_feedback : R.drawable.gamepad_right_b);
                                } else {
                                    imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                            R.drawable.gamepad_right_y_feedback : R.drawable.gamepad_right_y);
                                }
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L1:
                        switch (productId) {
                            case Constant.BS_GAMEPAD2_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_lt_on : R.drawable.buttom_lt_off);
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_R1:
                        switch (productId) {
                            case Constant.BS_GAMEPAD3_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.gamepad_right_rt_feedback : R.drawable.gamepad_right_rt);
                                break;
                        }
                        break;
                    case KeyEvent.KEYCODE_BUTTON_L2:
                        switch (productId) {
                            case Constant.BS_GAMEPAD2_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.buttom_lb_on : R.drawable.buttom_lb_off);
                                break;
                        }
                        break;

                    case KeyEvent.KEYCODE_BUTTON_R2:
                        switch (productId) {
                            case Constant.BS_GAMEPAD3_PRODUCT_ID:
                                imageView.setImageResource(event.getAction() == KeyEvent.ACTION_DOWN ?
                                        R.drawable.gamepad_right_rb_feedback : R.drawable.gamepad_right_rb);
                                break;
                        }
                        break;
                    default:
                        return false;
                }

                return true;
            }
        });
        // Drag handler. mInitialX/mInitialY hold the grab point inside the view, taken at
        // ACTION_DOWN. Each move shifts the view by how far the finger has drifted from that
        // point. The update at the end of ACTION_MOVE gives back the same grab point, so it
        // stays fixed inside the view.
        // Example: grab at x=40, finger now at x=55, so dx=15 and the view moves 15 px right;
        // after layout the finger is again at x=40 within the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            int mInitialX;
            int mInitialY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Recording the grab point on down is what the move step measures against.
                    // Hiding the controls here also sets mIsSetting for the length of the drag.
                    case MotionEvent.ACTION_DOWN:
                        mInitialX = (int) event.getX();
                        mInitialY = (int) event.getY();
                        hideRelatedView(true);
                        break;

                    // A second finger lifting is treated as the end of the drag as well, which
                    // restores the controls and clears mIsSetting.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        hideRelatedView(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int curX = (int) event.getX();
                        int curY = (int) event.getY();
                        int dx = curX - mInitialX;
                        int dy = curY - mInitialY;
                        // A move that would push the view outside the overlay is refused.
                        // Returning false here skips the grab-point update, so the next move
                        // measures from the same point.
                        if (!moveKeyMapElement(v, dx, dy, false)) {
                            return false;
                        }
                        ArrayList<BsGamePadMapper.ButtonPad> buttonPads =
                                (ArrayList<BsGamePadMapper.ButtonPad>)v.getTag(R.id.VIEW_TAG_KEYLIST);
                        boolean hasDirection = false;
                        boolean hasRocker = false;
                        // The loop stops at the first pad or tracker entry it finds, so at most
                        // one of the two flags is set.
                        for (int i = 0; i < buttonPads.size(); i++) {
                            if (buttonPads.get(i).getKeyCode() == BsGamePadMapper.ButtonPad.DIRECTION_PAD_L) {
                                hasDirection = true;
                                break;
                            }
                            if (buttonPads.get(i).getKeyCode() == BsGamePadMapper.ButtonPad.MOUSE_TRACKER) {
                                hasRocker = true;
                                break;
                            }
                        }
                        // The knob moves without force, so it is held inside the overlay. The
                        // handles move with force so they stay attached to the pad even when they
                        // stick out past the screen edge.
                        if (hasDirection) {
                            moveKeyMapElement(
                                    mKeyMapView.findViewById(R.id.direction),
                                    dx, dy, false);
                            moveKeyMapElement(
                                    mKeyMapView.findViewById(R.id.direction_up_oval),
                                    dx, dy, true);
                            moveKeyMapElement(
                                    mKeyMapView.findViewById(R.id.direction_down_oval),
                                    dx, dy, true);
                            moveKeyMapElement(
                                    mKeyMapView.findViewById(R.id.direction_left_oval),
                                    dx, dy, true);
                            moveKeyMapElement(
                                    mKeyMapView.findViewById(R.id.direction_right_oval),
                                    dx, dy, true);
                        }
                        // The sensitivity button moves without force. If the step would push it
                        // out of bounds, it stays where it was while the rocker moves.
                        if (hasRocker) {
                            moveKeyMapElement(
                                     mKeyMapView.findViewById(R.id.button_sensitivity_adjust),
                                     dx, dy, false);
                        }
                        mInitialX = curX - dx;
                        mInitialY = curY - dy;
                        break;
                }
                return true;
            }
        });
    }
    /**
     * Writes one shown view's current center back into the mapper as a single map entry. Null
     * views, views not in this layout, and hidden views are skipped. Pads and trackers store half
     * their width as radius, and plain buttons store 0. Example: left 100 and width 240 give
     * centerX 220 and radius 120. A shown view must carry a key list tag.
     */
    private void saveKeyMap(View view) {
        if (view == null || !view.isShown()) {
            return;
        }
        int centerX = view.getLeft() + view.getWidth() / 2;
        int centerY = view.getTop() + view.getHeight() / 2;
        ArrayList<BsGamePadMapper.ButtonPad> buttonPads =
                (ArrayList<BsGamePadMapper.ButtonPad>)view.getTag(R.id.VIEW_TAG_KEYLIST);
        int radius = 0;
        for (int i = 0; i < buttonPads.size(); i++){
            if (buttonPads.get(i).getKeyCode() == BsGamePadMapper.ButtonPad.DIRECTION_PAD_L ||
                    buttonPads.get(i).getKeyCode() == BsGamePadMapper.ButtonPad.MOUSE_TRACKER){
                radius = view.getWidth() / 2;
            }
        }
        BsGamePadMapper.ButtonPadMapList mapList = new BsGamePadMapper.ButtonPadMapList(
                new ArrayList<>(Arrays.asList(
                        new BsGamePadMapper.ButtonPadMap(centerX, centerY, radius, 0))), 0);
        mGameMapper.updateGamePadKeyMapper(buttonPads, mapList);
    }
    /**
     * Opens in general mode, with no device filter, and then fires onOpen.
     */
    public void addKeyMapView(String currentAppName) {
        addKeyMapSettingView(currentAppName,null);
        if (mActionListener != null){
            mActionListener.onOpen();
        }
    }

    /**
     * Opens filtered to one device's mappings and then fires onSwitch. If a window is already
     * open, its inflated layout is reused.
     */
    public void switchtoKeyMapView(String currentAppName, String currentDevice){
        addKeyMapSettingView(currentAppName, currentDevice);
        if (mActionListener != null){
            mActionListener.onSwitch();
        }
    }

    /**
     * Decides whether a key list belongs on the current view. A null list is never shown. If the
     * current device name has no product id (-1), every list is shown. Otherwise every entry must
     * carry that product id, and an empty list passes.
     */
    private boolean checkKeyListShow(ArrayList<BsGamePadMapper.ButtonPad> list){
        if(list == null){
            return false;
        }
        int currentDeviceProductId = mGameMapper.getProductIdFromDeviceName(mCurrentDevice);
        if (currentDeviceProductId == -1){
            return true;
        }

        for(int i = 0; i < list.size(); i++){
            if(currentDeviceProductId != list.get(i).getProductId()){
                return false;
            }
        }

        return true;
    }
    /**
     * A null app name returns before any state changes. The layout is picked only when mKeyMapView
     * is null: the pad layout in device mode, the general layout otherwise. A later call with a
     * different device reuses the existing layout until the window closes and onClose clears the
     * field.
     */
    private void addKeyMapSettingView(String currentAppName, String currentDevice) {
        if (currentAppName == null) {
            return;
        }
        WindowManager.LayoutParams layoutParams = ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_GAMEPAD);
        mCurrentAppName = currentAppName;
        mCurrentDevice = currentDevice;

        if (mKeyMapView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (currentDevice != null){
                mKeyMapView = (BsGameControllKeyMapRelativeLayout) inflater.inflate(
                        R.layout.key_mapping_for_pubg_right_gamepad, null);
            } else {
                mKeyMapView = (BsGameControllKeyMapRelativeLayout) inflater.inflate(
                        R.layout.key_mapping_new, null);
            }
            // When the window closes, this drops the root listeners, stops any rotation animation
            // and clears the reference, so the next open inflates a fresh layout.
            mKeyMapView.setWindowActionListener(new BsGameControllKeyMapRelativeLayout.WindowActionListener() {
                @Override
                public void onOpen() {
                }
                @Override
                public void onClose() {
                    mKeyMapView.setOnGenericMotionListener(null);
                    mKeyMapView.setOnKeyListener(null);
                    if(mRotationAnimatorSet != null && mRotationAnimatorSet.isRunning()){
                        mRotationAnimatorSet.cancel();
                    }
                    mKeyMapView = null;
                }
            });
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 500);
        // Places a view for every ButtonPad of every mapping the device filter accepts. The third
        // pad's A, B, X and Y use the right-side view ids, while other products use the plain
        // ones.
        for (int pos = 0; pos < mGameMapper.getGamePadKeyMapper().size(); pos++) {
            ArrayList<BsGamePadMapper.ButtonPad> tempButtonPads =
                    mGameMapper.getGamePadKeyMapper().keyAt(pos);
            BsGamePadMapper.ButtonPadMapList tempMapList =
                    mGameMapper.getGamePadKeyMapper().valueAt(pos);
            if(!checkKeyListShow(tempButtonPads)){
                continue;
            }
            for (int pos2 = 0; pos2 < tempButtonPads.size(); pos2++) {
                int keyCode = tempButtonPads.get(pos2).getKeyCode();
                int productId = tempButtonPads.get(pos2).getProductId();
                View view;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_X:
                        view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                R.id.button_right_x : R.id.button_x));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case KeyEvent.KEYCODE_BUTTON_Y:
                        view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                R.id.button_right_y : R.id.button_y));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case KeyEvent.KEYCODE_BUTTON_A:
                        view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                R.id.button_right_a : R.id.button_a));
                        // The first pad's A and B start with the images that the key listener
                        // swaps for that product.
                        if (productId == Constant.BS_GAMEPAD1_PRODUCT_ID){
                            ((ImageView)view).setImageResource(R.drawable.buttom_lt_off);
                        }
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case KeyEvent.KEYCODE_BUTTON_B:
                        view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                R.id.button_right_b : R.id.button_b));
                        if (productId == Constant.BS_GAMEPAD1_PRODUCT_ID){
                            ((ImageView)view).setImageResource(R.drawable.buttom_lb_off);
                        }
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case KeyEvent.KEYCODE_BUTTON_R2:
                        view = (mKeyMapView.findViewById(R.id.button_rb));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case KeyEvent.KEYCODE_BUTTON_L1:
                        view = (mKeyMapView.findViewById(R.id.button_lt));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case KeyEvent.KEYCODE_BUTTON_R1:
                        view = (mKeyMapView.findViewById(R.id.button_rt));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case KeyEvent.KEYCODE_BUTTON_L2:
                        view = (mKeyMapView.findViewById(R.id.button_lb));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case BsGamePadMapper.ButtonPad.DIRECTION_PAD_L:
                        view = (mKeyMapView.findViewById(R.id.direction_pad));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    case BsGamePadMapper.ButtonPad.MOUSE_TRACKER:
                        view = (mKeyMapView.findViewById(R.id.button_rocker));
                        addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                        break;

                    default:
                        Log.d(TAG, "NOT support button [" + keyCode + "]");
                }
            }
        }

        // Each call first undoes the previous switch-key assignment, so the state left behind is
        // that of the last entry in the mouse setting map.
        for (int i = 0; i < mGameMapper.getGameMouseSettingMapper().size(); i++) {
            BsGamePadMapper.AdvancedMouseSetting advancedMouseSetting =
                    mGameMapper.getGameMouseSettingMapper().valueAt(i);
            updateGameMouseSwitchKey(advancedMouseSetting.getGameMouseEnabled(),
                    advancedMouseSetting.getSwitchKey());
        }

        mKeyMapView.findViewById(R.id.advanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                enterAdvancedSetting(R.id.game_hand_layout);
            }
        });

        // Reset restores the mapper's default layout and applies it to the views. A view not yet
        // shown gets the full setup. A shown view is only repositioned, through the method suited
        // to its kind. Switch keys are then applied again, because a hidden replaced button counts
        // as not shown.
        mKeyMapView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mGameMapper.resetGamePadMapper(BsGamePadMapper.RESET_MAP_SETTING);

                for (int pos = 0; pos < mGameMapper.getGamePadKeyMapper().size(); pos++) {
                    ArrayList<BsGamePadMapper.ButtonPad> tempButtonPads =
                            mGameMapper.getGamePadKeyMapper().keyAt(pos);
                    BsGamePadMapper.ButtonPadMapList tempMapList =
                            mGameMapper.getGamePadKeyMapper().valueAt(pos);
                    if(!checkKeyListShow(tempButtonPads)){
                        continue;
                    }
                    for (int pos2 = 0; pos2 < tempButtonPads.size(); pos2++) {
                        int keyCode = tempButtonPads.get(pos2).getKeyCode();
                        int productId = tempButtonPads.get(pos2).getProductId();
                        View view;
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BUTTON_X:
                                view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                        R.id.button_right_x : R.id.button_x));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case KeyEvent.KEYCODE_BUTTON_Y:
                                view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                        R.id.button_right_y : R.id.button_y));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case KeyEvent.KEYCODE_BUTTON_A:
                                view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                        R.id.button_right_a : R.id.button_a));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case KeyEvent.KEYCODE_BUTTON_B:
                                view = (mKeyMapView.findViewById(productId == Constant.BS_GAMEPAD3_PRODUCT_ID ?
                                        R.id.button_right_b : R.id.button_b));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case KeyEvent.KEYCODE_BUTTON_R2:
                                view = (mKeyMapView.findViewById(R.id.button_rb));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case KeyEvent.KEYCODE_BUTTON_L1:
                                view = (mKeyMapView.findViewById(R.id.button_lt));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case KeyEvent.KEYCODE_BUTTON_R1:
                                view = (mKeyMapView.findViewById(R.id.button_rt));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case KeyEvent.KEYCODE_BUTTON_L2:
                                view = (mKeyMapView.findViewById(R.id.button_lb));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                updateButton(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY());
                                break;

                            case BsGamePadMapper.ButtonPad.DIRECTION_PAD_L:
                                view = (mKeyMapView.findViewById(R.id.direction_pad));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                // The stored radius goes through updateDirectionViewRadius, which
                                // ignores values outside 100 to 300 and leaves the pad as it is.
                                updateDirectionViewRadius(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY(),
                                        tempMapList.get(0).getRadius());
                                break;

                            case BsGamePadMapper.ButtonPad.MOUSE_TRACKER:
                                view = (mKeyMapView.findViewById(R.id.button_rocker));
                                if (!view.isShown()) {
                                    addButtonAndDirectionPad(view, tempButtonPads, tempMapList);
                                    break;
                                }
                                // Besides the new geometry, the tracker's sensitivity button gets
                                // the mapper's stored sensitivities for this key.
                                BsGamePadMapper.AdvancedMouseSetting mouseTrackSetting = mGameMapper.getAdvancedMouseSetting(tempButtonPads.get(pos2));
                                updateMouseTracker(view,
                                        tempMapList.get(0).getCenterX(),
                                        tempMapList.get(0).getCenterY(),
                                        tempMapList.get(0).getRadius(),
                                        mouseTrackSetting.getMouseVerticalSensitivity(),
                                        mouseTrackSetting.getMouseHorizontalSensitivity());
                                break;
                            default:
                                Log.d(TAG, "NOT support button [" + keyCode + "]");
                                break;
                        }
                    }
                }

                for (int i = 0; i < mGameMapper.getGameMouseSettingMapper().size(); i++) {
                    BsGamePadMapper.AdvancedMouseSetting advancedMouseSetting =
                            mGameMapper.getGameMouseSettingMapper().valueAt(i);
                    updateGameMouseSwitchKey(advancedMouseSetting.getGameMouseEnabled(),
                            advancedMouseSetting.getSwitchKey());
                }
            }
        });

        // Save clears every mapping, then writes back each shown view. Ids missing from the
        // inflated layout come back null, and saveKeyMap skips them. The switch-key button is
        // written last because it is hidden. Then the mapper is synced and the window closes.
        mKeyMapView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGameMapper.cleanGamePadKeyMapper();

                saveKeyMap(mKeyMapView.findViewById(R.id.direction_pad));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_a));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_b));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_x));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_y));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_lt));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_lb));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_right_a));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_right_b));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_right_x));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_right_y));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_rt));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_rb));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_rocker));
                saveGameMouseSwitchKey();

                mGameMapper.syncGamePadMapper(BsGamePadMapper.SAVE_MAP_SETTING);

                // For one package name, closing is posted to a later turn of the main loop. Every
                // other app closes straight away.
                if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName)){
                    mKeyMapView.findViewById(R.id.save_reset_pannel).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            removeView();
                        }
                    }, 0);
                }else {
                    removeView();
                }
            }
        });

        mKeyMapView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeView();
            }
        });

        // Joystick movement that reaches the root is passed to the knob, whose own listener
        // handles the delay and the positioning.
        mKeyMapView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent event) {
                if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
                    final int action = event.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_MOVE:
                            View direction = mKeyMapView.findViewById(R.id.direction);
                            direction.dispatchGenericMotionEvent(event);
                            return true;
                    }
                }
                return false;
            }
        });

        // Children other than the absolute screen are offered the event as a possible switch key.
        // Once the absolute screen is reached, the event is sent to every shown child that has a
        // key list, and each child's listener does its own filtering. That branch always returns
        // true, so children after the absolute screen are never checked.
        mKeyMapView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                RelativeLayout parent = (RelativeLayout) v;
                for (int pos = 0; pos < parent.getChildCount(); pos++) {
                    View view = parent.getChildAt(pos);
                    if (view.getId() != R.id.absolute_screen) {
                        if (onSwitchKeyDown(view, event)) {
                            return true;
                        }
                        continue;
                    }
                    AbsoluteLayout absoluteScreen = (AbsoluteLayout) view;
                    for (int pos2 = 0; pos2 < absoluteScreen.getChildCount(); pos2++) {
                        View view2 = absoluteScreen.getChildAt(pos2);
                        if (!view2.isShown()) {
                            continue;
                        }
                        ArrayList<BsGamePadMapper.ButtonPad> buttonPads = (ArrayList<BsGamePadMapper.ButtonPad>)view2.getTag(R.id.VIEW_TAG_KEYLIST);
                        if (buttonPads == null) {
                            continue;
                        }
                        view2.dispatchKeyEvent(event);
                    }
                    return true;
                }
                return false;
            }
        });

        mKeyMapView.findViewById(R.id.game_pad_advanced_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BsGamePadHelpManager.getInstance(mContext).showGamepadhelpView(mCurrentAppName);
            }
        });

        // The root needs focus to receive physical key events through the key listener above.
        mKeyMapView.setFocusable(true);
        mKeyMapView.setFocusableInTouchMode(true);
        mKeyMapView.requestFocus();

        // The window is added only once. Repeated opens, such as a device switch, reuse it and
        // only update its params below.
        if (!mKeyMapView.isAttachedToWindow()){
            mWindowManager.addView(mKeyMapView, layoutParams);
        }

        // Turning the screen off closes the overlay through removeView. A receiver left from an
        // earlier call (a device switch) is unregistered first.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    removeView();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.registerReceiver(mReceiver, filter);

        // Hides the navigation and status bars in immersive-sticky mode, so they come back only
        // briefly when the user swipes from an edge.
        hideVirtualButton();

        // The window must be focusable to receive gamepad keys. On P and later it may also draw
        // into the display-cutout area on short edges. These changes take effect only through
        // updateViewLayout, because the window was added before them.
        layoutParams.flags &= (~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        mWindowManager.updateViewLayout(mKeyMapView, layoutParams);

        updateViewsOfTopLayout(mKeyMapView, "com.tencent.tmgp.pubgmhd".equals(mCurrentAppName));

        showGameMouseTip(mCurrentAppName, mCurrentDevice != null);
        // Cleared here so a drag left unfinished in an earlier session cannot keep removeView
        // blocked.
        mIsSetting = false;
    }
    /**
     * Shows the mouse tip dialog only when the mapper's current device name contains the third
     * pad's name. A null device name shows nothing.
     */
    private void showGameMouseTip(String packageName, boolean isSwitch){
        if(mGameMapper.getCurrentDevice() == null ||
                !mGameMapper.getCurrentDevice().contains(Constant.BS_GAMEPAD3_DEVICENAME)){
            return;
        }
        BsGamePadAdvancedWindowManager.getInstance(mContext, mGameMapper).showGameMouseTipsDialog(packageName, isSwitch);
    }
    /**
     * Lets a physical key press the switch key. It applies only to the shown switch-key pad and to
     * events from the third pad's product id, and only when a switch key is assigned. The expected
     * key comes from the hidden button's id and the rotation. Example: button_right_b at a
     * non-zero rotation expects KEYCODE_BUTTON_A. A match is passed to the switch-key image, whose
     * listener swaps its drawable.
     */
    private boolean onSwitchKeyDown(View view, KeyEvent event){
        if(view == null || view.getId() != R.id.game_mouse_switchkey_pad || !view.isShown()){
            return false;
        }
        InputDevice device = event.getDevice();
        if (device == null) {
            return false;
        }
        int productId = device.getProductId();
        if (productId != Constant.BS_GAMEPAD3_PRODUCT_ID) {
            return false;
        }

        ImageView switchkey = view.findViewById(R.id.game_mouse_switchkey);
        if(switchkey == null || switchkey.getTag() == null){
            return false;
        }
        int rotation = mGameMapper.getGameDeviceRotationMapper().get(Constant.BS_GAMEPAD3_PRODUCT_ID);

        int expectedKeyCode = 0;
        int keyCode = event.getKeyCode();

        // Any other hidden-button id, including one the assignment method could not produce,
        // leaves the event unhandled.
        switch ((int)switchkey.getTag()){
            case R.id.button_right_a:
                expectedKeyCode = (rotation == 0) ? KeyEvent.KEYCODE_BUTTON_A : KeyEvent.KEYCODE_BUTTON_X;
                break;
            case R.id.button_right_b:
                expectedKeyCode = (rotation == 0) ? KeyEvent.KEYCODE_BUTTON_B : KeyEvent.KEYCODE_BUTTON_A;
                break;
            case R.id.button_right_x:
                expectedKeyCode = (rotation == 0) ? KeyEvent.KEYCODE_BUTTON_X : KeyEvent.KEYCODE_BUTTON_Y;
                break;
            case R.id.button_right_y:
                expectedKeyCode = (rotation == 0) ? KeyEvent.KEYCODE_BUTTON_Y : KeyEvent.KEYCODE_BUTTON_B;
                break;
            case R.id.button_rb:
                expectedKeyCode = KeyEvent.KEYCODE_BUTTON_R2;
                break;
            case R.id.button_rt:
                expectedKeyCode = KeyEvent.KEYCODE_BUTTON_R1;
                break;
            default:
                return false;
        }
        if(expectedKeyCode != keyCode){
            return false;
        }
        return switchkey.dispatchKeyEvent(event);

    }
    /**
     * True only when the device is not the first pad and the app is not the one package name. In
     * general mode the test uses contains on the mapper's device name, which must then be
     * non-null; in device mode it uses equals on mCurrentDevice.
     */
    private boolean checkRotationViewCanShow(){
        boolean isLeftPad = (mCurrentDevice == null ?
                mGameMapper.getCurrentDevice().contains(Constant.BS_GAMEPAD1_DEVICENAME) :
                mCurrentDevice.equals(Constant.BS_GAMEPAD1_DEVICENAME));
        isLeftPad = !isLeftPad;
        isLeftPad = isLeftPad & (!mCurrentAppName.equals("com.tencent.tmgp.pubgmhd"));
        return isLeftPad;
    }

    /**
     * Writes the bitmap as a PNG into the app's files directory on a new thread, deleting any file
     * already at that name first. PNG is lossless, so the quality value 90 has no effect.
     */
    private void saveBitmap(final Bitmap bitmap){
        final String filePath = mContext.getFilesDir().getAbsolutePath();
        LogUtils.d(TAG, "filePath = " + filePath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath, Constant.GAMEPAD_RIGHT_KEYMAP_PNG);
                if(file.exists()){
                    file.delete();
                }
                FileOutputStream out = null;
                try{
                    out = new FileOutputStream(file);
                    if(bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)){
                        out.flush();
                        out.close();
                    }
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * One package name in device mode gets the framed button style with 12dp gaps; everything
     * else gets the plain centered panel.
     */
    private void updateViewsOfTopLayout(View keyMapView, boolean isPubgMhd){
        if (keyMapView == null) {
            return;
        }
        ImageButton closeButton = keyMapView.findViewById(R.id.close);
        LinearLayout settingPanel = keyMapView.findViewById(R.id.save_reset_pannel);
        Button advanced = keyMapView.findViewById(R.id.advanced);
        Button resetKeyMap = keyMapView.findViewById(R.id.reset);
        Button saveKeyMap = keyMapView.findViewById(R.id.save);
        // The framed style needs both the specific package and device mode. In general mode even
        // that package gets the plain style.
        if (isPubgMhd && mCurrentDevice != null) {
            closeButton.setBackgroundResource(R.drawable.gamepad_button_close);
            closeButton.setImageResource(R.drawable.gamepad_bs_clear);
            settingPanel.setBackground(null);
            advanced.setText("高级设置");
            resetKeyMap.setText("重置布局");
            saveKeyMap.setText("保存布局");

            advanced.setBackgroundResource(R.drawable.gamepad_buttom_backplane_4);
            resetKeyMap.setBackgroundResource(R.drawable.gamepad_buttom_backplane_4);
            LinearLayout.LayoutParams resetParams = (LinearLayout.LayoutParams)resetKeyMap.getLayoutParams();
            // The 12dp left margins space the reset and save buttons apart. The plain branch sets
            // the save margin back to 0, because the layout is reused across opens.
            resetParams.leftMargin = ViewUtils.dp2px(mContext, 12);
            resetKeyMap.setLayoutParams(resetParams);
            saveKeyMap.setBackgroundResource(R.drawable.gamepad_buttom_backplane_3);
            LinearLayout.LayoutParams saveParams = (LinearLayout.LayoutParams)saveKeyMap.getLayoutParams();
            saveParams.leftMargin = ViewUtils.dp2px(mContext, 12);
            saveKeyMap.setLayoutParams(saveParams);
        } else{
            closeButton.setBackgroundResource(R.drawable.bg_close_and_rotation);
            closeButton.setImageResource(R.drawable.ic_bs_svg_clear);
            settingPanel.setBackgroundResource(R.drawable.game_pad_advanced_keymap_top_btn_bg);
            //change layout at center
            LinearLayout setting_control_layout =
                    keyMapView.findViewById(R.id.setting_control_layout);
            RelativeLayout.LayoutParams controlParams =
                    (RelativeLayout.LayoutParams) setting_control_layout.getLayoutParams();
            // Dropping ALIGN_PARENT_RIGHT lets the centering take effect.
            controlParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            controlParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            setting_control_layout.setLayoutParams(controlParams);
            // A background resource of 0 removes the reset and save backgrounds, matching the
            // plain panel.
            resetKeyMap.setBackgroundResource(0);
            saveKeyMap.setBackgroundResource(0);
            LinearLayout.LayoutParams saveParams = (LinearLayout.LayoutParams)saveKeyMap.getLayoutParams();
            saveParams.leftMargin = 0;
            saveKeyMap.setLayoutParams(saveParams);
        }
        // The device-switch label exists only in device mode. Its text names the other side's
        // entrance, depending on whether the current device is the third pad.
        if (mCurrentDevice == null){
            keyMapView.findViewById(R.id.change_to_another_game_pad_view).setVisibility(View.INVISIBLE);
        } else {
            TextView change_to_another_game_pad_view =
                    keyMapView.findViewById(R.id.change_to_another_game_pad_view);
            change_to_another_game_pad_view.setVisibility(View.VISIBLE);
            change_to_another_game_pad_view.setText(mCurrentDevice.equals(Constant.BS_GAMEPAD3_DEVICENAME) ?
                    R.string.gamepad_entrance_right_pad : R.string.gamepad_entrance_left_pad);
            change_to_another_game_pad_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This removes the window directly instead of through removeView, so the
                    // advanced settings view is not closed and onClose is not fired. Only
                    // onClickToAnotherGamePad reports the change.
                    removeKeyMapView();
                    if (mActionListener != null){
                        mActionListener.onClickToAnotherGamePad(mCurrentDevice);
                    }
                }
            });
        }
    }

    /**
     * Opens a sensitivity panel for a sensitivity button. The view's keyed tags must hold Float
     * values, or the casts fail. One package name gets its own layout, and every other app gets
     * the general one.
     */
    private void showSensitivitySettingsView(View view){
        float verticalSensitivity = (float)view.getTag(R.id.VIEW_TAG_MOUSE_VERITCAL_SENSITIVITY);
        float horizontalSensitivity = (float)view.getTag(R.id.VIEW_TAG_MOUSE_HORIZONTAL_SENSITIVITY);
        mTouchPadSensitivityView = LayoutInflater.from(mContext).
                inflate(R.layout.game_pad_pubg_settings_sensitivity_layout, null);
        if (!"com.tencent.tmgp.pubgmhd".equals(mCurrentAppName)) {
            mTouchPadSensitivityView = LayoutInflater.from(mContext).
                    inflate(R.layout.game_pad_settings_sensitivity_layout, null);
        }

        SeekBar verticalSeekBar =
                mTouchPadSensitivityView.findViewById(R.id.vertical_sensitivity_seekBar);
        // Maps a sensitivity of 0.5 to 4.0 onto slider steps 0 to 100 and clamps anything outside.
        // Example: 2.25 gives (2.25-0.5)*100/3.5 = 50. The starting step is stored as the slider's
        // tag so reset can return to it.
        int progress = (int) (((verticalSensitivity - 0.5) * 100) / 3.5);
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        verticalSeekBar.setProgress(progress);
        verticalSeekBar.setTag(Integer.valueOf(progress));
        verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        SeekBar horizontalSeekBar =
                mTouchPadSensitivityView.findViewById(R.id.horizontal_sensitivity_seekBar);
        progress = (int) (((horizontalSensitivity - 0.5) * 100) / 3.5);
        if (progress < 0) {
            progress = 0;
        } else if (progress > 100) {
            progress = 100;
        }
        horizontalSeekBar.setProgress(progress);
        horizontalSeekBar.setTag(Integer.valueOf(progress));
        horizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        mTouchPadSensitivityView.findViewById(R.id.sensitivity_reset).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reset restores the steps the panel opened with, not any default, and
                        // saves nothing.
                        verticalSeekBar.setProgress(
                                (int)verticalSeekBar.getTag());
                        horizontalSeekBar.setProgress(
                                (int)horizontalSeekBar.getTag());
                    }
                });

        mTouchPadSensitivityView.findViewById(R.id.sensitivity_save).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Converts steps back with the inverse formula: 50*3.5/100+0.5 gives 2.25.
                        // The new values go only to the button's tags, not to the mapper, so they
                        // are saved only through whatever later reads those tags.
                        float verticalSensitivity =
                                (verticalSeekBar.getProgress() * 3.5f / 100 + 0.5f);
                        float horizontalSensitivity =
                                (horizontalSeekBar.getProgress() * 3.5f / 100 + 0.5f);

                        view.setTag(R.id.VIEW_TAG_MOUSE_VERITCAL_SENSITIVITY, verticalSensitivity);
                        view.setTag(R.id.VIEW_TAG_MOUSE_HORIZONTAL_SENSITIVITY, horizontalSensitivity);

                        // The panel is removed only while it is attached; a second tap after
                        // removal does nothing.
                        if(!mTouchPadSensitivityView.isAttachedToWindow()){
                            return;
                        }
                        mWindowManager.removeView(mTouchPadSensitivityView);
                    }
                });

        WindowManager.LayoutParams layoutParams = ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_PUBG_GAMEPAD);
        mWindowManager.addView(mTouchPadSensitivityView, layoutParams);
    }

    private void hideVirtualButton(){
        mKeyMapView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    private void showVerticalTip(){
        SharedPreferences prefs = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE);
        // The shown count starts at -1, so the first showing stores 0. The tip is shown until the
        // count passes 1000000, and the write uses apply, which saves in the background.
        int count = prefs.getInt(Constant.SP_VERTICAL_TIP_COUNT, -1);
        count++;
        if(count > 1000000){
            return;
        }
        View tip_view = mKeyMapView.findViewById(R.id.vertical_tip);
        // For apps other than the one package name, the tip's right margin is a fixed pixel value
        // chosen by orientation, and portrait also gets a different background.
        if (!"com.tencent.tmgp.pubgmhd".equals(mCurrentAppName)){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)tip_view.getLayoutParams();
            if (mContext.getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                params.rightMargin = 1070;
            } else {
                tip_view.setBackgroundResource(R.drawable.vertical_tip_background_2);
                params.rightMargin = 310;
            }
            tip_view.setLayoutParams(params);
        }
        tip_view.setVisibility(View.VISIBLE);
        // The tip hides itself 50 seconds later through MSG_HIDE_TIP, which checks that the window
        // still exists.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_TIP, 50000);
        prefs.edit().putInt(Constant.SP_VERTICAL_TIP_COUNT, count).apply();
    }

    /**
     * Animates one handle along a quarter arc around the pad. The arc's rectangle is the pad's
     * bounds shifted up and left by half the up handle's size, the offset used for every handle,
     * so animating the top-left corner keeps the handle centered on the pad's outline. Arc angles
     * are in degrees from the right-hand point and sweep clockwise for positive values.
     */
    private void startOvalAnimation(View srcView, View ovalView, float startDegree, float rotationDegree,
                                    int duration, AnimatorSet animatorSet){
        Path path = new Path();
        path.arcTo(srcView.getLeft() - mKeyMapView.findViewById(R.id.direction_up_oval).getWidth() / 2,
                srcView.getTop() - mKeyMapView.findViewById(R.id.direction_up_oval).getHeight() / 2,
                srcView.getRight() - mKeyMapView.findViewById(R.id.direction_up_oval).getWidth() / 2,
                srcView.getBottom() - mKeyMapView.findViewById(R.id.direction_up_oval).getHeight() / 2,
                startDegree, rotationDegree, true);
        ObjectAnimator ovalAnimator = ObjectAnimator.ofFloat(ovalView, View.X, View.Y, path);
        ovalAnimator.setDuration(duration);
        // Only the up handle rotates while it travels; the others just move. A rotation of 270 is
        // rewritten as -90, so a +90 sweep ends at 0 instead of 360. Example: from 0 a -90 sweep
        // gives (0-90)%360 = -90.
        if(ovalView.getId() == R.id.direction_up_oval){
            if(ovalView.getRotation() == 270){
                ovalView.setRotation(-90);
            }
            float ovalEndRotation = (ovalView.getRotation() + rotationDegree) % 360;
            ObjectAnimator ovalRotationAnimator =
                    ObjectAnimator.ofFloat(ovalView, View.ROTATION, ovalEndRotation);
            ovalRotationAnimator.setDuration(duration);
            // playTogether and play add to the shared set, so all four handles start together when
            // the caller starts the set.
            animatorSet.playTogether(ovalAnimator, ovalRotationAnimator);

        }else {
            animatorSet.play(ovalAnimator);
        }
    }
    private void enterAdvancedSetting(int areaId){

        mGamePadAdvancedWindowManager
                .showAdvancedSettingsView(mCurrentAppName, areaId, (mCurrentDevice != null));
    }

    /**
     * Animates the four handles to their positions for the new rotation. When the animation ends,
     * the pad is laid out again at its current size, which clears the animation's translation and
     * sets each handle's final rotation. If the pad's radius is outside 100 to 300, that relayout
     * is skipped and the handles stay where the arcs left them.
     */
    private void updateRotation(int newRotation){
        if(mKeyMapView == null){
            return;
        }
        mRotationAnimatorSet = new AnimatorSet();
        mRotationAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                View directionPadView = mKeyMapView.findViewById(R.id.direction_pad);
                int centerX = directionPadView.getLeft() + directionPadView.getWidth()/2;
                int centerY = directionPadView.getTop() + directionPadView.getHeight()/2;
                int directionRadius = directionPadView.getWidth()/2;
                updateDirectionViewRadius(directionPadView, centerX, centerY,
                        directionRadius);
            }
        });
        // Moving to 0, each handle travels a clockwise quarter from its rotated spot. Up goes from
        // 180 (left edge) to 270 (top), left from 90 to 180, down from 0 to 90, and right from 270
        // to 0.
        if(newRotation == 0){
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_up_oval),
                    180, 90, 350, mRotationAnimatorSet);
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_left_oval),
                    90, 90, 350, mRotationAnimatorSet);
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_down_oval),
                    0, 90, 350, mRotationAnimatorSet);
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_right_oval),
                    270, 90, 350, mRotationAnimatorSet);
        } else {
            // Moving to any non-zero rotation, the same paths are run in reverse with a -90 sweep,
            // ending in the rotated arrangement: up on the left edge and right on top.
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_up_oval),
                    270, -90, 350, mRotationAnimatorSet);
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_left_oval),
                    180, -90, 350, mRotationAnimatorSet);
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_down_oval),
                    90, -90, 350, mRotationAnimatorSet);
            startOvalAnimation(
                    mKeyMapView.findViewById(R.id.direction_pad),
                    mKeyMapView.findViewById(R.id.direction_right_oval),
                    0, -90, 350, mRotationAnimatorSet);
        }
        mRotationAnimatorSet.start();
    }

    /**
     * Acts only while the window is attached and the app name has actually changed. It records the
     * new name and runs the reset click handler, which reloads the mapper's layout for that app.
     */
    public void updateView(String aAppName){
        if(mKeyMapView == null || !mKeyMapView.isAttachedToWindow()){
            return;
        }
        if(aAppName == null){
            return;
        }
        if(!aAppName.equals(mCurrentAppName)){
            mCurrentAppName = aAppName;
            mKeyMapView.findViewById(R.id.reset).performClick();
        }
    }

    /**
     * Reports whether mKeyMapView is non-null, not the view's own attach state. The field stays
     * set until the window's onClose callback clears it.
     */
    public boolean isAttachedToWindow(){
        return mKeyMapView != null;
    }
    /**
     * Unregisters the screen-off receiver and removes the window without firing any listener. It
     * does nothing when no window is attached.
     */
    private void removeKeyMapView(){
        if(mKeyMapView == null || !mKeyMapView.isAttachedToWindow()){
            return;
        }
        if(mReceiver != null){
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mWindowManager.removeView(mKeyMapView);
    }
    /**
     * The common close path for the close button, save and screen-off. It does nothing during a
     * drag. Otherwise it closes the advanced settings view, removes the window and then fires
     * onClose.
     */
    public void removeView(){
        if(mIsSetting){
            return;
        }
        mGamePadAdvancedWindowManager.removeAdvancedSettingsView();
        removeKeyMapView();
        if (mActionListener != null){
            mActionListener.onClose();
        }
    }
}
