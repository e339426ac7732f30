/*
 * Help panel whose toolbar row acts as a close button: a tap on it is forwarded to the listener's
 * gamePadHelpClose, and the view does nothing else itself.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivarex.gamecontroller.R;

public class BsGamePadHelpView extends RelativeLayout {

    private LinearLayout mToolbarLayout;
    private OnGamePadHelpViewActionListener onGamePadHelpViewActionListener;

    public BsGamePadHelpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mToolbarLayout = findViewById(R.id.game_pad_help_toolbar);
        // The listener field is read at click time, not captured here, so it may be set before or
        // after inflation; while it is null a tap is ignored.
        mToolbarLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onGamePadHelpViewActionListener != null)
                    onGamePadHelpViewActionListener.gamePadHelpClose();
            }
        });
    }

    /**
     * 设置手柄帮助监听器
     *
     * @param onGamePadHelpViewActionListener
     */
    public void setOnGamePadHelpViewActionListener(OnGamePadHelpViewActionListener onGamePadHelpViewActionListener) {
        // Replaces any earlier listener, since only one is kept.
        this.onGamePadHelpViewActionListener = onGamePadHelpViewActionListener;
    }

    public interface OnGamePadHelpViewActionListener {

        void gamePadHelpClose();
    }
}
