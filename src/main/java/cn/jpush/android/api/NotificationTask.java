package cn.jpush.android.api;

import android.content.Context;

import cn.jpush.android.data.PushMessage;

/** Shows a push's notification off the main thread, where its downloads may run. */
final class NotificationTask implements Runnable {
	private final Context context;
	private final PushMessage message;

	NotificationTask(Context context, PushMessage message) {
		this.context = context;
		this.message = message;
	}

	@Override
	public void run() {
		// The message itself is passed on, so download flags set during dispatch are seen by its
		// other holders.
		PushNotifier.dispatchNotification(context, message);
	}
}
