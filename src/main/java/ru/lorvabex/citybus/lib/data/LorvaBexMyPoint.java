/*
 * Saved user points in the MyPoints table, each linked to a stop point, an optional end-point
 * group and routes listed in the MyPointsRoutes table. Rows are read positionally into objects
 * kept in a static id-keyed cache, so select returns the same instance for an id until delete or
 * clearCache drops it, and refresh rereads an object in place. On load the stop point and routes
 * are attached through LorvaBexStoppoint and LorvaBexDatabaseHelper. Writes go through
 * toContentValues plus a full rewrite of the route links.
 */
package ru.lorvabex.citybus.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

public class LorvaBexMyPoint extends LorvaBexBase {	
	public static final int NOTIFICATION_TIME = 0;
	public static final int NOTIFICATION_STATIONS = 1;
	
	public static final String TABLE_NAME = "MyPoints";
	public static final String COL_NAME = "name";
	public static final String COL_NOTIFICATION = "notification";
	public static final String COL_POINT = "pointId";
	public static final String COL_PRIORITY = "priority"; 
	public static final String COL_LOWFLOORONLY = "lowFloorOnly";
	public static final String COL_TIMECORRECTION = "timeCorrection";
	public static final String COL_NOTIFICATIONTYPE = "notificationType";
	public static final String COL_ENDPOINTGROUP = "endPointGroup";

	/**
	 * This order fixes the cursor positions that fill reads, so a column added here must also be
	 * read at its index in fill.
	 */
	private static final String[] COLUMNS = { COL_ID, COL_NAME, COL_NOTIFICATION, COL_POINT, COL_PRIORITY, COL_LOWFLOORONLY, COL_TIMECORRECTION, COL_NOTIFICATIONTYPE, COL_ENDPOINTGROUP };
	/**
	 * Objects handed out by select are these same instances, so an edit made through one holder is
	 * seen by all.
	 */
	private static final HashMap<Long, LorvaBexMyPoint> m_Cache = new HashMap<Long, LorvaBexMyPoint>();
	
	public String Name;
	public int Notification;
	public long PointId;
	public LorvaBexStoppoint Point;
	public final ArrayList<LorvaBexRoute> Routes = new ArrayList<LorvaBexRoute>();
	public int Priority;
	public boolean LowFloorOnly;
	public float timeCorrection;
	public int notificationType;
	protected Long endPointGroupId;
	protected LorvaBexStoppointsGroup endPointGroup;
	
	/**
	 * Id -1 marks an object not yet stored, which insertOrUpdate uses to choose insert;
	 * Notification 15 matches the column default.
	 */
	public LorvaBexMyPoint() {
		this(-1);
		Notification = 15;
	}
	
	protected LorvaBexMyPoint(long id) {
		super(id);
	}
	
