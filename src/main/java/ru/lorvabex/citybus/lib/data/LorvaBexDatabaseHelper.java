/*
 * Keeps the SQLite schema for stops, stop groups, routes and their ordered route points, and
 * serves route data to the rest of the library. getInstance builds a helper on a database file
 * named after the city code in settings. SQLiteOpenHelper then runs onCreate or the fall-through
 * onUpgrade when that file is first opened. The static query methods take an already open
 * SQLiteDatabase and build LorvaBexRoute objects through a static cache keyed by _id, so
 * getRoutes, getRoute and the per-stop and per-point lookups hand back the same objects.
 * clearCache empties that cache and the caches of the other model classes, and several older
 * lookups only pass through to the model classes' own select methods.
 */
package ru.lorvabex.citybus.lib.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.mapkit.LorvaBexGeoHelper;

/**
 * Instances differ only in their database file name. All caching lives in static fields, so every
 * instance shares one route cache whatever file it opened.
 */
public class LorvaBexDatabaseHelper extends SQLiteOpenHelper
{
    private static final String TAG = LorvaBexDatabaseHelper.class.getSimpleName();

    /**
     * File name used when the city code cannot be read from settings, and the name of the fallback
     * database file.
     */
    public static final String DATABASE_NAME = "KrasBus";
    /**
     * When a file was created under a lower number, SQLiteOpenHelper calls onUpgrade with that old
     * number on the next open, and onUpgrade picks its steps from it.
     */
    private static final int DATABASE_VERSION = 13;

    public static final String TABLE_STOPPOINTS = "Stoppoints";
    public static final String TABLE_ROUTES = "Routes";
    public static final String TABLE_ROUTEPOINTS = "RoutePoints";
    public static final String TABLE_MYPOINTROUTES = "MyPointsRoutes";
    public static final String TABLE_DATAVERSION = "DataVersion";
    /**
     * No table by this name is created here. It is only dropped by onUpgrade when upgrading from
     * version 8 or lower.
     */
    public static final String TABLE_ROUTESCHEDULES = "RouteSchedules";

    public static final String COL_STOPPOINTS_LAT = "lat";
    public static final String COL_STOPPOINTS_LON = "lon";
    public static final String COL_STOPPOINTS_NAME = "name";
    public static final String COL_STOPPOINTS_DESC = "desc";
    public static final String COL_STOPPOINTS_GROUP = "groupId";
    public static final String COL_STOPPOINTS_STATUS = "status";

    public static final String COL_ROUTES_NAME = "name";
    public static final String COL_ROUTES_ROUTE = "route";
    public static final String COL_ROUTES_TYPE = "type";
    public static final String COL_ROUTES_STATUS = "status";
    public static final String COL_ROUTES_STARTPOINT = "startPoint";
    public static final String COL_ROUTES_ENDPOINT = "endPoint";
    public static final String COL_ROUTES_SIGNLEDIRECTION = "singleDirection";

    public static final String COL_ROUTEPOINTS_ROUTE = "routeId";
    public static final String COL_ROUTEPOINTS_POINT = "stoppointId";
    public static final String COL_ROUTEPOINTS_DIRECTION = "direction";
    /**
     * The square brackets quote ORDER, a reserved word in SQL, so the constant can be put into
     * queries as it stands.
     */
    public static final String COL_ROUTEPOINTS_ORDER = "[order]";

    /**
     * Bracketed for the same reason as the order column: TABLE is a reserved word.
     */
    public static final String COL_DATAVERSION_TABLE = "[table]";
    public static final String COL_DATAVERSION_VERSION = "version";

    public static final String COL_MYPOINTROUTES_MYPOINT = "myPointId";
    public static final String COL_MYPOINTROUTES_ROUTE = "routeId";

    /**
     * New rows default to status 1, type 1 and singleDirection 0. Where SQLite enforces foreign
     * keys, deleting the stoppoint a route starts or ends at also deletes the route.
     */
    private static final String CREATE_ROUTES = "CREATE TABLE IF NOT EXISTS " + TABLE_ROUTES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_ROUTES_STATUS + " INTEGER DEFAULT 1," +
            COL_ROUTES_NAME + " TEXT," +
            COL_ROUTES_ROUTE + " TEXT," +
            COL_ROUTES_TYPE + " INTEGER DEFAULT 1," +
            COL_ROUTES_SIGNLEDIRECTION + " INTEGER DEFAULT 0," +
            COL_ROUTES_STARTPOINT + " INTEGER REFERENCES " + TABLE_STOPPOINTS + " (_id) ON DELETE CASCADE, " +
            COL_ROUTES_ENDPOINT + " INTEGER REFERENCES " + TABLE_STOPPOINTS + " (_id) ON DELETE CASCADE );";

