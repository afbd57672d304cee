/*
 * Stores a single color per transport id in the Transport table and keeps a static id-keyed map of
 * the objects already read or inserted. select serves from that map or loads one row and caches
 * it. insert writes a row and caches a new object built from its arguments. update writes only the
 * color column and returns the object it was given.
 */
package ru.lorvabex.citybus.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * Транспорт
 */
public class LorvaBexTransport extends LorvaBexBase {
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Transport (_id INTEGER " +
        "PRIMARY KEY AUTOINCREMENT, color INTEGER NOT NULL DEFAULT 0);";
    public static final String TABLE_NAME = "Transport";

    public static final String COL_COLOR = "color";

    private static final String[] COLUMNS = new String[]{"_id", COL_COLOR};
    /**
     * Filled by select on a miss and by insert, and emptied only by clearCache.
     */
    private static final HashMap<Long, LorvaBexTransport> CACHE = new HashMap<>();

    public int color;

    public LorvaBexTransport(Long id) {
        super(id);
    }
    public LorvaBexTransport(Integer id) { super(id); }

    public static void clearCache() {
        for (LorvaBexTransport item : CACHE.values()) {
            item.clear();
        }

        CACHE.clear();
    }

    @Override
    public void clear() { }


    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * A cache hit is returned without checking db. On a miss, a null or closed db or no row with
     * this id gives null. The color is read from index 1, which is COL_COLOR in COLUMNS.
     */
    public static LorvaBexTransport select(SQLiteDatabase db, long id) {
        LorvaBexTransport transport = null;
        if (CACHE.containsKey(id)) transport = CACHE.get(id);
        else {
            if (db != null && db.isOpen()) {
                Cursor cursor = db.query(TABLE_NAME, COLUMNS, COLUMNS[0] + " = ?", new String[]{String.valueOf(id)}, null, null, null);

                try {
                    if (cursor.moveToNext()) {
                        transport = CACHE.get(id);
                        if (transport == null) {
                            transport = new LorvaBexTransport(id);
                            transport.color = cursor.getInt(1);
                            CACHE.put(id, transport);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return transport;
    }

    /**
     * The id is written explicitly rather than generated. The row id returned by db.insert is not
     * read, and the object is built from the arguments and cached, replacing any cached object
     * with the same id. A null or closed db gives null.
     */
    public static LorvaBexTransport insert(SQLiteDatabase db, long id, int color) {
        LorvaBexTransport transport = null;
        if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(COLUMNS[0], id);
            values.put(COL_COLOR, color);
            db.insert(TABLE_NAME, null, values);
            transport = new LorvaBexTransport(id);
            transport.color = color;
            CACHE.put(id, transport);
        }
        return transport;
    }

    /**
     * Only color is written, matched by transport.Id. With a null or closed db nothing is written,
     * and the same object is returned either way.
     */
    public static LorvaBexTransport update(SQLiteDatabase db, LorvaBexTransport transport) {
        if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put(COL_COLOR, transport.color);
            db.update(TABLE_NAME, values, COLUMNS[0] + " = ?", new String[]{String.valueOf(transport.Id)});
        }
        return transport;
    }

}
