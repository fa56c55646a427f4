package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	private void assertStartsPushService(Intent started) {
		assertEquals(new ComponentName(app, PushService.class), started.getComponent());
	}

	@Test
	public void bootConnectivityAndTheAlarmStartThePushService() {
		new PushReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertStartsPushService(shadowOf(app).getNextStartedService());
		new PushReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertStartsPushService(shadowOf(app).getNextStartedService());
		// The alarm's intent carries nothing, yet it also starts the service.
		new AlarmReceiver().onReceive(app, new Intent());
		assertStartsPushService(shadowOf(app).getNextStartedService());
		// None of these three starts an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Anything else is a tapped notification: it is reported (1000) and the app's launcher is opened. */
	@Test
	public void tappedNotificationIsReportedAndOpensTheApp() {
		// A MAIN/LAUNCHER filter is registered so the receiver has a launcher activity to resolve;
		// without it nothing could be opened.
		ComponentName launcher = new ComponentName(app.getPackageName(), "app.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

		new PushReceiver().onReceive(app, new Intent("app.NOTIFICATION_OPENED"));

		assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
		// A tap starts no service.
		assertNull(shadowOf(app).getNextStartedService());
		boolean reported = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ServiceInterface")) {
			reported |= item.msg.startsWith("report ") && item.msg.contains("\"result\":1000");
		}
		assertTrue(reported);
	}
}
