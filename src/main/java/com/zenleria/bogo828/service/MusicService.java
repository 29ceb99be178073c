/*
 * Plays the song list held in the shared MyApplication object through one MediaPlayer, driven by
 * action strings that arrive as startService intents. The current index playingmusicId selects the
 * track. setMediaDataSource resets the player, picks a local file or a remote URL, and prepares
 * the player asynchronously, and onPrepared then starts playback and broadcasts the new song and
 * state. Completion and errors move on to the next track until the last one is reached. Incoming
 * calls, Bluetooth turning off and the sleep timer all route through pause(), which also removes
 * the floating overlay that createFloatView shows only while music is playing.
 */
package com.zenleria.bogo828.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleria.bogo828.MediaButtonIntentReceiver;
import com.zenleria.bogo828.R;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.utils.Iconst;
import com.zenleria.bogo828.utils.LogUtils;
import com.zenleria.bogo828.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class MusicService extends Service implements OnPreparedListener,
		OnCompletionListener, OnErrorListener, Iconst {

	/**
	 * Folder checked for an existing copy of a track's fileName; when that file exists, the track
	 * is played as local instead of streamed.
	 */
	private String basePath = Environment.getExternalStorageDirectory()
			.getPath() + "/ebogo/music";

	private MyApplication myApplication;
	AudioManager audioManager;
	ComponentName mRemoteControlClientReceiverComponent;
	/**
	 * 播放器
	 */
	private MediaPlayer mediaPlayer;
	private String path;
	private boolean isPause;
	private final String TAG = "musicservice";

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams wmParams;
	private LinearLayout mFloatLayout;
	private TextView mFloatView;

	// 标记是否因来电而暂停，通话结束后据此恢复播放
	private boolean mResumeAfterCall = false;

	/**
	 * Pauses while the phone is ringing (only if the ring volume is above zero) or off-hook, but
	 * only if music was playing. It resumes on idle only when one of those pauses set
	 * mResumeAfterCall, so a pause made by the user is not undone when a call ends.
	 */
	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			if (state == TelephonyManager.CALL_STATE_RINGING) {
				/**
				 * 来电时暂停播放，待电话结束后恢复播放。*
				 */
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int ringvolume = audioManager
						.getStreamVolume(AudioManager.STREAM_RING); // 获得当前铃声音量
				// With a silent ringer (volume 0) music keeps playing while the phone rings; the
				// off-hook branch still pauses it once the call is answered.
				if (ringvolume > 0) {
					if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mResumeAfterCall = true;
						pause();
					}
				}
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// 正在通话
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mResumeAfterCall = true;
					pause();
				}
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mResumeAfterCall) {
					play();
					// Cleared after resuming so that later idle transitions do not restart
					// playback.
					mResumeAfterCall = false;
				}

			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Registered here and cleared with LISTEN_NONE in onDestroy; the two calls must stay
		// paired.
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		register();
		myApplication = (MyApplication) getApplication();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setWakeMode(getApplicationContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		// Publishes the player's audio session id through the application object so other
		// components can attach to the same session.
		myApplication.mAudioSessionId = mediaPlayer.getAudioSessionId();
		mediaPlayer.setOnPreparedListener(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// A null intent carries no action, so nothing is dispatched.
		if (intent == null)
			return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		if ("com.play.ACTION_SETDATA".equals(action)) {
			Log.e("Musicservice", "setdata--------1111111111111");
			setMediaDataSource();

		}else if ("com.play.ACTION_PLAY".equals(action)) {
			play();

		}else if ("com.play.ACTION_PAUSE".equals(action)) {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					pause();
				}
			}

		}else if ("com.play.ACTION_STOP".equals(action)) {
			stop();

		}else if ("com.play.ACTION_UPDATEPOSTION".equals(action)) {

			// -1 (also the value when the extra is absent) means refresh only: duration and
			// position are copied without seeking. Any other value is a seek target in
			// milliseconds. Both cases apply only while playing; when paused, neither seeking nor
			// refreshing happens.
			int position = intent.getIntExtra("position", -1);
			if (position == -1) {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					myApplication.music_currentduration = mediaPlayer
							.getDuration();
					myApplication.music_currentposition = mediaPlayer
							.getCurrentPosition();
				}
			}else {
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.seekTo(position);
					myApplication.music_currentduration = mediaPlayer
							.getDuration();
					myApplication.music_currentposition = mediaPlayer
							.getCurrentPosition();
				}

			}

		}else if ("com.play.ACTION_NEXT".equals(action)) {

			if (myApplication.songlist != null) {
				// Wraps forward: with 5 songs, index 4 becomes 0 and index 2 becomes 3. The new
				// track then starts from onPrepared once it has loaded.
				if (myApplication.playingmusicId == myApplication.songlist
						.size() - 1) {
					myApplication.playingmusicId = 0;
				}else {
					myApplication.playingmusicId++;

				}

				setMediaDataSource();
			}

		}else if ("com.play.ACTION_PRE".equals(action)) {
			if (myApplication.songlist != null) {
				// Wraps backward: with 5 songs, index 0 becomes 4.
				if (myApplication.playingmusicId == 0) {
					myApplication.playingmusicId = myApplication.songlist
							.size() - 1;
				}else {
					myApplication.playingmusicId--;
				}

				setMediaDataSource();
			}

		}else if ("com.play.ACTION_SHOW_FLOATVIEW".equals(action)) {
			createFloatView();
		}else if ("com.play.ACTION_DISMISS_FLOATVIEW".equals(action)) {
			removeFloatView();
		}else if ("com.play.ACTION_SLEEP".equals(action)) {
			// Sleep timer, with the delay given in milliseconds. removeMessages cancels any
			// earlier timer so that only the latest one fires, and serviceHandler pauses when it
			// does. A missing extra gives 0, which pauses almost at once.
			long time = intent.getLongExtra("time", 0);
			serviceHandler.removeMessages(0);
			serviceHandler.sendEmptyMessageDelayed(0, time);

		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 更新播放数据源
	 */
	private void setMediaDataSource() {

		// Requires a non-null list and a non-empty url at playingmusicId, and the index must be
		// within the list because get is not guarded.
		if (myApplication.songlist != null
				&& myApplication.songlist.get(myApplication.playingmusicId).url != null
				&& !myApplication.songlist.get(myApplication.playingmusicId).url
						.equals("")) {

			// Only urls containing ".mp3" or ".MP3" are loaded; for any other track the method
			// returns with the player unchanged.
			if (myApplication.songlist.get(
					myApplication.playingmusicId).url
					.contains(".mp3")
					|| myApplication.songlist
							.get(myApplication.playingmusicId).url
							.contains(".MP3")) {
				try {

					StoryItem info = myApplication.songlist
							.get(myApplication.playingmusicId);
					// The player is null after stop() or after the last track completes, so it is
					// rebuilt here.
					if (mediaPlayer == null) {
						mediaPlayer = new MediaPlayer();

					} else if (mediaPlayer != null && mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						myApplication.music_currentduration = 0;
						myApplication.music_currentposition = 0;
					}
					// reset returns the player to the idle state that setDataSource requires,
					// whether it was stopped, paused or completed.
					mediaPlayer.reset();
					LogUtils.e("service", info.url);
					LogUtils.e("service", basePath + "/" + info.fileName);
					
					// Uses a local source when the item is flagged isLocal or when a copy named
					// fileName exists under basePath; the path given to the player is built from
					// MyApplication.path.
					if (info.isLocal || new File(basePath, info.fileName).exists()) {
						Log.e("musiceservice","播放本地歌曲");
						mediaPlayer.setDataSource(this, Uri.parse(MyApplication.path + "/"
								+ info.fileName));
						
					} else {
						// A remote url must pass Utils.checkURL. On failure a toast is shown and
						// the method returns, leaving the player reset with no source.
						if (Utils.checkURL(info.url)) {
							mediaPlayer.setDataSource(info.url);
						} else {
							Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						
						
					}
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnPreparedListener(this);
					// Returns immediately and playback begins in onPrepared, so isPlaying is still
					// false right after this call.
					mediaPlayer.prepareAsync();
					mediaPlayer.setOnErrorListener(this);
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show();
				}
			}
		}

	}

	/**
	 * 播放方法
	 */
	private void play() {
		Log.e("musicservice", "play=======");
		if (mediaPlayer != null) {
			if (!mediaPlayer.isPlaying()) {
				// Calls start only on an existing player. When the player is null (after stop or
				// the end of the list), the current track is reloaded instead and starts once
				// prepared.
				mediaPlayer.start();
				// Values of music_state used in this service are 1 for playing, 0 for paused or
				// finished, and 2 for stopped. Each change is followed by
				// ACTION_MUSIC_STATE_CHANGED so that listeners re-read it.
				myApplication.music_state = 1;
				sendBroadcast(new Intent("com.play.ACTION_MUSIC_STATE_CHANGED"));

	
			} 
		
		}else {
			setMediaDataSource();
		}
	}

	/**
	 * 暂停方法
	 */
	private void pause() {
		Log.e("musicservice", "pause=======");
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();

			}
			// State is set and broadcast even if the player was already paused. The overlay is
			// removed because it is meant only for active playback.
			isPause = true;
			myApplication.music_state = 0;
			sendBroadcast(new Intent("com.play.ACTION_MUSIC_STATE_CHANGED"));
			removeFloatView();

		}
	}

	private void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Setting the field to null makes play() and setMediaDataSource build a new player.
			// The playlist index is kept, so play() restarts the same track from its beginning.
			mediaPlayer = null;
		}
		myApplication.music_state = 2;
		sendBroadcast(new Intent("com.play.ACTION_MUSIC_STATE_CHANGED"));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only through startService intents.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		serviceHandler.removeMessages(0);
		removeFloatView();
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		if (audioManager != null && mRemoteControlClientReceiverComponent != null) {
			audioManager
					.unregisterMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);
		}
		// The player is stopped and reset before release, after the listener, overlay and
		// receivers have been torn down.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
		}
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}

	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs after every prepareAsync. Playback starts immediately, the track's duration is
		// published and the position is reset to 0, then the song-change and state broadcasts
		// follow.
		mediaPlayer.start();
		if (mediaPlayer.isPlaying()) {
			myApplication.music_state = 1;
			myApplication.music_currentduration = mediaPlayer.getDuration();
			myApplication.music_currentposition = 0;
		}
		sendBroadcast(new Intent("com.play.ACTION_SONG_CHANGED"));
		sendBroadcast(new Intent("com.play.ACTION_MUSIC_STATE_CHANGED"));

	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.e("musicservice", "completion==========");
	myApplication.music_currentduration = 0;
		myApplication.music_currentposition = 0;
		mp.stop();
		// On the last track, playback stops with state 0 and the player is released, so a later
		// play() reloads that same last track; unlike ACTION_NEXT, there is no wrap to the first
		// track. Otherwise the index advances and the next track loads.
		if (myApplication.playingmusicId == myApplication.songlist.size() - 1) {
		
			myApplication.music_state = 0;
			sendBroadcast(new Intent("com.play.ACTION_SONG_CHANGED"));
			sendBroadcast(new Intent("com.play.ACTION_MUSIC_STATE_CHANGED"));
			if (mediaPlayer != null) {
				
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} else {
			myApplication.playingmusicId++;
			setMediaDataSource();
		}

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		// Both switches only log. Only the timed-out case also resets here, and the player is
		// reset again below in every case.
		switch (what) {

		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:

			Log.d(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");

			break;

		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:

			Log.d(TAG, "MEDIA_ERROR_SERVER_DIED");

			break;

		case MediaPlayer.MEDIA_ERROR_UNKNOWN:

			Log.d(TAG, "MEDIA_ERROR_UNKNOWN");

			break;

		case MediaPlayer.MEDIA_ERROR_IO:

			Log.d(TAG, "MEDIA_ERROR_IO");

			break;

		case MediaPlayer.MEDIA_ERROR_MALFORMED:

			Log.d(TAG, "MEDIA_ERROR_MALFORMED");

			break;

		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:

			Log.d(TAG, "MEDIA_ERROR_UNSUPPORTED");

			break;

		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

			Log.d(TAG, "MEDIA_ERROR_TIMED_OUT");

			mp.reset();

			break;

		}

		switch (extra) {

		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:

			Log.d(TAG, "MEDIA_INFO_BAD_INTERLEAVING");

			break;

		case MediaPlayer.MEDIA_INFO_BUFFERING_END:

			Log.d(TAG, "MEDIA_INFO_BUFFERING_END");

			break;

		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:

			Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");

			break;

		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:

			Log.d(TAG, "MEDIA_INFO_NOT_SEEKABLE");

			break;

		case MediaPlayer.MEDIA_INFO_BUFFERING_START:

			Log.d(TAG, "MEDIA_INFO_METADATA_UPDATE");

			break;

		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:

			Log.d(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING");

			break;

		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:

			Log.d(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");

			break;

		case MediaPlayer.MEDIA_INFO_UNKNOWN:

			Log.d(TAG, "MEDIA_INFO_UNKNOWN");

			break;

		}
		// After any error the player is reset. At the last index only the progress fields are
		// cleared and nothing new loads. Otherwise the next track is loaded in the same way as
		// setMediaDataSource, but without the ".mp3" check.
		mp.reset();
		if (myApplication.playingmusicId == myApplication.songlist.size() - 1) {
			myApplication.music_currentduration = 0;
			myApplication.music_currentposition = 0;
		} else {
			myApplication.playingmusicId++;
		
			try {
				if (mediaPlayer == null) {
					mediaPlayer = new MediaPlayer();
				}
				
				StoryItem info = myApplication.songlist
						.get(myApplication.playingmusicId);
				LogUtils.e("service", info.url);
				LogUtils.e("service", basePath + "/" + info.fileName);

				if (info.isLocal || new File(basePath, info.fileName).exists()) {
					Log.e("musiceservice","播放本地歌曲");
					mediaPlayer.setDataSource(this, Uri.parse(MyApplication.path + "/"
							+ info.fileName));
					
				} else {
					if (Utils.checkURL(info.url)) {
						mediaPlayer.setDataSource(info.url);
					} else {
						Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT)
								.show();
						// An invalid url stops the chain here; the reset player is left without a
						// source.
						return true;
					}
					
					
				}
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "播放地址无效", Toast.LENGTH_SHORT).show();
			}
		}
		// Returning true tells MediaPlayer the error was handled, so onCompletion is not called
		// for this error.
		return true;
	}

	private void createFloatView() {
		Log.e("musicservice", "创建浮动图标");
		// At most one overlay exists, and only while playing; a non-null mFloatLayout marks it as
		// shown.
		if (mediaPlayer != null && mediaPlayer.isPlaying() && mFloatLayout == null) {
			wmParams = new WindowManager.LayoutParams();
			mWindowManager = (WindowManager) getApplication().getSystemService(
					Context.WINDOW_SERVICE);
			// A TYPE_PHONE window is drawn over other apps, which requires the system alert window
			// permission.
			wmParams.type = LayoutParams.TYPE_PHONE;
			wmParams.format = PixelFormat.RGBA_8888; // 设置图片格式，效果为背景透明
			wmParams.flags = LayoutParams.FLAG_NOT_FOCUSABLE; // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
			wmParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			wmParams.x = 0;

			// With BOTTOM gravity, y is the offset upward from the bottom edge of the screen.
			wmParams.y = 152;

			// 设置悬浮窗口长宽数据
			wmParams.width = LayoutParams.WRAP_CONTENT;
			wmParams.height = LayoutParams.WRAP_CONTENT;

			mFloatLayout = (LinearLayout) LayoutInflater.from(getApplication())
					.inflate(R.layout.alert_window_menu, null);
			mWindowManager.addView(mFloatLayout, wmParams);
			mFloatView = (TextView) mFloatLayout
					.findViewById(R.id.alert_window_imagebtn);

			mFloatLayout.measure(
					View.MeasureSpec.makeMeasureSpec(0,

							View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0,

							View.MeasureSpec.UNSPECIFIED));

			mFloatView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(
							"com.zenleria.bogo828.activity.PlayingActivity");
					// NEW_TASK is required because the activity is started from a Service context
					// rather than from an activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
		}

	}

	private void removeFloatView() {

		// The window manager is fetched on every call so removal works even if createFloatView
		// never set mWindowManager.
		mWindowManager = (WindowManager) getApplication().getSystemService(
				Context.WINDOW_SERVICE);
		if (mFloatLayout != null) {
			mWindowManager.removeView(mFloatLayout);
			mFloatLayout = null;
		}
	}

	private void register() {
		// Media-button events are routed to MediaButtonIntentReceiver and Bluetooth adapter state
		// changes to mReceiver; onDestroy undoes both registrations.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mRemoteControlClientReceiverComponent = new ComponentName(
				getPackageName(), MediaButtonIntentReceiver.class.getName());

		audioManager
				.registerMediaButtonEventReceiver(mRemoteControlClientReceiverComponent);

		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);

		registerReceiver(mReceiver, filter);

	}

	private Handler serviceHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 0 is the sleep timer message sent by ACTION_SLEEP; it pauses playback.
			switch (msg.what) {
			case 0:
				pause();
				break;

			default:
				break;
			}
		};
	};
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						-1);
				// Only STATE_OFF acts, by pausing; a missing extra (-1) and all other states are
				// ignored.
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					pause();
					break;
				default:
					break;
				}
			}
		}
	};

}
