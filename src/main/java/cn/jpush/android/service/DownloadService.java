package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import cn.jpush.android.api.PushNotifier;
import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.FileVerifier;
import cn.jpush.android.util.HttpRequestTask;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PathUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads what a push brings (an app's package, a rich page or a resource), one at a time, with its
 * progress in a notification; then installs the package, opens the page or shows the notification.
 */
public class DownloadService extends Service {
	public static final String EXTRA_ENTITY = "entity";
	/** The error code of a download that the device could not store. */
	static final int ERROR_STORAGE = -2;
	/** The error code of a download that did not reach the server. */
	static final int ERROR_NETWORK = -1;

	static final List<PushMessage> runningDownloads = new CopyOnWriteArrayList<PushMessage>();

	PushMessage entity;
	NotificationManager notificationManager;
	/** Clears a finished download's progress notification. */
	Handler handler;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				notificationManager.cancel(msg.what);
			}
		};
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final PushMessage message = intent == null ? null : (PushMessage) intent.getSerializableExtra(EXTRA_ENTITY);
		if (message == null) {
			return START_NOT_STICKY;
		}
		synchronized (runningDownloads) {
			for (PushMessage running : runningDownloads) {
				if (running.messageId.equals(message.messageId)) {
					return START_NOT_STICKY;
				}
			}
			runningDownloads.add(message);
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				download(message);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdownNow();
		super.onDestroy();
	}

	private void download(PushMessage message) {
		entity = message;
		int notifyId = PushNotifier.getNotificationId(message, 0);
		DownloadListener listener = new DownloadCallback(this, false, notifyId);
		String path = PathUtil.getDownloadDir(this, message.messageId) + FileVerifier.normalizeName(message.downloadUrl);
		int status;
		try {
			status = HttpRequestTask.fetch(message.downloadUrl, path, listener);
		} catch (FileNotFoundException e) {
			Logger.logException();
			status = ERROR_STORAGE;
		} catch (IOException e) {
			Logger.logException();
			status = ERROR_NETWORK;
		}
		if (status == 200) {
			listener.onFinish(path, false);
		} else {
			listener.onError(status);
		}
	}

	/** Shows how far the entity's download has come. */
	void updateDownloadProgress(PushMessage message, int notifyId, long downloaded, long total) {
		int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
		Notification notification = new Notification(android.R.drawable.stat_sys_download, message.title,
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this, message.title, percent + "%", null);
		notificationManager.notify(notifyId, notification);
	}

	/** A download finished: the package is installed, the page opened, the resource's notification shown. */
	static void onDownloadFinished(DownloadService service, PushMessage message) {
		if (message.isAppEntity()) {
			AppEntity app = (AppEntity) message;
			if (!app.installed) {
				DeviceUtils.installApk(service, app.apkPath);
			}
		} else if (message.isRichEntity()) {
			service.startActivity(DeviceUtils.buildPushIntent(service, message, false).setClass(service,
					PushActivity.class));
		} else {
			PushNotifier.showNotification(service, message);
		}
		service.stopWhenIdle();
	}

	/** A download failed: the user is told. */
	static void onDownloadFailed(DownloadService service, int notifyId, PushMessage message, int errorCode) {
		Logger.warn(null, "download of " + message.messageId + " failed: " + errorCode);
		synchronized (runningDownloads) {
			runningDownloads.remove(message);
		}
		new ToastHandler(service, service).sendEmptyMessage(notifyId);
		service.stopWhenIdle();
	}

	private void stopWhenIdle() {
		synchronized (runningDownloads) {
			if (runningDownloads.isEmpty()) {
				stopSelf();
			}
		}
	}
}
