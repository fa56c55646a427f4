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

/** The page statistics of the tracker (a process-wide singleton): pages started and ended by name. */
@RunWith(RobolectricTestRunner.class)
public class PageTrackerTest {
	private Application app;
	private PageTracker tracker;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppGlobals.registered = false; // no session report: the page-start task returns at once
		tracker = PageTracker.getInstance();
		tracker.setEnabled(true);
		tracker.onPageEnd(app, null); // closes a page an earlier test left open, recording nothing
		// Fresh records and a null report so each test sees only its own page-end task.
		tracker.records = new ArrayList<>();
		tracker.report = null;
	}

	/** Waits for the page-end task (endPage) on the tracker's executor; it leaves its report in report. */
	private void awaitPageEndTask() throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5_000;
		while (tracker.report == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
		assertNotNull("page-end task did not run", tracker.report);
	}

	/**
	 * Exactly one record, with this name and whole seconds.
	 */
	private void assertRecorded(String name, long seconds) {
		assertEquals(1, tracker.records.size());
		assertEquals(name, tracker.records.get(0).name);
		assertEquals(seconds, tracker.records.get(0).seconds);
	}

	@Test
	public void namedPageIsRecordedWithItsSeconds() throws Exception {
		tracker.onPageStart(app, "Home");
		// Moving the start time back replaces sleeping; 3000 ms records as 3 whole seconds.
		tracker.startTime -= 3_000; // the page started three seconds ago
		tracker.onPageEnd(app, "Home");
		awaitPageEndTask();
		assertRecorded("Home", 3);
	}

	@Test
	public void pageEndedUnderAnotherNameIsNotRecordedButClosed() throws Exception {
		tracker.onPageStart(app, "Home");
		tracker.onPageEnd(app, "Settings");
		assertTrue(tracker.records.isEmpty());

		tracker.onPageStart(app, "Settings"); // not refused: the mismatched end closed "Home"
		tracker.onPageEnd(app, "Settings");
		awaitPageEndTask();
		// No time passed between start and end, so the record holds 0 seconds.
		assertRecorded("Settings", 0);
	}

	@Test
	public void secondStartBeforeAnEndIsRefusedAndSecondEndIgnored() throws Exception {
		tracker.onPageStart(app, "Home");
		tracker.startTime -= 2_000;
		tracker.onPageStart(app, "Other"); // refused: keeps the open page's name and start time
		tracker.onPageEnd(app, "Home");
		tracker.onPageEnd(app, "Home"); // no page open
		awaitPageEndTask();
		// A second end would have made a second record, failing the size check of one.
		assertRecorded("Home", 2);
	}

	@Test
	public void activityCallsFromTheApplicationOrWhenOffStartNoPage() throws Exception {
		tracker.onResume((Context) app); // refused before the activity check, which would throw
		tracker.setEnabled(false);
		tracker.onResume(new android.app.Activity()); // tracking off
		tracker.onPageStart(app, "Home"); // not refused: no page was started above
		tracker.startTime -= 1_000;
		tracker.onPageEnd(app, "Home");
		awaitPageEndTask();
		assertRecorded("Home", 1);
	}
}
