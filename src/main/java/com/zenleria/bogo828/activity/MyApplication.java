/*
 * Holds process-wide app state: music stream volume control, lists of raw sound resource IDs, the
 * chosen built-in content list, the local song list and the sound-wave command sender. onCreate
 * starts the downloader, fills the raw ID lists by name lookup and reads the volume that
 * resetMaxVolume later raises and restores. sendCommand pauses MusicService and queues a two-part
 * command to a handler on its own thread, which plays both parts through the encoder set by
 * setEncodeComAir5. scanFile rebuilds the static songlist from mp3 files in a folder.
 */
package com.zenleria.bogo828.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.liulishuo.filedownloader.FileDownloader;
import com.zenleria.bogo828.R;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.pinyin.CharacterParser;
import com.zenleria.bogo828.pinyin.PinyinUtils;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.SPUtils;

import generalplus.com.GPLib.ComAir5Wrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application  {
	/** 短按判定时长（毫秒） */
	public static final int SHORT_CLICK = 500;
	public static boolean writeAccepted = false;
	public static int music_state = 2;  //音乐播放停止准备  ==2      音乐播放完成=3
	public static int playingmusicId = 0; //正在播放的歌曲ID
	public static String path = null;  //存放本地mp3文件的SD卡地址
	public static List<StoryItem> songlist;// 存放本地mp3文件目录
	public int currentStep = 1;  ///学习进度
	public int innerCurrentSort = -1;  //内置缓存列表ID
	public int innerCurrentIndex = -1;  //音乐名称在列表中的位置
	public int innerPlaystate = 0;
	public int mAudioSessionId = -1;
	public boolean isPlayed = false;  //音乐是否播放
	public List<StoryItem> innerList = null;  //存放内置缓存列表
	public boolean isFirstIntoInnerList = true;  //第一次进入缓存列表

	public List<Integer> englishRaw; ///在app中取出 英语ID
	public List<Integer> baikeRaw;
	public List<Integer> mathRaw;
	public List<Integer> shiziRaw;
	public List<Integer> errorRaw;
	public List<Integer> rightRaw;
	public List<Integer> fiveRaw;
	public List<Integer> fourRaw;
	public List<Integer> threeRaw;

	// 作为音讯发射源
	public ComAir5Wrapper encode_ComAir5;

	private AudioManager audioManager;
	private int currentVolume;
	private int maxVolume;
	/**
	 * Set by the send handler after each part is played, so once a pair is done it holds the
	 * second part.
	 */
	private int currentCommand = -1;

	public int index = -1;
	public int[] receiveCmd = new int[2];

	// 上次发送的指令
	public int lastcmd = -1;

	public void onCreate() {
		super.onCreate();
		FileDownloader.init(getApplicationContext());
		getRawResource();

		/** 获取音量 */
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		this.currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		this.maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Passing true first saves the current music volume and then sets the maximum; passing false
	 * restores the saved value. If false is called without an earlier true, it restores the volume
	 * read in onCreate. FLAG_REMOVE_SOUND_AND_VIBRATE drops any queued feedback sound or
	 * vibration.
	 */
	public void resetMaxVolume(boolean maxVolume) {
		if (maxVolume) {
			currentVolume = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			Log.e("application", "set volum to max value: " + this.maxVolume);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					this.maxVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		} else {
			Log.e("application", "set volum to history value: " + currentVolume);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
					currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
	}

	/*****
	 * 资源中获取英语、百科、数学、识字等音频资源ID
	 * *****/
	private void getRawResource() {
		ApplicationInfo appInfo = this.getApplicationInfo();
		this.englishRaw = new ArrayList<Integer>();
		this.baikeRaw = new ArrayList<Integer>();
		this.mathRaw = new ArrayList<Integer>();
		this.shiziRaw = new ArrayList<Integer>();
		this.errorRaw = new ArrayList<Integer>();
		this.rightRaw = new ArrayList<Integer>();
		// Each ID is looked up by name. english, baike, math and shizi run 1 to 10, giving 10 IDs
		// each; error1 to error7 gives 7 and right1 to right6 gives 6. getIdentifier returns 0 for
		// a name with no resource, and that 0 is still added.
		for (int i = 1; i < 11; i++) {
			englishRaw.add(getResources().getIdentifier("english" + i, "raw", appInfo.packageName));

			baikeRaw.add(getResources().getIdentifier("baike" + i, "raw", appInfo.packageName));
			mathRaw.add(getResources().getIdentifier("math" + i, "raw", appInfo.packageName));
			shiziRaw.add(getResources().getIdentifier("shizi" + i, "raw", appInfo.packageName));
			if (i <= 7) {
				errorRaw.add(getResources().getIdentifier("error" + i, "raw", appInfo.packageName));
			}
			if (i <= 6) {
				rightRaw.add(getResources().getIdentifier("right" + i, "raw", appInfo.packageName));
			}
		}
		fiveRaw = new ArrayList<Integer>();
		fourRaw = new ArrayList<Integer>();
		threeRaw = new ArrayList<Integer>();
		// threestar and fivestar run 1 to 11, giving 11 IDs each, and fourstar runs 1 to 9.
		for (int i = 1; i < 12; i++) {
			threeRaw.add(getResources().getIdentifier("threestar" + i, "raw", appInfo.packageName));
			fiveRaw.add(getResources().getIdentifier("fivestar" + i, "raw", appInfo.packageName));
			if (i <= 9) {
				fourRaw.add(getResources().getIdentifier("fourstar" + i, "raw", appInfo.packageName));
			}
		}
	}


	// 将数据放入列表
	public void getSortListData() {
		// Rebuilds innerList from the array chosen by innerCurrentSort. Callers must set it to 1,
		// 2, 3 or 4 first, because the loop below needs one of those four arrays.
		innerList = new ArrayList<StoryItem>();
		String[] datalist = null;
		switch (innerCurrentSort) {
		case 1:
			datalist = getResources().getStringArray(R.array.baike_list);
			break;
		case 2:
			datalist = getResources().getStringArray(R.array.story_list);
			break;
		case 3:
			datalist = getResources().getStringArray(R.array.music_list);
			break;
		case 4:
			datalist = getResources().getStringArray(R.array.habit_list);
			break;
		}
		CharacterParser characterParser = CharacterParser.getInstance();

		for (int i = 0; i < datalist.length; i++) {
			StoryItem item = new StoryItem();
			item.fileName = datalist[i];

			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(item.fileName);
			// sortLetters is the upper-case first pinyin letter when it is a single A to Z, and
			// '#' otherwise. For example, a name whose pinyin starts with b gets B.
			String sortString = PinyinUtils.getPinYinFirstLetter(pinyin)
					.toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				item.sortLetters = sortString.toUpperCase();
			} else {
				item.sortLetters = "#";
			}
			// Names starting with 长 get C, overriding whatever the parser produced.
			if (item.fileName.substring(0, 1).equals("长")) {
				item.sortLetters = "C";
			}
			innerList.add(item);
		}
	}

	// 存储当前发送的指令
	public void setCurrentCommand(int cmd) {
		this.currentCommand = cmd;
	}
	// 获取上次发送的指令
	public int getCurrentCommand() {
		return this.currentCommand;
	}
	// m_ComAir5作为音讯发射源
	public void setEncodeComAir5(ComAir5Wrapper m_ComAir5) {
		this.encode_ComAir5 = m_ComAir5;
	}

	// 音频编码发送指令(点歌)处理
	public void sendCommand(int[] cmds) {
		/** 播放歌曲停止否 */
		Intent startservice = new Intent(this, MusicService.class);
		startservice.setAction("com.play.ACTION_PAUSE");
		startService(startservice);

		// Nothing is sent until setEncodeComAir5 has supplied an encoder. cmds must hold at least
		// two values, which travel as arg1 and arg2 of one message.
		if (this.encode_ComAir5 != null) {
			encode_ComAir5.StartComAir5DecodeProcess();
			Message msg = Message.obtain();
			msg.arg1 = cmds[0];
			msg.arg2 = cmds[1];
			sendCmdHandler.sendMessage(msg);
		}
	}

	// 两段声波之间要停 1.1 秒：在自己的线程上发，不停住界面
	private Handler sendCmdHandler = new Handler(startSendCmdLooper()) {
		// Messages run one at a time on the send_cmd thread, so the 1.1 s sleep holds back only
		// later queued pairs. lastcmd and index are reset to -1 before each pair is played.
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			synchronized (encode_ComAir5) {
				if (encode_ComAir5 != null

						) {
					lastcmd = -1;
					index = -1;
					encode_ComAir5.PlayComAirCmd(msg.arg1, 1);
					setCurrentCommand(msg.arg1);
					SystemClock.sleep(1100);
					encode_ComAir5.PlayComAirCmd(msg.arg2, 1);
					setCurrentCommand(msg.arg2);
					Log.e("cmd", "send cmd:[" + msg.arg1 + ", " + msg.arg2
							+ "]");
				}

			}
		};
	};

	/**
	 * Runs when the field initialiser for sendCmdHandler executes while the application object is
	 * built. getLooper waits until the new thread's looper is ready.
	 */
	private static Looper startSendCmdLooper() {
		HandlerThread thread = new HandlerThread("send_cmd");
		thread.start();
		return thread.getLooper();
	}

	public int music_currentposition = -1;  //音乐播放的当前位置
	public int music_currentduration = -1;
	/**
	 * Computed once, when the object is built, from the external storage root.
	 */
	public String basePath = Environment.getExternalStorageDirectory()
			.getPath() + "/ebogo/music";

	/**
	 * Replaces the static songlist with a new list, so earlier references keep the old contents. A
	 * missing folder or a null listing returns an empty list. Only names ending in .mp3 or .MP3
	 * are taken. A file with no id stored under its name (default -1) is deleted from disk rather
	 * than listed.
	 */
	public List<StoryItem> scanFile(String soundPath) {
		songlist = new ArrayList<StoryItem>();// 存放歌曲目录
		File sdRoot = new File(soundPath);
		if (!sdRoot.exists()) {
			return songlist;
		}
		File[] files = sdRoot.listFiles();
		String filepath = null;

		if (files != null) {

			for (File f : files) {
				/** 文件路径 */
				filepath = f.getAbsolutePath();

				if (filepath.endsWith(".mp3") || filepath.endsWith(".MP3")) {

					StoryItem item = new StoryItem();
					item.fileName = f.getName();
					item.storyId = (Integer) SPUtils.get(MyApplication.this,
							item.fileName, -1);
					Log.e("application",
							"item.filename======" + item.storyId);
					item.url = filepath;
					Log.e("application",
							"item.filename======" + item.url);
					item.isLocal = true;
					if (item.storyId != -1) {
						MyApplication.songlist.add(item);
					} else {
						f.delete();
					}
				}
			}
		}
		return songlist;
	}
}
