/*
 * Keeps stop-point groups from the StoppointGroups SQLite table in a static map keyed by id, so
 * the by-id lookup, the list query and the name search hand out shared objects once a group is
 * cached. getInstance returns the cached object or a new unfilled one, and each query method fills
 * that object from its cursor row before storing it in the map. A second static list holds the
 * unfiltered, name-ordered result after its first load. clearCache first calls clear on every
 * cached object, which drops its routes and loaded stop points, and then empties both caches.
 */
package ru.lorvabex.citybus.lib.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.lorvabex.citybus.lib.annotations.DatabaseField;
import ru.lorvabex.citybus.lib.annotations.JsonField;

/**
 * Cтанции (но чаще остановочные ппункты) сгруппированные по роду (имени)
 */
public class LorvaBexStoppointsGroup extends LorvaBexBase {

    /**
     * isSuburb is NOT NULL with default 0 here, the same definition upgradeTable adds to version 9
     * databases, so both paths give the same schema.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS StoppointGroups " +
        "(_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER DEFAULT 1," +
        "name TEXT,lat REAL,lon REAL,hint TEXT,isSuburb INTEGER DEFAULT 0 NOT NULL);";
    public static final String TABLE_NAME = "StoppointGroups";

    public static final String COL_NAME = "name";
    public static final String COL_HINT = "hint";
    public static final String COL_LAT = "lat";
    public static final String COL_LON = "lon";
    public static final String COL_IS_SUBURB = "isSuburb";

    /**
     * Every query in this class selects these columns. select(db, Boolean) and find look each
     * column up by name, so only the inherited fill in select(db, long) could depend on this
     * order.
     */
    private static final String[] COLUMNS = new String[]{"_id", "status", "name", "lat", "lon", "hint", "isSuburb"};
    /**
     * Shared by getInstance, both select methods and find. Objects found here are reused rather
     * than rebuilt, so callers holding a group see later refills of its fields.
     */
    private static final HashMap<Long, LorvaBexStoppointsGroup> CACHE = new HashMap<>();
    /**
     * Filled only by an unfiltered select call that finds it empty, and emptied only by
     * clearCache.
     */
    private static final ArrayList<LorvaBexStoppointsGroup> SORTED_CACHE = new ArrayList<>();

    // "Название" группы остановочных пунктов является условным именем (как правило, по имени ул)
    @DatabaseField(name = COL_NAME)
    @JsonField(name = "Name")
    public String Name;

    // Добавочное название
    @DatabaseField(name = COL_HINT)
    @JsonField(name = "Hint")
    public String Hint;

    @DatabaseField(name = COL_LAT)
    public Double Lat;

    @DatabaseField(name = COL_LON)
    public Double Lon;

    public double Distance;

    @DatabaseField(name = COL_IS_SUBURB)
    @JsonField(name = "IsSuburb")
    public Boolean IsSuburb;

    public final List<LorvaBexRoute> Routes = new ArrayList<>();

    /**
     * Loaded lazily by getPoints and reset to null by clear, which forces the next getPoints call
     * to query again.
     */
    private LorvaBexStoppoint[] mPoints;

    public LorvaBexStoppointsGroup(int id) {
        super(id);
    }

    /**
     * Получение набора остановок, индивидуальных для данной группы
     */
    public LorvaBexStoppoint[] getPoints(SQLiteDatabase db) {
        // The db argument is used only on the first call after construction or clear. Later calls
        // return the stored array and ignore db. If selectGroup returns null, the next call
        // queries again.
        if (mPoints == null) {
            mPoints = LorvaBexStoppoint.selectGroup(db, Id);
        }
        return mPoints;
    }

