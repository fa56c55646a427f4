package cn.jpush.android.api;

/** A page the tracker recorded: its name and the seconds it was shown. */
final class PageRecord {
	final String name;
	/**
	 * Whole seconds, truncated: a page shown 1999 ms records 1.
	 */
	final long seconds;

	PageRecord(String name, long seconds) {
		this.name = name;
		this.seconds = seconds;
	}
}
