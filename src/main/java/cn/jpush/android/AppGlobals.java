package cn.jpush.android;

import android.content.Context;

/** State shared across the library: the app, its key and the service's registration. */
public final class AppGlobals {
	/**
	 * Read as the app context by the download callback and the default builder; both expect it set
	 * first.
	 */
	public static Context appContext;
	public static String appKey;
	public static String deviceTag;
	public static boolean skipActivityCheck = false;
	/** Set once the push service holds a valid registration; statistics are built only then. */
	public static boolean registered = false;

	private AppGlobals() {
	}
}
