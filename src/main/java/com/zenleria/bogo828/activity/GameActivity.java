/*
 * Shows the quiz menu screen. Four category panels each open QuestionActivity with a different
 * "sort" extra, and the top-left icon opens a full-screen popup with link steps. The back icon and
 * back label share one touch listener, which swaps their pressed look and finishes the screen only
 * when the press was short. On the first resume ever, a flag in SPUtils is cleared and a delayed
 * Handler message opens the same popup after 500 ms. onDestroy cancels that message and closes the
 * popup held in mPopupWindow.
 */
package com.zenleria.bogo828.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.utils.SPUtils;

/**
 * 游戏tab
 */
public class GameActivity extends BaseActivity implements View.OnClickListener {
    private TextView id_tv_center;
    /**
     * Holds the most recent link popup. Each showLinkPop call replaces it, and both the close
     * button and onDestroy dismiss whatever it holds at that moment.
     */
    private PopupWindow mPopupWindow;
    private ImageView topleft_iv;
    private Animation animation_big;
    private Animation animation_small;
    private RelativeLayout english_rl;
    private RelativeLayout baike_rl;
    private RelativeLayout math_rl;
    private RelativeLayout shizi_rl;
    private byte[] buf = new byte[1];
    private ImageView back_iv;
    private TextView back_tv;
    /**
     * Time of the last ACTION_DOWN on the back views, truncated to int. ACTION_UP reads it to
     * measure how long the press lasted.
     */
    private int clickTime = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        initView();
    }

    private void initView() {
        id_tv_center= (TextView) findViewById(R.id.tv_center);
        id_tv_center.setText("益智问答");
        topleft_iv = (ImageView) findViewById(R.id.iv_left);
        topleft_iv.setVisibility(View.VISIBLE);
        topleft_iv.setOnClickListener(this);
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv.setText(R.string.text_return_main);
        // Touch listeners rather than click listeners are used here, so the pressed image and
        // color can be set when the finger goes down and reset when it comes up.
        back_tv.setOnTouchListener(touchListener);
        back_iv.setOnTouchListener(touchListener);
        english_rl = (RelativeLayout) findViewById(R.id.rl_english);
        baike_rl = (RelativeLayout) findViewById(R.id.rl_baike);
        math_rl = (RelativeLayout) findViewById(R.id.rl_math);
        shizi_rl = (RelativeLayout) findViewById(R.id.rl_shizi);
        english_rl.setOnClickListener(this);
        baike_rl.setOnClickListener(this);
        math_rl.setOnClickListener(this);
        shizi_rl.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Leaves with hold_on for the entering screen and slide_right for this one.
        overridePendingTransition(R.anim.hold_on,R.anim.slide_right);
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.tv_back:
                        case R.id.iv_back:
                            // The cast keeps only the low 32 bits. ACTION_UP truncates the same
                            // way, so the int difference still gives the elapsed milliseconds for
                            // any short press.
                            clickTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.left_return_press);
                            back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            break;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    switch (v.getId()) {
                        case R.id.tv_back:
                        case R.id.iv_back:
                            int currTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.left_return_normal);
                            back_tv.setTextColor(getResources().getColor(R.color.context_color));
                            // Example: down at 1000 and up at 1150 give 150 ms. The screen closes
                            // only if that is within SHORT_CLICK. A longer press only restores the
                            // normal look.
                            if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
                                finish();
                                overridePendingTransition(R.anim.hold_on,R.anim.slide_right);
                            }
                            break;
                    }
            }
            // Returning true consumes the whole gesture so that ACTION_UP reaches this listener.
            // As a result, the back views get no separate click callback.
            return true;
        }
    };
    /**
     * Builds a new full-screen PopupWindow from pop_link_steps on every call and fills it with the
     * bluetooth link title and steps.
     */
    private void showLinkPop() {

        View contentView = getLayoutInflater().inflate(
                R.layout.pop_link_steps, null);

        ImageView close_btn = (ImageView) contentView
                .findViewById(R.id.btn_pop_close);

        ImageView popback = (ImageView) contentView
                .findViewById(R.id.iv_popback);

        TextView pop_title = (TextView) contentView.findViewById(R.id.tv_pop_title);

        TextView pop_msg = (TextView) contentView.findViewById(R.id.tv_pop_msg);
        popback.setImageResource(R.mipmap.remote__remind_n);
        pop_title.setText(R.string.text_bluetooth_link_title);
        pop_msg.setText(R.string.text_bluetooth_link_steps);
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Because it is focusable and ignores outside touches, the popup takes all input until its
        // close button dismisses it.
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);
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
    protected void onResume() {
        super.onResume();
        // SPUtils.get returns an Object, which is cast to boolean here. The default of true means
        // the key has never been written, so this is the first visit.
        boolean isFirst = (boolean) SPUtils.get(this,
                "enter_game", true);
        if (isFirst) {
            // The flag is cleared before the message is posted, so the popup appears at most once
            // even when onResume runs again.
            SPUtils.put(this, "enter_game", false);
            // After 500 ms, message 2 reaches handleMessage, which calls showLinkPop.
            mHandler.sendEmptyMessageDelayed(2, 500);
        }
    }
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 2:
                    showLinkPop();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a still-pending message 2 so that showLinkPop cannot run after the screen is
        // destroyed.
        mHandler.removeMessages(2);
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // Each category panel starts QuestionActivity with its own fixed Chinese label under the
        // key "sort". The top-left icon reopens the link popup on demand.
        switch(v.getId()){
            case R.id.rl_english:
                Intent intent1 = new Intent(GameActivity.this, QuestionActivity.class);
                intent1.putExtra("sort", "英语");
                startActivity(intent1);
                break;
            case R.id.rl_baike:
                Intent intent2 = new Intent(GameActivity.this, QuestionActivity.class);
                intent2.putExtra("sort", "百科");
                startActivity(intent2);
                break;
            case R.id.rl_math:
                Intent intent3 = new Intent(GameActivity.this, QuestionActivity.class);
                intent3.putExtra("sort", "数学");
                startActivity(intent3);
                break;
            case R.id.rl_shizi:
                Intent intent4 = new Intent(GameActivity.this, QuestionActivity.class);
                intent4.putExtra("sort", "识字");
                startActivity(intent4);
                break;
            case R.id.iv_left:
                showLinkPop();
                break;
        }
    }
}
