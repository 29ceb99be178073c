/*
 * Stores and reads key-value pairs in one private SharedPreferences file. The Java type of the
 * value when saving, or of the default when reading, picks the typed accessor to use.
 */
package com.zenleria.bogo828.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 存取（同一个文件）
 */
public class SPUtils {
	private static final String FILE_NAME = "bogo_share_data";

	/** 按值的类型保存 */
	public static void put(Context context, String key, Object object) {
		SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE).edit();
		if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else {
			// Any other type, null included, is saved as its String.valueOf text; e.g. 3L is
			// stored as "3".
			editor.putString(key, String.valueOf(object));
		}
		// apply writes to disk in the background and does not report failure.
		editor.apply();
	}

	/** 按默认值的类型读取 */
	public static Object get(Context context, String key, Object defaultObject) {
		SharedPreferences sp = context.getSharedPreferences(FILE_NAME,
				Context.MODE_PRIVATE);
		if (defaultObject instanceof Integer) {
			return sp.getInt(key, (Integer) defaultObject);
		} else if (defaultObject instanceof Boolean) {
			return sp.getBoolean(key, (Boolean) defaultObject);
		}
		// A key saved as an int or boolean must be read with a default of the same type, because a
		// string read of that key fails.
		return sp.getString(key, (String) defaultObject);
	}
}
