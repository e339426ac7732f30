package com.mivarex.bsperipheral.gamepad;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.mivarex.bsperipheral.gamepad.view.BsGamePadGuideView;
import com.mivarex.bsperipheral.utils.ViewUtils;
import com.mivarex.gamecontroller.R;

/**
 * Shows the guide overlay. Closing it removes the view and drops the reference, so the next show
 * inflates a new one.
 */
public class BsGamePadGuideManager implements BsGamePadGuideView.OnGamePadGuideListener {

    private Context mContext;
    private WindowManager mWindowManager;
    private BsGamePadGuideView mBsGamePadGuideView;

    private static BsGamePadGuideManager sInstance;

    public static BsGamePadGuideManager getInstance(Context context) {
        if (sInstance == null ) {
            sInstance = new BsGamePadGuideManager(context);
        }
        return sInstance;
    }

    public BsGamePadGuideManager(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public void gamePadGuideClose() {
        // The reference is dropped only when the view was added. A view never added is kept for
        // the next show. A view has its window as parent from addView on, while it is attached
        // only from the next layout pass.
        if (mBsGamePadGuideView != null && mBsGamePadGuideView.getParent() != null) {
            mWindowManager.removeView(mBsGamePadGuideView);
            mBsGamePadGuideView = null;
        }
    }

    @Override
    public void showGameMappingView() {
        gamePadGuideClose();
    }

    /**
     * Closing first means a guide that is already shown gets replaced by a newly inflated view
     * rather than reused.
     */
    public void showGamepadGuideView() {
        gamePadGuideClose();
        if (mBsGamePadGuideView == null) {
            mBsGamePadGuideView = (BsGamePadGuideView)View.inflate(mContext, R.layout.game_pad_guide_layout, null);
            mBsGamePadGuideView.setGamePadGuideListener(this);
        }

        if (mBsGamePadGuideView.getParent() == null) {
            mWindowManager.addView(mBsGamePadGuideView, ViewUtils.getLayoutParams(mContext, ViewUtils.GAME_DOCK_VIEW_GAMEPAD));
        }
    }
}
