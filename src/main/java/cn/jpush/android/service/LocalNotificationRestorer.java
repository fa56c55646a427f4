package cn.jpush.android.service;

import android.content.Context;

/** The task of LocalNotificationStore.restoreAsync: schedules the notifications due within five minutes. */
final class LocalNotificationRestorer implements Runnable {
	private final LocalNotificationStore store;
	private final Context context;

	LocalNotificationRestorer(LocalNotificationStore store, Context context) {
		this.store = store;
		this.context = context;
	}

	@Override
	public void run() {
		store.rescheduleDue(context);
	}
}
