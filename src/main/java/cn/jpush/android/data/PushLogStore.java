package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The push log: one row per login key, with the counts of its logins. */
public final class PushLogStore {
	private static final String TABLE = "push_log";
	/**
	 * Order matters: the table definition and readCounts use these positions, with the counts at 5
	 * to 10.
	 */
	private static final String[] COLUMNS = { "key", "device", "server", "local_ip", "result", "fail_count",
			"total_count", "fast_count", "medium_count", "slow_count", "other_count" };

	private final Helper helper;
	private SQLiteDatabase db;

	public PushLogStore(Context context) {
		helper = new Helper(context);
	}

	/** Opens the log. */
	public final void open() {
		// Must run before any query, insert or update, since db is unset until then.
		db = helper.getWritableDatabase();
	}

	/** Closes the log. */
	public final void close() {
		// After close the store needs open again before further use.
		db.close();
	}

	/** Whether the key has a row. */
	public final boolean contains(String key) {
		// Closes the cursor it gets; a cursor from query belongs to its caller.
		Cursor cursor = query(key);
		try {
			return cursor.getCount() > 0;
		} finally {
			cursor.close();
		}
	}

	/** The key's row, positioned on it. */
	public final Cursor query(String key) {
		Cursor cursor = db.query(TABLE, COLUMNS, COLUMNS[0] + " = ?", new String[] { key }, null, null, null);
		// Moved to the first row so readCounts can read at once. With no match the cursor is
		// empty.
		cursor.moveToFirst();
		return cursor;
	}

	public static PushLogCounts readCounts(Cursor cursor) {
		if (cursor == null || cursor.getCount() == 0) {
			return null;
		}
		// Reads by position, so the counts must stay at positions 5 to 10 of COLUMNS. Null when
		// the cursor has no row.
		return new PushLogCounts(cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9),
				cursor.getInt(10));
	}

	/** Inserts the key's first row. */
	public final long insert(String key, String device, String server, String localIp, String result, int failCount,
			int totalCount, int fastCount, int mediumCount, int slowCount, int otherCount) {
		// key is the primary key, so inserting an existing key fails and db.insert returns -1.
		// Check contains first.
		return db.insert(TABLE, null, values(key, device, server, localIp, result, failCount, totalCount, fastCount,
				mediumCount, slowCount, otherCount));
	}

	/** Updates the key's row. */
	public final int update(String key, String device, String server, String localIp, String result, int failCount,
			int totalCount, int fastCount, int mediumCount, int slowCount, int otherCount) {
		// Rewrites every column. Returns the number of rows changed, 0 when the key has no row.
		return db.update(TABLE, values(key, device, server, localIp, result, failCount, totalCount, fastCount,
				mediumCount, slowCount, otherCount), COLUMNS[0] + " = ?", new String[] { key });
	}

	private static ContentValues values(String key, String device, String server, String localIp, String result,
			int failCount, int totalCount, int fastCount, int mediumCount, int slowCount, int otherCount) {
		ContentValues values = new ContentValues();
		values.put(COLUMNS[0], key);
		values.put(COLUMNS[1], device);
		values.put(COLUMNS[2], server);
		values.put(COLUMNS[3], localIp);
		values.put(COLUMNS[4], result);
		values.put(COLUMNS[5], failCount);
		values.put(COLUMNS[6], totalCount);
		values.put(COLUMNS[7], fastCount);
		values.put(COLUMNS[8], mediumCount);
		values.put(COLUMNS[9], slowCount);
		values.put(COLUMNS[10], otherCount);
		return values;
	}

	private static final class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "push_log.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// key is TEXT PRIMARY KEY, giving one row per key.
			db.execSQL("CREATE TABLE " + TABLE + " (" + COLUMNS[0] + " TEXT PRIMARY KEY, " + COLUMNS[1] + " TEXT, "
					+ COLUMNS[2] + " TEXT, " + COLUMNS[3] + " TEXT, " + COLUMNS[4] + " TEXT, " + COLUMNS[5]
					+ " INTEGER, " + COLUMNS[6] + " INTEGER, " + COLUMNS[7] + " INTEGER, " + COLUMNS[8] + " INTEGER, "
					+ COLUMNS[9] + " INTEGER, " + COLUMNS[10] + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
