/*
 * Stores local notifications in a MessageStore database and delivers them as ordered broadcasts to
 * the host package at their broadcast time. Adding a notification inserts or updates its row, and
 * when the time is less than five minutes away it also posts a trigger on a main-looper Handler.
 * rescheduleDue posts triggers for the rows returned by queryTimedOut, and sendDueNotifications
 * broadcasts the rows returned by queryUnsent and rewrites each one. Every method shares one
 * lazily created dbHelper and one notificationRecord that each read overwrites. Each operation
 * opens and closes the database itself.
 */
package cn.jpush.android.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.data.JPushLocalNotification;
import cn.jpush.android.data.MessageRecord;
import cn.jpush.android.data.MessageStore;
import cn.jpush.android.util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LocalNotificationStore {
	private static LocalNotificationStore instance;
	private static ExecutorService executor;
	private Handler handler;
	/**
	 * Created by whichever method needs it first from that call's context, and never reset
	 * afterwards.
	 */
	static MessageStore dbHelper;
	/**
	 * A single record reused by every read: readRecord overwrites it, so its values must be used
	 * before the next query.
	 */
	static MessageRecord notificationRecord;
	Context context;
	String packageName;
	static final String[] strings;

	static {
		strings = new String[] { decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode(""), decode(""), decode(""), decode(""),
				decode(""), decode("") };
		LocalNotificationStore.instance = null;
		// Because the executor has one thread, restore tasks run one at a time in the order they
		// were submitted.
		LocalNotificationStore.executor = Executors.newSingleThreadExecutor();
		LocalNotificationStore.dbHelper = null;
		LocalNotificationStore.notificationRecord = new MessageRecord();
	}

	// Strings are stored XOR-encoded with a five-value key.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 80;
				break;
			case 1:
				key = 30;
				break;
			case 2:
				key = 39;
				break;
			case 3:
				key = 15;
				break;
			default:
				key = 43;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	private LocalNotificationStore(Context context) {
		super();
		this.handler = null;
		this.context = null;
		this.packageName = "";
		Logger.verbose();
		// Triggers run on the main thread no matter which thread scheduled them, including the
		// restore executor.
		this.handler = new Handler(Looper.getMainLooper());
		this.context = context;
		this.packageName = this.context.getPackageName();
	}

	/**
	 * Only the first caller's context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static LocalNotificationStore getInstance(Context context) {
		Logger.verbose();

		if (LocalNotificationStore.instance == null) {
			LocalNotificationStore.instance = new LocalNotificationStore(
					context);
		}

		return LocalNotificationStore.instance;
	}

	public static void initDatabase(Context context) {
		Logger.debug(LocalNotificationStore.strings[1], LocalNotificationStore.strings[0]);

		if (LocalNotificationStore.dbHelper == null) {
			LocalNotificationStore.dbHelper = new MessageStore(context);
		}

		LocalNotificationStore.dbHelper.open();

		// The result of markAllDone affects only logging; the database is closed either way.
		if (LocalNotificationStore.dbHelper.markAllDone()) {
			Logger.verbose();
		}

		LocalNotificationStore.dbHelper.close();
	}

	/**
	 * Nothing is deleted. A matching row with a positive seqno is rewritten with flags 0, 1, 0,
	 * keeping its body, timestamp and expiry. Returns false only when an exception is thrown, so
	 * it returns true even when no row matched.
	 */
	public static boolean removeNotification(Context context,
			long notificationId) {
		Logger.debug(LocalNotificationStore.strings[1], LocalNotificationStore.strings[4]);

		if (LocalNotificationStore.dbHelper == null) {
			LocalNotificationStore.dbHelper = new MessageStore(context);
		}

		Cursor cursor = null;

		try {
			LocalNotificationStore.dbHelper.open();
			cursor = LocalNotificationStore.dbHelper.queryByMessageId(notificationId, 0);
			MessageStore.readRecord(cursor, LocalNotificationStore.notificationRecord);

			if (LocalNotificationStore.notificationRecord.getSeqno() > 0) {
				new StringBuilder(LocalNotificationStore.strings[5])
						.append(LocalNotificationStore.notificationRecord.getSeqno())
						.toString();
				Logger.verbose();
				LocalNotificationStore.dbHelper.updateRecord(notificationId, 0, 1, 0,
						LocalNotificationStore.notificationRecord.getBody(),
						LocalNotificationStore.notificationRecord.getTimestamp(),
						LocalNotificationStore.notificationRecord.getExpiry());
			}

			LocalNotificationStore.dbHelper.close();
		}
		catch (Exception e) {
			return false;
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return true;
	}

	public final boolean addNotification(Context context,
			JPushLocalNotification notification) {
		Logger.debug(LocalNotificationStore.strings[1], LocalNotificationStore.strings[3]);

		long broadcastTime = notification.getBroadcastTime();
		long timeNow = System.currentTimeMillis();
		// Negative when the time has already passed. For example, a time 2000 ms ago gives -2000,
		// and scheduleAlarm then posts the trigger at once.
		long timeUntilBroadcast = broadcastTime - timeNow;

		// A stopped push service is only logged; the notification is still stored and scheduled.
		if (ServiceInterface.isPushStopped(context)) {
			Logger.verbose();
		}

		if (LocalNotificationStore.dbHelper == null) {
			LocalNotificationStore.dbHelper = new MessageStore(context);
		}

		Cursor dbCursor = null;

		try {
			LocalNotificationStore.dbHelper.open();
			dbCursor = LocalNotificationStore.dbHelper
					.queryByMessageId(notification.getNotificationId(), 0);

			MessageStore.readRecord(dbCursor, LocalNotificationStore.notificationRecord);

			// A stored jid equal to the id means the row exists and is updated; any other value
			// inserts a new row.
			if (LocalNotificationStore.notificationRecord.getJid() != notification
					.getNotificationId()) {
				LocalNotificationStore.dbHelper.insertRecord(notification
						.getNotificationId(), 1, 0, 0, notification.toJSON(),
						notification.getBroadcastTime(), timeNow);
			}
			else {
				LocalNotificationStore.dbHelper.updateRecord(notification
						.getNotificationId(), 1, 0, 0, notification.toJSON(),
						notification.getBroadcastTime(), timeNow);
			}

			LocalNotificationStore.dbHelper.close();
		}
		catch (Exception e) {
		}
		finally {
			if (dbCursor != null) {
				dbCursor.close();
			}
		}

		// Only notifications due within 300000 ms (five minutes) are scheduled in memory. For
		// example, one due in 120000 ms is posted with that delay, while one due in 600000 ms is
		// only stored here.
		if (timeUntilBroadcast < 300000) {
			this.scheduleAlarm(notification.getNotificationId(),
					timeUntilBroadcast);
			return true;
		}

		return true;
	}

	/**
	 * Posts a trigger for every row returned by queryTimedOut for now and 300000, using its
	 * timestamp minus now as the delay, so rows already past their time fire immediately.
	 */
	public final void rescheduleDue(Context context) {
		Cursor dbCursor;

		Logger.verbose();

		try {
			if (LocalNotificationStore.dbHelper == null) {
				LocalNotificationStore.dbHelper = new MessageStore(context);
			}

			dbCursor = null;

			try {
				LocalNotificationStore.dbHelper.open();

				long now = System.currentTimeMillis();

				dbCursor = LocalNotificationStore.dbHelper.queryTimedOut(now, 300000);

				// An empty result makes moveToFirst false, so nothing is scheduled.
				if (dbCursor.moveToFirst()) {
					do {
						MessageStore.readRecord(dbCursor,
								LocalNotificationStore.notificationRecord);
						this.scheduleAlarm(
								LocalNotificationStore.notificationRecord
										.getJid(),
								(LocalNotificationStore.notificationRecord
										.getTimestamp() - now));
					} while (dbCursor.moveToNext());
				}

				LocalNotificationStore.dbHelper.close();
			}
			catch (Exception ignored) {
			}
			finally {
				if (dbCursor != null) {
					dbCursor.close();
				}
			}

			return;
		}
		catch (Exception e) {
			new StringBuilder(LocalNotificationStore.strings[6]).append(e)
					.toString();
			Logger.verbose();
			e.printStackTrace();
		}
	}

	/**
	 * Returns immediately; the restore runs later on the shared single-thread executor.
	 */
	public final void restoreAsync(Context context) {
		Logger.verbose();
		LocalNotificationStore.executor.execute(new LocalNotificationRestorer(this, context));
	}

	private void scheduleAlarm(long notificationId, long timeUntilBroadcast) {
		Logger.verbose();

		// Negative ids are rejected with an error log and nothing is posted.
		if (notificationId < 0) {
			Logger.error();
			return;
		}

		if (this.handler != null) {
			Runnable fireNotification = new LocalNotificationTrigger(this, notificationId);

			// A delay of zero or less posts the trigger to run as soon as the main looper gets to
			// it.
			if (timeUntilBroadcast <= 0) {
				Logger.verbose();
				this.handler.post(fireNotification);
				return;
			}

			new StringBuilder(LocalNotificationStore.strings[7]).append(
					timeUntilBroadcast).toString();
			Logger.verbose();

			this.handler.postDelayed(fireNotification, timeUntilBroadcast);
		}
	}

	/**
	 * Sends an ordered broadcast that is limited to receivers holding the permission formed by
	 * packageName plus a suffix, with packageName also added as a category. The extras carry the
	 * content, the package, the location and the int 1.
	 */
	final void sendNotificationBroadcast(Context context, String location,
			String packageName, String content) {
		Logger.verbose();

		Intent broadcastIntent = new Intent(
				LocalNotificationStore.strings[13]);
		broadcastIntent.putExtra(LocalNotificationStore.strings[10], content);
		broadcastIntent.putExtra(LocalNotificationStore.strings[8], packageName);
		broadcastIntent.putExtra(LocalNotificationStore.strings[12], location);
		broadcastIntent.putExtra(LocalNotificationStore.strings[11], 1);
		broadcastIntent.addCategory(packageName);

		context.sendOrderedBroadcast(broadcastIntent, packageName
				+ LocalNotificationStore.strings[9]);

		Logger.verbose();
	}

	// Broadcasts every stored notification whose time has passed and marks it as sent.
	static void sendDueNotifications(LocalNotificationStore store, Context context) {
		Logger.verbose();

		Cursor cursor = null;

		try {
			if (LocalNotificationStore.dbHelper == null) {
				LocalNotificationStore.dbHelper = new MessageStore(context);
			}

			LocalNotificationStore.dbHelper.open();

			long now = System.currentTimeMillis();

			// Each matching row is broadcast first and then rewritten in the loop below. An
			// exception partway through ends the pass, and the remaining rows are not sent.
			cursor = LocalNotificationStore.dbHelper.queryUnsent(1, now);

			if (cursor.moveToFirst()) {
				do {
					MessageStore.readRecord(cursor,
							LocalNotificationStore.notificationRecord);
					store.sendNotificationBroadcast(context, "", store.packageName,
							LocalNotificationStore.notificationRecord.getBody());
					// Flags are set to 0, 0, 0, while the body, timestamp and expiry are kept.
					LocalNotificationStore.dbHelper.updateRecord(
							LocalNotificationStore.notificationRecord.getJid(), 0, 0, 0,
							LocalNotificationStore.notificationRecord.getBody(),
							LocalNotificationStore.notificationRecord.getTimestamp(),
							LocalNotificationStore.notificationRecord.getExpiry());
				} while (cursor.moveToNext());
			}

			LocalNotificationStore.dbHelper.close();
		}
		catch (Exception e) {
			Logger.warn(LocalNotificationStore.strings[1],
					new StringBuilder(LocalNotificationStore.strings[2])
							.append(e.getMessage()).toString());
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
