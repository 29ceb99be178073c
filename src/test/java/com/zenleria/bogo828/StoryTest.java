package com.zenleria.bogo828;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenleria.bogo828.activity.AccountActivity;
import com.zenleria.bogo828.activity.DownloadedActivity;
import com.zenleria.bogo828.activity.FavoriteActivity;
import com.zenleria.bogo828.activity.KindOfStoryActivity;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.activity.PlayingActivity;
import com.zenleria.bogo828.activity.StoryActivity;
import com.zenleria.bogo828.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private NetworkInfo online;
	private String port;
	private HttpServer answering;

	@Before
	public void startServer() throws Exception {
		Host.startServer();
		port = System.getProperty("http.proxyPort");
		online = cm.getActiveNetworkInfo();
	}

	@After
	public void restoreProxy() {
		System.setProperty("http.proxyPort", port);
		if (answering != null) {
			answering.stop(0);
		}
	}

	/** 不论问什么都回答 body 的服务器 */
	private void answer(String body) throws Exception {
		restoreProxy();
		answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		answering.createContext("/", x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write(body.getBytes("UTF-8"));
			x.close();
		});
		answering.start();
		System.setProperty("http.proxyPort", String.valueOf(answering.getAddress().getPort()));
	}

	/** 在线故事首页：分类（名称、Volley 图片）、每周推荐行、排行；点排行的故事播放它；下拉刷新 */
	@Test
	public void onlineStoriesListAndPlay() throws Exception {
		StoryActivity a = stories();
		ListView list = list(a, R.id.plv_story);
		assertEquals(28, list.getAdapter().getCount());
		RecyclerView kinds = (RecyclerView) list.getChildAt(0).findViewById(R.id.rv_story);
		Host.waitUntil(() -> ((ImageView) kinds.getChildAt(3).findViewById(R.id.iv_image)).getDrawable() != null);
		String names = "";
		for (int i = 0; i < kinds.getChildCount(); i++) {
			names += text(kinds.getChildAt(i), R.id.tv_text) + " ";
		}
		assertEquals("童话故事 寓言故事 成语故事 睡前故事 ", names);
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.rl_week_recommend).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.tv_title).getVisibility());
		assertEquals("小兔子乖乖 睡前故事", row(list, 3));
		assertEquals("白雪公主 童话故事", row(list, 4));

		list.performItemClick(list.getChildAt(4), 4, 4);
		assertEquals("com.play.ACTION_SETDATA", lastService().getAction());
		assertEquals(25, MyApplication.songlist.size());
		assertEquals("白雪公主.MP3", MyApplication.songlist.get(MyApplication.playingmusicId).fileName);
		assertEquals("在线故事", next(PlayingActivity.class).getStringExtra("return"));

		ListAdapter before = list.getAdapter();
		TextView header = (TextView) ((ViewGroup) a.findViewById(R.id.plv_story)).getChildAt(0);
		drag(a.findViewById(R.id.plv_story), 20, 420);
		assertEquals("正在刷新...", header.getText().toString());
		Host.waitUntil(() -> list.getAdapter() != before && header.getVisibility() == View.GONE);
		assertEquals(28, list.getAdapter().getCount());
	}

	/** 点分类打开分类界面：名称与简介行，每页 10 个，停在最后一行且还有就接上下一页；点故事播放；未登录下载提示登录 */
	@Test
	public void categoryStoriesPageAndPlay() throws Exception {
		StoryActivity a = stories();
		RecyclerView kinds = (RecyclerView) list(a, R.id.plv_story).getChildAt(0).findViewById(R.id.rv_story);
		kinds.getChildAt(3).findViewById(R.id.tv_text).performClick();
		KindOfStoryActivity k = Robolectric.buildActivity(KindOfStoryActivity.class, next(KindOfStoryActivity.class)).setup().get();
		assertEquals("睡前故事", text(k.getWindow().getDecorView(), R.id.tv_center));
		ListView list = list(k, R.id.lv_story);
		Host.waitUntil(() -> list.getAdapter().getCount() == 11 && list.getChildCount() > 2);
		assertEquals("温柔的声音伴宝宝安然入睡", text(list.getChildAt(0), R.id.tv_desc));
		assertEquals("小星星找妈妈 睡前故事", row(list, 1));

		// 停在中间不载入；停在最后一行载入下一页，载入中再停不重复载入，列表停在原处
		View lv = k.findViewById(R.id.lv_story);
		drag(lv, 300, 20);
		settle();
		assertEquals(11, list.getAdapter().getCount());
		try (ServerSocket slow = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
			slow.setSoTimeout(3000);
			drag(lv, 420, 0);
			Host.idle(1000);
			Socket first = slow.accept();
			drag(lv, 100, 250);
			drag(lv, 300, 20);
			Host.idle(1000);
			slow.setSoTimeout(500);
			assertThrows(SocketTimeoutException.class, slow::accept);
			first.close();
		}
		System.setProperty("http.proxyPort", port);
		settle();
		drag(lv, 100, 250);
		drag(lv, 300, 20);
		Host.waitUntil(() -> list.getAdapter().getCount() == 14);
		assertTrue(list.getFirstVisiblePosition() > 0);
		ListAdapter all = list.getAdapter();
		drag(lv, 300, 20);
		settle();
		assertSame(all, list.getAdapter());
		assertEquals(14, all.getCount());

		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("com.play.ACTION_SETDATA", lastService().getAction());
		assertEquals("月亮船.MP3", MyApplication.songlist.get(MyApplication.playingmusicId).fileName);
		Intent play = next(PlayingActivity.class);
		assertEquals("睡前故事", play.getStringExtra("return"));
		assertEquals("http://stories.example/files/shuiqian_circle.png", play.getStringExtra("categoryimg"));

		list.getChildAt(1).findViewById(R.id.iv_dowload).performClick();
		assertTrue(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tologin_btn).isShown());
	}

	/** 首次进入与左上角给出蓝牙连接步骤，右上角进账户；我喜欢、已下载要先登录 */
	@Test
	public void linkStepsAccountAndLoginGate() throws Exception {
		StoryActivity a = stories();
		Host.idle(600);
		assertEquals("连接蓝牙", text(closePop(R.id.btn_pop_close), R.id.tv_pop_title));
		a.findViewById(R.id.iv_left).performClick();
		assertEquals("连接蓝牙", text(closePop(R.id.btn_pop_close), R.id.tv_pop_title));
		a.findViewById(R.id.iv_right).performClick();
		assertEquals("在线故事", next(AccountActivity.class).getStringExtra("return"));

		View week = list(a, R.id.plv_story).getChildAt(1);
		week.findViewById(R.id.iv_favorite).performClick();
		closePop(R.id.wait_btn);
		assertNull(shadowOf(app).getNextStartedActivity());
		week.findViewById(R.id.iv_downloaded).performClick();
		closePop(R.id.tologin_btn);
		assertEquals(1, next(AccountActivity.class).getIntExtra("flag", 0));

		SPUtils.put(a, "member_id", 7);
		week.findViewById(R.id.iv_favorite).performClick();
		next(FavoriteActivity.class);
		week.findViewById(R.id.iv_downloaded).performClick();
		next(DownloadedActivity.class);
		// 第二次进入不再弹出连接步骤
		PopupWindow last = shadowOf(app).getLatestPopupWindow();
		stories();
		Host.idle(600);
		assertSame(last, shadowOf(app).getLatestPopupWindow());
	}

	/** 在线故事：没有网络、请求失败、回答里没有数据 */
	@Test
	public void onlineStoriesWithoutNetworkOrServer() throws Exception {
		shadowOf(cm).setActiveNetworkInfo(null);
		StoryActivity a = Robolectric.buildActivity(StoryActivity.class).setup().get();
		View noNet = a.findViewById(R.id.rl_noNetwork), plv = a.findViewById(R.id.plv_story);
		assertEquals(View.VISIBLE, noNet.getVisibility());
		assertEquals(View.GONE, plv.getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_loading).getVisibility());
		a.findViewById(R.id.iv_webdownloaded).performClick();
		next(DownloadedActivity.class);
		shadowOf(cm).setActiveNetworkInfo(online);
		a.findViewById(R.id.iv_webrefresh).performClick();
		ListView list = list(a, R.id.plv_story);
		Host.waitUntil(() -> plv.isShown() && list.getChildCount() > 4);
		assertEquals(View.GONE, noNet.getVisibility());

		// 没有网络时点故事只提示
		shadowOf(cm).setActiveNetworkInfo(null);
		lastService();
		list.performItemClick(list.getChildAt(3), 3, 3);
		assertEquals("当前网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(cm).setActiveNetworkInfo(online);

		// 服务器连不上：刷新结束，列表照旧
		serverGone();
		ListAdapter before = list.getAdapter();
		View header = ((ViewGroup) plv).getChildAt(0);
		drag(plv, 20, 420);
		assertTrue(header.isShown());
		Host.waitUntil(() -> header.getVisibility() == View.GONE);
		assertSame(before, list.getAdapter());
		assertTrue(plv.isShown());
		// 请求途中断网：显示无网络界面
		drag(plv, 20, 420);
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.waitUntil(() -> noNet.isShown());
		assertFalse(plv.isShown());

		// 有网络但首次载入失败、回答里没有数据：收起载入动画，显示列表（可下拉重试）
		shadowOf(cm).setActiveNetworkInfo(online);
		StoryActivity b = Robolectric.buildActivity(StoryActivity.class).setup().get();
		Host.waitUntil(() -> !b.findViewById(R.id.rl_loading).isShown());
		assertTrue(b.findViewById(R.id.plv_story).isShown());
		answer("{\"rc\":500}");
		StoryActivity c = Robolectric.buildActivity(StoryActivity.class).setup().get();
		Host.waitUntil(() -> !c.findViewById(R.id.rl_loading).isShown());
		assertTrue(c.findViewById(R.id.plv_story).isShown());
		// 排行里的故事没有名字：照样列出
		MyApplication.path = app.getCacheDir().getPath();
		answer("{\"data\":{\"storyList\":[{\"id\":1,\"url\":\"http://stories.example/a.mp3\",\"categoryId\":1}]}}");
		ListView rows = list(Robolectric.buildActivity(StoryActivity.class).setup().get(), R.id.plv_story);
		Host.waitUntil(() -> rows.getChildCount() == 4);
	}

	/** 分类故事：没有网络（点刷新图标再载入）、请求失败、回答不是 JSON */
	@Test
	public void categoryWithoutNetworkOrServer() throws Exception {
		Intent intent = new Intent(app, KindOfStoryActivity.class).putExtra("categoryId", 4)
				.putExtra("categoryName", "寓言故事").putExtra("categoryDescription", "短小的故事里藏着大道理");
		shadowOf(cm).setActiveNetworkInfo(null);
		KindOfStoryActivity k = Robolectric.buildActivity(KindOfStoryActivity.class, intent).setup().get();
		assertTrue(k.findViewById(R.id.rl_noNetwork).isShown());
		assertFalse(k.findViewById(R.id.lv_story).isShown());
		// 网络恢复后点刷新图标：列出这一类的故事
		shadowOf(cm).setActiveNetworkInfo(online);
		k.findViewById(R.id.iv_webrefresh).performClick();
		Host.waitUntil(() -> k.findViewById(R.id.lv_story).isShown() && list(k, R.id.lv_story).getAdapter().getCount() == 5);
		assertFalse(k.findViewById(R.id.rl_noNetwork).isShown());

		serverGone();
		KindOfStoryActivity k2 = Robolectric.buildActivity(KindOfStoryActivity.class, intent).setup().get();
		Host.waitUntil(() -> !k2.findViewById(R.id.rl_loading).isShown());
		ListView list = list(k2, R.id.lv_story);
		assertTrue(list.isShown());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("短小的故事里藏着大道理", list.getAdapter().getItem(0));
		// 回答不是 JSON
		answer("<html></html>");
		KindOfStoryActivity k3 = Robolectric.buildActivity(KindOfStoryActivity.class, intent).setup().get();
		Host.waitUntil(() -> !k3.findViewById(R.id.rl_loading).isShown());
		assertTrue(list(k3, R.id.lv_story).isShown());
	}

	private static void serverGone() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(s.getLocalPort()));
		}
	}

	private StoryActivity stories() throws Exception {
		StoryActivity a = Robolectric.buildActivity(StoryActivity.class).setup().get();
		ListView list = list(a, R.id.plv_story);
		Host.waitUntil(() -> list.getChildCount() > 4);
		return a;
	}

	private static ListView list(Activity a, int id) {
		return (ListView) ((ViewGroup) a.findViewById(id)).getChildAt(1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String row(ListView list, int position) {
		View v = list.getChildAt(position - list.getFirstVisiblePosition());
		return text(v, R.id.tv_name) + " " + text(v, R.id.tv_subname);
	}

	private Intent next(Class<?> activity) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(activity.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private Intent lastService() {
		Intent last = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			last = i;
		}
		return last;
	}

	/** 弹框正显示，点其中的按钮把它关掉，返回弹框内容 */
	private View closePop(int button) {
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(button).performClick();
		assertFalse(pop.isShowing());
		return pop.getContentView();
	}

	private static void settle() throws Exception {
		Host.idle(100);
		Thread.sleep(500);
		Host.idle(100);
	}

	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
