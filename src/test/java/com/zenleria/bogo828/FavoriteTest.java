/*
 * Robolectric tests that drive the favourites screen against the local HTTP server Host starts
 * before each test. The app's requests reach that server through the JVM proxy properties. setUp
 * resets the static playback state in MyApplication and stores member id 7. collect and favourites
 * call the same server directly as member 7, so server data is seeded and checked apart from the
 * UI. show builds the activity and waits for its first load. row, text, each, names and checks
 * read the visible ListView children. tap and drag send raw touch sequences and then advance the
 * main looper.
 */
package com.zenleria.bogo828;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;
import com.zenleria.bogo828.activity.AccountActivity;
import com.zenleria.bogo828.activity.FavoriteActivity;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	private Application app;
	/**
	 * Kept so a test can cycle the lifecycle of the same shown activity, as the paging test does
	 * after opening the player.
	 */
	private ActivityController<FavoriteActivity> activity;
	private FavoriteActivity fav;
	/**
	 * Inner ListView of the pull-to-refresh view. Row helpers translate adapter positions against
	 * its first visible position.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// A restarted server starts empty, so each test's collect calls define the whole
		// favourites list.
		app = RuntimeEnvironment.getApplication();
		Host.startServer();
		MyApplication.path = null;
		MyApplication.songlist = null;
		MyApplication.music_state = 2;
		// 7 is the memberId that collect and favourites use. Tests store -1 here to act logged
		// out.
		SPUtils.put(app, "member_id", 7);
		SPUtils.put(app, "enter_story", false);
	}

	/** 在线故事页（已登录）的“我喜欢”打开收藏；点一个：播放并打开播放页 */
	@Test
	public void opensFromStoriesAndPlaysTappedStory() throws Exception {
		// Stories 2, 5 and 9 are listed in this order as 白雪公主, 三只小猪 and 乌鸦喝水; the name assertions
		// below rely on this.
		collect(2, 5, 9);
		storiesFavourite();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), open.getComponent().getClassName());
		// Launching with the captured intent gives the activity whatever extras the stories screen
		// put on it.
		show(open);
		assertEquals("白雪公主 三只小猪 乌鸦喝水", names());
		assertEquals("童话故事", text(1, R.id.tv_subname));

		// Tapping row 1 (三只小猪) opens the player with the return label and queues a SETDATA command
		// for the music service.
		row(1).findViewById(R.id.tv_name).performClick();
		Intent player = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayingActivity.class.getName(), player.getComponent().getClassName());
		assertEquals("我喜欢", player.getStringExtra("return"));
		Intent play = shadowOf(app).getNextStartedService();
		assertEquals("com.play.ACTION_SETDATA", play.getAction());
		String url = "http://stories.example/files/sanzhixiaozhu.mp3";
		// Registers a 1000 ms duration with no preparation delay for the URL the service is
		// expected to set.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The queued intent is only recorded, so the test builds the service and feeds the command
		// to it directly.
		Robolectric.buildService(MusicService.class, play).create().get().onStartCommand(play, 0, 1);
		// A music_state of 1 is the playing state, matching what MusicServiceTest checks after
		// SETDATA.
		Host.waitUntil(() -> MyApplication.music_state == 1);
		assertEquals(url, MyApplication.songlist.get(MyApplication.playingmusicId).url);
	}

	/** 回答里没有列表；无网络时点刷新图标载入；停在最后一行且还有就接上下一页；下拉刷新；从播放页回来仍能载入下一页 */
	@Test
	public void scrollLoadsNextPageAndPullRefreshes() throws Exception {
		// 回答里没有收藏列表：按请求失败处理
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This throwaway server answers every path with rc 500 and no list. The first load must
		// still leave the list shown rather than an error view.
		bad.createContext("/", x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("{\"rc\":500}".getBytes());
			x.close();
		});
		bad.start();
		// Only the port is swapped, because the proxy host is already 127.0.0.1. It is restored
		// once the failing load is done.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(bad.getAddress().getPort()));
		show(null);
		assertTrue(list.isShown());
		bad.stop(0);
		System.setProperty("http.proxyPort", port);

		// Fifteen favourites make a full first page of 10 and a second page of 5, as the counts
		// below show.
		for (int id = 1; id <= 15; id++) {
			collect(id);
		}
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the activity shows rl_noNetwork instead of loading. The saved
		// info is put back before the refresh icon is clicked.
		shadowOf(cm).setActiveNetworkInfo(null);
		show(null);
		assertTrue(fav.findViewById(R.id.rl_noNetwork).isShown());
		shadowOf(cm).setActiveNetworkInfo(online);
		fav.findViewById(R.id.iv_webrefresh).performClick();
		// The refresh icon loads the first page once a network is available again.
		Host.waitUntil(() -> list.isShown() && list.getChildCount() > 0);
		assertFalse(fav.findViewById(R.id.rl_noNetwork).isShown());
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("小红帽", text(0, R.id.tv_name));
		// 停在中间不载入；停在最后一行接上第二页，列表停在原处
		drag(list, -1, 0, -200);
		// A 200 px drag from the last row does not stop on the end of the list, so nothing loads.
		// The real-time sleep between idles gives any stray background request time to arrive
		// before the count is checked.
		Host.idle(100);
		Thread.sleep(500);
		Host.idle(100);
		assertEquals(10, list.getAdapter().getCount());
		// A 700 px drag stops on the last row, which appends page 2 and brings the count from 10
		// to 15.
		drag(list, -1, 0, -700);
		Host.waitUntil(() -> list.getAdapter().getCount() == 15);
		// Appending keeps the scroll position instead of jumping back to the top.
		assertTrue(list.getFirstVisiblePosition() > 0);
		// Dragging down 1500 px near the top returns the list to row 0, so the next drag pulls the
		// refresh header.
		drag(list, 10, 0, 1500);

		// Child 0 of the refresh view is its header TextView. A 300 px pull shows the refreshing
		// text, and the test waits for the header to hide again.
		PullToRefreshMenuView refresh = (PullToRefreshMenuView) fav.findViewById(R.id.listview);
		TextView header = (TextView) refresh.getChildAt(0);
		drag(refresh, 10, 0, 300);
		assertEquals("正在刷新...", header.getText().toString());
		Host.waitUntil(() -> header.getVisibility() == View.GONE);
		assertEquals("小红帽", text(0, R.id.tv_name));
		// A refresh replaces the list with the first page only, so the count drops from 15 back to
		// 10.
		assertEquals(10, list.getAdapter().getCount());

		// Opening the player and cycling the activity checks that paging to page 2 still works
		// after coming back. The wait on rl_loading covers any reload on restart.
		row(0).findViewById(R.id.tv_name).performClick();
		assertEquals(PlayingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		activity.pause().stop().restart().resume();
		Host.waitUntil(() -> fav.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		Host.idle(500);
		drag(list, -1, 0, -700);
		Host.waitUntil(() -> list.getAdapter().getCount() == 15);
	}

	/** 编辑：全选、取消全选，勾两个删除：列表与服务器都去掉 */
	@Test
	public void editSelectsAndDeletesCheckedStories() throws Exception {
		collect(2, 5, 9);
		show(null);
		// Edit mode shows rl_editable. Select all toggles both its own label and every row's
		// checkbox.
		fav.findViewById(R.id.iv_edit).performClick();
		Host.idle(50);
		assertEquals(View.VISIBLE, fav.findViewById(R.id.rl_editable).getVisibility());
		TextView all = (TextView) fav.findViewById(R.id.tv_optselectall);
		tap(all);
		assertEquals("取消全选", all.getText().toString());
		assertEquals("true true true", checks());
		tap(all);
		assertEquals("false false false", checks());
		// In edit mode, tapping a row's name toggles its checkbox instead of opening the player.
		row(0).findViewById(R.id.tv_name).performClick();
		row(2).findViewById(R.id.tv_name).performClick();
		Host.idle(50);
		assertEquals("true false true", checks());

		// Delete asks for confirmation in a popup, and tv_delete1 confirms. Rows 0 and 2 hold
		// stories 2 and 9, so the server keeps only 5.
		tap(fav.findViewById(R.id.tv_optdelete));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_delete1).performClick();
		Host.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("三只小猪", names());
		assertEquals("5", favourites());
	}

	/** 左滑一行露出“删除”，点它并确认：列表与服务器都去掉，其余行仍能点 */
	@Test
	public void swipeDeletesStory() throws Exception {
		collect(2, 5, 9);
		show(null);
		View row = row(1);
		// A leftward drag of half the list width at row 1's centre scrolls that row to reveal its
		// menu.
		drag(list, row.getTop() + row.getHeight() / 2, -list.getWidth() / 2, 0);
		assertTrue(row.getScrollX() > 0);
		// The menu is the row's child 1, and its first child is the delete label.
		TextView menu = (TextView) ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
		assertEquals("删除", menu.getText().toString());
		menu.performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.id_bt_confirm).performClick();
		Host.waitUntil(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("白雪公主 乌鸦喝水", names());
		// Story 5 is removed and 2 and 9 keep their order. Row 1 now holds 乌鸦喝水, and tapping it
		// must still open the player.
		assertEquals("2,9", favourites());
		row(1).findViewById(R.id.tv_name).performClick();
		assertEquals(PlayingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** 未登录：提示登录不打开收藏，收藏页显示登录提示；登出后删除不改服务器 */
	@Test
	public void loggedOutIsAskedToLogIn() throws Exception {
		// Logged out: the favourite icon on the stories screen opens nothing and shows a popup
		// with a login button instead.
		SPUtils.put(app, "member_id", -1);
		storiesFavourite();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tologin_btn) != null);
		show(null);
		assertTrue(fav.findViewById(R.id.tv_tologin).isShown());
		fav.findViewById(R.id.tv_tologin).performClick(); // 登录界面打开，返回处写“我喜欢”
		// Building the login screen from the started intent lets it show the return label passed
		// by the favourites screen.
		AccountActivity login = Robolectric.buildActivity(AccountActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("我喜欢", ((TextView) login.findViewById(R.id.tv_left)).getText().toString());

		// The list loads as member 7, then the stored id changes to -1 before deleting. This
		// checks that delete reads the login state when it runs.
		collect(2, 5);
		SPUtils.put(app, "member_id", 7);
		show(null);
		SPUtils.put(app, "member_id", -1);
		fav.findViewById(R.id.iv_edit).performClick();
		tap(fav.findViewById(R.id.tv_optselectall));
		tap(fav.findViewById(R.id.tv_optdelete));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_delete1).performClick();
		Host.idle(200);
		assertEquals("您还没有登录", ShadowToast.getTextOfLatestToast());
		// The toast appears and both favourites stay on the server.
		assertEquals("2,5", favourites());
	}

	/** 最后一页；没勾的不删不下载；已下载的不再下载；下载中删去一行 */
	@Test
	public void lastPageAndNothingChecked() throws Exception {
		collect(2, 5, 9);
		show(null);
		// With three favourites the first page is also the last, so a drag to the end only toasts.
		// reset clears that toast before the next checks.
		drag(list, -1, 0, -200);
		Host.waitUntil(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();

		// Deleting with nothing checked leaves both the list and the server unchanged.
		fav.findViewById(R.id.iv_edit).performClick();
		tap(fav.findViewById(R.id.tv_optdelete));
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_delete1).performClick();
		Host.idle(300);
		assertEquals("白雪公主 三只小猪 乌鸦喝水", names());
		assertEquals("2,5,9", favourites());

		// 宿主：启动应用，FileDownloader 的服务
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		// MainActivity, with the three permissions granted, sets MyApplication.path, where the
		// download checks look for files.
		Robolectric.buildActivity(MainActivity.class).setup();
		Host.waitUntil(() -> MyApplication.path != null);
		// Binding to the FileDownloader separate-process service is redirected to an instance
		// created in this process.
		Class<FileDownloadService.SeparateProcessService> dl = FileDownloadService.SeparateProcessService.class;
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, dl),
				Robolectric.buildService(dl).create().get().onBind(new Intent(app, dl)));
		// Files are named after the story plus .MP3. 白雪公主's file exists already and is empty, and
		// pig is where 三只小猪 should land.
		File have = new File(MyApplication.path, "白雪公主.MP3"), pig = new File(MyApplication.path, "三只小猪.MP3");
		have.createNewFile();
		fav.findViewById(R.id.iv_edit).performClick();
		// Download with nothing checked must write no file.
		tap(fav.findViewById(R.id.tv_optdowload));
		Host.idle(500);
		assertFalse(pig.exists());
		fav.findViewById(R.id.iv_edit).performClick();
		tap(fav.findViewById(R.id.tv_optselectall));
		// Select all and then download: edit mode closes and rl_noedit is shown again.
		tap(fav.findViewById(R.id.tv_optdowload));
		assertEquals(View.VISIBLE, fav.findViewById(R.id.rl_noedit).getVisibility());
		// 下载中左滑删去第一行：进度仍记在对的故事上
		View first = row(0);
		// Swipe-deleting row 0 while downloads run must leave progress on the right rows. The wait
		// ends when both remaining files have data and no row shows progress.
		drag(list, first.getTop() + first.getHeight() / 2, -list.getWidth() / 2, 0);
		((ViewGroup) ((ViewGroup) first).getChildAt(1)).getChildAt(0).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.id_bt_confirm).performClick();
		Host.waitUntil(() -> pig.length() > 0 && new File(MyApplication.path, "乌鸦喝水.MP3").length() > 0
				&& "false false".equals(each(r -> r.findViewById(R.id.tv_progress).isShown())));
		// The existing empty file is still empty, so an already downloaded story is not fetched
		// again.
		assertEquals(0, have.length());
	}

	/**
	 * A null intent launches the screen plainly. The wait covers the first load, and the 50 ms
	 * idle lets the list lay out its rows.
	 */
	private void show(Intent intent) throws Exception {
		activity = Robolectric.buildActivity(FavoriteActivity.class, intent).setup();
		fav = activity.get();
		list = ((PullToRefreshMenuView) fav.findViewById(R.id.listview)).getRefreshableView();
		Host.waitUntil(() -> fav.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
		Host.idle(50);
	}

	private void storiesFavourite() throws Exception {
		// Opens the stories screen and waits for at least three rows. It then discards one
		// started-service intent so later checks see newer ones, and taps the favourite icon on
		// child 1.
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class).setup().get();
		ListView rows = ((PullToRefreshListView) story.findViewById(R.id.plv_story)).getRefreshableView();
		Host.waitUntil(() -> rows.getChildCount() > 2);
		shadowOf(app).getNextStartedService();
		rows.getChildAt(1).findViewById(R.id.iv_favorite).performClick();
	}

	private View row(int i) {
		// getChildAt indexes only visible rows, so position 12 with first visible 10 is child 2.
		// It yields null for a position off screen.
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	/**
	 * Applies f to each visible child and joins the results with single spaces, so three rows give
	 * "a b c". It idles first so pending layout is done.
	 */
	private String each(Function<View, Object> f) {
		Host.idle(50);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(i > 0 ? " " : "").append(f.apply(list.getChildAt(i)));
		}
		return sb.toString();
	}

	private String names() {
		return each(r -> ((TextView) r.findViewById(R.id.tv_name)).getText());
	}

	private String checks() {
		// A hidden checkbox reads as false, so outside edit mode every row reads false.
		return each(r -> r.findViewById(R.id.cb_check).isShown() && ((CheckBox) r.findViewById(R.id.cb_check)).isChecked());
	}

	/**
	 * Sends DOWN and then UP at (5,5), 100 ms apart, through dispatchTouchEvent so the view's
	 * touch handling runs instead of performClick.
	 */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.idle(50);
	}

	/** 从 (右边, y) 慢慢移 (dx, dy)；y<0 从最后一行起 */
	private static void drag(ViewGroup v, int y, int dx, int dy) {
		// x is 10 px inside the right edge. A negative y starts at the middle of the last visible
		// child.
		View last = v.getChildAt(v.getChildCount() - 1);
		int x = v.getWidth() - 10;
		y = y < 0 ? last.getTop() + last.getHeight() / 2 : y;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten MOVE events 100 ms apart, each a tenth further; dy -700 gives -70, -140 … -700. UP
		// lands on the full offset at t+1100.
		for (int i = 1; i <= 10; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		Host.idle(50);
	}

	private static String http(String path, String form) throws Exception {
		// The host is not resolved locally. The proxy properties send the request to the local
		// server. A non-null form is written as a UTF-8 body, and setDoOutput makes the request a
		// POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://story-api.example" + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * Favourites each id for member 7, in the order given.
	 */
	private static void collect(int... ids) throws Exception {
		for (int id : ids) {
			http("/collect", "memberId=7&storyId=" + id);
		}
	}

	private static String favourites() throws Exception {
		// The first replace turns each {"id":N...} object into N. The second drops everything up
		// to the last [ and from the first ] onward, so a list of ids 2 and 9 yields "2,9".
		return http("/collectList?memberId=7&currentPage=1", null).replaceAll("\\{\"id\":(\\d+)[^}]*}", "$1").replaceAll(".*\\[|].*", "");
	}
}
