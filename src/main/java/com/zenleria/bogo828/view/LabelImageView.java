/*
 * Image button that also paints its content description over the image, so the button stays
 * recognisable even with a placeholder picture. The text is white with a black shadow, centred in
 * the view, and drawn at 12sp or smaller.
 */
package com.zenleria.bogo828.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * 只靠图片示意的按钮：在图片上写出它的 contentDescription，占位图片也看得出是什么按钮
 */
public class LabelImageView extends ImageView {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setShadowLayer(2, 0, 0, Color.BLACK);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence word = getContentDescription();
        // Without a description, only the image is drawn.
        if (word == null) {
            return;
        }
        // 字号 12sp，写不下时缩小到宽度的九成
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        float width = mPaint.measureText(word.toString());
        if (width > getWidth() * 0.9f) {
            // Scales the size by the ratio of allowed to measured width. For example, 200 px
            // measured in a 100 px view gives a factor of 90/200, so the text shrinks to 45% and
            // fits in 90 px.
            mPaint.setTextSize(mPaint.getTextSize() * getWidth() * 0.9f / width);
        }
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically instead of putting the baseline at the middle.
        canvas.drawText(word.toString(), getWidth() / 2f, getHeight() / 2f - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}
