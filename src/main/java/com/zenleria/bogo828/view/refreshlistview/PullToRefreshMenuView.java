/*
 * Pull-to-refresh wrapper around a SwipeMenuListView that uses the same top and bottom checks as
 * PullToRefreshListView.
 */
package com.zenleria.bogo828.view.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 可下拉刷新、条目可侧滑出菜单的列表
 */
public class PullToRefreshMenuView extends PullToRefreshBase<SwipeMenuListView> {

    public PullToRefreshMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
        // The attribute set is not passed on, so XML attributes set on this view do not reach the
        // inner list.
        return new SwipeMenuListView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return PullToRefreshListView.isAtTop(getRefreshableView());
    }

    @Override
    protected boolean isReadyForPullUp() {
        return PullToRefreshListView.isAtBottom(getRefreshableView());
    }
}
