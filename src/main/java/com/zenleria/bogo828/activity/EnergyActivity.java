/*
 * Runs a food-sorting game. Twenty food images are laid out as a 4-by-5 grid of absolutely
 * positioned views in the root FrameLayout, and the player taps or drags four of them into four
 * slot layouts. Each touch swaps the food for a fresh copy, moves it, and updates three pieces of
 * shared state: the slot flags, markView (which food is in which slot) and pointsState (which grid
 * cells are taken). When all four slots are filled, the unchosen foods are removed and the chosen
 * foods are scored by how many food categories they cover. The score drives a timed star animation
 * and a voice clip, and the return button rebuilds the grid for another round.
 */
package com.zenleria.bogo828.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.service.MusicService;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Serves as the click listener for the return and top-left buttons and as the touch listener for
 * every food view created in addView and getTempview.
 */
public class EnergyActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private byte[] buf;
    private RelativeLayout id_ll_battery;

    private ImageView id_iv_return;
    /**
     * One flag per slot, id_ll_1 to id_ll_4. True means the slot holds a food whose foodIndex is
     * stored at the same position in markView. A round is complete only when all four flags are
     * true.
     */
    private boolean battery1 = false, battery2 = false, battery3 = false, battery4 = false;
    private ImageView id_iv_s1, id_iv_s2, id_iv_s3, id_iv_s4, id_iv_s5;
    private RelativeLayout id_rl_stars;
    private LinearLayout id_ll_1;
    private LinearLayout id_ll_2;
    private LinearLayout id_ll_3;
    private LinearLayout id_ll_4;
    private TextView id_tv_center, back_tv;
    private ImageView back_iv;
    private ImageView topleft_iv;

    /**
     * Drawable resource ids, indexed by foodIndex, so drawable.get(foodIndex) is the image of that
     * food. They are filled in initView from energy_pic_1 through energy_pic_20.
     */
    private List<Integer> drawable = new ArrayList<Integer>();
    private List<Integer> index = new ArrayList<Integer>();
    private List<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
    private int temp = 0;
    private List<String> tempList = new ArrayList<String>();
    private AudioManager audioManager;
    /**
     * Counts consecutive three-star and five-star results so the sound methods can pick a
     * different clip for the second and third repeat. Any other result resets the count.
     */
    private int threeStarCount = 0;
    private int fiveStarCount = 0;
    /**
     * Time of the last press on the back button, truncated to int. Subtracting two truncated
     * values still gives the right gap for short presses, because the subtraction wraps the same
     * way the truncation does.
     */
    private int clickTime = -1;

    /**
     * Handles both the back arrow and its label. A press shows the pressed image and colour, and a
     * release restores them. The screen closes only if the release comes within
     * MyApplication.SHORT_CLICK milliseconds of the press, so a long hold just resets the look.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            clickTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.tab_pressed);
                            back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            int currTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.feed_return);
                            back_tv.setTextColor(getResources().getColor(R.color.feed_return_red));
                            if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
                                finish();
                                overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            // Returning true for every action keeps the view receiving the MOVE and UP events
            // after DOWN, which is what lets the UP branch compare against clickTime.
            return true;
        }
    };

    /**
     * The four fade animations are loaded here but are not started by any code in this class.
     */
    private Animation animation, animation1, animation2, animation3;
    /**
     * Star animation state. count is the number of stars to light on the next step, starLevel is
     * the final number, and interval is the milliseconds between steps, as set by starAnim.
     */
    private int count = 0;
    private int starLevel = 0;
    private int interval = 0;
    /**
     * Message 2 advances the star animation by one step and posts itself again until count passes
     * starLevel. For starLevel 3 the steps light 1, 2 and 3 stars, and then a fourth message
     * arrives with count 4 and stops.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    if (count <= starLevel) {
                        lightStar(count);
                        count++;
                        handler.sendEmptyMessageDelayed(2, interval);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_energy);
        initView();
    }

    private ImageView tempView;
    private Animation rotateAnimation;

    /**
     * Binds all views and listeners and builds the lookup of twenty food drawables. The list must
     * be filled before initPoints, which creates the food views.
     */
    private void initView() {
        rootLayout = (FrameLayout) findViewById(R.id.root_frame);
        topleft_iv = (ImageView) findViewById(R.id.iv_left);
        topleft_iv.setVisibility(View.VISIBLE);
        topleft_iv.setOnClickListener(this);
        id_tv_center = (TextView) findViewById(R.id.tv_center);
        id_tv_center.setText("爱心喂养");
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv.setText(R.string.text_return_main);
        back_tv.setOnTouchListener(touchListener);
        back_iv.setOnTouchListener(touchListener);
        id_rl_stars = (RelativeLayout) findViewById(R.id.id_rl_stars);
        id_ll_1 = (LinearLayout) findViewById(R.id.id_ll_1);
        id_ll_2 = (LinearLayout) findViewById(R.id.id_ll_2);
        id_ll_3 = (LinearLayout) findViewById(R.id.id_ll_3);
        id_ll_4 = (LinearLayout) findViewById(R.id.id_ll_4);
        id_ll_battery = (RelativeLayout) findViewById(R.id.id_ll_battery);
        id_iv_s1 = (ImageView) findViewById(R.id.id_iv_s1);
        id_iv_s2 = (ImageView) findViewById(R.id.id_iv_s2);
        id_iv_s3 = (ImageView) findViewById(R.id.id_iv_s3);
        id_iv_s4 = (ImageView) findViewById(R.id.id_iv_s4);
        id_iv_s5 = (ImageView) findViewById(R.id.id_iv_s5);
        id_iv_return = (ImageView) findViewById(R.id.id_iv_return);
        id_iv_return.setOnClickListener(this);
        id_ll_1.setOnClickListener(this);
        id_ll_2.setOnClickListener(this);
        id_ll_3.setOnClickListener(this);
        id_ll_4.setOnClickListener(this);

        // Looks up each drawable by its name, energy_pic_1 to energy_pic_20. If a name is not
        // found, getIdentifier returns 0 and setImageResource later shows nothing for that food.
        for (int i = 0; i < 20; i++) {
            ApplicationInfo appInfo = this.getApplicationInfo();
            int resID = getResources().getIdentifier("energy_pic_" + (i + 1), "mipmap", appInfo.packageName);
            drawable.add(resID);
            index.add(i);
        }

        bigAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_big);
        // Forces a 100 ms duration onto the enlarge animation that plays when a food is picked up,
        // whatever the XML sets.
        bigAnimation.setDuration(100);
        animation = AnimationUtils.loadAnimation(this, R.anim.anim_alpha2);
        animation1 = AnimationUtils.loadAnimation(this, R.anim.anim_alpha2);
        animation2 = AnimationUtils.loadAnimation(this, R.anim.anim_alpha2);
        animation3 = AnimationUtils.loadAnimation(this, R.anim.anim_alpha2);

        // getshufflist must run before initPoints, because initPoints shuffles shufflelist and
        // addView reads from it.
        getshufflist();
        initPoints();
    }


    private MediaPlayer mCurrentMediaPlayer;

    /**
     * Plays one raw clip at a time. It first sends a pause action to MusicService so the
     * background music does not overlap, then stops and releases any earlier player before
     * creating a new one.
     */
    private void playsound(int resId) {
        Intent startservice = new Intent(this, MusicService.class);
        startservice.setAction("com.play.ACTION_PAUSE");
        startService(startservice);

        // Releasing the old player before creating a new one keeps at most one MediaPlayer alive.
        // Rapid taps therefore cut the previous clip off instead of layering clips.
        if (mCurrentMediaPlayer != null) {
            mCurrentMediaPlayer.stop();
            mCurrentMediaPlayer.reset();
            mCurrentMediaPlayer.release();
        }

        mCurrentMediaPlayer = MediaPlayer.create(this, resId);

        mCurrentMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mCurrentMediaPlayer.start();
        mCurrentMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
    }

    /**
     * Picks the three-star clip from the streak. The first and fourth-or-later in a row use a
     * random entry of myApplication.threeRaw, and the second and third use fixed clips. For
     * example, three, three, three, three plays random, three_two, three_three, random.
     * Random.nextInt throws if the list is empty.
     */
    private void sendThreeStarCmd() {

        fiveStarCount = 0;
        threeStarCount++;

        switch (threeStarCount) {
            case 1:
                playsound(myApplication.threeRaw.get(new Random().nextInt(myApplication.threeRaw.size())));
                break;

            case 2:
                playsound(R.raw.three_two);
                break;

            case 3:
                playsound(R.raw.three_three);
                break;

            default:
                playsound(myApplication.threeRaw.get(new Random().nextInt(myApplication.threeRaw.size())));
                break;
        }
    }

    /**
     * A four-star result breaks both streaks and always plays a random entry of
     * myApplication.fourRaw.
     */
    private void sendFourStarCmd() {

        threeStarCount = 0;
        fiveStarCount = 0;

        playsound(myApplication.fourRaw.get(new Random().nextInt(myApplication.fourRaw.size())));
    }

    /**
     * Mirrors sendThreeStarCmd for five stars. The second and third five-star results in a row
     * play five_two and five_three, and the rest play a random entry of fiveRaw.
     */
    private void sendFiveStarCmd() {
        threeStarCount = 0;
        fiveStarCount++;

        switch (fiveStarCount) {
            case 1:
                playsound(myApplication.fiveRaw.get(new Random().nextInt(myApplication.fiveRaw.size())));
                break;

            case 2:
                playsound(R.raw.five_two);
                break;

            case 3:
                playsound(R.raw.five_three);
                break;

            default:
                playsound(myApplication.fiveRaw.get(new Random().nextInt(myApplication.fiveRaw.size())));
                break;
        }
    }

    /**
     * Spreads the lighting of i stars over about 3000 ms. For i = 4, interval is 750, so stars 1
     * to 4 light at 750, 1500, 2250 and 3000 ms. Callers pass 3, 4 or 5, so the division by i
     * never sees zero.
     */
    private void starAnim(int i) {
        count = 0;
        interval = (int) (3000.0 / i);
        starLevel = i;
        // Step 0 clears all stars at once, so a previous result is wiped before the new count
        // starts. count is then set to 1 for the first delayed message.
        lightStar(0);
        count = 1;
        handler.sendEmptyMessageDelayed(2, interval);
    }

    /**
     * Sets all five stars to plain and then highlights the first i. Any i outside 1 to 5,
     * including 0, leaves them all plain.
     */
    private void lightStar(int i) {

        id_iv_s1.setImageResource(R.mipmap.energy_pic_star);
        id_iv_s2.setImageResource(R.mipmap.energy_pic_star);
        id_iv_s3.setImageResource(R.mipmap.energy_pic_star);
        id_iv_s4.setImageResource(R.mipmap.energy_pic_star);
        id_iv_s5.setImageResource(R.mipmap.energy_pic_star);
        switch (i) {
            case 1:
                id_iv_s1.setImageResource(R.mipmap.energy_pic_star_highlight);
                break;

            case 2:
                id_iv_s1.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s2.setImageResource(R.mipmap.energy_pic_star_highlight);
                break;
            case 3:
                id_iv_s1.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s2.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s3.setImageResource(R.mipmap.energy_pic_star_highlight);
                break;
            case 4:
                id_iv_s1.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s2.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s3.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s4.setImageResource(R.mipmap.energy_pic_star_highlight);
                break;
            case 5:
                id_iv_s1.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s2.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s3.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s4.setImageResource(R.mipmap.energy_pic_star_highlight);
                id_iv_s5.setImageResource(R.mipmap.energy_pic_star_highlight);
                break;
        }
    }

    /**
     * Makes the view visible and spins it with a linear rotation loaded fresh on every call. No
     * code in this class calls it.
     */
    private void showRoundAnimation(View view) {
        view.setVisibility(View.VISIBLE);
        rotateAnimation = AnimationUtils.loadAnimation(EnergyActivity.this, R.anim.rotate_anim);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotateAnimation);
    }

    /**
     * Returns a new array with a's bytes followed by b's. For lengths 3 and 2 the result has
     * length 5, with b starting at index 3. A null argument throws NullPointerException.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Attached as the tag of each food view. pointIndex is the grid cell (0 to 19) the view is
     * tied to, and foodIndex (0 to 19) picks its drawable and its category. Each foodIndex appears
     * once per round, because shufflelist is a permutation of 0 to 19, so foodIndex identifies a
     * food.
     */
    class ViewTag {
        public int pointIndex;
        public int foodIndex;

        public ViewTag(int pointIndex, int foodIndex) {
            this.pointIndex = pointIndex;
            this.foodIndex = foodIndex;
        }
    }

    private FrameLayout rootLayout;
    /**
     * Grid cell positions as root-layout margins. Cell k is column k % 4 and row k / 4.
     * pointsState[k] is true while cell k is occupied and false once its food has left.
     */
    private Point[] points;
    private boolean[] pointsState;

    /**
     * Places the 20 food views in a 4-column, 5-row grid with a fresh shuffle of which food goes
     * in which cell. The view list and the occupancy arrays are rebuilt on every call, so each
     * round starts with all cells marked occupied.
     */
    private void initPoints() {
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels; // 屏幕宽度（像素）
        int heightPixels = metric.heightPixels;
        // The cell size comes from the decoded energy_pic_1 bitmap, so every food image is treated
        // as having that size when gaps and slot centres are worked out.
        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.energy_pic_1);
        imageWidth = bitmap.getWidth();
        imageHeight = bitmap.getHeight();
        // The leftover width is split into five equal gaps, one at each edge and one between each
        // pair of columns. For a 1080 px screen and a 180 px image: (1080 - 720) / 5 = 72, so
        // columns start at x = 72, 324, 576 and 828.
        int widthspace = (width - imageWidth * 4) / 5;
        int heightspace = Utils.dip2px(EnergyActivity.this, 10);
        points = new Point[20];
        pointsState = new boolean[20];
        // Reshuffling here is what gives each new round a different arrangement, because addView
        // assigns food shufflelist[k] to cell k.
        Collections.shuffle(shufflelist);
        Log.e("newenergy", "battery_bottom: " + id_ll_battery.getBottom());
        imageViews = new ArrayList<ImageView>();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 5; j++) {
                Point point = new Point();
                point.x = ((i + 1) * widthspace + i * imageWidth);
                // Rows start at the value that Utils.dip2px gives for 265. Each further row adds
                // the results for 10 and 50, so row j sits j times that sum lower.
                point.y = (Utils.dip2px(this, 265) + j * heightspace + j * Utils.dip2px(this, 50));
                // Cells are numbered row-major. Column i = 2 in row j = 1 is cell 1 * 4 + 2 = 6,
                // and the same number goes into points, pointsState and the view's ViewTag.
                points[j * 4 + i] = point;
                pointsState[j * 4 + i] = true;
                addView(j * 4 + i, point.x, point.y);
            }
        }
    }

    /**
     * Fills shufflelist with 0 to 19 once. Later rounds only reshuffle it, so it stays a
     * permutation with no repeats.
     */
    private void getshufflist() {
        for (int i = 0; i < 20; i++) {
            shufflelist.add(i);
        }
    }

    /**
     * Converts pixels to density-independent units, rounded to the nearest whole number. 301 px at
     * density 2.0 gives 150.5 + 0.5 = 151.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private Bitmap bitmap;
    /**
     * Starting values only. initPoints overwrites both with the decoded bitmap's size before any
     * view is placed.
     */
    private int imageWidth = 96;
    private int imageHeight = 100;
    private List<ImageView> imageViews;
    private Animation bigAnimation;
    private List<Integer> shufflelist = new ArrayList<Integer>();

    /**
     * Creates the food view for cell i, shows food shufflelist[i] in it, places it by margins at
     * (x, y) and records it in imageViews at position i.
     */
    private void addView(int i, int x, int y) {
        ImageView view = new ImageView(this);
        // The view is added to the FrameLayout before its layout params are read. Adding it gives
        // it default FrameLayout params, so the cast and the margin writes have an object to work
        // on.
        rootLayout.addView(view);
        view.setImageResource(drawable.get(shufflelist.get(i)));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        params.leftMargin = x;
        params.topMargin = y;
        view.setLayoutParams(params);
        view.setTag(new ViewTag(i, shufflelist.get(i)));
        view.setOnTouchListener(this);
        imageViews.add(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Warns with a toast if the music stream is at zero volume, since all feedback in this
        // screen is played on that stream.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0) {
            Toast.makeText(this, "当前多媒体音量为静音", Toast.LENGTH_SHORT).show();
        }
        Collections.shuffle(tempList);
        // Reads a stored flag through SPUtils, defaulting to true. On the first visit it stores
        // false and shows the connection-steps popup after 500 ms, so the popup appears once
        // unless the flag is cleared.
        boolean isFirst = (boolean) SPUtils.get(this, "enter_energy", true);
        if (isFirst) {
            SPUtils.put(this, "enter_energy", false);
            mHandler.sendEmptyMessageDelayed(2, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Separate from the star handler. Its message 2 opens the popup, and onDestroy removes any
     * pending one so the popup is not shown on a closed activity.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 2:
                    showLinkPop();
                    break;
            }
        }
    };

    private PopupWindow mPopupWindow;

    /**
     * Builds a new full-screen popup with the connection title and steps each time and keeps it in
     * mPopupWindow. It is focusable and ignores outside touches, so only its close button
     * dismisses it.
     */
    private void showLinkPop() {
        View contentView = getLayoutInflater().inflate(R.layout.pop_link_steps, null);
        ImageView close_btn = (ImageView) contentView.findViewById(R.id.btn_pop_close);
        ImageView popback = (ImageView) contentView.findViewById(R.id.iv_popback);
        TextView pop_title = (TextView) contentView.findViewById(R.id.tv_pop_title);
        TextView pop_msg = (TextView) contentView.findViewById(R.id.tv_pop_msg);
        popback.setImageResource(R.mipmap.remote__remind_n);
        pop_title.setText(R.string.text_bluetooth_link_title);
        pop_msg.setText(R.string.text_bluetooth_link_steps);
        mPopupWindow = new PopupWindow(contentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);
        // topleft_iv is used only to reach the activity window's token. Gravity.CENTER with zero
        // offsets fills the screen because the popup is MATCH_PARENT.
        mPopupWindow.showAtLocation(topleft_iv, Gravity.CENTER, 0, 0);
        mPopupWindow.update();
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        // The return button ends a scored round. It hides the stars, removes the four chosen food
        // views, clears all slot flags, re-enables the slots and calls initPoints to lay out a
        // freshly shuffled grid.
        switch (v.getId()) {
            case R.id.id_iv_return:
                id_rl_stars.setVisibility(View.GONE);
                // Matches views by foodIndex against markView to find the ones sitting in the
                // slots. removePoints has already taken the other views out of the layout.
                for (int i = 0; i < imageViews.size(); i++) {
                    if ((imageViews.get(i) != null
                            && ((ViewTag) imageViews.get(i).getTag()).foodIndex == markView[0])
                            || ((ViewTag) imageViews.get(i).getTag()).foodIndex == markView[1]
                            || ((ViewTag) imageViews.get(i).getTag()).foodIndex == markView[2]
                            || ((ViewTag) imageViews.get(i).getTag()).foodIndex == markView[3]) {
                        rootLayout.removeView(imageViews.get(i));
                    }
                }
                battery1 = false;
                battery2 = false;
                battery3 = false;
                battery4 = false;
                id_ll_1.setEnabled(true);
                id_ll_2.setEnabled(true);
                id_ll_3.setEnabled(true);
                id_ll_4.setEnabled(true);
                initPoints();
                break;
            case R.id.iv_left:
                showLinkPop();
                break;
        }
    }

    /**
     * Enables or disables all four slot layouts together. No code in this class calls it.
     */
    private void canClick(boolean isCan) {
        if (isCan) {
            id_ll_1.setEnabled(true);
            id_ll_2.setEnabled(true);
            id_ll_3.setEnabled(true);
            id_ll_4.setEnabled(true);
        } else {
            id_ll_1.setEnabled(false);
            id_ll_2.setEnabled(false);
            id_ll_3.setEnabled(false);
            id_ll_4.setEnabled(false);
        }
    }

    /**
     * Draws from 0 to range - 1 until the result differs from pre. It only ends if such a value
     * exists, so range must be above 1 whenever pre is in that span. nextInt throws if range is 0
     * or less.
     */
    private int getRandom(int pre, int range) {
        Random random = new Random();
        int randNum = random.nextInt(range);
        while (randNum == pre) {
            randNum = random.nextInt(range);
        }
        return randNum;
    }

    /**
     * Moves a view inside the root FrameLayout by rewriting its left and top margins and
     * re-applying the params, which triggers a new layout.
     */
    private void resetLocation(View v, int x, int y) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v
                .getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        v.setLayoutParams(params);
    }

    /**
     * Returns the view's top-left corner in screen coordinates. These are compared with the raw
     * touch coordinates when testing drops on the slots.
     */
    private int[] getLocation(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location;
    }

    /**
     * Returns the lowest cell number whose pointsState is false, or -1 if every cell is occupied.
     */
    private int getPointEmptyIndex() {
        for (int i = 0; i < points.length; i++) {
            if (!pointsState[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replaces the touched food view with a new copy added last to the FrameLayout. Children added
     * later draw on top, so the dragged food passes over the others. The copy gets the same tag
     * and touch listener, and the original is removed from both the list and the layout.
     */
    private void getTempview(View v) {
        tempView = new ImageView(this);
        rootLayout.addView(tempView);
        tempView.setImageResource(drawable.get(((ViewTag) v.getTag()).foodIndex));
        // The copy takes the original's layout params object, so it starts exactly where the
        // original was before any move.
        tempView.setLayoutParams(v.getLayoutParams());
        tempView.setTag(v.getTag());
        tempView.setOnTouchListener(this);
        imageViews.remove(v);
        // Inserting the copy at its pointIndex keeps it near the list position of its cell. The
        // original was removed first, so the list has room for any index up to its size.
        imageViews.add(((ViewTag) v.getTag()).pointIndex, tempView);
        v.setVisibility(View.INVISIBLE);
        rootLayout.removeView(v);
    }

    /**
     * selectPoint holds the position of the food when it was picked up, used to snap it back or to
     * remember it in markPoint. startX/startY and endX/endY are view-local touch points used to
     * tell a tap from a drag.
     */
    private Point selectPoint = new Point();
    private int startX = -1, startY = -1;
    private int endX = -1, endY = -1;

    /**
     * Drives the game. DOWN picks up a food, MOVE drags it, and UP either toggles it between grid
     * and slot (tap) or resolves the drop target (drag). After every UP, all four slots are
     * checked, and a full set triggers scoring.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Plays the pick-up sound before anything moves. Through playsound, this also
                // pauses the background music service.
                playsound(R.raw.sound_tantiao);
                startX = (int) event.getX();
                startY = (int) event.getY();
                // Records the food's current position before getTempview replaces the view, since
                // the copy shares the same params that the drag will then change.
                selectPoint.x = (int) v.getX();
                selectPoint.y = (int) v.getY();
                getTempview(v);
                tempView.startAnimation(bigAnimation);
                break;
            case MotionEvent.ACTION_MOVE:
                // The MOVE events drag tempView, the copy made on DOWN, not v.
                moveViewWithFinger(tempView, event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                tempView.clearAnimation();
                endX = (int) event.getX();
                endY = (int) event.getY();
                ViewTag viewTag = (ViewTag) tempView.getTag();
                Point p = points[viewTag.pointIndex];
                // A move under 5 px on both axes counts as a tap. For example, a 3 px by 4 px move
                // is a tap, and a 6 px by 0 px move is a drag.
                if (Math.abs(endX - startX) < 5 && Math.abs(endY - startY) < 5) {// 单击
                    // Tapping a food that is already in a slot sends it back to the grid and frees
                    // that slot. The slot is found by a set flag whose markView entry equals this
                    // food's foodIndex.
                    if (battery1 && ((ViewTag) tempView.getTag()).foodIndex == markView[0]) {
                        displayOnEmpty(tempView, viewTag, p);
                        battery1 = false;
                    } else if (battery2 && ((ViewTag) tempView.getTag()).foodIndex == markView[1]) {
                        displayOnEmpty(tempView, viewTag, p);
                        battery2 = false;
                    } else if (battery3 && ((ViewTag) tempView.getTag()).foodIndex == markView[2]) {
                        displayOnEmpty(tempView, viewTag, p);
                        battery3 = false;
                    } else if (battery4 && ((ViewTag) tempView.getTag()).foodIndex == markView[3]) {
                        displayOnEmpty(tempView, viewTag, p);
                        battery4 = false;
                    } else {
                        // Otherwise the tapped grid food goes to the first empty slot, checked in
                        // order 1 to 4. If all four are full, no branch runs and the food stays
                        // where it was picked up.
                        int[] location1 = getLocation(id_ll_1);
                        int[] location2 = getLocation(id_ll_2);
                        int[] location3 = getLocation(id_ll_3);
                        int[] location4 = getLocation(id_ll_4);

                        // Filling a slot marks the food's grid cell as free, so another food can
                        // be dropped there. The food's tag still names the old cell, which
                        // displayOnEmpty uses if the food comes back.
                        if (!battery1) {
                            markPoint[0] = new Point(selectPoint);
                            markView[0] = viewTag.foodIndex;
                            battery1 = true;
                            pointsState[viewTag.pointIndex] = false;
                            // Centres the food in the slot using the bitmap size. For a slot at x
                            // = 100 that is 300 px wide with a 180 px image, x = 100 + (300 - 180)
                            // / 2 = 160. The vertical centre also uses the width.
                            resetLocation(tempView, location1[0] + (id_ll_1.getWidth() - imageWidth) / 2,
                                    location1[1] + (id_ll_1.getHeight() - imageWidth) / 2);
                        } else if (!battery2) {
                            markPoint[1] = new Point(selectPoint);
                            markView[1] = viewTag.foodIndex;
                            battery2 = true;
                            pointsState[viewTag.pointIndex] = false;
                            resetLocation(tempView, location2[0] + (id_ll_2.getWidth() - imageWidth) / 2,
                                    location2[1] + (id_ll_2.getHeight() - imageWidth) / 2);
                        } else if (!battery3) {
                            markPoint[2] = new Point(selectPoint);
                            markView[2] = viewTag.foodIndex;
                            battery3 = true;
                            pointsState[viewTag.pointIndex] = false;
                            resetLocation(tempView, location3[0] + (id_ll_3.getWidth() - imageWidth) / 2,
                                    location3[1] + (id_ll_3.getHeight() - imageWidth) / 2);
                        } else if (!battery4) {
                            markPoint[3] = new Point(selectPoint);
                            markView[3] = viewTag.foodIndex;
                            battery4 = true;
                            pointsState[viewTag.pointIndex] = false;
                            resetLocation(tempView, location4[0] + (id_ll_4.getWidth() - imageWidth) / 2,
                                    location4[1] + (id_ll_4.getHeight() - imageWidth) / 2);
                        }
                    }
                } else {
                    // For a drag, the release point in raw screen coordinates is tested first
                    // against each empty slot, then against the free grid cells.
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    int[] location1 = getLocation(id_ll_1);
                    int[] location2 = getLocation(id_ll_2);
                    int[] location3 = getLocation(id_ll_3);
                    int[] location4 = getLocation(id_ll_4);
                    // A drop counts for slot 1 only if that slot is empty and the release point is
                    // strictly inside its on-screen box. Filled slots are skipped, so a food
                    // cannot be swapped into an occupied slot by dragging.
                    if (!battery1 && location1[0] < x && x < location1[0] + id_ll_1.getWidth()
                            && y > location1[1] && y < location1[1] + id_ll_1.getHeight()) {
                        // Clears the source of the move. If the food came from another slot, that
                        // slot's flag is cleared. If it came from the grid, its old cell is marked
                        // free.
                        if (battery1 && ((ViewTag) tempView.getTag()).foodIndex == markView[0]) {
                            battery1 = false;
                        } else if (battery2 && ((ViewTag) tempView.getTag()).foodIndex == markView[1]) {
                            battery2 = false;
                        } else if (battery3 && ((ViewTag) tempView.getTag()).foodIndex == markView[2]) {
                            battery3 = false;
                        } else if (battery4 && ((ViewTag) tempView.getTag()).foodIndex == markView[3]) {
                            battery4 = false;
                        } else {
                            pointsState[viewTag.pointIndex] = false;
                        }
                        markPoint[0] = new Point(selectPoint);
                        markView[0] = viewTag.foodIndex;
                        battery1 = true;
                        // Drag drops centre using the copy's measured width rather than the bitmap
                        // width used by the tap path.
                        resetLocation(tempView, location1[0] + (id_ll_1.getWidth() - tempView.getWidth()) / 2,
                                location1[1] + (id_ll_1.getHeight() - tempView.getWidth()) / 2);
                        // The drop sound plays only for slot 1. The other slot branches are
                        // silent.
                        Utils.playSound(this, R.raw.sound_jinshi);
                        Log.e("newnergy ", "event: x: " + x + " , event: " + y);
                        Log.e("newenergy ", "btn1: x: " + id_ll_1.getX() + " , y: " + id_ll_1.getY() + "/nbtn1.width: " + id_ll_1.getWidth() + "btn1.height: " + id_ll_1.getHeight());
                    } else if (!battery2
                            && location2[0] < x && x < location2[0] + id_ll_2.getWidth()
                            && y > location2[1] && y < location2[1] + id_ll_2.getHeight()) {
                        if (battery1 && ((ViewTag) tempView.getTag()).foodIndex == markView[0]) {
                            battery1 = false;
                        } else if (battery2 && ((ViewTag) tempView.getTag()).foodIndex == markView[1]) {
                            battery2 = false;
                        } else if (battery3 && ((ViewTag) tempView.getTag()).foodIndex == markView[2]) {
                            battery3 = false;
                        } else if (battery4 && ((ViewTag) tempView.getTag()).foodIndex == markView[3]) {
                            battery4 = false;
                        } else {
                            pointsState[viewTag.pointIndex] = false;
                        }
                        markPoint[1] = new Point(selectPoint);
                        markView[1] = viewTag.foodIndex;
                        battery2 = true;
                        resetLocation(tempView, location2[0] + (id_ll_2.getWidth() - tempView.getWidth()) / 2,
                                location2[1] + (id_ll_2.getHeight() - tempView.getWidth()) / 2);
                    } else if (!battery3
                            && location3[0] < x && x < location3[0] + id_ll_3.getWidth()
                            && y > location3[1] && y < location3[1] + id_ll_3.getHeight()) {
                        if (battery1 && ((ViewTag) tempView.getTag()).foodIndex == markView[0]) {
                            battery1 = false;
                        } else if (battery2 && ((ViewTag) tempView.getTag()).foodIndex == markView[1]) {
                            battery2 = false;
                        } else if (battery3 && ((ViewTag) tempView.getTag()).foodIndex == markView[2]) {
                            battery3 = false;
                        } else if (battery4 && ((ViewTag) tempView.getTag()).foodIndex == markView[3]) {
                            battery4 = false;
                        } else {
                            pointsState[viewTag.pointIndex] = false;
                        }
                        markPoint[2] = new Point(selectPoint);
                        markView[2] = viewTag.foodIndex;
                        battery3 = true;
                        resetLocation(tempView, location3[0] + (id_ll_3.getWidth() - tempView.getWidth()) / 2,
                                location3[1] + (id_ll_3.getHeight() - tempView.getWidth()) / 2);
                    } else if (!battery4
                            && location4[0] < x && x < location4[0] + id_ll_4.getWidth()
                            && y > location4[1] && y < location4[1] + id_ll_4.getHeight()) {
                        if (battery1 && ((ViewTag) tempView.getTag()).foodIndex == markView[0]) {
                            battery1 = false;
                        } else if (battery2 && ((ViewTag) tempView.getTag()).foodIndex == markView[1]) {
                            battery2 = false;
                        } else if (battery3 && ((ViewTag) tempView.getTag()).foodIndex == markView[2]) {
                            battery3 = false;
                        } else if (battery4 && ((ViewTag) tempView.getTag()).foodIndex == markView[3]) {
                            battery4 = false;
                        } else {
                            pointsState[viewTag.pointIndex] = false;
                        }
                        markPoint[3] = new Point(selectPoint);
                        markView[3] = viewTag.foodIndex;
                        battery4 = true;
                        resetLocation(tempView, location4[0] + (id_ll_4.getWidth() - tempView.getWidth()) / 2,
                                location4[1] + (id_ll_4.getHeight() - tempView.getWidth()) / 2);
                    } else {
                        // A drop outside the empty slots looks for a free grid cell near the
                        // release point. Occupied cells never match, so foods are not stacked.
                        boolean ischange = false;
                        for (int i = 0; i < points.length; i++) {
                            // Each cell accepts the drop within a 20 px margin around the food's
                            // box. With a cell at x = 72 and a 180 px wide food, any x from 52 to
                            // 272 matches, and y is checked the same way.
                            if (!pointsState[i]
                                    && (x >= (points[i].x - 20))
                                    && (x <= (points[i].x + tempView.getWidth() + 20))
                                    && y >= (points[i].y - 20)
                                    && y <= (points[i].y + tempView.getHeight() + 20)) {
                                ischange = true;
                                if (battery1 && ((ViewTag) tempView.getTag()).foodIndex == markView[0]) {
                                    battery1 = false;
                                } else if (battery2 && ((ViewTag) tempView.getTag()).foodIndex == markView[1]) {
                                    battery2 = false;
                                } else if (battery3 && ((ViewTag) tempView.getTag()).foodIndex == markView[2]) {
                                    battery3 = false;
                                } else if (battery4 && ((ViewTag) tempView.getTag()).foodIndex == markView[3]) {
                                    battery4 = false;
                                } else {
                                    // Dropping a grid food back on its own cell leaves that cell
                                    // marked occupied. Only a move to a different cell frees the
                                    // old one.
                                    if (i != viewTag.pointIndex) {
                                        pointsState[viewTag.pointIndex] = false;
                                    }
                                }
                                resetLocation(tempView, points[i].x, points[i].y);
                                pointsState[i] = true;
                                // The food's tag is rewritten to the new cell, so later returns
                                // and slot moves use its current place in the grid.
                                tempView.setTag(new ViewTag(i, viewTag.foodIndex));
                            }
                        }


                        // If no cell took the drop, a food that came from a slot returns to the
                        // grid only if it was dragged clearly out of that slot. Anything else
                        // snaps back to where it was picked up.
                        if (!ischange) {
                            Log.e("newEnergy", "x: " + x + " " + "y: " + y);
                            Log.e("newEnergy", "v.getwidth: " + x + " " + "v.getheight: " + y);
                            Log.e("newEnergy", "location1_x: " + location1[0] + " " + "location1_y: " + location1[1]);
                            // The slot box is grown on the left and top by a third of the food's
                            // size. With a 180 px food and a slot starting at x = 100, a release
                            // at x = 50 still counts as inside and snaps back, while x = 30 counts
                            // as outside and returns the food to the grid.
                            if (battery1 && ((ViewTag) tempView.getTag()).foodIndex == markView[0]
                                    && (location1[0] > (tempView.getWidth() / 3 + x) || x > location1[0] + id_ll_1.getWidth()
                                    || (tempView.getHeight() / 3 + y) < location1[1] || y > location1[1] + id_ll_1.getHeight())) {
                                displayOnEmpty(tempView, viewTag, p);
                                battery1 = false;
                            } else if (battery2 && ((ViewTag) tempView.getTag()).foodIndex == markView[1]
                                    && (location2[0] > (tempView.getWidth() / 3 + x) || x > location2[0] + id_ll_2.getWidth()
                                    || (tempView.getHeight() / 3 + y) < location2[1] || y > location2[1] + id_ll_2.getHeight())) {
                                displayOnEmpty(tempView, viewTag, p);
                                battery2 = false;
                            } else if (battery3 && ((ViewTag) tempView.getTag()).foodIndex == markView[2]
                                    && (location3[0] > (tempView.getWidth() / 3 + x) || x > location3[0] + id_ll_3.getWidth()
                                    || (tempView.getHeight() / 3 + y) < location3[1] || y > location3[1] + id_ll_3.getHeight())) {
                                displayOnEmpty(tempView, viewTag, p);
                                battery3 = false;
                            } else if (battery4 && ((ViewTag) tempView.getTag()).foodIndex == markView[3]
                                    && (location4[0] > (tempView.getWidth() / 3 + x) || x > location4[0] + id_ll_4.getWidth()
                                    || (tempView.getHeight() / 3 + y) < location4[1] || y > location4[1] + id_ll_4.getHeight())) {
                                displayOnEmpty(tempView, viewTag, p);
                                battery4 = false;
                            } else {
                                // Covers a grid food dropped on nothing free and a slot food
                                // released inside its own slot. Both go back to selectPoint.
                                resetLocation(tempView, selectPoint.x, selectPoint.y);
                            }
                        }
                    }
                }

                // Once all four slots hold a food, the round is scored. The other foods are
                // removed, input is disabled and the star panel is shown.
                if (battery1 && battery2 && battery3 && battery4) {
                    removePoints();
                    id_ll_1.setEnabled(false);
                    id_ll_2.setEnabled(false);
                    id_ll_3.setEnabled(false);
                    id_ll_4.setEnabled(false);
                    // These calls use the markView values, which are food numbers, as positions in
                    // imageViews. The loop below disables every view anyway.
                    imageViews.get(markView[0]).setEnabled(false);
                    imageViews.get(markView[1]).setEnabled(false);
                    imageViews.get(markView[2]).setEnabled(false);
                    imageViews.get(markView[3]).setEnabled(false);
                    id_rl_stars.setVisibility(View.VISIBLE);
                    boolean haveFruit = false;
                    boolean haveGrain = false;
                    boolean haveGreen = false;
                    boolean haveProtein = false;
                    // Starting tags are read by list position, then the loop replaces each with
                    // the tag of the view whose foodIndex matches the slot. Each tag1 to tag4
                    // below therefore ends up equal to its markView entry.
                    ViewTag viewTag1 = (ViewTag) imageViews.get(markView[0]).getTag();
                    ViewTag viewTag2 = (ViewTag) imageViews.get(markView[1]).getTag();
                    ViewTag viewTag3 = (ViewTag) imageViews.get(markView[2]).getTag();
                    ViewTag viewTag4 = (ViewTag) imageViews.get(markView[3]).getTag();
                    for (ImageView iv : imageViews) {
                        iv.setEnabled(false);
                        if (((ViewTag) iv.getTag()).foodIndex == markView[0]) {
                            viewTag1 = (ViewTag) iv.getTag();
                        }
                        if (((ViewTag) iv.getTag()).foodIndex == markView[1]) {
                            viewTag2 = (ViewTag) iv.getTag();
                        }
                        if (((ViewTag) iv.getTag()).foodIndex == markView[2]) {
                            viewTag3 = (ViewTag) iv.getTag();
                        }
                        if (((ViewTag) iv.getTag()).foodIndex == markView[3]) {
                            viewTag4 = (ViewTag) iv.getTag();
                        }
                    }
                    int tag1 = viewTag1.foodIndex;
                    int tag2 = viewTag2.foodIndex;
                    int tag3 = viewTag3.foodIndex;
                    int tag4 = viewTag4.foodIndex;

                    // 食物序号：0-4 水果，5-9 谷物，10-14 蛋白质，15-19 蔬菜
                    if ((tag1 >= 0 && tag1 <= 4) || (tag2 >= 0 && tag2 <= 4)
                            || (tag3 >= 0 && tag3 <= 4) || (tag4 >= 0 && tag4 <= 4)) {
                        haveFruit = true;
                    }
                    if ((tag1 >= 5 && tag1 <= 9) || (tag2 >= 5 && tag2 <= 9)
                            || (tag3 >= 5 && tag3 <= 9) || (tag4 >= 5 && tag4 <= 9)) {
                        haveGrain = true;
                    }
                    if ((tag1 >= 10 && tag1 <= 14) || (tag2 >= 10 && tag2 <= 14)
                            || (tag3 >= 10 && tag3 <= 14) || (tag4 >= 10 && tag4 <= 14)) {
                        haveProtein = true;
                    }
                    if ((tag1 >= 15 && tag1 <= 19) || (tag2 >= 15 && tag2 <= 19)
                            || (tag3 >= 15 && tag3 <= 19) || (tag4 >= 15 && tag4 <= 19)) {
                        haveGreen = true;
                    }

                    // b1 to b4 each mark one of the four ways to cover three of the four
                    // categories. Any one of them earns four stars.
                    boolean b1 = false;
                    boolean b2 = false;
                    boolean b3 = false;
                    boolean b4 = false;
                    if (haveFruit && haveGrain && haveGreen) {
                        b1 = true;
                    }
                    if (haveGrain && haveGreen && haveProtein) {
                        b2 = true;
                    }
                    if (haveFruit && haveGreen && haveProtein) {
                        b3 = true;
                    }
                    if (haveFruit && haveProtein && haveGrain) {
                        b4 = true;
                    }

                    // All four categories give five stars, any three give four, and fewer give
                    // three. For example, foods 2, 7, 12, 16 cover every category (5 stars). Foods
                    // 0, 1, 5, 10 cover fruit, grain and protein (4 stars). Foods 0, 1, 2, 5 cover
                    // fruit and grain only (3 stars). Three is the minimum, even for four foods of
                    // one kind.
                    if (haveFruit && haveGrain && haveGreen && haveProtein) {
                        starAnim(5);
                        sendFiveStarCmd();
                    } else if (b1 || b2 || b3 || b4) {
                        starAnim(4);
                        sendFourStarCmd();
                    } else {
                        starAnim(3);
                        sendThreeStarCmd();
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Returns a food to the grid. Its old cell p is preferred if still free. Otherwise it goes to
     * the lowest free cell and its tag is updated to that cell. If every cell is taken, the view
     * is not moved, though the callers still clear its slot flag.
     */
    private void displayOnEmpty(View v, ViewTag viewTag, Point p) {
        if (!pointsState[viewTag.pointIndex]) {
            resetLocation(v, p.x, p.y);
            pointsState[viewTag.pointIndex] = true;
        } else {
            int empty = getPointEmptyIndex();
            if (empty != -1) {
                resetLocation(v, points[empty].x,
                        points[empty].y);
                v.setTag(new ViewTag(empty, viewTag.foodIndex));
                pointsState[empty] = true;
            }
        }
    }

    /**
     * Removes from the layout every food view whose foodIndex is not in a slot, leaving only the
     * four chosen foods on screen. The views stay in imageViews.
     */
    private void removePoints() {
        if (imageViews != null) {
            for (int i = 0; i < imageViews.size(); i++) {
                if (((ViewTag) imageViews.get(i).getTag()).foodIndex != markView[0]
                        && ((ViewTag) imageViews.get(i).getTag()).foodIndex != markView[1]
                        && ((ViewTag) imageViews.get(i).getTag()).foodIndex != markView[2]
                        && ((ViewTag) imageViews.get(i).getTag()).foodIndex != markView[3]) {
                    rootLayout.removeView(imageViews.get(i));
                }
            }
        }
    }


    /**
     * markView[k] is the foodIndex held by slot k + 1, valid only while that slot's flag is true.
     * markPoint[k] keeps the position the food had before it entered the slot.
     */
    private int[] markView = new int[4];
    private Point[] markPoint = new Point[4];

    /**
     * Places the view so its bottom-right corner is at the finger, with the raw screen coordinates
     * used directly as margins. A touch at (500, 800) on a 180 by 200 view gives margins of 320
     * and 600.
     */
    private void moveViewWithFinger(View view, float rawX, float rawY) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view
                .getLayoutParams();
        params.leftMargin = (int) rawX - view.getWidth();
        params.topMargin = (int) rawY - view.getHeight();
        view.setLayoutParams(params);
    }

    /**
     * Frees the clip player, cancels a pending first-visit popup and closes any open popup, so
     * nothing plays or shows after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            if (!bitmap.isRecycled()) {
                bitmap = null;
            }
        }
        if (mCurrentMediaPlayer != null) {
            if (mCurrentMediaPlayer.isPlaying()) {
                mCurrentMediaPlayer.stop();
            }
            mCurrentMediaPlayer.release();
        }
        // Removes only mHandler's message. The star handler's message 2 belongs to the other
        // Handler and is not cleared here.
        mHandler.removeMessages(2);
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
}
