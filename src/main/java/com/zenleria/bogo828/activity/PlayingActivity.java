/*
 * Runs the now-playing screen for the track chosen in shared application state. Seek, play/pause,
 * previous and next requests go to MusicService as intents, and position, duration and play state
 * are drawn back from fields on myApplication. On resume, a handler message starts a thread that
 * ticks once a second; each tick sends the service a position intent with -1 and then redraws
 * progress. A song-changed broadcast refreshes the title, favorite icon and download button.
 * Favorites use HTTP requests with the icon flipped before the reply and reverted on failure, and
 * downloads go through DownloadManager with a circular progress view.
 */
package com.zenleria.bogo828.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zenleria.bogo828.R;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.download.DownloadManager;
import com.zenleria.bogo828.download.OnDownload;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.BitmapCache;
import com.zenleria.bogo828.utils.LogUtils;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.utils.Utils;
import com.zenleria.bogo828.view.NumberCircleProgressBar;

import java.io.File;

public class PlayingActivity extends BaseActivity implements View.OnClickListener {
	
	private MusicService service;
	private ImageView topreturn_iv,back_iv;
	private TextView back_tv;
	private LinearLayout root_layout;
	private SeekBar seekBar;
	private ImageView pre_btn,play_btn,next_btn;
	private TextView currtime_tv,sumtime_tv;
	private ImageView favorite_iv,download_iv,album_iv;
	private TextView songname_tv;
	/**
	 * Label from the launching intent's "return" extra, shown beside the back arrow.
	 */
	private String return_text;
	private NumberCircleProgressBar progressBar;
	private ImageLoader imageLoader;
	private RequestQueue mQueue;
	/**
	 * Image URL from the "categoryimg" extra, loaded into the album view through Volley; when it
	 * is null the album view keeps its layout image.
	 */
	private String categoryimg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playing);

		// The queue is stopped in onDestroy; the ImageLoader keeps decoded bitmaps in BitmapCache.
		mQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(mQueue, new BitmapCache());
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.play.ACTION_SONG_CHANGED");
		// Registered here and unregistered only in onDestroy, so song-change broadcasts also
		// update the views while the screen is paused.
		registerReceiver(mReceiver, filter);
		
		return_text = getIntent().getStringExtra("return");
		categoryimg = getIntent()!=null ? getIntent().getStringExtra("categoryimg") : null;
		// Must run after the extras are read, because it writes return_text into back_tv and uses
		// categoryimg.
		initView();
	}

	private void initView() {
		topreturn_iv = (ImageView) findViewById(R.id.iv_topback);
		topreturn_iv.setOnClickListener(this);
		back_iv = (ImageView) findViewById(R.id.iv_back);
		back_tv = (TextView) findViewById(R.id.tv_back);
		back_tv.setText(return_text);
		
		// These three views share touchListener, which tells them apart by view id.
		back_iv.setOnTouchListener(touchListener);
		back_tv.setOnTouchListener(touchListener);
		root_layout = (LinearLayout) findViewById(R.id.root_layout);
		root_layout.setOnTouchListener(touchListener);
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		pre_btn = (ImageView) findViewById(R.id.btn_pre);
		play_btn = (ImageView) findViewById(R.id.btn_playstop);
		next_btn = (ImageView) findViewById(R.id.btn_next);
		currtime_tv = (TextView) findViewById(R.id.tv_currtime);
		sumtime_tv = (TextView) findViewById(R.id.tv_sumtime);
		favorite_iv = (ImageView) findViewById(R.id.iv_favorite);
		download_iv = (ImageView) findViewById(R.id.iv_download);
		album_iv = (ImageView) findViewById(R.id.iv_album);
		songname_tv = (TextView) findViewById(R.id.tv_songname);
		progressBar = (NumberCircleProgressBar) findViewById(R.id.progress_view);
		
		
		pre_btn.setOnClickListener(this);
		play_btn.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		favorite_iv.setOnClickListener(this);
		download_iv.setOnClickListener(this);
		
		
		// Volley's ImageLoader can call onResponse at once with a null bitmap before the network
		// reply arrives, hence the null check below.
		if (categoryimg!=null) {
			imageLoader.get(categoryimg, new ImageLoader.ImageListener() {
				
				@Override
				public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
					if (imageContainer.getBitmap()!=null) {
						album_iv.setImageBitmap(imageContainer.getBitmap());
					}
				}
				
				@Override
				public void onErrorResponse(VolleyError volleyError) {
				}
			});
		}
		
		// A music_state of 1 is the playing state (onClick sets 1 when it sends ACTION_PLAY), so
		// the button offers stop.
		if (myApplication.music_state == 1) {
			play_btn.setBackgroundResource(R.drawable.button_selector_stop);
		} else {
			play_btn.setBackgroundResource(R.drawable.button_selector_play);
		}
		
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // 松开后跳转到拖动位置
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// The same ACTION_UPDATEPOSTION action carries the dragged target here, while the
            	// one-second tick sends -1 on it instead of a position.
            	Intent service = new Intent(PlayingActivity.this,MusicService.class);
            	service.setAction("com.play.ACTION_UPDATEPOSTION");
            	service.putExtra("position", seekBar.getProgress());
        		startService(service);
            }
        });
        
        // checkIsFavoriteUpdateView returns false on every path, so the else branch runs here; the
        // real answer comes later in its GET callback, which sets isFavorite and the icon.
        if (checkIsFavoriteUpdateView()) {
			favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect_pre);
			isFavorite = true;
		} else {
			favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect);
			isFavorite = false;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// The override adds the slide-down exit animation used by every other way of closing this
		// screen.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold_on, R.anim.slide_down_out);	
	}
	
	/**
	 * Returns true for every event so each view keeps the whole gesture; the back arrow and text
	 * act on a short press and release, and the root layout closes on a downward swipe.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				case R.id.iv_back:
				case R.id.tv_back:
					// The cast keeps only the low 32 bits, but subtracting two such values in int
					// arithmetic still gives the true elapsed milliseconds for short presses.
					clickTime = (int)System.currentTimeMillis();
					back_iv.setImageResource(R.mipmap.left_return_press);
					back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
					break;
				case R.id.root_layout:
					x1 = (int) event.getX();
					y1 = (int) event.getY();
					break;
				default:
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.iv_back:
				case R.id.tv_back:
					int currTime = (int)System.currentTimeMillis();
					back_iv.setImageResource(R.mipmap.left_return_normal);
					back_tv.setTextColor(getResources().getColor(R.color.context_color));
					// A release within SHORT_CLICK ms of the press counts as a click and closes
					// the screen; a longer hold only restores the normal look.
					if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
						finish();
						overridePendingTransition(R.anim.hold_on, R.anim.slide_down_out);
					}
					break;
				case R.id.root_layout:
					x2 = (int) event.getX();
					y2 = (int) event.getY();
					// Screen y grows downward. Down at (100,200) and up at (120,300) gives
					// dy=100>10 and |dx|=20<100, so it closes; up at (300,230) gives dy=30 but
					// dx=200, so it stays.
					if (y2-y1>10) {
						if (Math.abs(x2-x1) < Math.abs(y2-y1)) {
							finish();
							overridePendingTransition(R.anim.hold_on, R.anim.slide_down_out);	
						}
					}
					break;
				default:
					break;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture only resets the pressed look and never closes the screen.
				back_iv.setImageResource(R.mipmap.left_return_normal);
				back_tv.setTextColor(getResources().getColor(R.color.context_color));
				break;
			default:
				break;
			}
			return true;
		}
	};
	
	/**
	 * Press time in ms for the back controls, compared on release.
	 */
	private int clickTime = -1;
	private int x1,x2;
	private int y1,y2;
	/**
	 * isUpdate keeps the tick thread's loop running and is cleared in onDestroy.
	 */
	private boolean isFirst = true,isUpdate = true;
	private Thread updateThread;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that creates it, so both messages
	 * run on the main thread. What 0 comes from onResume and starts the artwork task and the tick
	 * thread; what 1 is one tick.
	 */
	private Handler musicHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				// 初始化
				new InitAsyncTask().execute();
				// A new thread starts each time message 0 arrives; onPause interrupts and joins
				// the previous one. An interrupt makes sleep throw, and the catch ends run.
				updateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							while (isUpdate) {
								// The thread only posts messages; all view work happens in case 1
								// on the main thread.
								musicHandler.sendEmptyMessage(1);
								Thread.sleep(1000);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				updateThread.start();
				break;

			case 1:
				// Each tick sends the service a position intent with -1, then redraws from
				// myApplication fields.
				Intent service = new Intent(PlayingActivity.this,MusicService.class);
				service.setAction("com.play.ACTION_UPDATEPOSTION");
				service.putExtra("position", -1);
				startService(service);
				updateProgress();
				break;
			default:
				break;
			}
		};
	};
	
	private class InitAsyncTask extends AsyncTask<String, Bitmap, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			if (myApplication.songlist!=null && myApplication.songlist.size()>0) {
				String url = myApplication.songlist.get(myApplication.playingmusicId).url;
				File file = new File(url);
				return getArtwork(file.getAbsolutePath());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap o) {
			super.onPostExecute(o);

		}
	}
	
	/**
	 * Returns the decoded embedded picture, or null when the file has none, when setDataSource
	 * fails, or on any other exception. The retriever is released in finally on every path, and
	 * errors from release are ignored.
	 */
	public static Bitmap getArtwork(String url) {
		Bitmap bitmap = null;
		MediaMetadataRetriever myRetriever = new MediaMetadataRetriever();
		try {
			myRetriever.setDataSource(url);
			byte[] art = myRetriever.getEmbeddedPicture();
			if (art!=null) {
				bitmap = BitmapFactory.decodeByteArray(art, 0, art.length);
			} else {
				Log.e("playing", "no album image");
			}
		} catch (Exception e) {
		} finally {
			try {
				myRetriever.release();
			} catch (Exception e) {
			}
		}
		return bitmap;
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter in onCreate registers only this action; the check here matches it.
			if (intent.getAction().equals("com.play.ACTION_SONG_CHANGED")) {
				updateSongInformation();
			 }
			
		}
	};
	
	/**
	 * Redraws title, times, seek bar and play button from myApplication. Only a lowercase or
	 * uppercase ".mp3" suffix is cut: "Story.mp3" has length 9, so substring(0,5) gives "Story",
	 * while "Story.Mp3" is shown whole. A position below 0 leaves the times and seek bar
	 * unchanged.
	 */
	private void updateProgress() {
		if (myApplication.songlist!=null && myApplication.songlist.size()>0) {
			if (myApplication.playingmusicId < myApplication.songlist.size()) {
				StoryItem item = myApplication.songlist.get(myApplication.playingmusicId);
				if (item.fileName.endsWith(".MP3") || item.fileName.endsWith(".mp3")) {
					 songname_tv.setText(item.fileName.substring(0, item.fileName.length()-4));
				} else {
					 songname_tv.setText(item.fileName);
				}
				
				if (myApplication.music_currentposition > -1) {
					String currenttime = Utils.timeToString(myApplication.music_currentposition);
					String currentduration = Utils.timeToString(myApplication.music_currentduration);
					currtime_tv.setText(currenttime);
					sumtime_tv.setText(currentduration);
					// The max is set before the progress because SeekBar clamps progress to the
					// current max; a new track longer than the old one would otherwise be capped.
					seekBar.setMax(myApplication.music_currentduration);
					seekBar.setProgress(myApplication.music_currentposition);
					
					if (myApplication.music_currentduration==0 && myApplication.music_currentposition==0) {
						seekBar.setProgress(0);
					}
				}
				
				if (myApplication.music_state == 1) {
					play_btn.setBackgroundResource(R.drawable.button_selector_stop);
				} else {
					play_btn.setBackgroundResource(R.drawable.button_selector_play);
				}
			}
		}
		 // Outside the list checks, so the play/pause icon follows music_state even with an empty
		 // list or an index out of range.
		 if (myApplication.music_state == 1) {
				play_btn.setBackgroundResource(R.drawable.button_selector_stop);
			} else {
				play_btn.setBackgroundResource(R.drawable.button_selector_play);
			}
	}
	
	/**
	 * Updates the title and favorite icon and starts a favorite lookup for the current item. The
	 * download button is hidden only when a path is set, the item is not downloading, and a file
	 * with its name exists under that path.
	 */
	private void updateSongInformation() {
		if (myApplication.songlist!=null && myApplication.songlist.size()>0) {
			if (myApplication.playingmusicId < myApplication.songlist.size()) {
				StoryItem item = myApplication.songlist.get(myApplication.playingmusicId);
				if (item.fileName.endsWith(".MP3") || item.fileName.endsWith(".mp3")) {
					 songname_tv.setText(item.fileName.substring(0, item.fileName.length()-4));
				} else {
					 songname_tv.setText(item.fileName);
				}
				
				if (checkIsFavoriteUpdateView()) {
					favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect_pre);
				} else {
					favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect);
				}
				if (myApplication.path!=null && !item.isDownloading && new File(myApplication.path,item.fileName).exists()) {
					download_iv.setVisibility(View.INVISIBLE);
				} else {
					download_iv.setVisibility(View.VISIBLE);
				}
				
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Draws the current state at once; the tick thread starts 50 ms later through message 0.
		updateSongInformation();
		updateProgress();
		musicHandler.sendEmptyMessageDelayed(0, 50);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 暂停时停止刷新进度，onResume 时重新开始
		if (updateThread != null) {
			// The interrupt wakes the sleep so the loop ends; join waits for the thread before the
			// messages are cleared.
			updateThread.interrupt();
			try {
				updateThread.join();//等它退出，它发出的最后一条消息也在下面清掉
			} catch (InterruptedException e) {
			}
		}
		// This also drops a delayed message 0 that is still pending, so pausing within 50 ms of
		// resuming starts no thread.
		musicHandler.removeCallbacksAndMessages(null);
	}
	
	private PopupWindow mPopupWindow;
	@Override
	public void onClick(View v) {
		// SPUtils returns -1 when no member id is stored; favorite and download then show the
		// login prompt instead of acting.
		int memId = (Integer) SPUtils.get(this, "member_id", -1);
		Log.e("playing", "mem_id: "+memId);
		Intent startservice = new Intent(this,MusicService.class);
		switch (v.getId()) {
		case R.id.btn_pre:
			startservice.setAction("com.play.ACTION_PRE");
			startService(startservice);
			break;
		case R.id.btn_playstop:
			// The state and icon change locally right away, without waiting for the service to
			// confirm.
			if (myApplication.music_state != 1) {
				startservice.setAction("com.play.ACTION_PLAY");
				startService(startservice);
				myApplication.music_state = 1;
				play_btn.setBackgroundResource(R.drawable.button_selector_stop);
			} else if (myApplication.music_state == 1) {
				startservice.setAction("com.play.ACTION_PAUSE");
				startService(startservice);
				myApplication.music_state = 0;
				play_btn.setBackgroundResource(R.drawable.button_selector_play);
			}
			break;
		case R.id.btn_next:
			startservice.setAction("com.play.ACTION_NEXT");
			startService(startservice);
			break;
		case R.id.iv_topback:
			finish();
			overridePendingTransition(R.anim.hold_on, R.anim.slide_down_out);
			break;
		case R.id.iv_favorite:
			LogUtils.e("playing", "click favorite");
			if (memId == -1) {
				showPrompt();
			} else {
				if (isFavorite) {
					isFavorite = false;
					favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect);
					deleteFavorite();
				} else {
					isFavorite = true;
					favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect_pre);
					doFavorite();
				}
			}
			break;
		case R.id.iv_download:
			LogUtils.e("playing", "click download");
			if (memId == -1) {
				showPrompt();
			} else {
				download();
			}
			break;
			
		case R.id.tv_left:
			finish();
			break;
		case R.id.tv_time1:
			mPopupWindow.dismiss();
			break;
		case R.id.tv_time2:
			mPopupWindow.dismiss();
			break;
		case R.id.tv_time3:
			mPopupWindow.dismiss();
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Builds a full-screen, focusable popup anchored on back_tv. "Wait" only dismisses it; "login"
	 * dismisses it and opens AccountActivity with flag 2 and a return label, sliding it up.
	 * mPopupWindow is replaced on each call.
	 */
	private void showPrompt () {
		View contentView = getLayoutInflater().inflate(R.layout.pop_login_prompt, null);
		Button wait_btn = (Button)contentView.findViewById(R.id.wait_btn);
		Button tologin_btn = (Button)contentView.findViewById(R.id.tologin_btn);
		wait_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			}
		});
		tologin_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
				Intent intent = new Intent(PlayingActivity.this,AccountActivity.class);
				intent.putExtra("flag", 2);
				intent.putExtra("return", "正在播放");
				startActivity(intent);
				overridePendingTransition(R.anim.push_up_in, R.anim.hold_on);
			}
		});
		mPopupWindow = new PopupWindow(contentView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAtLocation(back_tv, Gravity.CENTER, 0, 0);
		mPopupWindow.update();
	}
	
	/**
	 * Local belief about the current item. onClick sets it before the request, failure callbacks
	 * revert it, and the lookup callback overwrites it.
	 */
	private boolean isFavorite = false;
	private void deleteFavorite() {
		// Runs only when playingmusicId is in 0..size-1. The member id is read again, and a toast
		// shows if there is none.
		if (myApplication.songlist!=null && myApplication.playingmusicId!=-1 && myApplication.playingmusicId<=myApplication.songlist.size()-1) {
			int memId = (Integer) SPUtils.get(this, "member_id", -1);
			if (memId == -1) {
				Toast.makeText(PlayingActivity.this, "您还没有登录", Toast.LENGTH_SHORT).show();
			} else {
				StoryItem item = myApplication.songlist.get(myApplication.playingmusicId);
				LogUtils.e("favorite", ""+item.storyId);
				
				RequestParams params = new RequestParams();
				params.addBodyParameter("memberId", ""+memId);
				params.addBodyParameter("storyId", ""+item.storyId);
				HttpUtils httpUtils = new HttpUtils();
				// The body carries memberId and storyId. onFailure reverts the icon and flag set
				// in onClick; a reply with rc other than 200 leaves them as they are.
				httpUtils.send(HttpRequest.HttpMethod.POST,"http://story-service.example/disCollect", params, new RequestCallBack<String>() {

					@Override
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						LogUtils.e("favorite", responseInfo.result);
						JSONObject json = JSON.parseObject(responseInfo.result);
						if (json!= null) {
							int rc = json.getInteger("rc");
							if (rc == 200) {
							}
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						isFavorite = true;
						favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect_pre);
					}
				});
			}
		}
	}
	
	// 开始下载时显示进度条
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				if (download_iv != null) {
					download_iv.setVisibility(View.INVISIBLE);
					Log.e("playing", "download_iv is not null");
				} 
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
					Log.e("playing", "progressbar is not null");
				}
				// Resets the ring so a new download starts drawing from zero.
				progressBar.setProgress(0);
				break;
			default:
				break;
			}
		};
	};
	
	
	/**
	 * Does nothing when the network is unavailable. Otherwise message 0 swaps the button for the
	 * progress ring, then DownloadManager starts with the playing item's fields and basePath.
	 */
	private void download() {
		if (Utils.isNetworkAvailable(this)) {
			mHandler.sendEmptyMessage(0);
			StoryItem item = myApplication.songlist.get(myApplication.playingmusicId);
			OnDownloadImpl  mOnDownload = new OnDownloadImpl(progressBar, item);
			Log.e("playing", item.toString());
			DownloadManager.instance(this).startDownload(item.storyId, item.fileName, item.url, item.categoryId, item.categoryName,myApplication.basePath, mOnDownload);
		} 
	}
	
	
	class OnDownloadImpl implements OnDownload {
		/**
		 * Holds the progress view and the item that was playing when the download started.
		 */
		public OnDownloadImpl(NumberCircleProgressBar pb, StoryItem item) {
			Log.i("playing", "onDownloading------------00");
			progress_tv = pb;
			this.item = item;
		}

		@Override
		public void onDownloading(String retUrl, int finished) {
			Log.i("playing", "onDownloading------------");
			String pbUrl = myApplication.songlist.get(myApplication.playingmusicId).url;
			Log.i("playing", "onDownloading------------11");
			// Progress is drawn only while the reported URL matches the playing item's url, so if
			// the track changes mid-download its progress does not land on the ring; the
			// percentage is stored on the playing item.
			if (pbUrl != null && retUrl != null && retUrl.equals(pbUrl)) {
				Log.i("playing", "onDownloading------------22" + finished);
				if (progress_tv != null) {
					progress_tv.setProgress(finished);
					Log.i("playing", "onDownloading------------finished");
				}
				Log.i("mediaAdapter", finished + "%");
				myApplication.songlist.get(myApplication.playingmusicId).setFinished(finished);
			}
		}

		@Override
		public void onDownloadFinished(File downloadFile) {
			if (progress_tv != null) {
				progress_tv.setProgress(100);
				progress_tv.setVisibility(View.GONE);
				item.isDownloading = false;
			}
		}

		public NumberCircleProgressBar progress_tv;
		private StoryItem item;
	}
	
	/**
	 * Mirrors deleteFavorite: same index and login checks, a toast when rc is 200, and onFailure
	 * reverts the flag and icon.
	 */
	private void doFavorite() {
		Log.e("favoriteactivity", "do favorite");
		if (myApplication.songlist!=null && myApplication.playingmusicId!=-1 && myApplication.playingmusicId<=myApplication.songlist.size()-1) {
			int memId = (Integer) SPUtils.get(this, "member_id", -1);
			if (memId == -1) {
				Toast.makeText(PlayingActivity.this, "您还没有登录", Toast.LENGTH_SHORT).show();
			} else {
				StoryItem item = myApplication.songlist.get(myApplication.playingmusicId);
					RequestParams params = new RequestParams();
					params.addBodyParameter("memberId", ""+memId);
					params.addBodyParameter("storyId", ""+item.storyId);
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.POST,"http://story-service.example/collect", params, new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.result);
							
							JSONObject json = JSON.parseObject(responseInfo.result);
							if (json!= null) {
								int rc = json.getInteger("rc");
								if (rc == 200) {
									Toast.makeText(PlayingActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void onFailure(HttpException e, String s) {
							isFavorite = false;
							favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect);
						}
					});
			}
		}
	}
	
	/**
	 * Builds a GET query: member 7 and story 42 append "?memberId=7&storyId=42". The RequestParams
	 * built here are not passed to send, so only the query is used. A storyId of -1 shows
	 * not-collected with no request. The result arrives in the callback; the method itself returns
	 * false on every path.
	 */
	private boolean checkIsFavoriteUpdateView() {
		String url = "http://story-service.example/viewCollect";
		if (myApplication.songlist!=null && myApplication.playingmusicId!=-1 && myApplication.playingmusicId<=myApplication.songlist.size()-1) {
			int memId = (Integer) SPUtils.get(this, "member_id", -1);
			if (memId != -1) {
				StoryItem item = myApplication.songlist.get(myApplication.playingmusicId);
			
				RequestParams params = new RequestParams();
				params.addBodyParameter("memberid", ""+memId);
				params.addBodyParameter("storyId", ""+item.storyId);
				url = url +"?memberId="+memId+"&storyId="+item.storyId;
				if (item.storyId == -1) {
					favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect);
				} else {
					HttpUtils httpUtils = new HttpUtils();
					httpUtils.send(HttpRequest.HttpMethod.GET,url, new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> responseInfo) {
							System.out.println(responseInfo.result);
							
							JSONObject json = JSON.parseObject(responseInfo.result);
							LogUtils.e("playing", "checkIsFavorite=============555");
							int rc = json.getInteger("rc");
							LogUtils.e("playing", json.getString("msg"));
							// Only rc 200 updates the flag and icon from data.collect; any other
							// rc leaves them unchanged.
							if (rc == 200) {
								JSONObject data = json.getJSONObject("data");
								isFavorite = data.getBoolean("collect");
								if (isFavorite) {
									favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect_pre);
								} else {
									favorite_iv.setImageResource(R.mipmap.encyclopedias_btn_collect);
								}
							}
						}

						@Override
						public void onFailure(HttpException e, String s) {
						}
					});
				}
				
			}
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		isUpdate = false;
		mQueue.stop();
	}
}
