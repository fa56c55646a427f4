package cn.jpush.android.api;

/** A page the tracker recorded: its name and the seconds it was shown. */
final class a {
	final String a;
	final long b;

	a(String name, long seconds) {
		this.a = name;
		this.b = seconds;
	}
}
