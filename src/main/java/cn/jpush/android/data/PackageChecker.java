package cn.jpush.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageChecker {

	private PackageChecker() {
	}

	/** True when the package is installed at the given version or a later one. */
	public static boolean isInstalled(String packageName, int versionCode, Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			// Compared as codes: installed 12 against wanted 10 is true, and against 13 it is
			// false.
			return info.versionCode >= versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// An absent package gives false, not an exception.
			return false;
		}
	}
}
