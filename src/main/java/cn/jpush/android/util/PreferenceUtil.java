package cn.jpush.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The library's preferences: one private file of the app. */
public final class PreferenceUtil {
	private static final String FILE_NAME = "push_preferences";
	private static final String SHORT_CODE = "short_code";

	private PreferenceUtil() {
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		// commit blocks until the file is written.
		prefs(context).edit().putString(key, value).commit();
	}

	public static int getInt(Context context, String key, int defValue) {
		// A key stored with another type throws ClassCastException.
		return prefs(context).getInt(key, defValue);
	}

	public static long getLong(Context context, String key, long defValue) {
		return prefs(context).getLong(key, defValue);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	public static short getShortCode(Context context) {
		// The cast keeps only the low 16 bits of the stored int, e.g. 65537 reads as 1.
		return (short) getInt(context, SHORT_CODE, 0);
	}
}
