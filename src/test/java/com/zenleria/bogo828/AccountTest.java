/*
 * Robolectric tests for the login screen, which is reached from the story screen's top-right
 * button. Each test starts the local server through Host and drives the screen by touches. It
 * moves from the phone step, where a code is requested, to the code step and then the logged-in
 * view. Along the way it checks toasts, which panels are visible, and the member values saved
 * through SPUtils. Host.waitUntil waits for the screen to react, and the value Host.sentCode
 * returns for a number is typed in as the code.
 */
package com.zenleria.bogo828;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenleria.bogo828.activity.AccountActivity;
import com.zenleria.bogo828.activity.StoryActivity;
import com.zenleria.bogo828.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private static final String TEL = "13800138000";
	private Intent open;

	/**
	 * Opens the account screen the way users reach it and keeps that intent, so each test builds
	 * AccountActivity from the same launch.
	 */
	@Before
	public void openFromStories() throws Exception {
		Host.startServer();
		StoryActivity story = Robolectric.buildActivity(StoryActivity.class).setup().get();
		story.findViewById(R.id.iv_right).performClick();
		open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), open.getComponent().getClassName());
	}

	/**
	 * Sends DOWN and UP with the same timestamp, so the touch has zero length and screens that
	 * time the press see a short tap.
	 */
	private static void tap(Activity a, int id) {
		View v = a.findViewById(id);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void requestCode(Activity a, String tel) throws Exception {
		((TextView) a.findViewById(R.id.et_tel)).setText(tel);
		tap(a, R.id.fl_getcheckcode);
		// Waits until the code panel is shown and the countdown text has started, which shows the
		// code request was accepted.
		Host.waitUntil(() -> shown(a, R.id.ll_editcode) && text(a, R.id.tv_getcode).endsWith("秒后重新获取"));
	}

	/** 手机号收到验证码（离开去看短信再回来）后登录；再次打开界面显示已登录 */
	@Test
	public void logsInWithTextedCode() throws Exception {
		ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, open).setup();
		AccountActivity a = screen.get();
		assertEquals("在线故事", text(a, R.id.tv_left));
		requestCode(a, TEL);
		// Leaving for the texting app and returning must keep the code step open and the typed
		// fields intact.
		screen.pause().stop().restart().start().resume();
		((TextView) a.findViewById(R.id.et_checkcode)).setText(Host.sentCode(TEL));
		tap(a, R.id.fl_login);
		Host.waitUntil(() -> shown(a, R.id.rl_logined));
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(TEL, text(a, R.id.tv_logintel));
		// Any member_id other than the -1 default means the login was stored.
		assertNotEquals(-1, SPUtils.get(a, "member_id", -1));

		// A fresh screen opened afterwards must come up logged in from the stored values alone.
		AccountActivity again = Robolectric.buildActivity(AccountActivity.class, open).setup().get();
		assertTrue(shown(again, R.id.rl_logined));
		assertFalse(shown(again, R.id.ll_notlogin));
		assertEquals(TEL, text(again, R.id.tv_logintel));
	}

	/** 收到验证码后关掉界面，再打开、离开又回来：仍用那个手机号登录 */
	@Test
	public void codeStepKeepsPhoneAfterReopening() throws Exception {
		ActivityController<AccountActivity> first = Robolectric.buildActivity(AccountActivity.class, open).setup();
		requestCode(first.get(), TEL);
		// The first screen is destroyed, so the new one must recover the phone number from stored
		// state, not from its views.
		first.pause().stop().destroy();
		ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class, open).setup();
		screen.pause().stop().restart().start().resume();
		AccountActivity a = screen.get();
		((TextView) a.findViewById(R.id.et_checkcode)).setText(Host.sentCode(TEL));
		tap(a, R.id.fl_login);
		Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(TEL, text(a, R.id.tv_logintel));
	}

	/** 错误手机号、空验证码、错误验证码、倒计时结束后重新获取、更换手机号 */
	@Test
	public void phoneAndCodeStepsRejectBadInput() throws Exception {
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class, open).setup().get();
		((TextView) a.findViewById(R.id.et_tel)).setText("1380013800");
		// Ten digits fail the phone check: a toast appears, the phone panel stays, and no code
		// exists for that number.
		tap(a, R.id.fl_getcheckcode);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		Host.idle(1000);
		assertTrue(shown(a, R.id.ll_edittel));
		assertNull(Host.sentCode("1380013800"));

		requestCode(a, TEL);
		assertFalse(a.findViewById(R.id.tv_getcode).isEnabled());
		tap(a, R.id.fl_login);
		assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.et_checkcode)).setText("0000");
		// A wrong code shows 验证失败 (verification failed), keeps the code panel open and stores no
		// member.
		tap(a, R.id.fl_login);
		Host.waitUntil(() -> "验证失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shown(a, R.id.ll_editcode));
		assertEquals(-1, SPUtils.get(a, "member_id", -1));

		// After 61 s of idle time the countdown has finished: the label reads 重新获取验证码 and is
		// enabled again, and clicking it starts a new countdown.
		Host.idle(61000);
		assertEquals("重新获取验证码", text(a, R.id.tv_getcode));
		assertTrue(a.findViewById(R.id.tv_getcode).isEnabled());
		a.findViewById(R.id.tv_getcode).performClick();
		Host.waitUntil(() -> text(a, R.id.tv_getcode).endsWith("秒后重新获取"));

		// Changing the number returns to the phone panel with the field empty.
		tap(a, R.id.fl_changetel);
		assertTrue(shown(a, R.id.ll_edittel));
		assertFalse(shown(a, R.id.ll_editcode));
		assertEquals("", text(a, R.id.et_tel));
	}

	/** 离开时保留已输入的手机号；已登录时切换账号即退出 */
	@Test
	public void keepsTypedPhoneAndLogsOut() throws Exception {
		ActivityController<AccountActivity> c = Robolectric.buildActivity(AccountActivity.class, open).setup();
		((TextView) c.get().findViewById(R.id.et_tel)).setText(TEL);
		c.pause().stop().destroy();
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class, open).setup().get();
		assertEquals(TEL, text(a, R.id.et_tel));

		// Stores a logged-in member directly, so the next screen opens in the logged-in panel
		// showing that number.
		SPUtils.put(a, "member_id", 7);
		SPUtils.put(a, "member_TEL", "13900139000");
		AccountActivity in = Robolectric.buildActivity(AccountActivity.class, open).setup().get();
		assertEquals("13900139000", text(in, R.id.tv_logintel));
		// Switching user logs out: member_id goes back to -1 and member_TEL to empty, and the
		// number typed earlier reappears in the phone field.
		tap(in, R.id.fl_changeuser);
		assertTrue(shown(in, R.id.ll_edittel));
		assertFalse(shown(in, R.id.rl_logined));
		assertEquals(TEL, text(in, R.id.et_tel));
		assertEquals(-1, SPUtils.get(in, "member_id", -1));
		assertEquals("", SPUtils.get(in, "member_TEL", "x"));
		// The left label closes the screen.
		tap(in, R.id.tv_left);
		assertTrue(in.isFinishing());
	}
}
