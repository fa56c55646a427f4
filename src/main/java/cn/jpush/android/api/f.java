package cn.jpush.android.api;

import android.content.Context;

/** The tracker's task when a page starts. */
final class f implements Runnable {
	private final e tracker;
	private final Context context;

	f(e tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public void run() {
		e.access$000(tracker, context);
	}
}
