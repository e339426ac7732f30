/*
 * A RelativeLayout that tells a registered listener when it is attached to or detached from a
 * window, so key-map UI can react to being shown or closed.
 */
package com.mivarex.gamecontroller.gamepad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BsGameControllKeyMapRelativeLayout extends RelativeLayout {
    /**
     * Typed as the ActionListener of BsGameControlKeyMapView, not the nested interface declared
     * below.
     */
    private BsGameControlKeyMapView.ActionListener mActionListener;

    public BsGameControllKeyMapRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A listener set after the layout is already attached never receives onOpen; a null
        // listener means no callback.
        if(mActionListener != null) {
            mActionListener.onOpen();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mActionListener != null) {
            mActionListener.onClose();
        }
    }

    public void setActionListener(BsGameControlKeyMapView.ActionListener listener) {
        mActionListener = listener;
    }

    /**
     * Has the same two callbacks but is not the type setActionListener accepts.
     */
    public interface ActionListener {
        void onOpen();
        void onClose();
    }
}
