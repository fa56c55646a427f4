package cn.jpush.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.RichEntity;
import cn.jpush.android.data.RichMessageView;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.StringUtil;

/** Shows a rich message: its page in a RichMessageView, closed by the view's confirm button. */
public class PushActivity extends Activity {
	private RichMessageView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushMessage message = DeviceUtils.getPushMessage(getIntent());
		// An intent without a message closes the activity before any view exists, which is why
		// onDestroy checks for null.
		if (message == null) {
			finish();
			return;
		}
		view = new RichMessageView(this, message);
		setContentView(view);
		String url = message.downloadUrl;
		// A rich page already saved locally is shown from its file in preference to the download
		// URL.
		if (message instanceof RichEntity && !StringUtil.isEmpty(((RichEntity) message).richFilePath)) {
			url = "file://" + ((RichEntity) message).richFilePath;
		}
		view.showUrl(url, true, false);
		view.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (view != null) {
			view.destroyWebView();
		}
		super.onDestroy();
	}
}
