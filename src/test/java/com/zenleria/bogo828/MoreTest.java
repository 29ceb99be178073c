/*
 * Robolectric tests for the "more" screen and the screens it opens. Each row must start its
 * screen, and that screen's back icon must finish it. The hotline popup may place a call only once
 * CALL_PHONE is granted, and either close control dismisses it. The help list must match its
 * question and answer string arrays item by item. A long enough downward gesture on the empty root
 * area finishes the screen. touch and tapBack send raw touch events, so views that react to
 * touches rather than clicks are covered too.
 */
package com.zenleria.bogo828;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenleria.bogo828.activity.AboutActivity;
import com.zenleria.bogo828.activity.FeedbackActivity;
import com.zenleria.bogo828.activity.HelpActivity;
import com.zenleria.bogo828.activity.MoreActivity;
import com.zenleria.bogo828.activity.PrivacyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sends a single event at x 10 and the given y, stamped with the current uptime. Callers pair
	 * DOWN with UP themselves.
	 */
	private static void touch(View v, int action, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	/**
	 * Presses the back icon through touch events and not performClick. The assertion message names
	 * the activity that failed to finish.
	 */
	private static void tapBack(Activity a) {
		View v = a.findViewById(R.id.iv_back);
		touch(v, MotionEvent.ACTION_DOWN, 1);
		touch(v, MotionEvent.ACTION_UP, 1);
		assertTrue(a.getClass().getSimpleName(), a.isFinishing());
	}

	/** 各行打开隐私、关于（公司网址）、意见反馈、帮助；每个界面返回键返回 */
	@Test
	public void rowsOpenScreensThatGoBack() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		int[] rows = {R.id.privacy_layout, R.id.about_layout, R.id.feedback_layout, R.id.help_layout};
		List<Class<? extends Activity>> screens = Arrays.asList(PrivacyActivity.class, AboutActivity.class, FeedbackActivity.class, HelpActivity.class);
		// rows and screens are parallel: the i-th row must start the i-th screen.
		for (int i = 0; i < rows.length; i++) {
			more.findViewById(rows[i]).performClick();
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(screens.get(i).getName(), next.getComponent().getClassName());
			// Building each screen from the captured intent gives it the extras the "more" screen
			// set.
			Activity screen = Robolectric.buildActivity(screens.get(i), next).setup().get();
			// The About screen must show the company website string as its link text.
			if (screen instanceof AboutActivity) {
				assertEquals(app.getString(R.string.company_website),
						((TextView) screen.findViewById(R.id.weblink)).getText().toString());
			}
			tapBack(screen);
		}
		tapBack(more);
	}

	/** 客服热线弹框：有 CALL_PHONE 权限时才拨打 400-000-0000；取消与 × 关闭弹框 */
	@Test
	public void hotlinePopupCallsOnlyWithPermission() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.customer_layout).performClick();
		PopupWindow pop = shadowOf(app).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// Without CALL_PHONE, yes starts nothing and the popup stays open.
		pop.getContentView().findViewById(R.id.yes_btn).performClick();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(pop.isShowing());

		// Once the permission is granted, the same button starts an ACTION_CALL to the hotline and
		// closes the popup.
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
		pop.getContentView().findViewById(R.id.yes_btn).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0000", call.getDataString());
		assertFalse(pop.isShowing());

		int[] closers = {R.id.cancle_btn, R.id.tv_cancle};
		// Each close control is tried on a fresh popup opened from customer_tv. Closing it must
		// not finish the screen.
		for (int id : closers) {
			more.findViewById(R.id.customer_tv).performClick();
			pop = shadowOf(app).getLatestPopupWindow();
			pop.getContentView().findViewById(id).performClick();
			assertFalse(pop.isShowing());
		}
		assertFalse(more.isFinishing());
	}

	/** 帮助列出每个问题及其回答 */
	@Test
	public void helpListsEveryQuestionWithAnswer() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ListView list = help.findViewById(R.id.lv_help);
		String[] q = app.getResources().getStringArray(R.array.help_questions);
		String[] a = app.getResources().getStringArray(R.array.help_answers);
		assertEquals(q.length, list.getAdapter().getCount());
		for (int i = 0; i < q.length; i++) {
			// A null convertView makes the adapter inflate each item, so rows beyond the visible
			// area are checked too.
			View item = list.getAdapter().getView(i, null, list);
			assertEquals(q[i], ((TextView) item.findViewById(R.id.tv_quetion)).getText().toString());
			assertEquals(a[i], ((TextView) item.findViewById(R.id.tv_answer)).getText().toString());
		}
	}

	/** 在各行下方的空白处短距离下滑不关闭，下滑超过 150 像素关闭 */
	@Test
	public void swipeDownClosesMore() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		View root = more.findViewById(R.id.root_layout);
		// Starts 20 px above the root's bottom, below the last row, so the gesture hits the root
		// and not a row.
		float y = root.getHeight() - 20;
		assertTrue(y > more.findViewById(R.id.feedback_layout).getBottom());
		// Only DOWN and UP are sent. A 100 px gap leaves the screen open, and 200 px from the same
		// point finishes it.
		touch(root, MotionEvent.ACTION_DOWN, y);
		touch(root, MotionEvent.ACTION_UP, y + 100);
		assertFalse(more.isFinishing());
		touch(root, MotionEvent.ACTION_DOWN, y);
		touch(root, MotionEvent.ACTION_UP, y + 200);
		assertTrue(more.isFinishing());
	}
}
