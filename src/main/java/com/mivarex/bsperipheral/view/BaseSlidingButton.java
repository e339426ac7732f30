/*
 * A Switch that ignores touch input while it is not clickable. It returns false so the event stays
 * unconsumed, while calls such as toggle and setChecked still change its state.
 */
package com.mivarex.bsperipheral.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

public class BaseSlidingButton extends Switch {

    public BaseSlidingButton(Context context) {
        super(context);
    }

    public BaseSlidingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isClickable()) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
