/*
 * A settings-style row that inflates R.layout.item_view into itself, fills its primary and
 * secondary text from XML attributes, and keeps a switch and an icon in the right-hand widget
 * frame. Both start hidden, and showSwitchButton and setRightIcon each hide the other, so at most
 * one shows at a time. setEnabled passes the enabled state and the dimming on to the child views.
 */
package com.mivarex.bsperipheral.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivarex.gamecontroller.R;

public class ItemView extends LinearLayout {
    private TextView mPrimaryTextView;
    private TextView mSecondaryTextView;
    private BaseSlidingButton mSwitchButton;
    private ImageView mRightIcon;
    private String mPrimaryString;
    private String mSecondaryString;

    public ItemView(Context context) {
        super(context);
        // With null attrs the styled attributes yield no strings, so both text views start hidden.
        init(context, null);
    }

    public ItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // The attributes are read before inflating, and the TypedArray is recycled at once because
        // only the two strings are kept.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.item_view);
        mPrimaryString = typedArray.getString(R.styleable.item_view_itemViewPrimaryText);
        mSecondaryString = typedArray.getString(R.styleable.item_view_itemViewSecondaryText);
        typedArray.recycle();
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.item_view, this);
        // The layout's built-in icon slot is always hidden, so this row never shows a left icon.
        findViewById(android.R.id.icon).setVisibility(View.GONE);
        mPrimaryTextView = findViewById(android.R.id.title);
        mSecondaryTextView = findViewById(android.R.id.summary);
        mPrimaryTextView.setPadding(context.getResources().getDimensionPixelOffset(
                R.dimen.item_view_padding_left), 0, 0, 0);
        mSecondaryTextView.setPadding(context.getResources().getDimensionPixelOffset(
                R.dimen.item_view_padding_left), 0, 0, 0);
        LinearLayout layout = findViewById(android.R.id.widget_frame);
        layout.setPadding(0, 0, context.getResources().getDimensionPixelOffset(R.dimen.item_view_padding_right), 0);
        // The switch is inflated without a parent and added to the frame by hand, so the layout's
        // root must be a BaseSlidingButton or this cast fails.
        mSwitchButton = (BaseSlidingButton) LayoutInflater.from(context).inflate(R.layout.preference_widget_checkbox, null);
        layout.addView(mSwitchButton);
        mSwitchButton.setVisibility(View.GONE);
        // The right icon sits in the same frame and stays hidden until setRightIcon.
        mRightIcon = new ImageView(context);
        layout.addView(mRightIcon);
        mRightIcon.setVisibility(View.GONE);
        // This must run after the views are found, since setTextView dereferences the text views.
        setPrimaryTextView(mPrimaryString);
        setSecondaryTextView(mSecondaryString);
    }

    public void showSwitchButton() {
        if (mRightIcon != null) {
            mRightIcon.setVisibility(GONE);
        }
        if (mSwitchButton != null) {
            mSwitchButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mPrimaryTextView != null) {
            mPrimaryTextView.setEnabled(enabled);
            // When disabled, the title fades to half opacity, the summary only changes its enabled
            // state, and the right icon drops to 0.3.
            mPrimaryTextView.setAlpha(enabled ? 1.0f : 0.5f);
        }
        if (mSecondaryTextView != null) {
            mSecondaryTextView.setEnabled(enabled);
        }
        if (mSwitchButton != null) {
            mSwitchButton.setEnabled(enabled);
        }
        if (mRightIcon != null) {
            mRightIcon.setAlpha(enabled ? 1.0f : 0.3f);
        }
    }

    public void setPrimaryTextView(CharSequence text) {
        setTextView(getPrimaryTextView(), text);
    }

    public void setSecondaryTextView(CharSequence text) {
        setTextView(getSecondaryTextView(), text);
    }

    public boolean isChecked() {
        // The switch keeps its checked state while hidden, so this reflects the last setChecked or
        // toggle even when the icon is showing.
        return mSwitchButton.isChecked();
    }

    public void toggle() {
        if (mSwitchButton != null) {
            mSwitchButton.toggle();
        }
    }

    public TextView getPrimaryTextView() {
        return mPrimaryTextView;
    }

    public TextView getSecondaryTextView() {
        return mSecondaryTextView;
    }

    public void setChecked(boolean checked) {
        if (mSwitchButton != null) {
            mSwitchButton.setChecked(checked);
        }
    }

    public void setRightIcon(int iconResId) {
        // -1 counts as "no icon" and leaves both the icon and the switch as they were.
        if (mRightIcon != null && iconResId != -1) {
            if (mSwitchButton != null) {
                mSwitchButton.setVisibility(View.GONE);
            }
            mRightIcon.setVisibility(View.VISIBLE);
            mRightIcon.setImageResource(iconResId);
        }
    }

    private void setTextView(TextView textView, CharSequence text) {
        // Null or empty text hides the view instead of leaving a blank line, and non-empty text
        // makes it visible again.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }
}
