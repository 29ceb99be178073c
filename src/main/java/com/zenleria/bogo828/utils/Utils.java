/*
 * Static helpers for checking phone numbers and URLs, reading network state, stripping whitespace,
 * converting dp to pixels, formatting times and playing a sound once.
 */
package com.zenleria.bogo828.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.MalformedURLException;
import java.net.URL;

public class Utils {

	/** 手机号：1[3-9] 开头的 11 位数字 */
	public static boolean isMobileNO(String mobiles) {
		// matches() needs the whole string to fit, so "13800138000" passes and the 10-digit
		// "1380013800" fails.
		return mobiles.matches("1[3-9]\\d{9}");
	}

	/** 当前网络是否可用 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		return info != null && info.isConnected();
	}

	/** 去掉空格、制表符、回车、换行 */
	public static String replaceBlankAndBreakLine(String str) {
		if (str == null) {
			return null;
		}
		return str.replaceAll("[ \t\r\n]", "");
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// and 4.5 + 0.5 gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/** http/https 地址格式是否正确（在主线程调用，不访问网络） */
	public static boolean checkURL(String url) {
		try {
			URL u = new URL(url);
			// Only parses the string and never connects. Any other scheme, or an empty host,
			// yields false.
			return ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol()))
					&& u.getHost().length() > 0;
		} catch (MalformedURLException e) {
			return false;
		}
	}

	/** 毫秒转为 mm:ss */
	public static String timeToString(int ms) {
		int seconds = ms / 1000;
		// Drops leftover milliseconds: 125,900 ms gives 125 s, shown as 02:05.
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	/** 播放一次 raw 音效，播完释放 */
	public static void playSound(Context context, int rawId) {
		MediaPlayer player = MediaPlayer.create(context, rawId);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Each call makes its own player, which frees itself when the sound ends.
				mp.release();
			}
		});
		player.start();
	}
}
