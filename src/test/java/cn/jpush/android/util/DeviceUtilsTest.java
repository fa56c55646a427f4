package cn.jpush.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.util.Log;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.service.PushService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppGlobals.appKey = "test-app-key";
		AppGlobals.skipActivityCheck = true;
	}

	private static List<String> errors() {
		List<String> errors = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DeviceUtils")) {
			if (item.type == Log.ERROR) {
				errors.add(item.msg);
			}
		}
		return errors;
	}

	/**
	 * The check finds the PushService that the manifest declares; its next step looks for a service of a
	 * hidden (empty) action, which none has, so the check fails there, before the receivers.
	 */
	@Test
	public void setupCheckFindsThePushServiceOrNamesItMissing() {
		assertFalse(DeviceUtils.checkManifestSetup(app));
		List<String> errors = errors();
		// Exactly one error is logged. It does not name PushService, because the manifest declares
		// it.
		assertEquals(1, errors.size());
		assertFalse(errors.get(0).contains(PushService.class.getName()));

		ShadowLog.clear();
		// Once the service is removed, the single error names it.
		shadowOf(app.getPackageManager()).removeService(new ComponentName(app, PushService.class));
		assertFalse(DeviceUtils.checkManifestSetup(app));
		errors = errors();
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).contains(PushService.class.getName()));
	}

	/** The IMEI's permission name is hidden (hasPermission throws): the id falls back to a kept UUID. */
	@Test
	public void deviceIdIsOneGeneratedIdAcrossCalls() {
		String id = DeviceUtils.getDeviceId(app);
		// Parsing the id and printing it again gives the same string only for a canonical UUID.
		// The second call must give the same id.
		assertEquals(id, UUID.fromString(id).toString());
		assertEquals(id, DeviceUtils.getDeviceId(app));
	}

	/** No activity of the app answers the push activity's intent: nothing is opened, and nothing fails. */
	@Test
	public void pushActivityWithoutMatchingActivityIsSkipped() {
		DeviceUtils.openPushActivity(app);
		// Nothing is started, and the call throws nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
