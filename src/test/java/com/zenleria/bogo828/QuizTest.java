/*
 * Tests the game that opens only with the toy connected, and its quiz screens. Static helpers act
 * for the host: sounds() gives every MediaPlayer 100 ms of media info and records each created
 * shadow in players. connect() makes the default Bluetooth adapter report one named device on a
 * profile, and home() grants the main screen its permissions before building it. A quiz is opened
 * by clicking a subject in GameActivity and building QuestionActivity from the started intent.
 * question() matches the three answer images on screen against a string array of rows holding
 * three answers and the right one, so tests can tell which question is shown and which sound
 * belongs to it.
 */
package com.zenleria.bogo828;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.*;
import android.content.Intent;
import android.view.*;
import android.view.animation.AnimationSet;
import android.widget.*;

import com.zenleria.bogo828.activity.GameActivity;
import com.zenleria.bogo828.activity.MainActivity;
import com.zenleria.bogo828.activity.QuestionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.lang.reflect.Proxy;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
	/**
	 * Static list shared across calls; sounds() clears it before each test, and played() reads it
	 * from the newest end.
	 */
	static final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** 宿主那一份：声音都有媒体信息（100ms），记下应用创建的播放器 */
	@Before
	public void setUp() {
		sounds();
	}

	static void sounds() {
		players.clear();
		// Every data source reports 100 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
	}

	/** 最近一次 MediaPlayer.create(ctx, rawId) 的声音名 */
	static String played() {
		// Walks back from the newest player to the latest one created from a raw resource and
		// returns that resource's entry name, such as big or baike3; players with resource id 0
		// are skipped.
		for (int i = players.size() - 1; ; i--) {
			int id = players.get(i).getSourceResId();
			if (id != 0) return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
		}
	}

	/** 宿主那一份：profile 连着一台叫 name 的设备 */
	static void connect(String name, int profile) {
		// Only the device name matters to the app; the address is fixed.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName(name);
		// Dynamic profile proxy: equals compares identity, and every other call returns a
		// one-element list holding the device, which is what a connected-devices query needs.
		BluetoothProfile proxy = (BluetoothProfile) Proxy.newProxyInstance(BluetoothProfile.class.getClassLoader(),
				new Class<?>[]{BluetoothProfile.class}, (p, m, a) -> m.getName().equals("equals") ? p == a[0] : Collections.singletonList(device));
		// Marks the profile connected on the default adapter and hands out the proxy when that
		// profile is requested.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(profile, BluetoothProfile.STATE_CONNECTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(profile, proxy);
	}

	/** 首页（宿主已授予它要的权限） */
	static MainActivity home() {
		// All three permissions are granted before MainActivity is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** 连着科学队长时从首页按 button 打开的界面（先暂停音乐） */
	static Intent openWithToy(int button) {
		MainActivity main = home();
		// A device named 科学队长S1 on A2DP counts as the toy; the game test shows that JBL Go on
		// HEADSET does not.
		connect("科学队长S1", BluetoothProfile.A2DP);
		main.findViewById(button).performClick();
		// Opening a toy screen first sends com.play.ACTION_PAUSE to the music service, which is
		// read before the started activity.
		assertEquals("com.play.ACTION_PAUSE", shadowOf(main.getApplication()).getNextStartedService().getAction());
		return shadowOf(main.getApplication()).getNextStartedActivity();
	}

	static int drawn(View v) {
		return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
	}

	private QuestionActivity quiz(GameActivity game, int subject) {
		// The subject click starts QuestionActivity, and that intent is used to build the quiz.
		game.findViewById(subject).performClick();
		Intent intent = shadowOf(game).getNextStartedActivity();
		return Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
	}

	private final int[] answers = {R.id.btn_answer1, R.id.btn_answer2, R.id.btn_answer3};

	private int answer(Activity q, int i) {
		// Answer drawables are named with a seven-character prefix followed by the number, so
		// substring(7) gives the answer's value.
		return Integer.parseInt(q.getResources().getResourceEntryName(drawn(q.findViewById(answers[i]))).substring(7));
	}

	/** 屏幕上三个答案属于数组里的哪一题：{题号, 正确答案} */
	private int[] question(Activity q, int array) {
		// Each row is four comma-separated numbers: three answers, then the right one.
		String[] rows = q.getResources().getStringArray(array);
		Set<String> shown = new HashSet<>();
		// Comparing as a set ignores the order in which the answers are laid out.
		for (int i = 0; i < 3; i++) shown.add(String.valueOf(answer(q, i)));
		for (int r = 0; r < rows.length; r++) {
			String[] n = rows[r].split(",");
			// For example, a row 3,5,8,5 matches answers shown as 8,3,5 and returns {row, 5}; the
			// first matching row wins.
			if (shown.equals(new HashSet<>(List.of(n[0], n[1], n[2])))) return new int[]{r, Integer.parseInt(n[3])};
		}
		throw new AssertionError("answers " + shown + " are no question of the array");
	}

	@Test
	public void gameOpensOnlyWithTheToyAndShowsLinkStepsOnFirstVisit() {
		MainActivity main = home();
		// A non-toy device gives the connect-first toast and starts no activity.
		connect("JBL Go", BluetoothProfile.HEADSET);
		main.findViewById(R.id.btn_game).performClick();
		assertEquals("请先连接科学队长蓝牙", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());

		Intent intent = openWithToy(R.id.btn_game);
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildActivity(GameActivity.class, intent).setup();
		// Idling 600 ms lets the link-steps popup that is shown on the first visit appear.
		Host.idle(600);
		PopupWindow pop = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		assertEquals(main.getString(R.string.text_bluetooth_link_steps),
				((TextView) pop.getContentView().findViewById(R.id.tv_pop_msg)).getText().toString());
		pop.getContentView().findViewById(R.id.btn_pop_close).performClick();
		assertFalse(pop.isShowing());

		// On the second visit the latest popup is still the first one, so no new link-steps popup
		// was made.
		Robolectric.buildActivity(GameActivity.class, intent).setup();
		Host.idle(600);
		assertSame(pop, shadowOf(main.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void leavingTheGameAtOnceShowsNoLinkSteps() {
		// A screen destroyed at once, then 600 ms of idling, leaves no popup at all.
		Robolectric.buildActivity(GameActivity.class).setup().pause().stop().destroy();
		Host.idle(600);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void eachSubjectOpensItsQuizAndPlaysTheQuestion() {
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Each row is the subject button, title, logo, question array and sound-name prefix.
		Object[][] subjects = {
				{R.id.rl_english, "英语", R.mipmap.english_logo, R.array.english_questions, "english"},
				{R.id.rl_baike, "百科", R.mipmap.baike_logo, R.array.baike_questions, "baike"},
				{R.id.rl_math, "数学", R.mipmap.mathematics_logo, R.array.math_questions, "math"},
				{R.id.rl_shizi, "识字", R.mipmap.shizi_logo, R.array.shizi_questions, "shizi"}};
		for (Object[] s : subjects) {
			QuestionActivity q = quiz(game, (int) s[0]);
			assertEquals(s[1], ((TextView) q.findViewById(R.id.tv_center)).getText().toString());
			assertEquals(s[2], drawn(q.findViewById(R.id.iv_bogo)));
			assertEquals("1/10", ((TextView) q.findViewById(R.id.tv_level)).getText().toString());
			int row = question(q, (int) s[3])[0];
			q.findViewById(R.id.rl_question).performClick();
			// The sound name is the prefix plus the 1-based row, so row 2 of baike plays baike3.
			assertEquals(s[4] + "" + (row + 1), played());
		}
	}

	@Test
	public void answerIsEnlargedThenJudgedRightOrWrong() {
		QuestionActivity q = quiz(Robolectric.buildActivity(GameActivity.class).setup().get(), R.id.rl_math);
		int right = question(q, R.array.math_questions)[1];
		// Picks whichever of the three slots shows the right answer.
		int r = answer(q, 0) == right ? 0 : answer(q, 1) == right ? 1 : 2;
		View chosen = q.findViewById(answers[r]);
		// The click plays big and starts an AnimationSet on the chosen answer only.
		chosen.performClick();
		assertEquals("big", played());
		assertTrue(chosen.getAnimation() instanceof AnimationSet);
		assertFalse(q.findViewById(answers[(r + 1) % 3]).getAnimation() instanceof AnimationSet);
		q.findViewById(answers[(r + 1) % 3]).performClick(); // 放大时再点不算
		q.findViewById(R.id.rl_question).performClick(); // 判定前点题目、换题也不算
		// The next button is ignored as well: the level stays 1/10 and the last sound is still
		// big.
		q.findViewById(R.id.btn_next).performClick();
		assertEquals("big", played());
		assertEquals("1/10", ((TextView) q.findViewById(R.id.tv_level)).getText().toString());
		Host.idle(400);
		// 400 ms later the verdict plays one of right1 to right6.
		assertTrue(played(), played().matches("right[1-6]"));

		// After 2000 ms a wrong answer is picked: big first, then one of error1 to error7.
		Host.idle(2000);
		q.findViewById(answers[(r + 1) % 3]).performClick();
		assertEquals("big", played());
		Host.idle(400);
		assertTrue(played(), played().matches("error[1-7]"));
	}

	private void swipe(View v, int dx, int dy) {
		// Down at (150, 5), then up 10 ms later moved by dx and dy.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 150 + dx, 5 + dy, 0));
	}

	@Test
	public void levelsWrapWithButtonsAndSwipesAndKeepQuestionAndSoundTogether() {
		QuestionActivity q = quiz(Robolectric.buildActivity(GameActivity.class).setup().get(), R.id.rl_baike);
		TextView level = q.findViewById(R.id.tv_level);
		View frame = q.findViewById(R.id.ll_answer);
		int first = question(q, R.array.baike_questions)[0];
		q.findViewById(R.id.btn_pre).performClick();
		// Previous from level 1 wraps to 10/10, and next wraps back to 1/10 with the same question
		// row.
		assertEquals("10/10", level.getText().toString());
		int last = question(q, R.array.baike_questions)[0];
		q.findViewById(R.id.btn_next).performClick();
		assertEquals("1/10", level.getText().toString());
		assertEquals(first, question(q, R.array.baike_questions)[0]);
		// A 100-pixel right swipe acts as previous, and a left swipe of the same size acts as
		// next.
		swipe(frame, 100, 0);
		assertEquals("10/10", level.getText().toString());
		assertEquals(last, question(q, R.array.baike_questions)[0]);
		swipe(frame, 5, 80); // 竖着滑不换题
		assertEquals("10/10", level.getText().toString());

		Set<Integer> seen = new HashSet<>();
		// Ten left swipes from 10/10 pass through 1/10 to 10/10; at each level, tapping
		// frame_toast plays the sound of the row on screen.
		for (int i = 1; i <= 10; i++) {
			swipe(frame, -100, 0);
			assertEquals(i + "/10", level.getText().toString());
			int row = question(q, R.array.baike_questions)[0];
			seen.add(row);
			q.findViewById(R.id.frame_toast).performClick();
			assertEquals("baike" + (row + 1), played());
		}
		// Ten distinct rows mean every level shows a different question.
		assertEquals(10, seen.size());
	}
}
