/*
 * Maps a route's working hours for one weekday to a SQLite table, and its static select serves
 * them from a per-day cache. The first select for a new day of year reloads every row for that
 * date's weekday into a map keyed by route id. Later calls on the same day answer from the map
 * without querying.
 */
package ru.lorvabex.citybus.lib.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import ru.lorvabex.citybus.lib.annotations.DatabaseField;
import ru.lorvabex.citybus.lib.annotations.JsonField;
import ru.lorvabex.citybus.lib.helpers.LorvaBexStringHepler;

public class LorvaBexRouteWorktime extends LorvaBexBase {

    public static final String TABLE_NAME = "RouteWorktime";
    public static final String COL_ROUTE = "routeId";
    public static final String COL_WEEKDAY = "weekday";
    public static final String COL_WORK_START = "workStart";
    public static final String COL_WORK_END = "workEnd";

    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_ROUTE + " INTEGER NOT NULL REFERENCES Routes (" + BaseColumns._ID + ") ON DELETE CASCADE, "
            + COL_WEEKDAY + " INTEGER NOT NULL, "
            + COL_WORK_START + " REAL NOT NULL, "
            + COL_WORK_END + " REAL NOT NULL "
            + ");";

    private static final String[] COLUMNS = new String[] {
            BaseColumns._ID,
            COL_WEEKDAY,
            COL_WORK_START,
            COL_WORK_END,
            COL_ROUTE
    };

    @JsonField(name = "RouteId")
    @DatabaseField(name = COL_ROUTE)
    public Integer routeId;

    @JsonField(name = "Weekday")
    @DatabaseField(name = COL_WEEKDAY)
    public Integer weekday;

    @JsonField(name = "WorkStart")
    @DatabaseField(name = COL_WORK_START)
    public Double workStart;

    @JsonField(name = "WorkEnd")
    @DatabaseField(name = COL_WORK_END)
    public Double workEnd;

    private WeakReference<LorvaBexRoute> route = new WeakReference<LorvaBexRoute>(null);

    @Override
    public void clear() {
        route.clear();
    }

    @Override
    public String toString() {
        return String.format("%s - %s", LorvaBexStringHepler.seconds2time(workStart), LorvaBexStringHepler.seconds2time(workEnd));
    }

    public static void createTable(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        Log.d(TABLE_NAME, TABLE_NAME + " created");
    }

    /**
     * Static cache shared by all callers. todayDay starts at 0, which never equals a DAY_OF_YEAR
     * (those start at 1), so the first call always loads.
     */
    private static final HashMap<Integer, LorvaBexRouteWorktime> todayWorktime = new HashMap<Integer, LorvaBexRouteWorktime>();
    private static int todayDay;

    public static LorvaBexRouteWorktime select(SQLiteDatabase db, Integer routeId, Date date) {
        // A null route id or database returns null without touching the cache.
        if (routeId == null || db == null)
            return null;

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int day = cal.get(Calendar.DAY_OF_YEAR);
        // The weekday column is matched against 2 raised to Calendar.DAY_OF_WEEK (1 is Sunday, 7
        // is Saturday), so Monday gives 2^2 = 4.
        int weekday = (int)Math.pow(2, cal.get(Calendar.DAY_OF_WEEK));

        // The cache is keyed by day of year only. A hit returns null, without querying again, for
        // a route that has no row on that weekday.
        if (day == todayDay)
            return todayWorktime.get(routeId);

        todayDay = day;
        todayWorktime.clear();

        Cursor cursor = db.query(TABLE_NAME, COLUMNS, COL_WEEKDAY + " = ?",
                new String[] { String.valueOf(weekday) }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                LorvaBexRouteWorktime w = new LorvaBexRouteWorktime();
                w.fill(cursor);
                // A second row for the same route and weekday replaces the first in the map.
                todayWorktime.put(w.routeId, w);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return todayWorktime.get(routeId);
    }
}
