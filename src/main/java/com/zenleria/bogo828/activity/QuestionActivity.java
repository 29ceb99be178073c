/*
 * Runs a picture quiz for one category, chosen by the "sort" intent extra, with ten levels and
 * three answer images per level. On creation it loads that category's question strings and
 * question sounds, shuffles them in step, and lays out the current level's answers in a centred
 * row. Tapping an answer zooms it to the centre, fades the rest and plays a sound. Its completion
 * leads through handler messages 5 and 1 to a right/wrong sound and then a return to the row.
 * Buttons and horizontal swipes step the level with wrap-around, and isLight blocks level changes
 * and question replay while an answer is being judged.
 */
package com.zenleria.bogo828.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * 问题回答界面
 */
public class QuestionActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {

	private TextView id_tv_center, id_tv_left;
	private ImageView id_iv_back;
	/**
	 * Each entry is a comma-separated list of numbers parsed by StringtoInt; randomSort reorders
	 * the array in place, and the current level reads entry currentLevel - 1, so at least ten
	 * entries are needed.
	 */
	private String[] questionStrs;

	private ImageView voice_iv, bogo_iv;
	private TextView voice_tv;
	private byte[] buf = new byte[1];
	private String sort = "英语";
	private int sortNum = -1;// 1:英语；2:百科；3:数学；4识字
	/**
	 * One-based slot (1 to 3) of the correct image in the current row; addAnswerView sets it while
	 * shuffling the candidates, and message 5 compares it with selectAnswer.
	 */
	private int correctAnswer = 2;
	/**
	 * Slot the user tapped, 1 to 3; stays -1 until the first tap.
	 */
	private int selectAnswer = -1;
	/**
	 * Current level, always kept between 1 and 10 by the wrap-around in onClick and onTouch.
	 */
	private int currentLevel = 1;

	/**
	 * Question sound resources, one per question string; after randomSort, index i belongs to
	 * questionStrs[i].
	 */
	private List<Integer> soundRes = new ArrayList<Integer>();

	private FrameLayout frame_answer;
	private RelativeLayout frame_voice;
	private ImageView answer1_btn, answer2_btn, answer3_btn;
	private ImageView pre_btn, next_btn;
	private LinearLayout level_ll;

	private RelativeLayout question_rl;
	private TextView level_tv;

	private Animation animation_dismiss, animation_big, animation_small,
			animation_show;

	/**
	 * Set by sendQuesCmd and cleared nowhere here, so once a question has played, every later
	 * playsound(int) completion also posts message 4.
	 */
	private boolean isQuestion = false;

	private AudioManager audioManager;
	// 游戏中答案的坐标点，1、2、3、4
	private Point[] points = new Point[4];
	private FrameLayout frame_back;
	private ImageView back_iv;
	private TextView back_tv;
	private int imageWidth, imageHeight;
	private float ratio = 2.4f; // 缩放系数
	private int space = 8; // 图片间隔

	/**
	 * Numbers parsed from the current question string, replaced by addAnswerView with the three
	 * shuffled candidates.
	 */
	List<Integer> res;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN (x1, y1) and ACTION_UP (x2, y2) seen by
	 * onTouch.
	 */
	private int x1, x2, y1, y2;

