package cn.jpush.android.util;

/** Told how a request of HttpClientUtil.requestAsync ended: on success, the result is the saved file's path. */
public interface HttpCallback {
	/**
	 * On failure, result holds the HTTP status or the exception's text.
	 */
	void onResult(boolean success, String result);
}
