package cn.jpush.android.api;

import android.content.Context;

/** The tracker's task when a page ends or the process ends. */
final class g implements Runnable {
	private final e tracker;
	private final Context context;

	g(e tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public void run() {
		e.access$100(tracker, context);
	}
}
