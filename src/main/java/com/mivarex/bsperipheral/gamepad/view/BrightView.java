/*
 * Draws a three-band sweep gradient in the attribute color that rotates around the view's centre
 * and shows only through a mask bitmap. The constructor sets up an endless 0 to 360 degree
 * animator and reads the mask and color from XML. onSizeChanged builds the gradient and sizes the
 * mask. Each animation tick rotates the gradient's local matrix and invalidates, and onDraw fills
 * a layer with the gradient and cuts it with the mask. The animator starts on attach and is
 * cancelled on detach.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.mivarex.gamecontroller.R;

public class BrightView extends View implements ValueAnimator.AnimatorUpdateListener {
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final int CENTER_COLOR = 0xFF000000;//中心颜色
    private static final int END_COLOR = 0xFF000000;//渐变到的颜色
    /**
     * Set from the view's own attributes by the constructor.
     */
    private int mStartColor = 0xFF00C03C;//渐变开始的颜色
    private int[] mColors;

    private static final int DURATION = 8 * 1000;// 补间动画时长，用来控制旋转的速度
    private PorterDuffXfermode mPorterDuffXfermode;// Xfermode设置为PorterDuff.Mode.DST_IN模式
    private RectF mRect = new RectF();// 遮罩渲染的响应区域
    private Matrix mMatrix = new Matrix();// 渐变旋转
    private BitmapDrawable mDrawable;
    private SweepGradient mSweepGradient;
    private ValueAnimator mDegreesAnimator = ValueAnimator.ofInt(0, 360);// 从0到360 ，360度渐变 = 渐变一圈

    public BrightView(Context context, AttributeSet attrs){
        super(context, attrs);
        mDegreesAnimator.setInterpolator(new LinearInterpolator());// 匀速线性插值器
        // At 8000 ms per 360 degrees the gradient turns 45 degrees a second; with bands 120
        // degrees apart, a band passes a fixed point about every 2.7 seconds.
        mDegreesAnimator.setDuration(DURATION);
        mDegreesAnimator.setRepeatCount(ValueAnimator.INFINITE);// 无限重复
        mDegreesAnimator.addUpdateListener(this);
        mPorterDuffXfermode =  new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        // brightViewMask must be supplied, since onSizeChanged and onDraw use mDrawable without a
        // null check; the fallback color equals the field's initial value.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.bright_view_style);
        // The mask must be a BitmapDrawable, because its paint carries the mask mode.
        mDrawable = (BitmapDrawable) array.getDrawable(R.styleable.bright_view_style_brightViewMask);
        mStartColor = array.getColor(R.styleable.bright_view_style_brightViewColor, 0xff00c03c);
        array.recycle();
        // With null positions the ten colors sit 40 degrees apart, so mStartColor lands at 0, 120,
        // 240 and 360 degrees. That gives three bands, seamless where 360 meets 0.
        mColors= new int[]{mStartColor, CENTER_COLOR,CENTER_COLOR,mStartColor,CENTER_COLOR,CENTER_COLOR,
                mStartColor, CENTER_COLOR,CENTER_COLOR,mStartColor};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //在透明图层中画图
        canvas.saveLayer(0, 0, getWidth(), getBottom(), mPaint);
        canvas.drawRect(mRect, mPaint);
        // DST_IN keeps the gradient only where the mask has alpha, scaled by that alpha. Because
        // this happens inside the saved layer, it clears only the layer and not what was drawn
        // beneath the view.
        mDrawable.getPaint().setXfermode(mPorterDuffXfermode);
        mDrawable.draw(canvas);

        //画完后把缓冲区的图画到Canvas上
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 以View中心为渲染基准点，渐变颜色方向沿着圆周扫描
        mSweepGradient = new SweepGradient(w/2,h/2, mColors, null);
        // A fresh gradient replaces the old one on each size change; it starts unrotated and picks
        // up the angle on the next animation tick.
        mPaint.setShader(mSweepGradient);
        mRect.left = 0;
        mRect.top = 0;
        mRect.right = w;
        mRect.bottom = h;
        // Stretches the mask to the full view so it lines up with the gradient rectangle.
        mDrawable.setBounds(0, 0, w, h);
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int degrees = (int) animation.getAnimatedValue();
        // The animator starts on attach and can tick before the first layout, when mSweepGradient
        // is still null, so those frames are skipped.
        if (mMatrix != null && mSweepGradient != null) {
            // Matrix保存角度和以View中心为原点的旋转信息
            mMatrix.setRotate(degrees,getWidth()/2,getHeight()/2);
            // 刷新渐变色
            mSweepGradient.setLocalMatrix(mMatrix);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling stops the ticks that would keep invalidating a detached view; since
        // startAnimation is private, only a later attach restarts it, from 0 degrees.
        stopAnimation();
    }



    private void startAnimation(){
        mDegreesAnimator.start();
    }

    public void stopAnimation(){
        mDegreesAnimator.cancel();
    }
}
