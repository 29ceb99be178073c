/*
 * Pull-to-refresh wrapper around a plain ListView; PullToRefreshMenuView reuses its static edge
 * checks.
 */
package com.zenleria.bogo828.view.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新的ListView
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new ListView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return isAtTop(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullUp() {
        return isAtBottom(getRefreshableView());
    }

    static boolean isAtTop(ListView listView) {
        View first = listView.getChildAt(0);
        // An empty list counts as being at the top; otherwise the first visible row must be
        // position 0 and must not be scrolled above the list's top edge.
        return first == null || (listView.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
    }

    static boolean isAtBottom(ListView listView) {
        View last = listView.getChildAt(listView.getChildCount() - 1);
        // An empty list never counts as being at the bottom; the last adapter row must be visible
        // and must end within the list's height.
        return last != null && listView.getLastVisiblePosition() == listView.getCount() - 1
                && last.getBottom() <= listView.getHeight();
    }
}
