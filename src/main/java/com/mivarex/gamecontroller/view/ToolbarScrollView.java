/*
 * A ScrollView that slides a bound toolbar out of sight as content scrolls and animates it back in
 * or out according to drag direction. onScrollChange ties the toolbar's translationY to the scroll
 * offset within the first toolbarHeight pixels and may fade an optional mask view. onTouchEvent
 * detects drags past a slop once the content is scrolled beyond the toolbar, then starts a 300 ms
 * hide or show animation. While an animation runs, mAnimating stops onScrollChange from moving the
 * toolbar. Nothing moves until setToolbarView is called, and every scroll change is also forwarded
 * to the listener given to setOnScrollChangeListener.
 */
package com.mivarex.gamecontroller.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.mivarex.gamecontroller.R;

public class ToolbarScrollView extends ScrollView implements View.OnScrollChangeListener {
    private static final String TAG = "ToolbarScrollView";
    /**
     * Distance in pixels the toolbar moves up when fully hidden. It is also the scroll offset
     * beyond which drags, not scroll position, move the toolbar.
     */
    private int mToolbarHeight;
    private View mToolbar;
    /**
     * Optional view whose alpha fades with scrolling and animations. It stays null when the
     * toolbar has no action_layout child or no bg_mask child.
     */
    private View mMaskView;
    /**
     * The view registers itself with the superclass, so an outside listener is kept here and
     * called after the toolbar update.
     */
    private View.OnScrollChangeListener mOnScrollChangeListener;
    /**
     * True from an animation's start until its end or cancel, as set by the animator callbacks.
     */
    private boolean mAnimating;
    /**
     * Y of the current reference point; 0 means no drag is being tracked.
     */
    private float mTouchY;
    private int mTouchSlop;
    private ValueAnimator mAnimator;
    /**
     * Direction of the last triggered animation: true after a hide, false after a show, so
     * repeated drags the same way start nothing new.
     */
    private boolean mMoveUp;

