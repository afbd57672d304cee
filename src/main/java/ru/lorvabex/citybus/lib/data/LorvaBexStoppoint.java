/*
 * Defines the SQLite Stoppoints table and keeps loaded stop points in two static caches: a map by
 * row id and a name-ordered list of all stops. The query methods first check the map, reuse cached
 * objects through getInstance, refill them from the cursor and store them back. Because of this,
 * repeated queries refresh the same instances. Each instance lazily loads its group and whether
 * any schedule row refers to it. clearCache resets those per-instance values and empties both
 * caches.
 */
package ru.lorvabex.citybus.lib.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import ru.lorvabex.citybus.lib.annotations.DatabaseField;

public class LorvaBexStoppoint extends LorvaBexBase {
    public static final String COL_NAME = "name";
    public static final String COL_LAT = "lat";
    public static final String COL_LON = "lon";
    public static final String COL_DESC = "desc";
    public static final String COL_GROUP = "groupId";
    private static final String[] COLUMNS = {"_id", "status", COL_NAME, COL_LAT, COL_LON, COL_DESC, COL_GROUP};
    public static final String TABLE_NAME = "Stoppoints";
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Stoppoints (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER DEFAULT 1," +
            "name TEXT," +
            "lat REAL," +
            "lon REAL," +
            "desc TEXT," +
            "groupId INTEGER NOT NULL REFERENCES StoppointGroups (_id) ON DELETE CASCADE" +
            ");";

    @DatabaseField(name = COL_NAME)
    public String Name;
    @DatabaseField(name = COL_LAT)
    public Double Lat;
    @DatabaseField(name = COL_LON)
    public Double Lon;
    @DatabaseField(name = COL_DESC)
    public String Desc;
    @DatabaseField(name = COL_GROUP)
    public Integer GroupId;

    /**
     * Cleared by clear(), together with the lazily loaded group and schedule flag.
     */
    public final ArrayList<LorvaBexRoute> Routes = new ArrayList<LorvaBexRoute>();
    public double Distance;

    private LorvaBexStoppointsGroup mGroup;
    private Boolean mHasSchedule;

    public LorvaBexStoppoint(long id) {
        super(id);
    }

    /**
     * Once the full list has been loaded it is served from memory in name order. If the table is
     * empty the list stays empty, so every call queries again.
     */
    public static LorvaBexStoppoint[] select(SQLiteDatabase database) {
        if (SORTED_CACHE.size() != 0) {
            return SORTED_CACHE.toArray(new LorvaBexStoppoint[]{});
        }

        ArrayList<LorvaBexStoppoint> result = new ArrayList<LorvaBexStoppoint>();

        Cursor cursor = database.query(TABLE_NAME, COLUMNS,
                null,
                null, null, null, COL_NAME);
        try {
            Long id;
            LorvaBexStoppoint obj;
            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                obj = LorvaBexStoppoint.getInstance(id);
                obj.fill(cursor);
                synchronized (CACHE) {
                    CACHE.put(id, obj);
                }
                result.add(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }

        // Filled only while still empty, so a list loaded in the meantime is not duplicated.
        if (SORTED_CACHE.size() == 0) {
            SORTED_CACHE.addAll(result);
        }

        return result.toArray(new LorvaBexStoppoint[]{});
    }

    /**
     * Results go into the id cache, so a later select by id returns these objects, but they are
     * not added to the full ordered list.
     */
    public static LorvaBexStoppoint[] selectGroup(SQLiteDatabase database, long groupId) {
        ArrayList<LorvaBexStoppoint> result = new ArrayList<LorvaBexStoppoint>();

        Cursor cursor = database.query(TABLE_NAME, COLUMNS,
                COL_GROUP + " = ?",
                new String[]{String.valueOf(groupId)}, null, null, COL_NAME);
        try {
            Long id;
            LorvaBexStoppoint obj;
            while (cursor.moveToNext()) {
                id = cursor.getLong(cursor.getColumnIndex("_id"));
                obj = LorvaBexStoppoint.getInstance(id);
                obj.fill(cursor);
                synchronized (CACHE) {
                    CACHE.put(id, obj);
                }
                result.add(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }

        return result.toArray(new LorvaBexStoppoint[]{});
    }

    /**
     * Checks the cache first. Otherwise it returns the first matching row, or null when there is
     * no such row or reading fails.
     */
    public static LorvaBexStoppoint select(SQLiteDatabase database, long id) {
        synchronized (CACHE) {
            if (CACHE.containsKey(id)) {
                return CACHE.get(id);
            }
        }

        Cursor cursor = database.query(TABLE_NAME, COLUMNS,
                "_id = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        try {
            LorvaBexStoppoint obj;
            while (cursor.moveToNext()) {
                obj = LorvaBexStoppoint.getInstance(id);
                obj.fill(cursor);
                synchronized (CACHE) {
                    CACHE.put(id, obj);
                }
                return obj;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }
        return null;
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * When the database is null or closed it returns null without caching, so a later call tries
     * again.
     */
    public LorvaBexStoppointsGroup getGroup(SQLiteDatabase database) {
        if (mGroup == null) {
            if (database == null || !database.isOpen()) {
                return null;
            }

            mGroup = LorvaBexStoppointsGroup.select(database, GroupId);
        }

        return mGroup;
    }

    /**
     * The count is cached until clear() runs, so schedule rows added afterwards are not seen until
     * then.
     */
    public boolean hasSchedule(SQLiteDatabase db) {
        if (mHasSchedule == null) {
            Cursor cursor = db.rawQuery(
                    "select COUNT(*) from " + LorvaBexSchedule.TABLE_NAME + " where " + LorvaBexSchedule.COL_STOPPOINT + " = ?",
                    new String[]{
                            String.valueOf(Id)
                    });
            try {
                while (cursor.moveToNext()) {
                    mHasSchedule = cursor.getInt(0) > 0;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return mHasSchedule;
    }

    @Override
    public void clear() {
        Routes.clear();

        mGroup = null;
        mHasSchedule = null;
    }

    /**
     * A new instance is not put into the cache here; the callers store it after filling. An id
     * outside the int range makes Integer.valueOf throw.
     */
    public static LorvaBexStoppoint getInstance(Long id) {
        synchronized (CACHE) {
            if (CACHE.containsKey(id)) {
                return CACHE.get(id);
            }
        }

        return new LorvaBexStoppoint(Integer.valueOf(id.toString()));
    }

    /**
     * Each cached object is cleared before removal, so objects still held elsewhere also lose
     * their routes, group and schedule flag. Objects in both caches are simply cleared twice.
     */
    public static void clearCache() {
        for (LorvaBexBase item : CACHE.values()) {
            item.clear();
        }
        for (LorvaBexBase item : SORTED_CACHE) {
            item.clear();
        }

        CACHE.clear();
        SORTED_CACHE.clear();
    }

    /**
     * Keyed by row id; the query and lookup methods lock on it while reading or writing.
     */
    private static final HashMap<Long, LorvaBexStoppoint> CACHE = new HashMap<Long, LorvaBexStoppoint>();
    private static final ArrayList<LorvaBexStoppoint> SORTED_CACHE = new ArrayList<LorvaBexStoppoint>();
}
