package cn.jpush.android.api;

import android.content.Context;

/** The tracker's task when a page starts. */
final class PageStartTask implements Runnable {
	private final PageTracker tracker;
	private final Context context;

	PageStartTask(PageTracker tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public void run() {
		// Runs on the tracker's single executor, so start and end tasks keep their call order.
		PageTracker.startPage(tracker, context);
	}
}
