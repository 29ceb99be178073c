/*
 * Gives the first letter of a text so items can be grouped alphabetically.
 */
package com.zenleria.bogo828.pinyin;

import net.sourceforge.pinyin4j.PinyinHelper;

public class PinyinUtils {

	/** 取文字的首字母（汉字取其拼音首字母），空文字返回 "" */
	public static String getPinYinFirstLetter(String str) {
		if (str == null || str.length() == 0) {
			return "";
		}
		char c = str.charAt(0);
		// pinyin4j returns null for characters that are not Chinese, so those fall back to the
		// character itself. Otherwise the first reading is used, and a reading such as "hao3"
		// gives the lowercase "h".
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyins != null && pinyins.length > 0) {
			return String.valueOf(pinyins[0].charAt(0));
		}
		return String.valueOf(c);
	}
}
