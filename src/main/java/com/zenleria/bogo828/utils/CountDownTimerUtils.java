/*
 * Turns a TextView into a verification-code countdown. On each tick it is disabled and shows the
 * seconds left; when time runs out it is re-enabled with a prompt to request a new code.
 */
package com.zenleria.bogo828.utils;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码倒计时：倒计时中按钮不可用并显示剩余秒数，结束后恢复可用
 */
public class CountDownTimerUtils extends CountDownTimer {
	private TextView mTextView;

	public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.mTextView = textView;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		mTextView.setEnabled(false);
		// Integer division floors the value, so 59,800 ms left shows 59.
		mTextView.setText(millisUntilFinished / 1000 + "秒后重新获取");
	}

	@Override
	public void onFinish() {
		mTextView.setText("重新获取验证码");
		mTextView.setEnabled(true);
	}
}
