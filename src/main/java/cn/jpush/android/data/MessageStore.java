/*
 * Keeps message rows in a SQLite table through a MessageDbHelper. open() must run first to obtain
 * the database. After that, insertRecord, updateRecord and markAllDone write rows, and the three
 * query methods move any non-null cursor they get to its first row. readRecord copies the current
 * row into a MessageRecord by column position, so it depends on those queries projecting COLUMNS
 * in its fixed order. Table names, column names and where-clause fragments all come from the
 * decoded STRINGS table, and close() releases the database.
 */
package cn.jpush.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.android.util.Logger;

public final class MessageStore {

    /**
     * Projection shared by all three queries. Its order fixes the positions readRecord reads:
     * position 1 is the STRINGS[11] column and position 7 is the STRINGS[8] column. Reordering it
     * shifts every field readRecord fills.
     */
    public static final String[] COLUMNS;
    private Context context;
    private MessageDbHelper helper;
    /**
     * Null until open() runs. Every instance method other than the constructor dereferences it, so
     * open() has to come first.
     */
    private SQLiteDatabase database;

    static final String[] STRINGS;

    static {
        STRINGS = new String[] {
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode("")
        };
        COLUMNS = new String[] {
                decode(""),
                STRINGS[11],
                STRINGS[1],
                STRINGS[2],
                STRINGS[0],
                STRINGS[9],
                STRINGS[7],
                STRINGS[8]
        };
    }

    // Decodes an obfuscated string by XOR-ing each char with a 5-step rotating key
    private static String decode(String encoded) {
        // Each char is XORed with a key picked by its position modulo 5. For example, position 7
        // gives 7 % 5 = 2 and key 35, and position 5 wraps back to key 2. XOR with the same key
        // twice restores a char, so the mapping is its own inverse.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 120;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public MessageStore(Context context) {
        this.context = context;
    }

    public final void open() {
        helper = new MessageDbHelper(context);
        try {
            database = helper.getWritableDatabase();
        } 
        catch (Exception e) {
            // If opening for writing throws, a read-only handle is taken instead, so the query
            // methods still have a database to use.
            database = helper.getReadableDatabase();
        }
    }

    public final void close() {
        database.close();
    }

    public final long insertRecord(long jid, int seqno, int retries, int type,
                                   String body, long timestamp, long expiry) {
        // New rows take jid, body, timestamp and expiry from the arguments and start with the
        // constant values 1, 0 and 0 in the STRINGS[1], STRINGS[2] and STRINGS[0] columns.
        ContentValues values = new ContentValues();
        values.put(STRINGS[11], Long.valueOf(jid));
        values.put(STRINGS[1], Integer.valueOf(1));
        values.put(STRINGS[2], Integer.valueOf(0));
        values.put(STRINGS[0], Integer.valueOf(0));
        values.put(STRINGS[9], body);
        values.put(STRINGS[7], Long.valueOf(timestamp));
        values.put(STRINGS[8], Long.valueOf(expiry));
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return database.insert(STRINGS[4], null, values);
    }

    public final Cursor queryByMessageId(long jid, int group) {
        // The where clause is built by plain concatenation. For jid 42 the text is STRINGS[10] +
        // "42" + STRINGS[13] + STRINGS[12].
        String select = new StringBuilder(STRINGS[10]).append(jid).append(STRINGS[13]).append(STRINGS[12]).toString();
        Cursor cursor;
        if ((cursor = database.query(true, STRINGS[4], COLUMNS, select, null, null, null, null, null)) != null) {
            // Positioning on the first row here lets readRecord read the cursor without moving it.
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final boolean updateRecord(long jid, int seqno, int retries, int type, String body, long timestamp, long expiry) {
        // Rows are matched by STRINGS[10] followed by the jid digits alone, so every row carrying
        // that jid is overwritten with these values.
        String select = new StringBuilder(STRINGS[10]).append(jid). toString();
        ContentValues values = new ContentValues();
        values.put(STRINGS[11], Long.valueOf(jid));
        values.put(STRINGS[1], Integer.valueOf(seqno));
        values.put(STRINGS[2], Integer.valueOf(retries));
        values.put(STRINGS[0], Integer.valueOf(0));
        values.put(STRINGS[9], body);
        values.put(STRINGS[7], Long.valueOf(timestamp));
        values.put(STRINGS[8], Long.valueOf(expiry));
        // True when at least one row matched and changed, false when none did.
        if (database.update(STRINGS[4], values, select, null) > 0) {
            return true;
        }
        return false;
    }

    public final Cursor queryUnsent(int value, long time) {
        // For time 5000 the clause reads STRINGS[5] + "1" + STRINGS[6] + "5000".
        String select = new StringBuilder(STRINGS[5]).append(1).append(STRINGS[6]).append("").append(time).toString();
        Cursor cursor;
        if ((cursor = database.query(true, STRINGS[4], COLUMNS, select, null, null, null, null, null)) != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public final boolean markAllDone() {
    	ContentValues values;
        // Every row matching the STRINGS[3] clause gets STRINGS[1] = 0, STRINGS[2] = 1 and
        // STRINGS[0] = 0. The result is true if any row changed.
        String where = STRINGS[3];
        (values = new ContentValues()).put(STRINGS[1], Integer.valueOf(0));
        values.put(STRINGS[2], Integer.valueOf(1));
        values.put(STRINGS[0], Integer.valueOf(0));
        if (database.update(STRINGS[4], values, where, null) > 0) {
            return true;
        }
        return false;
    }

    public final Cursor queryTimedOut(long limit, long time) {
        // The clause pairs limit + 300000 with limit itself. For limit 1000 it reads STRINGS[14] +
        // "301000" + STRINGS[6] + "1000".
        String select = new StringBuilder(STRINGS[14]).append(limit + 300000L).append(STRINGS[6]).append("").append(limit).toString();
        Cursor cursor;
        if ((cursor = database.query(true, STRINGS[4], COLUMNS, select, null, null, null, null, null)) != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static void readRecord(Cursor cursor, MessageRecord record) {
        // A null or empty cursor leaves the record untouched and only logs.
        if (cursor == null || cursor.getCount() == 0) {
            Logger.verbose();
            return;
        } 
        if (record == null) {
            record = new MessageRecord();
        }
        // Fields are read by position in COLUMNS order starting at 1, so position 0 is never read.
        record.setJid(cursor.getLong(1));
        record.setSeqno(cursor.getInt(2));
        record.setRetries(cursor.getInt(3));
        record.setType(cursor.getInt(4));
        record.setBody(cursor.getString(5));
        record.setTimestamp(cursor.getLong(6));
        record.setExpiry(cursor.getLong(7));
        record.toString();
        Logger.debug();
    }
}
