package cn.jpush.android.util;

/** Where DeviceUtils.resolveId found the device's id. */
public enum IdSource {
	/**
	 * Reordering these constants changes their ordinal values.
	 */
	PREFERENCES, SETTINGS, EXTERNAL_FILE, FALLBACK, GENERATED
}
