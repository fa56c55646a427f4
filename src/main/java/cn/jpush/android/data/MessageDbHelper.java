package cn.jpush.android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Creates MessageStore's table, under MessageStore's own table and column names. */
final class MessageDbHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "local_notifications.db";

	MessageDbHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String[] c = MessageStore.COLUMNS;
		// Column 1 is UNIQUE, so a second row with its value fails to insert. Column positions
		// must match MessageStore.COLUMNS.
		db.execSQL("CREATE TABLE " + MessageStore.STRINGS[4] + " (" + c[0] + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ c[1] + " INTEGER UNIQUE, " + c[2] + " INTEGER, " + c[3] + " INTEGER, " + c[4] + " INTEGER, "
				+ c[5] + " TEXT, " + c[6] + " INTEGER, " + c[7] + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
