/*
 * Vertical layout with a text header above a scrolling child that the subclass creates; vertical
 * drags at the child's edges become refresh requests. onInterceptTouchEvent records the down point
 * and takes over the gesture once checkDragStart sees a drag past the touch slop, more vertical
 * than horizontal, with the child at its top (pull down) or bottom (pull up). While pulling down,
 * the header grows by half the finger's travel. Letting go at or past the threshold calls
 * onPullDownToRefresh and keeps the header until onRefreshComplete. A pull up of the full
 * threshold calls onPullUpToRefresh.
 */
package com.zenleria.bogo828.view.refreshlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新的基类：上面是提示头，下面是可刷新的View
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The direction this gesture has claimed; DRAG_NONE leaves events to the child.
     */
    private static final int DRAG_NONE = 0, DRAG_DOWN = 1, DRAG_UP = 2;

    private final TextView mHeader;
    private final T mRefreshableView;
    private OnRefreshListener<T> mRefreshListener;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled;
    private boolean mScrollLoadEnabled;
    private boolean mRefreshing;
    private int mDrag = DRAG_NONE;
    private float mDownX, mDownY;
    private final int mTouchSlop;
    private final int mThreshold;// 松开即刷新的下拉距离（提示头高度）

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60dp in pixels.
        mThreshold = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = new TextView(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeader.setVisibility(GONE);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mThreshold));
        mRefreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 lets the child fill whatever the header leaves.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Called from the base constructor, before the subclass's own fields are initialised, so
     * implementations must not rely on those fields.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 可刷新的View是否已在顶部 */
    protected abstract boolean isReadyForPullDown();

    /** 可刷新的View是否已在底部 */
    protected abstract boolean isReadyForPullUp();

    public void setPullRefreshEnabled(boolean enabled) {
        mPullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        mPullLoadEnabled = enabled;
    }

    public void setScrollLoadEnabled(boolean enabled) {
        mScrollLoadEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mRefreshListener = listener;
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    /** 刷新结束，隐藏提示头 */
    public void onRefreshComplete() {
        // The owner must call this after onPullDownToRefresh; until then checkDragStart rejects
        // every new drag.
        mRefreshing = false;
        mHeader.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDrag = DRAG_NONE;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mDrag == DRAG_NONE) {
            checkDragStart(ev);
        }
        // Returning true takes the rest of the gesture from the child, so the following events go
        // to onTouchEvent.
        return mDrag != DRAG_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // dy is measured from the down point of the current gesture.
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDrag = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Covers gestures that reach this view directly rather than through interception.
                if (mDrag == DRAG_NONE) {
                    checkDragStart(ev);
                }
                if (mDrag == DRAG_DOWN) {
                    // Half the finger's travel, at least 1px; e.g. with a 120px threshold (density
                    // 2), a 300px drag gives a 150px header and the "release to refresh" text.
                    int height = Math.max(1, (int) (dy / 2));// 阻尼：头高度为手指移动的一半
                    mHeader.getLayoutParams().height = height;
                    mHeader.setText(height >= mThreshold ? "松开刷新" : "下拉刷新");
                    mHeader.setVisibility(VISIBLE);
                    mHeader.requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancel resets the same way as a release but never starts a refresh.
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (mDrag == DRAG_DOWN) {
                    if (released && dy / 2 >= mThreshold) {
                        mRefreshing = true;
                        // While refreshing, the header snaps to the threshold height.
                        mHeader.getLayoutParams().height = mThreshold;
                        mHeader.setText("正在刷新...");
                        mHeader.requestLayout();
                        if (mRefreshListener != null) {
                            mRefreshListener.onPullDownToRefresh(this);
                        }
                    } else {
                        mHeader.setVisibility(GONE);
                    }
                } else if (mDrag == DRAG_UP && released && -dy >= mThreshold && mRefreshListener != null) {
                    // Pulling up compares the full finger travel, not half, against the threshold,
                    // and shows no header.
                    mRefreshListener.onPullUpToRefresh(this);
                }
                mDrag = DRAG_NONE;
                break;
        }
        return true;
    }

    // 竖直方向滑过一定距离，且View在顶部(下拉)或底部(上拉加载)时开始拖动
    private void checkDragStart(MotionEvent ev) {
        float dy = ev.getY() - mDownY;
        // Ignores moves within the touch slop, moves that are mostly horizontal, and any move
        // while a refresh is running.
        if (mRefreshing || Math.abs(dy) <= mTouchSlop || Math.abs(dy) < Math.abs(ev.getX() - mDownX)) {
            return;
        }
        if (dy > 0 && mPullRefreshEnabled && isReadyForPullDown()) {
            mDrag = DRAG_DOWN;
        } else if (dy < 0 && (mPullLoadEnabled || mScrollLoadEnabled) && isReadyForPullUp()) {
            // Either the pull-load flag or the scroll-load flag allows pulling up.
            mDrag = DRAG_UP;
        }
    }
}
