package cn.jpush.android.service;

import cn.jpush.android.util.Logger;

/** Runs when a local notification is due: the store broadcasts every due one. */
final class LocalNotificationTrigger implements Runnable {
	private final LocalNotificationStore store;
	private final long notificationId;

	LocalNotificationTrigger(LocalNotificationStore store, long notificationId) {
		this.store = store;
		this.notificationId = notificationId;
	}

	@Override
	public void run() {
		Logger.verbose(null, "due: " + notificationId);
		LocalNotificationStore.sendDueNotifications(store, store.context);
	}
}
