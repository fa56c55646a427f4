package cn.jpush.android.api;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.service.ServiceInterface;
import cn.jpush.android.util.HttpCallback;

/** The end of a notification's download: the notification is posted with its file, or the failure reported. */
final class DownloadCallback implements HttpCallback {
	private final ProgressNotification progress;
	private final int notificationId;
	private final PushMessage message;

	DownloadCallback(ProgressNotification progress, int notificationId, PushMessage message) {
		this.progress = progress;
		this.notificationId = notificationId;
		this.message = message;
		// Constructing the callback already shows the notification as ongoing, so create one only
		// when its download starts.
		progress.show(notificationId, true);
	}

	@Override
	public void onResult(boolean success, String result) {
		// The ongoing notification is taken down whatever the result, before the result is acted
		// on.
		progress.show(notificationId, false);
		if (success) {
			message.downloadSucceeded = true;
			PushNotifier.postNotification(AppGlobals.appContext, message, true, false);
		} else {
			message.downloadFailed = true;
			ServiceInterface.reportMessageAction(message.messageId, 1011, AppGlobals.appContext);
		}
	}
}
