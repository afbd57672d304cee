/*
 * Holds one transit route and lazily loads related data from SQLite: the start and end stoppoints
 * on first request, and whether any Schedule rows exist for it. Each result is cached on the
 * object until clear() resets it. PointsForward and PointsBackward hold its route points per
 * direction, and compareTo orders routes by type, then by route number.
 */
package ru.lorvabex.citybus.lib.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class LorvaBexRoute extends LorvaBexBase implements Comparable<LorvaBexRoute> {
    public static final int ROUTE_TYPE_BUS = 1;
    public static final int ROUTE_TYPE_TROLL = 2;
    public static final int ROUTE_TYPE_TRAM = 3;
    public static final int ROUTE_TYPE_TRAIN = 4;

    public String Name;
    public String Route;
    public int Type;
    public long StartPointId;
    public long EndPointId;
    public boolean IsSingleDirection;

    private LorvaBexStoppoint mStartPoint;
    private LorvaBexStoppoint mEndPoint;

    public final ArrayList<LorvaBexRoutePoint> PointsBackward = new ArrayList<LorvaBexRoutePoint>();
    public final ArrayList<LorvaBexRoutePoint> PointsForward = new ArrayList<LorvaBexRoutePoint>();
    private Boolean mHasSchedule;

    public LorvaBexRoute(long id) {
        super(id);
    }

    /**
     * Queries only while the cache is null, so a changed StartPointId takes effect only after
     * clear().
     */
    public LorvaBexStoppoint getStartPoint(SQLiteDatabase db) {
        if (mStartPoint == null)
            mStartPoint = LorvaBexStoppoint.select(db, StartPointId);

        return mStartPoint;
    }

    public LorvaBexStoppoint getEndPoint(SQLiteDatabase db) {
        if (mEndPoint == null)
            mEndPoint = LorvaBexStoppoint.select(db, EndPointId);

        return mEndPoint;
    }

    /**
     * Direction 1 gives 'start - end', -1 gives 'end - start', and any other value returns the
     * stored Name without touching the database.
     */
    public String getName(SQLiteDatabase db, int direction) {
        switch (direction) {
            case 1:
                return String.format("%s - %s", getStartPoint(db).Name, getEndPoint(db).Name);
            case -1:
                return String.format("%s - %s", getEndPoint(db).Name, getStartPoint(db).Name);
        }

        return Name;
    }

    /**
     * Counts Schedule rows for this route once and caches whether the count is above zero.
     */
    public boolean hasSchedule(SQLiteDatabase db) {
        if (mHasSchedule == null) {
            Cursor cursor = db.rawQuery("select COUNT(*) from Schedule where routeId = ?", new String[] {String.valueOf(Id)});
            try {
                if (cursor.moveToNext())
                    mHasSchedule = cursor.getInt(0) > 0;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return mHasSchedule;
    }

    @Override
    public void clear() {
        // Points are cleared before the lists are emptied, so their attached stoppoints are
        // dropped too.
        for (LorvaBexBase data : PointsBackward)
            data.clear();
        for (LorvaBexBase data : PointsForward)
            data.clear();

        PointsBackward.clear();
        PointsForward.clear();

        mStartPoint = null;
        mEndPoint = null;
        mHasSchedule = null;
    }

    @Override
    public int compareTo(LorvaBexRoute another) {
        int compared;
        if (Type < another.Type)
            compared = -1;
        else if (Type > another.Type)
            compared = 1;
        else {// compare route names
            // When both names begin with a digit, they are compared by the digits they contain, so
            // '3' sorts before '12a' because 3 < 12. Otherwise plain string order applies, which
            // puts '10' before 'A'.
            if (Route.matches("\\d.*") && another.Route.matches("\\d.*")) {
                Integer n1 = Integer.valueOf(Route.replaceAll("[^\\d.]", ""));
                Integer n2 = Integer.valueOf(another.Route.replaceAll("[^\\d.]", ""));
                compared = n1.compareTo(n2);
            } else
                compared = Route.compareTo(another.Route);
        }

        return compared;
    }
}
