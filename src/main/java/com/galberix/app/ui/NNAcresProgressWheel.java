/*
 * Draws a 270-degree gray arc and turns it by 10 degrees on every frame. onSizeChanged fits a
 * square box, inset by half the stroke, into the padded area. onDraw paints the arc at the current
 * start angle, then advances the angle and asks for the next frame while the view is VISIBLE. The
 * only animation state is mStartAngle, which is kept between frames.
 */
package com.galberix.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small indeterminate progress indicator: an arc that spins while the view is visible.
 */
public class NNAcresProgressWheel extends View {

    private static final float SWEEP_ANGLE = 270f;
    private static final float DEGREES_PER_FRAME = 10f;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mStartAngle = 0f;

    public NNAcresProgressWheel(Context context) {
        this(context, null);
    }

    public NNAcresProgressWheel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NNAcresProgressWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(Color.GRAY);
        // The stroke is 3 dp; on a density-2 screen that is 6 pixels.
        mPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the stroke keeps the round-capped line inside the view. Example:
        // w=100, h=60, no padding, stroke 6 gives size=60, left=20, top=0 and bounds (23, 3, 77,
        // 57).
        float inset = mPaint.getStrokeWidth() / 2;
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        mBounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(mBounds, mStartAngle, SWEEP_ANGLE, false, mPaint);
        if (getVisibility() == VISIBLE) {
            // The angle wraps at 360, so 350 + 10 gives 0, and a full turn takes 36 frames. When
            // the view is not VISIBLE no next frame is requested, so the spin stops.
            mStartAngle = (mStartAngle + DEGREES_PER_FRAME) % 360f;
            postInvalidateOnAnimation();
        }
    }
}
