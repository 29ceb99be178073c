/*
 * Shows the remote on-demand screen. Four story-type buttons open KindOfInnerActivity with kind 1
 * to 4, and a playing bar sends previous, play/pause and next commands through
 * myApplication.sendCommand. Playback state lives in myApplication (isPlayed, innerPlaystate,
 * innerList, innerCurrentIndex). updatePlayingView redraws the bar from that state on each resume
 * and on each "action.player_state_changed" broadcast. One mPopupWindow field is shared by the
 * first-visit prompt, the link-steps popup and a 4-second countdown popup shown on every playback
 * tap. The receiver and resetMaxVolume(true) set up in onCreate are undone in onDestroy.
 */
package com.zenleria.bogo828.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenleria.bogo828.R;
import com.zenleria.bogo828.utils.SPUtils;

/**
 * 内容tab
 */
public class InnerContentActivity extends BaseActivity implements View.OnClickListener {
    private TextView topcenter_tv;
    private TextView topright_tv;
    private ImageView topleft_iv;
    private PopupWindow mPopupWindow;
    private Button story1_btn;
    private Button story2_btn;
    private Button story3_btn;
    private Button story4_btn;
    private ImageView playing_pre;
    private ImageView playing_play;
    private ImageView playing_next;
    private TextView topleft_tv;
    private RelativeLayout playing_rl;
    private TextView playing_storyname;
    /**
     * The frame animation of the latest countdown popup, taken from that popup's image drawable.
     * Each new countdown popup replaces it.
     */
    private AnimationDrawable countdownDrawable;
    /**
     * Holds the "enter_inner" preference as read in the latest onResume. It is true only on the
     * visit that schedules the first-time prompt.
     */
    private boolean isFirst = true;
    private FrameLayout prompt_fl;

