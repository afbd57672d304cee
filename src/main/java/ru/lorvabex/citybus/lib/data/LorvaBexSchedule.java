/*
 * Defines the SQLite Schedule table and turns its rows into LorvaBexRouteState entries for
 * display. Each query reads rows into one reused instance through the inherited fill(cursor), then
 * looks up the route and its start and end points for numbers, type and endpoint names. One select
 * lists arrivals at a stop point as minutes from the current clock. The other lists a route's
 * arrivals in one direction as minutes after midnight, grouped by stop point. Both keep only rows
 * whose date range covers the given date and whose weekday mask includes its day, and both return
 * null when the database is null or closed.
 */
package ru.lorvabex.citybus.lib.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.lorvabex.citybus.lib.annotations.DatabaseField;
import ru.lorvabex.citybus.lib.annotations.JsonField;

public class LorvaBexSchedule extends LorvaBexBase {
    public static final String COL_WEEKDAYS = "weekdays";
    public static final String COL_ARRIVETIME = "arriveTime";
    public static final String COL_DEPARTURETIME = "departureTime";
    public static final String COL_SCHEDULEID = "scheduleId";
    public static final String COL_FLIGHTNUMBER = "flightNumber";
    public static final String COL_DIRECTION = "direction";
    public static final String COL_ROUTE = "routeId";
    public static final String COL_STOPPOINT = "stoppointId";
    public static final String COL_ORDER = "pointOrder";
    public static final String COL_NEXTDAY = "nextDay";
    public static final String COL_DATEFROM = "dateFrom";
    public static final String COL_DATETO = "dateTo";
    private static final String[] COLUMNS = {"_id", COL_WEEKDAYS, COL_ARRIVETIME, COL_DEPARTURETIME, COL_SCHEDULEID,
            COL_FLIGHTNUMBER, COL_DIRECTION, COL_ROUTE, COL_STOPPOINT, COL_ORDER, COL_NEXTDAY, COL_DATEFROM, COL_DATETO};
    public static final String TABLE_NAME = "Schedule";
    /**
     * Route and stop point rows cascade deletes into this table, and a NULL dateTo is what the
     * queries treat as a schedule with no end date.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS Schedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "routeId INTEGER NOT NULL REFERENCES Routes (_id) ON DELETE CASCADE, " +
            "stoppointId INTEGER NOT NULL REFERENCES Stoppoints (_id) ON DELETE CASCADE, " +
            "direction INTEGER NOT NULL, " +
            "weekdays INTEGER NOT NULL, " +
            "arriveTime INTEGER NOT NULL, " +
            "departureTime INTEGER NOT NULL, " +
            "scheduleId INTEGER NOT NULL, " +
            "flightNumber TEXT NOT NULL, " +
            "pointOrder INTEGER NOT NULL, " +
            "nextDay INTEGER DEFAULT 0 NOT NULL, " +
            "dateFrom INTEGER NOT NULL, " +
            "dateTo INTEGER " +
            ");";

    @DatabaseField(name = COL_ORDER)
    @JsonField(name = "Order")
    public Integer Order;
    @DatabaseField(name = COL_STOPPOINT)
    @JsonField(name = "StoppointId")
    public Integer StoppointId;
    @DatabaseField(name = COL_ROUTE)
    @JsonField(name = "RouteId")
    public Integer RouteId;
    @DatabaseField(name = COL_DIRECTION)
    @JsonField(name = "Direction")
    public Integer Direction;
    @DatabaseField(name = COL_FLIGHTNUMBER)
    @JsonField(name = "FlightNumber")
    public String FlightNumber;
    @DatabaseField(name = COL_SCHEDULEID)
    @JsonField(name = "ScheduleId")
    public Integer ScheduleId;
    @DatabaseField(name = COL_WEEKDAYS)
    @JsonField(name = "Weekdays")
    public Integer Weekdays;
    @DatabaseField(name = COL_ARRIVETIME)
    @JsonField(name = "ArriveTime")
    public Long ArriveTime;
    @DatabaseField(name = COL_DEPARTURETIME)
    @JsonField(name = "DepartureTime")
    public Long DepartureTime;
    @DatabaseField(name = COL_NEXTDAY)
    @JsonField(name = "NextDay")
    public Boolean NextDay;
    @DatabaseField(name = COL_DATEFROM)
    @JsonField(name = "DateFrom")
    public Double DateFrom;
    @DatabaseField(name = COL_DATETO)
    @JsonField(name = "DateTo")
    public Double DateTo;

    public LorvaBexSchedule() {
    }

    public LorvaBexSchedule(long id) {
        super(id);
    }

    public static void createTable(SQLiteDatabase database) {
        database.execSQL(CREATE_TABLE);
        Log.d(TABLE_NAME, TABLE_NAME + " created");
    }

    /**
     * The table is rebuilt only when upgrading from version 9, which drops all its rows; any other
     * old version leaves the table untouched.
     */
    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
            case 9:
                db.execSQL("DROP TABLE IF EXISTS " + LorvaBexSchedule.TABLE_NAME);
                LorvaBexSchedule.createTable(db);
        }
        Log.d(TABLE_NAME, TABLE_NAME + " upgraded");
    }

    /**
     * Returns null if the database is null or closed, otherwise an array that may be empty; a null
     * or empty routesFilter accepts every route.
     */
    public static LorvaBexRouteState[] select(SQLiteDatabase database, Date currentDate, Long pointId, HashSet<Long> routesFilter) {
        ArrayList<LorvaBexRouteState> result = null;

        if (database != null && database.isOpen()) {
            result = new ArrayList<LorvaBexRouteState>();

            String[] columns = {COL_ROUTE, COL_ARRIVETIME, COL_NEXTDAY, COL_DIRECTION};
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            int day = cal.get(Calendar.DAY_OF_WEEK);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives one bit per day:
            // Sunday 1, Monday 2, Saturday 64; the query keeps rows where weekdays AND this bit is
            // non-zero.
            int weekday = (int) Math.pow(2, day - 1);
            // Epoch seconds, compared against dateFrom and dateTo in the query.
            long dt = currentDate.getTime() / 1000l;
            // Estimates are measured from the real clock, while the day filter and the midnight
            // base come from currentDate.
            Date now = new Date();
            // Midnight of currentDate in the default time zone; arriveTime is added to it as an
            // offset in seconds.
            Date today = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTime();

            LorvaBexDatabaseHelper.getRoutes(database);

            // Distinct rows ordered by nextDay then arriveTime, so same-day arrivals come first,
            // earliest first, followed by those after midnight.
            Cursor cursor = database.query(true, TABLE_NAME,
                    columns,
                    COL_STOPPOINT + " = ? AND (" + COL_DATEFROM + " < ? AND (" + COL_DATETO + " > ? OR " + COL_DATETO + " IS NULL)) AND " + COL_WEEKDAYS + " & ? > 0",
                    new String[]{String.valueOf(pointId), String.valueOf(dt), String.valueOf(dt), String.valueOf(weekday)},
                    null, null, COL_NEXTDAY + ", " + COL_ARRIVETIME, null);
            try {
                // One instance is reused for every row; each fill overwrites it, and the needed
                // values are copied into a new route state.
                LorvaBexSchedule obj = new LorvaBexSchedule();
                while (cursor.moveToNext()) {
                    obj.fill(cursor);

                    // RouteId is converted to a Long because the set holds Long keys, and an
                    // Integer never equals a Long in contains.
                    if (routesFilter == null || routesFilter.size() == 0 || routesFilter.contains(Long.valueOf(obj.RouteId.toString()))) {
                        // Example: arriveTime 30600 (08:30) and the clock at 08:00 today give
                        // tDiff 1800 and an estimate of 30 minutes; nextDay adds 86400 seconds.
                        long ts = today.getTime() / 1000l + obj.ArriveTime;
                        long tDiff = ts - now.getTime() / 1000l;   //diff in secs
                        long estimateTime = (obj.NextDay ? 24 * 3600 : 0) + tDiff;
                        // Integer division truncates toward zero, so an arrival up to 59 seconds
                        // in the past becomes 0 and is still kept.
                        estimateTime /= 60; //to minuts

                        if (estimateTime >= 0) {
                            // A route that comes back null throws here. The catch below then ends
                            // the loop, and the arrivals collected so far are returned.
                            LorvaBexRoute route = LorvaBexDatabaseHelper.getRoute(database, obj.RouteId);
                            LorvaBexRouteState routeState = new LorvaBexRouteState();
                            routeState.RouteId = obj.RouteId.intValue();
                            routeState.RouteNumber = route.Route;
                            routeState.TransportType = route.Type;
                            routeState.EstimateTime = estimateTime;
                            routeState.RouteDirection = obj.Direction;
                            // These are set to -1 because the stored schedule does not supply
                            // them.
                            routeState.EstimateDistance = -1;
                            routeState.EstimateStations = -1;
                            routeState.EstimateTimeNext = -1;
                            routeState.IsLowFloor = false;

                            // Direction 1 keeps the route's own start and end order; any other
                            // value swaps the begin and end names.
                            if (obj.Direction == 1) {
                                routeState.RouteBeginPointName = route.getStartPoint(database).Name;
                                routeState.RouteEndPointName = route.getEndPoint(database).Name;
                            } else {
                                routeState.RouteBeginPointName = route.getEndPoint(database).Name;
                                routeState.RouteEndPointName = route.getStartPoint(database).Name;
                            }

                            result.add(routeState);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return result == null ? null : result.toArray(new LorvaBexRouteState[]{});
    }

    /**
     * Returns null if the database is null or closed. Otherwise it returns a map from stop point
     * id to that stop's arrivals in query order. forward selects direction 1, anything else
     * selects -1.
     */
    public static HashMap<Long, LorvaBexRouteState[]> select(SQLiteDatabase database, Date currentDate, long routeId, boolean forward) {
        HashMap<Long, ArrayList<LorvaBexRouteState>> points = null;

        if (database != null && database.isOpen()) {
            points = new HashMap<Long, ArrayList<LorvaBexRouteState>>();

            String[] columns = {COL_ROUTE, COL_STOPPOINT, COL_ARRIVETIME, COL_NEXTDAY, COL_DIRECTION};
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentDate);
            int day = cal.get(Calendar.DAY_OF_WEEK);
            int weekday = (int) Math.pow(2, day - 1);
            long dt = currentDate.getTime() / 1000l;

            Cursor cursor = database.query(true, TABLE_NAME,
                    columns,
                    COL_ROUTE + " = ? AND (" + COL_DATEFROM + " < ? AND (" + COL_DATETO + " > ? OR " + COL_DATETO + " IS NULL)) AND " + COL_WEEKDAYS + " & ? > 0 AND " + COL_DIRECTION + " = ?",
                    new String[]{String.valueOf(routeId), String.valueOf(dt), String.valueOf(dt), String.valueOf(weekday), forward ? "1" : "-1"},
                    null, null, COL_NEXTDAY + ", " + COL_ARRIVETIME, null);
            try {
                LorvaBexSchedule obj = new LorvaBexSchedule();
                while (cursor.moveToNext()) {
                    obj.fill(cursor);

                    // Turned into a Long so it can be used as the map key.
                    Long stoppoint = Long.valueOf(obj.StoppointId.toString());
                    LorvaBexRoute route = LorvaBexDatabaseHelper.getRoute(database, obj.RouteId);

                    LorvaBexRouteState routeState = new LorvaBexRouteState();
                    routeState.RouteId = obj.RouteId.intValue();
                    routeState.RouteNumber = route.Route;
                    routeState.TransportType = route.Type;
                    // Minutes after midnight: arriveTime 30600 gives 510, and with nextDay set it
                    // gives 1950, so arrivals after midnight sort after the same day's arrivals.
                    routeState.AbsoluteTime = (int) ((obj.ArriveTime / 60) + (obj.NextDay ? 24 * 60 : 0));
                    routeState.RouteDirection = obj.Direction;
                    routeState.EstimateDistance = -1;
                    routeState.EstimateStations = -1;
                    routeState.IsLowFloor = false;

                    if (obj.Direction == 1) {
                        routeState.RouteBeginPointName = route.getStartPoint(database).Name;
                        routeState.RouteEndPointName = route.getEndPoint(database).Name;
                    } else {
                        routeState.RouteBeginPointName = route.getEndPoint(database).Name;
                        routeState.RouteEndPointName = route.getStartPoint(database).Name;
                    }

                    // The list for a stop point is created the first time a row for it appears.
                    if (!points.containsKey(stoppoint)) {
                        points.put(stoppoint, new ArrayList<LorvaBexRouteState>());
                    }

                    points.get(stoppoint).add(routeState);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        if (points == null) {
            return null;
        }

        // Each stop's list is copied into an array, keeping the query's time order.
        HashMap<Long, LorvaBexRouteState[]> result = new HashMap<Long, LorvaBexRouteState[]>();
        for (Map.Entry<Long, ArrayList<LorvaBexRouteState>> point : points.entrySet()) {
            result.put(point.getKey(), point.getValue().toArray(new LorvaBexRouteState[]{}));
        }

        return result;
    }

    @Override
    public void fill(JsonParser parser, HashMap<String, Field> annotations) throws Exception {
        super.fill(parser, annotations);
    }

    /**
     * Nothing is cached per instance, so there is nothing to reset.
     */
    @Override
    public void clear() {

    }
}
