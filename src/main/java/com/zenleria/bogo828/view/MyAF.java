/*
 * Playing indicator that inherits the label drawing and runs its frame animation only while it is
 * actually shown, stopping it otherwise. It re-checks when attached and on every visibility change
 * of itself or an ancestor.
 */
package com.zenleria.bogo828.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 正在播放标志：src 是 animation-list，显示时播放帧动画
 */
public class MyAF extends LabelImageView {

    public MyAF(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // Does nothing unless the image is an AnimationDrawable. isShown also checks ancestors, so
        // hiding a parent stops the animation too.
        if (getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) getDrawable();
            if (isShown()) {
                anim.start();
            } else {
                anim.stop();
            }
        }
    }
}
