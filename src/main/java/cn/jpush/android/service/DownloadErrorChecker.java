package cn.jpush.android.service;

final class DownloadErrorChecker {

	private DownloadErrorChecker() {
	}

	/**
	 * Whether a failed download is the message's failure, to report: every failure but the device's own
	 * storage (DownloadService.ERROR_STORAGE), which says nothing of the message.
	 */
	static boolean shouldReport(int errorCode) {
		return errorCode != DownloadService.ERROR_STORAGE;
	}
}