    @Override
    public void clear() {
        Routes.clear();
        mPoints = null;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Only oldVersion 9 adds the isSuburb column. Any other old version changes nothing here, and
     * newVersion is not read.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 9:
                db.execSQL("ALTER TABLE StoppointGroups ADD COLUMN isSuburb INTEGER DEFAULT 0 NOT NULL;");
        }
    }

    /**
     * A cache miss gives a new object that is not stored, so the caller must put it into CACHE.
     * The Long goes through its string form to Integer, so an id outside int range throws
     * NumberFormatException, and a null id passes the map check but fails on toString.
     */
    public static LorvaBexStoppointsGroup getInstance(Long id) {
        synchronized (CACHE) {
            if (CACHE.containsKey(id)) return CACHE.get(id);
        }
        return new LorvaBexStoppointsGroup(Integer.valueOf(id.toString()));
    }

    /**
     * The cache is checked before db, so a cached group is returned even when db is null. On a
     * miss, a null db, no matching row or a failure while filling gives null. The cursor is closed
     * in every case.
     */
    public static LorvaBexStoppointsGroup select(SQLiteDatabase db, long groupId) {
        synchronized (CACHE) {
            if (CACHE.containsKey(groupId)) return CACHE.get(groupId);
        }

        LorvaBexStoppointsGroup group;

        if (db == null) return null;
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, "_id = ?", new String[]{String.valueOf(groupId)}, null, null, null);
        try {
            if (cursor.moveToNext()) {
                // Usually a new object, since the cache was just checked. If another thread cached
                // the id in between, that shared object is refilled instead.
                group = getInstance(groupId);
                group.fill(cursor);
                synchronized (CACHE) {
                    CACHE.put(groupId, group);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            cursor.close();
        }
        return group;
    }

    /**
     * Получение групп остановок, отсортированных по имени, с отбором по признаку пригорода.
     * Без отбора (isSuburb == null) результат кэшируется.
     */
    public static LorvaBexStoppointsGroup[] select(SQLiteDatabase db, Boolean isSuburb) {
        LorvaBexStoppointsGroup[] result;
        // A filtered call always queries. An unfiltered call queries only while SORTED_CACHE is
        // empty. For example, the first select(db, null) reads and stores all groups, a second one
        // returns a copy of the stored list without touching db, and select(db, true) still
        // queries each time.
        if (isSuburb != null || SORTED_CACHE.size() == 0) {
            String where = null;
            String[] whereArgs = null;

            if (isSuburb != null) {
                where = COL_IS_SUBURB + " = ?";
                // признак хранится как целое 0/1
                whereArgs = new String[]{isSuburb ? "1" : "0"};
            }
            ArrayList<LorvaBexStoppointsGroup> groups = new ArrayList<>();
            Cursor cursor = db.query(TABLE_NAME, COLUMNS, where, whereArgs, null, null, LorvaBexStoppointsGroup.COL_NAME);
            try {
                while (cursor.moveToNext()) {
                    Long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // A cached object is reused and its fields are overwritten with the row's
                    // values, so every holder of that group sees the current database values.
                    LorvaBexStoppointsGroup group = getInstance(id);

                    group.Name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    group.Hint = cursor.getString(cursor.getColumnIndex(COL_HINT));
                    group.Lat = cursor.getDouble(cursor.getColumnIndex(COL_LAT));
                    group.Lon = cursor.getDouble(cursor.getColumnIndex(COL_LON));
                    // Only a stored 1 counts as suburb; 0 or any other integer gives false.
                    group.IsSuburb = cursor.getInt(cursor.getColumnIndex(COL_IS_SUBURB)) == 1;

                    synchronized (CACHE) {
                        CACHE.put(id, group);
                    }

                    groups.add(group);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }

            // The filtered result is never stored, because SORTED_CACHE must hold every group in
            // name order.
            if (isSuburb == null && SORTED_CACHE.size() == 0) SORTED_CACHE.addAll(groups);

            result = groups.toArray(new LorvaBexStoppointsGroup[0]);
        } else {
            // Each call gets a new array, but its elements are the shared cached objects.
            result = SORTED_CACHE.toArray(new LorvaBexStoppointsGroup[0]);
        }
        return result;
    }

    /**
     * Substring match: the query is wrapped in % for LIKE, so any % or _ in it also acts as a LIKE
     * wildcard. No ORDER BY is given. Unlike select(db, Boolean), an object already in CACHE is
     * returned as it is, without being refreshed from the row.
     */
    public static LorvaBexStoppointsGroup[] find(SQLiteDatabase db, String query) {
        ArrayList<LorvaBexStoppointsGroup> groups = new ArrayList<>();
        Cursor cursor = db.query(TABLE_NAME, COLUMNS, COL_NAME + " LIKE ?", new String[]{"%" + query + "%"}, null, null, null);
        try {

            while (cursor.moveToNext()) {
                Long id = cursor.getLong(cursor.getColumnIndex("_id"));

                if (CACHE.containsKey(id)) {
                    groups.add(CACHE.get(id));
                } else {

                    LorvaBexStoppointsGroup group = getInstance(id);

                    group.Name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    group.Hint = cursor.getString(cursor.getColumnIndex(COL_HINT));
                    group.Lat = cursor.getDouble(cursor.getColumnIndex(COL_LAT));
                    group.Lon = cursor.getDouble(cursor.getColumnIndex(COL_LON));
                    group.IsSuburb = cursor.getInt(cursor.getColumnIndex(COL_IS_SUBURB)) == 1;

                    synchronized (CACHE) {
                        CACHE.put(id, group);
                    }

                    groups.add(group);
                }
            }

        } catch (Exception e) {
            Log.d("LorvaBexAddressSearchHelper", e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return groups.toArray(new LorvaBexStoppointsGroup[0]);
    }

    public static void clearCache() {
        // Each object is cleared before the collections are emptied, so callers still holding one
        // lose its routes and points. Objects in both collections are cleared twice, which only
        // repeats the same reset.
        for (LorvaBexBase item : CACHE.values()) {
            item.clear();
        }
        for (LorvaBexBase item : SORTED_CACHE) {
            item.clear();
        }

        CACHE.clear();
        SORTED_CACHE.clear();
    }
}
