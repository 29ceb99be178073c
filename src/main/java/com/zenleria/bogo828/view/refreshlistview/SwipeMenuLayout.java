/*
 * One list row made of a content view and a horizontal strip of menu buttons built from the
 * SwipeMenu items. The row is exactly as wide as its parent and as tall as the content, and the
 * menu is laid out just past the right edge, outside the row's bounds. Each button reports this
 * layout and its own index to the list through onMenuItemClick. setContent replaces the content
 * view and keeps the menu.
 */
package com.zenleria.bogo828.view.refreshlistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * SwipeMenuListView 的一行：左边是原条目，菜单排在它右边，向左滚动即露出菜单
 */
class SwipeMenuLayout extends ViewGroup {

    final SwipeMenu mMenu;
    int mPosition;
    private View mContent;
    private final LinearLayout mMenuView;

    SwipeMenuLayout(final SwipeMenuListView listView, View content, SwipeMenu menu) {
        super(listView.getContext());
        mMenu = menu;
        mMenuView = new LinearLayout(menu.getContext());
        List<SwipeMenuItem> items = menu.getMenuItems();
        for (int i = 0; i < items.size(); i++) {
            SwipeMenuItem item = items.get(i);
            TextView title = new TextView(item.getContext());
            title.setGravity(Gravity.CENTER);
            title.setBackground(item.getBackground());
            title.setText(item.getTitle());
            title.setTextSize(item.getTitleSize());
            title.setTextColor(item.getTitleColor());
            // Copied into a final local so each click listener reports its own index.
            final int index = i;
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listView.onMenuItemClick(SwipeMenuLayout.this, index);
                }
            });
            // Each button takes its item's fixed width and fills the row's height.
            mMenuView.addView(title, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
        }
        addView(mMenuView);
        setContent(content);
    }

    View getContent() {
        return mContent;
    }

    void setContent(View content) {
        if (content != mContent) {
            if (mContent != null) {
                removeView(mContent);
            }
            mContent = content;
            // Index 0 keeps the content ahead of the menu in child order.
            addView(content, 0);
        }
    }

    int getMenuWidth() {
        // Valid only after a measure pass; before that it is 0.
        return mMenuView.getMeasuredWidth();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        int height = mContent.getMeasuredHeight();
        // The menu is measured with unbounded width, so its width is the sum of its buttons, and
        // with the content's exact height, so the buttons match the row.
        mMenuView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        // The row's width comes from the parent's spec alone, so the menu never widens the row.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        mContent.layout(0, 0, width, height);
        // Starts at x = width; e.g. a 1080px row with two 200px buttons puts the menu at
        // 1080–1480, out of view until the row scrolls.
        mMenuView.layout(width, 0, width + mMenuView.getMeasuredWidth(), height);
    }
}
