/*
 * Handler bound to the context's main looper that shows the same fixed toast for every message it
 * receives, whatever the message holds. Because it is built on the main looper, messages can be
 * sent from any thread and the toast is still shown on the UI thread.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

final class ToastHandler extends Handler {
	private static final String toastMessage;

	static {
		toastMessage = decode("");
	}

	// Strings are stored XOR-encoded with a five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 92;
				break;
			case 2:
				key = 6;
				break;
			case 3:
				key = 42;
				break;
			default:
				key = 78;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private Context context;
	final DownloadService service;

	public ToastHandler(DownloadService downloadService, Context context) {
		super(context.getMainLooper());
		service = downloadService;
		this.context = context;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		// The literal 1 equals Toast.LENGTH_LONG. The message fields are never read, so only the
		// arrival of a message matters.
		Toast.makeText(this.context, ToastHandler.toastMessage, 1).show();
	}
}
