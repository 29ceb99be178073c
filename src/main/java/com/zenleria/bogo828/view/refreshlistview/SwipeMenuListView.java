/*
 * A ListView whose rows can be dragged left to reveal a menu behind them. setAdapter wraps the
 * caller's adapter in MenuAdapter, which puts each row view inside a SwipeMenuLayout with a
 * SwipeMenu filled by the creator and stamps the row's position on it. Both touch entry points run
 * handleSwipe first. handleSwipe finds the row under the finger, claims a clearly horizontal drag,
 * scrolls that row between 0 and its menu width, and snaps it open or shut on release. The open
 * row is kept in mOpenRow, so touching another row or clicking a menu item closes it.
 */
package com.zenleria.bogo828.view.refreshlistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 条目向左滑动露出菜单的ListView
 */
public class SwipeMenuListView extends ListView {

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnSwipeListener mOnSwipeListener;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * Distance in pixels a finger must move sideways before a drag can become a swipe.
     */
    private final int mTouchSlop;
    private float mDownX, mDownY;
    private SwipeMenuLayout mTouchRow;// 按下的行
    private SwipeMenuLayout mOpenRow;// 菜单已打开的行
    /**
     * Row scroll offset at ACTION_DOWN. Dragging a row that is already open continues from its
     * menu width instead of jumping back to 0.
     */
    private int mStartScroll;
    /**
     * True from the move that claims the gesture until UP or CANCEL; while true, moves only scroll
     * the row.
     */
    private boolean mSwiping;

    public SwipeMenuListView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        mOnSwipeListener = listener;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null is passed through unwrapped. Afterwards getAdapter() yields the wrapper, and the
        // caller's adapter is reached through getWrappedAdapter().
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    // 点击菜单项：回调后关闭菜单
    void onMenuItemClick(SwipeMenuLayout row, int index) {
        // The row is closed whatever the listener returns.
        if (mOnMenuItemClickListener != null) {
            mOnMenuItemClickListener.onMenuItemClick(row.mPosition, row.mMenu, index);
        }
        row.scrollTo(0, 0);
        if (mOpenRow == row) {
            mOpenRow = null;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Interception also sees events bound for a row's child views, so a drag starting on a
        // button inside a row is still claimed. Once this returns true, later events arrive
        // through onTouchEvent.
        return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || super.onTouchEvent(ev);
    }

    // 处理横向滑动，返回true表示事件用于滑动菜单
    private boolean handleSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // Outside any row this is -1, so getChildAt gets an out-of-range index, returns
                // null, and mTouchRow stays null. Header or footer views also give null.
                int position = pointToPosition((int) mDownX, (int) mDownY);
                View view = getChildAt(position - getFirstVisiblePosition());
                mTouchRow = view instanceof SwipeMenuLayout ? (SwipeMenuLayout) view : null;
                // 按到别的行时关闭已打开的菜单
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    mOpenRow.scrollTo(0, 0);
                    mOpenRow = null;
                }
                // For example, an open row with a 200-pixel menu has scrollX 200, so the drag
                // starts from 200.
                mStartScroll = mTouchRow == null ? 0 : mTouchRow.getScrollX();
                // DOWN is never consumed, so the ListView still tracks presses, clicks and
                // vertical scrolling.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping) {
                    float dx = ev.getX() - mDownX;
                    // A swipe needs a row with a non-empty menu and a move past the slop that is
                    // more horizontal than vertical. For example, dx -30 and dy 10 with slop 24
                    // starts a swipe. A rightward drag also qualifies, which lets an open row be
                    // closed.
                    if (mTouchRow == null || mTouchRow.getMenuWidth() == 0
                            || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
                        return false;
                    }
                    mSwiping = true;
                    // Keeps enclosing containers from taking the rest of this gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // 取消ListView自身对这次触摸的处理（按下、长按）
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    if (mOnSwipeListener != null) {
                        mOnSwipeListener.onSwipeStart(mTouchRow.mPosition);
                    }
                }
                // Dragging left increases the scroll. Start 0, down at x=300, now x=180 gives 120,
                // which is clamped to 100 if the menu is 100 wide.
                int scroll = mStartScroll + (int) (mDownX - ev.getX());
                mTouchRow.scrollTo(Math.max(0, Math.min(mTouchRow.getMenuWidth(), scroll)), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Taps and vertical drags fall through to the ListView.
                if (!mSwiping) {
                    return false;
                }
                mSwiping = false;
                // 滑过菜单一半宽度则打开，否则关闭
                boolean open = mTouchRow.getScrollX() > mTouchRow.getMenuWidth() / 2;
                mTouchRow.scrollTo(open ? mTouchRow.getMenuWidth() : 0, 0);
                mOpenRow = open ? mTouchRow : null;
                if (mOnSwipeListener != null) {
                    mOnSwipeListener.onSwipeEnd(mTouchRow.mPosition);
                }
                return true;
        }
        return false;
    }

    /**
     * 把原adapter的每一行包进带菜单的 SwipeMenuLayout
     */
    private class MenuAdapter implements WrapperListAdapter {

        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A non-null convertView was returned by this method earlier, so it is a
            // SwipeMenuLayout. View types come from the wrapped adapter, so the reused content
            // suits this position's type.
            SwipeMenuLayout row = (SwipeMenuLayout) convertView;
            if (row == null) {
                // A menu is built only when a row is first created. Reused rows keep their menu,
                // so the creator cannot tailor it per position.
                SwipeMenu menu = new SwipeMenu(getContext());
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new SwipeMenuLayout(SwipeMenuListView.this, mAdapter.getView(position, null, parent), menu);
            } else {
                row.setContent(mAdapter.getView(position, row.getContent(), parent));
                // A reused row starts closed even if it was open at its former position.
                row.scrollTo(0, 0);
            }
            // The position read by the swipe and menu-click callbacks.
            row.mPosition = position;
            return row;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers attach straight to the wrapped adapter, so its notifyDataSetChanged
            // reaches the ListView.
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
