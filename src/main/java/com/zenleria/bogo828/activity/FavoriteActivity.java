/*
 * Shows the signed-in member's favorite stories as a paged, swipeable list loaded from the story
 * server, and lets the user play, download or remove them. Each resume rebuilds the views and
 * requests page 1; later pages load when the list stops scrolling at its last row. The shared list
 * field holds the rows; getData, the two Handlers, the delete popups and the download callbacks
 * all read or replace it. Edit mode, select-all, batch delete and download are driven by messages
 * to favoriteHandler, and paging by message 0 to mHandler. A broadcast receiver keeps the bottom
 * playing icon in step with the music service state.
 */
package com.zenleria.bogo828.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zenleria.bogo828.R;
import com.zenleria.bogo828.adapter.MediaAdapter;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.download.DownloadManager;
import com.zenleria.bogo828.download.OnDownload;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.LogUtils;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.utils.Utils;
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

@SuppressWarnings("ConstantConditions")
public class FavoriteActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<SwipeMenuListView>, MediaAdapter.OnAdapterClickListener, View.OnClickListener {
    /**
     * 底部播放图标
     */
    private MyAF playing_iv;
    /**
     * 删除操作布局
     */
    LinearLayout delete_rl;
    /**
     * Rows currently shown; the adapter receives this list through refresh, and several handlers
     * replace it with a new ArrayList instead of changing it in place, so code holding an older
     * reference sees stale rows.
     */
    List<StoryItem> list;
    private List<ApplicationInfo> mAppList;
    private String Tag = "FavoriteActivity";
    /**
     * 上拉下拉需要
     */
    private PullToRefreshMenuView refreshlistview;
    private SwipeMenuListView mListView;
    private MediaAdapter mAdapter;
    /**
     * Number of the next page to request: reset to 1 for a fresh load and incremented after each
     * successful response.
     */
    private int currpage = 1;
    /**
     * 正在载入一页
     */
    private boolean loading = false;
    /**
     * 数据总数
     */
    private int total = 0;
    private TextView back_tv;
    private ImageView back_iv;
    /**
     * 顶部编辑图标
     */
    private ImageView edit_iv;
    private TextView complete_tv;
    private TextView optdelete_tv;
    private TextView optselectall_tv;
    private TextView optdownload_tv;
    private RelativeLayout editable_rl;
    private RelativeLayout diseditable_rl;
    private TextView network_tv;
    /**
     * 加载动画
     */
    private ImageView loadingAnim_iv;
    private TextView loading_tv;
    private AnimationDrawable drawable;
    private TextView topcenter_tv;
    private RelativeLayout loading_rl;
    private RelativeLayout noNetwork_layout;
    private ImageView refreshNet_iv;
    private LinearLayout list_layout;
    /**
     * Shared by the single-delete and batch-delete popups; showDeletePop checks it so a second
     * single-delete popup is not opened while one is showing.
     */
    private PopupWindow mPopupWindow;
    private LinearLayout list_ll;
    private RelativeLayout nologin_rl;
    private TextView tologin_tv;


