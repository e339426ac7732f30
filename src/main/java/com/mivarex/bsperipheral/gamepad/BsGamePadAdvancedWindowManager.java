/*
 * Keeps a gamepad's advanced settings (stick rotation, stick-mouse switch and touch-pad
 * sensitivity) in one AdvancedSettingItem, shows them in an overlay view added through
 * WindowManager, and writes them back to BsGamePadMapper when the view closes.
 * showAdvancedSettingsView reloads values from the mapper, builds the view if needed, adds it and
 * registers this object as its listener. Each listener callback edits the shared item in place and
 * marks it modified. closeAdvancedSettingsView removes the view and, only when something changed,
 * saves rotation and mouse values, notifies the ActionListener and syncs the mapper. One instance
 * is kept, so all callers share the same item and modified flag.
 */
package com.mivarex.bsperipheral.gamepad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.mivarex.bsperipheral.core.StateMachine;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPad;
import com.mivarex.bsperipheral.gamepad.view.BsGamePadAdvancedSettingsView;
import com.mivarex.bsperipheral.utils.SpUtils;
import com.mivarex.bsperipheral.utils.ViewUtils;
import com.mivarex.gamecontroller.R;

import java.util.Locale;

public class BsGamePadAdvancedWindowManager implements BsGamePadAdvancedSettingsView.OnGamePadAdvancedSettingsListener {

    public static final String TAG = BsGamePadAdvancedWindowManager.class.getSimpleName();

    private Context mContext;
    private BsGamePadMapper mMapper;

    private WindowManager mWindowManager;

    private BsGamePadAdvancedSettingsView mGamePadAdvancedSettingsView;

    // 摇杆顺时针旋转角度，默认是是0度
    private float mRotationDegree = 0;

    private static BsGamePadAdvancedWindowManager sInstance;

    /*
     * 游戏手柄旋转偏移
     */
    private static final int ROTATION_INDEX = 1 << 1;

    /*
     * 游戏手柄右摇杆鼠标开关类型
     */
    private static final int GAMEMOUSE_INDEX = 1 << 0;

    /*
     * 游戏手柄右摇杆触摸板灵敏度设置
     */
    private static final int TOUCHPAD_INDEX = 1 << 2;

    public static final class RotationItem {
        public int rotation;

        @Override
        public String toString() {
            return String.format(Locale.US, "RotationItem {rotation = %d}", rotation);
        }
    }

    public static final class GameMouseItem {
        // 是否允许使用摇杆鼠标
        public boolean enable;

        // 开启摇杆鼠标的按键
        public ButtonPad key;

        // 是否使用瞬间切换模式
        public boolean swiftswitch;

        // 摇杆鼠标灵敏度
        public int sensitivity;

        @Override
        public String toString() {
            return String.format(Locale.US, "GameMouseItem {enable = %b, swiftswitch = %b, key = %s, sensitivity = %d}", enable, swiftswitch, key, sensitivity);
        }
    }

    public static final class TouchPadItem {
        public float verticalSensitivity;
        public float horizontalSensitivity;
        public int chirality;
        public int stability;

        @Override
        public String toString() {
            return String.format(Locale.US, "TouchPadItem {verticalSensitivity = %f, horizontalSensitivity = %f, chirality = %d, stability = %d}",
                    verticalSensitivity, horizontalSensitivity, chirality, stability);
        }
    }

    /**
     * Any of the three parts may be null when the mapper had no matching data at load time, and
     * the save path in closeAdvancedSettingsView skips null parts.
     */
    public static final class AdvancedSettingItem {
        public RotationItem rotationItem;
        public GameMouseItem mouseItem;
        public TouchPadItem touchPadItem;
    }

    /**
     * Null until the first setRotationItem, setGameMouseItem or setTouchPadItem call creates it;
     * afterwards the same object is kept, only its parts are replaced, and the view is handed this
     * object.
     */
    private AdvancedSettingItem mAdvancedSettingItem = null;
    /**
     * Set by every edit callback and by a touch-pad reset; cleared when data is reloaded and when
     * closing saves, so closing without edits writes nothing.
     */
    private boolean mIsModified;
    private ActionListener mActionListener;

    /**
     * The context and mapper passed on the first call are kept for every later caller; arguments
     * of later calls are ignored.
     */
    public static BsGamePadAdvancedWindowManager getInstance(Context context, BsGamePadMapper mapper) {
        if (sInstance == null) {
            sInstance = new BsGamePadAdvancedWindowManager(context, mapper);
        }
        return sInstance;
    }

