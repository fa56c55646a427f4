package cn.jpush.android.util;

import cn.jpush.android.service.DownloadListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/** The request of HttpClientUtil.requestAsync: fetches the URL to the given path, then calls the callback. */
public final class HttpRequestTask implements Runnable {
	private final String uri;
	private final String path;
	private final HttpCallback callback;

	public HttpRequestTask(String uri, String path, HttpCallback callback) {
		this.uri = uri;
		this.path = path;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			int status = fetch(uri, path, null);
			// Any status but 200 is a failure, and its number is passed as the result, e.g. "404".
			callback.onResult(status == HttpStatus.SC_OK, status == HttpStatus.SC_OK ? path : String.valueOf(status));
		} catch (IOException e) {
			Logger.logException();
			// An I/O error still reaches the callback, with the exception's text as the result.
			callback.onResult(false, e.toString());
		}
	}

	/**
	 * Fetches the URL into the file at path, telling progress to the listener when there is one.
	 * The HTTP status: the file is written only on 200; FileNotFoundException when it cannot be stored.
	 */
	public static int fetch(String uri, String path, DownloadListener progress) throws IOException {
		HttpClientUtil.sRequesting = true;
		HttpResponse response = HttpClientUtil.createHttpClient().execute(new HttpGet(uri));
		HttpEntity entity = response.getEntity();
		int status = response.getStatusLine().getStatusCode();
		if (status != HttpStatus.SC_OK || entity == null) {
			if (entity != null) {
				// Drains the body of a refused response so the client can release its connection.
				entity.consumeContent();
			}
			return status;
		}
		File file = new File(path);
		// The result of mkdirs is not checked; a folder that could not be made shows up as
		// FileNotFoundException below.
		file.getParentFile().mkdirs();
		// Negative when the server gives no length; progress then reports the bytes so far as the
		// total, e.g. 8192 of 8192.
		long total = entity.getContentLength();
		long done = 0;
		InputStream in = entity.getContent();
		OutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			// The response stream is closed here because the finally below is not yet entered.
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[8192];
			// Ends at end of stream (-1); with a non-empty buffer read never returns 0.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				done += n;
				if (progress != null) {
					progress.onProgress(done, total > 0 ? total : done);
				}
			}
		} finally {
			out.close();
			in.close();
		}
		return status;
	}
}
