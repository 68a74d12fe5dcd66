package com.dalrira.news.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * All values live in the "QK_DEVICE_ID_PREF" file.
 */
class SharedPrefsUtil {
	public static void putValue(Context context, String key, Object value) {
		putValueToPrefs("QK_DEVICE_ID_PREF", context, key, value);
	}

	// mode 4 is MODE_MULTI_PROCESS
	@SuppressLint("InlinedApi")
	private static SharedPreferences getPrefs(Context context, String prefsName) {
		// Below API 11 mode 0, MODE_PRIVATE, is used.
		return Build.VERSION.SDK_INT >= 11 ?
				context.getApplicationContext().getSharedPreferences(prefsName,
						4) : context.getApplicationContext().getSharedPreferences(prefsName, 0);
	}

	private static void putValueToPrefs(String prefName, Context context, String key, Object defValue) {
		try {
			SharedPreferences prefs = getPrefs(context, prefName);
			SharedPreferences.Editor editor = prefs.edit();
			// A null value removes the key, since putString with null acts as remove. Types not
			// listed are stored as their toString text. commit() writes synchronously.
			if (defValue == null) {
				editor.putString(key, null);
			} else if (defValue instanceof String) {
				editor.putString(key, (String) defValue);
			} else if (defValue instanceof Integer) {
				editor.putInt(key, ((Integer) defValue).intValue());
			} else if (defValue instanceof Boolean) {
				editor.putBoolean(key, ((Boolean) defValue).booleanValue());
			} else if (defValue instanceof Float) {
				editor.putFloat(key, ((Float) defValue).floatValue());
			} else if (defValue instanceof Long) {
				editor.putLong(key, ((Long) defValue).longValue());
			} else {
				editor.putString(key, defValue.toString());
			}

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getValue(Context context, String key, String defValue) {
		return getValueFromPrefs("QK_DEVICE_ID_PREF", context, key, defValue);
	}

	/**
	 * If the key holds a non-string value, getString throws ClassCastException. That is caught and
	 * defValue is returned.
	 */
	public static String getValueFromPrefs(String prefName, Context context, String key, String defValue) {
		String uid = defValue;
		try {
			SharedPreferences prefs = getPrefs(context, prefName);
			uid = prefs.getString(key, defValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return uid;
	}
}
