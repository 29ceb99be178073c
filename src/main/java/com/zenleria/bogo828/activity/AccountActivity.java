/*
 * Runs a phone-number login by SMS code and shows its result. The screen holds a phone-entry panel
 * and a code-entry panel inside the not-logged-in layout, plus a logged-in layout. onResume picks
 * the layout: a stored member_id other than -1 means logged in, otherwise the application's
 * currentStep chooses step 1 (phone) or step 2 (code). Requesting a code posts the number and
 * moves to step 2 on rc 200. Verifying posts the number and code and, on success, stores member_id
 * and member_TEL. onPause saves the typed number under tel_text, and the touch handler starts each
 * action only on a short tap.
 */
package com.zenleria.bogo828.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zenleria.bogo828.R;
import com.zenleria.bogo828.utils.CountDownTimerUtils;
import com.zenleria.bogo828.utils.SPUtils;
import com.zenleria.bogo828.utils.Utils;

public class AccountActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener {

    private LinearLayout notlogin_layout;
    private FrameLayout getcode_frame;
    private TextView topleft_tv;
    private ImageView topleft_iv;
    private TextView topcenter_tv;
    private TextView topright_tv;
    private ImageView getcode_back_iv;
    private Button getcode_btn;
    private Button login_btn;
    private FrameLayout login_frame;
    private EditText tel_et;
    // 输入手机号与验证码布局
    private LinearLayout editTel_layout;
    private EditText checkcode_et;
    private TextView getNewCode_tv;
    private LinearLayout editCode_layout;
    // 已登录布局
    private RelativeLayout logined_layout;
    private Button changeTel_btn;
    private FrameLayout changeTel_frame;
    private TextView loginedTel;
    private FrameLayout changeUser_frame;
    private ImageView changeUser_back_iv;
    private TextView changeUser_tv;
    // 来源标记，为1或2时返回使用底部滑出动画
    private int flag = -1;
    /**
     * Caption for the top-left back label, taken from the "return" extra.
     */
    private String return_text;
    /**
     * Number sent by the verification request; set when a code is requested or restored in
     * onResume, and cleared when the number is changed or the user logs out.
     */
    private String tel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Defaults to -1 when the extra is absent, which selects the slide-right exit animation.
        flag = getIntent().getIntExtra("flag", -1);
        return_text = getIntent().getStringExtra("return");
        initView();
    }

    private void initView() {
        topleft_tv = (TextView) findViewById(R.id.tv_left);
        topleft_iv = (ImageView) findViewById(R.id.iv_left);
        topcenter_tv = (TextView) findViewById(R.id.tv_center);
        topright_tv = (TextView) findViewById(R.id.tv_right);
        // An empty caption falls back to the default label; flag 2 then overrides whatever was
        // set.
        topleft_tv.setText(return_text.equals("") ? "在线故事" : return_text);
        if (flag == 2) {
            topleft_tv.setText("正在播放");
        }
        topcenter_tv.setText("登录");
        topright_tv.setVisibility(View.GONE);
        topleft_iv.setVisibility(View.VISIBLE);
        topleft_tv.setVisibility(View.VISIBLE);
        topleft_tv.setOnTouchListener(this);
        topleft_iv.setOnTouchListener(this);

        // 未登录布局
        notlogin_layout = (LinearLayout) findViewById(R.id.ll_notlogin);
        // 电话输入界面
        editTel_layout = (LinearLayout) findViewById(R.id.ll_edittel);
        // 输入验证码界面
        editCode_layout = (LinearLayout) findViewById(R.id.ll_editcode);
        // 已登录布局
        logined_layout = (RelativeLayout) findViewById(R.id.rl_logined);
        // Starts on the phone-entry step; onResume adjusts the panels right after.
        notlogin_layout.setVisibility(View.VISIBLE);
        editTel_layout.setVisibility(View.VISIBLE);
        editCode_layout.setVisibility(View.GONE);
        logined_layout.setVisibility(View.GONE);

        // 填写手机号界面
        tel_et = (EditText) findViewById(R.id.et_tel);
        getcode_btn = (Button) findViewById(R.id.btn_getcheckcode);
        getcode_frame = (FrameLayout) findViewById(R.id.fl_getcheckcode);
        getcode_back_iv = (ImageView) findViewById(R.id.iv_back_getcheckcode);
        // Each action area gets the activity as touch listener, and onTouch chooses press feedback
        // and action by view id.
        getcode_frame.setOnTouchListener(this);
        // 验证码填写界面
        getNewCode_tv = (TextView) findViewById(R.id.tv_getcode);
        // The resend label uses an ordinary click listener instead of the touch handler.
        getNewCode_tv.setOnClickListener(this);
        checkcode_et = (EditText) findViewById(R.id.et_checkcode);
        login_btn = (Button) findViewById(R.id.btn_login);
        changeTel_btn = (Button) findViewById(R.id.btn_changetel);
        login_frame = (FrameLayout) findViewById(R.id.fl_login);
        // 登录界面重置电话号码
        changeTel_frame = (FrameLayout) findViewById(R.id.fl_changetel);
        login_frame.setOnTouchListener(this);
        changeTel_frame.setOnTouchListener(this);

        // 显示登录电话号码
        loginedTel = (TextView) findViewById(R.id.tv_logintel);
        // 更换账号，退出
        changeUser_frame = (FrameLayout) findViewById(R.id.fl_changeuser);
        changeUser_back_iv = (ImageView) findViewById(R.id.iv_back_changeuser);
        changeUser_tv = (TextView) findViewById(R.id.tv_changeuser);
        changeUser_frame.setOnTouchListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 查询用户id是否存在，存在就自动登录
        int memberId = (int) SPUtils.get(this, "member_id", -1);
        // 读取登录的手机号
        tel = (String) SPUtils.get(this, "member_TEL", "");
        if (memberId != -1) {
            Log.e("AccountActivity", "已经登录了。==========");
            logined_layout.setVisibility(View.VISIBLE);
            notlogin_layout.setVisibility(View.GONE);
            loginedTel.setText(tel);
        } else {
            Log.e("AccountActivity", "未登录。==========");
            // 因为是单例模式 会保存当前值 这时候需要判断 是否在登录中
            if (myApplication.currentStep == 1) {
                notlogin_layout.setVisibility(View.VISIBLE);
                editTel_layout.setVisibility(View.VISIBLE);
                editCode_layout.setVisibility(View.GONE);
                logined_layout.setVisibility(View.GONE);
                // Refills the number that saveconfig stored on the last pause.
                tel_et.setText((String) SPUtils.get(this, "tel_text", ""));
                // 将光标移到字符串尽头
                tel_et.setSelection(tel_et.getText().toString().length());
            } else if (myApplication.currentStep == 2) {
                // tel was just set to member_TEL, which is empty when logged out, so it is
                // reloaded from tel_text. This makes checkCode post the number the code was
                // requested for, even on a new activity instance.
                tel = (String) SPUtils.get(this, "tel_text", "");
                tel_et.setText(tel);
                notlogin_layout.setVisibility(View.VISIBLE);
                editTel_layout.setVisibility(View.GONE);
                editCode_layout.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets onResume refill the phone field and lets step 2 recover the
        // number.
        saveconfig();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_getcode:
                onGetCheckCode();
                break;
        }

    }

    /**
     * 获取验证码
     */
    private void onGetCheckCode() {
        // The format check and network check run before any request; each failure only shows a
        // toast.
        if (!Utils.isMobileNO(tel_et.getText().toString())) {
            Toast.makeText(AccountActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            if (!Utils.isNetworkAvailable(AccountActivity.this)) {
                Toast.makeText(AccountActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
            } else {
                getCheckCode();
            }
        }
    }

    private void getCheckCode() {
        RequestParams params = new RequestParams();
        // The number is captured at request time; checkCode later posts this value, not the field.
        tel = tel_et.getText().toString();
        params.addBodyParameter("mobile", tel_et.getText().toString());

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.example/sendCode", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                System.out.println(responseInfo.result);
                JSONObject json = JSON.parseObject(responseInfo.result);
                // Only rc 200 advances; any other rc leaves the phone step showing with no
                // message, while onFailure handles transport errors.
                int rc = json.getInteger("rc");
                // 操作成功
                if (rc == 200) {
                    editTel_layout.setVisibility(View.GONE);
                    editCode_layout.setVisibility(View.VISIBLE);
                    // Recording step 2 on the application object lets onResume reopen the code
                    // panel after the user leaves and returns.
                    myApplication.currentStep = 2;
                    // Starts a countdown on the resend label with a 60000 ms total and a 1000 ms
                    // tick.
                    new CountDownTimerUtils(getNewCode_tv, 60000, 1000).start();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Toast.makeText(AccountActivity.this, "获取验证码失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 登陆验证
     */
    private void checkCode() {
        String code = checkcode_et.getText().toString();
        // An empty code stops here with a toast and sends no request.
        if (code == null || code.equals("")) {
            Toast.makeText(AccountActivity.this, "请填写验证码", Toast.LENGTH_SHORT).show();
        } else {
            if (!Utils.isNetworkAvailable(AccountActivity.this)) {
                Toast.makeText(AccountActivity.this, "当前网络不可用", Toast.LENGTH_SHORT).show();
            } else {
                RequestParams params = new RequestParams();
                // Posts the tel stored when the code was requested, not the hidden phone field.
                params.addBodyParameter("mobile", tel);
                params.addBodyParameter("code", checkcode_et.getText().toString());
                HttpUtils httpUtils = new HttpUtils();
                httpUtils.send(HttpRequest.HttpMethod.POST, "http://api.example/checkCode", params, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        System.out.println("checkcode===============" + responseInfo.result);
                        JSONObject json = JSON.parseObject(responseInfo.result);
                        int rc = json.getInteger("rc");
                        JSONObject data = json.getJSONObject("data");
                        String checkMsg = data.getString("checkMsg");
                        int memberId = data.getInteger("memberId");
                        boolean isSuccess = data.getBoolean("success");
                        System.out.println("memberId==========>" + memberId);
                        System.out.println("memberTel==========>" + tel);
                        // 验证成功
                        if (isSuccess) {
                            // Persisting member_id and member_TEL makes later onResume calls show
                            // the logged-in layout directly.
                            SPUtils.put(AccountActivity.this, "member_id", memberId);
                            SPUtils.put(AccountActivity.this, "member_TEL", tel);
                            Toast.makeText(AccountActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
                            notlogin_layout.setVisibility(View.GONE);
                            logined_layout.setVisibility(View.VISIBLE);
                            loginedTel.setText(tel);
                        } else {
                            // A failed check writes -1, the value onResume treats as logged out.
                            SPUtils.put(AccountActivity.this, "member_id", -1);
                            Toast.makeText(AccountActivity.this, "验证失败", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(AccountActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * 保存本地配置信息
     */
    private void saveconfig() {
        // Stores the field text even when it is empty, replacing the number saved earlier.
        SPUtils.put(this, "tel_text", tel_et.getText().toString());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // Flag 1 or 2 chooses the push_bottom_out exit animation and anything else slide_right;
        // the back-label tap in onTouch makes the same choice.
        if (flag == 1 || flag == 2) {
            overridePendingTransition(R.anim.hold_on, R.anim.push_bottom_out);
        } else {
            overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
        }
    }

    /**
     * One press timestamp shared by all touched views; it is -1 until the first touch-down, and
     * the short-tap checks require it to be set before acting.
     */
    private int downTime = -1;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Recorded for any view before the id switch, truncated to int like the release
                // time it is compared with.
                downTime = (int) System.currentTimeMillis();
                switch (view.getId()) {
                    case R.id.iv_left:
                    case R.id.tv_left:
                        topleft_iv.setImageResource(R.mipmap.left_return_press);
                        topleft_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                        break;
                    case R.id.fl_getcheckcode:
                        getcode_back_iv.setImageResource(R.mipmap.login_btn_pre);
                        getcode_btn.setTextColor(getResources().getColor(R.color.pressed_color));
                        break;
                    case R.id.fl_login:
                        login_btn.setTextColor(getResources().getColor(R.color.pressed_color));
                        break;
                    case R.id.fl_changetel:
                        changeTel_btn.setTextColor(getResources().getColor(R.color.pressed_color));
                        break;
                    case R.id.fl_changeuser:
                        changeUser_back_iv.setImageResource(R.mipmap.login_btn_change_pre);
                        changeUser_tv.setTextColor(getResources().getColor(R.color.pressed_color));
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
                switch (view.getId()) {
                    case R.id.iv_left:
                    case R.id.tv_left:
                        topleft_iv.setImageResource(R.mipmap.left_return_normal);
                        topleft_tv.setTextColor(getResources().getColor(R.color.context_color));
                        // Acts only if the release comes within MyApplication.SHORT_CLICK ms of
                        // the press. With downTime 1000, a release at 1000 + SHORT_CLICK still
                        // counts, but one millisecond later does not.
                        if ((downTime != -1) && ((int) System.currentTimeMillis() - downTime) <= MyApplication.SHORT_CLICK) {
                            finish();
                            if (flag == 1 || flag == 2) {
                                overridePendingTransition(R.anim.hold_on, R.anim.push_bottom_out);
                            } else {
                                overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
                            }
                        }
                        break;
                    case R.id.fl_getcheckcode:
                        getcode_back_iv.setImageResource(R.mipmap.login_btn);
                        getcode_btn.setTextColor(getResources().getColor(R.color.context_color));
                        // Same short-tap test as the back label; a longer hold only restores the
                        // normal look.
                        if ((downTime != -1) && ((int) System.currentTimeMillis() - downTime) <= MyApplication.SHORT_CLICK) {
                            onGetCheckCode();
                        }
                        break;
                    case R.id.fl_login:
                        login_btn.setTextColor(getResources().getColor(R.color.context_color));
                        if ((downTime != -1) && ((int) System.currentTimeMillis() - downTime) <= MyApplication.SHORT_CLICK) {
                            checkCode();
                        }
                        break;
                    case R.id.fl_changetel:
                        // Unlike the get-code and login areas, this area and the logout area act
                        // on any release, with no duration check.
                        changeTel_btn.setTextColor(getResources().getColor(R.color.context_color));
                        // 设置为初始布局
                        notlogin_layout.setVisibility(View.VISIBLE);
                        editTel_layout.setVisibility(View.VISIBLE);
                        editCode_layout.setVisibility(View.GONE);
                        logined_layout.setVisibility(View.GONE);
                        // Clears both the field and tel so no earlier number is reused; member_id
                        // is untouched, so if one is stored the next onResume shows the logged-in
                        // layout again.
                        tel_et.setText("");
                        tel = "";
                        // Returning to step 1 makes onResume show the phone panel after the user
                        // leaves and comes back.
                        myApplication.currentStep = 1;
                        break;
                    case R.id.fl_changeuser:
                        // Writing -1 and an empty number logs out, so later onResume calls take
                        // the not-logged-in branch.
                        SPUtils.put(this, "member_id", -1);
                        SPUtils.put(this, "member_TEL", "");
                        changeUser_back_iv.setImageResource(R.mipmap.login_btn_change);
                        changeUser_tv.setTextColor(getResources().getColor(R.color.context_color));
                        // 设置为初始布局
                        notlogin_layout.setVisibility(View.VISIBLE);
                        editTel_layout.setVisibility(View.VISIBLE);
                        editCode_layout.setVisibility(View.GONE);
                        logined_layout.setVisibility(View.GONE);
                        // Refills the field with the number saved under tel_text, while tel stays
                        // empty until a new code is requested.
                        tel_et.setText((String) SPUtils.get(this, "tel_text", ""));
                        tel_et.setSelection(tel_et.getText().toString().length());
                        tel = "";
                        myApplication.currentStep = 1;
                        break;
                }
                break;
        }
        // Returning true consumes every touch, so these views run no click handling of their own;
        // actions start only from the ACTION_UP branches above.
        return true;
    }
}
