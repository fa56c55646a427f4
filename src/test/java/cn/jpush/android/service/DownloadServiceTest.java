package cn.jpush.android.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import cn.jpush.android.data.AppEntity;
import cn.jpush.android.data.PushMessage;
import cn.jpush.android.data.RichEntity;
import cn.jpush.android.ui.PushActivity;
import cn.jpush.android.util.DeviceUtils;
import cn.jpush.android.util.PathUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * Only its length and bytes matter: the stored file is compared with it byte for byte.
	 */
	private static final byte[] APK = new byte[20000];
	private final AtomicInteger requests = new AtomicInteger();
	/**
	 * The server holds every request until run() counts this down (at most 5 seconds), so every
	 * entity is started before any download can finish.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private Application app;
	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The set is static and lives across tests, so an entry left by one test would change what
		// the next one downloads.
		DownloadService.runningDownloads.clear();
		// Port 0 takes any free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			// Any path containing "missing" gets a 404 with no body (-1 is the length for "no
			// body"); every other path gets the 20000 bytes.
			boolean found = !exchange.getRequestURI().getPath().contains("missing");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
			exchange.getResponseBody().write(found ? APK : new byte[0]);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static <T extends PushMessage> T entity(T message, String id, String url) {
		message.messageId = id;
		message.title = "t";
		message.downloadUrl = url;
		return message;
	}

	private static AppEntity app(String id, String url) {
		AppEntity entity = entity(new AppEntity(), id, url);
		entity.packageName = "com.example.pushed";
		entity.versionCode = 3;
		return entity;
	}

	/** Starts the service with each entity, waits until the downloads are done and it stops. */
	private void run(PushMessage... entities) throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		for (PushMessage e : entities) {
			service.onStartCommand(new Intent().putExtra(DownloadService.EXTRA_ENTITY, e), 0, 1);
		}
		release.countDown();
		// Waits up to 10 seconds for the service to stop itself, polling every 20 ms.
		long deadline = System.currentTimeMillis() + 10000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
		}
		assertTrue("download ended", shadowOf(service).isStoppedBySelf());
	}

	private static int reports(String id, int code) {
		// For id "a1" and code 1001 this is "msg_id":"a1","result":1001, and the trailing comma
		// keeps 1001 from matching a longer code such as 10011.
		String wanted = "\"msg_id\":\"" + id + "\",\"result\":" + code + ",";
		return (int) ShadowLog.getLogs().stream().filter(l -> l.msg.startsWith("report ") && l.msg.contains(wanted)).count();
	}

	@Test
	public void downloadsAppPackageReportsAndInstallsIt() throws Exception {
		run(app("a1", base + "pkg/app.apk"));
		File file = new File(PathUtil.getDownloadDir(app, "a1") + "app.apk");
		assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
		assertEquals(1, reports("a1", 1001));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(file), install.getData());
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// the progress notification is cleared shortly after the download
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// The cancel is posted to the main looper with a delay, so it has to run within these 500
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void sameEntityStartedTwiceDownloadsOnce() throws Exception {
		AppEntity first = app("a2", base + "app.apk");
		run(first, app("a2", base + "app.apk"));
		// A single request shows the second start with the same id did not download again while
		// the first was held.
		assertEquals(1, requests.get());
		assertEquals(1, reports("a2", 1001));
		assertTrue(first.downloadFinished);
	}

	@Test
	public void packageInstalledAtThatVersionReports1003AndIsNotInstalledAgain() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.pushed";
		info.versionCode = 3;
		shadowOf(app.getPackageManager()).installPackage(info);
		AppEntity entity = app("a3", base + "app.apk");
		run(entity);
		assertEquals(1, reports("a3", 1003));
		assertEquals(0, reports("a3", 1001));
		assertTrue(entity.installed);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void richPageReports1004AndOpensPushActivityWithTheFile() throws Exception {
		run(entity(new RichEntity(), "r1", base + "page.html"));
		assertEquals(1, reports("r1", 1004));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(PushActivity.class.getName(), open.getComponent().getClassName());
		RichEntity shown = (RichEntity) DeviceUtils.getPushMessage(open);
		assertEquals(PathUtil.getDownloadDir(app, "r1") + "page.html", shown.richFilePath);
	}

	@Test
	public void failedDownloadsAreReportedButNotTheDevicesStorage() throws Exception {
		// the URL fails: 1011 and 1022, the user is told
		AppEntity missing = app("e1", base + "missing.zip");
		run(missing);
		assertEquals(1, reports("e1", 1011));
		assertEquals(1, reports("e1", 1022));
		assertTrue(missing.downloadFailed);
		// Toasts are posted to the main looper, so it is idled before they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(DownloadService.runningDownloads.isEmpty());
		// the file cannot be stored: its folder's place is taken by a file; told, not reported
		File dir = new File(PathUtil.getDownloadDir(app, "e2"));
		dir.getParentFile().mkdirs();
		assertTrue(dir.createNewFile());
		run(app("e2", base + "app.apk"));
		// A storage failure is not reported as a failed URL.
		assertEquals(0, reports("e2", 1011));
		shadowOf(Looper.getMainLooper()).idle();
		// The count covers the whole test: one toast from each case.
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
