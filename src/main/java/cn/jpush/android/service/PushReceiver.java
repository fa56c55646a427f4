package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.jpush.android.api.PushNotifier;

/**
 * The library's receiver: the system's events (boot, connectivity, packages) start the push service;
 * anything else sent to it is a tapped notification.
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action) || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
				|| Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			context.startService(new Intent(context, PushService.class));
		} else {
			PushNotifier.openNotification(context, intent);
		}
	}
}
