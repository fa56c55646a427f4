package cn.jpush.android.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.Looper;

/** Shows a notification as ongoing while its file downloads, and takes it down when the download ends. */
final class ProgressNotification extends Handler {
	private final Notification notification;
	private final NotificationManager manager;

	ProgressNotification(Looper looper, Notification notification, NotificationManager manager) {
		super(looper);
		this.notification = notification;
		this.manager = manager;
	}

	/**
	 * Posted to the looper's thread, so showing and cancelling run there in call order.
	 */
	void show(final int notificationId, final boolean downloading) {
		post(new Runnable() {
			@Override
			public void run() {
				if (downloading) {
					// The shared notification keeps the ongoing flag once it is set.
					notification.flags |= Notification.FLAG_ONGOING_EVENT;
					manager.notify(notificationId, notification);
				} else {
					manager.cancel(notificationId);
				}
			}
		});
	}
}
