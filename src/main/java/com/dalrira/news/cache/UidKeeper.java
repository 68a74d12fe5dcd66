package com.dalrira.news.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrira.news.utils.DeviceUtils;
import com.dalrira.news.utils.Logger;

import java.util.UUID;

public class UidKeeper {

	private static String uid;

	/**
	 * The value is taken from memory first, then from preferences. Only when both are absent is a
	 * name-based UUID derived from the device id, so the same device id always yields the same
	 * uid.
	 */
	public synchronized static String getUid(Context context) {
		if (uid != null) {
			Logger.logDebugWithTag("UidKeeper", "get currt uid= %s", uid);
			return uid;
		} else {
			final SharedPreferences prefs = context.getSharedPreferences("com.dalrira.news.prefer.UID", Context.MODE_PRIVATE);
			uid = prefs.getString("uid", null);
			if (uid == null) {
				uid = UUID.nameUUIDFromBytes(DeviceUtils.getUniqueId(context).getBytes()).toString();
				prefs.edit().putString("uid", uid).apply();
			}

			Logger.logDebugWithTag("UidKeeper", "get currt uid= %s", uid);
			return uid;
		}
	}

	/**
	 * Only the in-memory value is replaced. Preferences keep the old uid, which comes back after a
	 * process restart.
	 */
	public synchronized static String resetUid() {
		uid = UUID.randomUUID().toString();
		Logger.logDebugWithTag("UidKeeper", "reset new uid= %s", uid);
		return uid;
	}
}
