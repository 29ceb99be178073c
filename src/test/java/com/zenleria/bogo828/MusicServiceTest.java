/*
 * Robolectric tests that drive MusicService directly through onStartCommand with com.play.ACTION_
 * commands, then check the shadow player, the static state in MyApplication and toasts. setUp
 * rebuilds the playlist in MyApplication for each test: three stories, the first two under URL and
 * the third with an address lacking the http scheme. A media-info provider gives every source 2000
 * ms, and only story 0's source fails at 1000 ms. The create listener stores each new shadow
 * player in mp, so assertions check the player the service made last. Other tests feed phone-state
 * changes, a Bluetooth-off broadcast and media-button broadcasts, and check which player state or
 * service command follows.
 */
package com.zenleria.bogo828;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.activity.PlayingActivity;
import com.zenleria.bogo828.bean.StoryItem;
import com.zenleria.bogo828.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static android.telephony.TelephonyManager.*;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;
import static org.robolectric.shadows.util.DataSource.toDataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
	private static final String URL = "http://stories.example/files/";
	private final Application app = RuntimeEnvironment.getApplication();
	private MusicService service;
	private ShadowMediaPlayer mp;

	/** 播放列表：两个在线故事、一个地址无效的；宿主给每个数据源 2 秒长的媒体信息，第一个在 1 秒处出错 */
	@Before
	public void setUp() {
		// Local copies are looked up under this path. A file named after the story is played
		// instead of its URL.
		MyApplication.path = Environment.getExternalStorageDirectory() + "/ebogo/music";
		MyApplication.songlist = new ArrayList<>();
		MyApplication.playingmusicId = 0;
		MyApplication.music_state = 2;
		for (int i = 0; i < 3; i++) {
			StoryItem item = new StoryItem();
			item.fileName = "故事" + i + ".MP3";
			// Items 0 and 1 get URL plus index plus .mp3. Item 2's address has no scheme, and the
			// service reports it with a toast.
			item.url = (i < 2 ? URL : "stories.example/") + i + ".mp3";
			MyApplication.songlist.add(item);
		}
		// Replaced on every new player, so mp tracks the service's current player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = shadow);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			MediaInfo info = new MediaInfo(2000, 0);
			if (ds.equals(toDataSource(URL + "0.mp3"))) {
				// Only story 0 fails, one second into its two.
				info.scheduleErrorAtOffset(1000, 1, -1004);
			}
			return info;
		});
		// Created without a starting intent. Commands arrive through send.
		service = Robolectric.buildService(MusicService.class).create().get();
	}

	private Intent cmd(String action) {
		return new Intent(app, MusicService.class).setAction("com.play.ACTION_" + action);
	}

	private void send(Intent command) {
		// Called directly because a started service is not run on its own. The 10 ms idle lets
		// posted work such as prepare callbacks finish.
		service.onStartCommand(command, 0, 1);
		Host.idle(10);
	}

	private void send(String action) {
		send(cmd(action));
	}

	@Test
	public void commandsSetDataPlayPauseSeekMoveAndStop() throws Exception {
		MyApplication.playingmusicId = 1;
		send("SETDATA");
		assertEquals(toDataSource(URL + "1.mp3"), mp.getDataSource());
		assertEquals(STARTED, mp.getState());
		assertEquals(1, MyApplication.music_state);
		send("PAUSE");
		assertEquals(PAUSED, mp.getState());
		assertEquals(0, MyApplication.music_state);
		send("PLAY");
		assertEquals(STARTED, mp.getState());
		// 1510 is the 1500 seek plus the 10 ms idle inside send, so position -1 reads back the
		// position without seeking.
		send(cmd("UPDATEPOSTION").putExtra("position", 1500));
		send(cmd("UPDATEPOSTION").putExtra("position", -1));
		assertEquals(1510, ((MyApplication) app).music_currentposition);
		assertEquals(2000, ((MyApplication) app).music_currentduration);

		// PRE from index 1 moves to index 0.
		send("PRE");
		assertEquals(toDataSource(URL + "0.mp3"), mp.getDataSource());
		// 下载过的故事播放本地文件
		new File(MyApplication.path).mkdirs();
		new File(MyApplication.path, "故事1.MP3").createNewFile();
		send("NEXT");
		assertEquals(toDataSource(MyApplication.path + "/故事1.MP3"), mp.getDataSource());
		assertEquals(STARTED, mp.getState());
		mp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		send("STOP");
		// STOP sets state 2 and broadcasts the state change.
		assertEquals(2, MyApplication.music_state);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.play.ACTION_MUSIC_STATE_CHANGED", sent.get(sent.size() - 1).getAction());
		// 停止后播放：从头播放停下的那个故事
		send("PLAY");
		assertEquals(toDataSource(MyApplication.path + "/故事1.MP3"), mp.getDataSource());
		assertEquals(STARTED, mp.getState());
		assertEquals(1, MyApplication.playingmusicId);
		// NEXT reaches index 2, whose address lacks a scheme.
		send("NEXT");
		assertEquals("播放地址无效", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void errorSkipsAndCompletionPlaysNextThenStopsAfterLast() {
		// From index 0: the error at 1000 ms has moved playback to index 1 by 1500 ms. Index 1
		// ends 2000 ms after it starts, so by 4000 ms index 2 has been tried.
		send("SETDATA");
		Host.idle(1500);
		assertEquals(1, MyApplication.playingmusicId);
		assertEquals(STARTED, mp.getState());
		Host.idle(2500);
		// 第三个地址无效：提示后停在那里
		assertEquals(2, MyApplication.playingmusicId);
		assertEquals("播放地址无效", ShadowToast.getTextOfLatestToast());
		// Giving item 2 a valid address lets it play to its end. With no next item, the player
		// reaches END, music_state is 0 and the index stays at 2.
		MyApplication.songlist.get(2).url = URL + "2.mp3";
		send("SETDATA");
		Host.idle(2500);
		assertEquals(END, mp.getState());
		assertEquals(0, MyApplication.music_state);
		assertEquals(2, MyApplication.playingmusicId);
	}

	@Test
	public void floatingButtonOpensPlayerAndSleepPauses() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// With no story loaded, SHOW_FLOATVIEW adds no window. After SETDATA, two requests still
		// add just one.
		send("SHOW_FLOATVIEW");
		assertTrue(wm.getViews().isEmpty());
		MyApplication.playingmusicId = 1;
		send("SETDATA");
		send("SHOW_FLOATVIEW");
		send("SHOW_FLOATVIEW");
		assertEquals(1, wm.getViews().size());
		wm.getViews().get(0).findViewById(R.id.alert_window_imagebtn).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		// resolveActivity maps the intent to the activity it would start.
		assertEquals(PlayingActivity.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		send("DISMISS_FLOATVIEW");
		assertTrue(wm.getViews().isEmpty());

		send("SHOW_FLOATVIEW");
		// SLEEP with 1000 ms pauses once the time is up: still playing at 900 ms, paused at 1100
		// ms, and the floating window removed.
		send(cmd("SLEEP").putExtra("time", 1000L));
		Host.idle(900);
		assertEquals(STARTED, mp.getState());
		Host.idle(200);
		assertEquals(PAUSED, mp.getState());
		assertTrue(wm.getViews().isEmpty());
		// 定时未到服务就被销毁：定时不再对已释放的播放器暂停
		send("PLAY");
		send(cmd("SLEEP").putExtra("time", 1000L));
		mp.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		service.onDestroy();
		Host.idle(1100);
	}

	/** 宿主：来电状态交给服务登记的 PhoneStateListener；铃声静音时来电不暂停；关闭蓝牙暂停 */
	@Test
	public void phoneCallAndBluetoothOffPause() {
		MyApplication.playingmusicId = 1;
		send("SETDATA");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Each pass sets the ring volume and then walks four call states through the shadow, which
		// reaches the service's listener. OFFHOOK pauses, RINGING pauses only with ring volume
		// above 0, and IDLE resumes.
		for (int ring : new int[] {5, 0}) {
			((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, ring, 0);
			for (int state : new int[] {CALL_STATE_RINGING, CALL_STATE_IDLE, CALL_STATE_OFFHOOK, CALL_STATE_IDLE}) {
				shadowOf(tm).setCallState(state);
				boolean paused = state == CALL_STATE_OFFHOOK || ring > 0 && state == CALL_STATE_RINGING;
				assertEquals(paused ? PAUSED : STARTED, mp.getState());
			}
		}
		// A Bluetooth state-change broadcast reporting STATE_OFF pauses playback.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		Host.idle(10);
		assertEquals(PAUSED, mp.getState());
	}

	/** 系统把媒体按键广播给应用；返回应用随后要求的最后一个服务命令 */
	private String key(int code, int action) {
		// Broadcasts the key event and idles with zero time so the receiver runs. It then drains
		// every started-service intent, keeping the last one.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
		Host.idle(0);
		String last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			last = i.getAction();
		}
		// Strips the 16-character "com.play.ACTION_" prefix, so "com.play.ACTION_NEXT" gives
		// "NEXT". Returns null when no command was started.
		return last == null ? null : last.substring(16);
	}

	private String press(int code) {
		// The command that matters comes from the UP event, so only its result is returned.
		key(code, ACTION_DOWN);
		return key(code, ACTION_UP);
	}

	@Test
	public void mediaButtons() {
		// The opening idle keeps an earlier press from counting toward a multi-press.
		Host.idle(1000);
		MyApplication.music_state = 0;
		// While paused: one hook press yields PLAY, a second 400 ms later yields NEXT, and one 600
		// ms after that yields PLAY again.
		assertEquals("PLAY", press(KEYCODE_HEADSETHOOK));
		Host.idle(400);
		assertEquals("NEXT", press(KEYCODE_HEADSETHOOK));
		Host.idle(600);
		assertEquals("PLAY", press(KEYCODE_HEADSETHOOK));
		Host.idle(1000);
		// Holding the hook for 1000 ms before UP yields PRE.
		key(KEYCODE_HEADSETHOOK, ACTION_DOWN);
		Host.idle(1000);
		assertEquals("PRE", key(KEYCODE_HEADSETHOOK, ACTION_UP));
		Host.idle(1000);
		MyApplication.music_state = 1;
		// While playing, the play/pause key yields PAUSE.
		assertEquals("PAUSE", press(KEYCODE_MEDIA_PLAY_PAUSE));

		// Dedicated media keys act on DOWN, and a NEXT UP alone starts no command.
		assertEquals("PLAY", key(KEYCODE_MEDIA_PLAY, ACTION_DOWN));
		assertEquals("PAUSE", key(KEYCODE_MEDIA_PAUSE, ACTION_DOWN));
		assertEquals("NEXT", key(KEYCODE_MEDIA_NEXT, ACTION_DOWN));
		assertEquals("PRE", key(KEYCODE_MEDIA_PREVIOUS, ACTION_DOWN));
		assertEquals("STOP", key(KEYCODE_MEDIA_STOP, ACTION_DOWN));
		assertNull(key(KEYCODE_MEDIA_NEXT, ACTION_UP));
	}
}
