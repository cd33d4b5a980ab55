/*
 * Wraps the private SharedPreferences file "pqms". The getters return the default when a key is
 * absent, and putString writes synchronously through commit before it returns.
 */
package net.milavio.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and sync state, in one SharedPreferences file.
 */
public class MobizPrefUtils {
	private final SharedPreferences prefs;

	public MobizPrefUtils(Context context) {
		prefs = context.getSharedPreferences("pqms", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}

	/**
	 * A key stored under another type makes the typed getters throw ClassCastException.
	 */
	public int getInt(String key, int defValue) {
		return prefs.getInt(key, defValue);
	}
}
