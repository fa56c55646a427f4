/*
 * Receives the progress, completion and failure callbacks for one download run by DownloadService,
 * and applies them to that service's current entity. Progress goes to the service's progress
 * display unless the download is silent. Completion records the file path according to the kind of
 * entity, reports a status code, posts a delayed handler message keyed by notifyId and then calls
 * DownloadService.onDownloadFinished. Failure cancels the notification, may report the error, and
 * then calls onDownloadFailed. All three callbacks read service.entity, so the service must set it
 * before the download starts.
 */
package cn.jpush.android.service;

import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.PackageChecker;
import cn.jpush.android.data.RichEntity;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.ReportUtil;

final class DownloadCallback implements DownloadListener {
	/**
	 * When true, progress is not forwarded to the service, but completion and error handling still
	 * run in full.
	 */
	final boolean silent;
	/**
	 * Identifies this download's notification: it is the id that is cancelled on error and the
	 * message code posted on success.
	 */
	final int notifyId;
	final DownloadService service;
	private static final String[] strings;

	static {
		strings = new String[] { decode(""), decode(""), decode("") };
	}

	// Strings are stored XOR-encoded with a five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 96;
				break;
			case 1:
				key = 52;
				break;
			case 2:
				key = 49;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 60;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	DownloadCallback(DownloadService downloadService, boolean silent, int notifyId) {
		super();
		service = downloadService;
		this.silent = silent;
		this.notifyId = notifyId;
	}

	@Override
	public final void onProgress(long downloaded, long total) {
		float percent = (((float) downloaded)) / (((float) total)) * 100f;
		new StringBuilder(strings[2]).append(((int) percent)).append(strings[1])
				.append(downloaded).append(strings[0]).append(total).toString();
		Logger.verbose();

		if (this.silent) {
			return;
		}

		// This line is reached only for non-silent downloads. The service receives the raw byte
		// counts, not the computed percentage.
		service.updateDownloadProgress(service.entity, this.notifyId, downloaded, total);
	}

	@Override
	public final void onFinish(String path, boolean safe) {
		// The reported code starts at 1001 and is overridden in this order: 1003 for an app whose
		// package is already installed, 1004 for a rich entity, and finally 1013 whenever safe is
		// true. For example, a rich entity that finishes with safe true reports 1013, not 1004.
		int msg = 1001;

		service.entity.downloadSucceeded = true; // download finish marker

		// The entity leaves the running set as soon as it finishes, whatever its kind.
		DownloadService.runningDownloads.remove(service.entity);

		if (service.entity.isAppEntity()) {
			AppEntity appEntity = (AppEntity) (service.entity);
			appEntity.apkPath = path;
			appEntity.installed = false;

			// installed is reset to false first, so it ends up true only when this check finds the
			// package at the entity's version code.
			if (PackageChecker.isInstalled(appEntity.packageName, appEntity.versionCode, service)) {
				appEntity.installed = true;
				msg = 1003;
			}
		}
		else if (service.entity.isRichEntity()) {
			RichEntity richEntity = (RichEntity) (service.entity);
			richEntity.richFilePath = path;
			msg = 1004;
		}
		else if (service.entity.isResourceEntity()) {
			service.entity.resourcePath = path;
		}

		if (safe) {
			msg = 1013;
		}

		ServiceInterface.reportMessageAction(service.entity.messageId, msg,
				service);

		// Resource entities get no follow-up message. For every other kind, a message whose what
		// is notifyId reaches the service handler 500 ms later.
		if (!service.entity.isResourceEntity()) {
			service.handler.sendEmptyMessageDelayed(this.notifyId, 500);
		}

		service.entity.downloadFinished = true;
		DownloadService.onDownloadFinished(service, service.entity);
	}

	@Override
	public final void onError(int errorCode) {
		String notificationJSON = "";

		service.notificationManager.cancel(this.notifyId);

		// Only codes accepted by shouldReport mark the entity failed and send reports 1011 and
		// 1022. Any other code goes straight to the failure hand-off.
		if (DownloadErrorChecker.shouldReport(errorCode)) {
			service.entity.downloadFailed = true;
			ServiceInterface.reportMessageAction(service.entity.messageId,
					1011, service);

			// For entities that are not AppEntity, the cast throws and is caught here.
			// notificationJSON then stays empty and the 1022 report is still sent.
			try {
				notificationJSON = ((AppEntity) (service.entity))
						.notificationJson;
			}
			catch (Exception e) {
			}

			ServiceInterface.reportMessageActionWithData(
					service.entity.messageId,
					1022,
					ReportUtil.getReportData(service, notificationJSON), service);
		}

		// Both error paths set downloadFinished before control passes to the service.
		service.entity.downloadFinished = true;
		DownloadService.onDownloadFailed(service, this.notifyId, service.entity, errorCode);
	}
}