    private BsGamePadAdvancedWindowManager(Context context, BsGamePadMapper mapper) {
        mContext = context;
        mMapper = mapper;

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns without change when there is no context; landscape gives 0, while portrait gives -90
     * when StateMachine reports the game center on the left and 90 otherwise.
     */
    public void setRotationDegree() {
        if (mContext == null) {
            return;
        }

        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mRotationDegree = 0;
        } else {
            if (StateMachine.getInstance().isGameCenterLeft()) {
                mRotationDegree = -90;
            } else {
                mRotationDegree = 90;
            }

        }
    }

    /**
     * index is a bit set of GAMEMOUSE_INDEX (1), ROTATION_INDEX (2) and TOUCHPAD_INDEX (4): only
     * the selected parts are rebuilt and the others keep their current objects, so 4 reloads just
     * the touch-pad part while 7 reloads all three. Mouse and touch-pad parts both come from the
     * single AdvancedMouseSetting read here, and each becomes null when the mapper returns none.
     */
    private void initAdvancedSettingData(int index) {
        BsGamePadMapper.AdvancedMouseSetting setting = mMapper.getAdvancedMouseSetting(
                new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, ButtonPad.MOUSE_TRACKER));
        Log.d(TAG, "advancedMouseSetting = " + setting);

        if ((index & GAMEMOUSE_INDEX) == GAMEMOUSE_INDEX) {
            if (setting == null) {
                setGameMouseItem(null);
            } else {
                GameMouseItem mouseItem = new GameMouseItem();
                mouseItem.enable = setting.getGameMouseEnabled();
                mouseItem.key = setting.getSwitchKey();
                mouseItem.swiftswitch = setting.getSwiftSwitch();
                mouseItem.sensitivity = setting.getGameMouseSensitivity();

                setGameMouseItem(mouseItem);
            }
        }

        // Rotation comes from the mapper's rotation table keyed by the second pad's product id; no
        // entry leaves the part null.
        if ((index & ROTATION_INDEX) == ROTATION_INDEX) {
            RotationItem rotationItem = new RotationItem();
            if (mMapper.getGameDeviceRotationMapper().get(Constant.BS_GAMEPAD2_PRODUCT_ID) != null) {
                rotationItem.rotation = mMapper.getGameDeviceRotationMapper().get(Constant.BS_GAMEPAD2_PRODUCT_ID);
                setRotationItem(rotationItem);
            } else {
                setRotationItem(null);
            }
        }

        if ((index & TOUCHPAD_INDEX) == TOUCHPAD_INDEX) {
            if (setting == null) {
                setTouchPadItem(null);
            } else {
                TouchPadItem touchPadItem = new TouchPadItem();
                touchPadItem.verticalSensitivity = setting.getMouseVerticalSensitivity();
                touchPadItem.horizontalSensitivity = setting.getMouseHorizontalSensitivity();
                touchPadItem.chirality = setting.getMouseChirality();
                touchPadItem.stability = setting.getMouseStability();

                setTouchPadItem(touchPadItem);
            }
        }

