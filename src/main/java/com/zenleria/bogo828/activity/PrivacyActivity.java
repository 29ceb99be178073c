/*
 * Shows the privacy policy page full screen, with a title and a back control that closes it. The
 * back icon and label share one touch listener. It keeps the press start in clickTime and finishes
 * with a right-slide only for a press of at most SHORT_CLICK. The system back key exits with the
 * same animation.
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
 * 个人隐私权益政策
 *****/
public class PrivacyActivity extends BaseActivity implements View.OnClickListener {
    private ImageView back_iv;
    private TextView topcenter_tv, back_tv;

    /** 点击时间 */
    private int clickTime = -1;
    /**
     * Down records the time and shows the pressed look. Up switches to the more_return image and
     * more_green colour, and closes when the press fits the 500 ms limit: down at t and up at
     * t+400 closes it, while up at t+600 does not. Returning true consumes every event on both
     * views.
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
                            back_iv.setImageResource(R.mipmap.left_return_press);
                            back_tv.setTextColor(getResources().getColor(
                                    R.color.pressed_color));
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // 点击结束时间
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            int currTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.more_return);
                            back_tv.setTextColor(getResources().getColor(
                                    R.color.more_green));
                            /** 点击 */
                            if ((currTime - clickTime) <= MyApplication.SHORT_CLICK) {
                                finish();
                                overridePendingTransition(R.anim.hold_on,
                                        R.anim.slide_right);
                            }
                            break;
                    }
                    break;
            }
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_privacy);
        // The full-screen flag on this window hides the status bar while the page is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();

    }

    private void initView() {
        topcenter_tv = (TextView) findViewById(R.id.tv_center);
        topcenter_tv.setText(R.string.more_privacy_text);
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        // The back label shows the more-menu text, naming MoreActivity, which opens this screen.
        back_tv.setText(R.string.more_text);

        back_iv.setOnTouchListener(touchListener);
        back_tv.setOnTouchListener(touchListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                finish();
                break;
        }

    }

    /**
     * finish and the right-slide exit follow the default back handling, matching the animation of
     * the back control.
     */
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
    }
}
