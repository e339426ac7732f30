package com.mivarex.bsperipheral.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.bsperipheral.gamepad.BsGamePadAdvancedWindowManager;
import com.mivarex.bsperipheral.view.ItemView;
import com.mivarex.gamecontroller.R;

/**
 * 画面水平翻转设置界面
 */
public class BsGamePadAdvancedRotationSettingsView extends RelativeLayout implements View.OnClickListener {

    private static final String TAG = "RotationSettingsView";

    private Context mContext;
    private ItemView mLeftPlaySwitchItem;
    private ImageView mRotationImg;
    private TextView mRotationTipTextView;

    public BsGamePadAdvancedRotationSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    /**
     * Falls back to the for_pubg id when the layout lacks game_left_play_itemview; one of the two
     * must exist.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mRotationTipTextView = findViewById(R.id.rotation_tips_text);
        mLeftPlaySwitchItem = findViewById(R.id.game_left_play_itemview);
        if (mLeftPlaySwitchItem == null) {
            mLeftPlaySwitchItem = findViewById(R.id.game_left_play_itemview_for_pubg);
        }
        mRotationImg = findViewById(R.id.rotation_img);
        mLeftPlaySwitchItem.showSwitchButton();
        mLeftPlaySwitchItem.setOnClickListener(this);
    }

    /**
     * When disabled, this shows the tip, locks the switch and dims the image to 0.3 alpha.
     */
    public void setRotationEnabled(boolean enable) {
        if (enable) {
            mRotationTipTextView.setVisibility(GONE);
            mLeftPlaySwitchItem.setEnabled(true);
            mRotationImg.setAlpha(1.0f);
        } else {
            mRotationTipTextView.setVisibility(VISIBLE);
            mLeftPlaySwitchItem.setEnabled(false);
            mRotationImg.setAlpha(0.3f);
        }
    }

    public void setOnRotationSettingsListener(OnRotationSettingsListener onRotationSettingsListener) {
        this.onRotationSettingsListener = onRotationSettingsListener;
    }

    public void updateView(BsGamePadAdvancedWindowManager.RotationItem rotationItem) {
        Log.d(TAG, "updateView : rotationItem = " + rotationItem);
        // Without a rotation item, show the option as disabled and stop updating the UI
        if (rotationItem == null) {
            setRotationEnabled(false);
            return;
        }

        // This sets alpha to 1.0, and the rotation check below then overrides it, so the order
        // matters.
        setRotationEnabled(true);

        // Any non-zero rotation counts as on.
        mLeftPlaySwitchItem.setChecked(rotationItem.rotation != 0);

        if (rotationItem.rotation != 0) {
            mRotationImg.setAlpha(1.0f);
        } else {
            mRotationImg.setAlpha(0.3f);
        }

        if (mLeftPlaySwitchItem.getId() == R.id.game_left_play_itemview) {
            mLeftPlaySwitchItem.setPrimaryTextView(mLeftPlaySwitchItem.isChecked() ? getResources().getString(R.string.game_pad_advanced_left_play_switch_on) :
                    getResources().getString(R.string.game_pad_advanced_left_play_switch_off));
        } else {
            mLeftPlaySwitchItem.setPrimaryTextView(mLeftPlaySwitchItem.isChecked() ? "开启" : "关闭");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.game_left_play_itemview:
            case R.id.game_left_play_itemview_for_pubg:
                // Toggles first, then reads the new state. The listener gets only on or off, not a
                // rotation value.
                mLeftPlaySwitchItem.toggle();
                final boolean enabled = mLeftPlaySwitchItem.isChecked();
                if (enabled) {
                    mRotationImg.setAlpha(1.0f);
                } else {
                    mRotationImg.setAlpha(0.3f);
                }

                if (v.getId() == R.id.game_left_play_itemview) {
                    mLeftPlaySwitchItem.setPrimaryTextView(enabled ? getResources().getString(R.string.game_pad_advanced_left_play_switch_on) :
                            getResources().getString(R.string.game_pad_advanced_left_play_switch_off));
                } else {
                    mLeftPlaySwitchItem.setPrimaryTextView(enabled ? "开启" : "关闭");
                }

                if (onRotationSettingsListener != null) {
                    onRotationSettingsListener.onRotationChange(enabled);
                }
                break;

        }
    }

    public OnRotationSettingsListener onRotationSettingsListener;

    public interface OnRotationSettingsListener {
        void onRotationChange(boolean enable);
    }
}
