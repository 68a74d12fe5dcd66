/*
 * Caches SharedPreferences objects by file name and offers typed get and put helpers that open the
 * named file on first use. Reads fall back to "" for strings and 0 for numbers when a key is
 * absent, and every write is committed with apply.
 */
package com.dalrira.news.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PreferencesCache {

	private Context context;
	private Map<String, SharedPreferences> preferencesCache;
    private int version = 0;

    public static Singleton<PreferencesCache> instance = new Singleton<PreferencesCache>() {
        @Override
        protected PreferencesCache create() {
            return new PreferencesCache();
        }
    };

    private PreferencesCache() {
    }

	/**
	 * This constructor sets up the context and the name-to-preferences map that every accessor
	 * reads.
	 */
	public PreferencesCache(Context context) {
		this.context = context;
		preferencesCache = new HashMap<>(5);
	}

    /**
     * Each file name is opened in private mode once and then served from the map.
     */
    public SharedPreferences getPreferences(String name) {
		SharedPreferences prefs = preferencesCache.get(name);
		if (prefs == null) {
			prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
			preferencesCache.put(name, prefs);
		}
		return prefs;
	}

    public String getString(String name, String key) {
		SharedPreferences prefs = getPreferences(name);
		return prefs.getString(key, "");
	}

	public String getString(String name, String key, String def) {
		SharedPreferences prefs = getPreferences(name);
		return prefs.getString(key, def);
	}

    public int getInt(String name, String key) {
        SharedPreferences prefs = getPreferences(name);
        return prefs.getInt(key, 0);
    }

    public long getLong(String name, String key) {
        SharedPreferences prefs = getPreferences(name);
        return prefs.getLong(key, 0L);
    }

	public void putString(String name, String key, String value) {
		SharedPreferences prefs = getPreferences(name);
		// apply updates memory at once and writes to disk in the background, so a failure to
		// persist is not reported to the caller.
		prefs.edit().putString(key, value).apply();
	}

    public void putInt(String name, String key, int value) {
        SharedPreferences prefs = getPreferences(name);
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * value is unboxed for putLong, so passing null throws NullPointerException.
     */
    public void putLong(String name, String key, Long value) {
        SharedPreferences prefs = getPreferences(name);
        prefs.edit().putLong(key, value).apply();
	}

}
