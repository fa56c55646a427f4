package cn.jpush.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import cn.jpush.android.data.RichEntity;
import cn.jpush.android.data.RichMessageView;
import cn.jpush.android.util.DeviceUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushActivityTest {

	private static ActivityController<PushActivity> start(String filePath) {
		RichEntity message = new RichEntity();
		message.messageId = "r1";
		message.downloadUrl = "http://127.0.0.1/page.html";
		message.richFilePath = filePath;
		Intent intent = DeviceUtils.buildPushIntent(RuntimeEnvironment.getApplication(), message, false);
		return Robolectric.buildActivity(PushActivity.class, intent).setup();
	}

	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		// Only visible views count.
		if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
			found.add(type.cast(view));
		}
		// The WebView's own children are not searched.
		if (view instanceof ViewGroup && !(view instanceof WebView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static <T extends View> T only(PushActivity activity, Class<T> type) {
		List<T> found = find(activity.getWindow().getDecorView(), type, new ArrayList<T>());
		// Exactly one visible view of the type must be present.
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** The name that the page's script calls the app by: RichMessageView's own, hidden, label. */
	private static Object scriptInterface(WebView web) throws Exception {
		Field labels = RichMessageView.class.getDeclaredField("LABELS");
		labels.setAccessible(true);
		// getJavascriptInterface gives null when nothing was added under that name.
		return shadowOf(web).getJavascriptInterface(((String[]) labels.get(null))[9]);
	}

	@Test
	public void showsTheDownloadedPageClosesOnConfirmAndDestroysItsWebView() throws Exception {
		ActivityController<PushActivity> controller = start("/data/push/r1/page.html");
		PushActivity activity = controller.get();
		WebView web = only(activity, WebView.class);
		// A downloaded page is loaded as a file URL of its path.
		assertEquals("file:///data/push/r1/page.html", shadowOf(web).getLastLoadedUrl());
		assertNotNull(scriptInterface(web));
		only(activity, Button.class).performClick();
		assertTrue(activity.isFinishing());
		// The WebView must be destroyed by the time the activity is destroyed.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	@Test
	public void pageNotYetDownloadedLoadsItsUrlAndCannotCallTheApp() throws Exception {
		WebView web = only(start(null).get(), WebView.class);
		// With no file path, the page's download URL is loaded instead, and no script interface is
		// added.
		assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());
		assertNull(scriptInterface(web));
	}

	@Test
	public void intentWithoutMessageFinishes() {
		// Without a message in the intent, the activity finishes during create.
		assertTrue(Robolectric.buildActivity(PushActivity.class, new Intent()).create().get().isFinishing());
	}
}
