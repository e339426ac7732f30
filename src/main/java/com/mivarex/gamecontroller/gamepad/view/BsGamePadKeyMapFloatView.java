/*
 * Shows a full-screen overlay that ignores touches and draws where each mapped gamepad button and
 * the direction pad sit, plus a small settings button pinned near the top-right corner.
 * addFloatView inflates the overlay, places every supported key from the BsGamePadMapper map, adds
 * both windows and registers a screen-off receiver. removeFloatView undoes all of this and drops
 * the overlay view, so the next add inflates a fresh one. Touching the settings button closes the
 * overlay, asks the control manager to open the key-map editor and sets a flag that
 * isStartKeyMapView reports until endKeyMapView clears it.
 */
package com.mivarex.gamecontroller.gamepad.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.mivarex.gamecontroller.R;
import com.mivarex.gamecontroller.gamepad.BsGamePadControlManager;
import com.mivarex.gamecontroller.gamepad.BsGamePadMapper;

public class BsGamePadKeyMapFloatView {
    private final boolean DEBUG = true;
    private final String TAG = "BsGamePadKeyMapFloatView";
    private WindowManager mWindowManager;
    private Context mContext;
    /**
     * Settings-button window; it is inflated once and reused across every add and remove.
     */
    private View mShowKeyMapView;
    /**
     * Null before the first add and again after each removal.
     */
    private View mKeyMapFloatView;
    private boolean mIsAdded;
    private String mCurrentAppName;
    private BsGamePadMapper mGameMapper;
    private int mOldLockVirtualKey;
    private BsGamePadControlManager mManager;
    private boolean mStartKeyMapView;
    private int mBattery;
    /**
     * Non-null only while the overlay is shown, between addFloatView and removeFloatView.
     */
    private BroadcastReceiver mReceiver;

    public void setBattery(int battery) {
        // Without an inflated overlay nothing is updated, not even mBattery.
        if(mKeyMapFloatView == null) {
            return;
        }
        mBattery = battery;
        ImageView batteryImageView = mKeyMapFloatView.findViewById(R.id.left_battery);
        // Percent to icon: above 90 gives power_100, 71 to 90 gives power_80, 51 to 70 gives
        // power_60, 21 to 50 gives power_40, and 1 to 20 gives power_20. Zero or a negative value
        // leaves the current icon as it is; for example, 75 shows power_80.
        if(battery > 90) {
            batteryImageView.setImageResource(R.drawable.power_100);
        } else if(battery > 70) {
            batteryImageView.setImageResource(R.drawable.power_80);
        } else if(battery > 50) {
            batteryImageView.setImageResource(R.drawable.power_60);
        } else if(battery > 20) {
            batteryImageView.setImageResource(R.drawable.power_40);
        } else if(battery > 0) {
            batteryImageView.setImageResource(R.drawable.power_20);
        }
    }

