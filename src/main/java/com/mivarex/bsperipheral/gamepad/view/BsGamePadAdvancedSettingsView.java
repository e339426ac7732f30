/*
 * Shows an advanced game pad settings panel with a left column of three tab items and a right area
 * that holds one settings sub-view at a time. Clicks on a tab or on the close image all go through
 * setTabId. setTabId highlights the chosen tab, hides the sub-view shown before, inflates the
 * chosen sub-view into the right area on first use and refreshes it from the shared
 * AdvancedSettingItem. Each sub-view reports changes through a listener field here, which forwards
 * them to the single outer OnGamePadAdvancedSettingsListener or drops them when none is set. The
 * app name and theme flag must be set before setAdvancedSettingItem, since that call builds the
 * tabs and shows the first panel.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.BsGamePadAdvancedWindowManager;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper;
import com.mivarex.gamecontroller.R;

import java.util.ArrayList;
import java.util.List;

public class BsGamePadAdvancedSettingsView extends LinearLayout
        implements View.OnClickListener {
    private static final String TAG = "GamePadAdvancedSetting";
    private View mRootView;
    private ImageView mCloseImgView;
    private ViewGroup mRightLayout;
    private View mItemGameMouseView;
    private View mItemRotationView;
    private View mItemTouchPadView;
    /**
     * Tab items in the order initView adds them (mouse, rotation, touch pad); updateLeftView walks
     * this list to restyle them, and each call to initView appends the three items again.
     */
    private List<View> mLeftViews = new ArrayList<>();

    /**
     * Sub-view currently visible in the right area, or null before the first tab is shown; it is
     * hidden before another is made visible, so only one shows at a time.
     */
    private View mCurrentShowView;
    /**
     * The three sub-views stay null until their tab is first chosen, then are inflated once and
     * reused, so the layout picked at that moment stays for the life of this view.
     */
    private BsGamePadAdvancedGameMouseSettingsView mGameMouseSettingsView;
    private BsGamePadAdvancedRotationSettingsView mRotationSettingsView;
    private BsGamePadAdvancedTouchPadSettingsView mTouchPadSettingsView;
    private Context mContext;
    /**
     * Shared settings model: sub-views read from it on each tab switch, and the rotation tab may
     * set its rotationItem to null.
     */
    private BsGamePadAdvancedWindowManager.AdvancedSettingItem mAdvancedSettingItem;

    /**
     * Compared with one hard-coded package name to hide the rotation tab and force rotation off;
     * together with mUsePubgTheme it also picks the alternate layouts and highlight color.
     */
    private String mCurrentAppName = null;
    private boolean mUsePubgTheme;

    /**
     * Only stores the context; children are looked up later, when setAdvancedSettingItem runs
     * initView.
     */
    public BsGamePadAdvancedSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Stores the model and builds the tabs; a null argument throws at the first log line. If
     * setCurrentAppName or setUsePubgTheme is called after this, initView and the first panel have
     * already used the old values.
     */
    public void setAdvancedSettingItem(BsGamePadAdvancedWindowManager.AdvancedSettingItem advancedSettingItem) {
        mAdvancedSettingItem = advancedSettingItem;
        Log.d(TAG, "mAdvancedSettingItem.rotationItem = " + advancedSettingItem.rotationItem);
        Log.d(TAG, "mAdvancedSettingItem.touchPadItem = " + advancedSettingItem.touchPadItem);
        Log.d(TAG, "mAdvancedSettingItem.mouseItem = " + advancedSettingItem.mouseItem);
        initView();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Looks up the tab items, routes their clicks and the close image's click to this view, then
     * opens the rotation tab.
     */
    public void initView() {
        mRootView = findViewById(R.id.root_view);
        mCloseImgView = findViewById(R.id.advanced_settings_close_img);
        mCloseImgView.setOnClickListener(this);
        mItemGameMouseView = findViewById(R.id.game_hand_layout);
        mItemGameMouseView.setVisibility(View.VISIBLE);
        mLeftViews.add(mItemGameMouseView);
        mItemGameMouseView.setOnClickListener(this);
        mItemRotationView = findViewById(R.id.game_left_play_layout);
        // The rotation item is hidden only for the hard-coded package, but it is still added to
        // mLeftViews so its styling stays in step with the others.
        if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName)) {
            mItemRotationView.setVisibility(View.GONE);
        } else {
            mItemRotationView.setVisibility(View.VISIBLE);
        }
        mLeftViews.add(mItemRotationView);
        mItemRotationView.setOnClickListener(this);
        mItemTouchPadView = findViewById(R.id.game_right_play_layout);
        mItemTouchPadView.setVisibility(View.VISIBLE);
        mLeftViews.add(mItemTouchPadView);
        mItemTouchPadView.setOnClickListener(this);
        // This call styles the tabs against the previous mCurrentTabId (0 on the first run, so no
        // tab matches and all get the plain style); the setTabId call below restyles them with the
        // rotation tab highlighted.
        updateLeftView();
        mCurrentTabId = R.id.game_left_play_layout;
        // mRightLayout must be found before setTabId runs, because setTabId inflates sub-views
        // into it.
        mRightLayout = findViewById(R.id.right_layout);
        setTabId(mCurrentTabId);
    }

    /**
     * Rotates the whole panel; initView must have run first, otherwise mRootView is still null.
     */
    public void setRootViewRotation(float rotation) {
        mRootView.setRotation(rotation);
    }

    public void setCurrentAppName(String currentAppName) {
        mCurrentAppName = currentAppName;
    }

    public void setUsePubgTheme(boolean isUse) {
        mUsePubgTheme = isUse;
    }

    /**
     * Id of the selected tab item. It is also set to the close image id when that image is
     * clicked, after which no tab matches in updateLeftView.
     */
    private int mCurrentTabId = 0;

    /**
     * Selects a tab by view id. Each tab case restyles the tabs, hides the visible sub-view and
     * inflates its own sub-view on first use, using the alternate layout when the app name matches
     * and mUsePubgTheme is set. It then refreshes that sub-view from mAdvancedSettingItem and
     * records it as mCurrentShowView. An id matching no case changes only mCurrentTabId.
     */
    public void setTabId(int tabId) {
        mCurrentTabId = tabId;
        switch (mCurrentTabId) {

            case R.id.game_hand_layout: {
                updateLeftView();
                if(mCurrentShowView != null){
                    mCurrentShowView.setVisibility(View.GONE);
                }
                if (mGameMouseSettingsView == null) {
                    if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName) && mUsePubgTheme) {
                        mGameMouseSettingsView = (BsGamePadAdvancedGameMouseSettingsView) LayoutInflater.from(mContext)
                                .inflate(R.layout.game_pad_settings_advanceds_hand_layout_for_pubg, mRightLayout, false);
                    }else {
                        mGameMouseSettingsView = (BsGamePadAdvancedGameMouseSettingsView) LayoutInflater.from(mContext)
                                .inflate(R.layout.game_pad_settings_advanceds_hand_layout, mRightLayout, false);
                    }
                    mRightLayout.addView(mGameMouseSettingsView);
                    mGameMouseSettingsView.setOnGameMouseSettingsListener(onGameMouseSettingsListener);
                }
                // Rotation defaults to 0 when there is no rotationItem; otherwise the mouse panel
                // is laid out with the saved rotation.
                int rotation = 0;
                if(mAdvancedSettingItem.rotationItem != null) {
                    rotation = mAdvancedSettingItem.rotationItem.rotation;
                }
                mGameMouseSettingsView.updateView(mAdvancedSettingItem.mouseItem, rotation);
                mGameMouseSettingsView.setVisibility(View.VISIBLE);
                mCurrentShowView = mGameMouseSettingsView;
                break;
            }

            case R.id.game_left_play_layout: {
                updateLeftView();
                if(mCurrentShowView != null){
                    mCurrentShowView.setVisibility(View.GONE);
                }
                if (mRotationSettingsView == null) {
                    if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName) && mUsePubgTheme) {
                        mRotationSettingsView = (BsGamePadAdvancedRotationSettingsView) LayoutInflater.from(mContext)
                                .inflate(R.layout.game_pad_settings_advanced_left_play_layout_for_pubg, mRightLayout, false);
                    }else {
                        mRotationSettingsView = (BsGamePadAdvancedRotationSettingsView) LayoutInflater.from(mContext)
                                .inflate(R.layout.game_pad_settings_advanced_left_play_layout, mRightLayout, false);
                    }
                    mRightLayout.addView(mRotationSettingsView);
                    mRotationSettingsView.setOnRotationSettingsListener(onLeftPlaySettingsListener);
                }
                // For the hard-coded package the shared rotationItem is cleared, so the rotation
                // panel receives null and later visits to the mouse tab use rotation 0.
                if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName)) {
                    if(mAdvancedSettingItem.rotationItem != null) {
                        mAdvancedSettingItem.rotationItem = null;
                    }
                }
                mRotationSettingsView.updateView(mAdvancedSettingItem.rotationItem);
                mRotationSettingsView.setVisibility(View.VISIBLE);
                mCurrentShowView = mRotationSettingsView;
                break;
            }

            case R.id.game_right_play_layout: {
                updateLeftView();
                if(mCurrentShowView != null){
                    mCurrentShowView.setVisibility(View.GONE);
                }
                if (mTouchPadSettingsView == null) {
                    if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName) && mUsePubgTheme) {
                        mTouchPadSettingsView = (BsGamePadAdvancedTouchPadSettingsView) LayoutInflater.from(mContext)
                                .inflate(R.layout.game_pad_settings_advanced_right_play_layout_for_pubg,
                                        mRightLayout, false);
                    }else {
                        mTouchPadSettingsView = (BsGamePadAdvancedTouchPadSettingsView) LayoutInflater.from(mContext)
                                .inflate(R.layout.game_pad_settings_advanced_right_play_layout, mRightLayout, false);
                    }
                    mRightLayout.addView(mTouchPadSettingsView);
                    mTouchPadSettingsView.setOnTouchPadSettingsListener(onRightPlaySettingsListener);
                }
                mTouchPadSettingsView.updateView(mAdvancedSettingItem.touchPadItem);
                mTouchPadSettingsView.setVisibility(VISIBLE);
                mCurrentShowView = mTouchPadSettingsView;
                break;
            }

            // Close leaves the right area as it is and only notifies the outer listener, if one is
            // set.
            case R.id.advanced_settings_close_img: {
                if(onGamePadAdvancedSettingsListener != null){
                    onGamePadAdvancedSettingsListener.closeAdvancedSettingsView();
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tab items and the close image share this handler; their view ids are the keys of the
        // switch in setTabId.
        setTabId(v.getId());
    }

    /**
     * Gives the item whose id equals mCurrentTabId the hover background and a highlight color,
     * using the themed variant when the app name and mUsePubgTheme both match. Every other item is
     * reset to the plain color with no background. Each item must contain an item_text child.
     */
    private void updateLeftView() {
        for (int i = 0; i < mLeftViews.size(); i++) {
            View view = mLeftViews.get(i);
            TextView textView = view.findViewById(R.id.item_text);
            if (mCurrentTabId == view.getId()) {
                view.setBackground(mContext.getResources().getDrawable(R.drawable.menu_hover));
                if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName) && mUsePubgTheme) {
                    textView.setTextColor(mContext.getResources()
                            .getColor(R.color.game_pad_advanced_settings_left_title_highlight_text_color_for_pubg));
                }else {
                    textView.setTextColor(mContext.getResources()
                            .getColor(R.color.game_pad_advanced_settings_left_title_highlight_text_color));
                }

            } else {
                textView.setTextColor(mContext.getResources()
                        .getColor(R.color.game_pad_advanced_settings_left_title_text_color));
                view.setBackground(null);
            }
        }
    }

    /**
     * Callback that will be received game mouse
     */
    public BsGamePadAdvancedGameMouseSettingsView.OnGameMouseSettingsListener onGameMouseSettingsListener =
            new BsGamePadAdvancedGameMouseSettingsView.OnGameMouseSettingsListener() {

        // Each mouse callback forwards its value unchanged to the outer listener when one is set;
        // otherwise the change is dropped.
        @Override
        public void onGameMouseEnabled(boolean isEnabled) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onGameMouseEnabled(isEnabled);
            }
        }

        @Override
        public void onSwitchKeyChange(BsGamePadMapper.ButtonPad buttonPad) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onSwitchKeyChange(buttonPad);
            }
        }

        @Override
        public void onSwiftSwitchEnabled(boolean isEnabled) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onSwiftSwitchEnabled(isEnabled);
            }
        }

        @Override
        public void onGameMouseSensitivityChange(int progress) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onGameMouseSensitivityChange(progress);
            }
        }
    };

    /**
     * Callback that will be received left play
     */
    public BsGamePadAdvancedRotationSettingsView.OnRotationSettingsListener onLeftPlaySettingsListener =
            new BsGamePadAdvancedRotationSettingsView.OnRotationSettingsListener() {
        // Turns the rotation switch into a rotation value. For the hard-coded package the switch
        // is forced off first, then the outer listener is told. Enabled maps to 270 and disabled
        // to 0, so true gives 270 for other apps but 0 for that package. The mouse panel is then
        // refreshed with that value.
        @Override
        public void onRotationChange(boolean isEnabled) {
            // pubg disabled rotate
            if("com.tencent.tmgp.pubgmhd".equals(mCurrentAppName)) {
                isEnabled = false;
            }
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onRotationChange(isEnabled);
            }
            int rotation = 0;
            if(isEnabled) {
                rotation = 270;
            }
            updateGameMouseViewByRotation(rotation);
        }
    };

    /**
     * Does nothing until the mouse tab has been opened once. Otherwise it redraws the mouse panel
     * with the new rotation and clicks its current selection again, so that selection's click
     * handler runs against the redrawn panel. The value is not written to mAdvancedSettingItem, so
     * the next visit to the mouse tab reads rotationItem again.
     */
    private void updateGameMouseViewByRotation(int rotation) {
        if(mGameMouseSettingsView != null){
            mGameMouseSettingsView.updateView(mAdvancedSettingItem.mouseItem, rotation);
            if(mGameMouseSettingsView.getCurrentSelectedView() != null) {
                mGameMouseSettingsView.getCurrentSelectedView().performClick();
            }
        }
    }

    /**
     * Callback that will be received right play
     */
    public BsGamePadAdvancedTouchPadSettingsView.OnTouchPadSettingsListener onRightPlaySettingsListener =
            new BsGamePadAdvancedTouchPadSettingsView.OnTouchPadSettingsListener() {
        // Touch pad callbacks pass values through unchanged: the two sensitivities arrive as
        // floats, chirality and stability as int progress values.
        @Override
        public void onTouchPadRestoreDefault() {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onTouchPadRestoreDefault();
            }
        }

        @Override
        public void onHorizontalSensitivitySeekBarChange(float sensitivity) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onHorizontalSensitivitySeekBarChange(sensitivity);
            }
        }

        @Override
        public void onVerticalSensitivitySeekBarChange(float sensitivity) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onVerticalSensitivitySeekBarChange(sensitivity);
            }
        }

        @Override
        public void onChiralitySeekBarChange(int progress) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onChiralitySeekBarChange(progress);
            }
        }

        @Override
        public void onStabilitySeekBarChange(int progress) {
            if(onGamePadAdvancedSettingsListener != null) {
                onGamePadAdvancedSettingsListener.onStabilitySeekBarChange(progress);
            }
        }
    };

    /**
     * Single outer receiver; it is null until setOnGamePadAdvancedSettingsListener is called, and
     * every forwarding site checks for null.
     */
    private OnGamePadAdvancedSettingsListener onGamePadAdvancedSettingsListener;

    /**
     * Outer contract: the first four methods come from the mouse panel, onRotationChange from the
     * rotation panel after the package override, the next five from the touch pad panel, and
     * closeAdvancedSettingsView from the close image.
     */
    public interface OnGamePadAdvancedSettingsListener {
        void onGameMouseEnabled(boolean isEnabled);

        void onSwitchKeyChange(BsGamePadMapper.ButtonPad buttonPad);

        void onSwiftSwitchEnabled(boolean isEnabled);

        void onGameMouseSensitivityChange(int progress);

        void onRotationChange(boolean isEnabled);

        void onTouchPadRestoreDefault();

        void onHorizontalSensitivitySeekBarChange(float sensitivity);

        void onVerticalSensitivitySeekBarChange(float sensitivity);

        void onChiralitySeekBarChange(int progress);

        void onStabilitySeekBarChange(int progress);

        void closeAdvancedSettingsView();
    }

    /**
     * Replaces any earlier listener; passing null stops all forwarding.
     */
    public void setOnGamePadAdvancedSettingsListener(OnGamePadAdvancedSettingsListener listener) {
        onGamePadAdvancedSettingsListener = listener;
    }
}