    /**
     * Both references are NOT NULL, so a route point always names a route and a stoppoint. The
     * code here treats direction 1 as forward and -1 as backward, and sorts by order within each
     * direction.
     */
    private static final String CREATE_ROUTEPOINTS = "CREATE TABLE IF NOT EXISTS " + TABLE_ROUTEPOINTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_ROUTEPOINTS_ROUTE + " INTEGER NOT NULL REFERENCES " + TABLE_ROUTES + " (_id) ON DELETE CASCADE, " +
            COL_ROUTEPOINTS_POINT + " INTEGER NOT NULL REFERENCES " + TABLE_STOPPOINTS + " (_id) ON DELETE CASCADE, " +
            COL_ROUTEPOINTS_ORDER + " INTEGER, " +
            COL_ROUTEPOINTS_DIRECTION + " INTEGER);";

    /**
     * Refers to the MyPoints table by its literal name. That table is created by
     * LorvaBexMyPoint.createTable, which onCreate runs before this statement.
     */
    private static final String CREATE_MYPOINTROUTES = "CREATE TABLE IF NOT EXISTS " + TABLE_MYPOINTROUTES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_MYPOINTROUTES_MYPOINT + " INTEGER NOT NULL REFERENCES MyPoints (_id) ON DELETE CASCADE, " +
            COL_MYPOINTROUTES_ROUTE + " INTEGER NOT NULL REFERENCES " + TABLE_ROUTES + " (_id) ON DELETE CASCADE);";

    /**
     * The UNIQUE table column allows one version row per data set name. getDataVersions reads
     * these rows into a map keyed by that name.
     */
    private static final String CREATE_DATAVERSION = "CREATE TABLE IF NOT EXISTS " + TABLE_DATAVERSION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            COL_DATAVERSION_TABLE + " TEXT UNIQUE," +
            COL_DATAVERSION_VERSION + " INTEGER);";

    /**
     * Shared by every helper and keyed by _id alone. A route loaded from one city's file is
     * therefore returned for the same _id from another file until clearCache runs.
     */
    @SuppressLint("UseSparseArrays")
    private static final HashMap<Long, LorvaBexRoute> m_CacheRoutes = new HashMap<>();
    /**
     * Null until getRoutes first runs, and null again after clearCache. It holds the same
     * LorvaBexRoute objects as m_CacheRoutes.
     */
    private static LorvaBexRoute[] m_CacheRoutesSorted;

    /**
     * Passing dbName lets one class open a separate database file per city. No cursor factory is
     * supplied.
     */
    protected LorvaBexDatabaseHelper(Context context, String dbName)
    {
        super(context, dbName, null, DATABASE_VERSION);
    }

    /**
     * Each call builds a new helper; none is kept between calls. Only the file name varies: the
     * city's "code" value, or DATABASE_NAME when that lookup throws anything at all, including a
     * missing city or a missing key.
     */
    public static synchronized LorvaBexDatabaseHelper getInstance(Context context)
    {
        LorvaBexDatabaseHelper instance;

        try
        {
            String cityCode = LorvaBexSettingsHelper.getInstance(context).getCityInfo().getString("code");
            instance = new LorvaBexDatabaseHelper(context, cityCode);
        }
        catch (Exception e)
        {
            instance = new LorvaBexDatabaseHelper(context, DATABASE_NAME);
        }

        return instance;
    }