    /**
     * Only registers the music-state receiver here; the views, adapter and first data request are
     * set up in onResume through initView, so the receiver must tolerate an adapter that does not
     * exist yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        //注册广播
        IntentFilter filter = new IntentFilter("com.play.ACTION_MUSIC_STATE_CHANGED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Looks up every view, wires listeners, builds a fresh empty list and adapter, then shows the
     * loading animation and requests page 1. Because onResume calls it, each return to this screen
     * starts again from an empty list and page 1.
     */
    private void initView() {
        topcenter_tv = (TextView) findViewById(R.id.tv_center);
        topcenter_tv.setText(R.string.text_tab_favorite);

        playing_iv = (MyAF) findViewById(R.id.iv_playing);
        playing_iv.setOnClickListener(this);

        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv.setText(R.string.text_main_story);
        back_iv.setOnTouchListener(touchListener);
        back_tv.setOnTouchListener(touchListener);
        list_layout = (LinearLayout) findViewById(R.id.list_layout);
        /**
         * 网络相关
         */
        noNetwork_layout = (RelativeLayout) findViewById(R.id.rl_noNetwork);
        refreshNet_iv = (ImageView) findViewById(R.id.iv_webrefresh);
        refreshNet_iv.setOnClickListener(this);
        network_tv = (TextView) findViewById(R.id.tv_webprompt);
        /**
         *加载代码
         */
        loading_tv = (TextView) findViewById(R.id.tv_loading_prompt);
        loading_rl = (RelativeLayout) findViewById(R.id.rl_loading);
        loadingAnim_iv = (ImageView) findViewById(R.id.iv_loading_anim);
        drawable = (AnimationDrawable) loadingAnim_iv.getDrawable();
        edit_iv = (ImageView) findViewById(R.id.iv_edit);
        complete_tv = (TextView) findViewById(R.id.tv_complete);
        optdelete_tv = (TextView) findViewById(R.id.tv_optdelete);
        optselectall_tv = (TextView) findViewById(R.id.tv_optselectall);
        optdownload_tv = (TextView) findViewById(R.id.tv_optdowload);
        editable_rl = (RelativeLayout) findViewById(R.id.rl_editable);
        diseditable_rl = (RelativeLayout) findViewById(R.id.rl_noedit);

        edit_iv.setOnClickListener(this);
        complete_tv.setOnTouchListener(touchListener);
        optdelete_tv.setOnTouchListener(touchListener);
        optselectall_tv.setOnTouchListener(touchListener);
        optdownload_tv.setOnTouchListener(touchListener);
        list_ll = (LinearLayout) findViewById(R.id.ll_list);
        nologin_rl = (RelativeLayout) findViewById(R.id.rl_nologin);
        tologin_tv = (TextView) findViewById(R.id.tv_tologin);
        tologin_tv.setOnClickListener(this);
        refreshlistview = (PullToRefreshMenuView) findViewById(R.id.listview);
        // Pull-up loading stays off; further pages are fetched by the scroll listener when the
        // list comes to rest on its last row.
        refreshlistview.setPullLoadEnabled(false);
        refreshlistview.setPullRefreshEnabled(true);
        refreshlistview.setOnRefreshListener(this);
        mListView = refreshlistview.getRefreshableView();
        list = new ArrayList<StoryItem>();
        mAdapter = new MediaAdapter(this, list);
        mAdapter.setEditable(false);
        mAdapter.setOnclickListener(this);
        mListView.setAdapter(mAdapter);
        // Gives every row one red swipe action, 90 dp wide, whose index 0 is handled below as
        // delete.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        FavoriteActivity.this);
                deleteItem
                        .setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(16);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);
        // Pull-to-refresh is disabled while a row is being swiped so the horizontal gesture does
        // not also trigger a reload, and is re-enabled when the swipe ends.
        mListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                refreshlistview.setPullRefreshEnabled(false);
            }

            @Override
            public void onSwipeEnd(int position) {
                refreshlistview.setPullRefreshEnabled(true);
            }
        });

        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // delete
                        showDeletePop(position);
                        break;
                }
                return false;
            }
        });
        // 设置列表的滚动listener
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state is handled: the check runs once scrolling stops, and only
                // when no page is loading and the last row is visible.
                switch (scrollState) {
                    /** 当不滚动时 */
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 停在最后一行、没有正在载入时，判断是否还有更多数据
                        if (loading || view.getLastVisiblePosition() < view.getCount() - 1) {
                            break;
                        }
                        // currpage is the next page, and each page is treated as 10 items.
                        // Example: after page 2 loads, currpage is 3; with total 25, 20 < 25 so
                        // page 3 is requested; after that currpage is 4 and 30 < 25 fails, so the
                        // no-more-data toast shows.
                        if ((currpage - 1) * 10 < total) {
                            mHandler.sendEmptyMessage(0);
                        } else {
                            Toast.makeText(FavoriteActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                        }
                        break;

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
        // In edit mode a tap toggles the row's check mark; otherwise it hands the list to the
        // player and opens the playing screen.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checked rows are later used by the delete and download messages of
                // favoriteHandler.
                if (mAdapter.isEditable()) {
                    if (list.get(position).isCheck) {
                        list.get(position).isCheck = false;
                    } else {
                        list.get(position).isCheck = true;
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    // 点击的正是当前播放的故事时不重新设置播放数据
                    if (MyApplication.songlist != null && MyApplication.playingmusicId != -1 && MyApplication.playingmusicId <= MyApplication.songlist.size() - 1 && myApplication.music_state == 1
                            && list.get(position).fileName.equals(MyApplication.songlist.get(MyApplication.playingmusicId).fileName)) {
                        // The tapped story is already the one playing (valid index, music_state 1,
                        // same file name), so only the list and index are rebound and the service
                        // is not told to reload, which would restart playback.
                        MyApplication.songlist = list;
                        MyApplication.playingmusicId = position;
                    } else {
                        // A different story: the service receives ACTION_SETDATA and reads
                        // songlist and playingmusicId, so both must be set before startService.
                        MyApplication.songlist = list;
                        MyApplication.playingmusicId = position;
                        Intent startservice = new Intent(FavoriteActivity.this, MusicService.class);
                        startservice.setAction("com.play.ACTION_SETDATA");
                        startService(startservice);
                    }
                    playing_iv.setVisibility(View.VISIBLE);
                    Intent intent = new Intent(FavoriteActivity.this, PlayingActivity.class);
                    intent.putExtra("return", "我喜欢");
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_bottom_in, R.anim.hold_on);
                }
            }
        });
        //设置为转动状态显示等待图标
        loading_rl.setVisibility(View.VISIBLE);
        // The list and no-network panel stay hidden until getData succeeds, fails or finds no
        // network or login.
        list_layout.setVisibility(View.GONE);
        noNetwork_layout.setVisibility(View.GONE);
        //启动动画
        drawable.start();
        // Each run of initView restarts paging from the first page.
        currpage = 1;
        getData();

    }

    /**
     * initView runs on every resume, so the list is reloaded each time the screen comes back to
     * the foreground, not only on first start.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initView();
        //更新适配器
        mAdapter.refresh(list);
        //设置播放动画显示
        if (myApplication.music_state == 1) {
            // music_state 1 is the playing state in this file; any other value hides the icon.
            playing_iv.setVisibility(View.VISIBLE);
        } else {
            playing_iv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads one page of favorites for currpage. With no network it shows the no-network panel;
     * with no stored member_id it shows the login prompt and stops; otherwise it sends a GET whose
     * callbacks update the list and hide the loading view.
     */
    private void getData() {
        //如果没有网络
        if (!Utils.isNetworkAvailable(this)) {
            list_layout.setVisibility(View.GONE);
            noNetwork_layout.setVisibility(View.VISIBLE);
            loading_rl.setVisibility(View.GONE);
        } else {
            String url = "http://story-api.example/collectList?";
            // member_id defaults to -1, which this class treats as not logged in.
            int memId = (int) SPUtils.get(this, "member_id", -1);
            if (memId == -1) {
                //未登录：提示登录
                drawable.stop();
                loading_rl.setVisibility(View.GONE);
                list_layout.setVisibility(View.VISIBLE);
                nologin_rl.setVisibility(View.VISIBLE);
                list_ll.setVisibility(View.GONE);
                return;
            }
            nologin_rl.setVisibility(View.GONE);
            list_ll.setVisibility(View.VISIBLE);
            // Example: member 42 on page 3 gives the query memberId=42&currentPage=3.
            url += "memberId=" + memId + "&" + "currentPage=" + currpage;
            HttpUtils http = new HttpUtils();
            // Set before the request so the scroll listener will not queue another page; cleared
            // in both onSuccess and onFailure.
            loading = true;
            http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {

                    System.out.println(responseInfo.result);
                    // Non-JSON text gives a null object instead of a parse exception, so invalid
                    // replies reach the failure path below.
                    JSONObject json = JSON.isValidObject(responseInfo.result) ? JSON.parseObject(responseInfo.result) : null;
                    JSONObject data = null;
                    if (json != null)
                        data = json.getJSONObject("data");
                    // A reply without a data object is routed through onFailure with a null error,
                    // which clears the loading flag and restores the list view.
                    if (data == null) {
                        //不是收藏列表：按请求失败处理
                        onFailure(null, responseInfo.result);
                        return;
                    }
                    loading = false;
                    total = data.getIntValue("total");
                    // Page 1 replaces the rows, so a pull-down refresh or retry discards old
                    // entries; later pages are appended.
                    JSONArray datalist = data.getJSONArray("dataList");
                    //第一页换掉列表，以后的页接在后面
                    if (currpage == 1)
                        list = new ArrayList<StoryItem>();
                    if (datalist != null && datalist.size() > 0) {
                        int size = datalist.size();
                        for (int i = 0; i < size; i++) {
                            StoryItem storyItem = new StoryItem();
                            // The id is the index within this page, so it restarts at 0 for every
                            // page and is not unique across the whole list.
                            storyItem.setId(i);
                            storyItem.setStoryId(datalist.getJSONObject(i).getInteger("id"));
                            storyItem.setFileName(datalist.getJSONObject(i).getString("name"));
                            if (!storyItem.fileName.endsWith(".MP3") && !storyItem.fileName.endsWith(".mp3")) {
                                // File names are normalized to end in .MP3 so they match the local
                                // file checks against basePath; "tale" becomes "tale.MP3" while
                                // "tale.mp3" is left unchanged.
                                storyItem.fileName += ".MP3";
                            }
                            storyItem.setUrl(Utils.replaceBlankAndBreakLine(datalist.getJSONObject(i).getString("url")));
                            storyItem.setCategoryName(datalist.getJSONObject(i).getString("categoryName"));
                            storyItem.setCategoryId(datalist.getJSONObject(i).getInteger("categoryId"));
                            list.add(storyItem);
                        }
                    }
                    mAdapter.refresh(list);
                    refreshlistview.onRefreshComplete();
                    // Advanced only on success, so a failed page is requested again at the same
                    // number on the next attempt.
                    currpage++;
                    //设置动画
                    drawable.stop();
                    loading_rl.setVisibility(View.GONE);
                    list_layout.setVisibility(View.VISIBLE);
                    noNetwork_layout.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }

                @Override
                public void onStart() {
                }

                // Also called directly from onSuccess with a null error; it does not touch
                // currpage or the list, only resets the loading state and views.
                @Override
                public void onFailure(HttpException error, String msg) {
                    loading = false;
                    refreshlistview.onRefreshComplete();
                    //设置动画
                    drawable.stop();
                    loading_rl.setVisibility(View.GONE);
                    list_layout.setVisibility(View.VISIBLE);
                    noNetwork_layout.setVisibility(View.GONE);

                }
            });
        }

    }

    /**
     * Request code 1 is matched in onRequestPermissionsResult below.
     */
    private void getPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {
                // writeAccepted is true only when a result exists and the first one is granted; an
                // empty result array, as on a cancelled request, stores false.
                myApplication.writeAccepted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
    }

    /**
     * 显示删除选项
     */
    private void showBatchDeletePop() {

        // Batch delete confirmation: tv_delete1 sends message 4 to delete the checked rows, while
        // tv_delete2 and tv_close only close the popup with the slide-down animation.
        View contentView = getLayoutInflater().inflate(R.layout.pop_like_delete, null);
        TextView close_btn = (TextView) contentView.findViewById(R.id.tv_close);
        TextView delete1_tv = (TextView) contentView.findViewById(R.id.tv_delete1);
        TextView delete2_tv = (TextView) contentView.findViewById(R.id.tv_delete2);
        // The switch only acts for tv_delete1; every click then plays the exit animation and
        // dismisses, so tv_delete2 works as a cancel.
        View.OnClickListener deleteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_delete1:
                        favoriteHandler.sendEmptyMessage(4);
                        break;
                }
                if (mPopupWindow != null) {
                    Animation animation = AnimationUtils.loadAnimation(FavoriteActivity.this, R.anim.slide_down_out);
                    delete_rl.setAnimation(animation);
                    animation.setAnimationListener(deleteAnimationListener);
                    animation.start();
                    mPopupWindow.dismiss();//消失
                }
            }
        };
        delete1_tv.setOnClickListener(deleteListener);
        delete2_tv.setOnClickListener(deleteListener);
        // Full-screen and focusable, so it takes touches until dismissed.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(topcenter_tv, Gravity.CENTER, 0, 0);//显示确定框
        // delete_rl is found after showing but before any click can happen, so the listeners
        // always have it when they animate.
        delete_rl = (LinearLayout) contentView.findViewById(R.id.ll_delete);
        mPopupWindow.update();
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null) {
                    Animation animation = AnimationUtils.loadAnimation(FavoriteActivity.this, R.anim.slide_down_out);
                    delete_rl.setAnimation(animation);
                    animation.setAnimationListener(deleteAnimationListener);
                    animation.start();
                    mPopupWindow.dismiss();//消失
                }
            }
        });
    }

    /**
     * All three callbacks are empty; it is attached so the exit animation has a listener.
     */
    private Animation.AnimationListener deleteAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };


    /**
     * 删除收藏
     */
    private void deleteFavorite(int storyId) {
        // Sends a single remove request; the caller updates the local list whether or not the
        // server confirms.
        int memId = (int) SPUtils.get(this, "member_id", -1);
        if (memId == -1) {
            Toast.makeText(this, "您还没有登录", Toast.LENGTH_SHORT).show();
        } else {
            LogUtils.e("favorite", storyId + "");

            // Sent as a POST form with the member and story ids as strings.
            RequestParams params = new RequestParams();
            params.addBodyParameter("memberId", memId + "");
            params.addBodyParameter("storyId", storyId + "");
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, "http://story-api.example/index", params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    LogUtils.e("favorite", responseInfo.result);
                    JSONObject json = JSON.parseObject(responseInfo.result);
                    // Only an rc of 200 shows the success toast; other replies and network
                    // failures show nothing.
                    if (json != null && json.getInteger("rc") == 200) {
                        Toast.makeText(FavoriteActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {

                }
            });
        }
    }

    /**
     * 批量删除收藏
     *
     * @param deletes
     */
    private void multiDeleteFavorite(List<StoryItem> deletes) {
        // Removes several favorites in one POST, sending the story ids as one comma-separated
        // value.
        String url = "http://story-api.example/disCollectBatch";
        int memId = (int) SPUtils.get(this, "member_id", -1);
        if (memId == -1) {
            Toast.makeText(this, "您还没有登录", Toast.LENGTH_SHORT).show();
        } else {
            // Joins ids with commas and no trailing comma; ids 5, 8 and 13 give "5,8,13", and an
            // empty list gives an empty string that is still sent.
            String ids = "";
            int size = deletes.size();
            for (int i = 0; i < size; i++) {
                if (i < size - 1) {
                    ids += deletes.get(i).getStoryId() + ",";
                    Log.d("haha", "multiDeleteFavorite: " + ids);
                } else if (i == size - 1) {
                    ids += deletes.get(i).getStoryId();
                    Log.d("haha", "multiDeleteFavorite: " + ids);
                }
            }
            RequestParams params = new RequestParams();
            params.addBodyParameter("memberId", memId + "");
            params.addBodyParameter("storyIds", ids);
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    JSONObject json = JSON.parseObject(responseInfo.result);
                    Log.d("haha", "onSuccess: " + json);
                    // Like deleteFavorite, only an rc of 200 shows a toast; the local list is
                    // changed by the caller regardless.
                    if (json != null && json.getInteger("rc") == 200) {
                        Toast.makeText(FavoriteActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {

                }
            });

        }
    }

    /**
     * 创建删除选择
     */
    private void showDeletePop(final int index) {

        // Opens a new confirmation only when none is showing, so repeated swipe clicks do not
        // stack popups; index is the row position fixed when the popup is built.
        if (mPopupWindow == null || (!mPopupWindow.isShowing())) {
            View contentView = getLayoutInflater().inflate(R.layout.pop_delete, null);
            mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
            mPopupWindow.setOutsideTouchable(false);
            mPopupWindow.setFocusable(true);
            // The layout views are cast to Button and held as TextView, which only needs the click
            // listener.
            TextView confirm = (Button) contentView.findViewById(R.id.id_bt_confirm);
            TextView cancle = (Button) contentView.findViewById(R.id.id_bt_cancel);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.e("favorite", list.get(index).toString());

                    // The server id is read before the row is removed, since removal shifts later
                    // rows down.
                    deleteFavorite(list.get(index).getStoryId());
                    // Removal works on the adapter's own list, then a new adapter is built and
                    // attached so the ListView redraws from the shortened list.
                    list = mAdapter.getList();
                    list.remove(index);
                    mAdapter = new MediaAdapter(FavoriteActivity.this, list);
                    mAdapter.setOnclickListener(FavoriteActivity.this);
                    mListView.setAdapter(mAdapter);
                    mPopupWindow.dismiss();//消失
                }
            });
            cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopupWindow.dismiss();//消失
                }
            });
            // Anchored to the list view and centered, covering the screen because of the
            // MATCH_PARENT size.
            mPopupWindow.showAtLocation(mListView, Gravity.CENTER, 0, 0);//显示确定框
            mPopupWindow.update();
        }
    }

    /**
     * Paging handler: message 0 loads the next page when currpage is 1 or more items remain by the
     * 10-per-page count, otherwise shows a toast and ends any refresh spinner.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Same page check as the scroll listener, repeated because the message can be
                    // handled after the state has changed.
                    if (currpage == 1 || (currpage > 1 && (currpage - 1) * 10 < total)) {
                        getData();
                    } else {
                        Toast.makeText(FavoriteActivity.this, "没有更多数据了", Toast.LENGTH_SHORT).show();
                        refreshlistview.onRefreshComplete();
                    }
                    break;
            }
        }
    };

    /**
     * Runs the edit-mode actions on the main thread; messages come from onClick and touchListener:
     * 0 edit, 1 done, 2 select all, 3 clear all, 4 delete checked, 6 download checked.
     */
    private Handler favoriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e(Tag, "msg.what: " + msg.what);
            switch (msg.what) {
                // Entering edit mode always starts with no rows checked and the select-all label
                // reset, so isSelectAll matches the label.
                case 0://编辑
                    LogUtils.e(Tag, "编辑");
                    isSelectAll = false;
                    for (StoryItem storyItem : list) {
                        storyItem.setIsCheck(false);
                    }
                    optselectall_tv.setText(R.string.text_op_select_all);
                    mAdapter.setEditable(true);
                    mAdapter.refresh();
                    // Pull refresh is off in edit mode so a reload cannot replace rows while the
                    // user is checking them; message 1 turns it back on.
                    refreshlistview.setPullRefreshEnabled(false);
                    break;
                case 1://完成
                    // Leaving edit mode clears select-all in the adapter; row check flags are
                    // reset the next time edit mode starts.
                    mAdapter.setEditable(false);
                    mAdapter.setSelectAll(false);
                    refreshlistview.setPullRefreshEnabled(true);
                    mAdapter.refresh();
                    break;
                case 2://全选
                    // Select-all is delegated to the adapter; the label and isSelectAll are set by
                    // touchListener.
                    mAdapter.setSelectAll(true);
                    mAdapter.refresh();
                    break;
                case 3://取消全选
                    mAdapter.setSelectAll(false);
                    mAdapter.refresh();
                    break;
                case 4://步进删除
                    // Splits the adapter's rows into kept and deleted: temp starts as a full copy
                    // and loses each checked row, and deletes gathers them. Example: A checked, B
                    // not, C checked gives deletes [A, C] and leaves [B].
                    list = mAdapter.getList();
                    if (list != null) {
                        int size = list.size();
                        LogUtils.e(Tag, "size: " + size);
                        List<StoryItem> temp = new ArrayList<>(list);
                        for (StoryItem storyItem : temp) {
                            Log.d("haha", "handleMessage: " + storyItem.toString());
                        }
                        List<StoryItem> deletes = new ArrayList<>();
                        // The loop indexes the original list, which is not changed inside it, so
                        // removing from temp does not shift the positions being read.
                        for (int i = 0; i < size; i++) {
                            LogUtils.e(Tag, "for->" + i);

                            Log.d("haha", "handleMessage: " + list.get(i).isCheck());
                            if (list.get(i).isCheck()) {
                                LogUtils.e(Tag, "check->" + i);
                                temp.remove(list.get(i));
                                deletes.add(list.get(i));
                                for (StoryItem storyItem : deletes) {
                                    Log.d("haha", i + "deletes1 handleMessage: " + storyItem.getStoryId() + "  " + storyItem.toString());
                                }
                            }
                        }
                        // The server is asked to remove the checked ids, and the list is replaced
                        // with the kept rows without waiting for the reply.
                        multiDeleteFavorite(deletes);
                        list = new ArrayList<StoryItem>(temp);
                        mAdapter.refresh(list);

                    }
                    break;
                case 5://批量删除
                    list = mAdapter.getList();
                    if (list != null) {
                        int size = list.size();
                        LogUtils.e(Tag, "size: " + size);
                        List<StoryItem> temp = new ArrayList<StoryItem>(list);
                        List<StoryItem> deletes = new ArrayList<StoryItem>(list);
                        for (int i = 0; i < size; i++) {
                            LogUtils.e(Tag, "for->" + i);
                            if (list.get(i).isCheck()) {
                                LogUtils.e(Tag, "check->" + i);
                                temp.remove(list.get(i));
                                deletes.add(list.get(i));
                                File f = new File(myApplication.basePath, list.get(i).fileName);
                                if (f.exists()) {
                                    f.delete();
                                }
                            }
                        }
                        multiDeleteFavorite(deletes);
                        list = new ArrayList<StoryItem>(temp);
                        mAdapter.refresh(list);

                    }
                    break;
                // Starts a download for each checked row whose file is not yet under basePath,
                // then leaves edit mode; rows already saved are skipped.
                case 6://下载
                    if (list != null)
                        for (int i = 0; i < list.size(); i++) {
                            StoryItem info = list.get(i);
                            if (info.isCheck && !(new File(myApplication.basePath, info.fileName)).exists()) {
                                Log.e("fovoriteActivity", "download " + info.fileName);
                                // Each download gets its own callback keyed by the row's url,
                                // which matches progress to rows even after the list is reloaded.
                                OnDownloadImpl impl = new OnDownloadImpl(info.url);
                                DownloadManager.instance(FavoriteActivity.this).startDownload(info.getStoryId(), info.getFileName(), info.getUrl(), info.getCategoryId(), info.getCategoryName(), null, impl);
                                info.isDownloading = true;
                            }
                        }
                    // The download action also exits edit mode, like the done button.
                    editable_rl.setVisibility(View.GONE);
                    diseditable_rl.setVisibility(View.VISIBLE);
                    mAdapter.setEditable(false);
                    mAdapter.setSelectAll(false);
                    mAdapter.refresh();
                    break;
            }
        }
    };

    /**
     * Time of the last ACTION_DOWN on the back controls, as an int, compared on ACTION_UP to tell
     * a short tap from a long press.
     */
    private int clickTime = -1;
    /**
     * Handles press feedback for the back, done and edit-bar buttons: ACTION_DOWN shows the
     * pressed look and ACTION_UP restores it and performs the action. It returns true for every
     * event, so it consumes the whole gesture for these views.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //判断控件的id
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            //记录按下的时间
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
                        case R.id.tv_optdowload:
                            optdownload_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            optdownload_tv.setBackgroundResource(R.mipmap.like_btn_delete_s);
                            break;

                    }
                    break;
                // Actions fire on release, so a press only changes the look until the finger
                // lifts.
                case MotionEvent.ACTION_UP:
                    //当触摸点离开屏幕时
                    int currTime = (int) System.currentTimeMillis();
                    switch (v.getId()) {
                        //返回键按下后在500毫秒内抬起才返回
                        case R.id.iv_back:
                        case R.id.tv_back:
                            //图片
                            back_iv.setImageResource(R.mipmap.left_return_normal);
                            //文字
                            back_tv.setTextColor(getResources().getColor(R.color.context_color));
                            // Back only finishes when the press lasted at most
                            // MyApplication.SHORT_CLICK milliseconds; a longer hold just restores
                            // the normal look.
                            if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
                                finish();
                                overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
                            }
                            break;
                        case R.id.tv_optdelete:
                            optdelete_tv.setTextColor(getResources().getColor(R.color.context_color));
                            optdelete_tv.setBackgroundResource(R.mipmap.like_btn_delete_n);
                            // Opens the batch confirmation; the delete itself runs only if the
                            // user confirms there.
                            showBatchDeletePop();
                            break;
                        case R.id.tv_optselectall:
                            optselectall_tv.setTextColor(getResources().getColor(R.color.context_color));
                            optselectall_tv.setBackgroundResource(R.mipmap.like_btn_delete_n);
                            String left = optselectall_tv.getText().toString();
                            Log.e("favoriteactivity", left);
                            // isSelectAll records which label is shown, so each release toggles
                            // between message 2 and message 3.
                            if (!isSelectAll) {//如果不是全选
                                Log.e("favoriteactivity", "select all========");
                                isSelectAll = true;
                                favoriteHandler.sendEmptyMessage(2);
                                optselectall_tv.setText(R.string.text_op_cancle_select_all);
                            } else {//如果是全选

                                Log.e("favoriteactivity", "cancle select all========");
                                isSelectAll = false;
                                favoriteHandler.sendEmptyMessage(3);
                                optselectall_tv.setText(R.string.text_op_select_all);
                            }
                            break;
                        // Hides the edit bar, shows the normal bar and lets message 1 reset the
                        // adapter.
                        case R.id.tv_complete:
                            complete_tv.setTextColor(getResources().getColor(R.color.context_color));
                            editable_rl.setVisibility(View.GONE);
                            diseditable_rl.setVisibility(View.VISIBLE);
                            favoriteHandler.sendEmptyMessage(1);
                            break;
                        case R.id.tv_optdowload:
                            optdownload_tv.setTextColor(getResources().getColor(R.color.context_color));
                            optdownload_tv.setBackgroundResource(R.mipmap.like_btn_delete_n);
                            Log.e("FavoriteActivity", "click download");
                            // Download runs through message 6, which also leaves edit mode.
                            favoriteHandler.sendEmptyMessage(6);
                            break;
                    }
            }
            return true;
        }
    };
    /**
     * Reset to false by message 0 whenever edit mode starts.
     */
    private boolean isSelectAll = false;

    /**
     * Converts dp to pixels at the screen density and truncates; 90 dp at density 2.0 gives 180
     * px.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Click handling for views wired with this listener in initView, such as the playing icon,
     * edit icon, login link and network retry icon.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                finish();
                break;
            case R.id.iv_playing:
                Intent intent = new Intent(FavoriteActivity.this, PlayingActivity.class);
                intent.putExtra("return", "我喜欢");
                startActivity(intent);
                overridePendingTransition(R.anim.push_bottom_in, R.anim.hold_on);
                break;
            // Shows the edit bar here; the rows switch to checkbox mode when message 0 is handled.
            case R.id.iv_edit:
                editable_rl.setVisibility(View.VISIBLE);
                diseditable_rl.setVisibility(View.GONE);
                favoriteHandler.sendEmptyMessage(0);
                break;
            // Opens the account screen; the list reloads on the next resume, when initView runs
            // again.
            case R.id.tv_tologin:
                Intent intent2 = new Intent(FavoriteActivity.this, AccountActivity.class);
                intent2.putExtra("return", "我喜欢");
                startActivity(intent2);
                break;
            // Retry after the no-network panel: starts over from page 1.
            case R.id.iv_webrefresh:
                currpage = 1;
                getData();
                break;
        }
    }

    /**
     * Adapter text tap: unlike the row click, this always sends ACTION_SETDATA, so the selected
     * story is loaded again even if it is already playing.
     */
    @Override
    public void onClickText(int position) {
        // songlist and playingmusicId must be set before the service starts, as it reads them.
        MyApplication.songlist = list;
        MyApplication.playingmusicId = position;
        Intent startservice = new Intent(FavoriteActivity.this, MusicService.class);
        startservice.setAction("com.play.ACTION_SETDATA");
        startService(startservice);
        Intent intent = new Intent(FavoriteActivity.this, PlayingActivity.class);
        intent.putExtra("return", "我喜欢");
        startActivity(intent);
        overridePendingTransition(R.anim.push_bottom_in, R.anim.hold_on);
    }

    /**
     * Only requests storage permission; the result is stored in writeAccepted by
     * onRequestPermissionsResult.
     */
    @Override
    public void onClickDownloadButton(int position) {
        getPermission();
    }

    /**
     * Pull-down reloads from page 1, and a successful reply replaces the whole list.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {
        currpage = 1;
        getData();
    }


    @Override
    public void onPullUpToRefresh(PullToRefreshBase<SwipeMenuListView> refreshView) {

    }

    /**
     * Unregisters the receiver that onCreate registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    /**
     * On each music state change it redraws the rows and shows the playing icon only while
     * music_state is 1.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits delivery to this action; the check keeps other actions
            // from acting.
            if (intent.getAction().equals("com.play.ACTION_MUSIC_STATE_CHANGED")) {
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                if (myApplication.music_state == 1)
                    playing_iv.setVisibility(View.VISIBLE);
                else {
                    playing_iv.setVisibility(View.INVISIBLE);
                }
            }

        }
    };

    /**
     * 进度记在当前列表里地址相同的条目上（列表可能已重新载入或删去了条目）
     */
    class OnDownloadImpl implements OnDownload {
        /**
         * Url of the download this callback was made for, used by onDownloadFinished to find the
         * matching rows.
         */
        private String url;

        public OnDownloadImpl(String url) {
            this.url = url;
        }

        /**
         * Updates every row whose url equals the reported one, so duplicate entries of the same
         * story all show the progress.
         */
        @Override
        public void onDownloading(String url, int finished) {
            for (StoryItem item : list) {
                if (url.equals(item.url)) {
                    item.finished = finished;
                    Log.e("favoriteActivity", "progress==========>" + finished);
                    // A value of 100 marks the row as no longer downloading; any other value keeps
                    // it marked as in progress.
                    if (finished == 100) {
                        item.isDownloading = false;
                    } else
                        item.isDownloading = true;
                    if (mAdapter != null) {
                        mAdapter.refresh();
                    }
                }
            }
        }

        /**
         * Only a null file is handled; on success the row state comes from the final onDownloading
         * call with 100.
         */
        @Override
        public void onDownloadFinished(File downloadFile) {
            if (downloadFile == null) {//下载失败：不再显示进度
                for (StoryItem item : list) {
                    if (url.equals(item.url))
                        item.isDownloading = false;
                }
                // Refreshed once after all matching rows are cleared, not once per row.
                mAdapter.refresh();
            }
        }
    }
}
