package cn.jpush.android.ui;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import cn.jpush.android.data.PushMessage;

/** What a rich page's script may call: close the page. */
public final class WebViewCallback {
	private final Context context;

	public WebViewCallback(Context context, PushMessage message) {
		this.context = context;
	}

	/**
	 * Only annotated methods are visible to the page's script; close does nothing unless the
	 * context is an activity.
	 */
	@JavascriptInterface
	public void close() {
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
