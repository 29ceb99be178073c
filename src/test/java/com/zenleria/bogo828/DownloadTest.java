/*
 * Robolectric tests for downloading stories and for the downloaded-files screen. Each test resets
 * the shared MyApplication fields (storage path, song list and music state) and starts the local
 * server, so no test sees values left by another. The tests cover downloading from the ranking
 * list through a bound FileDownloader service and listing, playing, refreshing and deleting
 * downloaded files. They also cover the login and storage checks before a download, and the folder
 * scan that drops mp3 files with no stored story id. Helpers find rows by name and build taps and
 * drags from raw motion events.
 */
package com.zenleria.bogo828;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.zenleria.bogo828.activity.DownloadedActivity;
import com.zenleria.bogo828.activity.MainActivity;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.activity.PlayingActivity;
import com.zenleria.bogo828.activity.StoryActivity;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshListView;
import com.zenleria.bogo828.view.refreshlistview.PullToRefreshMenuView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		MyApplication.path = null;
		MyApplication.songlist = null;
		MyApplication.music_state = 2;
		Host.startServer();
	}

	/** 已登录：在线故事排行里点下载，经 FileDownloader 存到 ebogo/music，进度圈出现、下载完成后按钮不再显示；下载失败按钮回来；行滑走时下载完成 */
	@Test
	public void downloadsRankedStoryIntoMusicFolder() throws Exception {
		// Grants runtime permissions, then starts MainActivity and waits until it has set
		// MyApplication.path, which downloads need.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitUntil(() -> MyApplication.path != null);
		// A stored member id marks the user as logged in, which the download button requires, as
		// the last-but-one test shows.
		SPUtils.put(app, "member_id", 7);
		// 宿主的一份：FileDownloader 绑定的下载服务
		FileDownloadService.SeparateProcessService service = Robolectric
				.buildService(FileDownloadService.SeparateProcessService.class).create().get();
		// Binding to the download service is answered with the binder of a service built in this
		// process, so FileDownloader's bind succeeds under Robolectric.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FileDownloadService.SeparateProcessService.class),
				service.onBind(new Intent(app, FileDownloadService.SeparateProcessService.class)));

		ActivityController<StoryActivity> story = Robolectric.buildActivity(StoryActivity.class).setup();
		View row = rankRow(story.get(), "小兔子乖乖");
		View button = row.findViewById(R.id.iv_dowload), ring = row.findViewById(R.id.tv_progress);
		assertEquals(View.VISIBLE, button.getVisibility());
		// 服务器连不上：下载失败，进度圈收起，下载按钮回来
		String port = System.getProperty("http.proxyPort");
		try (ServerSocket gone = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		}
		button.performClick();
		// The progress ring shows at once on click. After the failure the button returns and the
		// ring is hidden.
		assertEquals(View.VISIBLE, ring.getVisibility());
		Host.waitUntil(() -> button.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, ring.getVisibility());
		System.setProperty("http.proxyPort", port);
		// With the proxy restored, the second click hides the button for the whole download.
		button.performClick();
		assertEquals(View.GONE, button.getVisibility());
		assertEquals(View.VISIBLE, ring.getVisibility());

		File file = new File(MyApplication.path, "小兔子乖乖.MP3");
		Host.waitUntil(() -> ring.getVisibility() == View.GONE);
		// Checks that the full file arrived and that the story id was stored under the file name
		// before the download started.
		assertEquals(5004, file.length());
		assertEquals(17, SPUtils.get(app, "小兔子乖乖.MP3", -1));
		// 回到排行：文件已在，下载按钮不再出现
		story.pause().resume();
		Host.idle(100);
		row = rankRow(story.get(), "小兔子乖乖");
		assertEquals(View.GONE, row.findViewById(R.id.iv_dowload).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_progress).getVisibility());

		// 下载中行滑出屏幕、换给别的故事；完成后滑回来，进度圈不再显示
		rankRow(story.get(), "白雪公主").findViewById(R.id.iv_dowload).performClick();
		ListView list = ((PullToRefreshListView) story.get().findViewById(R.id.plv_story)).getRefreshableView();
		// Three upward drags of 400 px scroll the downloading row off screen, so its view is
		// reused for another story while the download is still running.
		for (int i = 0; i < 3; i++) {
			drag(list, 100, 400, 100, 0);
		}
		assertTrue(list.getFirstVisiblePosition() > 4);
		Host.waitUntil(() -> new File(MyApplication.path, "白雪公主.MP3").exists());
		// Gives the download's finishing callbacks both real time and looper time to arrive before
		// scrolling back.
		Host.idle(500);
		Thread.sleep(500);
		Host.idle(500);
		for (int i = 0; i < 4; i++) {
			drag(list, 100, 0, 100, 400);
		}
		// The ring must be hidden even though the finish arrived while the row's view showed
		// another story.
		assertEquals(View.GONE, rankRow(story.get(), "白雪公主").findViewById(R.id.tv_progress).getVisibility());
	}

	/** 已下载：列出文件，点一行播放本地文件；下拉重扫文件夹；编辑-全选/取消-删除，侧滑删除并确认 */
	@Test
	public void downloadedListPlaysRefreshesAndDeletes() throws Exception {
		// Uses the app's base folder as the download path, so the screen lists the files created
		// here.
		String dir = ((MyApplication) app).basePath;
		MyApplication.path = dir;
		// Each file needs a stored story id to be listed, as the scan test shows.
		saved(dir, "小红帽.MP3", 1);
		saved(dir, "狼来了.MP3", 8);
		DownloadedActivity act = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
		ListView list = ((PullToRefreshMenuView) act.findViewById(R.id.listview)).getRefreshableView();
		assertEquals(2, names(act).size());

		View first = list.getChildAt(0);
		String name = ((TextView) first.findViewById(R.id.tv_name)).getText().toString();
		// Clicking a row starts MusicService with com.play.ACTION_SETDATA and opens
		// PlayingActivity.
		list.performItemClick(first, 0, 0);
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals("com.play.ACTION_SETDATA", play.getAction());
		assertEquals(PlayingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		String local = dir + "/" + name + ".MP3";
		// Registers the local file with ShadowMediaPlayer, 60 s long and with no preparation
		// delay, so it can be prepared. The captured intent is then fed to a service the test
		// builds itself.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.parse(local)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		Robolectric.buildService(MusicService.class).create().get().onStartCommand(play, 0, 1);
		Host.waitUntil(() -> MyApplication.music_state == 1);

		// 下拉：新下载的文件出现在列表里
		saved(dir, "月亮船.MP3", 14);
		// A downward drag from near the top pulls to refresh, which rescans the folder and picks
		// up the new file.
		View pull = act.findViewById(R.id.listview);
		drag(pull, 100, 20, 100, 400);
		assertEquals(3, names(act).size());
		assertTrue(names(act).contains("月亮船"));

		// 编辑：全选，再取消全选，勾一行删除
		act.findViewById(R.id.iv_edit).performClick();
		Host.idle(10);
		// In edit mode, one tap on select-all checks all three rows and switches its label to the
		// cancel text, and a second tap unchecks them. Then one row is checked by click and
		// deleted, which removes its file as well.
		View all = act.findViewById(R.id.tv_optselectall);
		tap(all);
		assertEquals(act.getString(R.string.text_op_cancle_select_all), ((TextView) all).getText().toString());
		assertEquals(3, checked(list));
		tap(all);
		assertEquals(0, checked(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.idle(10);
		assertEquals(1, checked(list));
		tap(act.findViewById(R.id.tv_optdelete));
		assertEquals(2, names(act).size());
		assertEquals(2, new File(dir).list().length);

		// 侧滑一行，点 删除 后取消（按钮、返回键）；侧滑另一行，删除 并确认：只删确认的那行
		act.findViewById(R.id.tv_complete).dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 0, 0));
		// A lone UP on the complete button leaves edit mode.
		Host.idle(10);
		String kept = names(act).get(0);
		// Cancelling through the popup button, then through the back key, keeps both rows.
		// Confirming on the second row deletes only that row, from the list and from the folder.
		swipeDelete(list, 0, R.id.id_bt_cancel);
		swipeDelete(list, 0, 0);
		assertEquals(2, names(act).size());
		swipeDelete(list, 1, R.id.id_bt_confirm);
		assertEquals(List.of(kept), names(act));
		assertEquals(List.of(kept + ".MP3"), List.of(new File(dir).list()));
	}

	/**
	 * Drags a row from x 250 to 50 at its vertical centre to reveal its menu, taps 删除 (delete),
	 * then answers the confirm popup. A button of 0 means dismissing with the back key; any other
	 * value is a view id to click.
	 */
	private void swipeDelete(ListView list, int i, int button) {
		View row = list.getChildAt(i);
		int y = row.getTop() + row.getHeight() / 2;
		drag(list, 250, y, 50, y);
		assertTrue(row.getScrollX() > 0);
		findText(row, "删除").performClick();
		View pop = shadowOf(app).getLatestPopupWindow().getContentView();
		Host.idle(10);
		if (button == 0) {
			pop.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			pop.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else {
			pop.findViewById(button).performClick();
		}
		// Every path must close the popup.
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
		Host.idle(10);
	}

	/** 下载按钮：未登录时提示登录；已登录但没有存储路径（未获存储权限）时什么也不做 */
	@Test
	public void downloadNeedsLoginAndStoragePath() throws Exception {
		// While logged out, the button opens a popup with a login button and stays visible.
		StoryActivity act = Robolectric.buildActivity(StoryActivity.class).setup().get();
		View row = rankRow(act, "白雪公主");
		View button = row.findViewById(R.id.iv_dowload);
		button.performClick();
		assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tologin_btn).isShown());
		assertEquals(View.VISIBLE, button.getVisibility());

		// Logged in but with the path still null, a click changes nothing: the button stays, no
		// ring appears, no story id is stored and no file is written.
		SPUtils.put(app, "member_id", 7);
		button.performClick();
		Host.idle(1000);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_progress).getVisibility());
		assertEquals(-1, SPUtils.get(app, "白雪公主.MP3", -1));
		assertFalse(new File(((MyApplication) app).basePath, "白雪公主.MP3").exists());
	}

	/** 扫描 ebogo/music：文件夹不在时列表为空；没有 storyId 的 mp3 被删掉不列出，非 mp3 文件不动 */
	@Test
	public void scanKeepsOnlyFilesWithStoryId() throws Exception {
		String dir = ((MyApplication) app).basePath;
		// The folder does not exist yet, so the list starts empty.
		assertEquals(0, names(Robolectric.buildActivity(DownloadedActivity.class).setup().get()).size());
		saved(dir, "小红帽.MP3", 1);
		// A lower-case .mp3 with no stored id is deleted by the scan, while a .txt file is left
		// alone.
		File orphan = new File(dir, "无名.mp3"), other = new File(dir, "说明.txt");
		orphan.createNewFile();
		other.createNewFile();
		DownloadedActivity act = Robolectric.buildActivity(DownloadedActivity.class).setup().get();
		assertEquals(List.of("小红帽"), names(act));
		assertFalse(orphan.exists());
		assertTrue(other.exists());
	}

	/**
	 * Creates an empty file and records its story id under the file name, as DownloadManager does
	 * before a real download.
	 */
	private static void saved(String dir, String name, int storyId) throws Exception {
		new File(dir).mkdirs();
		new File(dir, name).createNewFile();
		SPUtils.put(RuntimeEnvironment.getApplication(), name, storyId);
	}

	/**
	 * Reads names from the rows currently laid out rather than from the adapter, so it counts only
	 * rows on screen.
	 */
	private static List<String> names(DownloadedActivity act) {
		ListView list = ((PullToRefreshMenuView) act.findViewById(R.id.listview)).getRefreshableView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	private static int checked(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			n += ((CheckBox) list.getChildAt(i).findViewById(R.id.cb_check)).isChecked() ? 1 : 0;
		}
		return n;
	}

	/**
	 * Waits until more than three rows are laid out, then returns the first visible row whose name
	 * matches. Rows with a hidden name view are skipped, and it fails with the name when none
	 * match.
	 */
	private static View rankRow(StoryActivity act, String name) throws Exception {
		ListView list = ((PullToRefreshListView) act.findViewById(R.id.plv_story)).getRefreshableView();
		Host.waitUntil(() -> list.getChildCount() > 3);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(R.id.tv_name);
			if (tv.getVisibility() == View.VISIBLE && name.equals(tv.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Depth-first search for the first TextView whose text equals the given string, or null.
	 */
	private static View findText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findText(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Events carry time 0 and go straight to the view, so no real clock is involved.
	 */
	private static MotionEvent ev(int action, float x, float y) {
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	private static void tap(View v) {
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, 0, 0));
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, 0, 0));
		Host.idle(10);
	}

	/**
	 * Sends DOWN at the start, five MOVE events at equal fifths of the distance, then UP at the
	 * end. A drag from 400 to 0 passes 320, 240, 160, 80 and 0. It then idles 10 ms so posted work
	 * runs.
	 */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, x0, y0));
		for (int i = 1; i <= 5; i++) {
			v.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5));
		}
		v.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, x1, y1));
		Host.idle(10);
	}
}
