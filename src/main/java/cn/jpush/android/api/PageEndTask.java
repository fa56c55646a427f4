package cn.jpush.android.api;

import android.content.Context;

/** The tracker's task when a page ends or the process ends. */
final class PageEndTask implements Runnable {
	private final PageTracker tracker;
	private final Context context;

	PageEndTask(PageTracker tracker, Context context) {
		this.tracker = tracker;
		this.context = context;
	}

	@Override
	public void run() {
		// Runs on the tracker's single executor, so it follows any start task queued before it.
		PageTracker.endPage(tracker, context);
	}
}
