/*
 * Keeps statistics records in a local SQLite table and turns them into JSON. A new instance gets a
 * random UUID and the current time in whole seconds. createTable must run before insert, select or
 * delete. select reads rows back and fills instances column by column in COLUMNS order, and delete
 * removes rows by UUID. json() leaves out the sent flag.
 */
package ru.lorvabex.citybus.lib.data.statistics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LorvaBexTransaction {
    public final static String TABLE_NAME = "transactions";
    public final static String COL_UUID = "uuid";
    public final static String COL_TIMESTAMP = "timestamp";
    public final static String COL_CITY = "city";
    public final static String COL_LAT = "lat";
    public final static String COL_LON = "lon";
    public final static String COL_ACCURACY = "accuracy";
    public final static String COL_TYPE = "type";
    public final static String COL_DATA = "data";
    public final static String COL_SENT = "sent";

    private final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            COL_UUID + " TEXT NOT NULL PRIMARY KEY, " +
            COL_TIMESTAMP + " INTEGER NOT NULL, " +
            COL_CITY + " TEXT NOT NULL, " +
            COL_LAT + " REAL, " +
            COL_LON + " REAL, " +
            COL_ACCURACY + " REAL, " +
            COL_TYPE + " TEXT NOT NULL, " +
            COL_DATA + " TEXT NOT NULL, " +
            COL_SENT + " INTEGER NOT NULL DEFAULT 0 " +
            ");";
    /**
     * Order matters: fill reads the cursor by index 0 to 8, so reordering this array would shift
     * every field.
     */
    private final static String[] COLUMNS = { COL_UUID, COL_TIMESTAMP, COL_CITY, COL_LAT, COL_LON, COL_ACCURACY, COL_TYPE, COL_DATA, COL_SENT };

    public String uuid;
    public double timestamp;
    public String city;
    public Double lat, lon;
    public Double accuracy;
    public String type;
    public String data;
    public boolean sent;

    public LorvaBexTransaction() {
        this.uuid = UUID.randomUUID().toString();
        // Milliseconds divided by 1000L give whole seconds, for example 1999 ms gives 1; the long
        // result is then widened to double.
        this.timestamp = new Date().getTime() / 1000L;
    }

    public JSONObject json() throws JSONException {
        JSONObject res = new JSONObject();
        res.put(COL_UUID, uuid);
        res.put(COL_TIMESTAMP, timestamp);
        res.put(COL_CITY, city);

        // putOpt skips a null value, so a record without a location omits lat, lon or accuracy
        // from the object.
        res.putOpt(COL_LAT, lat);
        res.putOpt(COL_LON, lon);
        res.putOpt(COL_ACCURACY, accuracy);

        res.put(COL_TYPE, type);
        res.put(COL_DATA, data);
        return res;
    }

    protected void fill(Cursor cursor) {
        uuid = cursor.getString(0);
        timestamp = cursor.getDouble(1);
        city = cursor.getString(2);
        // The isNull checks keep SQL NULL as a Java null instead of whatever getDouble yields for
        // such a column.
        lat = cursor.isNull(3) ? null : cursor.getDouble(3);
        lon = cursor.isNull(4) ? null : cursor.getDouble(4);
        accuracy = cursor.isNull(5) ? null : cursor.getDouble(5);
        type = cursor.getString(6);
        data = cursor.getString(7);
        // insert writes 0 or 1 here; any non-zero value reads as true.
        sent = cursor.getInt(8) != 0;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    public static void insert(SQLiteDatabase db, LorvaBexTransaction t) {
        ContentValues values = new ContentValues(COLUMNS.length);
        values.put(COL_UUID, t.uuid);
        values.put(COL_TIMESTAMP, t.timestamp);
        values.put(COL_CITY, t.city);
        // A null lat, lon or accuracy is stored as NULL in its nullable REAL column.
        values.put(COL_LAT, t.lat);
        values.put(COL_LON, t.lon);
        values.put(COL_ACCURACY, t.accuracy);
        values.put(COL_TYPE, t.type);
        values.put(COL_DATA, t.data);
        values.put(COL_SENT, t.sent ? 1 : 0);
        // On a constraint failure, such as a duplicate uuid, SQLiteDatabase.insert returns -1
        // instead of throwing.
        db.insert(TABLE_NAME, null, values);
    }

    /**
     * A null sent returns every row, while true or false filters on the stored 1 or 0. No ordering
     * is requested, and an empty match gives an empty array.
     */
    public static LorvaBexTransaction[] select(SQLiteDatabase db, Boolean sent) {
        List<LorvaBexTransaction> result = new ArrayList<>();

        String selection = null;
        String[] selectionArgs = null;
        if (sent != null) {
            selection = COL_SENT + " = ?";
            selectionArgs = new String[]{ sent ? "1" : "0" };
        }

        Cursor cursor = db.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null,null,null);
        try {
            while (cursor.moveToNext()) {
                // The UUID and time made by the constructor are overwritten by fill.
                LorvaBexTransaction t = new LorvaBexTransaction();
                t.fill(cursor);
                result.add(t);
            }
        } finally {
            cursor.close();
        }

        return result.toArray(new LorvaBexTransaction[0]);
    }

    /**
     * All deletions run in one transaction, so they commit together or not at all if one throws. A
     * uuid no longer in the table deletes nothing, and the single whereArgs array is reused for
     * each item.
     */
    public static void delete(SQLiteDatabase db, LorvaBexTransaction[] list) {
        db.beginTransaction();
        try {
            String[] whereArgs = new String[1];
            for (LorvaBexTransaction t : list) {
                whereArgs[0] = t.uuid;
                db.delete(TABLE_NAME, COL_UUID + " = ?", whereArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
