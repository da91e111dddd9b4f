/*
 * Each call looks up the default SharedPreferences for the given context, then reads one key with
 * a default or writes one key. Writes use commit, so a value set here is already on disk when the
 * setter returns.
 */
package kz.ralrirel.mobitrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the default shared preferences, the store the settings screen writes. Getters
 * without a default return "", false or 0.
 */
public class MyPreferences {

	private SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(Context context, String key) {
		return getString(context, key, "");
	}

	public String getString(Context context, String key, String def) {
		return prefs(context).getString(key, def);
	}

	public void setString(Context context, String key, String value) {
		// Because commit is synchronous, a getter called right after this sees the new value.
		prefs(context).edit().putString(key, value).commit();
	}

	public boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public boolean getBoolean(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	public void setBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public int getInt(Context context, String key) {
		return getInt(context, key, 0);
	}

	public int getInt(Context context, String key, int def) {
		// Like the other typed getters, this throws ClassCastException when the key holds a value
		// of another type.
		return prefs(context).getInt(key, def);
	}

	public void setInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	public long getLong(Context context, String key) {
		return getLong(context, key, 0L);
	}

	public long getLong(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	public void setLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}
}
