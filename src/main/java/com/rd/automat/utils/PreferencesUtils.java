/*
 * Reads and writes the app's settings in a single private SharedPreferences file. Every put
 * commits at once and returns whether the write reached storage. Every get returns the given
 * default when the key is absent.
 */
package com.rd.automat.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one private SharedPreferences file.
 */
public class PreferencesUtils {

	public static final String PREFERENCE_NAME = "automat";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	public static boolean putString(Context context, String key, String value) {
		// commit writes synchronously on the calling thread and returns false if the write fails.
		return getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Null when the key was never set.
	 */
	public static String getString(Context context, String key) {
		return getString(context, key, null);
	}

	public static String getString(Context context, String key, String defaultValue) {
		// Returns defaultValue when the key is absent; a key stored with another type makes
		// getString throw ClassCastException.
		return getPreferences(context).getString(key, defaultValue);
	}

	public static boolean putInt(Context context, String key, int value) {
		return getPreferences(context).edit().putInt(key, value).commit();
	}

	public static int getInt(Context context, String key, int defaultValue) {
		return getPreferences(context).getInt(key, defaultValue);
	}

	public static boolean putBoolean(Context context, String key, boolean value) {
		return getPreferences(context).edit().putBoolean(key, value).commit();
	}
}