	/**
	 * Drives the answer sequence on the main thread: 5 judges the tapped answer, 1 restores the
	 * row, 4 stops the speaker animation, and 0 runs 1 s after a question starts.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Does anything only while isGetState is still true; an answer tap, level change or
			// back tap clears it before this arrives.
			case 0:
				if (isGetState)
					getShowmeState();
				break;
			case 1:
				smallAnswer(selectAnswer);
				break;
			// Ends the speaking-question animation and shows the prompt text again; also sent
			// before any answer or level change so the animation never keeps running.
			case 4:
				drawable.stop();
				voice_tv.setVisibility(View.VISIBLE);
				voice_iv.setImageResource(R.mipmap.chat2_pic_wifi3_left);
				break;
			// Arrives 200 ms after the selection sound ends; the right or wrong sound it starts is
			// followed 2 s later by message 1, which shrinks the answer back and clears isLight.
			case 5:

				if (correctAnswer == selectAnswer) {
					answerIsCorrect(true);
				} else {
					answerIsCorrect(false);
				}
				mHandler.sendEmptyMessageDelayed(1, 2000);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		// Must be one of the four category names tested in initView; any other value leaves
		// questionStrs null before randomSort runs.
		sort = getIntent().getStringExtra("sort");
		initView();
	}

	private void initView() {
		id_tv_center = (TextView) findViewById(R.id.tv_center);
		id_tv_center.setText(sort);
		back_iv = (ImageView) findViewById(R.id.iv_back);
		back_tv = (TextView) findViewById(R.id.tv_back);
		back_tv.setOnTouchListener(touchListener);
		back_iv.setOnTouchListener(touchListener);
		frame_voice = (RelativeLayout) findViewById(R.id.frame_toast);
		voice_tv = (TextView) findViewById(R.id.tv_voice_prompt);
		voice_iv = (ImageView) findViewById(R.id.iv_voice);
		question_rl = (RelativeLayout) findViewById(R.id.rl_question);
		level_ll = (LinearLayout) findViewById(R.id.ll_level);
		frame_answer = (FrameLayout) findViewById(R.id.ll_answer);
		frame_back = (FrameLayout) findViewById(R.id.back_frame);
		bogo_iv = (ImageView) findViewById(R.id.iv_bogo);
		frame_back.setOnTouchListener(this);
		frame_answer.setOnTouchListener(this);
		pre_btn = (ImageView) findViewById(R.id.btn_pre);
		next_btn = (ImageView) findViewById(R.id.btn_next);
		level_tv = (TextView) findViewById(R.id.tv_level);
		level_tv.setText(currentLevel + "/10");

		if (sort.equals("英语")) {
			sortNum = 1;
			bogo_iv.setImageResource(R.mipmap.english_logo);
			questionStrs = getResources().getStringArray(
					R.array.english_questions);
			soundRes = new ArrayList<Integer>(myApplication.englishRaw);
		} else if (sort.equals("百科")) {
			sortNum = 2;
			bogo_iv.setImageResource(R.mipmap.baike_logo);
			questionStrs = getResources().getStringArray(
					R.array.baike_questions);
			soundRes = new ArrayList<Integer>(myApplication.baikeRaw);
		} else if (sort.equals("数学")) {
			sortNum = 3;
			bogo_iv.setImageResource(R.mipmap.mathematics_logo);
			questionStrs = getResources().getStringArray(R.array.math_questions);
			soundRes = new ArrayList<Integer>(myApplication.mathRaw);
		} else if (sort.equals("识字")) {
			sortNum = 4;
			bogo_iv.setImageResource(R.mipmap.shizi_logo);
			questionStrs = getResources().getStringArray(
					R.array.shizi_questions);
			soundRes = new ArrayList<Integer>(myApplication.shiziRaw);
		}
		// Shuffling must happen before addAnswerView, because addAnswerView reads
		// questionStrs[currentLevel - 1].
		randomSort();
		addAnswerView();
		pre_btn.setOnClickListener(this);
		next_btn.setOnClickListener(this);
		question_rl.setOnClickListener(this);
		frame_voice.setOnClickListener(this);
		// The drawable must be set here, before any tap, because handler message 4 stops it.
		drawable = (AnimationDrawable) voice_iv.getDrawable();
		animation_dismiss = AnimationUtils.loadAnimation(this,
				R.anim.anim_answerdismiss);
		animation_show = AnimationUtils.loadAnimation(this,
				R.anim.anim_answershow);

	}

	/**
	 * 按照题目次序乱序排列，题目声音同步调整
	 */
	private void randomSort() {
		// Draws a random index from the shrinking lists and removes it from both, so each question
		// keeps its own sound; soundRes needs at least as many entries as questionStrs.
		int len = questionStrs.length;
		List<Integer> tempRes = new ArrayList<Integer>(soundRes);
		List<Integer> resultRes = new ArrayList<Integer>();
		List<String> datastrs = new ArrayList<String>();
		for (int i = 0; i < len; i++) {
			datastrs.add(questionStrs[i]);
		}
		int j = 0;
		// For questions [A, B, C] and sounds [a, b, c], a first index of 1 gives questionStrs[0] =
		// B and resultRes [b], leaving [A, C] and [a, c].
		while (datastrs.size() > 0) {
			int index = (int) (Math.random() * datastrs.size());
			questionStrs[j] = datastrs.get(index);
			resultRes.add(tempRes.get(index));
			j++;
			datastrs.remove(index);
			tempRes.remove(index);
		}
		soundRes = new ArrayList<Integer>(resultRes);
	}

