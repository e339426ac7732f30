/*
 * Renders a seek bar made of a background track, a level-driven fill and a row of numbered tick
 * marks above the bar. inflate loads the sizes, colours and the tick drawable from attributes into
 * fields and paints. A bounds change or a level change reruns updateRect to place the strips, and
 * a bounds change also creates a new fill shader. The enabled flag comes from onStateChange and
 * decides in draw whether the fill and labels use their normal or disabled colours. If inflate
 * never runs, the tick drawable stays null and the bar height stays 0, so nothing but empty strips
 * appears.
 */
package com.mivarex.bsperipheral.gamepad.view;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.mivarex.gamecontroller.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BsGamePadAdvancedSeekbarDrawableForPubg extends Drawable {

    /**
     * Since both stops are equal, the gradient gives a uniform fill colour rather than a blend.
     */
    private int[] mColors = {0xFFFFC700, 0xFFFFC700};
    private int mProgressDrawableHeight;
    private Drawable mTickMark;
    private int mTickMarkCounts;
    private int mBackgroundColor;
    private int mProgressDisableColor;
    private int mTickMarkTextSize;
    private int mTickMarkTextColor;
    private int mTickMarkTextDisableColor;
    private int mDefaultColor;
    /**
     * True by default, so drawing uses the enabled colours before any state is applied.
     */
    private boolean mEnabled = true;

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LinearGradient mLinearGradient;
    private RectF mDrawableRectF = new RectF();

    private Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mBackgroundRectF = new RectF();

    private Paint mDisablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Paint mTickMarkTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * This is the top of the Drawable level scale; the fill width is the level divided by this
     * value.
     */
    private static final int MAX_LEVEL = 10000;


    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        super.inflate(r, parser, attrs, theme);
        // A missing colour defaults to 0 (fully transparent), and a missing height defaults to 0
        // (no bar).
        TypedArray a = obtainCustomAttributes(r, theme, attrs, R.styleable.GradientDrawableWithTickMarkText);
        mProgressDrawableHeight = a.getDimensionPixelOffset(R.styleable.GradientDrawableWithTickMarkText_tickBarHeight, 0);
        mTickMark = a.getDrawable(R.styleable.GradientDrawableWithTickMarkText_tickBarMark);
        mTickMarkCounts =  a.getInt(R.styleable.GradientDrawableWithTickMarkText_tickBarMarkCount, 0);
        mBackgroundColor =  a.getColor(R.styleable.GradientDrawableWithTickMarkText_tickBarColor, 0);
        mProgressDisableColor =  a.getColor(R.styleable.GradientDrawableWithTickMarkText_tickBarDisabledColor, 0);
        mTickMarkTextSize = a.getDimensionPixelSize(R.styleable.GradientDrawableWithTickMarkText_tickBarTextSize, 0);
        mTickMarkTextColor = a.getColor(R.styleable.GradientDrawableWithTickMarkText_tickBarTextColor, 0);
        mTickMarkTextDisableColor = a.getColor(R.styleable.GradientDrawableWithTickMarkText_tickBarTextDisabledColor, 0);
        mDefaultColor = a.getColor(R.styleable.GradientDrawableWithTickMarkText_tickBarCenterColor, 0);

        a.recycle();

        mBackgroundPaint.setColor(mBackgroundColor);
        mDisablePaint.setColor(mProgressDisableColor);
        mTickMarkTextPaint.setTextSize(mTickMarkTextSize);
        mTickMarkTextPaint.setColor(mTickMarkTextColor);
    }


    @Override
    public void draw(Canvas canvas) {
        // The fill shares the background's vertical span, so drawing the fill second covers the
        // background from the left edge.
        canvas.drawRect(mBackgroundRectF, mBackgroundPaint);
        if (mEnabled) {
            canvas.drawRect(mDrawableRectF, mPaint);
            // This colour applies to the "-2" label drawn before the tick loop starts recolouring.
            mTickMarkTextPaint.setColor(mTickMarkTextColor);
        } else {
            canvas.drawRect(mDrawableRectF, mDisablePaint);
            mTickMarkTextPaint.setColor(mTickMarkTextDisableColor);
        }
        drawTickMarks(canvas);
    }

    protected void drawTickMarks(Canvas canvas) {
        if (mTickMark != null) {
            final int count = mTickMarkCounts;
            final int w = getBounds().width();
            final int h = getBounds().height();
            int half_h = getBounds().top + getBounds().height() / 2; // draw middle

            // At least two intervals are needed; with a count of 0 or 1, no marks or labels are
            // drawn.
            if (count > 1) {
                final int bw = mTickMark.getIntrinsicWidth();
                final int bh = mTickMark.getIntrinsicHeight();

                // A negative intrinsic size counts as unknown and falls back to a half-size of 1
                // pixel.
                final int hbw = bw >= 0 ? bw / 2 : 1;
                final int hbh = bh >= 0 ? bh / 2 : 1;

                // The mark is centred on the origin, so each translate moves it onto the next tick
                // position.
                mTickMark.setBounds(-hbw, -hbh, hbw, hbh);

                // Example: with bounds 300 wide and a count of 3, the marks fall at 0, 100, 200
                // and 300.
                final float spacing = (w) / ((float) count);
                final int saveCount = canvas.save();
                canvas.translate(0, half_h);
                canvas.drawText("-2", - measureText("-2")/2, -35, mTickMarkTextPaint);
                // The loop runs count + 1 times, drawing one mark per pass and then shifting right
                // by one spacing.
                for (int i = 0; i <= count; i++) {
                    mTickMark.draw(canvas);
                    // The label drawn in this pass belongs to the next mark. For count 3 the
                    // labels read -2, -1, 0, 1, so "0" sits on the third mark.
                    String num = (i - 1) + "";
                    if (num.equals("0")) {
                        if (mEnabled) {
                            mTickMarkTextPaint.setColor(mDefaultColor);
                        } else {
                            mTickMarkTextPaint.setColor(mTickMarkTextDisableColor);
                        }
                    } else {
                        if (mEnabled) {
                            mTickMarkTextPaint.setColor(mTickMarkTextColor);
                        } else {
                            mTickMarkTextPaint.setColor(mTickMarkTextDisableColor);
                        }
                    }
                    // The number computed on the final pass would fall beyond the last mark, so it
                    // is not drawn.
                    if (i < count) {
                        canvas.drawText(num, spacing - measureText(num)/2, -35, mTickMarkTextPaint);
                    }
                    canvas.translate(spacing, 0);
                }
                // Undoes both translations, including the vertical shift to the centre line.
                canvas.restoreToCount(saveCount);
            }
        }
    }

    private int measureText(String text){
        Rect rect = new Rect();
        mTickMarkTextPaint.getTextBounds(text, 0, text.length(), rect);
        // The truncated advance width is halved by callers to centre each label horizontally on
        // its mark.
        return (int) mTickMarkTextPaint.measureText(text);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateRect();
        mLinearGradient = new LinearGradient(bounds.left,
                0, bounds.right, 0, mColors, null, Shader.TileMode.CLAMP);
        // The fill paint takes the new shader, so the next draw uses gradient coordinates that
        // match the bounds.
        mPaint.setShader(mLinearGradient);
    }

    @Override
    protected boolean onLevelChange(int level) {
        updateRect();
        // Always reports a change, so the host redraws after every level update.
        return true;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    protected boolean onStateChange(int[] state) {
        super.onStateChange(state);
        boolean enabled = false;
        // The loop stops at the first state_enabled entry; without one, mEnabled becomes false.
        for (int i : state) {
            if (i == android.R.attr.state_enabled) {
                enabled = true;
                break;
            }
        }
        mEnabled = enabled;
        // Returning true makes the host redraw with the new enabled or disabled colours.
        return true;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    private void updateRect() {
        final Rect bounds = getBounds();
        final int barHeight = mProgressDrawableHeight;

        mDrawableRectF.left = bounds.left;
        // Integer arithmetic: with left 10, right 210 and level 2500, the fill ends at 10 + 200 *
        // 2500 / 10000 = 60.
        mDrawableRectF.right = bounds.left + (bounds.right - bounds.left) * getLevel() / MAX_LEVEL;
        // Centres the bar height in the bounds; for bounds 20 to 80 and height 20, the strip runs
        // from 40 to 60.
        mDrawableRectF.top = (bounds.bottom + bounds.top - barHeight) / 2;
        mDrawableRectF.bottom = mDrawableRectF.top + barHeight;

        mBackgroundRectF.left = bounds.left;
        mBackgroundRectF.right = bounds.right;
        mBackgroundRectF.top = mDrawableRectF.top;
        mBackgroundRectF.bottom = mDrawableRectF.bottom;
    }

    private TypedArray obtainCustomAttributes(Resources r, Resources.Theme t, AttributeSet attrs, int[] attr) {
        // With a theme, theme attributes in the XML are resolved; without one, the plain resource
        // lookup is used.
        return (t == null) ? r.obtainAttributes(attrs, attr) : t.obtainStyledAttributes(attrs, attr, 0, 0);
    }

}
