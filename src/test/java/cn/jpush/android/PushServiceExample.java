package cn.jpush.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.service.PushLoopThread;
import cn.jpush.android.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** README "Run the service": starts the push service as Android does and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceExample {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		Bundle settings = new Bundle();
		settings.putString(PushService.SERVER_SETTING, "127.0.0.1");
		// The server setting goes into the app's meta-data before the service is created.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = settings;
		AppGlobals.appKey = "example-app-key"; // the meta-data name of the app's key is hidden

		Robolectric.buildService(PushService.class, new Intent()).create().startCommand(0, 1);
		// Waits up to 10 s for each push loop thread that exists now; threads started later are
		// not waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof PushLoopThread) thread.join(10000L);
		}

		String stop = "-";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushLoopThread")) {
			// Keeps the first line of the last error the loop logged, Logger's
			// "methodName:lineNumber" place of the call.
			if (item.type == Log.ERROR) stop = "PushLoopThread." + item.msg.split("\n")[0];
		}
		System.out.println("== push service ==");
		System.out.println("connected to:    " + PushService.getServerAddress());
		System.out.println("registration id: " + PushService.registrationId);
		// A connectionState of 0 is read as not logged in.
		System.out.println("logged in:       " + (PushService.connectionState != 0 ? "yes" : "no, the loop ended in its error handler at " + stop));
	}
}
