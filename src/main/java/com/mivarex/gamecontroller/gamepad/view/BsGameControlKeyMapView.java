/*
 * Shows a full-screen overlay window where the on-screen positions of a gamepad's direction pad
 * and buttons, read from a BsGamePadMapper, can be dragged, resized, previewed with live input and
 * saved back. addKeyMapView inflates the layout and places one view per mapper key through
 * addButtonAndDirectionPad. It then wires the reset, save, close, rotation, joystick and key
 * listeners before adding the window, and removeView takes the window down unless a drag is in
 * progress. View tags carry shared state: each placed element holds its mapper key, the knob and
 * the four ovals hold the pad view, and the rotation control holds the current rotation. A Handler
 * runs the delayed knob recentring, tip hiding and activity launch.
 */
package com.mivarex.gamecontroller.gamepad.view;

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
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.gamepad.BsGamePadMapper;
import com.mivarex.gamecontroller.gamepad.Constant;

public class BsGameControlKeyMapView {
    /**
     * Gates only the debug log written for mapper keys that have no matching view.
     */
    private final boolean DEBUG = true;
    private final String TAG = "BsGameControlKeyMapView";

    /**
     * Told when addKeyMapView opens the overlay and when the inflated layout reports that it
     * closed.
     */
    private ActionListener mActionListener;
    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Screen-off receiver created in addKeyMapView; removeView unregisters it from the application
     * context and clears the field.
     */
    private BroadcastReceiver mReceiver;

    private static final int MSG_LONG_PRESS = 1;
    private static final int MSG_HIDE_TIP = 2;

    /**
     * Inflated overlay root, reused across calls; null before the first addKeyMapView and again
     * after the layout's onClose callback, so every method that dereferences it expects the
     * overlay to be open.
     */
    private BsGameControllKeyMapRelativeLayout mKeyMapView;
    private BsGamePadMapper mGameMapper;
    /**
     * Cutout height read once from shared preferences in the constructor, 0 when absent; added to
     * the top margin of the top controls in the 0 and 180 display rotations.
     */
    private int mDisplayCutoutSize;
    /**
     * Most recent rotation animation, kept so the close callback can cancel it.
     */
    private AnimatorSet mRotationAnimatorSet;
    /**
     * True while a finger is dragging an element or an oval; removeView returns at once while it
     * is set, so save, close and screen-off are ignored mid-drag.
     */
    private boolean mIsSetting;
    /**
     * Delayed message that recentres the knob, sent with DIRECTION_RELEASE_TIMEOUT (60 ms) once
     * both stick axes read zero.
     */
    private static final int MSG_DIRECTION_RELEASE = 0;
    private static final int DIRECTION_RELEASE_TIMEOUT = 60;

    public void setActionListener(ActionListener actionListener) {
        mActionListener = actionListener;
    }

    public interface ActionListener {
        public void onOpen();

        public void onClose();
    }

    /**
     * Only stores references and reads the cutout size; no view or window exists until
     * addKeyMapView.
     */
    public BsGameControlKeyMapView(Context context, BsGamePadMapper gameMapper) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mGameMapper = gameMapper;

