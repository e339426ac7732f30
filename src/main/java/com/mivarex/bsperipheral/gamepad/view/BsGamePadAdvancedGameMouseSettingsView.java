package com.mivarex.bsperipheral.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.BsGamePadAdvancedWindowManager;
import com.mivarex.bsperipheral.gamepad.BsGamePadMapper.ButtonPad;
import com.mivarex.bsperipheral.gamepad.Constant;
import com.mivarex.bsperipheral.view.ItemView;
import com.mivarex.gamecontroller.R;

import java.util.ArrayList;

/**
 * 游戏模式鼠标设置
 */
public class BsGamePadAdvancedGameMouseSettingsView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "GameMouseSettingsView";
    private Context mContext;
    private TextView mMouseTips;
    private ItemView mHandItemView;
    private TextView mHandSettingsKeysTv;
    private TextView mHandOperationMove;
    private TextView mHandOperationSlide;
    private ImageView mSample1Img;
    private TextView mHandClickTv;
    private TextView mHandClickStep1TitleTv;
    private TextView mHandClickStep2TitleTv;
    private TextView mHandClickStep1Tv;
    private TextView mHandClickStep1RecommendTv;
    private TextView mHandClickStep2Tv;
    private ImageView mClickSample2Img;
    private TextView mHandDragTv;
    private TextView mHandDragStep1TitleTv;
    private TextView mHandDragStep2TitleTv;
    private TextView mHandDragStep1Tv;
    private TextView mHandDragStep1TouchTv;
    private TextView mHandDragStep1RecommendTv;
    private TextView mHandDragStep2Tv;
    private ImageView mDragSample2Img;
    private View mDividingLineView;
    private ItemView mOperationItemView;
    private TextView mHandOperationDescriptionTv;
    private SeekBar mHandSensitivitySeekBar;
    private TextView mSeekBarTitleTv;
    private TextView mSeekBarValueTv;

    private TextView mRB;
    private TextView mRT;
    private TextView mA;
    private TextView mB;
    private TextView mX;
    private TextView mY;

    /**
     * Keys in the order bound in init(). The selection and enable loops walk this list, and each
     * entry's tag is a ButtonPad.
     */
    private ArrayList<TextView> mAllKeyViews = new ArrayList<>();
    /**
     * At most one key view is selected at a time; every path clears the old one before selecting
     * the new one.
     */
    private TextView mCurrentSelectedView;

    /**
     * Last rotation recorded by getSwitchKeyByRotation. It starts at 0, changes there only when a
     * non-null key is given, and updateView sets it back to 0 before loading a stored key.
     */
    private int mCurrentRotation;

    public BsGamePadAdvancedGameMouseSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        mCurrentRotation = 0;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * Binds views after inflation. One of the two hand switch ids must exist in the layout,
     * because the result is used straight away. The dividing line may be absent.
     */
    public void init() {
        mMouseTips = findViewById(R.id.game_mouse_tips_text);
        mHandItemView = findViewById(R.id.game_hand_itemview);
        if (mHandItemView == null) {
            mHandItemView = findViewById(R.id.game_hand_itemview_for_pubg);
        }
        mHandItemView.showSwitchButton();
        mHandItemView.setOnClickListener(this);
        mHandSettingsKeysTv = findViewById(R.id.game_hand_settings_keys_tv);
        mHandOperationMove = findViewById(R.id.hand_operation_move);
        mHandOperationSlide = findViewById(R.id.hand_operation_slide);
        mSample1Img = findViewById(R.id.sample_graph_1_img);
        mHandClickTv = findViewById(R.id.click_operation);
        mHandClickStep1TitleTv = findViewById(R.id.click_step_1_title);
        mHandClickStep2TitleTv = findViewById(R.id.click_step_2_title);
        mHandClickStep1Tv = findViewById(R.id.click_step_1);
        mHandClickStep1RecommendTv = findViewById(R.id.click_step_1_recommend);
        mHandClickStep2Tv = findViewById(R.id.click_step_2);
        mClickSample2Img = findViewById(R.id.click_sample_graph_2_img);
        mHandDragTv = findViewById(R.id.drag_operation);
        mHandDragStep1TitleTv = findViewById(R.id.drag_step_1_title);
        mHandDragStep2TitleTv = findViewById(R.id.drag_step_2_title);
        mHandDragStep1Tv = findViewById(R.id.drag_step_1);
        mHandDragStep1TouchTv = findViewById(R.id.drag_step_1_touch);
        mHandDragStep1RecommendTv = findViewById(R.id.drag_step_1_recommend);
        mHandDragStep2Tv = findViewById(R.id.drag_step_2);
        mDragSample2Img = findViewById(R.id.drag_sample_graph_2_img);
        mDividingLineView = findViewById(R.id.game_hand_operation_dividing_line);
        mOperationItemView = findViewById(R.id.game_hand_operation_itemview);
        mOperationItemView.showSwitchButton();
        mOperationItemView.setOnClickListener(this);
        mHandOperationDescriptionTv = findViewById(R.id.hand_operation_description_tv);
        mHandSensitivitySeekBar = findViewById(R.id.hand_sensitivity_seekBar);
        mHandSensitivitySeekBar.setOnSeekBarChangeListener(mHandSensitivityChangeListener);
        mSeekBarTitleTv = findViewById(R.id.seek_bar_title);
        mSeekBarValueTv = findViewById(R.id.seek_bar_value);

        mRB = findViewById(R.id.hand_key_RB);
        mRB.setTag(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_R2));
        mAllKeyViews.add(mRB);

        mRT = findViewById(R.id.hand_key_RT);
        mRT.setTag(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_R1));
        mAllKeyViews.add(mRT);

        mA = findViewById(R.id.hand_key_A);
        mA.setTag(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_A));
        mAllKeyViews.add(mA);

        mB = findViewById(R.id.hand_key_B);
        mB.setTag(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_B));
        mAllKeyViews.add(mB);

        mX = findViewById(R.id.hand_key_X);
        mX.setTag(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_X));
        mAllKeyViews.add(mX);

        mY = findViewById(R.id.hand_key_Y);
        mY.setTag(new ButtonPad(Constant.BS_GAMEPAD3_PRODUCT_ID, KeyEvent.KEYCODE_BUTTON_Y));
        mAllKeyViews.add(mY);

        // Selecting a key works like this: R1/R2 show the swift switch and force it on, face
        // buttons hide it and force it off, and then the listener gets the key.
        for (int i = 0; i < mAllKeyViews.size(); i++) {
            TextView view = mAllKeyViews.get(i);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentSelectedView != null) {
                        mCurrentSelectedView.setSelected(false);
                    }
                    view.setSelected(true);
                    ButtonPad viewTag = (ButtonPad) view.getTag();
                    ButtonPad tag = new ButtonPad(viewTag.getProductId(), viewTag.getKeyCode());
                    mCurrentSelectedView = view;

                    if (tag.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2 || tag.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1) {
                        mOperationItemView.setVisibility(View.VISIBLE);
                        if (mDividingLineView != null) {
                            mDividingLineView.setVisibility(VISIBLE);
                        }
                        // performClick goes through onClick, which toggles the switch and reports
                        // onSwiftSwitchEnabled. Only click when the state has to change.
                        if (!mOperationItemView.isChecked()) {
                            mOperationItemView.performClick();
                        }
                    } else {
                        mOperationItemView.setVisibility(View.GONE);
                        if (mDividingLineView != null) {
                            mDividingLineView.setVisibility(GONE);
                        }
                        if (mOperationItemView.isChecked()) {
                            mOperationItemView.performClick();
                        }
                    }
                    if (onGameMouseSettingsListener != null) {
                        if (mCurrentRotation != 0) {
                            //现在作为横屏的值，和竖屏的值对应起来
                            switch (tag.getKeyCode()) {
                                case KeyEvent.KEYCODE_BUTTON_A:
                                    tag.setKeyCode(KeyEvent.KEYCODE_BUTTON_B);
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_B:
                                    tag.setKeyCode(KeyEvent.KEYCODE_BUTTON_Y);
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_X:
                                    tag.setKeyCode(KeyEvent.KEYCODE_BUTTON_A);
                                    break;
                                case KeyEvent.KEYCODE_BUTTON_Y:
                                    tag.setKeyCode(KeyEvent.KEYCODE_BUTTON_X);
                                    break;
                            }
                        }
                        onGameMouseSettingsListener.onSwitchKeyChange(tag);
                    }
                }
            });
        }
    }

    public TextView getCurrentSelectedView() {
        return mCurrentSelectedView;
    }

    /**
     * Loads a stored item. A null item shows the tips, disables the hand switch and freezes the
     * controls with no key selected. Since the key is null, the rotation is not recorded.
     */
    public void updateView(BsGamePadAdvancedWindowManager.GameMouseItem gameMouseItem, int rotation) {
        Log.d(TAG, "updateView : item = " + gameMouseItem + " rotation = " + rotation);
        // Nothing is bound until init() has run.
        if (mHandItemView == null) return;
        if (gameMouseItem == null) {
            mMouseTips.setVisibility(VISIBLE);
            mHandItemView.setEnabled(false);
            updateViewAccordingHandSwitch(false, null, rotation);
            return;
        } else if (mMouseTips.getVisibility() != GONE) {
            mMouseTips.setVisibility(GONE);
        }

        mHandItemView.setEnabled(true);
        mHandItemView.setChecked(gameMouseItem.enable);

        // The _for_pubg layout variant gets literal text instead of string resources.
        if (mHandItemView.getId() == R.id.game_hand_itemview) {
            mHandItemView.setPrimaryTextView(mHandItemView.isChecked() ? getResources().getString(R.string.game_pad_advanced_hand_switch_on) :
                    getResources().getString(R.string.game_pad_advanced_hand_switch_off));
        } else {
            mHandItemView.setPrimaryTextView(mHandItemView.isChecked() ? "开启" : "关闭");
        }

        // This runs before the stored swift switch state is applied below. That stored state is
        // what stays shown even if matching the key forced a toggle, so the listener is held back
        // while matching and no forced toggle is reported. The stored key is the one shown at
        // rotation 0, so each load remaps it from there.
        OnGameMouseSettingsListener listener = onGameMouseSettingsListener;
        onGameMouseSettingsListener = null;
        mCurrentRotation = 0;
        updateViewAccordingHandSwitch(gameMouseItem.enable, gameMouseItem.key, rotation);
        onGameMouseSettingsListener = listener;

        if (mOperationItemView != null) {
            mOperationItemView.setChecked(gameMouseItem.swiftswitch);
        }
        // Sensitivity -7 gives 0, 0 gives 50 and 7 gives 100. Integer division truncates, so 1
        // gives 57.
        int sensitivityProgress = (gameMouseItem.sensitivity + 7) * 100 / 14;
        mHandSensitivitySeekBar.setProgress(sensitivityProgress);
        mSeekBarValueTv.setText(String.valueOf(sensitivityProgress));
    }

    /**
     * Remaps a face button for a new rotation and records that rotation. It returns the input
     * unchanged when it is null or when the rotation matches the last one, so repeated calls with
     * the same rotation do not remap twice. Other key codes, R1/R2 included, keep their code. A
     * new ButtonPad is returned and the input is left untouched.
     */
    private ButtonPad getSwitchKeyByRotation(ButtonPad buttonPad, int rotation) {
        if (buttonPad == null || mCurrentRotation == rotation) {
            return buttonPad;
        }
        mCurrentRotation = rotation;
        int keyCode = buttonPad.getKeyCode();
        switch (buttonPad.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A:
                // Rotation 270 maps A to X, B to A, X to Y and Y to B. Any other rotation maps A
                // to B, B to Y, X to A and Y to X.
                keyCode = rotation == 270 ? KeyEvent.KEYCODE_BUTTON_X : KeyEvent.KEYCODE_BUTTON_B;
                break;
            case KeyEvent.KEYCODE_BUTTON_B:
                keyCode = rotation == 270 ? KeyEvent.KEYCODE_BUTTON_A : KeyEvent.KEYCODE_BUTTON_Y;
                break;
            case KeyEvent.KEYCODE_BUTTON_X:
                keyCode = rotation == 270 ? KeyEvent.KEYCODE_BUTTON_Y : KeyEvent.KEYCODE_BUTTON_A;
                break;
            case KeyEvent.KEYCODE_BUTTON_Y:
                keyCode = rotation == 270 ? KeyEvent.KEYCODE_BUTTON_B : KeyEvent.KEYCODE_BUTTON_X;
                break;
            default:
                break;
        }
        return new ButtonPad(buttonPad.getProductId(), keyCode);
    }

    /**
     * Enables or freezes everything under the hand switch and selects the key view whose tag
     * equals the key after rotation remapping. With a null key, the selection is left as it was.
     */
    public void updateViewAccordingHandSwitch(boolean enable, ButtonPad buttonPad, int rotation) {
        // When the hand switch is off, the content below should be frozen
        mHandSettingsKeysTv.setEnabled(enable);
        mOperationItemView.setEnabled(enable);
        mHandOperationMove.setEnabled(enable);
        mHandOperationSlide.setEnabled(enable);
        mSample1Img.setEnabled(enable);
        mHandClickTv.setEnabled(enable);
        mHandClickStep1TitleTv.setEnabled(enable);
        mHandClickStep2TitleTv.setEnabled(enable);
        mHandClickStep1Tv.setEnabled(enable);
        mHandClickStep1RecommendTv.setEnabled(enable);
        mHandClickStep2Tv.setEnabled(enable);
        mClickSample2Img.setEnabled(enable);
        mHandDragTv.setEnabled(enable);
        mHandDragStep1TitleTv.setEnabled(enable);
        mHandDragStep2TitleTv.setEnabled(enable);
        mHandDragStep1Tv.setEnabled(enable);
        mHandDragStep1TouchTv.setEnabled(enable);
        mHandDragStep1RecommendTv.setEnabled(enable);
        mHandDragStep2Tv.setEnabled(enable);
        mDragSample2Img.setEnabled(enable);
        mHandOperationDescriptionTv.setEnabled(enable);
        mHandSensitivitySeekBar.setEnabled(enable);

        ButtonPad rotatedButtonPad = getSwitchKeyByRotation(buttonPad, rotation);

        for (int i = 0; i < mAllKeyViews.size(); i++) {
            ButtonPad tag = (ButtonPad) mAllKeyViews.get(i).getTag();
            if (rotatedButtonPad != null && tag.equals(rotatedButtonPad)) {
                if (mCurrentSelectedView != null) {
                    mCurrentSelectedView.setSelected(false);
                }
                mCurrentSelectedView = mAllKeyViews.get(i);
                mCurrentSelectedView.setSelected(true);
                // This follows the same swift switch rule as a key click, but leaves the dividing
                // line as it is.
                if (rotatedButtonPad.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R2 || rotatedButtonPad.getKeyCode() == KeyEvent.KEYCODE_BUTTON_R1) {
                    mOperationItemView.setVisibility(View.VISIBLE);
                    if (!mOperationItemView.isChecked()) {
                        mOperationItemView.performClick();
                    }
                } else {
                    mOperationItemView.setVisibility(View.GONE);
                    if (mOperationItemView.isChecked()) {
                        mOperationItemView.performClick();
                    }
                }
                mAllKeyViews.get(i).setEnabled(enable);
            } else {
                mAllKeyViews.get(i).setEnabled(enable);
            }
        }
        mSeekBarTitleTv.setEnabled(enable);
        mSeekBarValueTv.setEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        // Handles the two switches only; key views get their own listeners in init().
        switch (v.getId()) {
            case R.id.game_hand_itemview:
            case R.id.game_hand_itemview_for_pubg:
                mHandItemView.toggle();
                final boolean enabled = mHandItemView.isChecked();

                if (v.getId() == R.id.game_hand_itemview) {
                    mHandItemView.setPrimaryTextView(enabled ? getResources().getString(R.string.game_pad_advanced_hand_switch_on) :
                            getResources().getString(R.string.game_pad_advanced_hand_switch_off));
                } else {
                    mHandItemView.setPrimaryTextView(enabled ? "开启" : "关闭");
                }

                // Passing mCurrentRotation makes getSwitchKeyByRotation return the tag unchanged,
                // so the selected key is matched as is. With nothing selected, the controls keep
                // their enabled state.
                if (mCurrentSelectedView != null) {
                    updateViewAccordingHandSwitch(enabled, (ButtonPad) mCurrentSelectedView.getTag(), mCurrentRotation);
                }

                if (onGameMouseSettingsListener != null) {
                    onGameMouseSettingsListener.onGameMouseEnabled(enabled);
                }
                break;
            case R.id.game_hand_operation_itemview:
                mOperationItemView.toggle();
                final boolean checked = mOperationItemView.isChecked();
                if (onGameMouseSettingsListener != null) {
                    onGameMouseSettingsListener.onSwiftSwitchEnabled(checked);
                }
                break;
        }
    }

    private SeekBar.OnSeekBarChangeListener mHandSensitivityChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress in updateView also lands here, with fromUser false. Skipping it keeps
            // the loaded value from being reported back.
            if (!fromUser) return;
            mSeekBarValueTv.setText(String.valueOf(progress));
            if (onGameMouseSettingsListener != null) {
                // Progress 0 gives level -7, 50 gives 0 and 100 gives 7, the scale updateView
                // reads back.
                int level = -7 + progress * 14 / 100;
                if (level > 7) {
                    level = 7;
                }
                onGameMouseSettingsListener.onGameMouseSensitivityChange(level);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Every callback is skipped while this is null; nothing is queued for later.
     */
    private OnGameMouseSettingsListener onGameMouseSettingsListener;

    public void setOnGameMouseSettingsListener(OnGameMouseSettingsListener onGameMouseSettingsListener) {
        this.onGameMouseSettingsListener = onGameMouseSettingsListener;
    }

    public interface OnGameMouseSettingsListener {

        void onGameMouseEnabled(boolean enable);

        /**
         * Level is -7 to 7, as computed from the seek bar progress.
         */
        void onGameMouseSensitivityChange(int level);

        void onSwiftSwitchEnabled(boolean checked);

        void onSwitchKeyChange(ButtonPad buttonPad);
    }
}
