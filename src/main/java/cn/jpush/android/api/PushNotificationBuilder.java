package cn.jpush.android.api;

import android.app.Notification;
import android.content.Context;

import cn.jpush.android.AppGlobals;

import java.util.Map;

/**
 * Builds the notification of a push: by default the app's icon and name with the push's content. An app
 * extends it and sets it with JPushInterface.setPushNotificationBuilder to show its own.
 */
public class PushNotificationBuilder {
	String tag;

	/** The builder's tag, handed to the app with each notification it built: the id it was set under. */
	public String getTag() {
		return tag;
	}

	public Notification buildNotification(String content, Map<String, String> extras) {
		Context context = AppGlobals.appContext;
		int icon = context.getApplicationInfo().icon;
		// Falls back to a library icon when the app declares none (id 0).
		Notification notification = new Notification(icon > 0 ? icon : PushNotifier.getIconResId(1), content,
				System.currentTimeMillis());
		// The title is the app's label, and no content intent is set here.
		notification.setLatestEventInfo(context, context.getApplicationInfo().loadLabel(context.getPackageManager()),
				content, null);
		return notification;
	}
}
