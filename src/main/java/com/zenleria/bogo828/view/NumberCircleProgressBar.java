/*
 * Draws a grey ring, a green arc that sweeps clockwise from the top in proportion to the progress,
 * and the percentage as centred text. setProgress clamps the value to 0–100 and invalidates the
 * view so it redraws.
 */
package com.zenleria.bogo828.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度条，中间显示百分比
 */
public class NumberCircleProgressBar extends View {

    private int mProgress;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private final float mStroke;

    public NumberCircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 2dp stroke, converted to pixels.
        mStroke = 2 * getResources().getDisplayMetrics().density;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The radius is inset by half the stroke so the ring stays inside the view.
        float r = Math.min(cx, cy) - mStroke / 2;
        mOval.set(cx - r, cy - r, cx + r, cy + r);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStroke);
        mPaint.setColor(0xFFDDDDDD);
        canvas.drawCircle(cx, cy, r, mPaint);
        mPaint.setColor(0xFF4CB849);
        // -90 degrees starts the arc at 12 o'clock; e.g. 25% sweeps 90 degrees.
        canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
        // 百分比文字
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(r * 0.6f);
        // Shifting the baseline by half of descent plus ascent centres the text vertically on cy.
        canvas.drawText(mProgress + "%", cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
