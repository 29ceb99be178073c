/*
 * Shows a menu screen that closes on a short press of the back icon or label, the system back key,
 * or a downward swipe on the root layout. Row clicks go through one onClick switch that opens
 * help, privacy, about or feedback screens with a slide-in, or builds a full-screen call popup.
 * clickTime links the down and up branches of the back listener, and mPopupWindow holds the latest
 * popup so the cancel paths can dismiss it.
 */
package com.zenleria.bogo828.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenleria.bogo828.R;

public class MoreActivity extends BaseActivity implements View.OnTouchListener,
		View.OnClickListener {
	private ImageView back_iv;
	private TextView topcenter_tv, back_tv;
	private RelativeLayout custom_rl, privacy_rl, about_rl, feedback_rl;
	private PopupWindow mPopupWindow;

	/** 点击时间 */
	private int clickTime = -1;
	/**
	 * Down stores the time and shows the pressed look. Up restores the normal look and finishes
	 * only if the press lasted at most SHORT_CLICK (500 ms): down at t and up at t+300 closes the
	 * screen, while up at t+700 does not. Returning true consumes every event, so these two views
	 * get their whole gesture here and not through onClick.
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
					back_iv.setImageResource(R.mipmap.left_return_normal);
					back_tv.setTextColor(getResources().getColor(
							R.color.context_color));
					/** 点击 */
					if ((currTime - clickTime) <= MyApplication.SHORT_CLICK) {
						// hold_on and slide_right are the reverse of the slide_left and hold_on
						// pair used when this screen opens the ones below it.
						finish();
						overridePendingTransition(R.anim.hold_on,
								R.anim.slide_right);
					}
					break;
				}
				break;
			// Cancel ends the gesture without an up event, so this branch alone returns the icon
			// and label to their normal look and never finishes.
			case MotionEvent.ACTION_CANCEL:
				back_iv.setImageResource(R.mipmap.left_return_normal);
				back_tv.setTextColor(getResources().getColor(
						R.color.context_color));
				break;
			}
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		initView();
	}

	/**
	 * Must run after setContentView, since every view is looked up in that layout; it wires each
	 * row to onClick and the root layout to the swipe check in onTouch.
	 */
	private void initView() {
		topcenter_tv = (TextView) findViewById(R.id.tv_center);
		topcenter_tv.setText("更多");
		back_iv = (ImageView) findViewById(R.id.iv_back);
		back_tv = (TextView) findViewById(R.id.tv_back);
		back_iv.setOnTouchListener(this.touchListener);
		back_tv.setOnTouchListener(this.touchListener);

		custom_rl = (RelativeLayout) findViewById(R.id.customer_layout);
		privacy_rl = (RelativeLayout) findViewById(R.id.privacy_layout);
		about_rl = (RelativeLayout) findViewById(R.id.about_layout);
		feedback_rl = (RelativeLayout) findViewById(R.id.feedback_layout);

		custom_rl.setOnClickListener(this);
		privacy_rl.setOnClickListener(this);
		about_rl.setOnClickListener(this);
		feedback_rl.setOnClickListener(this);
		findViewById(R.id.help_layout).setOnClickListener(this);
		findViewById(R.id.root_layout).setOnTouchListener(this);
	}

	/**
	 * After the default back handling, finish is called again and the same right-slide exit as the
	 * back control is applied.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		onfinish();
		overridePendingTransition(R.anim.hold_on, R.anim.slide_right);
	}

	public void onfinish() {
		finish();
	}

	int x1 = 0, x2 = 0, y1 = 0, y2 = 0;

	/**
	 * ACTION_DOWN must return true, or the root layout would not receive the later ACTION_UP. On
	 * up, a drop of more than 150 pixels finishes: y1=200 and y2=400 gives 200. A smaller drop
	 * such as y1=200 and y2=300 falls through into default and returns false, as do moves.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean handled = true;
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			x1 = (int) event.getX();
			y1 = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:

			x2 = (int) event.getX();
			y2 = (int) event.getY();
			Log.e("more", "y1=" + y1 + "  y2=" + y2);
			if (y2 - y1 > 150) {
				onfinish();
				break;
			}
			// 未下滑足够距离则不消费事件
		default:
			handled = false;
			break;
		}

		return handled;

	}

	/**
	 * Each row shares a case with its label. The four screens open with slide_left over hold_on,
	 * the customer row opens the call popup, and tv_cancle dismisses the current popup if there is
	 * one.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			onfinish();
			break;
		case R.id.tv_cancle:
			if (mPopupWindow != null) {
				mPopupWindow.dismiss();
			}
			break;
		case R.id.help_tv:
		case R.id.help_layout:
			Intent intent = new Intent(this, HelpActivity.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
			break;
		case R.id.customer_layout:
		case R.id.customer_tv:
			showTelephonePopupview();
			break;
		case R.id.privacy_tv:
		case R.id.privacy_layout:
			Intent privacyIntent = new Intent(this, PrivacyActivity.class);
			this.startActivity(privacyIntent);
			overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
			break;
		case R.id.about_tv:
		case R.id.about_layout:
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			this.startActivity(aboutIntent);
			this.overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
			break;
		case R.id.feedback_layout:
		case R.id.feedback_tv:
			Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
			this.startActivity(feedbackIntent);
			overridePendingTransition(R.anim.slide_left, R.anim.hold_on);
			break;
		default:
			break;
		}

	}

	/**
	 * 拨打热线电话界面
	 */
	private void showTelephonePopupview() {
		// A new popup is built on each call and stored in mPopupWindow, replacing the previous
		// reference, so later dismiss calls reach only the newest one.
		View contentView = this.getLayoutInflater().inflate(R.layout.pop_phone,
				null);
		Button yes_btn = (Button) contentView.findViewById(R.id.yes_btn);
		Button cancle_btn = (Button) contentView.findViewById(R.id.cancle_btn);
		yes_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent1 = new Intent(
						Intent.ACTION_CALL,
						Uri.parse("tel:400-000-0000"));
	    		// The call is placed only when CALL_PHONE is already granted. Otherwise the tap
	    		// does nothing and the popup stays open, since no permission request is made here.
	    		if (ActivityCompat.checkSelfPermission(MoreActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
	    			startActivity(intent1);
					if (mPopupWindow != null) {
						mPopupWindow.dismiss();
					}
	    		}

			}
		});
		cancle_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPopupWindow != null) {
					mPopupWindow.dismiss();
				}

			}
		});
		// Match-parent width and height make the popup cover the window. Being focusable, it takes
		// key input while shown, and topcenter_tv serves only as the anchor for centering.
		mPopupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		mPopupWindow.setOutsideTouchable(false);
		mPopupWindow.setFocusable(true);
		mPopupWindow.showAtLocation(topcenter_tv, Gravity.CENTER, 0, 0);
		mPopupWindow.update();

	}

}
