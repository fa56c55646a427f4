package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.AppGlobals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PushService.t = 0L;
		PushService.u = null;
		AppGlobals.registered = false;
		AppGlobals.appKey = "test-app-key";
	}

	private void pointServerAt(String host) {
		Bundle metaData = new Bundle();
		metaData.putString(PushService.SERVER_SETTING, host);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	@Test
	public void startRegistersWithTheServer() throws Exception {
		pointServerAt("127.0.0.1");
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class, new Intent()).create().startCommand(0, 1);
		PushService service = controller.get();
		for (int i = 0; i < 50 && PushService.u == null; i++) Thread.sleep(100);
		assertNotEquals(0L, PushService.t);
		assertNotNull(PushService.u);
		assertTrue(PushProtocol.QueuePush(PushService.t, "{\"type\":1,\"msg_id\":\"1\",\"message\":\"hi\"}"));
	}
}
