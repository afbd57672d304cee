/*
 * Keeps a SQLite table of notification records, each with a unique UUID and tied to a MyPoints
 * row, and maps rows to immutable objects. Rows take their timestamp from SQLite's UTC
 * CURRENT_TIMESTAMP. insert first purges rows older than NOTIFICATION_TIMEOUT, and selectByMyPoint
 * only sees rows newer than that, so one two-hour window governs both. createTable must run before
 * the other static methods.
 */
package ru.lorvabex.citybus.lib.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class LorvaBexNotification extends LorvaBexBase{

    public static final String TABLE_NAME = "Notifications";
    public static final String COL_UUID = "uuid";
    public static final String COL_DATETIME = "dateTime";
    public static final String COL_MYPOINT = "myPointId";

    /**
     * UNIQUE ON CONFLICT IGNORE makes inserting an existing uuid a silent no-op rather than an
     * error. The cascade drops a notification when its MyPoints row is deleted, if SQLite foreign
     * keys are enabled.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_UUID + " TEXT NOT NULL UNIQUE ON CONFLICT IGNORE, "
            + COL_DATETIME + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
            + COL_MYPOINT + " INTEGER REFERENCES MyPoints (" + BaseColumns._ID + ") ON DELETE CASCADE "
            + ");";

    /**
     * Spliced into SQLite datetime() modifiers as '-2 hours', so it must stay a valid modifier
     * string.
     */
    private static final String NOTIFICATION_TIMEOUT = "2 hours";

    private static final String[] COLUMNS = new String[] {
            BaseColumns._ID,
            COL_UUID,
            COL_DATETIME,
            COL_MYPOINT
    };

    public final String UUID;
    public final long MyPointId;
    public final Date DateTime;

    public LorvaBexNotification(long id, String uuid, long myPointId) {
        super(id);
        UUID = uuid;
        MyPointId = myPointId;
        DateTime = new Date();
    }

    public LorvaBexNotification(long id, String uuid, long myPointId, Date dateTime) {
        super(id);
        UUID = uuid;
        MyPointId = myPointId;
        DateTime = dateTime;
    }

    public static void createTable(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
    }

    /**
     * Expired rows are purged before inserting. The returned object is built from the arguments
     * and db.insert's result, not read back, so its DateTime is device time rather than the stored
     * timestamp.
     */
    public static LorvaBexNotification insert(SQLiteDatabase db, String uuid, long myPointId) {
        deleteOld(db);

        ContentValues initialValues = new ContentValues();
        initialValues.put(COL_UUID, uuid);
        initialValues.put(COL_MYPOINT, myPointId);
        long id = db.insert(TABLE_NAME, null, initialValues);

        return new LorvaBexNotification(id, uuid, myPointId);
    }

    @SuppressLint("SimpleDateFormat")
    public static LorvaBexNotification selectByUUID(SQLiteDatabase db, String uuid) {
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, COL_UUID + " = ?", new String[] {uuid}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                // CURRENT_TIMESTAMP writes 'yyyy-MM-dd HH:mm:ss' in UTC, so the parser needs that
                // pattern and GMT, or the Date would shift by the local offset.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                return new LorvaBexNotification(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_UUID)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(COL_MYPOINT)),
                        formatter.parse(cursor.getString(cursor.getColumnIndexOrThrow(COL_DATETIME))));
            }
        } catch (Exception e) {
            // Any failure, including a parse error, falls through to return null, just like a
            // missing row.
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return null;
    }

    @SuppressLint("SimpleDateFormat")
    public static LorvaBexNotification selectByMyPoint(SQLiteDatabase db, long myPointId) {
        // Only rows newer than now minus the timeout match. For example, at 12:30 UTC the bound is
        // 10:30, so a row stamped 10:00 is ignored. If several rows match, the first one wins.
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, COL_MYPOINT + " = ? AND " + COL_DATETIME + " > datetime(current_timestamp, '-" + NOTIFICATION_TIMEOUT + "')",
                new String[] { String.valueOf(myPointId) }, null, null, null);
        try {
            if (cursor.moveToNext()) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                return new LorvaBexNotification(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COL_UUID)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(COL_MYPOINT)),
                        formatter.parse(cursor.getString(cursor.getColumnIndexOrThrow(COL_DATETIME))));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return null;
    }

    public static void deleteByUUID(SQLiteDatabase db, String uuid) {
        db.delete(TABLE_NAME, COL_UUID + " = ?", new String[] {uuid});
    }

    public static void deleteOld(SQLiteDatabase db) {
        // Compares timestamp text, which works because the stored default and datetime() share one
        // fixed-width format, so text order equals time order.
        db.delete(TABLE_NAME, COL_DATETIME + " < datetime(current_timestamp, '-" + NOTIFICATION_TIMEOUT + "')", null);
    }

    /**
     * All fields are final and nothing is cached, so there is nothing to release.
     */
    @Override
    public void clear() {

    }
}
