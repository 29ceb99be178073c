/*
 * Shows one story category as a pull-to-refresh list that is fetched page by page over HTTP, and
 * hands a tapped story to the shared music player. onCreate reads the category extras from the
 * launching Intent and registers a receiver for music-state broadcasts. initView then wires the
 * views and makes the first getData call. getData requests page currpage, parses the JSON "data"
 * object into StoryItem entries, then either rebuilds the adapter (page 1) or appends rows (later
 * pages), and finally advances currpage. Later pages come through mHandler message 0, sent when
 * the list settles on its last row or on pull-down refresh. Playback state is shared with
 * MusicService through myApplication's songlist, playingmusicId and music_state.
 */
package com.zenleria.bogo828.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zenleria.bogo828.R;
import com.zenleria.bogo828.adapter.KindOnlineStoryAdapter;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.Utils;
import com.zenleria.bogo828.view.MyAF;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshBase;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 一类故事的界面
 *
 */
public class KindOfStoryActivity extends BaseActivity implements KindOnlineStoryAdapter.OnShowLoginPrompt, PullToRefreshBase.OnRefreshListener<ListView>,View.OnClickListener {

	private static final String Tag = "KindofStoryActiity";

	private TextView topcenter_tv,// 顶部TextView
			back_tv,
			topright_tv,
			network_tv,
			loading_tv;
	private ImageView back_iv,
			refreshNet_iv,
			loadingAnim_iv;
	private MyAF playing_iv;//播放标志
	private PopupWindow mPopupWindow;//提示登录
	private ListView mListView;// 列表
	private LinearLayout list_layout;
	private RelativeLayout noNetwork_layout,
			loading_rl;//初始加载rl
	private AnimationDrawable drawable;//加载动画
	private  PullToRefreshListView refreshlistview;
	private List<StoryItem> storylist;
	private KindOnlineStoryAdapter mAdapter;
	private List<String> list = new ArrayList<String>();
	private String url = "http://stories.example/storyPage?categoryId=6&currentPage=1";//分类故事网址
	private String result;
	/**
	 * Next page to request, starting at 1; getData raises it by one after each successful
	 * response.
	 */
	private int currpage = 1;
	/**
	 * Total story count as reported by the last response; the more-pages check compares it against
	 * pages of 10.
	 */
	private int total = 0;
	/**
	 * Set while a request is in flight so the scroll listener does not queue another fetch; both
	 * callbacks clear it.
	 */
	private boolean loading = false;//正在载入一页
	private Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						// More pages remain while the already-fetched pages, assumed 10 items
						// each, cover fewer than total. With total 25: currpage 3 gives 20<25, so
						// it fetches; currpage 4 gives 30≥25, so it only stops the refresh
						// indicator.
						if(currpage==1 || (currpage>1&&(currpage-1)*10<total)){
							getData();
						}else {
							refreshlistview.onRefreshComplete();
						}

				}
			}
		};
	private int count = 0;
	private String categoryName;
	private int categoryId;
	private String categoryimg;
	private String categoryDescription;
	/**
	 * Holds the press time of the back control, truncated to int, for the short-click test on
	 * release.
	 */
	private int clickTime = -1;
	/**
	 * Gives the back image and text a pressed look, and leaves only on a quick tap; returning true
	 * consumes every touch on them.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()){
				case MotionEvent.ACTION_DOWN:
					switch (v.getId()){
						case R.id.iv_back:
						case R.id.tv_back:
							clickTime = (int) System.currentTimeMillis();
							back_iv.setImageResource(R.mipmap.left_return_press);
							back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
							break;
					}
					break;
				case MotionEvent.ACTION_UP:
					switch (v.getId()){
						case R.id.iv_back:
						case R.id.tv_back:
							int currTime = (int) System.currentTimeMillis();
							back_iv.setImageResource(R.mipmap.left_return_normal);
							back_tv.setTextColor(getResources().getColor(R.color.context_color));
							// A release within MyApplication.SHORT_CLICK ms of the press closes
							// the screen with the slide-right animation. A longer hold only
							// restores the normal look.
							if ((currTime- clickTime) <= MyApplication.SHORT_CLICK){
								finish();
								KindOfStoryActivity.this.overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
							}
					}
					break;
			}
			return true;
		}
	};
	/**
	 * On a music-state broadcast the adapter is redrawn so rows can reflect playback, and the
	 * playing icon is shown only when music_state is 1.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.play.ACTION_MUSIC_STATE_CHANGED")) {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				if (myApplication.music_state == 1) {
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
		overridePendingTransition(R.anim.hold_on, R.anim.slide_left);
		setContentView(R.layout.activity_kindofstory);
		IntentFilter filter = new IntentFilter("com.play.ACTION_MUSIC_STATE_CHANGED");
		registerReceiver(mReceiver,filter);
		// Without a launching Intent, categoryId falls back to -1 and the text fields fall back to
		// "故事".
		categoryId = getIntent()!=null ? getIntent().getIntExtra("categoryId",-1) :-1;
		categoryName = getIntent()!=null ? getIntent().getStringExtra("categoryName") :"故事";
		categoryDescription = getIntent()!=null ? getIntent().getStringExtra("categoryDescription") :"故事";
		categoryimg = getIntent() !=null ? getIntent().getStringExtra("categoryimg") :null ;
		initView();
	}

	/**
	 * 初始化页面
	 */
	private void initView() {
		topcenter_tv = (TextView) findViewById(R.id.tv_center);// 顶部的中间TextView
		topright_tv = (TextView) findViewById(R.id.tv_right); // 顶部的右边TextView
		topcenter_tv.setText(categoryName);
		topright_tv.setVisibility(View.GONE);
		back_iv = (ImageView) findViewById(R.id.iv_back);
		back_tv = (TextView) findViewById(R.id.tv_back);
		back_iv.setOnTouchListener(touchListener);
		back_tv.setOnTouchListener(touchListener);
		noNetwork_layout = (RelativeLayout) findViewById(R.id.rl_noNetwork);
		refreshNet_iv =(ImageView) findViewById(R.id.iv_webrefresh);
		refreshNet_iv.setOnClickListener(this);
		network_tv = (TextView) findViewById(R.id.tv_webprompt);
		loading_tv = (TextView) findViewById(R.id.tv_loading_prompt);
		loading_rl = (RelativeLayout) findViewById(R.id.rl_loading);
		loadingAnim_iv = (ImageView) findViewById(R.id.iv_loading_anim);
		drawable = (AnimationDrawable) loadingAnim_iv.getDrawable();
		playing_iv = (MyAF) findViewById(R.id.iv_playing);
		playing_iv.setOnClickListener(this);
		refreshlistview =(PullToRefreshListView) findViewById(R.id.lv_story);
		// Only pull-down is enabled; loading further pages is driven by the scroll listener
		// instead.
		refreshlistview.setPullLoadEnabled(false);
		refreshlistview.setPullRefreshEnabled(true);
		refreshlistview.setOnRefreshListener(this);
		mListView = refreshlistview.getRefreshableView();

		// Fills the local string list with ten placeholder titles and sets count to 10.
		for (int i=0;i<10;i++){
			list.add("故事"+i);
		}
		count =10;
		// storylist is still unset at this point; the first successful page builds a new adapter
		// around the parsed list.
		mAdapter = new KindOnlineStoryAdapter(this,storylist,categoryDescription);
		mAdapter.setListener(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * @param absListView
			 * @param scrollState
			 * 列表停在最后一行时加载更多数据
			 * */

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						//停在最后一行、没有正在载入时
						if (!loading && absListView.getLastVisiblePosition()==absListView.getCount()-1
								&& (currpage==1 || (currpage>1&&(currpage-1)*10<total))) {
							KindOfStoryActivity.this.mHandler.sendEmptyMessage(0);
						}
						break;
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With no network the tap only shows a toast and nothing is played.
				if (!Utils.isNetworkAvailable(KindOfStoryActivity.this)){
					Toast.makeText(KindOfStoryActivity.this, R.string.text_no_network_service,Toast.LENGTH_SHORT).show();
				}else {
					// If a story is playing from a valid index, the service is restarted only when
					// the tapped story has a different fileName. Otherwise playback always starts.
					// The list position is shifted down by one to index storylist, so position 1
					// maps to the first story.
					if (myApplication.songlist != null && myApplication.playingmusicId != -1 && myApplication.playingmusicId <= myApplication.songlist.size() - 1 && myApplication.music_state == 1) {
						if (!storylist.get(position - 1).fileName.equals(myApplication.songlist.get(myApplication.playingmusicId).fileName)) {
							myApplication.songlist = storylist;
							myApplication.playingmusicId = position - 1;
							Intent startservice = new Intent(KindOfStoryActivity.this, MusicService.class);
							startservice.setAction("com.play.ACTION_SETDATA");
							startService(startservice);
						}
					} else {
						myApplication.songlist = storylist;
						myApplication.playingmusicId = position - 1;
						Intent startservice = new Intent(KindOfStoryActivity.this, MusicService.class);
						startservice.setAction("com.play.ACTION_SETDATA");
						startService(startservice);
					}

					// The queue and index are reassigned again before PlayingActivity opens, so
					// they match the tapped row even when the same story keeps playing.
					myApplication.songlist = storylist;
					myApplication.playingmusicId = position - 1;
					playing_iv.setVisibility(View.VISIBLE);
					Intent intent = new Intent(KindOfStoryActivity.this, PlayingActivity.class);
					intent.putExtra("return", categoryName);
					intent.putExtra("categoryimg", categoryimg);
					startActivity(intent);
					overridePendingTransition(R.anim.push_bottom_in, R.anim.hold_on);
				}
			}
		});
		// Initial state: the loading animation is shown, and the list and no-network panel stay
		// hidden until a getData callback swaps them.
		loading_rl.setVisibility(View.VISIBLE);
		refreshlistview.setVisibility(View.GONE);
		noNetwork_layout.setVisibility(View.GONE);
		drawable.start();
		getData();
	}

	private void getData(){
		// Offline: the no-network panel replaces the list, and its refresh icon calls getData
		// again from page 1.
		if (!Utils.isNetworkAvailable(this)){
			refreshlistview.setVisibility(View.GONE);
			noNetwork_layout.setVisibility(View.VISIBLE);
			loading_rl.setVisibility(View.GONE);
		}else {
			// The request URL is rebuilt on every call from categoryId and the current page.
			url = "http://stories.example/storyPage?categoryId="+categoryId+"&currentPage="+currpage;
			HttpUtils http = new HttpUtils();
			loading = true;
			http.send(HttpRequest.HttpMethod.GET,
					url,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current, boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.result);
							result = responseInfo.result;
							// Text that is not a JSON object, or an object with no "data" member,
							// is routed to onFailure. That clears loading and shows the list as it
							// was.
							JSONObject json =JSON.isValidObject(result) ? JSON.parseObject(result) : null;//解析json对象
							JSONObject data =null;
							JSONArray datalist =null;
							if (json !=null){
								data =json.getJSONObject("data");
							}
							if (data == null){//不是故事列表：按请求失败处理
								onFailure(null, result);
								return;
							}
							loading = false;
							// total is refreshed on every page, so the more-pages check follows
							// the latest count.
							total = data.getIntValue("total");//得到总条数

							datalist = data.getJSONArray("dataList");
							if (datalist!=null && datalist.size()>0){
								// Page 1 starts a fresh list, dropping earlier pages; later pages
								// append to it. An empty or missing dataList leaves the list
								// untouched.
								if (storylist==null || currpage ==1){
									storylist = new ArrayList<StoryItem>();
								}
								int size = datalist.size();
								for(int i =0;i<size;i++){
									StoryItem storyItem = new StoryItem();
									storyItem.id = datalist.getJSONObject(i).getInteger("id") ;
									storyItem.storyId = datalist.getJSONObject(i).getInteger("id");
									storyItem.fileName = datalist.getJSONObject(i).getString("name") ;
									// Names without a ".MP3" or ".mp3" ending get ".MP3" appended:
									// "Bear" becomes "Bear.MP3" and "a.mp3" is kept. Other casings
									// such as ".Mp3" also get the suffix.
									if (!(storyItem.fileName.endsWith(".MP3") || storyItem.fileName.endsWith(".mp3"))){
										storyItem.fileName += ".MP3";
									}
									// The stream URL has blanks and line breaks removed through
									// Utils.replaceBlankAndBreakLine before it is stored.
									storyItem.url = Utils.replaceBlankAndBreakLine(datalist.getJSONObject(i).getString("url")) ;
									storyItem.categoryName = datalist.getJSONObject(i).getString("categoryName");
									storyItem.categoryId = datalist.getJSONObject(i).getInteger("categoryId");
									// The play count is optional; when absent, storyItem.click
									// keeps its default.
									Integer click = datalist.getJSONObject(i).getInteger("click");
									if (click != null){
										Log.d("haha", "onSuccess: "+datalist.getJSONObject(i).getString("name") +" : " +click);
										storyItem.click =click;
									}
									storylist.add(storyItem);
								}
							}

							refreshlistview.onRefreshComplete();
							if (currpage == 1) {
								// Page 1 gets a new adapter, so the list shows from the top; later
								// pages only notify the current adapter, so the scroll position
								// stays.
								mAdapter = new KindOnlineStoryAdapter(KindOfStoryActivity.this,storylist,categoryDescription);
								mAdapter.setListener(KindOfStoryActivity.this);
								mListView.setAdapter(mAdapter);
							} else {//以后的页接在后面，列表停在原处
								mAdapter.notifyDataSetChanged();
							}
							// currpage advances only on success, even when the page held no items.
							// A failed page is therefore asked for again on the next trigger.
							currpage++;
							drawable.stop();
							loading_rl.setVisibility(View.GONE);
							refreshlistview.setVisibility(View.VISIBLE);
							noNetwork_layout.setVisibility(View.GONE);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// On failure the loader and animation are cleared and the list is
							// shown with whatever it already held.
							loading = false;
							refreshlistview.onRefreshComplete();
							drawable.stop();
							loading_rl.setVisibility(View.GONE);
							refreshlistview.setVisibility(View.VISIBLE);
							noNetwork_layout.setVisibility(View.GONE);
						}
					});
		}
	}
		@Override
		protected void onResume() {
			super.onResume();
			// Re-syncs the playing icon on every return to this screen, using the shared
			// music_state.
			if (myApplication.music_state == 1) {
				playing_iv.setVisibility(View.VISIBLE);
			} else {
				playing_iv.setVisibility(View.INVISIBLE);
			}
		}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.iv_playing:
				Intent intent = new Intent(KindOfStoryActivity.this,PlayingActivity.class);
				intent.putExtra("return",categoryName);
				startActivity(intent);
				this.overridePendingTransition(R.anim.push_bottom_in,R.anim.hold_on);
				break;
			case R.id.iv_left:
			case R.id.tv_left:
				finish();
				break;
			case R.id.iv_webrefresh:
				// The no-network refresh icon restarts from page 1, so a success rebuilds the list
				// from scratch.
				currpage = 1;
				getData();
				break;
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
	}

	/**
	 * 刷新回调
	 */
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Resetting to page 1 makes mHandler's check pass, so a pull-down always refetches the
		// first page.
		currpage = 1;
		mHandler.sendEmptyMessage(0);
	}
	/**
	 * 加载更多回调
	 */
	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered.
		if (mReceiver!=null){
			unregisterReceiver(mReceiver);
		}
	}
	/**
	 * 回调，提示登陆
	 * */
	@Override
	public void onShowLoginPrompt() {
		// Called back by the adapter through the listener set with setListener whenever it asks
		// for a login prompt.
		Log.e("Kindofstory", "onshowLoginPrompt");
		showPrompt();
	}
	/**
	 * 提示登录PopWindow
	 */
	private void showPrompt() {
		// 加载登录提示弹出框
		View contentView = getLayoutInflater().inflate(
				R.layout.pop_login_prompt, null);
		// A new popup is inflated on each call, and mPopupWindow is pointed at the latest one.
		Button wait_btn = (Button) contentView.findViewById(R.id.wait_btn);
		Button tologin_btn = (Button) contentView
				.findViewById(R.id.tologin_btn);


		wait_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 取消
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});

		tologin_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is dismissed before AccountActivity starts, which receives flag 1 and
				// the category name under "return".
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
				Intent intent = new Intent(KindOfStoryActivity.this,
						AccountActivity.class);
				intent.putExtra("flag", 1);
				intent.putExtra("return",categoryName);
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold_on);
			}
		});

		// The popup fills the whole window and is centred on the top title view. With outside
		// touches disabled, the two buttons are its own way to close it.
		mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		mPopupWindow.setOutsideTouchable(false);// 点击外部弹框不消失
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAtLocation(topcenter_tv, Gravity.CENTER, 0, 0);
		mPopupWindow.update();
	}
}
