/*
 * Stores and reads single values in the QK_DEVICE_ID_PREF preferences file for the device-id code,
 * choosing the put method by the value's runtime type. Errors are printed and swallowed, so a
 * write can fail without notice and a read falls back to its default.
 */
package com.dalrira.news.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

class SharedPrefsUtil {
	public static void putValue(Context context, String key, Object value) {
		putValueToPrefs("QK_DEVICE_ID_PREF", context, key, value);
	}

	/**
	 * On API 11 and up the file opens in multi-process mode, so a process reloads values another
	 * process of the app has committed.
	 */
	@SuppressLint("InlinedApi")
	private static SharedPreferences getPrefs(Context context, String prefsName) {
		// Below API 11 MODE_PRIVATE is used.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
				context.getApplicationContext().getSharedPreferences(prefsName,
						Context.MODE_MULTI_PROCESS) : context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}

	private static void putValueToPrefs(String prefName, Context context, String key, Object value) {
		try {
			SharedPreferences prefs = getPrefs(context, prefName);
			SharedPreferences.Editor editor = prefs.edit();
			// A null value is stored as a null string, which SharedPreferences treats as removing
			// the key.
			if (value == null) {
				editor.putString(key, null);
			} else if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Integer) {
				editor.putInt(key, ((Integer) value).intValue());
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, ((Boolean) value).booleanValue());
			} else if (value instanceof Float) {
				editor.putFloat(key, ((Float) value).floatValue());
			} else if (value instanceof Long) {
				editor.putLong(key, ((Long) value).longValue());
			} else {
				editor.putString(key, value.toString());
			}

			// commit writes synchronously; its boolean result is not checked.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getValue(Context context, String key, String defValue) {
		return getValueFromPrefs("QK_DEVICE_ID_PREF", context, key, defValue);
	}

	/**
	 * Returns defValue both when the key is missing and when reading fails, for example when the
	 * stored value is not a string and getString throws ClassCastException.
	 */
	public static String getValueFromPrefs(String prefName, Context context, String key, String defValue) {
		String value = defValue;
		try {
			SharedPreferences prefs = getPrefs(context, prefName);
			value = prefs.getString(key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
