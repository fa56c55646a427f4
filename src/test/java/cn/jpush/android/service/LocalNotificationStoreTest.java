package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.MatrixCursor;
import android.os.Looper;
import android.util.Log;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.MessageRecord;
import cn.jpush.android.data.MessageStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationStoreTest {
	private Application app;
	private LocalNotificationStore store;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		store = LocalNotificationStore.getInstance(app);
	}

	private void add(long id, long inMillis) {
		JPushLocalNotification n = new JPushLocalNotification();
		n.setNotificationId(id);
		// The broadcast time is absolute wall-clock time; inMillis is relative to now.
		n.setBroadcastTime(System.currentTimeMillis() + inMillis);
		n.setTitle("title " + id);
		n.setContent("content " + id);
		store.addNotification(app, n);
	}

	/** True when the trigger of this notification has run (LocalNotificationTrigger logs "due: id"). */
	private static boolean fired(long id) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.tag.equals("LocalNotificationTrigger") && item.msg.equals("due: " + id)) return true;
		}
		return false;
	}

	/** The warning LocalNotificationStore.sendDueNotifications logs when the store fails it. */
	private static boolean storeFailureLogged() {
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.type == Log.WARN && item.tag.equals("LocalNotificationStore")) return true;
		}
		return false;
	}

	@Test
	public void notificationDueWithinFiveMinutesFiresAtItsTime() {
		// 11 is due in one minute, inside the five-minute window. 12 is due in six minutes,
		// outside it.
		add(11, 60_000);
		add(12, 6 * 60_000);
		Looper main = Looper.getMainLooper();
		// 59 s is one second short of the due time; the further 2 s below reach 61 s and pass it.
		shadowOf(main).idleFor(Duration.ofSeconds(59));
		assertFalse(fired(11));
		assertFalse(storeFailureLogged());

		shadowOf(main).idleFor(Duration.ofSeconds(2));
		assertTrue(fired(11));
		// The trigger went to the store for the due rows: MessageStore.open() fails there, because
		// MessageDbHelper.onCreate's CREATE TABLE is built from MessageStore's hidden (empty) names.
		assertTrue(storeFailureLogged());

		shadowOf(main).idleFor(Duration.ofMinutes(10));
		assertFalse("due after five minutes: left to restoreAsync", fired(12));
	}

	@Test
	public void pastDueFiresAtOnceAndNegativeIdIsNeverScheduled() {
		// -5 is past due but must still never fire, while 21, also past due, fires on the first
		// idle.
		add(-5, -1_000);
		add(21, -1_000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fired(21));
		assertFalse(fired(-5));
	}

	@Test
	public void storedRowIsReadBackWithItsWholeId() {
		MatrixCursor cursor = new MatrixCursor(MessageStore.COLUMNS);
		// Values follow the order of MessageStore.COLUMNS. 5_000_000_000 is above the int range,
		// so the id survives only if it is read as a long.
		cursor.addRow(new Object[] { 1, 5_000_000_000L, 1, 0, 0, "{}", 7L, 8L });
		cursor.moveToFirst();
		MessageRecord record = new MessageRecord();
		MessageStore.readRecord(cursor, record);
		assertEquals(5_000_000_000L, record.getJid());
		assertEquals(8L, record.getExpiry());
	}
}
