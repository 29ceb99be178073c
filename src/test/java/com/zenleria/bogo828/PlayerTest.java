/*
 * Drives the story player screen under Robolectric. open() builds the story list for category 3,
 * clicks its first story and relays the service intents the app fires to a single MusicService
 * through serve(). It then builds PlayingActivity from the intent the list started. The shadow
 * MediaPlayer gets the same 60000 ms media info for any data source, and its create listener keeps
 * the newest shadow in mp so tests can check playback state directly. Every started controller is
 * kept in opened and torn down after each test.
 */
package com.zenleria.bogo828;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.liulishuo.filedownloader.services.FileDownloadService.SeparateProcessService;
import com.zenleria.bogo828.activity.*;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.*;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	/**
	 * Robolectric application whose shadow queues the activities and services the app starts;
	 * serve() and the tests drain those queues.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Controllers in the order they were started; close() tears them down and
	 * progressPollingStopsWhilePaused treats the last one as the player screen.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();
	/**
	 * Built from the first relayed intent and reused for every later command, so playback state
	 * carries over between commands within one test.
	 */
	private MusicService service;
	/**
	 * The player intent the story list started, kept so favouriteCollectsAndUncollectsOnServer can
	 * open a second player on the same story.
	 */
	private Intent opening;
	/**
	 * Shadow of the most recently created MediaPlayer, assigned by the create listener registered
	 * in open().
	 */
	private ShadowMediaPlayer mp;

	/** 在“童话故事”里选第一个故事：服务开始播放（宿主说它一分钟长），打开播放界面 */
	private PlayingActivity open() throws Exception {
		// Host.startServer() is called before the list activity is built because the list's
		// stories are fetched over the network.
		Host.startServer();
		// Every test starts from a null song list and music_state 2; the wait below then waits for
		// music_state to become 1.
		MyApplication.songlist = null;
		MyApplication.music_state = 2;
		// The provider ignores the data source and always answers 60000 ms duration with no
		// preparation delay, which is why tv_sumtime later reads 01:00.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mp = shadow);
		// The list goes through start(), so its controller is torn down with the others; the
		// ListView is the refreshable view inside PullToRefreshListView.
		ListView list = ((PullToRefreshListView) start(new Intent(app, KindOfStoryActivity.class).putExtra("categoryId", 3)
				.putExtra("categoryName", "童话故事").putExtra("categoryimg", "http://stories.example/files/tonghua_circle.png"))
				.findViewById(R.id.lv_story)).getRefreshableView();
		// Position 1 is clicked as the first story, so the list must hold more than one entry
		// before the click.
		Host.waitUntil(() -> list.getCount() > 1);
		list.performItemClick(null, 1, 1);
		// The click only queues service intents; serve() hands them to MusicService, and only
		// after that can music_state change.
		serve();
		Host.waitUntil(() -> MyApplication.music_state == 1);
		// The next started activity is the player screen that the story list asked for.
		opening = shadowOf(app).getNextStartedActivity();
		return (PlayingActivity) start(opening);
	}

	private android.app.Activity start(Intent intent) throws Exception {
		// The activity class is resolved from the intent's component name, so any explicit intent
		// can be built; setup() takes it through create, start and resume.
		ActivityController<?> c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent);
		opened.add(c);
		return c.setup().get();
	}

	@After
	public void close() {
		// Pausing, stopping and destroying every screen runs their teardown hooks before the next
		// test starts.
		opened.forEach(c -> c.pause().stop().destroy());
	}

	/** 宿主：把应用要求的服务命令交给 MusicService */
	private void serve() {
		// Drains queued service intents in order; any intent started while a command is being
		// handled is queued and picked up by the same loop.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (service == null) {
				// onCreate runs once, with the first intent; later intents skip straight to
				// onStartCommand.
				service = Robolectric.buildService(MusicService.class, i).create().get();
			}
			// Every command is delivered with flags 0 and startId 1.
			service.onStartCommand(i, 0, 1);
		}
		Host.idle(10);
	}

	private static String text(PlayingActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private static int res(View v, boolean background) {
		// Gives the resource id a drawable was inflated from: the background when background is
		// true, otherwise the ImageView's image.
		return shadowOf(background ? v.getBackground() : ((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsStoryTimesAndAlbumRefreshedFromService() throws Exception {
		PlayingActivity p = open();
		assertEquals("小红帽", text(p, R.id.tv_songname));
		assertEquals("童话故事", text(p, R.id.tv_back));
		// 60000 ms from the media info provider shows as 01:00.
		assertEquals("01:00", text(p, R.id.tv_sumtime));
		// Each poll relays pending service intents, because progress only advances once the
		// screen's requests reach the service through serve().
		Host.waitUntil(() -> {
			serve();
			return !text(p, R.id.tv_currtime).equals("00:00");
		});
		SeekBar seek = p.findViewById(R.id.seekbar);
		assertEquals(60000, seek.getMax());
		// Once tv_currtime has left 00:00, at least one second has elapsed, so progress is at
		// least 1000 of the 60000 maximum.
		assertTrue(seek.getProgress() >= 1000);
		ImageView album = p.findViewById(R.id.iv_album);
		// The album bitmap arrives asynchronously, so the test waits for a BitmapDrawable before
		// checking its 64-pixel width.
		Host.waitUntil(() -> album.getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) album.getDrawable()).getBitmap().getWidth());
	}

	/** 界面暂停时不再向服务要进度，恢复后接着要 */
	@Test
	public void progressPollingStopsWhilePaused() throws Exception {
		open();
		ActivityController<?> screen = opened.get(opened.size() - 1);
		// Two rounds show that polling stops and restarts more than once.
		for (int i = 0; i < 2; i++) {
			Host.idle(100);
			screen.pause();
			// Serving right after the pause drains intents sent before it, so the null check below
			// only sees intents sent while paused.
			serve();
			// Sleeps just over a second of real time, so any request sent while paused would be
			// queued by then.
			Thread.sleep(1100);
			Host.idle(10);
			assertNull(shadowOf(app).getNextStartedService());
			screen.resume();
			// After resume, a new service intent must appear.
			Host.waitUntil(() -> shadowOf(app).getNextStartedService() != null);
		}
	}

	@Test
	public void playPausePreviousNextAndSeekReachTheService() throws Exception {
		PlayingActivity p = open();
		View play = p.findViewById(R.id.btn_playstop);
		// The first click pauses: the background switches to the play selector and the shadow
		// player is PAUSED; the second click restores the stop selector and STARTED.
		play.performClick();
		serve();
		assertEquals(R.drawable.button_selector_play, res(play, true));
		assertEquals(PAUSED, mp.getState());
		play.performClick();
		serve();
		assertEquals(R.drawable.button_selector_stop, res(play, true));
		assertEquals(STARTED, mp.getState());

		p.findViewById(R.id.btn_pre).performClick();
		serve();
		// Previous must move to 三只小猪 and next back to 小红帽; both are polled because the name
		// changes asynchronously.
		Host.waitUntil(() -> text(p, R.id.tv_songname).equals("三只小猪"));
		p.findViewById(R.id.btn_next).performClick();
		serve();
		Host.waitUntil(() -> text(p, R.id.tv_songname).equals("小红帽"));

		SeekBar seek = p.findViewById(R.id.seekbar);
		// A tap at three quarters of the width with no drag sets progress near 45000 of 60000,
		// which is above 30000.
		touch(seek, seek.getWidth() * 3 / 4f, seek.getHeight() / 2f, 0, 0);
		int to = seek.getProgress();
		assertTrue(to > 30000);
		serve();
		// After serving, the shadow player's raw position is at least the chosen progress, so the
		// seek reached MediaPlayer.
		assertTrue(mp.getCurrentPositionRaw() >= to);
	}

	@Test
	public void favouriteAndDownloadAskForLoginWhenLoggedOut() throws Exception {
		// No member_id is stored here, so the favourite and download buttons show a login popup
		// instead of acting.
		PlayingActivity p = open();
		p.findViewById(R.id.iv_favorite).performClick();
		PopupWindow prompt = shadowOf(app).getLatestPopupWindow();
		assertTrue(prompt.isShowing());
		// wait_btn dismisses the prompt without leaving the screen.
		prompt.getContentView().findViewById(R.id.wait_btn).performClick();
		assertFalse(prompt.isShowing());
		p.findViewById(R.id.iv_download).performClick();
		// On the download prompt, tologin_btn starts AccountActivity with flag 2.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tologin_btn).performClick();
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(2, login.getIntExtra("flag", 0));
	}

	private static boolean collected() throws Exception {
		// Reads the first whitespace-separated token of the viewCollect response for member 7 and
		// story 1, and reports whether it contains "true".
		return new Scanner(new URL("http://story-service.example/viewCollect?memberId=7&storyId=1").openStream()).next().contains("true");
	}

	@Test
	public void favouriteCollectsAndUncollectsOnServer() throws Exception {
		// Storing member_id 7 logs the user in as the same member that collected() asks about.
		SPUtils.put(app, "member_id", 7);
		open().findViewById(R.id.iv_favorite).performClick();
		Host.waitUntil(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(collected());
		// A second player on the same intent must load the collected state and show the pressed
		// icon.
		ImageView again = start(opening).findViewById(R.id.iv_favorite);
		Host.waitUntil(() -> res(again, false) == R.mipmap.encyclopedias_btn_collect_pre);
		again.performClick();
		// The icon flips as soon as it is clicked, while the server-side removal is awaited.
		assertEquals(R.mipmap.encyclopedias_btn_collect, res(again, false));
		Host.waitUntil(() -> !collected());
	}

	@Test
	public void downloadStartsWithProgressRing() throws Exception {
		SPUtils.put(app, "member_id", 7);
		PlayingActivity p = open();
		// Binding to the downloader's service component returns the binder of a service built in
		// this test, so the download runs in the test process.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SeparateProcessService.class),
				Robolectric.buildService(SeparateProcessService.class).create().get().onBind(new Intent()));
		p.findViewById(R.id.iv_download).performClick();
		Host.idle(10);
		View ring = p.findViewById(R.id.progress_view);
		// While downloading, the download icon is hidden and the ring is visible; the ring turns
		// GONE when done and the file, named after the story with .MP3, lies under basePath.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.iv_download).getVisibility());
		assertEquals(View.VISIBLE, ring.getVisibility());
		Host.waitUntil(() -> ring.getVisibility() == View.GONE);
		assertTrue(new File(((MyApplication) app).basePath, "小红帽.MP3").exists());
	}

	@Test
	public void swipingDownClosesPlayer() throws Exception {
		PlayingActivity p = open();
		View root = p.findViewById(R.id.root_layout), album = p.findViewById(R.id.iv_album);
		// A mostly sideways move (200 right, 20 down) must not close the screen; a mostly downward
		// move (20 right, 200 down) finishes it.
		touch(root, album.getLeft() + 10, album.getTop() + 10, 200, 20);
		assertFalse(p.isFinishing());
		touch(root, album.getLeft() + 10, album.getTop() + 10, 20, 200);
		assertTrue(p.isFinishing());
	}

	private static void touch(View v, float x, float y, int dx, int dy) {
		// Both events share one down time; the up event comes 100 ms later, offset by dx and dy
		// from the down point.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
