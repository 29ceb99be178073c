/*
 * Robolectric tests for the energy game. Twenty food pictures laid out in a 4 by 5 grid are moved
 * by tapping or dragging into a battery of four slots. After the fourth food a star panel appears,
 * and the tests check the number of lit stars and the sound played. Sound capture and launching
 * from the toy button come from QuizTest's static helpers.
 */
package com.zenleria.bogo828;

import android.content.Intent;
import android.view.*;
import android.widget.*;

import com.zenleria.bogo828.activity.EnergyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.*;

import static com.zenleria.bogo828.QuizTest.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class EnergyTest {

	/**
	 * Sets up QuizTest's sound capture before each test, which played() and players then read.
	 */
	@Before
	public void setUp() {
		QuizTest.sounds();
	}

	/** 屏幕上的食物图片（energy_pic_1 … 20） */
	private static List<ImageView> foods(EnergyActivity a) {
		ViewGroup root = a.findViewById(R.id.root_frame);
		List<ImageView> foods = new ArrayList<>();
		for (int i = 0; i < root.getChildCount(); i++) {
			View v = root.getChildAt(i);
			// A child counts as food only if the resource it draws is named energy_pic_ followed
			// by digits, which leaves out stars and other images.
			if (v instanceof ImageView && a.getResources().getResourceEntryName(drawn(v)).matches("energy_pic_\\d+")) {
				foods.add((ImageView) v);
			}
		}
		return foods;
	}

	private static ImageView food(EnergyActivity a, int pic) {
		for (ImageView v : foods(a)) {
			if (drawn(v) == a.getResources().getIdentifier("energy_pic_" + pic, "mipmap", a.getPackageName())) return v;
		}
		throw new AssertionError("no food " + pic);
	}

	private static void touch(View v, int action, int x, int y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// Idles 20 ms after each event so posted moves and animations settle.
		Host.idle(20);
	}

	private static void tap(EnergyActivity a, int pic) {
		ImageView v = food(a, pic);
		touch(v, MotionEvent.ACTION_DOWN, 20, 20);
		touch(v, MotionEvent.ACTION_UP, 20, 20);
	}

	private static int[] center(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// Uses screen coordinates, so a food and a slot can be compared wherever they sit in the
		// view tree.
		return new int[]{at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2};
	}

	/** 食物在第 slot 个电池格的中间 */
	private static void assertInSlot(EnergyActivity a, int pic, int slot) {
		assertArrayEquals(center(a.findViewById(slot)), center(food(a, pic)));
	}

	private static int litStars(EnergyActivity a) {
		int lit = 0;
		for (int id : new int[]{R.id.id_iv_s1, R.id.id_iv_s2, R.id.id_iv_s3, R.id.id_iv_s4, R.id.id_iv_s5}) {
			// A star counts as lit when it shows the highlight image.
			if (drawn(a.findViewById(id)) == R.mipmap.energy_pic_star_highlight) lit++;
		}
		return lit;
	}

	/** 点四样食物喂满一轮：点亮的星数和那一声，再按返回 */
	private static String round(EnergyActivity a, int... pics) {
		for (int pic : pics) tap(a, pic);
		// Waits 3.1 s for the stars and the sound. The return button then resets the board for the
		// next round.
		Host.idle(3100);
		String result = litStars(a) + " " + played();
		a.findViewById(R.id.id_iv_return).performClick();
		Host.idle(20);
		return result;
	}

	@Test
	public void feedsAFullRoundAndLaysOutAgain() {
		Intent intent = openWithToy(R.id.btn_energy);
		assertEquals(EnergyActivity.class.getName(), intent.getComponent().getClassName());
		EnergyActivity a = Robolectric.buildActivity(EnergyActivity.class, intent).setup().get();
		Set<Integer> pics = new HashSet<>(), xs = new HashSet<>(), ys = new HashSet<>();
		for (ImageView v : foods(a)) {
			pics.add(drawn(v));
			xs.add(((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin);
			ys.add(((FrameLayout.LayoutParams) v.getLayoutParams()).topMargin);
		}
		// Twenty distinct pictures spread over 4 column offsets and 5 row offsets make up the
		// grid.
		assertEquals(20, pics.size());
		assertEquals(4, xs.size());
		assertEquals(5, ys.size());

		int[] home = center(food(a, 1));
		// A tap moves a food into the first free slot, and tapping it there puts it back where it
		// started.
		tap(a, 1);
		assertInSlot(a, 1, R.id.id_ll_1);
		tap(a, 1); // 点格子里的食物：拿回原处
		assertArrayEquals(home, center(food(a, 1)));

		ImageView grain = food(a, 6); // 拖进第一格
		int[] to = center(a.findViewById(R.id.id_ll_1));
		// Dragging the food onto the centre of the first slot places it there and plays
		// sound_jinshi.
		touch(grain, MotionEvent.ACTION_DOWN, 20, 20);
		touch(grain, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(grain, MotionEvent.ACTION_UP, to[0], to[1]);
		assertEquals("sound_jinshi", played());
		assertInSlot(a, 6, R.id.id_ll_1);
		tap(a, 11);
		assertInSlot(a, 11, R.id.id_ll_2);
		tap(a, 16);
		assertInSlot(a, 16, R.id.id_ll_3);
		tap(a, 2);
		// Once the fourth food is placed, only the four placed foods remain and the star panel
		// shows.
		assertEquals(4, foods(a).size());
		assertEquals(View.VISIBLE, a.findViewById(R.id.id_rl_stars).getVisibility());
		Host.idle(3100);
		assertEquals(5, litStars(a));
		assertTrue(played(), played().matches("fivestar\\d+"));
		// Every player except the last has reached END, so each sound that was replaced has been
		// released.
		for (ShadowMediaPlayer p : players.subList(0, players.size() - 1)) {
			assertEquals(ShadowMediaPlayer.State.END, p.getState()); // 换下的声音都已释放
		}

		a.findViewById(R.id.id_iv_return).performClick();
		Host.idle(20);
		assertEquals(View.GONE, a.findViewById(R.id.id_rl_stars).getVisibility());
		// Return hides the stars, restores all twenty foods and empties the battery, so the next
		// tap fills slot 1.
		assertEquals(20, foods(a).size());
		tap(a, 2);
		assertInSlot(a, 2, R.id.id_ll_1);
	}

	@Test
	public void starsCountTheFoodGroupsAndStreaksHaveTheirOwnSounds() {
		EnergyActivity a = Robolectric.buildActivity(EnergyActivity.class).setup().get();
		// 图片 1-5 水果，6-10 谷物，11-15 蛋白质，16-20 蔬菜
		String[] rounds = {"1 6 11 16|5 fivestar\\d+", "2 7 12 17|5 five_two", "16 17 6 7|3 threestar\\d+",
				"3 8 13 18|5 fivestar\\d+", "20 15 10 5|5 five_two", "4 9 14 19|5 five_three", "1 6 11 12|4 fourstar\\d",
				"11 12 13 14|3 threestar\\d+", "1 2 3 4|3 three_two", "6 7 16 17|3 three_three", "5 10 6 7|3 threestar\\d+",
				"1 6 16 17|4 fourstar\\d", "6 11 16 17|4 fourstar\\d", "1 11 16 2|4 fourstar\\d"};
		// Each entry is "pictures|regex over stars and sound", run in order on one screen. Four
		// food groups light 5 stars, three groups 4, and one or two groups 3: "1 6 11 12" gives 4
		// and "16 17 6 7" gives 3. A second and third five in a row play five_two and five_three.
		// Threes do the same with three_two and three_three, and a fourth three in a row plays a
		// threestar sound again. Four stars always play a fourstar sound.
		for (String r : rounds) {
			// Turns the picture list into ints for round(). The failure message shows the entry
			// together with what was actually got.
			String got = round(a, Arrays.stream(r.split("[|]")[0].split(" ")).mapToInt(Integer::parseInt).toArray());
			assertTrue(r + ": " + got, got.matches(r.split("[|]")[1]));
		}
	}
}