    /**
     * Creates every table at the current schema, so onUpgrade never runs for a new file. Tables
     * that others reference, such as Stoppoints and Routes, are created ahead of the tables
     * pointing at them.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_DATAVERSION);

        LorvaBexStoppointsGroup.createTable(db);

        LorvaBexStoppoint.createTable(db);

        db.execSQL(CREATE_ROUTES);
        // Runs after both Routes and the stoppoint table exist, because it references both.
        db.execSQL(CREATE_ROUTEPOINTS);

        LorvaBexMyPoint.createTable(db);

        // Placed after LorvaBexMyPoint.createTable because it references MyPoints.
        db.execSQL(CREATE_MYPOINTROUTES);
        LorvaBexNotification.createTable(db);
        LorvaBexMyRoute.createTable(db);
        LorvaBexTransportCard.createTable(db);
        LorvaBexSchedule.createTable(db);
        LorvaBexRouteWorktime.createTable(db);
        LorvaBexTransport.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The cases fall through on purpose, with no break. Starting at the label for oldVersion
        // runs that step and every later one, so an upgrade from 4 applies steps 4 through 11 in
        // order. An oldVersion with no label here, such as 12, runs none of these steps and goes
        // straight to default.
        switch (oldVersion)
        {
            // On this path the two columns are added as plain INTEGER with no foreign key, unlike
            // the definition in CREATE_ROUTES used for new files.
            case 1:
                db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD " + COL_ROUTES_STARTPOINT + " INTEGER;");
                db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD " + COL_ROUTES_ENDPOINT + " INTEGER;");
                db.execSQL(CREATE_MYPOINTROUTES);
                // Fills the new start and end columns from the route points already stored.
                updateRoutesEndpoints(db);
            // Versions 2 and 3 need the same step, so case 2 falls straight into case 3.
            case 2:
            case 3:
                LorvaBexNotification.createTable(db);
            case 4:
                db.execSQL("ALTER TABLE MyPoints ADD priority INTEGER DEFAULT 0;");
                LorvaBexMyRoute.createTable(db);
            case 5:
                db.execSQL("ALTER TABLE " + TABLE_ROUTES + " ADD " + COL_ROUTES_SIGNLEDIRECTION + " INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE MyPoints ADD lowFloorOnly INTEGER DEFAULT 0;");
                // Recomputes the endpoints now that the singleDirection column exists, so routes
                // with forward points also get that flag set.
                updateRoutesEndpoints(db);
            case 6:
                db.execSQL("ALTER TABLE MyPoints ADD timeCorrection REAL DEFAULT 0;");
            case 7:
                LorvaBexTransportCard.createTable(db);
            case 8:
                // The old schedule table is dropped before LorvaBexSchedule creates its own.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTESCHEDULES);
                LorvaBexSchedule.createTable(db);
            case 9:
                LorvaBexRouteWorktime.createTable(db);
            // Version 10 has no step of its own and shares the one for 11.
            case 10:
            case 11:
                LorvaBexTransport.createTable(db);
            default:
                break;
        }

        // These run after the switch on every upgrade, whatever oldVersion is. Each class receives
        // both version numbers and decides its own steps.
        LorvaBexStoppointsGroup.upgradeTable(db, oldVersion, newVersion);
        LorvaBexSchedule.upgradeTable(db, oldVersion, newVersion);
        LorvaBexMyPoint.upgradeTable(db, oldVersion, newVersion);
        LorvaBexTransportCard.upgradeTable(db, oldVersion, newVersion);
    }

    /**
     * Derives each route's start stop, end stop and one-way flag from its route points, then
     * writes them into Routes. Only routes that have forward (direction 1) points are updated.
     */
    public static void updateRoutesEndpoints(SQLiteDatabase database)
    {
        // Subquery b finds the lowest and highest forward order per route. The two self-joins
        // fetch the stoppoints at those orders, and od counts the backward points. Example:
        // forward orders 1 to 12 with stop 40 at order 1, stop 77 at order 12 and no -1 rows give
        // start 40, end 77 and a null count.
        String sql = "SELECT b.routeId, start.stoppointId, stop.stoppointId, od.ONEDIRECTION " +
                " FROM " +
                " ( SELECT a.routeId, a.direction, min(a.[order]) AS MINORDER, max(a.[order]) AS MAXORDER " +
                " FROM " + TABLE_ROUTEPOINTS + " a WHERE a.direction = 1 GROUP BY a.routeId, a.direction ) b " +
                " JOIN " + TABLE_ROUTEPOINTS + " start ON start.direction = b.direction AND start.routeId = b.routeId AND start.[order] = b.MINORDER " +
                " JOIN " + TABLE_ROUTEPOINTS + " stop ON stop.direction = b.direction AND stop.routeId = b.routeId AND stop.[order] = b.MAXORDER " +
                " LEFT JOIN (select routeId, COUNT(*) as ONEDIRECTION from RoutePoints where direction = -1 group by routeId) od on od.routeId = b.routeId";

        Cursor cursor = database.rawQuery(sql, null);

        try
        {
            while (cursor.moveToNext())
            {
                ContentValues cv = new ContentValues();
                cv.put(COL_ROUTES_STARTPOINT, cursor.getLong(1));
                cv.put(COL_ROUTES_ENDPOINT, cursor.getLong(2));
                // A null count from the left join, or a count of zero, means there are no backward
                // points, so the route is flagged single-direction. The Boolean is stored as 1 or
                // 0, and the readers test for == 1.
                cv.put(COL_ROUTES_SIGNLEDIRECTION, cursor.isNull(3) || cursor.getInt(3) == 0);

                // If two points share the lowest or highest order, the join yields several rows,
                // and each one updates the route in turn.
                database.update(TABLE_ROUTES, cv, "_id = ?", new String[]{cursor.getString(0)});
            }
        }
        catch (Exception e)
        {
            // Any failure stops the loop, leaving the routes after that point unchanged. The
            // cursor is still closed in finally.
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Copies onto each stop group the position of its member stoppoint with the lowest _id. There
     * is no catch here, so errors reach the caller after the cursor is closed.
     */
    public static void updateStationGroups(SQLiteDatabase database)
    {
        // The inner select picks one stoppoint per groupId, the smallest _id. Joining it back
        // returns that stop's groupId and coordinates.
        String query = "SELECT b." + COL_STOPPOINTS_GROUP + ", b.lat, b.lon FROM Stoppoints b JOIN ( SELECT min(a._id) as _id FROM Stoppoints a GROUP BY a." + COL_STOPPOINTS_GROUP + ") c ON b._id = c._id";

        Cursor cursor = database.rawQuery(query, null);

        try
        {
            ContentValues cv = new ContentValues();

            while (cursor.moveToNext())
            {
                // One ContentValues is reused across rows, so it is cleared to drop the previous
                // row's values.
                cv.clear();
                cv.put("lat", cursor.getDouble(1));
                cv.put("lon", cursor.getDouble(2));
                // The groupId from Stoppoints is used as the _id of the StoppointGroups row to
                // update.
                database.update("StoppointGroups", cv, "_id = ?", new String[]{String.valueOf(cursor.getLong(0))});
            }
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Returns count(*) for the given table, or 0 if the query fails. The table name is inserted
     * into the SQL text as given.
     */
    public static int getRowsCount(SQLiteDatabase database, String table)
    {
        int result = 0;

        String query = "select count(*) from " + table;
        Cursor cursor = database.rawQuery(query, null);
        try
        {
            // count(*) always returns exactly one row, so a single move is enough.
            cursor.moveToNext();
            result = cursor.getInt(0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }

        return result;
    }

    /**
     * Reads the DataVersion table into a map from data set name to version number.
     */
    public static Map<String, Integer> getDataVersions(SQLiteDatabase database)
    {
        final String[] COLUMNS = {
                COL_DATAVERSION_TABLE,
                COL_DATAVERSION_VERSION
        };

        Map<String, Integer> result = new HashMap<>();
        // The three known keys default to 0, so callers always find them even when the table is
        // empty.
        result.put("ROUTES", 0);
        result.put("STOPPOINTS", 0);
        result.put("SCHEDULE", 0);

        Cursor dataCursor = database.query(TABLE_DATAVERSION, COLUMNS, null, null, null, null, null);

        try
        {
            while (dataCursor.moveToNext())
            {
                // Rows overwrite the defaults by name: a row ("ROUTES", 7) sets ROUTES to 7 while
                // STOPPOINTS stays 0. Rows with other names are added as they are.
                result.put(dataCursor.getString(0), dataCursor.getInt(1));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            dataCursor.close();
        }

        return result;
    }

    /**
     * Passes straight through to LorvaBexStoppointsGroup.select for a single id.
     */
    @Deprecated
    public static LorvaBexStoppointsGroup getStoppointsGroup(SQLiteDatabase database, long id)
    {
        return LorvaBexStoppointsGroup.select(database, id);
    }

    /**
     * @deprecated Use LorvaBexStoppointsGroup.select with {@code null} instead.
     */
    @Deprecated
    public static LorvaBexStoppointsGroup[] getStoppointsGroups(SQLiteDatabase database)
    {
        return LorvaBexStoppointsGroup.select(database, null);
    }

    /**
     * Loads every group and keeps those whose position lies within maxDistance of location. The
     * unit is whatever LorvaBexGeoHelper.distanceBetweenPoints returns.
     */
    public static LorvaBexStoppointsGroup[] getStoppointsGroups(SQLiteDatabase database, LatLng location, float maxDistance)
    {
        List<LorvaBexStoppointsGroup> stoppointsGroups = new ArrayList<>();

        LorvaBexStoppointsGroup[] allPointGroups = getStoppointsGroups(database);
        for (LorvaBexStoppointsGroup stoppointsGroup : allPointGroups)
        {
            double distance = LorvaBexGeoHelper.distanceBetweenPoints(location, new LatLng(stoppointsGroup.Lat, stoppointsGroup.Lon));
            // The negated test keeps distances equal to the limit, and also NaN results. Example:
            // with maxDistance 500, groups at 300, 500 and 800 give the first two.
            if (!(distance > maxDistance))
            {
                stoppointsGroups.add(stoppointsGroup);
            }
        }

        return stoppointsGroups.toArray(new LorvaBexStoppointsGroup[]{});
    }

    /**
     * Once built, the sorted array is returned from cache and never queried again until
     * clearCache. A clone is handed out so callers can reorder it, but the LorvaBexRoute objects
     * inside are shared. The sort is by type, then by route as text, so "10" comes before "2".
     */
    public static LorvaBexRoute[] getRoutes(SQLiteDatabase database)
    {
        if (m_CacheRoutesSorted != null)
        {
            return m_CacheRoutesSorted.clone();
        }

        ArrayList<LorvaBexRoute> routes = new ArrayList<>();

        final String[] COLUMNS = {
                "_id",
                COL_ROUTES_NAME,
                COL_ROUTES_ROUTE,
                COL_ROUTES_TYPE,
                COL_ROUTES_STARTPOINT,
                COL_ROUTES_ENDPOINT,
                COL_ROUTES_SIGNLEDIRECTION};

        String orderBy = COL_ROUTES_TYPE + ", " + COL_ROUTES_ROUTE;

        Cursor routesCursor = database.query(TABLE_ROUTES, COLUMNS, null, null, null, null, orderBy);

        try
        {
            while (routesCursor.moveToNext())
            {
                LorvaBexRoute route;
                long routeId = routesCursor.getLong(0);
                // Reusing the cached object keeps one LorvaBexRoute per _id, so points and other data
                // filled on it are seen by every caller.
                if (m_CacheRoutes.containsKey(routeId))
                {
                    route = m_CacheRoutes.get(routeId);
                }
                else
                {
                    // This branch runs only for an _id not yet cached. A route already in
                    // m_CacheRoutes keeps the field values it was built with, even if the row has
                    // changed since.
                    route = new LorvaBexRoute(routeId);
                    route.Name = routesCursor.getString(1);
                    route.Route = routesCursor.getString(2);
                    route.Type = routesCursor.getInt(3);
                    route.StartPointId = routesCursor.getLong(4);
                    route.EndPointId = routesCursor.getLong(5);
                    // singleDirection is stored as 1 or 0, so only 1 reads as true.
                    route.IsSingleDirection = routesCursor.getInt(6) == 1;
                    m_CacheRoutes.put(routeId, route);
                    // The start and end point getters are called on the new route with this
                    // database; their results are not used here.
                    route.getStartPoint(database);
                    route.getEndPoint(database);
                }
                routes.add(route);
            }
        }
        catch (Exception e)
        {
            // An error partway leaves routes holding the rows read so far. That partial list is
            // still cached below.
            e.printStackTrace();
        }
        finally
        {
            routesCursor.close();
        }

        // From here on, every call returns a copy of this array until clearCache sets the field
        // back to null.
        m_CacheRoutesSorted = routes.toArray(new LorvaBexRoute[]{});

        return m_CacheRoutesSorted.clone();
    }

    /**
     * Returns the cached route for id, or queries one row and caches it. Returns null when no row
     * matches or the query fails. A null is not cached, so a missing id is queried again on each
     * call.
     */
    public static LorvaBexRoute getRoute(SQLiteDatabase database, long id)
    {
        LorvaBexRoute route = null;

        if (m_CacheRoutes.containsKey(id))
        {
            route = m_CacheRoutes.get(id);
        }
        else
        {
            final String[] COLUMNS = {
                    "_id",
                    COL_ROUTES_NAME,
                    COL_ROUTES_ROUTE,
                    COL_ROUTES_TYPE,
                    COL_ROUTES_STARTPOINT,
                    COL_ROUTES_ENDPOINT,
                    COL_ROUTES_SIGNLEDIRECTION};

            String where = "_id = ?";

            Cursor routesCursor = database.query(TABLE_ROUTES, COLUMNS, where, new String[]{String.valueOf(id)}, null, null, null);

            try
            {
                // _id is the primary key, so the cursor holds at most one row.
                if (routesCursor.moveToNext())
                {
                    route = new LorvaBexRoute(routesCursor.getInt(0));
                    route.Name = routesCursor.getString(1);
                    route.Route = routesCursor.getString(2);
                    route.Type = routesCursor.getInt(3);
                    route.StartPointId = routesCursor.getLong(4);
                    route.EndPointId = routesCursor.getLong(5);
                    route.IsSingleDirection = routesCursor.getInt(6) == 1;
                    m_CacheRoutes.put(route.Id, route);
                    route.getStartPoint(database);
                    route.getEndPoint(database);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                routesCursor.close();
            }
        }

        return route;
    }

    /**
     * Appends to myPoint.Routes the routes linked to it through MyPointsRoutes, reusing cached
     * route objects. Nothing is returned. The lookup runs only while the list is empty, so a point
     * with no linked routes is queried again on every call.
     */
    public static void fillRoutesForMyPoint(SQLiteDatabase database, LorvaBexMyPoint myPoint)
    {
        if (myPoint.Routes.size() == 0)
        {
            // Has no ORDER BY, so routes arrive in whatever order SQLite produces.
            String routesQuery = "select a._id, a." + COL_ROUTES_NAME + ", a." + COL_ROUTES_ROUTE + ", a." + COL_ROUTES_TYPE + ", a." + COL_ROUTES_STARTPOINT + ", a." + COL_ROUTES_ENDPOINT + ", a." + COL_ROUTES_SIGNLEDIRECTION +
                    " FROM " + TABLE_ROUTES + " a" +
                    " JOIN " + TABLE_MYPOINTROUTES + " b on a._id = b." + COL_MYPOINTROUTES_ROUTE +
                    " WHERE b." + COL_MYPOINTROUTES_MYPOINT + " = ?";

            Cursor routesCursor = database.rawQuery(routesQuery, new String[]{String.valueOf(myPoint.Id)});

            try
            {
                while (routesCursor.moveToNext())
                {
                    LorvaBexRoute routeTmp;
                    long routeId = routesCursor.getLong(0);
                    if (m_CacheRoutes.containsKey(routeId))
                    {
                        routeTmp = m_CacheRoutes.get(routeId);
                    }
                    else
                    {
                        routeTmp = new LorvaBexRoute(routeId);
                        routeTmp.Name = routesCursor.getString(1);
                        routeTmp.Route = routesCursor.getString(2);
                        routeTmp.Type = routesCursor.getInt(3);
                        routeTmp.StartPointId = routesCursor.getLong(4);
                        routeTmp.EndPointId = routesCursor.getLong(5);
                        routeTmp.IsSingleDirection = routesCursor.getInt(6) == 1;
                        m_CacheRoutes.put(routeTmp.Id, routeTmp);
                        routeTmp.getStartPoint(database);
                        routeTmp.getEndPoint(database);
                    }
                    myPoint.Routes.add(routeTmp);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                routesCursor.close();
            }
        }
    }

    /**
     * Returns the routes passing any stoppoint of the group and stores them on the group. A
     * non-empty Routes list acts as that group's cache and is returned as an array without a
     * query.
     */
    public static LorvaBexRoute[] getRoutesForStoppointsGroup(SQLiteDatabase database, LorvaBexStoppointsGroup stoppointsGroup)
    {
        LorvaBexRoute[] result;

        if (stoppointsGroup.Routes.size() != 0)
        {
            result = stoppointsGroup.Routes.toArray(new LorvaBexRoute[]{});
        }
        else
        {
            ArrayList<LorvaBexRoute> routes = new ArrayList<>();

            // DISTINCT is needed because one route usually visits several stops of a group, or the
            // same stop in both directions. Route numbers are sorted as integers here, unlike in
            // getRoutes, so "2" comes before "10". SQLite casts "5a" to 5 and text with no leading
            // digits to 0.
            String groupRoutesQuery = "select distinct" +
                    " a._id, a." + COL_ROUTES_NAME + ", a." + COL_ROUTES_ROUTE + ", a." + COL_ROUTES_TYPE + ", a." + COL_ROUTES_STARTPOINT + ", a." + COL_ROUTES_ENDPOINT + ", a." + COL_ROUTES_SIGNLEDIRECTION +
                    " FROM " + TABLE_ROUTES + " a" +
                    " JOIN " + TABLE_ROUTEPOINTS + " b on a._id = b." + COL_ROUTEPOINTS_ROUTE +
                    " JOIN " + TABLE_STOPPOINTS + " c on b." + COL_ROUTEPOINTS_POINT + " = c._id" +
                    " WHERE c." + COL_STOPPOINTS_GROUP + " = ?" +
                    " ORDER BY a." + COL_ROUTES_TYPE + ", CAST(a." + COL_ROUTES_ROUTE + " as INTEGER);";

            Cursor groupRoutesCursor = database.rawQuery(groupRoutesQuery, new String[]{String.valueOf(stoppointsGroup.Id)});

            try
            {
                while (groupRoutesCursor.moveToNext())
                {
                    LorvaBexRoute routeTmp;
                    long routeId = groupRoutesCursor.getLong(0);
                    if (m_CacheRoutes.containsKey(routeId))
                    {
                        routeTmp = m_CacheRoutes.get(routeId);
                    }
                    else
                    {
                        routeTmp = new LorvaBexRoute(routeId);
                        routeTmp.Name = groupRoutesCursor.getString(1);
                        routeTmp.Route = groupRoutesCursor.getString(2);
                        routeTmp.Type = groupRoutesCursor.getInt(3);
                        routeTmp.StartPointId = groupRoutesCursor.getLong(4);
                        routeTmp.EndPointId = groupRoutesCursor.getLong(5);
                        routeTmp.IsSingleDirection = groupRoutesCursor.getInt(6) == 1;
                        m_CacheRoutes.put(routeTmp.Id, routeTmp);
                        routeTmp.getStartPoint(database);
                        routeTmp.getEndPoint(database);
                    }
                    routes.add(routeTmp);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                groupRoutesCursor.close();
            }

            // The list is stored only after the query. An empty result leaves Routes empty, so the
            // query repeats next time.
            stoppointsGroup.Routes.addAll(routes);
            result = routes.toArray(new LorvaBexRoute[]{});
        }

        return result;
    }

    /**
     * Fills stoppoint.Routes rather than returning the routes. It runs only while that list is
     * empty, and uses the same sort as the group lookup.
     */
    public static void getRoutesForStoppoint(SQLiteDatabase database, LorvaBexStoppoint stoppoint)
    {
        if (stoppoint.Routes.size() == 0)
        {
            // DISTINCT keeps a route once even when it stops here in both directions.
            String groupRoutesQuery = "select distinct" +
                    " a._id, a." + COL_ROUTES_NAME + ", a." + COL_ROUTES_ROUTE + ", a." + COL_ROUTES_TYPE + ", a." + COL_ROUTES_STARTPOINT + ", a." + COL_ROUTES_ENDPOINT + ", a." + COL_ROUTES_SIGNLEDIRECTION +
                    " FROM " + TABLE_ROUTES + " a" +
                    " JOIN " + TABLE_ROUTEPOINTS + " b on a._id = b." + COL_ROUTEPOINTS_ROUTE +
                    " WHERE b." + COL_ROUTEPOINTS_POINT + " = ?" +
                    " ORDER BY a." + COL_ROUTES_TYPE + ", CAST(a." + COL_ROUTES_ROUTE + " as INTEGER);";

            Cursor groupRoutesCursor = database.rawQuery(groupRoutesQuery, new String[]{String.valueOf(stoppoint.Id)});

            try
            {
                while (groupRoutesCursor.moveToNext())
                {
                    LorvaBexRoute routeTmp;
                    long routeId = groupRoutesCursor.getLong(0);
                    if (m_CacheRoutes.containsKey(routeId))
                    {
                        routeTmp = m_CacheRoutes.get(routeId);
                    }
                    else
                    {
                        routeTmp = new LorvaBexRoute(routeId);
                        routeTmp.Name = groupRoutesCursor.getString(1);
                        routeTmp.Route = groupRoutesCursor.getString(2);
                        routeTmp.Type = groupRoutesCursor.getInt(3);
                        routeTmp.StartPointId = groupRoutesCursor.getLong(4);
                        routeTmp.EndPointId = groupRoutesCursor.getLong(5);
                        routeTmp.IsSingleDirection = groupRoutesCursor.getInt(6) == 1;
                        m_CacheRoutes.put(routeTmp.Id, routeTmp);
                        routeTmp.getStartPoint(database);
                        routeTmp.getEndPoint(database);
                    }
                    stoppoint.Routes.add(routeTmp);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                groupRoutesCursor.close();
            }
        }
    }

    /**
     * Fills the route's forward and backward point lists in travel order, using cached stoppoints
     * for each point. Both lists are rebuilt if either one is empty, so a route with no backward
     * points is reloaded on every call.
     */
    public static void getRoutePoints(SQLiteDatabase database, LorvaBexRoute route)
    {
        if (route.PointsBackward.size() == 0 || route.PointsForward.size() == 0)
        {
            // Both lists are cleared first, so a reload never duplicates the points already in the
            // list that was filled.
            route.PointsBackward.clear();
            route.PointsForward.clear();

            // This loads each stoppoint on the route, and its group, through LorvaBexStoppoint before
            // the points are read.
            fillStoppointsForRoute(database, route.Id);

            // Sorting by direction, then order, puts the -1 rows first and the 1 rows after, each
            // in ascending order. Each list is therefore filled in travel order.
            final String query =
                    "select" +
                            " a." + COL_ROUTEPOINTS_ROUTE + ", a." + COL_ROUTEPOINTS_DIRECTION + ", a." + COL_ROUTEPOINTS_ORDER + ", a." + COL_ROUTEPOINTS_POINT + ", b." + COL_STOPPOINTS_LAT + ", b." + COL_STOPPOINTS_LON +
                            " FROM " + TABLE_ROUTEPOINTS + " a" +
                            " JOIN " + TABLE_STOPPOINTS + " b on a." + COL_ROUTEPOINTS_POINT + " = b._id" +
                            " WHERE a." + COL_ROUTEPOINTS_ROUTE + " = ?" +
                            " ORDER BY a." + COL_ROUTEPOINTS_DIRECTION + ", a." + COL_ROUTEPOINTS_ORDER;

            Cursor pointsCursor = database.rawQuery(query, new String[]{String.valueOf(route.Id)});

            try
            {
                while (pointsCursor.moveToNext())
                {
                    // Both call sites pass the route id, then the direction, then the order.
                    LorvaBexRoutePoint tmp = new LorvaBexRoutePoint(route.Id, pointsCursor.getInt(1), pointsCursor.getInt(2));
                    tmp.PointId = pointsCursor.getInt(3);
                    tmp.Location = new LatLng(pointsCursor.getDouble(4), pointsCursor.getDouble(5));
                    tmp.Point = LorvaBexDatabaseHelper.getPoint(database, tmp.PointId);

                    // Points with any direction other than -1 or 1 are read but not kept in either
                    // list.
                    if (tmp.Direction == -1)
                    {
                        route.PointsBackward.add(tmp);
                    }
                    else if (tmp.Direction == 1)
                    {
                        route.PointsForward.add(tmp);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                pointsCursor.close();
            }
        }
    }

    /**
     * Scans every route point of every route and keeps those within radius of myPoint. A stop used
     * by three routes, or in both directions, yields one entry for each use.
     */
    public static LorvaBexRoutePoint[] getRoutePoints(SQLiteDatabase database, LatLng myPoint, float radius)
    {
        List<LorvaBexRoutePoint> routePoints = new ArrayList<>();

        // No WHERE clause: the radius filter is done in Java, so the cost grows with the total
        // number of route points.
        String query = "select a." + COL_ROUTEPOINTS_DIRECTION + ", a." + COL_ROUTEPOINTS_ORDER + ", a." + COL_ROUTEPOINTS_ROUTE + ", a." + COL_ROUTEPOINTS_POINT + ", b." + COL_STOPPOINTS_LAT + ", b." + COL_STOPPOINTS_LON +
                " FROM " + TABLE_ROUTEPOINTS + " a" +
                " JOIN " + TABLE_STOPPOINTS + " b on a." + COL_ROUTEPOINTS_POINT + " = b._id";
        Cursor cursor = database.rawQuery(query, null);
        try
        {
            while (cursor.moveToNext())
            {
                LatLng tmpLocation = new LatLng(cursor.getDouble(4), cursor.getDouble(5));
                double distance = LorvaBexGeoHelper.distanceBetweenPoints(myPoint, tmpLocation);
                // Inclusive comparison, as in getStoppointsGroups: a point exactly at radius is
                // kept.
                if (!(distance > radius))
                {
                    LorvaBexRoutePoint tmp = new LorvaBexRoutePoint(cursor.getLong(2), cursor.getInt(0), cursor.getInt(1));
                    tmp.PointId = cursor.getInt(3);
                    tmp.Location = tmpLocation;
                    tmp.Point = LorvaBexDatabaseHelper.getPoint(database, tmp.PointId);

                    routePoints.add(tmp);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            cursor.close();
        }

        return routePoints.toArray(new LorvaBexRoutePoint[]{});
    }

    /**
     * Distance along a route between two of its points, summed as straight legs between
     * consecutive points. Returns -1 unless both points share a route and a direction and
     * pointFrom comes earlier in order.
     */
    public static double distanceBetweenPoints(SQLiteDatabase database, LorvaBexRoutePoint pointFrom, LorvaBexRoutePoint pointTo)
    {
        double distance = -1;

        if (pointFrom.RouteId == pointTo.RouteId &&
                pointFrom.Direction == pointTo.Direction &&
                pointFrom.Order < pointTo.Order)
        {
            // Loads the route and its point lists, through the caches where possible, so the
            // points between the two ends can be walked.
            LorvaBexRoute route = LorvaBexDatabaseHelper.getRoute(database, pointFrom.RouteId);
            LorvaBexDatabaseHelper.getRoutePoints(database, route);

            int startIndex = 0;
            distance = 0;

            // Direction 1 walks the forward list. Any other direction, including -1, walks the
            // backward list.
            List<LorvaBexRoutePoint> points = pointFrom.Direction == 1 ? route.PointsForward : route.PointsBackward;

            // Finds pointFrom's index by its order. If that order is not in the list, startIndex
            // stays 0 and the walk starts at index 1.
            for (int i = 0; i < points.size(); i++)
            {
                if (points.get(i).Order == pointFrom.Order)
                {
                    startIndex = i;
                    break;
                }
            }

            // The first leg starts at pointFrom's own location. Example: forward orders 1 to 8 at
            // indexes 0 to 7, from order 3 to order 6, sums the legs 3 to 4, 4 to 5 and 5 to 6.
            LatLng previousPoint = pointFrom.Location;
            for (int i = startIndex + 1; i < points.size(); i++)
            {
                LorvaBexRoutePoint point = points.get(i);

                distance += LorvaBexGeoHelper.distanceBetweenPoints(previousPoint, point.Location);
                previousPoint = point.Location;

                // The leg into pointTo is added before this check, so it is counted. If pointTo's
                // order never appears, the sum runs to the end of the list.
                if (point.Order == pointTo.Order)
                {
                    break;
                }
            }
        }

        // Returns -1 only when the route, direction or order test failed. Otherwise the result is
        // 0 or more.
        return distance;
    }

    @Deprecated
    public static LorvaBexStoppoint[] getStoppoints(SQLiteDatabase database)
    {
        return LorvaBexStoppoint.select(database);
    }

    /**
     * Passes through to LorvaBexStoppoint.select. getRoutePoints and the radius search call it for
     * each point they build.
     */
    @Deprecated
    public static LorvaBexStoppoint getPoint(SQLiteDatabase database, long id)
    {
        return LorvaBexStoppoint.select(database, id);
    }

    @Deprecated
    public static LorvaBexStoppoint[] getPointsForGroup(SQLiteDatabase database, LorvaBexStoppointsGroup stoppointsGroup)
    {
        return stoppointsGroup.getPoints(database);
    }

    /**
     * Goes through the stoppoints of one route and calls select and getGroup on each; nothing is
     * returned.
     */
    @Deprecated
    private static void fillStoppointsForRoute(SQLiteDatabase database, long routeId)
    {
        // Only the first column, _id, is read. A stop that appears on the route in both directions
        // comes back twice and is selected twice.
        String query = "select p._id,p." + COL_STOPPOINTS_GROUP + ", p." + COL_STOPPOINTS_NAME + ", p." + COL_STOPPOINTS_DESC + ", p." + COL_STOPPOINTS_LAT + ", p." + COL_STOPPOINTS_LON +
                " from " + TABLE_STOPPOINTS + " p join " + TABLE_ROUTEPOINTS + " r on p._id = r." + COL_ROUTEPOINTS_POINT + " where r." + COL_ROUTEPOINTS_ROUTE + " = ? ;";

        Cursor pointsCursor = database.rawQuery(query, new String[]{String.valueOf(routeId)});

        try
        {
            while (pointsCursor.moveToNext())
            {
                long stoppointId = pointsCursor.getLong(0);
                LorvaBexStoppoint stoppoint = LorvaBexStoppoint.select(database, stoppointId);
                stoppoint.getGroup(database);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            pointsCursor.close();
        }
    }

    /**
     * Empties the route cache and the sorted copy, then the caches kept by the other model
     * classes.
     */
    public static void clearCache()
    {
        // clear is called on each route object before the map is emptied. Arrays and lists handed
        // out earlier still point at these same objects.
        for (LorvaBexBase item : m_CacheRoutes.values())
        {
            item.clear();
        }

        if (m_CacheRoutesSorted != null)
        {
            for (LorvaBexRoute item : m_CacheRoutesSorted)
            {
                item.clear();
            }
        }

        // Setting this to null makes the next getRoutes query the table again and rebuild the
        // cache.
        m_CacheRoutesSorted = null;

        m_CacheRoutes.clear();

        // The model classes keep caches of their own, which need clearing along with the route
        // cache.
        LorvaBexMyPoint.clearCache();
        LorvaBexMyRoute.clearCache();
        LorvaBexStoppoint.clearCache();
        LorvaBexStoppointsGroup.clearCache();
        LorvaBexTransportCard.clearCache();
    }
}