    private ImageView back_iv;
    private TextView back_tv;
    /**
     * Set on ACTION_DOWN to the truncated current time. ACTION_UP subtracts it to tell a short
     * press from a long one.
     */
    private int clickTime = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_innercontent);
        initView();
        // Registered here and unregistered in onDestroy. Broadcasts therefore refresh the playing
        // bar for the whole life of the screen, including while it is paused.
        IntentFilter filter = new IntentFilter("action.player_state_changed");
        registerReceiver(mReceiver,filter);
        // Paired with resetMaxVolume(false) in onDestroy, so the setting lasts exactly as long as
        // this screen exists.
        myApplication.resetMaxVolume(true);
    }

    private void initView() {
        topleft_tv = (TextView) findViewById(R.id.tv_left);
        topcenter_tv = (TextView) findViewById(R.id.tv_center);
        topright_tv = (TextView) findViewById(R.id.tv_right);
        topleft_iv = (ImageView) findViewById(R.id.iv_left);

        topcenter_tv.setText("遥控点播");
        topright_tv.setVisibility(View.GONE);

        topleft_iv.setOnClickListener(this);
        topleft_tv.setOnClickListener(this);
        topright_tv.setOnClickListener(this);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv.setOnTouchListener(touchListener);
        back_tv.setOnTouchListener(touchListener);
        prompt_fl = (FrameLayout) findViewById(R.id.fl_prompt);
        // Tapping the prompt frame opens the link-steps popup.
        prompt_fl.setOnClickListener(this);
        playing_rl = (RelativeLayout) findViewById(R.id.rl_playing);
        playing_pre = (ImageView) findViewById(R.id.btn_playing_pre);
        playing_play = (ImageView) findViewById(R.id.btn_playing_play);
        playing_next = (ImageView) findViewById(R.id.btn_playing_next);


        playing_pre.setOnClickListener(this);
        playing_play.setOnClickListener(this);
        playing_next.setOnClickListener(this);
        playing_storyname = (TextView) findViewById(R.id.tv_playing_storyname);
        story1_btn = (Button) findViewById(R.id.btn_inner_type1);
        story2_btn = (Button) findViewById(R.id.btn_inner_type2);
        story3_btn = (Button) findViewById(R.id.btn_inner_type3);
        story4_btn = (Button) findViewById(R.id.btn_inner_type4);
        story1_btn.setOnClickListener(this);
        story2_btn.setOnClickListener(this);
        story3_btn.setOnClickListener(this);
        story4_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fl_prompt:
                showLinkPop();
                break;
            case R.id.btn_inner_type1:
                Intent intent1 = new Intent(InnerContentActivity.this,KindOfInnerActivity.class);
                intent1.putExtra("kind",1);
                startActivity(intent1);
                // The four story-type buttons differ only in the "kind" extra, 1 to 4. Each slides
                // the new screen in from the left while this one holds.
                overridePendingTransition(R.anim.slide_left,R.anim.hold_on);
                break;
            case R.id.btn_inner_type2:
                Intent intent2 = new Intent(InnerContentActivity.this,KindOfInnerActivity.class);
                intent2.putExtra("kind",2);
                startActivity(intent2);
                overridePendingTransition(R.anim.slide_left,R.anim.hold_on);
                break;
            case R.id.btn_inner_type3:
                Intent intent3 = new Intent(InnerContentActivity.this,KindOfInnerActivity.class);
                intent3.putExtra("kind",3);
                startActivity(intent3);
                overridePendingTransition(R.anim.slide_left,R.anim.hold_on);
                break;
            case R.id.btn_inner_type4:
                Intent intent4 = new Intent(InnerContentActivity.this,KindOfInnerActivity.class);
                intent4.putExtra("kind",4);
                startActivity(intent4);
                overridePendingTransition(R.anim.slide_left,R.anim.hold_on);
                break;
            case R.id.btn_playing_pre:
                // Message 0 shows the countdown popup at once. The command itself goes out from a
                // new thread after 100 ms, so sendCommand never runs on the UI thread.
                mHandler.sendEmptyMessage(0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(100);
                        // The previous button sends {1, 1}, while play sends {1, 0} and next sends
                        // {1, 2}.
                        myApplication.sendCommand(new int[]{1, 1});
                    }
                }).start();
                break;
            case R.id.btn_playing_play:
                mHandler.sendEmptyMessage(0);
                // innerPlaystate flips between 1 and 0 before the command is sent. A state of 1
                // shows the stop selector and 0 shows the play selector, matching
                // updatePlayingView. Example: state 1 becomes 0 and the play icon appears.
                if (myApplication.innerPlaystate==1){
                    playing_play.setBackgroundResource(R.drawable.button_selector_play);
                    myApplication.innerPlaystate =0;
                }else{
                    playing_play.setBackgroundResource(R.drawable.button_selector_stop);
                    myApplication.innerPlaystate =1;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(100);
                        myApplication.sendCommand(new int[]{1, 0});
                    }
                }).start();
                break;
            case R.id.btn_playing_next:
                mHandler.sendEmptyMessage(0);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SystemClock.sleep(100);
                        myApplication.sendCommand(new int[]{1, 2});
                    }
                }).start();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume; the default of true means the first visit. The flag is written
        // false before message 2 is posted, so the prompt appears only once.
        isFirst = (boolean) SPUtils.get(this,
                "enter_inner", true);
        if(isFirst) {
            SPUtils.put(this, "enter_inner", false);
            mHandler.sendEmptyMessageDelayed(2, 500);
        }
        // Redraws the playing bar, because myApplication's state may have changed while another
        // screen was on top.
        updatePlayingView();
    }

    /**
     * Builds a full-screen prompt from pop_remote. The yes button only closes it. The how button
     * closes it and then opens the link-steps popup, which takes over mPopupWindow.
     */
    private void showPrompt() {
        View contentView = getLayoutInflater().inflate(
                R.layout.pop_remote, null);
        Button yes_btn = (Button) contentView
                .findViewById(R.id.yes_btn);
        Button how_btn = (Button) contentView
                .findViewById(R.id.how_btn);
        yes_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();

                }
            }
        });
        how_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                showLinkPop();
            }
        });
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(topcenter_tv, Gravity.CENTER, 0, 0);
        mPopupWindow.update();
    }

    /**
     * Uses the same link-steps layout as the quiz menu's popup, but fills it with the
     * text_urtralsonic_link title and steps. The iv_popback image keeps whatever the layout sets.
     */
    private void showLinkPop() {

        View contentView = getLayoutInflater().inflate(
                R.layout.pop_link_steps, null);

        ImageView close_btn = (ImageView) contentView
                .findViewById(R.id.btn_pop_close);

        ImageView view = (ImageView) contentView
                .findViewById(R.id.iv_popback);

        TextView pop_title = (TextView) contentView.findViewById(R.id.tv_pop_title);

        TextView pop_msg = (TextView) contentView.findViewById(R.id.tv_pop_msg);

        pop_title.setText(R.string.text_urtralsonic_link_title);
        pop_msg.setText(R.string.text_urtralsonic_link_steps);
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        // Because it is focusable and ignores outside touches, the popup holds input until its
        // close button is tapped.
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(topcenter_tv, Gravity.CENTER, 0, 0);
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

    /**
     * Every case runs on the UI thread. Message 0 opens the countdown, 1 closes the popup carried
     * in msg.obj, and 2 opens the first-visit prompt.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    showCountdownPopupview();
                    break;
                case 1:
                    // 关掉这条消息所属的倒计时弹窗，而不是其后弹出的弹窗
                    ((PopupWindow) msg.obj).dismiss();
                    break;
                case 2:
                    showPrompt();
                    break;
            }
        }
    };


    /**
     * The bar stays INVISIBLE, keeping its space, until something has played. With state 1 it
     * shows the stop icon and reloads the list through getSortListData before naming the current
     * file. With state 0 it shows the play icon, and any other state changes nothing.
     */
    private void updatePlayingView() {

        if (myApplication.isPlayed) {
            playing_rl.setVisibility(View.VISIBLE);
            if (myApplication.innerPlaystate == 1) {
                playing_play.setBackgroundResource(R.drawable.button_selector_stop);
                myApplication.getSortListData();
                // An index of -1 means no current item, so the previous name stays as it was.
                if (null != myApplication.innerList && myApplication.innerCurrentIndex != -1) {
                    playing_storyname.setText(myApplication.innerList.get(myApplication.innerCurrentIndex).fileName);
                }
            } else if (myApplication.innerPlaystate == 0) {
                playing_play.setBackgroundResource(R.drawable.button_selector_play);
            }
        } else {
            playing_rl.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.hold_on,R.anim.slide_right);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast of this action marks playback as started. From then on the bar
            // is visible on every redraw.
            if(intent.getAction().equals("action.player_state_changed")){
                if(!myApplication.isPlayed){
                    myApplication.isPlayed = true;
                }
                updatePlayingView();
            }
        }
    };
    /**
     * Runs on each playback tap through message 0. Only one popup is visible at a time, because
     * any popup still open is closed first.
     */
    private void showCountdownPopupview(){
        View contentView = getLayoutInflater().inflate(
                R.layout.pop_countdown, null);

        ImageView countdown_iv = (ImageView) contentView
                .findViewById(R.id.iv_countdown_anim);
        countdownDrawable = (AnimationDrawable) countdown_iv.getDrawable();
        if (mPopupWindow != null) {// 先关掉还开着的弹窗，不丢下它
            mPopupWindow.dismiss();
        }
        mPopupWindow = new PopupWindow(contentView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(topcenter_tv, Gravity.CENTER, 0, 0);
        // The animation is started only after showAtLocation has put its image on screen.
        countdownDrawable.start();
        // The popup object travels inside the message. Example: taps at 0 s and 1 s. At 1 s the
        // first popup is closed and replaced. At 4 s the first message targets only that already
        // closed first popup. At 5 s the second popup closes.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(1, mPopupWindow), 4000);
        mPopupWindow.update();
    }
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.tv_back:
                        case R.id.iv_back:
                            // Only the low 32 bits are kept. ACTION_UP truncates the same way, so
                            // the difference is still the press length in milliseconds.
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
                            // Example: a press from 2000 to 2300 gives 300 ms. The screen finishes
                            // only if that is within SHORT_CLICK.
                            if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
                                finish();
                                overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
                            }
                            break;
                    }
            }
            // Consuming every event keeps the gesture on this listener through ACTION_UP, so the
            // back views get no separate click callback.
            return true;
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mReceiver!=null){
            // Undoes the registration from onCreate, so no broadcast reaches the destroyed screen.
            unregisterReceiver(mReceiver);
        }
        myApplication.resetMaxVolume(false);
        // Cancels a pending first-visit prompt, then closes whichever popup mPopupWindow holds at
        // this moment.
        mHandler.removeMessages(2);
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
        }
    }
}
