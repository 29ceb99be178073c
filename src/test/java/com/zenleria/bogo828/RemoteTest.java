/*
 * Tests the remote-control screens that exchange numbers with the toy by sound. enterRemote()
 * opens InnerContentActivity from the main screen and uses reflection to pull the decode callback
 * held in the application's ComAir5Wrapper, so report() can feed numbers as if the toy had sent
 * them. Commands the app sends are read back from log lines tagged cmd through sent() and
 * expectSent(). countdownShown() compares the latest popup with the one kept in shown to detect
 * each new countdown popup. The tests cover music volume, track lists and the letter sidebar,
 * commands from buttons, popup timing, states reported by the toy, the first and last track of
 * each category, and how single numbers pair up.
 */
package com.zenleria.bogo828;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenleria.bogo828.activity.InnerContentActivity;
import com.zenleria.bogo828.activity.KindOfInnerActivity;
import com.zenleria.bogo828.activity.MainActivity;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.service.MusicService;

import generalplus.com.GPLib.ComAir5Wrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static generalplus.com.GPLib.ComAir5Wrapper.eComAir5Status.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
	/**
	 * Used to check that the remote raises music volume to maximum while open and restores the
	 * earlier level once it is destroyed.
	 */
	private final AudioManager audio = app.getSystemService(AudioManager.class);
	/**
	 * The callback registered in app.encode_ComAir5; each getCommand call on it stands for one
	 * number decoded from the toy.
	 */
	private ComAir5Wrapper.DisplayCommandValueHelper toy;
	/**
	 * The popup last seen by countdownShown(), used to tell whether a newer one has appeared.
	 */
	private PopupWindow shown;

	/** 首页点“动感超声波”：得到遥控界面的控制器，并取出应用登记的声波解码回调（玩具那一端） */
	private ActivityController<InnerContentActivity> enterRemote() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btn_remote).performClick();
		// The helper field is private, so it is read by reflection after the remote button has
		// been clicked.
		Field f = ComAir5Wrapper.class.getDeclaredField("helper");
		f.setAccessible(true);
		toy = (ComAir5Wrapper.DisplayCommandValueHelper) f.get(app.encode_ComAir5);
		// The controller is returned, not just the activity, so a test can tear the screen down
		// itself.
		return Robolectric.buildActivity(InnerContentActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** 点遥控界面的一个分类按钮，打开它的曲目列表 */
	private KindOfInnerActivity openKind(InnerContentActivity inner, int button) {
		inner.findViewById(button).performClick();
		return Robolectric.buildActivity(KindOfInnerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/** 玩具报回的一串数字（每次解码一个） */
	private void report(int... cmds) {
		for (int c : cmds) {
			// Each number is one getCommand call with first argument 1 and status 0;
			// toyNumbersPairUp passes other statuses directly.
			toy.getCommand(1, c, 0);
		}
		Host.idle(100);
	}

	private static List<String> sent() {
		// Each message reads "send cmd:" followed by the command array, as expectSent compares.
		return ShadowLog.getLogsForTag("cmd").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	/** 等第 n 条发出的指令，并核对它 */
	private static void expectSent(int n, String cmd) throws Exception {
		// n counts every command sent since the test began, starting at 1.
		Host.waitUntil(() -> sent().size() >= n);
		assertEquals("send cmd:" + cmd, sent().get(n - 1));
	}

	private static View find(Object in, int id) {
		// Searches a View directly or an activity's decor view, so list rows and whole screens
		// share one helper.
		return (in instanceof View ? (View) in : ((Activity) in).getWindow().getDecorView()).findViewById(id);
	}

	private static String text(Object in, int id) {
		return ((TextView) find(in, id)).getText().toString();
	}

	private static int bg(Object in, int id) {
		return shadowOf(find(in, id).getBackground()).getCreatedFromResId();
	}

	/** 又弹出了一个倒计时弹窗 */
	private boolean countdownShown() {
		Host.idle(10);
		// A popup is new only if it differs from the one recorded before, and counts as a
		// countdown only if its content holds iv_countdown_anim; shown is updated either way.
		PopupWindow pop = shadowOf(app).getLatestPopupWindow(), before = shown;
		shown = pop;
		return pop != before && pop.getContentView().findViewById(R.id.iv_countdown_anim) != null;
	}

	@Test
	public void remotePlaysTracksByCommand() throws Exception {
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		ActivityController<InnerContentActivity> remote = enterRemote();
		InnerContentActivity inner = remote.get();
		// Entering the remote sets music volume to maximum; destroying it restores the 4 set
		// above.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// 第一次进列表：发出它的第一首
		KindOfInnerActivity baike = openKind(inner, R.id.btn_inner_type1);
		// Only the first list opened sends its first track on its own: [2, 0].
		expectSent(1, "[2, 0]");
		assertEquals("科学百科", text(baike, R.id.tv_center));
		ListView lv = baike.findViewById(R.id.lv_week);
		// The science list holds 296 tracks, and only the first row of each letter group shows its
		// letter.
		assertEquals(296, lv.getCount());
		View row0 = lv.getChildAt(0), row1 = lv.getChildAt(1);
		assertEquals("B", text(row0, R.id.tv_letter));
		assertEquals("斑马的宝宝", text(row0, R.id.tv_name));
		assertEquals(View.GONE, row1.findViewById(R.id.tv_letter).getVisibility());

		// 摸侧边栏的 M：跳到 M 的第一首
		View bar = baike.findViewById(R.id.sidrbar);
		// A touch at 12.5/27 of the bar's height lands in the middle of slot 12 of 27, counting
		// from 0, which is the slot for M.
		float y = bar.getHeight() * 12.5f / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		assertEquals("M", text(baike, R.id.tv_dialog));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
		Host.idle(100);
		// Releasing the touch jumps the list to position 143, the first M track.
		assertEquals(143, lv.getFirstVisiblePosition());
		assertEquals("M", text(lv.getChildAt(0), R.id.tv_letter));
		assertEquals("猫头鹰吃什么", text(lv.getChildAt(0), R.id.tv_name));
		baike.onBackPressed();

		// 儿歌列表（不再自动发送）：点第一首
		KindOfInnerActivity music = openKind(inner, R.id.btn_inner_type3);
		while (shadowOf(app).getNextStartedService() != null) ;
		lv = music.findViewById(R.id.lv_week);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Clicking a track shows a countdown popup and the playing bar with the track name and
		// stop button, sends [6, 55] and pauses MusicService.
		assertTrue(countdownShown());
		assertEquals(View.VISIBLE, music.findViewById(R.id.ll_playing).getVisibility());
		assertEquals("白兔唱歌.mp3", text(music, R.id.tv_center));
		assertEquals(R.drawable.button_selector_stop, bg(music, R.id.btn_playing_play));
		expectSent(2, "[6, 55]");
		Intent pause = shadowOf(app).getNextStartedService();
		assertEquals(MusicService.class.getName(), pause.getComponent().getClassName());
		assertEquals("com.play.ACTION_PAUSE", pause.getAction());

		// 上一首 / 播放暂停 / 下一首
		music.findViewById(R.id.btn_playing_pre).performClick();
		// Previous sends [1, 1]; play/pause switches to the play selector, puts the category title
		// back and sends [1, 0]; next sends [1, 2] with another countdown.
		expectSent(3, "[1, 1]");
		music.findViewById(R.id.btn_playing_play).performClick();
		assertEquals(R.drawable.button_selector_play, bg(music, R.id.btn_playing_play));
		assertEquals("快乐儿歌", text(music, R.id.tv_center));
		expectSent(4, "[1, 0]");
		music.findViewById(R.id.btn_playing_next).performClick();
		assertTrue(countdownShown());
		expectSent(5, "[1, 2]");
		music.onBackPressed();

		remote.pause().stop().destroy();
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	/** 刚进来点播放就离开：倒计时随界面关，首次提示不再弹；连点两次，前一个倒计时先关，后一个按时关 */
	@Test
	public void popupsCloseOnTimeAndWithTheScreen() throws Exception {
		// Built without an intent, directly on the remote screen.
		ActivityController<InnerContentActivity> c = Robolectric.buildActivity(InnerContentActivity.class).setup();
		c.get().findViewById(R.id.btn_playing_play).performClick();
		assertTrue(countdownShown());
		// Destroying the screen closes its countdown, and 600 ms later the latest popup is still
		// that one, so the first-visit hint never appeared.
		c.pause().stop().destroy();
		Host.idle(600);
		assertFalse(shown.isShowing());
		assertSame(shown, shadowOf(app).getLatestPopupWindow());

		View play = Robolectric.buildActivity(InnerContentActivity.class).setup().get().findViewById(R.id.btn_playing_play);
		play.performClick();
		assertTrue(countdownShown());
		PopupWindow first = shown;
		// A second click closes the first countdown at once, and the second one closes itself
		// within 4100 ms.
		play.performClick();
		assertTrue(countdownShown());
		assertFalse(first.isShowing());
		Host.idle(4100);
		assertFalse(shown.isShowing());
	}

	@Test
	public void toyReportShowsOnRemoteScreens() throws Exception {
		InnerContentActivity inner = enterRemote().get();
		KindOfInnerActivity story = openKind(inner, R.id.btn_inner_type2);
		// The pair 5, 56 reported by the toy selects kind 2, index 0, and both the story list and
		// the remote screen show it as playing.
		report(5, 56);
		assertEquals(2, app.innerCurrentSort);
		assertEquals(0, app.innerCurrentIndex);
		assertEquals("爱丽丝漫游奇境.mp3", text(story, R.id.tv_center));
		assertEquals(View.VISIBLE, story.findViewById(R.id.ll_playing).getVisibility());
		assertEquals(View.VISIBLE, inner.findViewById(R.id.rl_playing).getVisibility());
		assertEquals("爱丽丝漫游奇境.mp3", text(inner, R.id.tv_playing_storyname));
		assertEquals(R.drawable.button_selector_stop, bg(inner, R.id.btn_playing_play));

		// The pair 1, 31 sets play state 0, shows play buttons and puts back the category title;
		// 1, 30 sets play state 1 and restores the track name.
		report(1, 31);
		assertEquals(0, app.innerPlaystate);
		assertEquals("经典故事", text(story, R.id.tv_center));
		assertEquals(R.drawable.button_selector_play, bg(story, R.id.btn_playing_play));
		assertEquals(R.drawable.button_selector_play, bg(inner, R.id.btn_playing_play));

		report(1, 30);
		assertEquals(1, app.innerPlaystate);
		assertEquals("爱丽丝漫游奇境.mp3", text(story, R.id.tv_center));
	}

	/** 每类第一首与最后一首：发出的指令由玩具报回，落回同一类同一首（分界 296 / 375 / 633 / 673）；界外的指令不理会 */
	@Test
	public void kindBoundariesRoundTrip() throws Exception {
		InnerContentActivity inner = enterRemote().get();
		int[] buttons = {R.id.btn_inner_type1, R.id.btn_inner_type2, R.id.btn_inner_type3, R.id.btn_inner_type4};
		// Two entries per kind, the first and the last track, in the order they are clicked.
		int[][] sends = {{2, 0}, {5, 55}, {5, 56}, {6, 54}, {6, 55}, {9, 72}, {9, 73}, {10, 32}};
		int n = 0;
		for (int k = 1; k <= 4; k++) {
			KindOfInnerActivity kind = openKind(inner, buttons[k - 1]);
			// Waits for the command the first list sends on opening; later lists send nothing
			// until clicked, so click n, counted from 0, is command n + 2.
			Host.waitUntil(() -> sent().size() >= 1);
			ListView lv = kind.findViewById(R.id.lv_week);
			for (int pos : new int[]{0, lv.getCount() - 1}) {
				lv.setSelection(pos);
				Host.idle(100);
				View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
				lv.performItemClick(row, pos, pos);
				expectSent(n + 2, Arrays.toString(sends[n]));
				// Resetting the kind to -1 proves that the toy's report, not the click, sets the
				// current track.
				app.innerCurrentSort = -1;
				report(sends[n++]);
				assertEquals(k, app.innerCurrentSort);
				assertEquals(pos, app.innerCurrentIndex);
				assertEquals(text(row, R.id.tv_name) + ".mp3", text(kind, R.id.tv_center));
			}
			kind.onBackPressed();
		}
		// Out-of-range pairs change nothing: the state stays at kind 4, index 39 (the last of 40
		// tracks) and play state 1.
		for (int[] out : new int[][]{{10, 33}, {1, 12}, {11, 0}, {0, 12}}) {
			report(out);
			assertEquals(4, app.innerCurrentSort);
			assertEquals(39, app.innerCurrentIndex);
			assertEquals(1, app.innerPlaystate);
		}
	}

	/** 两个数一组：校准状态不算数，麦克风失败提示，停顿超过 2 秒丢掉落单的数 */
	@Test
	public void toyNumbersPairUp() throws Exception {
		enterRemote();
		// A lone 7 followed by more than 2 s of silence is dropped, so 1, 31 forms a pair of its
		// own and selects no track.
		report(7);
		Thread.sleep(2100);
		report(1, 31);
		assertEquals(-1, app.innerCurrentSort);
		// 3 waits for a partner; the 8 and 9 delivered with calibration statuses do not pair with
		// it, the recorder-failure status shows the microphone toast, and the later plain 5 pairs
		// with 3 to give kind 1, index 85.
		report(3);
		toy.getCommand(1, 8, eComAir5Status_CalibrationTypeFailed.getVal());
		toy.getCommand(1, 9, eComAir5Status_CalibrationProcessSuccess.getVal());
		toy.getCommand(1, 9, eComAir5Status_RecorderInitializationFailed.getVal());
		assertEquals("麦克风初始化失败", ShadowToast.getTextOfLatestToast());
		toy.getCommand(1, 5, 0);
		Host.idle(100);
		assertEquals(1, app.innerCurrentSort);
		assertEquals(85, app.innerCurrentIndex);
	}
}
