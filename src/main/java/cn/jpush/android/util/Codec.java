package cn.jpush.android.util;

import android.util.Base64;

/**
 * Base64 text through the platform's android.util.Base64.
 */
public final class Codec {

	private Codec() {
	}

	/**
	 * flags are android.util.Base64 flags, e.g. Base64.NO_WRAP for text without line breaks.
	 */
	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}
}
