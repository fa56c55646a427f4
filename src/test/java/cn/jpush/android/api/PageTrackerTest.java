package cn.jpush.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import cn.jpush.android.AppGlobals;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page statistics of the tracker e (a process-wide singleton): pages started and ended by name. */
@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {
	private Application app;
	private e tracker;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppGlobals.registered = false; // no session report: the page-start task returns at once
		tracker = e.b();
		tracker.a(true);
		tracker.b(app, null); // closes a page an earlier test left open, recording nothing
		tracker.h = new ArrayList<>();
		tracker.r = null;
	}

	/** Waits for the page-end task (access$100) on the tracker's executor; it leaves its report in r. */
	private void awaitPageEndTask() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5_000;
		while (tracker.r == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
		assertNotNull("page-end task did not run", tracker.r);
	}

	private void assertRecorded(String name, long seconds) {
		assertEquals(1, tracker.h.size());
		assertEquals(name, tracker.h.get(0).a);
		assertEquals(seconds, tracker.h.get(0).b);
	}

	@Test
	public void namedPageIsRecordedWithItsSeconds() throws Exception {
		tracker.a(app, "Home");
		tracker.j -= 3_000; // the page started three seconds ago
		tracker.b(app, "Home");
		awaitPageEndTask();
		assertRecorded("Home", 3);
	}

	@Test
	public void pageEndedUnderAnotherNameIsNotRecordedButClosed() throws Exception {
		tracker.a(app, "Home");
		tracker.b(app, "Settings");
		assertTrue(tracker.h.isEmpty());

		tracker.a(app, "Settings"); // not refused: the mismatched end closed "Home"
		tracker.b(app, "Settings");
		awaitPageEndTask();
		assertRecorded("Settings", 0);
	}

	@Test
	public void secondStartBeforeAnEndIsRefusedAndSecondEndIgnored() throws Exception {
		tracker.a(app, "Home");
		tracker.j -= 2_000;
		tracker.a(app, "Other"); // refused: keeps the open page's name and start time
		tracker.b(app, "Home");
		tracker.b(app, "Home"); // no page open
		awaitPageEndTask();
		assertRecorded("Home", 2);
	}

	@Test
	public void activityCallsFromTheApplicationOrWhenOffStartNoPage() throws Exception {
		tracker.a((Context) app); // refused before the activity check, which would throw
		tracker.a(false);
		tracker.a(new android.app.Activity()); // tracking off
		tracker.a(app, "Home"); // not refused: no page was started above
		tracker.j -= 1_000;
		tracker.b(app, "Home");
		awaitPageEndTask();
		assertRecorded("Home", 1);
	}
}
