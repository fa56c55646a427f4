package cn.jpush.android.util;

/** An installed app, as DeviceUtils.getInstalledAppsJson reports it. */
final class AppInfo {
	/**
	 * Plain fields with no checks; the strings stay null until a caller fills them.
	 */
	String appName;
	String packageName;
	String versionName;
	int versionCode;
}
