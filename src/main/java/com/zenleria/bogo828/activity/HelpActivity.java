/*
 * Shows the help screen as a list of question and answer pairs read from two string-array
 * resources. A back label and icon close the screen on a short press. HelpAdapter turns position i
 * into one row holding questions[i] and answers[i]. It reuses row views through a ViewHolder kept
 * in each view's tag.
 */
package com.zenleria.bogo828.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenleria.bogo828.R;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    private TextView topcenter_tv;
    private ImageView back_iv;
    private TextView back_tv;
    /**
     * These arrays are parallel: answers[i] belongs to questions[i]. answers must be at least as
     * long as questions, or getView throws ArrayIndexOutOfBoundsException.
     */
    private String[] questions;
    private String[] answers;
    private  ListView listView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        initView();
    }
    /**
     * Set on ACTION_DOWN to the truncated current time. ACTION_UP subtracts it to decide whether
     * the press was short.
     */
    private int clickTime = -1;
    private void initView() {
        topcenter_tv= (TextView) findViewById(R.id.tv_center);
        topcenter_tv.setText(R.string.more_help);
        back_tv = (TextView) findViewById(R.id.tv_back);
        back_iv = (ImageView) findViewById(R.id.iv_back);
        back_tv.setText(R.string.more_text);
        back_tv.setOnTouchListener(touchListener);
        back_iv.setOnTouchListener(touchListener);
        questions = getResources().getStringArray(R.array.help_questions);
        answers = getResources().getStringArray(R.array.help_answers);
        listView = (ListView) findViewById(R.id.lv_help);
        // The adapter is set after both arrays are loaded, because it reads them as soon as the
        // list lays out its rows.
        listView.setAdapter(new HelpAdapter());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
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
                            // Only the low 32 bits are kept. ACTION_UP truncates the same way, so
                            // their difference is still the press length in milliseconds.
                            clickTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.tab_pressed);
                            back_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                            break;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    switch (v.getId()) {
                        case R.id.tv_back:
                        case R.id.iv_back:
                            int currTime = (int) System.currentTimeMillis();
                            back_iv.setImageResource(R.mipmap.more_return);
                            back_tv.setTextColor(getResources().getColor(R.color.more_green));
                            // Example: down at 5000 and up at 5120 give 120 ms. The screen closes
                            // only when that is within SHORT_CLICK. Otherwise only the normal look
                            // is restored.
                            if (currTime - clickTime <= MyApplication.SHORT_CLICK) {
                                finish();
                                overridePendingTransition(R.anim.hold_on,R.anim.slide_right);
                            }
                            break;
                    }
            }
            // Consuming every event keeps the gesture on this listener through ACTION_UP.
            return true;
        }
    };
    @Override
    public void onClick(View v) {
        // Closes the screen with the same slide-out transition when either back view delivers a
        // click.
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.tv_back:
                finish();
                overridePendingTransition(R.anim.hold_on,R.anim.slide_right);
                break;
        }
    }

    /**
     * The row count follows questions.length, and each row id is simply its position.
     */
    class HelpAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return questions.length;
        }

        @Override
        public Object getItem(int position) {
            return questions[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A row is inflated only when the ListView has none to recycle. Its ViewHolder is
            // stored as the tag, so recycled rows skip the findViewById lookups.
            if(null==convertView){
                convertView = LayoutInflater.from(HelpActivity.this).inflate(R.layout.item_help,null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            // Both texts are set on every call, because a recycled row still shows the strings of
            // its previous position.
            holder.question_tv.setText(questions[position]);
            holder.answer_tv.setText(answers[position]);
            return convertView;
        }
        class ViewHolder {
            TextView answer_tv;
            TextView question_tv;
            ViewHolder(View view) {
                question_tv = (TextView) view.findViewById(R.id.tv_quetion);
                answer_tv = (TextView) view.findViewById(R.id.tv_answer);
            }
        }
    }
}
