/*
 * Shows a full-screen about page with a title, a back caption and the website text. The back arrow
 * and its caption share one touch listener. On touch-down it swaps them to pressed images and
 * colours, and on release it restores them. It closes the page with an exit animation only when
 * the release comes within MyApplication.SHORT_CLICK milliseconds of the press.
 */
package com.zenleria.bogo828.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenleria.bogo828.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView topcenter_tv;
    private TextView back_tv;
    private ImageView back_iv;
    private TextView weblink;
    /**
     * Touch-down time truncated to int; only its difference to the release time is ever used.
     */
    private int clickTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initView();

    }

    private void initView() {
        topcenter_tv = (TextView) findViewById(R.id.tv_center);
        topcenter_tv.setText(R.string.more_about_text);
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv.setText(R.string.more_text);
        weblink = (TextView) findViewById(R.id.weblink);
        back_iv.setVisibility(View.VISIBLE);
        weblink.setText(R.string.company_website);
        // Touch listeners rather than click listeners drive the back controls, so the pressed look
        // can be shown and the tap length measured.
        back_iv.setOnTouchListener(touchListener);
        back_tv.setOnTouchListener(touchListener);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                this.finish();
                break;
        }

    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            // The long millisecond clock is truncated to int here and again at
                            // release; subtracting the two truncated values still gives the short
                            // elapsed time.
                            clickTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.left_return_press);
                            back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    switch (v.getId()) {
                        case R.id.iv_back:
                        case R.id.tv_back:
                            int currTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.more_return);
                            back_tv.setTextColor(getResources().getColor(R.color.more_green));
                            // A release later than SHORT_CLICK after the press only restores the
                            // normal look, so a long hold does not leave the page.
                            if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
                                AboutActivity.this.finish();
                                // Supplies the enter and exit animations used for the transition
                                // caused by this finish.
                                overridePendingTransition(R.anim.hold_on,
                                        R.anim.slide_right);
                            }
                            break;
                    }
                    break;
            }
            // Returning true consumes every event, so the views run no click handling of their
            // own; closing happens only in the release branch above.
            return true;
        }
    };
}