        // Freshly loaded values count as unchanged, so a caller that marks a change must do it
        // after this call.
        mIsModified = false;
    }

    /**
     * The theme is set on the shared context before inflating so the chosen layout picks it up;
     * the alternative theme and layout are used only for one specific game package and only when
     * usePubgTheme is true. The root rotation is computed from the orientation at the moment the
     * view is built.
     */
    public void initAdvancedView(String packageName, int id, boolean usePubgTheme) {
        if ("com.tencent.tmgp.pubgmhd".equals(packageName) && usePubgTheme) {
            mContext.setTheme(R.style.game_pad_advanced_settings_theme_for_pubg);
            mGamePadAdvancedSettingsView = (BsGamePadAdvancedSettingsView) View.inflate(mContext, R.layout.game_pad_settings_advanced_for_pubg, null);
        } else {
            mContext.setTheme(R.style.myTheme);
            mGamePadAdvancedSettingsView = (BsGamePadAdvancedSettingsView) View.inflate(mContext, R.layout.game_pad_settings_advanced, null);
        }

        mGamePadAdvancedSettingsView.setCurrentAppName(packageName);
        mGamePadAdvancedSettingsView.setUsePubgTheme(usePubgTheme);
        mGamePadAdvancedSettingsView.setAdvancedSettingItem(mAdvancedSettingItem);
        mGamePadAdvancedSettingsView.setTabId(id);

        setRotationDegree();
        mGamePadAdvancedSettingsView.setRootViewRotation(mRotationDegree);
    }

    private void initAdvancedListener() {
        if (null!=mGamePadAdvancedSettingsView) {
            mGamePadAdvancedSettingsView.setOnGamePadAdvancedSettingsListener(this);
        }
    }

    /**
     * Data is reloaded on every show, replacing any unsaved edits with fresh items. The view is
     * built only when none is held, so id and the theme choice take effect only then; it is added
     * and wired to this listener only when not yet attached.
     */
    public void showAdvancedSettingsView(String packageName, int id, boolean usePubgTheme) {
        initAdvancedSettingData(GAMEMOUSE_INDEX | ROTATION_INDEX | TOUCHPAD_INDEX);
        if (mGamePadAdvancedSettingsView == null) {
            initAdvancedView(packageName, id, usePubgTheme);
        }

        if (!mGamePadAdvancedSettingsView.isAttachedToWindow()) {
            mWindowManager.addView(mGamePadAdvancedSettingsView, ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_GAMEPAD));
            initAdvancedListener();
        }
    }

    /**
     * The reference is dropped only together with removeView, so the next show builds a new view
     * with the current theme, tab and rotation.
     */
    public void removeAdvancedSettingsView() {
        if (mGamePadAdvancedSettingsView != null && mGamePadAdvancedSettingsView.isAttachedToWindow()) {
            mWindowManager.removeView(mGamePadAdvancedSettingsView);
            mGamePadAdvancedSettingsView = null;
        }
    }

    @Override
    public void closeAdvancedSettingsView() {
        // The view is removed first whatever follows; nothing is saved unless a callback marked a
        // change.
        removeAdvancedSettingsView();

        if (!mIsModified) {
            // 如果没有修改配置，则不保存
            return;
        }

        // Cleared before saving so a repeated close with no new edits returns early.
        mIsModified = false;

        // 保存旋转偏移
        if (mAdvancedSettingItem.rotationItem != null
                && mMapper.getGameDeviceRotationMapper().get(Constant.BS_GAMEPAD2_PRODUCT_ID) != null
                && mMapper.getGameDeviceRotationMapper().get(Constant.BS_GAMEPAD2_PRODUCT_ID) != mAdvancedSettingItem.rotationItem.rotation) {

            // 保存旋转偏移
            mMapper.setGamePadRotation(Constant.BS_GAMEPAD2_DEVICENAME, mAdvancedSettingItem.rotationItem.rotation);

            // Rotation is written and reported only when the item exists, the mapper holds a value
            // and the two differ; for example, stored 0 and a checked toggle giving 270 lead to
            // setGamePadRotation storing 270 and onUpdateRotation(270).
            if (mActionListener != null) {
                mActionListener.onUpdateRotation(mAdvancedSettingItem.rotationItem.rotation);
            }
        }

        // 保存摇杆鼠标
        if (mAdvancedSettingItem.touchPadItem == null && mAdvancedSettingItem.mouseItem == null) {
            // Both mouse parts null means the mapper had no mouse setting at load time; a rotation
            // change alone is stored above without the sync below.
            return;
        }

        // The setting is fetched again and edited in place, then persisted by the single sync call
        // at the end.
        BsGamePadMapper.AdvancedMouseSetting setting = mMapper.getAdvancedMouseSetting(
                new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, ButtonPad.MOUSE_TRACKER));
        if (mAdvancedSettingItem.touchPadItem != null) {
            setting.setMouseHorizontalSensitivity(mAdvancedSettingItem.touchPadItem.horizontalSensitivity);
            setting.setMouseVerticalSensitivity(mAdvancedSettingItem.touchPadItem.verticalSensitivity);
            setting.setMouseChirality(mAdvancedSettingItem.touchPadItem.chirality);
            setting.setMouseStability(mAdvancedSettingItem.touchPadItem.stability);
        }

        if (mAdvancedSettingItem.mouseItem != null) {
            setting.setGameMouseSensitivity(mAdvancedSettingItem.mouseItem.sensitivity);
            setting.setGameMouse(mAdvancedSettingItem.mouseItem.enable, mAdvancedSettingItem.mouseItem.key, mAdvancedSettingItem.mouseItem.swiftswitch);

            // Receives the enable flag and switch key on every save of the mouse part, even when
            // only the sensitivity changed.
            if (mActionListener != null) {
                mActionListener.onUpdateSwitchKey(mAdvancedSettingItem.mouseItem.enable, mAdvancedSettingItem.mouseItem.key);
            }
        }

        mMapper.syncGamePadMapper(BsGamePadMapper.SAVE_ADVANCE_SETTING);
    }

    /**
     * Checked maps to 270 degrees and unchecked to 0; this relies on rotationItem having been
     * loaded, which happens only when the mapper held a rotation.
     */
    @Override
    public void onRotationChange(boolean checked) {
        mAdvancedSettingItem.rotationItem.rotation = checked ? 270 : 0;
        mIsModified = true;
    }

    /**
     * Resets the mapper's advanced settings, then reloads only the touch-pad part, so unsaved
     * mouse and rotation edits stay in the item. The flag is set after the reload because
     * initAdvancedSettingData clears it, and without it closing would skip saving those other
     * edits. The view is then refreshed and moved to the game_right_play_layout tab.
     */
    @Override
    public void onTouchPadRestoreDefault() {
        mMapper.resetGamePadMapper(BsGamePadMapper.RESET_ADVANCE_SETTING);

        initAdvancedSettingData(TOUCHPAD_INDEX);
        mGamePadAdvancedSettingsView.setAdvancedSettingItem(mAdvancedSettingItem);
        mGamePadAdvancedSettingsView.setTabId(R.id.game_right_play_layout);

        mIsModified = true;
    }

    /**
     * Seek-bar callbacks only update the held touch-pad part, which must be non-null; values reach
     * the mapper only when closeAdvancedSettingsView saves.
     */
    @Override
    public void onHorizontalSensitivitySeekBarChange(float horizontalSensitivity) {
        mAdvancedSettingItem.touchPadItem.horizontalSensitivity = horizontalSensitivity;
        mIsModified = true;
    }

    @Override
    public void onVerticalSensitivitySeekBarChange(float verticalSensitivity) {
        mAdvancedSettingItem.touchPadItem.verticalSensitivity = verticalSensitivity;
        mIsModified = true;
    }

    @Override
    public void onChiralitySeekBarChange(int chirality) {
        mAdvancedSettingItem.touchPadItem.chirality = chirality;
        mIsModified = true;
    }

    @Override
    public void onStabilitySeekBarChange(int stability) {
        mAdvancedSettingItem.touchPadItem.stability = stability;
        mIsModified = true;
    }

    /**
     * Mouse callbacks follow the same rule and rely on mouseItem being non-null, meaning the
     * mapper had a mouse setting at the last load.
     */
    @Override
    public void onGameMouseEnabled(boolean enable) {
        mAdvancedSettingItem.mouseItem.enable = enable;
        mIsModified = true;
    }

    @Override
    public void onSwitchKeyChange(ButtonPad key) {
        mAdvancedSettingItem.mouseItem.key = key;
        mIsModified = true;
    }

    @Override
    public void onSwiftSwitchEnabled(boolean enable) {
        mAdvancedSettingItem.mouseItem.swiftswitch = enable;
        mIsModified = true;
    }

    @Override
    public void onGameMouseSensitivityChange(int sensitivity) {
        mAdvancedSettingItem.mouseItem.sensitivity = sensitivity;
        mIsModified = true;
    }

    /**
     * Each of the three setters creates the container on first use, so any of them can run first,
     * and each may store null to mark a part as unavailable.
     */
    public void setRotationItem(RotationItem item) {
        if (mAdvancedSettingItem == null) {
            mAdvancedSettingItem = new AdvancedSettingItem();
        }

        mAdvancedSettingItem.rotationItem = item;
    }

    public void setGameMouseItem(GameMouseItem item) {
        if (mAdvancedSettingItem == null) {
            mAdvancedSettingItem = new AdvancedSettingItem();
        }

        mAdvancedSettingItem.mouseItem = item;
    }

    public void setTouchPadItem(TouchPadItem item) {
        if (mAdvancedSettingItem == null) {
            mAdvancedSettingItem = new AdvancedSettingItem();
        }

        mAdvancedSettingItem.touchPadItem = item;
    }

    /**
     * Called only from closeAdvancedSettingsView, after the matching values were written to the
     * mapper.
     */
    public interface ActionListener {
        void onUpdateRotation(int rotation);
        void onUpdateSwitchKey(boolean enable, ButtonPad key);
    }

    public void setActionListener(ActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Shown at most once: the stored flag defaults to true and is written false before the dialog
     * appears, so later calls skip it even when the dialog was cancelled.
     */
    public void showGameMouseTipsDialog(final String packageName, final boolean usePubgTheme) {
        boolean enablePrompt = SpUtils.getInstance().getBoolean("game_mouse_prompt", true);

        if (enablePrompt) {
            SpUtils.getInstance().put("game_mouse_prompt", false);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mContext.getResources().getString(R.string.game_pad_advanced_hand_prompt_dialog_title));
            builder.setMessage(mContext.getResources().getString(R.string.game_pad_advanced_hand_prompt_dialog_content));

            builder.setPositiveButton(R.string.game_pad_advanced_hand_prompt_dialog_positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the settings directly on the game_hand_layout tab.
                            showAdvancedSettingsView(packageName, R.id.game_hand_layout, usePubgTheme);
                            dialog.dismiss();
                        }
                    });

            // The empty listener still gives the dialog a negative button, which dismisses it when
            // pressed.
            builder.setNegativeButton(R.string.game_pad_advanced_hand_prompt_dialog_negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            AlertDialog dialog = builder.create();
            // The application-overlay window type lets the dialog show from a context that has no
            // activity window of its own.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            dialog.show();
        }
    }
}
