package cn.jpush.android.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** Puts the bitmaps that RichMessageView has cached into its image views, on the main thread. */
final class ViewUpdateHandler extends Handler {
	private final RichMessageView view;

	ViewUpdateHandler(RichMessageView view) {
		super(Looper.getMainLooper());
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		if (view.cachedBitmap != null) {
			view.iconView.setImageBitmap(view.cachedBitmap);
		}
		if (view.cachedBitmap2 != null) {
			view.imageView.setImageBitmap(view.cachedBitmap2);
		}
	}
}
