package com.tormevel.ringtones.for_android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's shared preferences, one instance for the process.
 */
public class AppPreferences {
	private static final String NAME = "ringtones_preferences";
	private static AppPreferences instance;
	private final SharedPreferences preferences;

	private AppPreferences(Context context) {
		preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static synchronized AppPreferences getInstance() {
		if (instance == null) {
			instance = new AppPreferences(MainApplication.get());
		}
		return instance;
	}

	/**
	 * Returns a copy, so the caller may change it; changes are kept only through putStringSet.
	 */
	public Set<String> getStringSet(String key) {
		return new HashSet<>(preferences.getStringSet(key, new HashSet<String>()));
	}

	public void putStringSet(String key, Set<String> values) {
		preferences.edit().putStringSet(key, new HashSet<>(values)).apply();
	}

	public int getInteger(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public void putInteger(String key, int value) {
		preferences.edit().putInt(key, value).apply();
	}
}
