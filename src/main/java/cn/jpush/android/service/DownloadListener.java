package cn.jpush.android.service;

/** Told how a download goes: its progress, its file, or its error code (an HTTP status, or a negative one). */
public interface DownloadListener {
	void onProgress(long downloaded, long total);

	void onFinish(String path, boolean safe);

	void onError(int errorCode);
}