        getDisplayCutoutSize();
    }

    /**
     * Package passed to the last addKeyMapView or updateView call; updateView compares against it
     * to decide whether to reset the layout.
     */
    private String mCurrentAppName;

    private void getDisplayCutoutSize() {
        SharedPreferences prefs = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE);
        mDisplayCutoutSize = prefs.getInt(Constant.SP_DISPLAY_CUTOUT_HEIGHT, 0);
    }

    /**
     * Shifts a view's absolute position by (x, y) unless the new bounds would leave the overlay,
     * returning false and leaving the view untouched in that case. For example lp.x = 10 with x =
     * -15 gives left = -5 and is rejected. ignoreBoundary skips the check, for views that must
     * follow another view even when they stick out.
     */
    private boolean moveKeyMapElement(View ele, float x, float y, boolean ignoreBoundary) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) ele.getLayoutParams();

        if (!ignoreBoundary) {
            // check boundary of all
            int left = (int) (lp.x + x);
            int right = left + lp.width;
            int top = (int) (lp.y + y);
            int bottom = top + lp.height;

            if (left < 0 || right > mKeyMapView.getWidth()) {
                return false;
            }

            if (top < 0 || bottom > mKeyMapView.getHeight()) {
                return false;
            }
        }

        lp.x = (int) (lp.x + x);
        lp.y = (int) (lp.y + y);
        ele.setLayoutParams(lp);

        return true;
    }

    /**
     * Centres an oval handle on (x, y), shows it rotated, and makes dragging it resize the
     * direction pad stored in its tag. While it is dragged, the other controls are hidden and
     * mIsSetting blocks removal.
     */
    private void setDirectionPadOval(View direction, View oval, int x, int y, int rotate) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) oval.getLayoutParams();
        lp.x = x - lp.width / 2;
        lp.y = y - lp.height / 2;
        oval.setVisibility(View.VISIBLE);
        oval.setRotation(rotate);
        oval.bringToFront();
        oval.setLayoutParams(lp);
        oval.setTag(direction);
        oval.setOnTouchListener(new View.OnTouchListener() {
            // Pad centre cached per gesture; -1 means not yet known.
            int centerX = -1;
            int centerY = -1;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The centre is re-read on each press because the pad may have been
                        // dragged to a new place since the last gesture.
                        View direction = (View) v.getTag();
                        centerX = direction.getLeft() + direction.getWidth() / 2;
                        centerY = direction.getTop() + direction.getHeight() / 2;
                        hideRelatedView(true);
                    }
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // Clearing the centre forces the next gesture to read it again from the
                        // pad's current bounds.
                        hideRelatedView(false);
                        centerX = -1;
                        centerY = -1;
                    }
                        break;

                    case MotionEvent.ACTION_MOVE: {
                        View direction = (View) v.getTag();
                        // A move arriving without a preceding down still gets a centre, taken from
                        // the current pad bounds.
                        if (centerX == -1 || centerY == -1) {
                            centerX = direction.getLeft() + direction.getWidth() / 2;
                            centerY = direction.getTop() + direction.getHeight() / 2;
                        }

                        // The new radius is the distance along the axis on which the dragged oval
                        // sits. At rotation 0 the up and down ovals lie above and below the centre
                        // and use Y; when rotated, left and right take those places. For example a
                        // centre Y of 500 and a raw Y of 320 give radius 180, a 360-pixel pad.
                        if (mGameMapper.getGamePadRotation() == 0) {
                            if (v == mKeyMapView.findViewById(R.id.direction_up_oval) || v == mKeyMapView.findViewById(R.id.direction_down_oval)) {
                                updateDirectionViewRadius(direction, centerX, centerY, Math.abs(centerY - event.getRawY()));
                            } else {
                                updateDirectionViewRadius(direction, centerX, centerY, Math.abs(centerX - event.getRawX()));
                            }
                        } else {
                            if (v == mKeyMapView.findViewById(R.id.direction_left_oval) || v == mKeyMapView.findViewById(R.id.direction_right_oval)) {
                                updateDirectionViewRadius(direction, centerX, centerY, Math.abs(centerY - event.getRawY()));
                            } else {
                                updateDirectionViewRadius(direction, centerX, centerY, Math.abs(centerX - event.getRawX()));
                            }
                        }
                    }
                        break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Buttons reuse the oval placement with rotation 0, which centres them on the given point and
     * clears any leftover translation.
     */
    private void updateButton(View view, float centerX, float centerY) {
        updateDirectionPadOval(view, centerX, centerY, 0);
    }

    /**
     * Centres a view on (centerX, centerY) through its layout params. Zeroing translation is
     * needed because the rotation animation moves ovals through View.X and View.Y, which set
     * translation, so without it the view would stay offset from its layout position.
     */
    private void updateDirectionPadOval(View oval, float centerX, float centerY, int rotate) {
        AbsoluteLayout.LayoutParams elementLp = (AbsoluteLayout.LayoutParams) oval.getLayoutParams();
        elementLp.x = (int) (centerX - elementLp.width / 2);
        elementLp.y = (int) (centerY - elementLp.height / 2);
        oval.setLayoutParams(elementLp);
        oval.setTranslationX(0);
        oval.setTranslationY(0);
        oval.setRotation(rotate);
    }

    /**
     * Sizes the stick knob to a square of side 4·radius/5 centred on the pad centre. For radius
     * 150, width is 60, so the knob is 120 by 120 with its top-left at (centerX - 60, centerY -
     * 60).
     */
    private void updateDirection(View view, float centerX, float centerY, float radius) {
        AbsoluteLayout.LayoutParams directionLp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
        int width = (int) (2.0f * radius / 5.0f);
        directionLp.x = (int) (centerX - width);
        directionLp.y = (int) (centerY - width);
        directionLp.height = width * 2;
        directionLp.width = width * 2;
        view.setLayoutParams(directionLp);
    }

    /**
     * Re-lays the direction pad as a square of side 2·radius around the given centre, then resizes
     * the knob and moves the four ovals to the midpoints of the pad's edges. Called by oval drags,
     * reset and the end of the rotation animation.
     */
    private void updateDirectionViewRadius(View directionRange, float centerX, float centerY, float radius) {
        // Any view other than the direction pad is ignored, so oval drags only ever resize the
        // pad.
        if (directionRange != mKeyMapView.findViewById(R.id.direction_pad)) {
            return;
        }

        // Radii outside 100 to 300 are ignored rather than clamped, so the pad keeps its previous
        // size. For example radius 320 leaves the pad, knob and ovals where they were.
        if (radius < 100) {
            return;
        }

        if (radius > 300) {
            return;
        }

        AbsoluteLayout.LayoutParams directionRangeLp = (AbsoluteLayout.LayoutParams) directionRange.getLayoutParams();
        directionRangeLp.x = (int) (centerX - radius);
        directionRangeLp.y = (int) (centerY - radius);
        directionRangeLp.height = (int) (radius * 2);
        directionRangeLp.width = (int) (radius * 2);
        directionRange.setLayoutParams(directionRangeLp);

        View direction = mKeyMapView.findViewById(R.id.direction);
        updateDirection(direction, centerX, centerY, radius);

        // Each oval gets the mapper rotation as its view rotation, and updateDirectionPadOval also
        // clears any animation translation left on it.
        if (mGameMapper.getGamePadRotation() == 0) {
            View direction_up_oval = mKeyMapView.findViewById(R.id.direction_up_oval);
            updateDirectionPadOval(direction_up_oval, (int) centerX, directionRangeLp.y, mGameMapper.getGamePadRotation());

            View direction_down_oval = mKeyMapView.findViewById(R.id.direction_down_oval);
            updateDirectionPadOval(direction_down_oval, (int) centerX, directionRangeLp.y + directionRangeLp.height, mGameMapper.getGamePadRotation());

            View direction_left_oval = mKeyMapView.findViewById(R.id.direction_left_oval);
            updateDirectionPadOval(direction_left_oval, directionRangeLp.x, (int) centerY, mGameMapper.getGamePadRotation());

            View direction_right_oval = mKeyMapView.findViewById(R.id.direction_right_oval);
            updateDirectionPadOval(direction_right_oval, directionRangeLp.x + directionRangeLp.width, (int) centerY, mGameMapper.getGamePadRotation());
        } else {
            View direction_right_oval = mKeyMapView.findViewById(R.id.direction_right_oval);
            updateDirectionPadOval(direction_right_oval, (int) centerX, directionRangeLp.y, mGameMapper.getGamePadRotation());

            View direction_left_oval = mKeyMapView.findViewById(R.id.direction_left_oval);
            updateDirectionPadOval(direction_left_oval, (int) centerX, directionRangeLp.y + directionRangeLp.height, mGameMapper.getGamePadRotation());

            View direction_up_oval = mKeyMapView.findViewById(R.id.direction_up_oval);
            updateDirectionPadOval(direction_up_oval, directionRangeLp.x, (int) centerY, mGameMapper.getGamePadRotation());

            View direction_down_oval = mKeyMapView.findViewById(R.id.direction_down_oval);
            updateDirectionPadOval(direction_down_oval, directionRangeLp.x + directionRangeLp.width, (int) centerY, mGameMapper.getGamePadRotation());
        }
    }


    /**
     * Created with the no-argument Handler constructor, so messages run on the looper of the
     * thread that built this object.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DIRECTION_RELEASE: {
                    View direction = (View) msg.obj;
                    // A null event makes setDirectionPos put the knob back at the pad centre.
                    setDirectionPos(direction, null);
                }
                break;
                case MSG_LONG_PRESS: {
                    try {
                        // Starts one explicit activity component; if it is not installed, the
                        // ActivityNotFoundException is caught and nothing happens.
                        ComponentName componentName = new ComponentName("com.mivarex.screenrecorder",
                                "com.mivarex.screenrecorder.activity.ScreenRecorderAutoRunActivity");
                        Intent intent = new Intent();
                        intent.setComponent(componentName);
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                break;
                case MSG_HIDE_TIP: {
                    // The tip is hidden 5 seconds after being shown, by which time the overlay may
                    // already be closed and the field null.
                    if (mKeyMapView != null) {
                        mKeyMapView.findViewById(R.id.vertical_tip).setVisibility(View.INVISIBLE);
                    }
                }
                break;
                default: {

                }
            }
        }
    };

    /**
     * Positions the stick knob inside the pad stored in its tag. A null event centres it;
     * otherwise the event's X and Y values (as read from the event) are scaled by the travel
     * offset and added to the pad centre.
     */
    private void setDirectionPos(View direction, MotionEvent event) {
        View directionRange = (View) direction.getTag();
        int x;
        int y;
        int radius = directionRange.getWidth() / 2;
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) direction.getLayoutParams();

        if (event == null) {
            x = directionRange.getLeft() + radius;
            y = directionRange.getTop() + radius;
        } else {
            float tmpX = event.getX();
            float tmpY = event.getY();

            // Travel is the pad radius minus half the knob width, so a value of 1.0 brings the
            // knob's edge to the pad's edge. For a 300-wide pad and a 120-wide knob the offset is
            // 90, and X = 0.5 moves the knob 45 pixels right.
            int offset = radius - direction.getWidth() / 2;
            // At rotation 270 the values are turned a quarter turn: (x, y) becomes (y, -x). For
            // example a reading of x = 1, y = 0 moves the knob up by the full offset instead of
            // right.
            if (mGameMapper.getGamePadRotation() == 270f) {
                float t = tmpX;
                tmpX = tmpY;
                tmpY = -t;
            }

            x = directionRange.getLeft() + radius + (int) (tmpX * offset);
            y = directionRange.getTop() + radius + (int) (tmpY * offset);
        }

        lp.x = x - lp.width / 2;
        lp.y = y - lp.height / 2;
        direction.setLayoutParams(lp);
    }

    /**
     * Sizes and shows the knob, links it to its pad through the tag, and lets joystick motion
     * drive it while touches on it go to the pad.
     */
    private void addDirection(View directionRange, View direction, int centeredX, int centeredY, int radius) {
        updateDirection(direction, centeredX, centeredY, radius);
        direction.setVisibility(View.VISIBLE);
        direction.setTag(directionRange);
        direction.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                int source = event.getSource();
                // Only joystick-class events are handled, and only while the linked pad carries
                // key 1024; anything else returns false so the event passes on.
                if (((source & InputDevice.SOURCE_CLASS_JOYSTICK) != InputDevice.SOURCE_CLASS_JOYSTICK)
                        || ((Integer) ((View) v.getTag()).getTag() != 1024)) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float x = Constant.getCenteredAxis(event, MotionEvent.AXIS_X, -1);
                    float y = Constant.getCenteredAxis(event, MotionEvent.AXIS_Y, -1);
                    // Both axes at zero schedules recentring after 60 ms, and any non-zero reading
                    // first removes pending recentring messages, so the knob snaps back only when
                    // the stick stays at rest.
                    if (x == 0.0f && y == 0.0f) {
                        Message msg = mHandler.obtainMessage(MSG_DIRECTION_RELEASE);
                        msg.obj = v;
                        mHandler.sendMessageDelayed(msg, DIRECTION_RELEASE_TIMEOUT);
                    } else {
                        if (mHandler.hasMessages(MSG_DIRECTION_RELEASE)) {
                            mHandler.removeMessages(MSG_DIRECTION_RELEASE);
                        }

                        setDirectionPos(v, event);
                    }
                }

                return true;
            }
        });

        direction.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches on the knob are forwarded to the pad, so pressing the knob drags the
                // whole pad.
                View view = (View) v.getTag();
                view.dispatchTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * Hides the rotation control, the save/reset panel and the close button while an element is
     * dragged, and sets mIsSetting so removeView waits until the drag ends.
     */
    private void hideRelatedView(boolean hide) {
        if (hide) {
            mKeyMapView.findViewById(R.id.rotation).setVisibility(View.INVISIBLE);
            mKeyMapView.findViewById(R.id.save_reset_pannel).setVisibility(View.INVISIBLE);
            mKeyMapView.findViewById(R.id.close).setVisibility(View.INVISIBLE);
            mIsSetting = true;
        } else {
            // Only a rotation control that addRotationView set up (it has a tag) comes back.
            if (mKeyMapView.findViewById(R.id.rotation).getTag() != null) {
                mKeyMapView.findViewById(R.id.rotation).setVisibility(View.VISIBLE);
            }
            mKeyMapView.findViewById(R.id.save_reset_pannel).setVisibility(View.VISIBLE);
            mKeyMapView.findViewById(R.id.close).setVisibility(View.VISIBLE);
            mIsSetting = false;
        }
    }

    /**
     * Places one mapper entry on the overlay and makes it draggable. Key 1024 is the direction
     * pad, sized by its stored radius and given a knob and four ovals; every other key keeps its
     * layout size and is centred on the stored point.
     */
    private void addButtonAndDirectionPad(int key, View element) {
        boolean hasRadius = false;
        float centerX;
        float centerY;
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) element.getLayoutParams();
        // Keys are taken from the same mapper with keyAt, so an entry exists for each one passed
        // in.
        BsGamePadMapper.ButtonPadMap map = mGameMapper.getGamePadMapper().get(key);
        centerX = map.getCenterX();
        centerY = map.getCenterY();
        if (mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0
                || mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
            centerY -= 0;
        } else {
            centerX -= 0;
        }
        // For example centre (400, 600) with radius 150 gives a 300 by 300 pad whose top-left is
        // (250, 450).
        if (key == 1024) {
            hasRadius = true;
            lp.x = (int) (centerX - map.getRadius());
            lp.y = (int) (centerY - map.getRadius());

            lp.width = (int) (2 * map.getRadius());
            lp.height = (int) (2 * map.getRadius());
        } else {
            lp.x = (int) (centerX - lp.width / 2);
            lp.y = (int) (centerY - lp.height / 2);
        }
        element.setVisibility(View.VISIBLE);
        element.setLayoutParams(lp);
        // The key is stored as an Integer tag; the drag listener, the knob's motion filter and
        // saveKeyMap all read it back from here.
        element.setTag(key);

        if (hasRadius) {
            View direction = mKeyMapView.findViewById(R.id.direction);
            addDirection(element, direction, (int) centerX, (int) centerY, (int) map.getRadius());

            // Oval placement by rotation: each case puts a different oval on the top, bottom, left
            // and right edge midpoints and turns all four by the same angle, matching the 0 and
            // 270 layouts of updateDirectionViewRadius.
            switch (mGameMapper.getGamePadRotation()) {
                case 0: {
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_up_oval), (int) centerX, lp.y, 0);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_down_oval), (int) centerX, lp.y + lp.height, 0);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_left_oval), lp.x, (int) centerY, 0);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_right_oval), lp.x + lp.width, (int) centerY, 0);
                }
                break;

                case 90:
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_left_oval), (int) centerX, lp.y, 90);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_right_oval), (int) centerX, lp.y + lp.height, 90);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_down_oval), lp.x, (int) centerY, 90);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_up_oval), lp.x + lp.width, (int) centerY, 90);
                    break;

                case 180:
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_down_oval), (int) centerX, lp.y, 180);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_up_oval), (int) centerX, lp.y + lp.height, 180);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_right_oval), lp.x, (int) centerY, 180);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_left_oval), lp.x + lp.width, (int) centerY, 180);
                    break;

                case 270:
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_right_oval), (int) centerX, lp.y, 270);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_left_oval), (int) centerX, lp.y + lp.height, 270);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_up_oval), lp.x, (int) centerY, 270);
                    setDirectionPadOval(element, mKeyMapView.findViewById(R.id.direction_down_oval), lp.x + lp.width, (int) centerY, 270);
                    break;

                // For any other rotation value the ovals are not placed or shown.
                default:
                    break;
            }
        }

        element.setOnTouchListener(new View.OnTouchListener() {
            // Grab point inside the view, in the view's own coordinates.
            int startX, startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        startX = (int) event.getX();
                        startY = (int) event.getY();
                        hideRelatedView(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    // A second finger lifting, or the system cancelling the drag, also restores
                    // the hidden controls and clears mIsSetting.
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        hideRelatedView(false);
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        int newX = (int) event.getX();
                        int newY = (int) event.getY();

                        int offsetX = newX - startX;
                        int offsetY = newY - startY;

                        // If the element would leave the overlay, this move step is dropped and
                        // the linked knob and ovals are not moved either, so they stay aligned
                        // with the pad.
                        if (!moveKeyMapElement(v, offsetX, offsetY, false)) {
                            return false;
                        }

                        // Moving the pad carries the knob and ovals by the same offset. Ovals skip
                        // the boundary check because they sit on the pad's edges and can stick out
                        // past the overlay while the pad itself still fits.
                        if ((int) v.getTag() == 1024) {
                            moveKeyMapElement(mKeyMapView.findViewById(R.id.direction), offsetX, offsetY, false);
                            moveKeyMapElement(mKeyMapView.findViewById(R.id.direction_up_oval), offsetX, offsetY, true);
                            moveKeyMapElement(mKeyMapView.findViewById(R.id.direction_down_oval), offsetX, offsetY, true);
                            moveKeyMapElement(mKeyMapView.findViewById(R.id.direction_left_oval), offsetX, offsetY, true);
                            moveKeyMapElement(mKeyMapView.findViewById(R.id.direction_right_oval), offsetX, offsetY, true);
                        }

                        // This equals the old start point. Once the view has moved by the offset,
                        // the finger is back at the grab point in view coordinates. For example
                        // grabbing at x = 40 and moving to 55 shifts the view 15 pixels, and the
                        // next event reads about 40 again.
                        startX = newX - offsetX;
                        startY = newY - offsetY;
                    }
                    break;

                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Writes one element's current centre, and for the pad its radius, back to the mapper under
     * the key held in its tag. Views that are null or not shown are skipped, so keys without a
     * placed view are left unchanged.
     */
    private void saveKeyMap(View element) {
        if (element == null || !element.isShown()) {
            return;
        }

        int centerX;
        int centerY;
        int radius = 0;

        // The centre comes from the laid-out bounds. For example left 250 and width 300 give
        // centerX 400.
        centerX = element.getLeft() + element.getWidth() / 2;
        centerY = element.getTop() + element.getHeight() / 2;

        if (mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0
                || mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
            centerY += 0;
        } else {
            centerX += 0;
        }

        // Only the pad has a radius: half its width. Buttons send 0.
        if ((int) element.getTag() == 1024) {
            radius = element.getWidth() / 2;
        }

        mGameMapper.updateGamePadMapper((int) element.getTag(), centerX, centerY, radius);
    }

    /**
     * Pushes a top-anchored control down by the cutout height when the display is in the 0 or 180
     * rotation; other rotations leave the margin unchanged.
     */
    private void adjustRelatedViewForDisplayCutout(View view) {
        if (view == null) {
            return;
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0
                || mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
            lp.topMargin += mDisplayCutoutSize;
        }
        view.setLayoutParams(lp);
    }

    /**
     * Builds and shows the overlay for a package; a null package does nothing. The order is:
     * notify the listener, reuse or inflate the layout, place the mapped elements, attach button,
     * joystick and key listeners, add the window, then make it focusable and register the
     * screen-off receiver.
     */
    public void addKeyMapView(String pkgName) {
        if (pkgName == null) {
            return;
        }

        // A full-screen translucent overlay window that starts out not focusable and receives
        // split touches and outside-touch notifications.
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, PixelFormat.TRANSLUCENT);
        lp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        lp.packageName = mContext.getPackageName();

        if (mActionListener != null) {
            // The outer listener hears onOpen before any view is inflated or added.
            mActionListener.onOpen();
        }

        mCurrentAppName = pkgName;

        // The layout is inflated only when no previous one is held; onClose clears the field so
        // the next call builds a fresh one.
        if (mKeyMapView == null) {
            mKeyMapView = (BsGameControllKeyMapRelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.key_mapping, null);

            mKeyMapView.setActionListener(new ActionListener() {
                @Override
                public void onOpen() {

                }

                @Override
                public void onClose() {
                    // Detaches the joystick and key listeners so no more input reaches the closed
                    // layout.
                    mKeyMapView.setOnGenericMotionListener(null);
                    mKeyMapView.setOnKeyListener(null);

                    // Cancel must run before the field is cleared, because cancelling an
                    // AnimatorSet calls onAnimationEnd, which reads mKeyMapView.
                    if (mRotationAnimatorSet != null && mRotationAnimatorSet.isRunning()) {
                        mRotationAnimatorSet.cancel();
                    }

                    mKeyMapView = null;

                    if (mActionListener != null) {
                        mActionListener.onClose();
                    }
                }
            });
        }

        // Only these three controls get the cutout offset.
        adjustRelatedViewForDisplayCutout(mKeyMapView.findViewById(R.id.close));
        adjustRelatedViewForDisplayCutout(mKeyMapView.findViewById(R.id.save_reset_pannel));
        adjustRelatedViewForDisplayCutout(mKeyMapView.findViewById(R.id.rotation));
        View element;

        // Maps each mapper key to its view: 1024 pad, 4 button A, 8 button B, 16 X, 32 Y, 64 LT
        // and 256 LB. Other keys are only logged and get no view.
        for (int i = 0; i < mGameMapper.getGamePadMapper().size(); i++) {
            int key = mGameMapper.getGamePadMapper().keyAt(i);

            switch (key) {
                case 1024: {
                    element = mKeyMapView.findViewById(R.id.direction_pad);
                    addButtonAndDirectionPad(key, element);
                }
                break;

                case 4: {
                    element = mKeyMapView.findViewById(R.id.button_a);
                    // On the BS_GAMEPAD1_DEVICE_NAME device the A and B views show the trigger
                    // artwork instead of letter artwork.
                    if (mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                        ((ImageView) element).setImageResource(R.drawable.buttom_lt_off);
                    }
                    addButtonAndDirectionPad(key, element);
                }
                break;

                case 8: {
                    element = mKeyMapView.findViewById(R.id.button_b);
                    if (mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                        ((ImageView) element).setImageResource(R.drawable.buttom_lb_off);
                    }
                    addButtonAndDirectionPad(key, element);
                }
                break;

                case 16: {
                    element = mKeyMapView.findViewById(R.id.button_x);
                    addButtonAndDirectionPad(key, element);
                }
                break;

                case 32: {
                    element = mKeyMapView.findViewById(R.id.button_y);
                    addButtonAndDirectionPad(key, element);
                }
                break;

                case 64: {
                    element = mKeyMapView.findViewById(R.id.button_lt);
                    addButtonAndDirectionPad(key, element);
                }
                break;

                case 256: {
                    element = mKeyMapView.findViewById(R.id.button_lb);
                    addButtonAndDirectionPad(key, element);
                }
                break;

                default:
                    if (DEBUG) {
                        Log.d(TAG, "NOT support button [" + key + "]");
                    }
                    break;
            }
        }

        // Reset asks the mapper to reset, then moves every mapped view to the centre it now
        // reports, without saving. updateView also triggers it by a simulated click.
        mKeyMapView.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View element;
                float centerX;
                float centerY;
                mGameMapper.resetGamePadMapper();

                for (int i = 0; i < mGameMapper.getGamePadMapper().size(); i++) {
                    int key = mGameMapper.getGamePadMapper().keyAt(i);
                    BsGamePadMapper.ButtonPadMap buttonPadMap = mGameMapper.getGamePadMapper().get(key);
                    centerX = buttonPadMap.getCenterX();
                    centerY = buttonPadMap.getCenterY();
                    if (mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0
                            || mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
                        centerY -= 0;
                    } else {
                        centerX -= 0;
                    }
                    switch (key) {
                        case 1024: {
                            element = mKeyMapView.findViewById(R.id.direction_pad);
                            // The pad goes through updateDirectionViewRadius, so a stored radius
                            // outside 100 to 300 leaves the pad at its current size and place.
                            updateDirectionViewRadius(element, centerX, centerY, buttonPadMap.getRadius());
                        }
                        break;

                        case 4: {
                            element = mKeyMapView.findViewById(R.id.button_a);
                            updateButton(element, centerX, centerY);
                        }
                        break;

                        case 8: {
                            element = mKeyMapView.findViewById(R.id.button_b);
                            updateButton(element, centerX, centerY);
                        }
                        break;

                        case 16: {
                            element = mKeyMapView.findViewById(R.id.button_x);
                            updateButton(element, centerX, centerY);
                        }
                        break;

                        case 32: {
                            element = mKeyMapView.findViewById(R.id.button_y);
                            updateButton(element, centerX, centerY);
                        }
                        break;

                        case 64: {
                            element = mKeyMapView.findViewById(R.id.button_lt);
                            updateButton(element, centerX, centerY);
                        }
                        break;

                        case 256: {
                            element = mKeyMapView.findViewById(R.id.button_lb);
                            updateButton(element, centerX, centerY);
                        }
                        break;

                        default:
                            if (DEBUG) {
                                Log.d(TAG, "NOT support button [" + key + "]");
                            }
                            break;
                    }

                }

                // The rotation control is set up again so its icon and tag match the mapper's
                // rotation after the reset.
                if (!mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                    addRotationView();
                }
            }
        });

        // Saves every known element in turn, syncs the mapper, then closes the overlay.
        mKeyMapView.findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveKeyMap(mKeyMapView.findViewById(R.id.direction_pad));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_a));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_b));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_x));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_y));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_lt));
                saveKeyMap(mKeyMapView.findViewById(R.id.button_lb));

                mGameMapper.syncGamePadMapper();

                // removeView does nothing if a drag is still in progress.
                removeView();
            }
        });

        mKeyMapView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView();
            }
        });

        // The rotation control is set up only for devices other than BS_GAMEPAD1_DEVICE_NAME.
        if (!mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
            addRotationView();
        }
        // Joystick moves that reach the root are handed to the knob, whose own listener applies
        // its key-1024 check and repositions it.
        mKeyMapView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                int source = event.getSource();
                if (((source & InputDevice.SOURCE_CLASS_JOYSTICK) != InputDevice.SOURCE_CLASS_JOYSTICK)) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    View direction = mKeyMapView.findViewById(R.id.direction);
                    direction.dispatchGenericMotionEvent(event);
                    return true;
                }

                return false;
            }
        });

        // Previews button presses by swapping each button's pressed and released images; handled
        // keys return true, and any other key returns false.
        mKeyMapView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int source = event.getSource();
                // Both the gamepad and keyboard source bits must be present, otherwise the event
                // is passed on.
                if ((source & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD))
                        != (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD)) {
                    return false;
                }

                // In the 270 layout the physical buttons are remapped so that the view lit matches
                // the turned grip: A lights B, B lights Y, X lights A and Y lights X.
                if (mGameMapper.getGamePadRotation() == 270f) {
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

                ImageView button;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BUTTON_A: {
                        button = mKeyMapView.findViewById(R.id.button_a);
                        // Any action other than ACTION_DOWN, such as ACTION_UP, shows the released
                        // image.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                                button.setImageResource(R.drawable.buttom_lt_on);
                            } else {
                                button.setImageResource(R.drawable.buttom_a_on);
                            }
                        } else {
                            if (mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                                button.setImageResource(R.drawable.buttom_lt_off);
                            } else {
                                button.setImageResource(R.drawable.buttom_a_off);
                            }
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_BUTTON_B: {
                        button = mKeyMapView.findViewById(R.id.button_b);
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                                button.setImageResource(R.drawable.buttom_lb_on);
                            } else {
                                button.setImageResource(R.drawable.buttom_b_on);
                            }
                        } else {
                            if (mGameMapper.getCurrentDevice().equals(Constant.BS_GAMEPAD1_DEVICE_NAME)) {
                                button.setImageResource(R.drawable.buttom_lb_off);
                            } else {
                                button.setImageResource(R.drawable.buttom_b_off);
                            }
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_BUTTON_X: {
                        button = mKeyMapView.findViewById(R.id.button_x);
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            button.setImageResource(R.drawable.buttom_x_on);
                        } else {
                            button.setImageResource(R.drawable.buttom_x_off);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_BUTTON_Y: {
                        button = mKeyMapView.findViewById(R.id.button_y);
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            button.setImageResource(R.drawable.buttom_y_on);
                        } else {
                            button.setImageResource(R.drawable.buttom_y_off);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_BUTTON_L1: {
                        button = mKeyMapView.findViewById(R.id.button_lt);
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            button.setImageResource(R.drawable.buttom_lt_on);
                        } else {
                            button.setImageResource(R.drawable.buttom_lt_off);
                        }
                        return true;
                    }
                    case KeyEvent.KEYCODE_BUTTON_L2: {
                        button = mKeyMapView.findViewById(R.id.button_lb);
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            button.setImageResource(R.drawable.buttom_lb_on);
                        } else {
                            button.setImageResource(R.drawable.buttom_lb_off);
                        }
                        return true;
                    }
                    default:
                        break;
                }

                return false;
            }
        });
        // The root takes focus so that its OnKeyListener receives gamepad key events.
        mKeyMapView.setFocusable(true);
        mKeyMapView.setFocusableInTouchMode(true);
        mKeyMapView.requestFocus();
        mWindowManager.addView(mKeyMapView, lp);
        mKeyMapView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // After the window is added it is updated without FLAG_NOT_FOCUSABLE, so it can take key
        // input, and on Android P and later it may extend into the short-edge cutout area.
        lp.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        mWindowManager.updateViewLayout(mKeyMapView, lp);

        // Turning the screen off closes the overlay through removeView, which also unregisters
        // this receiver.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context ctx, Intent intent) {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    removeView();
                }
            }

        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mContext.getApplicationContext().registerReceiver(mReceiver, filter);
        // Starts the session with no drag in progress, so save, close and screen-off can remove
        // the window.
        mIsSetting = false;
    }

    /**
     * Unlike the flags set in addKeyMapView, this leaves out the layout flags, so content is not
     * laid out behind the hidden bars.
     */
    private void hideVirtualButton() {
        mKeyMapView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows the vertical-grip tip for 5 seconds on at most three switches to the vertical layout.
     * The stored count starts at -1 when absent, so the first show stores 0, and the tip stops
     * once the next count would be 3.
     */
    private void showVerticalTip() {
        SharedPreferences prefs = mContext.getSharedPreferences(Constant.SP_GAME_PAD, Context.MODE_PRIVATE);

        int count = prefs.getInt(Constant.SP_VERTICAL_TIP_COUNT, -1) + 1;
        if (count > 2) {
            return;
        }

        mKeyMapView.findViewById(R.id.vertical_tip).setVisibility(View.VISIBLE);
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_TIP, 5000);
        prefs.edit().putInt(Constant.SP_VERTICAL_TIP_COUNT, count).apply();
    }

    private void startOvalAnimation(View direction, View oval, float startDegree, float rotationDegree, int duration, AnimatorSet set) {
        Path path = new Path();
        // The arc's rectangle is the pad's bounds shifted by half the up oval's size. The animator
        // sets View.X and View.Y, which are the oval's top-left corner, so this shift makes the
        // oval's centre move along the pad's edge.
        path.arcTo(direction.getLeft() - mKeyMapView.findViewById(R.id.direction_up_oval).getWidth() / 2,
                direction.getTop() - mKeyMapView.findViewById(R.id.direction_up_oval).getHeight() / 2,
                direction.getRight() - mKeyMapView.findViewById(R.id.direction_up_oval).getWidth() / 2,
                direction.getBottom() - mKeyMapView.findViewById(R.id.direction_up_oval).getHeight() / 2,
                startDegree, rotationDegree, true);
        // Path angles run clockwise from the positive X axis in screen coordinates, so 0 is the
        // right edge, 90 the bottom, 180 the left and 270 the top.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(oval, View.X, View.Y, path).setDuration(duration);
        // Only the up oval turns during the animation. A rotation of 270 is first written as -90
        // so that turning +90 ends at 0 through a quarter turn instead of spinning three quarters
        // backwards. The other ovals take their final rotation from updateDirectionViewRadius when
        // the animation ends.
        if (oval.getId() == R.id.direction_up_oval) {
            if (oval.getRotation() == 270f) {
                oval.setRotation(-90f);
            }
            float targetRotation = (oval.getRotation() + rotationDegree) % 360f;
            ObjectAnimator animator = ObjectAnimator.ofFloat(oval, View.ROTATION, targetRotation).setDuration(duration);
            set.playTogether(objectAnimator, animator);
        } else {
            set.play(objectAnimator);
        }
    }

    /**
     * Shows the rotation control with the icon for the mapper's current rotation, stores that
     * rotation in its tag, and makes a click toggle between 0 and 270 with an animation of the
     * ovals around the pad.
     */
    private void addRotationView() {
        int rotation = mGameMapper.getGamePadRotation();
        ImageView rotate = mKeyMapView.findViewById(R.id.rotation);
        rotate.setVisibility(View.VISIBLE);
        if (rotation == 0) {
            rotate.setBackgroundResource(R.drawable.bg_close_and_rotation);
            rotate.setImageResource(R.drawable.ic_bs_svg_vertical_grip);
        } else {
            rotate.setBackgroundResource(R.drawable.bg_vertical_rotation);
            rotate.setImageResource(R.drawable.ic_bs_svg_horizontal_grip);
        }
        rotate.setTag(Integer.valueOf(rotation));
        mKeyMapView.findViewById(R.id.rotation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tag of 0 switches to 270; any other value switches back to 0.
                int tag = ((Integer) v.getTag()).intValue();

                int rotation = 0;
                if (tag == 0) {
                    rotation = 270;
                    showVerticalTip();
                } else {
                    // Going back to horizontal hides a tip that is still showing at once, by
                    // replacing its pending hide message with an immediate one.
                    if (mHandler.hasMessages(MSG_HIDE_TIP)) {
                        mHandler.removeMessages(MSG_HIDE_TIP);
                        mHandler.sendEmptyMessage(MSG_HIDE_TIP);
                    }
                }

                v.setTag(rotation);
                // The mapper is updated before the animation starts, so the joystick and key
                // remapping use the new rotation straight away.
                mGameMapper.setGamePadRotation(rotation);

                mRotationAnimatorSet = new AnimatorSet();
                mRotationAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The control is disabled for the animation's duration, so a second click
                        // cannot start an overlapping set.
                        mKeyMapView.findViewById(R.id.rotation).setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ImageView rotate = mKeyMapView.findViewById(R.id.rotation);
                        if (((Integer) rotate.getTag()) == 0) {
                            rotate.setBackgroundResource(R.drawable.bg_close_and_rotation);
                            rotate.setImageResource(R.drawable.ic_bs_svg_vertical_grip);
                        } else {
                            rotate.setBackgroundResource(R.drawable.bg_vertical_rotation);
                            rotate.setImageResource(R.drawable.ic_bs_svg_horizontal_grip);
                        }
                        rotate.setEnabled(true);
                        // At the end, the pad is re-laid from its current bounds, which snaps the
                        // ovals to their layout positions with the new rotation and zero
                        // translation.
                        View direction = mKeyMapView.findViewById(R.id.direction_pad);
                        int x = direction.getLeft() + direction.getWidth() / 2;
                        int y = direction.getTop() + direction.getHeight() / 2;
                        int radius = direction.getWidth() / 2;
                        updateDirectionViewRadius(direction, x, y, radius);
                    }
                });

                // Each oval sweeps a quarter circle from its current edge to its new one. Going to
                // 0, the up oval travels from the left edge (180) to the top (270); going to 270,
                // it travels from the top (270) back to the left (180).
                if (rotation == 0) {
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_up_oval), 180f, 90f, 350, mRotationAnimatorSet);
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_left_oval), 90f, 90f, 350, mRotationAnimatorSet);
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_down_oval), 0f, 90f, 350, mRotationAnimatorSet);
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_right_oval), 270f, 90f, 350, mRotationAnimatorSet);
                } else {
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_up_oval), 270f, -90f, 350, mRotationAnimatorSet);
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_left_oval), 180f, -90f, 350, mRotationAnimatorSet);
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_down_oval), 90f, -90f, 350, mRotationAnimatorSet);
                    startOvalAnimation(mKeyMapView.findViewById(R.id.direction_pad), mKeyMapView.findViewById(R.id.direction_right_oval), 0f, -90f, 350, mRotationAnimatorSet);
                }
                mRotationAnimatorSet.start();
            }
        });
    }

    /**
     * Called when the target package may have changed; if the overlay is shown and the package
     * differs from the stored one, the layout is reset to the mapper's positions through the reset
     * button's handler.
     */
    public void updateView(String pkgName) {
        if (mKeyMapView == null || !mKeyMapView.isAttachedToWindow()) {
            return;
        }

        if (pkgName == null) {
            return;
        }

        if (!pkgName.equals(mCurrentAppName)) {
            mCurrentAppName = pkgName;
            mKeyMapView.findViewById(R.id.reset).performClick();
        }
        return;
    }

    /**
     * False when no layout exists or the layout has not been added to the window.
     */
    public boolean isAttachedToWindow() {
        if (mKeyMapView == null) {
            return false;
        }

        return mKeyMapView.isAttachedToWindow();
    }

    /**
     * Removes the overlay window and unregisters the screen-off receiver. Does nothing while a
     * drag is in progress or when the overlay is not attached.
     */
    public void removeView() {
        if (mIsSetting) {
            return;
        }

        if (mKeyMapView == null || !mKeyMapView.isAttachedToWindow()) {
            return;
        }

        if (mReceiver != null) {
            // the receiver was registered on the application context
            mContext.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // The view is removed from the window manager, but mKeyMapView is left as it is; the field
        // is cleared only in the layout's onClose callback.
        mWindowManager.removeView(mKeyMapView);
    }
}
