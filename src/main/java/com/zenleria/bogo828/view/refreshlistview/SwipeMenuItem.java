/*
 * Describes one swipe menu button through plain getters and setters: its background, width, title
 * text, title size in sp and title colour.
 */
package com.zenleria.bogo828.view.refreshlistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 侧滑菜单项
 */
public class SwipeMenuItem {

    private final Context mContext;
    private Drawable background;
    /**
     * The numbers stay 0, and the title and background stay null, until they are set.
     */
    private int width;
    private String title;
    private int titleSize;// sp
    private int titleColor;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public Drawable getBackground() {
        return background;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
    }
}