    public ToolbarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Goes to super because this class overrides setOnScrollChangeListener to store outside
        // listeners instead.
        super.setOnScrollChangeListener(this);
        mTouchSlop = 78;
    }

    /**
     * Bind the toolbar view which you want to display
     */
    public void setToolbarView(@NonNull View toolbarView, int toolbarHeight) {
        this.mToolbarHeight = toolbarHeight;
        // With an action_layout child, only that child moves and a bg_mask view may fade; without
        // one, the whole given view moves and there is no mask.
        mToolbar = toolbarView.findViewById(R.id.action_layout);
        if (mToolbar == null) {
            mToolbar = toolbarView;
        } else {
            mMaskView = toolbarView.findViewById(R.id.bg_mask);
            if (mMaskView != null) {
                mMaskView.setBackgroundColor(0xE00B0C0B);
                // Starts clear, so the toolbar first scrolls away with the content; see
                // onScrollChange.
                mMaskView.setAlpha(0);
            }
        }
    }

    @Override
    public void setOnScrollChangeListener(View.OnScrollChangeListener onScrollChangeListener) {
        this.mOnScrollChangeListener = onScrollChangeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = ev.getY();
                // Cancelling fires onAnimationEnd, which clears mAnimating, so the toolbar stays
                // where it stopped and scroll tracking resumes.
                if (mAnimator != null && mAnimator.isRunning()) {
                    mAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTouchY > 0) {
                    // Example: with reference y 500, a move to 450 (dy -50) stays within the slop
                    // and keeps 500 as the reference. A move to 400 (dy -100) exceeds it and, once
                    // scrolled beyond mToolbarHeight, hides the toolbar.
                    float dy = ev.getY() - mTouchY;
                    if (Math.abs(dy) > mTouchSlop) {
                        //user moves more than the touch slop
                        if (this.getScrollY() > mToolbarHeight) {
                            if (dy < 0) {
                                //scroll up
                                if (!mMoveUp) {
                                    mMoveUp = true;
                                    hideWithAnim();
                                }
                            } else {
                                if (mMoveUp) {
                                    mMoveUp = false;
                                    showWithAnim();
                                }
                            }
                        }
                    } else {
                        // keep the start point until the movement exceeds the slop
                        break;
                    }
                }
                // The reference moves after a movement beyond the slop, also while scrolled within
                // the toolbar height. A MOVE that arrives with no reference point starts tracking
                // here.
                mTouchY = ev.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouchY = 0;
                break;
        }
        // The superclass handles every event, so normal scrolling continues alongside the toolbar
        // logic.
        return super.onTouchEvent(ev);
    }

    private void showWithAnim() {
        if (mToolbar == null) return;
        // Runs only when the toolbar is not fully shown. It animates from the current offset to 0
        // and moves the mask toward opaque.
        if (mToolbar.getTranslationY() < 0) {
            if (mAnimator != null && mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("translationY",
                    mToolbar.getTranslationY(), 0);
            if (mMaskView != null) {
                PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("alpha",
                        mMaskView.getAlpha(), 1);
                mAnimator = ValueAnimator.ofPropertyValuesHolder(pvh1, pvh2);
            } else {
                mAnimator = ValueAnimator.ofPropertyValuesHolder(pvh1);
            }
            mAnimator.setDuration(300);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float ty = (float) animator.getAnimatedValue("translationY");
                    mToolbar.setTranslationY(ty);
                    if (mMaskView != null) {
                        float alpha = (float) animator.getAnimatedValue("alpha");
                        mMaskView.setAlpha(alpha);
                    }
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Back at the top the mask is cleared, so the next scroll moves the toolbar
                    // instead of fading the mask.
                    if (ToolbarScrollView.this.getScrollY() == 0 && mMaskView != null) {
                        mMaskView.setAlpha(0);
                    }
                    mAnimating = false;
                }
            });
            mAnimator.start();
        }
    }

    private void hideWithAnim() {
        if (mToolbar == null) return;
        // Animates from the current offset to -mToolbarHeight and moves the mask toward clear;
        // nothing starts if the toolbar is already fully hidden.
        if (mToolbar.getTranslationY() > -mToolbarHeight) {
            if (mAnimator != null && mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("translationY",
                    mToolbar.getTranslationY(), -mToolbarHeight);
            if (mMaskView != null) {
                PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("alpha",
                        mMaskView.getAlpha(), 0);
                mAnimator = ValueAnimator.ofPropertyValuesHolder(pvh1, pvh2);
            } else {
                mAnimator = ValueAnimator.ofPropertyValuesHolder(pvh1);
            }
            mAnimator.setDuration(300);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    float ty = (float) animator.getAnimatedValue("translationY");
                    mToolbar.setTranslationY(ty);
                    if (mMaskView != null) {
                        float alpha = (float) animator.getAnimatedValue("alpha");
                        mMaskView.setAlpha(alpha);
                    }
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    mAnimating = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mAnimating = false;
                }
            });
            mAnimator.start();
        }
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // While an animation runs, it owns the toolbar position, so scroll tracking is skipped to
        // avoid both writing translationY. Before a toolbar is bound there is nothing to move.
        if (!mAnimating && mToolbar != null) {
            // At the top the toolbar is fully shown and the mask cleared, undoing any earlier
            // animation.
            if (scrollY == 0) {
                if (mMaskView != null) {
                    mMaskView.setAlpha(0);
                }
                mToolbar.setTranslationY(0.0f);
            } else if (scrollY <= mToolbarHeight) {
                // A fully shown toolbar with a clear mask scrolls away with the content. After the
                // show animation has made the mask opaque, scrolling fades the mask instead:
                // scrollY 60 with height 120 gives alpha 0.5. Without a mask it always scrolls away.
                if (mToolbar.getTranslationY() == 0) {
                    if (mMaskView == null || mMaskView.getAlpha() == 0) {
                        mToolbar.setTranslationY(-scrollY);
                    } else {
                        mMaskView.setAlpha(scrollY * 1.0f / mToolbarHeight);
                    }
                } else {
                    mToolbar.setTranslationY(-scrollY);
                }
            }
        }

        // Past mToolbarHeight the scroll position leaves the toolbar where it is, and only drags
        // move it. The outside listener is called on every change, even during an animation.
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
