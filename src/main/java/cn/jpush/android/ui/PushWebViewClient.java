package cn.jpush.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.jpush.android.data.PushMessage;

/** Keeps a rich page's links to the web in its view; other links open in the app that handles them. */
public final class PushWebViewClient extends WebViewClient {

	public PushWebViewClient(PushMessage message) {
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Web and local file links stay in this view: returning false lets the WebView load them
		// itself.
		if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
			return false;
		}
		// Any other scheme goes to the app that handles it; returning true keeps the WebView from
		// loading it.
		view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}
}
