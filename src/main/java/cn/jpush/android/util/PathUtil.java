package cn.jpush.android.util;

import android.content.Context;

/** Each message's folders under the app's files; each path ends with a separator. */
public final class PathUtil {

	private PathUtil() {
	}

	public static String getDownloadDir(Context context, String messageId) {
		// Message id 42 gives <files>/push/42/ here and <files>/push/42/res/ below.
		return context.getFilesDir().getAbsolutePath() + "/push/" + messageId + "/";
	}

	public static String getResourceDir(Context context, String messageId) {
		return getDownloadDir(context, messageId) + "res/";
	}
}
