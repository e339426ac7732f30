/*
 * A RelativeLayout that reports attachment to a window as onOpen and detachment as onClose to one
 * optional WindowActionListener.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BsGameControllKeyMapRelativeLayout extends RelativeLayout {

    private WindowActionListener mActionListener;

    public BsGameControllKeyMapRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(mActionListener !=null){
            mActionListener.onOpen();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mActionListener !=null){
            mActionListener.onClose();
        }
    }

    /**
     * Replaces any earlier listener. It must be set before attachment for onOpen to fire, and
     * passing null stops both callbacks.
     */
    public void setWindowActionListener(WindowActionListener listener){
        mActionListener = listener;
    }

    public interface WindowActionListener{
        void onOpen();
        void onClose();

    }
}