	/**
	 * Rows come sorted by priority descending, then by name. A cached object is returned without
	 * rereading its row, so later table changes show only after refresh or clearCache. Returns an
	 * empty array if the database is null or closed.
	 */
	public static LorvaBexMyPoint[] select(SQLiteDatabase db) {
		LorvaBexMyPoint[] res = new LorvaBexMyPoint[0];
		if ( db != null && db.isOpen() ) {
			ArrayList<LorvaBexMyPoint> list = new ArrayList<LorvaBexMyPoint>();
			long id = 0L;
			LorvaBexMyPoint point = null;
			
			Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, 
					null, null, COL_PRIORITY + " DESC, " + COL_NAME);
			try {
				while ( c.moveToNext() ) {
					id = c.getLong(0);
					point = m_Cache.get(id);
					
					if ( point == null ) {
						point = new LorvaBexMyPoint(id);
						point.fill(c);
						m_Cache.put(id, point);
						// The stop point and routes are attached only when the object is first
						// built.
						point.Point = LorvaBexStoppoint.select(db, point.PointId);
						LorvaBexDatabaseHelper.fillRoutesForMyPoint(db, point);
					}
					list.add(point);
				}
			}
			catch (Exception ex) { ex.printStackTrace(); }
			finally { c.close(); }
			
			res = list.toArray(new LorvaBexMyPoint[0]);
		}
		return res;
	}
	
	public static LorvaBexMyPoint select(SQLiteDatabase db, long id) {
		LorvaBexMyPoint res = null;
		if ( m_Cache.containsKey(id) )
			res = m_Cache.get(id);
		else {
			Cursor c = db.query(TABLE_NAME, COLUMNS, COL_ID + " = ?", 
					new String[] { String.valueOf(id) }, null, null, COL_NAME);
			try {
				if ( c.moveToNext() ) {
					long mid = c.getLong(0);
					res = new LorvaBexMyPoint(mid);
					res.fill(c);
					m_Cache.put(mid, res);
					res.Point = LorvaBexStoppoint.select(db, res.PointId);
					LorvaBexDatabaseHelper.fillRoutesForMyPoint(db, res);
				}
			}
			catch (Exception ex) { ex.printStackTrace(); }
			finally { c.close(); }
		}
		return res;
	}
	
	public static void refresh(SQLiteDatabase db, LorvaBexMyPoint point) {
		if ( db == null || point == null )
			return;

		// Drops the stop point, group and routes first, so if the row is gone the object keeps its
		// old scalar values with those references cleared.
		point.clear();
		
		Cursor c = db.query(TABLE_NAME, COLUMNS, COL_ID + " = ?", 
				new String[] { String.valueOf(point.Id) }, null, null, COL_NAME);
		try {
			if ( c.moveToNext() ) {
				point.fill(c);
				point.Point = LorvaBexStoppoint.select(db, point.PointId);
				LorvaBexDatabaseHelper.fillRoutesForMyPoint(db, point);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
		finally { c.close(); }
	}
	
	/**
	 * Other columns take their defaults. The result is read back through select, so it comes back
	 * cached and with its stop point loaded.
	 */
	public static LorvaBexMyPoint insert(SQLiteDatabase db, String name, long pointId) {
		ContentValues cv = new ContentValues();
		cv.put(COL_NAME, name);
		cv.put(COL_POINT, pointId);
		cv.put(COL_NOTIFICATION, 15);
		long id = db.insert(TABLE_NAME, null, cv);
		return select(db, id);
	}

	/**
	 * For a new object a fresh cached object is built from the inserted row. x keeps Id -1, and
	 * only its routes are copied to the new object before the link rows are written.
	 */
	public static void insertOrUpdate(SQLiteDatabase db, LorvaBexMyPoint x) {
		if ( x.Id != -1L )
			update(db, x);
		else  {
			long id = db.insert(TABLE_NAME, null, x.toContentValues(false));
			LorvaBexMyPoint newX = select(db, id);
			newX.Routes.addAll(x.Routes);
			_updateMyPointRoutes(db, newX);
		}			
	}

	public static void update(SQLiteDatabase db, LorvaBexMyPoint x) {
		if ( db == null || !db.isOpen() )
			return;

		ContentValues cv = x.toContentValues(false);
		db.update(TABLE_NAME, cv, COL_ID + " = ?", new String[] { String.valueOf(x.Id) });
	
		_updateMyPointRoutes(db, x);
	}
	
	/**
	 * Deletes every link row of this point, then inserts one per entry in Routes, so an empty list
	 * leaves the point with no routes.
	 */
	private static void _updateMyPointRoutes(SQLiteDatabase db, LorvaBexMyPoint x) {
		db.delete("MyPointsRoutes", "myPointId = ?", new String[] { String.valueOf(x.Id) });
		for ( LorvaBexRoute r : x.Routes ) {
			ContentValues cv = new ContentValues();
			cv.put("myPointId", x.Id);
			cv.put("routeId", r.Id);
			db.insert("MyPointsRoutes", null, cv);
		}
	}
	
	public static void delete(SQLiteDatabase db, long id) {
		db.delete(TABLE_NAME, COL_ID + " = ?", new String[] { String.valueOf(id) });
		if ( m_Cache.containsKey(id) )
			m_Cache.remove(id);
	}
	
	/**
	 * Clears references in each cached object first, so any caller still holding one sees no stop
	 * point, group or routes.
	 */
	public static void clearCache() {
		for ( LorvaBexMyPoint point : m_Cache.values() )
			point.clear();
		m_Cache.clear();
	}
	
	@Override
	public void fill(Cursor c) {
		Name = c.getString(1);
		Notification = c.getInt(2);
		PointId = c.getInt(3);
		Priority = c.getInt(4);
		LowFloorOnly = c.getInt(5) == 1;
		timeCorrection = c.getFloat(6);
		notificationType = c.getInt(7);
		endPointGroupId = c.isNull(8) ? null : c.getLong(8);
	}
	
	/**
	 * Point must be set, because the pointId column is taken from Point.Id rather than PointId.
	 * With idInsert false the id is left out, so an insert gets a new autoincrement id.
	 */
	public ContentValues toContentValues(boolean idInsert) {
		ContentValues cv = new ContentValues();
		if ( idInsert )
			cv.put(COL_ID, Id);
		cv.put(COL_NAME, Name);
		cv.put(COL_NOTIFICATION, Notification);
		cv.put(COL_POINT, Point.Id);
		cv.put(COL_PRIORITY, Priority);
		cv.put(COL_LOWFLOORONLY, LowFloorOnly ? 1 : 0);
		cv.put(COL_TIMECORRECTION, timeCorrection);
		cv.put(COL_NOTIFICATIONTYPE, notificationType);
		cv.put(COL_ENDPOINTGROUP, endPointGroupId);
		
		return cv;
	}

	@Override
	public void clear() {
		Point = null;
		endPointGroup = null;
		Routes.clear();
	}
	
	public void setEndPointGroupId(Long value)
	{
		endPointGroupId = value;
		endPointGroup = null;
	}
	
	public Long getEndPointGroupId()
	{
		return endPointGroupId;
	}

	/**
	 * Loads the group lazily and keeps it until setEndPointGroupId or clear resets it.
	 */
	public LorvaBexStoppointsGroup getEndPointGroup(SQLiteDatabase db)
	{
		if (endPointGroupId == null)
			endPointGroup = null;
		if (endPointGroup == null && endPointGroupId != null)
			endPointGroup = LorvaBexStoppointsGroup.select(db, endPointGroupId);
		return endPointGroup;
	}
	
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_NAME + " TEXT, "
			+ COL_NOTIFICATION + " INTEGER DEFAULT 15, "
			+ COL_PRIORITY + " INTEGER DEFAULT 0,"
			+ COL_LOWFLOORONLY + " INTEGER DEFAULT 0,"
			+ COL_TIMECORRECTION + " REAL DEFAULT 0,"
			+ COL_NOTIFICATIONTYPE + " INTEGER DEFAULT 0 NOT NULL,"
			+ COL_ENDPOINTGROUP + " INTEGER REFERENCES StoppointGroups (_id) ON DELETE SET NULL, "
			+ COL_POINT + " INTEGER NOT NULL REFERENCES Stoppoints (" + COL_ID + ") ON DELETE CASCADE"
				+ ");";

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	/**
	 * Only an upgrade from version 10 adds the notificationType and endPointGroup columns; any
	 * other old version leaves the table unchanged.
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldV, int newV) {
		switch ( oldV ) {
		case 10:
			db.execSQL(String.format(
					"ALTER TABLE %1$s ADD %2$s INTEGER DEFAULT 0 NOT NULL;", 
					TABLE_NAME, COL_NOTIFICATIONTYPE));
			db.execSQL(String.format(
					"ALTER TABLE %1$s ADD %2$s INTEGER REFERENCES %3$s (_id) ON DELETE SET NULL;", 
					TABLE_NAME, COL_ENDPOINTGROUP, "StoppointGroups"));
		}
	}
}