    public BsGamePadKeyMapFloatView(Context context, BsGamePadMapper gamePadMapper, BsGamePadControlManager manager) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(android.content.Context.WINDOW_SERVICE);
        mGameMapper = gamePadMapper;
        mManager = manager;
        mIsAdded = false;
        mReceiver = null;
    }

    /**
     * Must be matched by removeFloatView before it is called again, because each call adds the
     * same view objects to the window manager and registers a new receiver.
     */
    public void addFloatView(String currentPkg, int battery) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // NOT_TOUCHABLE lets touches fall through to the app below, and NOT_FOCUSABLE keeps key
        // input going to that app.
        lp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        lp.packageName = mContext.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the overlay extend into a short-edge display cutout, so it covers the same area
            // as a full-screen game.
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        mCurrentAppName = currentPkg;
        if (mKeyMapFloatView == null) {
            LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mKeyMapFloatView = factory.inflate(R.layout.key_map_floating, null);
        }
        // Runs after inflation because setBattery needs the overlay view.
        setBattery(battery);
        // Each key in the map is a button code. Codes 4, 8, 16, 32, 64, 256 and 1024 have views
        // (A, B, X, Y, LT, LB and the direction pad); any other code is only logged.
        for(int i = 0; i < mGameMapper.getGamePadMapper().size(); i++) {
            int buttonAndDirectionPad = mGameMapper.getGamePadMapper().keyAt(i);
            switch (buttonAndDirectionPad) {
                case 4:
                    addButtonAndDirectionPad(buttonAndDirectionPad, mKeyMapFloatView.findViewById(R.id.button_a));
                    break;

                case 8:
                    addButtonAndDirectionPad(buttonAndDirectionPad, mKeyMapFloatView.findViewById(R.id.button_b));
                    break;

                case 16:
                    addButtonAndDirectionPad(buttonAndDirectionPad, mKeyMapFloatView.findViewById(R.id.button_x));
                    break;

                case 32:
                    addButtonAndDirectionPad(buttonAndDirectionPad, mKeyMapFloatView.findViewById(R.id.button_y));
                    break;

                case 64:
                    addButtonAndDirectionPad(buttonAndDirectionPad, mKeyMapFloatView.findViewById(R.id.button_lt));
                    break;

                case 256:
                    addButtonAndDirectionPad(buttonAndDirectionPad, mKeyMapFloatView.findViewById(R.id.button_lb));
                    break;

                case 1024:
                    addButtonAndDirectionPad(buttonAndDirectionPad, mKeyMapFloatView.findViewById(R.id.direction_pad));
                    break;
             default:
                 if(DEBUG) {
                     Log.d(TAG, "NOT support button ["+ buttonAndDirectionPad+ "]");
                 }
                 break;
             }
        }

        mWindowManager.addView(mKeyMapFloatView, lp);
        addKeyMapSettingView();
        mIsAdded = true;
        // Turning the screen off removes both windows and unregisters this receiver.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                removeFloatView();
            }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registered on the application context, the same context removeFloatView uses to
        // unregister it.
        mContext.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    public boolean isAdded() {
        // The flag is tested first, so after a removal, when the view is null, it is never
        // dereferenced.
        return (mIsAdded && mKeyMapFloatView.isAttachedToWindow());
    }

    public void removeFloatView(int buttonAndDirectionPad) {
        if(mKeyMapFloatView == null) {
            return;
        }
        switch (buttonAndDirectionPad) {
            // Code 4 gives a haptic tick and then falls through to the removal; every other code
            // removes without feedback.
            case 4:
                mKeyMapFloatView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            default:
                removeFloatView();
                break;
        }
    }

    public void removeFloatView() {
        // This guard makes repeat calls harmless, for example a screen-off followed by a tap on
        // settings.
        if(mKeyMapFloatView == null || !mIsAdded) {
            return;
        }
        if(mReceiver != null) {
            mContext.getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        mWindowManager.removeView(mKeyMapFloatView);
        // Cleared so the next addFloatView inflates a new overlay.
        mKeyMapFloatView = null;

        // mShowKeyMapView is not cleared, so the same settings view and its touch listener are
        // added again next time.
        removeKeyMapSettingView();
        mIsAdded = false;
    }

    private void addButtonAndDirectionPad(int buttonAndDirectionPad, View view) {
        // The cast requires each key view to sit inside an AbsoluteLayout in the inflated layout.
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) view.getLayoutParams();

        boolean isAddDirection = false;
        BsGamePadMapper.ButtonPadMap buttonPadMap = mGameMapper.getGamePadMapper().get(buttonAndDirectionPad);
        float centerX = buttonPadMap.getCenterX();
        float centerY = buttonPadMap.getCenterY();
        if(mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_0 || mWindowManager.getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
            // portrait
            centerY -= 0;
        } else {
            centerX -= 0;
        }
        // The direction pad is sized from the mapped radius. With centre (300,500) and radius 100
        // it gets x=200, y=400 and a 200x200 box. Other buttons keep their layout size and are
        // centred, so a width of 80 at centreX 300 gives x=260 (the halving is integer division).
        if(buttonAndDirectionPad == 1024) {
            layoutParams.x = (int) (centerX - buttonPadMap.getRadius());
            layoutParams.y = (int) (centerY - buttonPadMap.getRadius());
            layoutParams.width = (int) (buttonPadMap.getRadius() * 2);
            layoutParams.height = (int) (buttonPadMap.getRadius() * 2);
            isAddDirection = true;
        } else {
            layoutParams.x = (int) (centerX - layoutParams.width/2);
            layoutParams.y = (int) (centerY - layoutParams.height/2);
        }

        view.setVisibility(View.VISIBLE);
        view.setLayoutParams(layoutParams);
        // The tag keeps the button code on the view.
        view.setTag(buttonAndDirectionPad);
        // add direction
        if(isAddDirection) {
            // The four ovals sit on the pad's edge midpoints. In the example above, up is at
            // (300,400), down at (300,600), left at (200,500) and right at (400,500).
            int centerIntX = (int)centerX;
            int centerIntY = (int)centerY;
            View directionView = mKeyMapFloatView.findViewById(R.id.direction);
            addDirection(view, directionView, centerIntX, centerIntY, (int)buttonPadMap.getRadius());

            setDirectionPadOval(view, mKeyMapFloatView.findViewById(R.id.direction_up_oval), centerIntX, layoutParams.y);
            setDirectionPadOval(view, mKeyMapFloatView.findViewById(R.id.direction_down_oval), centerIntX, layoutParams.y + layoutParams.height);
            setDirectionPadOval(view, mKeyMapFloatView.findViewById(R.id.direction_left_oval), layoutParams.x, centerIntY);
            setDirectionPadOval(view, mKeyMapFloatView.findViewById(R.id.direction_right_oval), layoutParams.x + layoutParams.width, centerIntY);
        }
    }

    private void addDirection(View view, View directionView, int centerX, int centerY, int radius) {

        // Sizes and centres the inner direction indicator before showing it.
        updateDirection(directionView, centerX, centerY, radius);
        directionView.setVisibility(View.VISIBLE);
    }

    private void setDirectionPadOval(View view, View directionView, int x, int y) {
        AbsoluteLayout.LayoutParams directionLayoutParams = (AbsoluteLayout.LayoutParams)directionView.getLayoutParams();
        // Centres the oval on (x,y) using its own layout size.
        directionLayoutParams.x = x - directionLayoutParams.width/2;
        directionLayoutParams.y = y - directionLayoutParams.height/2;
        directionView.setVisibility(View.VISIBLE);
        // Raised so it draws above the pad view.
        directionView.bringToFront();
        directionView.setLayoutParams(directionLayoutParams);
        // The oval's tag holds the pad view it belongs to.
        directionView.setTag(view);
    }

    private void updateDirection(View directionView, float x, float y, float radius) {
        AbsoluteLayout.LayoutParams directionLayoutParams = (AbsoluteLayout.LayoutParams)directionView.getLayoutParams();
        // The indicator's radius is two fifths of the pad radius. A radius of 100 gives 40, so the
        // indicator is 80x80 at (260,460) for centre (300,500).
        int directionRadius = (int)(radius * 2/5);
        directionLayoutParams.x = (int) (x - directionRadius);
        directionLayoutParams.y = (int) (y - directionRadius);
        directionLayoutParams.width = directionRadius * 2;
        directionLayoutParams.height = directionRadius * 2;
        directionView.setLayoutParams(directionLayoutParams);
    }


    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds non-negative results to the nearest pixel; for
        // example, 3dp at density 1.5 gives 4.5+0.5, which is 5.
        return (int) (dp * scale + 0.5f);
    }

    private void addKeyMapSettingView() {
        WindowManager.LayoutParams floatLayout = new WindowManager.LayoutParams();
        floatLayout.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // NOT_TOUCHABLE is left off here so the settings button can receive taps.
        floatLayout.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With TOP|RIGHT gravity these offsets are measured from the right edge and the top edge:
        // 24dp in from the right and 12dp down.
        floatLayout.x = dp2px(mContext, 24);
        floatLayout.y = dp2px(mContext, 12);
        floatLayout.gravity = Gravity.TOP | Gravity.RIGHT;
        floatLayout.format = PixelFormat.RGBA_8888;
        floatLayout.width= ViewGroup.LayoutParams.WRAP_CONTENT;
        floatLayout.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            floatLayout.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Inflated and given its listener only once; later adds reuse it.
        if(mShowKeyMapView == null) {
            LayoutInflater factory = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mShowKeyMapView = factory.inflate(R.layout.key_floating, null);
            View setting = mShowKeyMapView.findViewById(R.id.setting);
            setting.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Only ACTION_UP acts. Returning true for every event consumes the whole
                        // gesture, so the view keeps receiving events until the finger lifts.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // Both windows are removed first, then the manager opens the editor,
                            // then the flag is set.
                            removeFloatView();
                            mManager.addKeyMapView();
                            startKeyMapView();
                        }
                    return true;
                }
            });
        }
        mWindowManager.addView(mShowKeyMapView, floatLayout);
    }

    private void removeKeyMapSettingView() {
        if(mShowKeyMapView == null) {
            return;
        }
        mWindowManager.removeView(mShowKeyMapView);
    }

    public boolean isStartKeyMapView() {
        return mStartKeyMapView;
    }

    public void startKeyMapView() {
        mStartKeyMapView = true;
    }

    public void endKeyMapView() {
        mStartKeyMapView = false;
    }
}
