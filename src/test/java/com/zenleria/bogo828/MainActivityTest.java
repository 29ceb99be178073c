/*
 * Robolectric tests for the launch screen. With the three permissions granted, MainActivity
 * creates the music directory and stores its path in MyApplication.path. Each home button either
 * starts the next screen or, with no Bluetooth device connected, shows a toast. The second test
 * starts with no permissions and checks that all three are asked for in one request.
 */
package com.zenleria.bogo828;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.zenleria.bogo828.activity.InnerContentActivity;
import com.zenleria.bogo828.activity.MainActivity;
import com.zenleria.bogo828.activity.MoreActivity;
import com.zenleria.bogo828.activity.MyApplication;
import com.zenleria.bogo828.activity.StoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** 启动应用（MyApplication，再到启动界面 MainActivity），打印首页按钮，并走一遍首页的各个入口 */
	@Test
	public void startsAndShowsHomeScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		// setup runs create, start and resume. The path may be set after setup returns, so the
		// test polls for it.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.waitUntil(() -> MyApplication.path != null);
		assertTrue(MyApplication.path.endsWith("/ebogo/music"));
		assertTrue(new File(MyApplication.path).isDirectory());

		int[] ids = {R.id.btn_online, R.id.btn_game, R.id.btn_energy, R.id.btn_remote};
		// These labels are only printed, and nothing asserts them.
		System.out.println("首页: " + main.findViewById(R.id.iv_more).getContentDescription());
		for (int id : ids) {
			System.out.println("首页: " + ((Button) main.findViewById(id)).getText());
		}

		main.findViewById(R.id.iv_more).performClick();
		assertEquals(MoreActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.btn_online).performClick();
		assertEquals(StoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// 没有蓝牙设备连接：超声波遥控打开，游戏要求先连接科学队长
		main.findViewById(R.id.btn_remote).performClick();
		// The remote button opens the inner-content screen even with no device connected.
		Intent remote = shadowOf(app).getNextStartedActivity();
		assertEquals(InnerContentActivity.class.getName(), remote.getComponent().getClassName());
		main.findViewById(R.id.btn_game).performClick();
		assertEquals("请先连接科学队长蓝牙", ShadowToast.getTextOfLatestToast());
		// Clearing the toast means the energy check cannot pass on the game button's toast.
		ShadowToast.reset();
		main.findViewById(R.id.btn_energy).performClick();
		assertEquals("请先连接科学队长蓝牙", ShadowToast.getTextOfLatestToast());

		// The first back press only shows the exit hint.
		main.onBackPressed();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
	}

	/** 第一次启动，一个权限都没有：缺的权限一次申请完 */
	@Test
	public void asksForAllMissingPermissionsAtOnce() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// getLastRequestedPermission holds a single request, so all three permissions inside it
		// show they were asked at once. They are compared as sets, so order does not matter.
		Host.waitUntil(() -> shadowOf(main).getLastRequestedPermission() != null);
		assertEquals(Set.of(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE), Set.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));
	}
}