	/**
	 * Only one player exists at a time; each playsound call releases the previous one before
	 * creating the next.
	 */
	MediaPlayer mCurrentMediaPlayer;

	// 播放选中答案的音效，结束后判断对错
	private void playsound() {
		// Pauses the background music through MusicService so it does not mix with the selection
		// sound.
		Intent startservice = new Intent(QuestionActivity.this,
				MusicService.class);
		startservice.setAction("com.play.ACTION_PAUSE");
		startService(startservice);
		// Stops and releases the player from an earlier sound, so a new tap cuts it short.
		if (mCurrentMediaPlayer != null) {
			if (mCurrentMediaPlayer.isPlaying())
				mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.reset();
			mCurrentMediaPlayer.release();
		}
		mCurrentMediaPlayer = MediaPlayer.create(this, R.raw.big);
		mCurrentMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mCurrentMediaPlayer.start();
		mCurrentMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Completion of the selection sound is what starts judging; nothing else
						// posts message 5.
						mHandler.sendEmptyMessageDelayed(5, 200);
					}
				});
	}

	// 播放指定声音，问题或答题结果
	private void playsound(int resId) {
		// Same player handling as playsound(), but it plays the given resource, and its completion
		// only resets the speaker icon (message 4), never judges.
		Intent startservice = new Intent(QuestionActivity.this,
				MusicService.class);
		startservice.setAction("com.play.ACTION_PAUSE");
		startService(startservice);
		if (mCurrentMediaPlayer != null) {
			if (mCurrentMediaPlayer.isPlaying())
				mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.reset();
			mCurrentMediaPlayer.release();
		}
		mCurrentMediaPlayer = MediaPlayer.create(this, resId);
		mCurrentMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.start();
		}
		mCurrentMediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if (isQuestion) {
							mHandler.sendEmptyMessage(4);
						}
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Finishes explicitly so the slide-right exit transition can be set right after.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
	}

	/**
	 * 加载当前题目的三个答案
	 */
	private void addAnswerView() {
		// 先移除上一题的答案视图
		if (answer1_btn != null)
			frame_answer.removeView(answer1_btn);
		if (answer2_btn != null)
			frame_answer.removeView(answer2_btn);
		if (answer3_btn != null)
			frame_answer.removeView(answer3_btn);
		// Screen size in pixels; the row of three answers is centred in it.
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		int height = metric.heightPixels;
		// Fills res from the current level's string, for example "5,7,9,7", where the first three
		// numbers are candidate images and the fourth names the correct one.
		StringtoInt(questionStrs[currentLevel - 1]);
		// 对答案列表做乱序处理，防止正确答案位置不变
		List<Integer> temp = new ArrayList<Integer>();
		List<Integer> result = new ArrayList<Integer>();
		int j = 0;
		// For res [5, 7, 9, 7], the candidates [5, 7, 9] are drawn at random; if 7 is drawn second
		// (j = 1), correctAnswer becomes 2.
		for (int i = 0; i < res.size() - 1; i++) {
			temp.add(res.get(i));
		}
		while (temp.size() > 0) {
			int index = (int) (Math.random() * temp.size());
			result.add(temp.get(index));
			if (temp.get(index).equals(res.get(3))) {
				correctAnswer = j + 1;
			}
			j++;
			temp.remove(index);
		}
		res = new ArrayList<Integer>(result);

		// Size of the first answer image at full size; all three slots use this size divided by
		// ratio, and the full size marks the zoom target.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
				getResId(res.get(0)));
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		int smallwid = (int) (imageWidth / ratio);
		int smallhei = (int) (imageHeight / ratio);
		// If the screen is 1080 px wide, the image 480 px wide and dip2px(8) returns 24, each slot
		// is 200 px and leftmargin is (1080 - (600 + 48)) / 2 = 216.
		int leftmargin = (width - (smallwid * 3 + Utils.dip2px(this, space) * 2))
				/ 2;
		int topmargin = (height - smallhei) / 2 + Utils.dip2px(this, 20);
		points[0] = new Point(leftmargin, topmargin);
		addView(1, leftmargin, topmargin);
		points[1] = new Point(Utils.dip2px(this, space) + leftmargin + smallwid,
				topmargin);
		addView(2, Utils.dip2px(this, space) + leftmargin + smallwid, topmargin);
		points[2] = new Point(Utils.dip2px(this, space) * 2 + leftmargin + smallwid
				* 2, topmargin);
		addView(3, Utils.dip2px(this, space) * 2 + leftmargin + smallwid * 2,
				topmargin);
		// Top-left corner a full-size image would need to be centred on screen; lightAnswer moves
		// the chosen answer here.
		points[3] = new Point((width - imageWidth) / 2,
				(height - imageHeight) / 2);
	}

	/***
	 * 动态获取图片
	 * 
	 * @param number
	 */
	private int getResId(int number) {
		// Maps a number from a question string to the mipmap named "answer_" plus that number.
		ApplicationInfo appInfo = getApplicationInfo();
		int resID = getResources().getIdentifier("answer_" + number, "mipmap",
				appInfo.packageName);
		return resID;
	}

	/***
	 * 动态加载图片
	 * 
	 * @param view
	 * @param number
	 */
	private void setImageResource(ImageView view, int number) {
		ApplicationInfo appInfo = getApplicationInfo();
		int resID = getResources().getIdentifier("answer_" + number, "mipmap",
				appInfo.packageName);
		view.setImageResource(resID);
	}

	/**
	 * Replaces res with every comma-separated token as an Integer; a token that is not a number
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public void StringtoInt(String str) {
		StringTokenizer toKenizer = new StringTokenizer(str, ",");
		res = new ArrayList<Integer>();
		while (toKenizer.hasMoreElements()) {
			res.add(Integer.valueOf(toKenizer.nextToken()));
		}
	}

	/**
	 * 针对图片的位置和缩放比例
	 * 
	 * @param position
	 * @param x
	 * @param y
	 */
	private void addView(int position, int x, int y) {
		// Slot position is 1-based and picks res.get(position - 1) as the image.
		ImageView view = new ImageView(this);
		frame_answer.addView(view);
		setImageResource(view, res.get(position - 1));
		// Reading the layout params works only because the view was added to frame_answer first,
		// which gives it FrameLayout.LayoutParams.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();

		params.width = (int) (imageWidth / ratio);
		params.height = (int) (imageHeight / ratio);
		params.leftMargin = x;
		params.topMargin = y;
		view.setLayoutParams(params);
		// The fixed ids let onClick tell the three dynamically created answers apart.
		if (position == 1) {
			view.setId(R.id.btn_answer1);
			answer1_btn = view;
		} else if (position == 2) {
			view.setId(R.id.btn_answer2);
			answer2_btn = view;
		} else if (position == 3) {
			view.setId(R.id.btn_answer3);
			answer3_btn = view;
		}
		view.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Warns when the music stream is muted, since every question and answer sound plays on
		// that stream.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume == 0) {
			Toast.makeText(this, "当前多媒体音量为静音", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 发送播放问题的命令
	 */
	private void sendQuesCmd() {
		// Plays the current level's question sound; its completion posts message 4 to end the
		// speaker animation.
		isQuestion = true;
		playsound(soundRes.get(currentLevel - 1));
	}

	/**
	 * Picks a random sound from the application's right or error list; either list must be
	 * non-empty, or nextInt throws.
	 */
	private void answerIsCorrect(boolean correct) {
		Random random = new Random();
		if (correct) {
			int num = random.nextInt(myApplication.rightRaw.size());
			playsound(myApplication.rightRaw.get(num));
		} else {
			int num = random.nextInt(myApplication.errorRaw.size());
			playsound(myApplication.errorRaw.get(num));
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_answer1:
			// While isLight is set, a previous answer is still being judged, so taps on any answer
			// are ignored.
			if (!isLight) {
				isGetState = false;
				mHandler.sendEmptyMessage(4);
				selectAnswer = 1;
				lightAnswer(1);
				playsound();
			}
			break;
		case R.id.btn_answer2:
			if (!isLight) {
				isGetState = false;
				mHandler.sendEmptyMessage(4);
				selectAnswer = 2;
				lightAnswer(2);
				playsound();
			}
			break;
		case R.id.btn_answer3:
			if (!isLight) {
				isGetState = false;
				mHandler.sendEmptyMessage(4);
				selectAnswer = 3;
				lightAnswer(3);
				playsound();
			}
			break;
		case R.id.iv_back:
		case R.id.tv_back:
			isGetState = false;
			mHandler.sendEmptyMessage(4);
			finish();
			break;
		// Previous level wraps from 1 to 10; the next-level case wraps from 10 to 1.
		case R.id.btn_pre:
			if (isLight) // 答案判定完之前不换题
				break;
			isGetState = false;
			mHandler.sendEmptyMessage(4);
			if (currentLevel == 1)
				currentLevel = 10;
			else
				currentLevel--;

			level_tv.setText(currentLevel + "/10");
			// Gives correctAnswer a random value that addAnswerView overwrites when a candidate
			// matches the fourth number.
			correctAnswer = new Random().nextInt(3) + 1;
			addAnswerView();

			break;
		case R.id.btn_next:
			if (isLight) // 答案判定完之前不换题
				break;
			isGetState = false;
			mHandler.sendEmptyMessage(4);
			if (currentLevel == 10)
				currentLevel = 1;
			else
				currentLevel++;

			level_tv.setText(currentLevel + "/10");
			correctAnswer = new Random().nextInt(3) + 1;
			addAnswerView();

			break;
		case R.id.rl_question:
		case R.id.frame_toast:
			if (isLight) // 答案的音效放完才判定，其间不放题目
				break;
			// Swaps in the speaking animation and restarts it; drawable is reassigned so message 4
			// stops this new one.
			voice_iv.setImageResource(R.drawable.animation_speakquestion);
			drawable = (AnimationDrawable) voice_iv.getDrawable();
			voice_tv.setVisibility(View.INVISIBLE);
			drawable.start();

			sendQuesCmd();
			// isGetState lets message 0, posted 1 s later, act; isFirstGet is set here but read
			// nowhere in this class.
			isGetState = true;
			isFirstGet = true;
			mHandler.sendEmptyMessageDelayed(0, 1000);
			break;
		default:
			break;
		}

	}

	/**
	 * True from an answer tap until smallAnswer runs; gates answer taps, level changes, swipes and
	 * question replay.
	 */
	private boolean isLight = false;

	/**
	 * Enlarges the tapped answer by ratio and moves it to points[3], fading the other two answers,
	 * the question area and the level indicator; fill-after keeps that state until smallAnswer.
	 */
	private void lightAnswer(int answerIndex) {
		clearAnimation();
		isLight = true;
		Animation mScaleAnimation = new ScaleAnimation(1, ratio, 1, ratio,
				-1, 0.5f, -1, 0.5f);
		mScaleAnimation.setDuration(500);
		mScaleAnimation.setFillAfter(true);
		// Moves the slot's top-left corner to points[3]; for slot 2 at (440, y) and points[3] at
		// (300, 600), the shift is (-140, 600 - y).
		Animation mTranslateAnimation = new TranslateAnimation(0, points[3].x
				- points[answerIndex - 1].x, 0, points[3].y
				- points[answerIndex - 1].y);
		mTranslateAnimation.setDuration(500);
		AnimationSet mAnimationSet = new AnimationSet(false);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.setFillAfter(true);
		mAnimationSet.addAnimation(mTranslateAnimation);

		switch (answerIndex) {
		case 1:
			answer1_btn.startAnimation(mAnimationSet);
			answer2_btn.startAnimation(animation_dismiss);
			answer3_btn.startAnimation(animation_dismiss);
			break;
		case 2:
			answer2_btn.startAnimation(mAnimationSet);
			answer1_btn.startAnimation(animation_dismiss);
			answer3_btn.startAnimation(animation_dismiss);
			break;
		case 3:
			answer3_btn.startAnimation(mAnimationSet);
			answer2_btn.startAnimation(animation_dismiss);
			answer1_btn.startAnimation(animation_dismiss);
			break;
		default:
			break;

		}
		question_rl.startAnimation(animation_dismiss);
		level_ll.startAnimation(animation_dismiss);

		mAnimationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

		});
	}

	/**
	 * Drops any fill-after state first, so a new animation always starts from the views' laid-out
	 * positions.
	 */
	private void clearAnimation() {
		answer1_btn.clearAnimation();
		answer2_btn.clearAnimation();
		answer3_btn.clearAnimation();
		question_rl.clearAnimation();
		level_ll.clearAnimation();
	}

	/**
	 * Runs 2 s after the right/wrong sound starts; the identity scale and translate put the chosen
	 * answer back in its slot while the others fade back in.
	 */
	private void smallAnswer(int answerIndex) {
		clearAnimation();
		Animation mScaleAnimation = new ScaleAnimation(1f, 1f, 1f, 1f,
				-1, 0.5f, -1, 0.5f);
		mScaleAnimation.setDuration(500);
		mScaleAnimation.setFillAfter(true);
		Animation mTranslateAnimation = new TranslateAnimation(0, 0, 0, 0);
		mTranslateAnimation.setDuration(500);
		AnimationSet mAnimationSet = new AnimationSet(false);
		mAnimationSet.addAnimation(mScaleAnimation);
		mAnimationSet.setFillAfter(true);
		mAnimationSet.addAnimation(mTranslateAnimation);
		switch (answerIndex) {
		case 1:
			answer1_btn.startAnimation(mAnimationSet);
			answer2_btn.startAnimation(animation_show);
			answer3_btn.startAnimation(animation_show);
			break;
		case 2:
			answer2_btn.startAnimation(mAnimationSet);
			answer1_btn.startAnimation(animation_show);
			answer3_btn.startAnimation(animation_show);
			break;
		case 3:
			answer3_btn.startAnimation(mAnimationSet);
			answer2_btn.startAnimation(animation_show);
			answer1_btn.startAnimation(animation_show);
			break;
		default:
			break;

		}
		question_rl.startAnimation(animation_show);
		level_ll.startAnimation(animation_show);

		// Clearing the flag here re-enables answer taps, level changes and question replay.
		isLight = false;
	}

	/**
	 * Set when a question starts and cleared by every answer or level action; message 0 checks it.
	 */
	private boolean isGetState = false;
	private boolean isFirstGet = true;
	private AnimationDrawable drawable;

	private void getShowmeState() {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes pending messages 0, 1, 4 and 5 so none of them touches views or the released
		// player after destruction.
		mHandler.removeCallbacksAndMessages(null);
		if (mCurrentMediaPlayer != null) {
			if (mCurrentMediaPlayer.isPlaying())
				mCurrentMediaPlayer.stop();
			mCurrentMediaPlayer.release();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: // 当触屏开始时刻
			// The down event returns true through the final return, which keeps the matching
			// ACTION_UP coming to this listener.
			x1 = (int) event.getRawX();
			y1 = (int) event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			x2 = (int) event.getRawX();
			y2 = (int) event.getRawY();
			// For a down at (100, 500) and an up at (30, 520), |dx| = 70 beats |dy| = 20 and
			// exceeds 10, and dx < 0, so it goes to the next level.
			if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
				if (Math.abs(x2 - x1) > 10 && !isLight) { // 答案判定完之前不换题
					if (x2 - x1 > 0) // 向右滑动：上一题
					{
						isGetState = false;
						mHandler.sendEmptyMessage(4);
						if (currentLevel == 1)
							currentLevel = 10;
						else
							currentLevel--;

						level_tv.setText(currentLevel + "/10");
						correctAnswer = new Random().nextInt(3) + 1;
						addAnswerView();
					} else // 向左滑动：下一题
					{
						isGetState = false;
						mHandler.sendEmptyMessage(4);
						if (currentLevel == 10)
							currentLevel = 1;
						else
							currentLevel++;

						level_tv.setText(currentLevel + "/10");
						correctAnswer = new Random().nextInt(3) + 1;
						addAnswerView();
					}
				}
				break;
			}
			// 非水平滑动时不消费事件
		default:
			return false;
		}
		return true;
	}

	/**
	 * Handles the back icon and text: it tints them while pressed and finishes only when the press
	 * is no longer than MyApplication.SHORT_CLICK; returning true consumes every event.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				case R.id.iv_back:
				case R.id.tv_back:
					// The int cast keeps only the low 32 bits, but the int subtraction at release
					// still gives the true elapsed milliseconds for any press shorter than about
					// 24 days.
					clickTime = (int) System.currentTimeMillis();
					back_iv.setImageResource(R.mipmap.left_return_press);
					back_tv.setTextColor(getResources().getColor(
							R.color.pressed_color));
					break;

				}
				break;
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
				case R.id.iv_back:
				case R.id.tv_back:
					int currTime = (int) System.currentTimeMillis();
					back_iv.setImageResource(R.mipmap.left_return_normal);
					back_tv.setTextColor(getResources().getColor(
							R.color.context_color));
					// A longer press only restores the normal colours, so the screen stays open.
					if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
						finish();
						overridePendingTransition(R.anim.hold_on,
								R.anim.slide_right);
					}
					break;

				}
				break;
			default:
				break;
			}
			return true;
		}
	};
	/**
	 * Truncated press-start time written on ACTION_DOWN; -1 until the first press.
	 */
	private int clickTime = -1;
}
