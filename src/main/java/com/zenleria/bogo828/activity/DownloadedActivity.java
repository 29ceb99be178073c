/*
 * Shows the story audio files found under the application's base path in a pull-to-refresh list
 * with swipe menus, and lets the user play, select and delete them. Touch listeners, click
 * listeners, the swipe menu and the delete popup do not change the adapter directly. Instead they
 * post integer codes to downloadHandler, which switches DownloadAdapter's edit and selection modes
 * and, for code 5, deletes every checked file from disk and rebuilds the list. The list field is
 * shared by the row callbacks, the handler and the popup, and it is replaced on delete and on
 * pull-down refresh, so row positions index the same list the adapter shows. Tapping a row outside
 * edit mode passes the list and position to MyApplication's global playback fields and to
 * MusicService. A broadcast receiver, registered in onCreate and removed in onDestroy, keeps the
 * playing indicator in step with MyApplication.music_state.
 */
package com.zenleria.bogo828.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.adapter.DownloadAdapter;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.LogUtils;
import com.zenleria.bogo828.view.MyAF;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshBase;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshMenuView;
import com.zenleria.bogo828.view.refreshlistview.SwipeMenu;
import com.zenleria.bogo828.view.refreshlistview.SwipeMenuCreator;
import com.zenleria.bogo828.view.refreshlistview.SwipeMenuItem;
import com.zenleria.bogo828.view.refreshlistview.SwipeMenuListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedActivity extends BaseActivity implements View.OnClickListener, PullToRefreshBase.OnRefreshListener<SwipeMenuListView> {
    /**
     * Log tag passed to LogUtils by the edit-mode branch of downloadHandler.
     */
    private String Tag = "DownloadActivity";

    private SwipeMenuListView mListView;
    private PullToRefreshMenuView refreshlistview;
    private TextView topcenter_tv, optdelete_tv;
    private TextView back_tv, optselectall_tv, complete_tv;
    private ImageView back_iv, edit_iv;
    private MyAF playing_iv;
    private RelativeLayout editable_rl, diseditable_rl;
    /**
     * Rows currently shown. Each StoryItem's isCheck flag marks it for deletion by message 5. The
     * field is reassigned after a delete and after a pull-down refresh.
     */
    List<StoryItem> list;
    private DownloadAdapter mAdapter;
    private List<ApplicationInfo> mAppList;
    private PopupWindow mPopupWindow;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {

                default:
                    break;
            }
        }
    };
    private int count = 0;
    /**
     * Message codes are 0 to enter edit mode, 1 to leave it, 2 to select all, 3 to clear the
     * selection and 5 to delete the checked rows. A posted code is handled only after the callback
     * that posted it has returned.
     */
    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            switch (what) {
                case 0://进入编辑
                    LogUtils.e(Tag, "编辑");
                    // Entering edit mode resets the select-all toggle and its label, so a new edit
                    // session starts on "select all" even if the last one ended on "cancel".
                    isSelectAll = false;
                    optselectall_tv.setText(R.string.text_op_select_all);
                    mAdapter.setEditable(true);
                    mAdapter.refresh();
                    break;
                case 1://完成
                    mAdapter.setEditable(false);
                    mAdapter.setSelectAll(false);
                    mAdapter.refresh();
                    break;
                case 2: // 全选
                    mAdapter.setSelectAll(true);
                    mAdapter.refresh();
                    break;
                case 3: //取消全选
                    mAdapter.setSelectAll(false);
                    mAdapter.refresh();
                    break;
                case 5://删除
                    list = mAdapter.getList();
                    int size = list.size();
                    // The loop reads the unchanged list and removes items from this copy, so index
                    // i stays valid. For example, with [A, B, C] and only B checked, size is 3,
                    // temp ends as [A, C], and B's file is removed from disk.
                    List<StoryItem> temp = new ArrayList<StoryItem>(list);
                    for (int i = 0; i < size; i++) {
                        if (list.get(i).isCheck) {
                            temp.remove(list.get(i));
                            // Each file is located by its fileName relative to the base path and
                            // deleted only if it exists on disk.
                            File f = new File(myApplication.basePath, list.get(i).fileName);
                            if (f.exists()) {
                                f.delete();
                            }

                        }
                    }
                    // The field is replaced with the survivors before the adapter is refreshed, so
                    // later item clicks and swipe positions index the same list the adapter now
                    // shows.
                    list = new ArrayList<StoryItem>(temp);
                    mAdapter.refresh(list);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Time of the last ACTION_DOWN on either back control, or -1 before any press.
     */
    private int clickTime = -1;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // This is truncated to int the same way as clickTime, so the subtraction
                    // compares like values. A press at t followed by a release at t+120 gives 120,
                    // which closes the screen only if SHORT_CLICK is at least 120.
                    int currTime = (int) System.currentTimeMillis();
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            back_iv.setImageResource(R.mipmap.left_return_normal);
                            back_tv.setTextColor(getResources().getColor(R.color.context_color));
                            // Only a short press closes the screen. A longer press just restores
                            // the normal look.
                            if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
                                finish();
                                overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
                            }
                            break;
                        case R.id.tv_optdelete: // 删除
                            optdelete_tv.setTextColor(getResources().getColor(R.color.context_color));
                            optdelete_tv.setBackgroundResource(R.mipmap.like_btn_delete_n);
                            // The delete button in the edit bar removes every row whose isCheck is
                            // set.
                            downloadHandler.sendEmptyMessage(5);
                            break;
                        case R.id.tv_optselectall: // 全选
                            optselectall_tv.setTextColor(getResources().getColor(R.color.context_color));
                            optselectall_tv.setBackgroundResource(R.mipmap.like_btn_delete_n);
                            // isSelectAll follows the button label, flipping it between "select
                            // all" and "cancel select all" on each release.
                            if (!isSelectAll) {
                                isSelectAll = true;
                                downloadHandler.sendEmptyMessage(2);
                                optselectall_tv.setText(R.string.text_op_cancle_select_all);
                            } else {
                                isSelectAll = false;
                                downloadHandler.sendEmptyMessage(3);
                                optselectall_tv.setText(R.string.text_op_select_all);
                            }
                            break;
                        case R.id.tv_complete:
                            complete_tv.setTextColor(getResources().getColor(R.color.context_color));
                            // Leaving edit mode swaps the header bars back, and message 1 clears
                            // both the editable and the select-all flags on the adapter.
                            editable_rl.setVisibility(View.GONE);
                            diseditable_rl.setVisibility(View.VISIBLE);
                            downloadHandler.sendEmptyMessage(1);
                            break;
                        default:
                            break;
                    }
                    break;
                // On press, the colors and backgrounds switch to their pressed versions, and the
                // ACTION_UP branch restores the normal ones.
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            clickTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.left_return_press);
                            back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            break;
                        case R.id.tv_optdelete:
                            optdelete_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            optdelete_tv.setBackgroundResource(R.mipmap.like_btn_delete_s);
                            break;
                        case R.id.tv_optselectall:
                            optselectall_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            optselectall_tv.setBackgroundResource(R.mipmap.like_btn_delete_s);
                            break;
                        case R.id.tv_complete:
                            complete_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Returning true for ACTION_DOWN is what lets these views receive the matching
            // ACTION_UP, because the whole gesture is consumed here.
            return true;
        }
    };
    private boolean isSelectAll = false;

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.play.ACTION_MUSIC_STATE_CHANGED")) {
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                // A state of 1 counts as playing. Any other value hides the indicator with
                // INVISIBLE, so it keeps its layout space.
                if (MyApplication.music_state == 1) {
                    playing_iv.setVisibility(View.VISIBLE);
                } else {
                    playing_iv.setVisibility(View.INVISIBLE);
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloaded);
        initView();
        // The receiver is registered here and unregistered in onDestroy, so it keeps receiving
        // while the activity is paused.
        IntentFilter filter = new IntentFilter("com.play.ACTION_MUSIC_STATE_CHANGED");
        registerReceiver(mReceiver, filter);
    }

    private void initView() {
        topcenter_tv = (TextView) findViewById(R.id.tv_center);
        topcenter_tv.setText(R.string.text_tab_downloaded);

        playing_iv = (MyAF) findViewById(R.id.iv_playing);
        playing_iv.setOnClickListener(this);
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv.setText(R.string.text_main_story);
        back_iv.setOnTouchListener(touchListener);
        back_tv.setOnTouchListener(touchListener);

        edit_iv = (ImageView) findViewById(R.id.iv_edit);
        complete_tv = (TextView) findViewById(R.id.tv_complete);
        optdelete_tv = (TextView) findViewById(R.id.tv_optdelete);
        optselectall_tv = (TextView) findViewById(R.id.tv_optselectall);

        editable_rl = (RelativeLayout) findViewById(R.id.rl_editable);
        diseditable_rl = (RelativeLayout) findViewById(R.id.rl_noedit);
        edit_iv.setOnClickListener(this);
        complete_tv.setOnTouchListener(touchListener);
        optdelete_tv.setOnTouchListener(touchListener);
        optselectall_tv.setOnTouchListener(touchListener);

        /****************************加载数据******************************************/
        refreshlistview = (PullToRefreshMenuView) findViewById(R.id.listview);
        // Only pull-down refresh reloads data. Scroll loading is enabled, but onPullUpToRefresh
        // does nothing.
        refreshlistview.setPullLoadEnabled(false);
        refreshlistview.setScrollLoadEnabled(true);
        refreshlistview.setOnRefreshListener(this);
        mListView = refreshlistview.getRefreshableView();

        // The initial contents come from scanning the base path, the same call that pull-down
        // refresh repeats.
        list = myApplication.scanFile(myApplication.basePath);

        mAdapter = new DownloadAdapter(this, list);
        mAdapter.setEditable(false);
        mListView.setAdapter(mAdapter);

        // Each row gets a single menu item, so index 0 in the menu click listener is this delete
        // item.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                //create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        DownloadedActivity.this);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // A width of 90 dp is converted to pixels, for example 180 px at a density of 2.0.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };

        mListView.setMenuCreator(creator);
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // The swiped row is marked checked before the popup opens, because message
                        // 5 deletes checked rows. Any rows already checked in edit mode are
                        // deleted along with it.
                        list.get(position).isCheck = true;
                        showDeletePop(position);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // set SwipeListener
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // swipe start
                refreshlistview.setPullRefreshEnabled(false);
            }

            @Override
            public void onSwipeEnd(int position) {
                // swipe end
                refreshlistview.setPullRefreshEnabled(true);
            }
        });
        /**
         * 设置滑动的监听
         */
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In edit mode, a tap only toggles the row's check flag and redraws the list, with
                // no playback.
                if (mAdapter.isEditable()) {
                    if (list.get(position).isCheck) {
                        list.get(position).isCheck = false;
                    } else {
                        list.get(position).isCheck = true;
                    }
                    mAdapter.notifyDataSetChanged();

                } else {
                    // This branch requires a global song list, a playing index within its bounds,
                    // and a state of 1. With five songs, an index of 4 passes (4 <= 4), while -1
                    // or 5 falls to the outer else branch.
                    if (MyApplication.songlist != null && MyApplication.playingmusicId != -1 && MyApplication.playingmusicId <= (MyApplication.songlist.size() - 1)
                            && MyApplication.music_state == 1) {
                        // If the tapped file is the one already playing, only the global list and
                        // index are rebound to this screen's list, and no request goes to
                        // MusicService.
                        if (list.get(position).fileName.equals(MyApplication.songlist.get(MyApplication.playingmusicId).fileName)) {
                            MyApplication.songlist = list;
                            MyApplication.playingmusicId = position;
                        } else {
                            // The global list and index are assigned before the ACTION_SETDATA
                            // request, so both are already set when it is sent.
                            MyApplication.songlist = list;
                            MyApplication.playingmusicId = position;
                            Intent startservice = new Intent(DownloadedActivity.this, MusicService.class);
                            startservice.setAction("com.play.ACTION_SETDATA");
                            startService(startservice);
                        }
                    } else {
                        MyApplication.songlist = list;
                        MyApplication.playingmusicId = position;
                        Intent startservice = new Intent(DownloadedActivity.this, MusicService.class);
                        startservice.setAction("com.play.ACTION_SETDATA");
                        startService(startservice);
                    }

                    // The indicator is shown at once instead of waiting for the state-change
                    // broadcast.
                    playing_iv.setVisibility(View.VISIBLE);

                    Intent intent = new Intent(DownloadedActivity.this, PlayingActivity.class);
                    // Opens the playing screen with a fixed label string under the key "return",
                    // sliding up from the bottom.
                    intent.putExtra("return", "已下载");
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.hold_on);

                }
            }
        });
        queryData();
    }

    private void queryData() {
        // Only ends the refresh state, since initView has already loaded the list.
        refreshlistview.onRefreshComplete();
    }

    /**
     * dp 转 px
     */
    private int dp2px(int dp) {
        // Scales dp by the current display density and truncates the result to an int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The indicator is set again from the global playback state each time the screen returns
        // to the foreground.
        if (MyApplication.music_state == 1) {
            playing_iv.setVisibility(View.VISIBLE);
        } else {
            playing_iv.setVisibility(View.INVISIBLE);
        }
    }

    private void showDeletePop(final int position) {
        // A new popup is built only when none is showing, so a second swipe-delete while one is
        // open does nothing.
        if (mPopupWindow == null || !mPopupWindow.isShowing()) {
            View contentView = getLayoutInflater()
                    .inflate(R.layout.pop_delete, null);
            mPopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            // The popup is focusable, so the back key dismisses it, but touches outside it do not.
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(true);
            // 取消或返回键关掉弹框：去掉侧滑那一行的勾
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The position captured when the popup was built is used here, so it refers to
                    // the row that was swiped.
                    list.get(position).isCheck = false;
                }
            });
            mPopupWindow.showAtLocation(mListView, Gravity.CENTER, 0, 0);
            mPopupWindow.update();
            Button confirmbutton, cancelbutton;
            confirmbutton = (Button) contentView.findViewById(R.id.id_bt_confirm);
            cancelbutton = (Button) contentView.findViewById(R.id.id_bt_cancel);

            confirmbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadHandler.sendEmptyMessage(5);
                    // The dismiss listener is removed first. Message 5 is only queued, while
                    // dismiss calls the listener at once, so the row would be unchecked before the
                    // handler runs and then nothing would be deleted.
                    mPopupWindow.setOnDismissListener(null);
                    mPopupWindow.dismiss();
                }
            });

            cancelbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel relies on the dismiss listener to uncheck the swiped row.
                    mPopupWindow.dismiss();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // initView registers this listener on the playing indicator and the edit icon.
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_playing:
                Intent intent = new Intent(this, PlayingActivity.class);
                intent.putExtra("return", "已下载");
                startActivity(intent);

                break;
            case R.id.iv_edit:  //编辑
                // Edit mode shows the editing bar, hides the normal header and posts message 0 to
                // make the adapter editable.
                editable_rl.setVisibility(View.VISIBLE);
                diseditable_rl.setVisibility(View.GONE);
                downloadHandler.sendEmptyMessage(0);
                break;
            case R.id.tv_optdelete: //删除
                downloadHandler.sendEmptyMessage(5);
                break;
            case R.id.tv_optselectall: //全选
                String left = optselectall_tv.getText().toString();
                if (left.equals(R.string.text_op_select_all)) {
                    downloadHandler.sendEmptyMessage(2);
                    optselectall_tv.setText(R.string.text_op_cancle_select_all);
                } else if (left.equals(R.string.text_op_cancle_select_all)) {
                    downloadHandler.sendEmptyMessage(3);
                    optselectall_tv.setText(R.string.text_op_select_all);
                }
                break;
            case R.id.tv_complete://完成
                editable_rl.setVisibility(View.GONE);
                diseditable_rl.setVisibility(View.VISIBLE);
                downloadHandler.sendEmptyMessage(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        // The rescan replaces both the field and the adapter's data, so positions in the row
        // callbacks keep matching the displayed rows.
        list = myApplication.scanFile(myApplication.basePath);
        mAdapter.refresh(list);
        refreshlistview.onRefreshComplete();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration in onCreate.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
    }
}
