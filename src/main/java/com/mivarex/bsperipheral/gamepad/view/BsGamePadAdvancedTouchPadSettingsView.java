/*
 * Shows and edits touch pad tuning: horizontal and vertical sensitivity, chirality and stability,
 * each on a seek bar, plus a restore-default button and two tip icons that open popup hints. Child
 * views are looked up once in onFinishInflate, so every other method assumes inflation has
 * finished. updateView pushes stored values into the bars by converting real values to progress
 * steps. The seek bar listeners convert user drags back to real values and forward them to the one
 * OnTouchPadSettingsListener. setTouchPadEnabled dims and disables the controls when there is no
 * item to show.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.BsGamePadAdvancedWindowManager;
import com.mivarex.gamecontroller.R;

public class BsGamePadAdvancedTouchPadSettingsView extends RelativeLayout implements View.OnClickListener {

    private Context mContext;
    private final static String TAG ="TouchPadSettingsView";
    private SeekBar mHorizontalSensitivitySeekBar;
    private TextView mHorizontalSensitivityTextView;
    private SeekBar mVerticalSensitivitySeekBar;
    private TextView mVerticalSensitivityTextView;
    private TextView mHorizontalSensitivityNameTextView;
    private TextView mVerticalSensitivityNameTextView;
    private SeekBar mChiralitySeekBar;
    private SeekBar mStabilitySeekBar;
    private Button mRestoreDefault;
    private TextView mTouchTipTextView;
    private ImageView mChiralityImg;
    private ImageView mStabilityImg;
    private TextView mChiralityText;
    private TextView mStabilityText;

    /**
     * Public, and also assigned by setOnTouchPadSettingsListener; it may be null, and every
     * callback site checks for that before calling it.
     */
    public OnTouchPadSettingsListener onTouchPadSettingsListener;

    public BsGamePadAdvancedTouchPadSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * All findViewById lookups and listener wiring happen here, after the XML children exist, so
     * calling setTouchPadEnabled or updateView before inflation finishes would hit null fields.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTouchTipTextView = findViewById(R.id.touch_pad_tips_text);
        mChiralityText = findViewById(R.id.chirality_text);
        mStabilityText = findViewById(R.id.stability_text);
        mChiralityImg = findViewById(R.id.chirality_tip_img);
        // The layout may carry the chirality tip icon under either of two ids; the fallback lookup
        // covers the other one, and onClick tells the two ids apart to choose the hint text.
        if(mChiralityImg == null) {
            mChiralityImg = findViewById(R.id.chirality_tip_img_for_pubg);
        }
        mChiralityImg.setOnClickListener(this);
        mStabilityImg = findViewById(R.id.stability_tip_img);
        if(mStabilityImg == null) {
            mStabilityImg = findViewById(R.id.stability_tip_img_for_pubg);
        }
        mStabilityImg.setOnClickListener(this);
        mHorizontalSensitivityNameTextView = findViewById(R.id.horizontal_sensitivity_text);
        mHorizontalSensitivitySeekBar = findViewById(R.id.advanced_horizontal_sensitivity_seekBar);
        mHorizontalSensitivityTextView = findViewById(R.id.advanced_horizontal_sensitivity_textview);
        mVerticalSensitivityNameTextView = findViewById(R.id.vertical_sensitivity_text);
        mVerticalSensitivitySeekBar = findViewById(R.id.advanced_vertical_sensitivity_seekBar);
        mVerticalSensitivityTextView = findViewById(R.id.advanced_vertical_sensitivity_textview);
        mChiralitySeekBar = findViewById(R.id.advanced_chirality_seekBar);
        mStabilitySeekBar = findViewById(R.id.advanced_stability_seekBar);
        mRestoreDefault = findViewById(R.id.restore_defualt);
        mHorizontalSensitivitySeekBar.setOnSeekBarChangeListener(mHorizontalSensitivitySeekBarChangeListener);
        mVerticalSensitivitySeekBar.setOnSeekBarChangeListener(mVerticalSensitivitySeekBarChangeListener);
        mChiralitySeekBar.setOnSeekBarChangeListener(mChiralitySeekBarChangeListener);
        mStabilitySeekBar.setOnSeekBarChangeListener(mStabilitySeekBarChangeListener);
        mRestoreDefault.setOnClickListener(this);
    }

    /**
     * 触摸板功能的开关
     *
     * @param enabled
     */
    public void setTouchPadEnabled(boolean enabled) {
        // Enabled restores full opacity and hides the tip text; disabled shows the tip and fades
        // labels and icons to 0.3 alpha. The seek bars and button are not faded here and rely on
        // setEnabled below.
        if (enabled) {
            mTouchTipTextView.setVisibility(GONE);
            mHorizontalSensitivityNameTextView.setAlpha(1.0F);
            mHorizontalSensitivityTextView.setAlpha(1.0F);
            mVerticalSensitivityNameTextView.setAlpha(1.0F);
            mVerticalSensitivityTextView.setAlpha(1.0F);
            mChiralityText.setAlpha(1.0F);
            mStabilityText.setAlpha(1.0F);
            mChiralityImg.setAlpha(1.0F);
            mStabilityImg.setAlpha(1.0F);
        } else {
            mTouchTipTextView.setVisibility(VISIBLE);
            mHorizontalSensitivityNameTextView.setAlpha(0.3F);
            mHorizontalSensitivityTextView.setAlpha(0.3F);
            mVerticalSensitivityNameTextView.setAlpha(0.3F);
            mVerticalSensitivityTextView.setAlpha(0.3F);
            mChiralityText.setAlpha(0.3F);
            mStabilityText.setAlpha(0.3F);
            mChiralityImg.setAlpha(0.3F);
            mStabilityImg.setAlpha(0.3F);
        }

        // Disabled seek bars take no drags, so the listeners get no user changes while the pad is
        // off, and the tip icons stop opening popups.
        mHorizontalSensitivitySeekBar.setEnabled(enabled);
        mVerticalSensitivitySeekBar.setEnabled(enabled);
        mChiralityImg.setClickable(enabled);
        mStabilityImg.setClickable(enabled);
        mChiralitySeekBar.setEnabled(enabled);
        mStabilitySeekBar.setEnabled(enabled);
        mRestoreDefault.setEnabled(enabled);
    }

    /**
     * Builds a fresh TextView and PopupWindow on every call and keeps no reference to either, so
     * this view cannot dismiss the popup itself.
     */
    public void showPopupWindow(CharSequence text, View anchorView) {
        TextView view = new TextView(mContext);
        view.setText(text);
        view.setBackground(getResources().getDrawable(R.drawable.tip));
        view.setGravity(Gravity.CENTER_VERTICAL);
        // setMaxWidth takes pixels, so long hint text wraps at 1416 pixels instead of widening the
        // popup further.
        view.setMaxWidth(1416);
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setOutsideTouchable(true);
        // Shown below the anchor icon, shifted 20 pixels left and 25 pixels up.
        popupWindow.showAsDropDown(anchorView, -20, -25);
    }

    public void showPopupWindow(int id, View anchorView) {
        // -1 means no resource and shows nothing; any other id must name a text resource, or
        // getText throws.
        if (id == -1) return;
        showPopupWindow(getResources().getText(id), anchorView);
    }

    /**
     * Maps progress to sensitivity linearly, progress times 0.035 plus 0.5: step 0 gives 0.5, step
     * 50 gives 2.25 and step 100 gives 4.0. The label shows the raw step, not the float.
     */
    private SeekBar.OnSeekBarChangeListener mHorizontalSensitivitySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Skipping non-user changes keeps updateView's setProgress calls from being echoed
            // back to the listener as edits.
            if (!fromUser) return;
            mHorizontalSensitivityTextView.setText(String.valueOf(progress));
            if (onTouchPadSettingsListener != null)
                onTouchPadSettingsListener.onHorizontalSensitivitySeekBarChange((progress * 3.5f / 100) + 0.5f);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Same mapping as the horizontal bar, applied to vertical sensitivity and its own value label.
     */
    private SeekBar.OnSeekBarChangeListener mVerticalSensitivitySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;
            mVerticalSensitivityTextView.setText(String.valueOf(progress));
            if (onTouchPadSettingsListener != null)
                onTouchPadSettingsListener.onVerticalSensitivitySeekBarChange((progress * 3.5f / 100) + 0.5f);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Chirality is the progress plus a fixed offset: step 0 sends 3 and step 4 sends 7. No label
     * is updated for this bar.
     */
    private SeekBar.OnSeekBarChangeListener mChiralitySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;
            if (onTouchPadSettingsListener != null)
                onTouchPadSettingsListener.onChiralitySeekBarChange(progress + 3);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Stability is progress plus one, so step 0 sends 1; updateView subtracts the same offset.
     */
    private SeekBar.OnSeekBarChangeListener mStabilitySeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) return;
            if (onTouchPadSettingsListener != null)
                onTouchPadSettingsListener.onStabilitySeekBarChange(progress + 1);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * A null item means there is nothing to show, so the panel is disabled and the bars keep
     * whatever progress they had.
     */
    public void updateView(BsGamePadAdvancedWindowManager.TouchPadItem item) {
        Log.d(TAG, "updateView : touchPadItem = " + item);
        if (item == null) {
            setTouchPadEnabled(false);
            return;
        }
        setTouchPadEnabled(true);
        // Inverse of the listener mapping, rounded to the nearest step: 2.25 -> 50, 1.55 -> 30, but
        // 1.0 -> 14.28 -> 14, which is sent back as 0.99 if dragged. Values outside 0.5 to 4.0
        // clamp to 0 or 100.
        int prog = (int) Math.round((item.verticalSensitivity - 0.5) * 100.0 / 3.5);
        if (prog < 0) {
            prog = 0;
        } else if (prog > 100) {
            prog = 100;
        }
        // The label is set here because the listener ignores this non-user change and would not
        // refresh it.
        mVerticalSensitivitySeekBar.setProgress(prog);
        mVerticalSensitivityTextView.setText(String.valueOf(prog));

        prog = (int) Math.round((item.horizontalSensitivity - 0.5) * 100.0 / 3.5);
        if (prog < 0) {
            prog = 0;
        } else if (prog > 100) {
            prog = 100;
        }
        mHorizontalSensitivitySeekBar.setProgress(prog);
        mHorizontalSensitivityTextView.setText(String.valueOf(prog));

        // Removes the offsets the listeners add: chirality 5 becomes step 2 and stability 1
        // becomes step 0. A value below its offset gives a negative progress, which SeekBar clamps
        // to its minimum.
        mChiralitySeekBar.setProgress(item.chirality - 3);
        mStabilitySeekBar.setProgress(item.stability - 1);
    }

    @Override
    public void onClick(View v) {
        // Each tip icon has two possible ids. The alternate ids use literal hint text and the
        // usual ids use a string resource, and every popup anchors on the icon found in
        // onFinishInflate.
        switch (v.getId()) {
            case R.id.chirality_tip_img_for_pubg:
                showPopupWindow("值越小，越容易识别细微滑动；值越大，手指的轻微抖动不会被识别", mChiralityImg);
                break;
            case R.id.chirality_tip_img:
                showPopupWindow(R.string.game_pad_advanced_right_play_chirality_tips, mChiralityImg);
                break;
            case R.id.stability_tip_img_for_pubg:
                showPopupWindow("值越小，滑动中画面越稳定；值越大，滑动中响应越及时", mStabilityImg);
                break;
            case R.id.stability_tip_img:
                showPopupWindow(R.string.game_pad_advanced_right_play_stability_tips, mStabilityImg);
                break;
            // Restore only notifies the listener and resets none of the bars, so they keep their
            // values until updateView is called with new data.
            case R.id.restore_defualt:
                if (onTouchPadSettingsListener != null)
                    onTouchPadSettingsListener.onTouchPadRestoreDefault();
                break;
        }
    }

    /**
     * 设置触控板设置的监听器
     *
     * @param onTouchPadSettingsListener
     */
    public void setOnTouchPadSettingsListener(OnTouchPadSettingsListener onTouchPadSettingsListener) {
        this.onTouchPadSettingsListener = onTouchPadSettingsListener;
    }

    /**
     * Callbacks for user edits. Sensitivities arrive already converted to floats from 0.5 upward,
     * chirality from 3 upward and stability from 1 upward, and the restore request carries no
     * arguments.
     */
    public interface OnTouchPadSettingsListener {

        void onHorizontalSensitivitySeekBarChange(float sensitivity);

        void onVerticalSensitivitySeekBarChange(float sensitivity);

        void onChiralitySeekBarChange(int chirality);

        void onStabilitySeekBarChange(int stability);

        void onTouchPadRestoreDefault();
    }
}
