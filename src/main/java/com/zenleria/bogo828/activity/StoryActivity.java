/*
 * Shows an online story screen: it fetches one JSON document with category and ranked story data,
 * flattens it into a sectioned row list for a pull-to-refresh list, and hands the ranked stories
 * to MyApplication as the playlist when a story row is tapped. It starts MusicService and listens
 * for its state-change broadcast to refresh rows and the "now playing" icon. getData drives three
 * mutually exclusive panels (loading animation, list, no-network page) and is re-run by pull-down
 * and by the retry icon. Navigation to the player, account and downloaded screens and two
 * full-screen popups (a first-visit hint and a login prompt) share one PopupWindow field.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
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
import com.zenleria.bogo828.adapter.OnlineStoryListAdapter;
import com.zenleria.bogo828.bean.StoryAllData;
import com.zenleria.bogo828.bean.StoryCategoryInfo;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.utils.Utils;
import com.zenleria.bogo828.view.MyAF;
import com.zenleria.bogo828.view.MySectionIndexer;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshBase;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the adapter's Skip callback, so rows built by OnlineStoryListAdapter route their
 * navigation and login prompts back through onSkip and onShowLoginPrompt.
 */
public class StoryActivity extends BaseActivity implements OnlineStoryListAdapter.Skip,
		PullToRefreshBase.OnRefreshListener<ListView>, View.OnClickListener {
	//android逻辑部分变量
	private PullToRefreshListView refreshlistview;
	private ListView listView;
	/**
	 * Flat row model for the adapter: index 0 holds all categories, index 1 the
	 * weekly-recommendation title, index 2 the ranking title, and each later row one ranked story,
	 * all tagged with section 0 or 1.
	 */
	private List<StoryAllData> storyAllDatas;
	/**
	 * Only the ranked StoryItem objects, in the same order as rows 3 and onward of storyAllDatas,
	 * so list position p maps to index p-3 here.
	 */
	private List<StoryItem> rankstoryList;
	private OnlineStoryListAdapter storyAdapter;
	private MySectionIndexer mIndexer;
	/**
	 * Two sections for MySectionIndexer; section 0 always covers exactly two rows, the category
	 * block and the weekly title.
	 */
	private String[] sections = { "0", "1" };  
	/**
	 * counts[1] starts at 20 and is overwritten in place by each successful response with the real
	 * size of section 1.
	 */
	private int[] counts = { 2, 20 };
	private View mView;
	/**
	 * Shared by both popups, so each close or dismiss button acts on whichever popup was created
	 * most recently.
	 */
	private PopupWindow mPopupWindow;
	private MyAF playing_iv;
	private RelativeLayout noNetwork_layout;
	private ImageView refreshNet_iv,downloaded_iv;
	private TextView network_tv;
	private TextView loading_tv;
	private RelativeLayout loading_rl;
	private ImageView loadingAnim_iv;
	private AnimationDrawable drawable;
	
	//网络请求部分
	private String result;
	
	//View部分
	private TextView topcenter_tv,back_tv;
	private ImageView topright_iv,topleft_iv,back_iv;
	
	private static final String ALL_CHARACTER = "01";
	/**
	 * Message 2 is the delayed first-visit trigger sent from onResume; it opens the same
	 * link-steps popup as the left title icon.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case 2:
				showLinkPop();
				break;
				
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_story);
		initView();
		// Starting the service here means it is running before any story is tapped, so a later
		// ACTION_SETDATA start only delivers new data.
		Intent startservice = new Intent(this, MusicService.class);
		startService(startservice);
		IntentFilter filter = new IntentFilter("com.play.ACTION_MUSIC_STATE_CHANGED");
		// Registered for the whole lifetime of the activity and unregistered in onDestroy.
		registerReceiver(mReceiver, filter);
	}
	
	private void initView() {
		topcenter_tv=(TextView) findViewById(R.id.tv_center);
		topright_iv=(ImageView) findViewById(R.id.iv_right);
		topleft_iv=(ImageView) findViewById(R.id.iv_left);
		
		topcenter_tv.setText(R.string.text_main_story);
		topright_iv.setVisibility(View.VISIBLE);
		topleft_iv.setVisibility(View.VISIBLE);
		
		topleft_iv.setOnClickListener(this);
		topright_iv.setOnClickListener(this);
		
		//设置播放图标可点击
		playing_iv = (MyAF) findViewById(R.id.iv_playing);
		playing_iv.setOnClickListener(this);
		topright_iv.setOnClickListener(this);
		
		back_tv=(TextView) findViewById(R.id.tv_back);
		back_iv=(ImageView) findViewById(R.id.iv_back);
		back_tv.setText(R.string.text_return_main);
		back_iv.setOnTouchListener(touchListener);
		back_tv.setOnTouchListener(touchListener);
		//获取分区段
		refreshlistview = (PullToRefreshListView) findViewById(R.id.plv_story);
		//不能加载更多
		refreshlistview.setPullLoadEnabled(false);
		//设置可以下拉刷新
		refreshlistview.setPullRefreshEnabled(true);
		//刷新监听
		refreshlistview.setOnRefreshListener(this);
		listView = refreshlistview.getRefreshableView();
		
		noNetwork_layout = (RelativeLayout)findViewById(R.id.rl_noNetwork);
		refreshNet_iv = (ImageView)findViewById(R.id.iv_webrefresh);
		downloaded_iv = (ImageView)findViewById(R.id.iv_webdownloaded);
		refreshNet_iv.setOnClickListener(this);
		downloaded_iv.setOnClickListener(this);
		network_tv = (TextView)findViewById(R.id.tv_webprompt);
		loading_tv = (TextView)findViewById(R.id.tv_loading_prompt);
		//loading界面
		loading_rl = (RelativeLayout)findViewById(R.id.rl_loading);
		loadingAnim_iv = (ImageView)findViewById(R.id.iv_loading_anim);
		// The cast requires the layout's loading image to be an AnimationDrawable; it is started
		// before the request and stopped in both callbacks.
		drawable = (AnimationDrawable)loadingAnim_iv.getDrawable();
		
		mIndexer = new MySectionIndexer(sections, counts);
		// Built while storyAllDatas is still null and never attached to the list; only the adapter
		// created in onSuccess is set on the ListView.
		storyAdapter = new OnlineStoryListAdapter(storyAllDatas, mIndexer, this);
		//设置自身监听跳转
		storyAdapter.setSkipListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.e("storyactivity", "postition======"+position);
				// Positions 0 to 2 are the category block and the two titles and open nothing;
				// story rows begin at 3.
				if(position > 2){
					if(Utils.isNetworkAvailable(StoryActivity.this)){
						//判断之前是否点过相同的音乐
						if (!(myApplication.songlist!=null&&myApplication.playingmusicId!=-1&&myApplication.playingmusicId<=myApplication.songlist.size()-1&&MyApplication.music_state==1) 
								|| !rankstoryList.get(position-3).fileName.equals(myApplication.songlist.get(myApplication.playingmusicId).fileName)
						) {
							myApplication.songlist = rankstoryList;
							myApplication.playingmusicId = position-3;
							
							Intent startservice = new Intent(StoryActivity.this, MusicService.class);
							startservice.setAction("com.play.ACTION_SETDATA");
							startService(startservice);
						}
						
						// Repeated outside the condition so the shared playlist and index always
						// point at this screen's list, even when the service was not restarted.
						myApplication.songlist = rankstoryList;
						myApplication.playingmusicId = position-3;
						
						playing_iv.setVisibility(View.VISIBLE);
						
						Intent intent=new Intent(StoryActivity.this, PlayingActivity.class);
						intent.putExtra("return", "在线故事");
						startActivity(intent);
						overridePendingTransition(R.anim.push_bottom_in, R.anim.hold_on);
					}else{
						Toast.makeText(StoryActivity.this, R.string.text_no_network_service, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Loading state is shown before the request so only the animation is visible until a
		// callback switches panels.
		loading_rl.setVisibility(View.VISIBLE);
		refreshlistview.setVisibility(View.GONE);
		noNetwork_layout.setVisibility(View.GONE);
		drawable.start();
		getData();
	}
	
	/**
	 * 获取网络数据
	 */
	private void getData() {
		Log.e("story", "getdata");
		// Without a network no request is sent and the no-network page with its retry and
		// downloaded icons is shown.
		if(!(Utils.isNetworkAvailable(this))){
			refreshlistview.setVisibility(View.GONE);
			noNetwork_layout.setVisibility(View.VISIBLE);
			loading_rl.setVisibility(View.GONE);
		}else{
			//网络请求部分
			HttpUtils http = new HttpUtils();
			
			http.send(HttpRequest.HttpMethod.GET, "http://stories.example/index", 
					new RequestCallBack<String>() {
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							result = responseInfo.result;
							System.out.println(result);
							// Any body that is not a JSON object leaves json and data null. The
							// whole parse is then skipped and the previous storyAllDatas, possibly
							// still null, is reused below.
							JSONObject json = JSON.isValidObject(result) ? JSON.parseObject(result) : null;
							JSONObject data = null;
							if(json!=null){
								data = json.getJSONObject("data");
							}
							if(data!=null){
								// A fresh list is built on every success, so pull-to-refresh
								// replaces rows rather than appending them.
								storyAllDatas = new ArrayList<StoryAllData>();
								
								JSONArray categorylist = data.getJSONArray("categoryList");
								JSONArray storylist = data.getJSONArray("storyList");
								
								// All categories go into one row object at index 0, even when
								// categoryList is missing or empty, keeping section 0 at two rows.
								StoryAllData storyAllData = new StoryAllData();
								storyAllData.section = 0;
								storyAllData.storyCategoryInfos = new ArrayList<StoryCategoryInfo>();
								//板块
								if(categorylist!=null&&categorylist.size()>0){
									int size = categorylist.size();
									for (int i = 0; i < size; i++) {
										StoryCategoryInfo info = new StoryCategoryInfo();
										info.id = categorylist.getJSONObject(i).getInteger("id");
										info.imgurl = categorylist.getJSONObject(i).getString("imgUrl");
										info.circleimgurl = categorylist.getJSONObject(i).getString("picUrl");
										info.name = categorylist.getJSONObject(i).getString("name");
										// The "state" field of each category is kept as its
										// description.
										info.description = categorylist.getJSONObject(i).getString("state");
										
										storyAllData.storyCategoryInfos.add(info);
									}
								}
								storyAllDatas.add(storyAllData);
								StoryAllData storyAllData2 = new StoryAllData();
								storyAllData2.name = "每周推荐";
								storyAllData2.section = 0;
								storyAllDatas.add(storyAllData2);
								
								
								//排行
								rankstoryList = new ArrayList<StoryItem>();
								if(storylist != null && storylist.size()>0){
									//添加‘排行’标题
									StoryAllData storyAllData3 = new StoryAllData();
									storyAllData3.name = "排行";
									storyAllData3.section = 1;
									storyAllData3.storyItem = new StoryItem();
									storyAllData3.storyItem.section = 1;
									storyAllDatas.add(storyAllData3);
									
									int size = storylist.size();
									for (int i = 0; i < size; i++) {
										StoryAllData data2 = new StoryAllData();
										data2.section = 1;
										data2.storyItem = new StoryItem();
										data2.storyItem.id = storylist.getJSONObject(i).getInteger("id") ;
										// Both id and storyId take the server's "id".
										data2.storyItem.storyId =  storylist.getJSONObject(i).getInteger("id");
										data2.storyItem.fileName = storylist.getJSONObject(i).getString("name");
										// Names lacking an upper- or lower-case mp3 ending get
										// ".MP3" appended. For example "Tortoise" becomes
										// "Tortoise.MP3" while "a.mp3" is unchanged. This keeps
										// fileName comparable with the playing item in the tap
										// check.
										if(data2.storyItem.fileName!=null && !(data2.storyItem.fileName.endsWith(".MP3")||data2.storyItem.fileName.endsWith(".mp3"))){
											data2.storyItem.fileName = data2.storyItem.fileName + ".MP3";
										}
										data2.storyItem.url = Utils.replaceBlankAndBreakLine(storylist.getJSONObject(i).getString("url"));
										data2.storyItem.categoryName = storylist.getJSONObject(i).getString("categoryName");
										data2.storyItem.categoryId =  storylist.getJSONObject(i).getInteger("categoryId");
										// Read as an Integer so a missing "click" leaves the
										// StoryItem's own default in place instead of unboxing
										// null.
										Integer click = storylist.getJSONObject(i).getInteger("click");
										if(click!=null){
											data2.storyItem.click = click;
										}
										data2.storyItem.section = 1;
										rankstoryList.add(data2.storyItem);
										storyAllDatas.add(data2);
									}	
								}
							}
							//更改总数（还没有数据时不改）
							if(storyAllDatas!=null){
								// Section 1 is everything after the first two rows, so 20 stories
								// give 1+1+1+20 = 23 rows and counts[1] = 21 (ranking title plus
								// 20 stories).
								counts[1] = (storyAllDatas.size()-2);
							}
							// A new adapter is created and attached on every success, so its Skip
							// listener must be set again each time.
							storyAdapter = new OnlineStoryListAdapter(storyAllDatas, mIndexer, StoryActivity.this);
							Log.e("story", "before update adapter");
							//设置自身监听跳转
							storyAdapter.setSkipListener(StoryActivity.this);
							listView.setAdapter(storyAdapter);
							// Ends the pull-down animation; the same call is made in onFailure so
							// a failed refresh also stops spinning.
							refreshlistview.onRefreshComplete();
							drawable.stop();
							loading_rl.setVisibility(View.GONE);
							refreshlistview.setVisibility(View.VISIBLE);
							noNetwork_layout.setVisibility(View.GONE);
						}
						
						@Override
						public void onLoading(long total, long current, boolean isUploading) {
						}
						
						@Override
						public void onStart() {
							
						}
						
						@Override
						public void onFailure(HttpException error, String msg) {
							refreshlistview.onRefreshComplete();
							// Network state is re-checked to choose between the no-network page
							// and the list.
							if(!(Utils.isNetworkAvailable(StoryActivity.this))){
								drawable.stop();
								loading_rl.setVisibility(View.GONE);
								refreshlistview.setVisibility(View.GONE);
								noNetwork_layout.setVisibility(View.VISIBLE);
							}else{
								//有网络但请求失败：显示列表，可下拉重试
								drawable.stop();
								// With a network but a failed request, the list is shown with
								// whatever adapter it already has so the user can pull down to
								// retry.
								loading_rl.setVisibility(View.GONE);
								refreshlistview.setVisibility(View.VISIBLE);
							}
						}
					});

		}

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (storyAdapter != null) {
			// Rows are redrawn on return from other screens, since the playing item may have
			// changed meanwhile.
			storyAdapter.notifyDataSetChanged();
		}
		//根据是否登陆确定右上角的图片
		int memId = (Integer) SPUtils.get(this, "member_id", -1);
		if (memId==-1) 
			topright_iv.setImageResource(R.drawable.me_selector);
		else 
			topright_iv.setImageResource(R.mipmap.story_online_icon_logined);
		if(MyApplication.music_state==1) playing_iv.setVisibility(View.VISIBLE);
		else playing_iv.setVisibility(View.INVISIBLE);
		//检测是否第一次进入
		boolean isFirst = (Boolean) SPUtils.get(this, "enter_story", true);
		// The flag is written false before the delayed message is sent, so the hint popup appears
		// only on the first resume ever, 500 ms later.
		if(isFirst){
			SPUtils.put(this, "enter_story", false);
			mHandler.sendEmptyMessageDelayed(2, 500);
		}
	}

	@Override
	public void onClick(View v) {
		// Back icon and text are also listed here, but they receive touches through touchListener,
		// which consumes them.
		switch (v.getId()) {
		case R.id.iv_back:
		case R.id.tv_back:
			finish();
			break;
		case R.id.iv_playing:
			Intent intent=new Intent(StoryActivity.this, PlayingActivity.class);
			intent.putExtra("return", "在线故事");
			startActivity(intent);
			overridePendingTransition(R.anim.push_bottom_in, R.anim.hold_on);
			break;
		case R.id.iv_webrefresh:
			// Retry from the no-network page reruns the whole fetch, including the network check.
			getData();
			break;
		case R.id.iv_webdownloaded:
			Intent intent6 = new Intent(StoryActivity.this,DownloadedActivity.class);
			startActivity(intent6);
			break;
		case R.id.iv_left:
			// Reopens the same link-steps hint shown automatically on the first visit.
			showLinkPop();
			break;
		case R.id.iv_right:
			Intent intent1 = new Intent(StoryActivity.this, AccountActivity.class);
			intent1.putExtra("return", "在线故事");
			startActivity(intent1);
			overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
			break;

		default:
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling the activity is finished with a slide-right exit to
		// match the back button below.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-down reuses getData, whose callbacks end the refresh via onRefreshComplete.
		getData();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		
	}

	@Override
	public void onSkip(Intent intent, int type) {
		// Only skip types 2 and 3 require a login; when member_id is -1 the login prompt replaces
		// the navigation.
		if(type == 2||type==3){
			//效验用户是否登陆
			int memId = (Integer) SPUtils.get(this, "member_id", -1);
			if (memId==-1) {
				showPrompt();
			} else {
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
			}
		}else{
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
		}
	}

	

	/**
	 * Time of the last ACTION_DOWN on the back views, truncated to int, compared against the time
	 * of the matching ACTION_UP.
	 */
	private int clickTime = -1;
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Swaps the back icon and text colour between pressed and normal. Finishing only on a
			// short press means a long press followed by release does nothing.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				case R.id.iv_back:
				case R.id.tv_back:
					clickTime = (int) System.currentTimeMillis();
					back_iv.setImageResource(R.mipmap.left_return_press);
					back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
					break;

				default:
					break;
					
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.iv_back:
				case R.id.tv_back:
					int currTime = (int) System.currentTimeMillis();
					back_iv.setImageResource(R.mipmap.left_return_normal);
					back_tv.setTextColor(getResources().getColor(R.color.context_color));
					// Finishes only when the press lasted at most MyApplication.SHORT_CLICK
					// milliseconds.
					if((currTime-clickTime)<=MyApplication.SHORT_CLICK){
						finish();
						overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			// Returning true consumes every touch on these views, so they never reach onClick.
			return true;
		}
	};
	
	
	//泡泡自连接提示
	@SuppressWarnings("deprecation")
	private void showLinkPop(){
		View contentView = getLayoutInflater().inflate(R.layout.pop_link_steps, null);
		ImageView close_btn = (ImageView)contentView.findViewById(R.id.btn_pop_close);
		ImageView popback =(ImageView)contentView.findViewById(R.id.iv_popback);
		TextView pop_title =(TextView)contentView.findViewById(R.id.tv_pop_title);
		TextView pop_msg =(TextView)contentView.findViewById(R.id.tv_pop_msg);
		popback.setImageResource(R.mipmap.remote__remind_n);
		pop_title.setText(R.string.text_bluetooth_link_title);
		pop_msg.setText(R.string.text_bluetooth_link_steps);
		
		// Full-screen, focusable and not closable by outside touches; only the close button
		// dismisses it.
		mPopupWindow = new PopupWindow(contentView,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAtLocation(topcenter_tv,Gravity.CENTER, 0, 0);
		mPopupWindow.update();
		
		close_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses through the shared field, which holds this popup unless another one
				// was created after it.
				if(mPopupWindow!=null) mPopupWindow.dismiss();
			}
		});
	}

	// 用来接收来自service的广播
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the music state action is handled; it refreshes row highlighting and shows the
			// playing icon while music_state is 1.
			if (intent.getAction()
					.equals("com.play.ACTION_MUSIC_STATE_CHANGED")) {
				//正在播放的界面改变了(正在播放的状态改变了)，item界面要刷新
				if(storyAdapter!=null) storyAdapter.notifyDataSetChanged();
				//如果正在播放  图标出现 否则隐藏
				if (MyApplication.music_state==1)
 				playing_iv.setVisibility(View.VISIBLE);
				else playing_iv.setVisibility(View.INVISIBLE);
			}
		}

	};

	@Override
	public void onShowLoginPrompt() {
		showPrompt();
	}
	
	//让用户不一定要先登陆才可以看故事
	@SuppressWarnings("deprecation")
	private void showPrompt(){ 
		// Either button dismisses the popup; the login button then opens AccountActivity with flag
		// 1.
		View contentView = getLayoutInflater().inflate(R.layout.pop_login_prompt, null);
		Button wait_btn = (Button) contentView.findViewById(R.id.wait_btn);
		Button tologin_btn = (Button) contentView.findViewById(R.id.tologin_btn);
 
		wait_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mPopupWindow!=null) mPopupWindow.dismiss();
			}
		});
		tologin_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mPopupWindow!=null) mPopupWindow.dismiss();
				
				Intent intent=new Intent(StoryActivity.this, AccountActivity.class);
				intent.putExtra("flag", 1);
				intent.putExtra("return", "在线故事");
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold_on);
			}
		});
		
		// Overwrites mPopupWindow, so the buttons above close this popup through the same shared
		// field.
		mPopupWindow = new PopupWindow(contentView,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAtLocation(topcenter_tv,Gravity.CENTER, 0, 0);
		mPopupWindow.update();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending first-visit message so the popup is not shown after the activity is
		// gone, then undoes the registration from onCreate.
		mHandler.removeMessages(2);
		if (mReceiver!=null) {
			unregisterReceiver(mReceiver);
		}
	}
}
