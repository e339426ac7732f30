/*
 * Guide panel with two tap targets: the close image asks the listener to close the guide, and the
 * guide text asks it to show the mapping view. The view changes nothing itself, so with no
 * listener set both taps do nothing.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivarex.gamecontroller.R;

public class BsGamePadGuideView extends RelativeLayout implements View.OnClickListener {

    private Context mContext;
    private OnGamePadGuideListener gamePadGuideListener;
    private ImageView mGuideCloseImg;
    private TextView mGuideText;

    public BsGamePadGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Both click targets are wired once after inflation, so their ids must exist in the inflated
     * layout or the setOnClickListener calls fail.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mGuideCloseImg = findViewById(R.id.game_pad_guide_img);
        mGuideText = findViewById(R.id.game_pad_guide_text);
        mGuideCloseImg.setOnClickListener(this);
        mGuideText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Routing is by view id so that one handler serves both children; any other id falls to
        // default and is ignored.
        switch (v.getId()) {
            case R.id.game_pad_guide_img:
                if (gamePadGuideListener != null) {
                    gamePadGuideListener.gamePadGuideClose();
                }
                break;
            case R.id.game_pad_guide_text:
                if (gamePadGuideListener != null) {
                    gamePadGuideListener.showGameMappingView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置手柄引导page监听器
     *
     * @param gamePadGuideListener
     */
    public void setGamePadGuideListener(OnGamePadGuideListener gamePadGuideListener) {
        // Only one listener is kept; setting another replaces it, and passing null turns both taps
        // into no-ops.
        this.gamePadGuideListener = gamePadGuideListener;
    }

    public interface OnGamePadGuideListener {

        void showGameMappingView();

        void gamePadGuideClose();
    }
}
