/*
 * Shows the feedback screen full screen, with a title bar whose back arrow and label share one
 * touch listener. Pressing either one tints both, and releasing restores the normal look. The
 * screen closes with a slide-right animation only when the press was short. The system back key
 * leaves with the same animation.
 */
package com.zenleria.bogo828.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenleria.bogo828.R;

/******
 * 意见反馈
 *****/
public class FeedbackActivity extends BaseActivity {
    private ImageView back_iv;
    private TextView topcenter_tv, back_tv;

    /** 点击时间 */
    private int clickTime = -1;
    /**
     * Returns true so it gets the whole gesture. DOWN stamps the time, UP measures how long the
     * press lasted, and CANCEL only resets the look without closing.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Truncating to int wraps, but the subtraction at UP wraps the same way, so
                    // the elapsed time still comes out right for any short press.
                    clickTime = (int) System.currentTimeMillis();
                    back_iv.setImageResource(R.mipmap.left_return_press);
                    back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                    break;
                case MotionEvent.ACTION_UP:
                    int currTime = (int) System.currentTimeMillis();
                    back_iv.setImageResource(R.mipmap.more_return);
                    back_tv.setTextColor(getResources().getColor(R.color.more_green));
                    /** 短按返回 */
                    if ((currTime - clickTime) <= MyApplication.SHORT_CLICK) {
                        // Reached only when the press lasted no longer than SHORT_CLICK. A longer
                        // hold restores the look but stays on the screen.
                        finish();
                        overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    back_iv.setImageResource(R.mipmap.more_return);
                    back_tv.setTextColor(getResources().getColor(R.color.more_green));
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();
    }

    private void initView() {
        topcenter_tv = (TextView) findViewById(R.id.tv_center);
        topcenter_tv.setText("意见反馈");
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv.setText(R.string.more_text);

        // Both views share the listener and the clickTime field, so pressing either one tints the
        // arrow and the label together.
        back_iv.setOnTouchListener(touchListener);
        back_tv.setOnTouchListener(touchListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the slide-right replaces the default exit animation, matching the
        // back arrow.
        overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
    }
}
