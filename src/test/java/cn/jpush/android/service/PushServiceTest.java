package cn.jpush.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import cn.jpush.android.AppGlobals;
import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.PushLogCounts;
import cn.jpush.android.data.PushLogStore;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.PreferenceUtil;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// These fields are static and outlive a test, so each test starts unregistered, with a
		// known app key.
		PushService.registrationId = 0L;
		PushService.registrationPassword = null;
		PushService.setupValid = false;
		AppGlobals.registered = false;
		AppGlobals.appKey = "test-app-key";
	}

	private void serverAt(String host) {
		Bundle metaData = new Bundle();
		metaData.putString(PushService.SERVER_SETTING, host);
		// Sets the host named by SERVER_SETTING in the app's manifest meta-data; serverAt(null)
		// leaves no host.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	/** Starts the service as Android does and waits for its loop thread. */
	private PushService start() throws InterruptedException {
		// startCommand starts a PushLoopThread; awaitLoop joins it so that the assertions see its
		// results.
		return awaitLoop(Robolectric.buildService(PushService.class, new Intent()).create().startCommand(0, 1).get());
	}

	private static PushService awaitLoop(PushService service) throws InterruptedException {
		// Joins only this service's loop threads. Each must end within 10 seconds; when none is
		// running, this returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof PushLoopThread && ((PushLoopThread) thread).service == service) {
				thread.join(10000L);
				assertFalse(thread.isAlive());
			}
		}
		return service;
	}

	/** Milliseconds until the next task planned on the main looper. */
	private static long nextPlanned() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		main.idle();
		// Idling first runs the tasks already due, so the delay left in milliseconds is that of a
		// task still ahead.
		return main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
	}

	private static boolean reported(String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.startsWith("report {") && item.msg.contains(part)) return true;
		}
		return false;
	}

	@Test
	public void startConnectsAndRegistersThroughTheLoopThread() throws Exception {
		serverAt("127.0.0.1");
		PushService service = start();
		assertEquals("127.0.0.1", PushService.getServerAddress());
		assertNotEquals(0L, PushService.registrationId);
		// QueuePush gives true only for an id the stub server handed out, so this proves
		// registration reached the server.
		assertTrue(PushProtocol.QueuePush(PushService.registrationId, "{}"));
		assertEquals(PushService.registrationId, PreferenceUtil.getLong(app, PushService.KEY_REGISTRATION_ID, 0L));
		// The id is read back both through PreferenceUtil and straight from the "push_preferences"
		// file.
		assertEquals(PushService.registrationId, app.getSharedPreferences("push_preferences", 0).getLong(PushService.KEY_REGISTRATION_ID, 0L));
		assertEquals(PushService.registrationPassword, PreferenceUtil.getString(app, PushService.KEY_REGISTRATION_PASSWORD, null));
		assertNotNull(PushService.registrationPassword);
		assertTrue(AppGlobals.registered);
		// Login stops on a hidden (empty) digest name: the connection is closed and the next one planned.
		assertEquals(0, service.connection);
		// A positive delay means a reconnection is planned.
		assertTrue(nextPlanned() > 0);
	}

	@Test
	public void failuresCloseTheConnectionAndPlanTheNextLater() throws Exception {
		serverAt("127.0.0.1");
		// The stub server refuses registration without an app key.
		AppGlobals.appKey = null; // the server refuses to register without a key
		PushService service = start();
		assertEquals(0L, PushService.registrationId);
		assertNull(PushService.getSessionToken(app));
		assertEquals(0, service.connection);
		long first = nextPlanned();
		assertTrue(first > 0);
		// With no host, the planned connection fails. The delay after it must be longer than the
		// first one.
		serverAt(null); // no server: the planned connection fails and plans the next one, later
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first));
		awaitLoop(service);
		assertEquals(0, service.connection);
		assertTrue(nextPlanned() > first);
	}

	@Test
	public void storedRegistrationIsKeptAndADroppedOneRegistersAnew() throws Exception {
		serverAt("127.0.0.1");
		// A stored id and password are used as they are, without registering again.
		PreferenceUtil.putLong(app, PushService.KEY_REGISTRATION_ID, 42L);
		PreferenceUtil.putString(app, PushService.KEY_REGISTRATION_PASSWORD, "stored");
		PushService service = start();
		assertEquals(42L, PushService.registrationId);
		assertEquals("stored", PushService.registrationPassword);
		service.dropRegistration(); // what a refused login does
		assertEquals(0L, PushService.registrationId);
		assertNull(PushService.getSessionToken(app));
		assertFalse(AppGlobals.registered);
		// After the drop, the loop registers again and gets a new id.
		PushService.startLoop(service);
		awaitLoop(service);
		assertNotEquals(0L, PushService.registrationId);
		assertNotEquals(42L, PushService.registrationId);
	}

	@Test
	public void restartRequestStartsANewLoopBeforeThePlannedOne() throws Exception {
		serverAt("127.0.0.1");
		PushService service = start();
		long id = PushService.registrationId;
		long planned = nextPlanned();
		// The restart runs after 100 ms, before the planned connection. Once it has run, the next
		// planned one must come later than the first.
		PushService.restartAfter(service, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		awaitLoop(service);
		// the new loop ran and ended as the first did, so the next connection is planned later
		assertTrue(nextPlanned() > planned);
		assertEquals(0, service.connection);
		assertEquals(id, PushService.registrationId);
		// The restarting flag is cleared once the new loop has ended.
		assertFalse(service.restarting);
	}

	@Test
	public void pushLogInsertsOneRowPerKeyThenUpdatesItsCounts() {
		PushLogStore log = new PushLogStore(app);
		log.open();
		assertTrue(app.getDatabasePath("push_log.db").exists());
		assertFalse(log.contains("k"));
		// Counts: fail 0, total 1, fast 1, medium 0, slow 0, other 0. The update adds one to fail,
		// total and slow, which gives {1, 2, 1, 0, 1, 0}.
		log.insert("k", "dev", "127.0.0.1", "", "0", 0, 1, 1, 0, 0, 0);
		Cursor cursor = log.query("k");
		PushLogCounts row = PushLogStore.readCounts(cursor);
		cursor.close();
		log.update("k", "dev", "127.0.0.1", "", "1", row.getFailCount() + 1, row.getTotalCount() + 1, row.getFastCount(), row.getMediumCount(), row.getSlowCount() + 1, row.getOtherCount());
		cursor = log.query("k");
		row = PushLogStore.readCounts(cursor);
		cursor.close();
		assertArrayEquals(new int[] { 1, 2, 1, 0, 1, 0 }, new int[] { row.getFailCount(), row.getTotalCount(), row.getFastCount(), row.getMediumCount(), row.getSlowCount(), row.getOtherCount() });
		cursor = log.query("other");
		// A key with no row reads back as null.
		assertNull(PushLogStore.readCounts(cursor));
		cursor.close();
		log.close();
	}

	@Test
	public void receivedMessageIsReportedAndBroadcastToTheApp() throws Exception {
		serverAt("127.0.0.1");
		PushService service = start();
		// Queued before the connection below exists; RecvPush waits up to 5 seconds for it.
		assertTrue(PushProtocol.QueuePush(PushService.registrationId, "{\"type\":1,\"msg_id\":\"7\",\"message\":\"hi\"}"));
		// the loop's own connection is closed at login (hidden digest name): take the push on a connection of our own
		int connection = PushProtocol.InitConn();
		PushProtocol.Connect(connection, "127.0.0.1");
		// The stub hands back the same id for the same app key and device, so this connection
		// reads the service's own queue.
		PushProtocol.RegisterWithBack(connection, new byte[128], AppGlobals.appKey, DeviceUtils.getDeviceId(app));
		// RecvPush has already copied the push into receiveBuffer; handlePush gets only its
		// length.
		service.handlePush(PushProtocol.RecvPush(connection, service.receiveBuffer, 5));
		// The broadcast is limited to the app by a category of its package name.
		assertTrue(shadowOf(app).getBroadcastIntents().get(0).hasCategory(app.getPackageName()));
		assertTrue(reported("\"msg_id\":\"7\",\"result\":1002"));
		assertTrue(reported("\"msg_id\":\"7\",\"result\":1018"));
	}

	private static void receive(PushService service, String packet) {
		byte[] bytes = packet.getBytes(StandardCharsets.UTF_8);
		// Places the packet at offset 0 of receiveBuffer, as RecvPush does, and passes its length.
		System.arraycopy(bytes, 0, service.receiveBuffer, 0, bytes.length);
		service.handlePush(bytes.length);
	}

	@Test
	public void downloadsGoToDownloadServiceAndBadPacketsAreDropped() {
		// Created but not started, so no loop thread runs.
		PushService service = Robolectric.buildService(PushService.class).create().get();
		receive(service, "{\"type\":2,\"msg_id\":\"8\",\"package\":\"com.example.app\",\"url\":\"http://127.0.0.1/a.apk\"}");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		AppEntity entity = (AppEntity) started.getSerializableExtra(DownloadService.EXTRA_ENTITY);
		assertEquals("com.example.app", entity.packageName);
		assertEquals("http://127.0.0.1/a.apk", entity.downloadUrl);
		// An unknown type, a download without package or url, and text that is not JSON: each is
		// dropped with no service, no report and no broadcast.
		receive(service, "{\"type\":9,\"msg_id\":\"9\"}");
		receive(service, "{\"type\":2,\"msg_id\":\"9\"}");
		receive(service, "not json");
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(reported("\"msg_id\":\"9\""));
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
	}
}
