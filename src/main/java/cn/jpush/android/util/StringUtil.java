package cn.jpush.android.util;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		// Whitespace-only counts as empty, e.g. " " or "\t".
		return s == null || s.length() == 0 || s.trim().length() == 0;
	}

	/** A generated UUID as a device id: its hex digits only, without the dashes. */
	public static String toIdString(String uuid) {
		return uuid == null ? null : uuid.replace("-", "");
	}
}
