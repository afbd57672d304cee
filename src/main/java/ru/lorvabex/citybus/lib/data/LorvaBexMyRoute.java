/*
 * Saved route-and-direction pairs from the MyRoutes table, each pair stored once. Objects are
 * built from rows or from insert arguments and kept in a static id-keyed cache. Each object holds
 * its route only through a weak reference and loads it again from LorvaBexDatabaseHelper after it
 * has been collected.
 */
package ru.lorvabex.citybus.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class LorvaBexMyRoute extends LorvaBexBase {
	public static final String TABLE_NAME = "MyRoutes";
	public static final String COL_ROUTE = "routeId";
	public static final String COL_DIRECTION = "direction";
	
	private static final String[] COLUMNS = { COL_ID, COL_ROUTE, COL_DIRECTION };

	private static final HashMap<Long, LorvaBexMyRoute> m_Cache = new HashMap<Long, LorvaBexMyRoute>();

	/**
	 * Because these are final, the base class's reflective field scans skip them.
	 */
	public final long RouteId;
	public final int Direction;
	
	private WeakReference<LorvaBexRoute> m_Route;
	
	public LorvaBexMyRoute(long id, long route, int direction) {
		super(id);
		this.RouteId = route;
		this.Direction = direction;
		this.m_Route = new WeakReference<LorvaBexRoute>(null);
	}
	
	/**
	 * Returns the held route if it is still reachable, otherwise loads it and holds the new one
	 * weakly. With the reference cleared and the database null or closed, it returns null.
	 */
	public LorvaBexRoute getRoute(SQLiteDatabase db) {
		LorvaBexRoute res = null;
		
		LorvaBexRoute ref = m_Route.get();
		if ( ref != null )
			res = ref;
		else {
			if ( db != null && db.isOpen() ) {
				res = LorvaBexDatabaseHelper.getRoute(db, RouteId);
				m_Route = new WeakReference<LorvaBexRoute>(res);
			}
		}
		
		return res;
	}
	
	public static void clearCache() {
		for ( LorvaBexMyRoute route : m_Cache.values() )
			route.clear();
		m_Cache.clear();
	}
	
	@Override
	public void clear() {
		m_Route.clear();
	}
	
	/**
	 * The UNIQUE clause makes an insert of an existing route and direction pair be ignored, and
	 * the route reference is declared ON DELETE CASCADE.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
			+ COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_ROUTE + " INTEGER NOT NULL REFERENCES Routes (" + COL_ID + ") ON DELETE CASCADE, "
			+ COL_DIRECTION + " INTEGER NOT NULL, "
			+ "UNIQUE (" + COL_ROUTE + ", " + COL_DIRECTION + ") ON CONFLICT IGNORE);";

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Rows are sorted by route id ascending, then direction descending. New objects load their
	 * route at once to fill the weak reference; cached ones are returned as they are. Returns an
	 * empty array if the database is null or closed.
	 */
	public static LorvaBexMyRoute[] select(SQLiteDatabase db) {
		LorvaBexMyRoute[] res = new LorvaBexMyRoute[0];
		if ( db != null && db.isOpen() ) {
			ArrayList<LorvaBexMyRoute> list = new ArrayList<LorvaBexMyRoute>();
			long id = 0L;
			LorvaBexMyRoute route = null;
			
			Cursor c = db.query(TABLE_NAME, COLUMNS, null, null, 
					null, null, COL_ROUTE + ", " + COL_DIRECTION + " desc");
			try {
				while ( c.moveToNext() ) {
					id = c.getLong(0);
					route = m_Cache.get(id);
					
					if ( route == null ) {
						route = new LorvaBexMyRoute(id, c.getLong(1), c.getInt(2));
						m_Cache.put(id, route);
						route.getRoute(db);
					}
					list.add(route);
				}
			}
			catch (Exception ex) { ex.printStackTrace(); }
			finally { c.close(); }
			
			res = list.toArray(new LorvaBexMyRoute[0]);
		}
		return res;
	}
	
	/**
	 * Builds the object from the arguments without re-reading the row and caches it under the id
	 * returned by insert. A pair already stored gives id -1 and no row, so that object is not cached.
	 */
	public static LorvaBexMyRoute insert(SQLiteDatabase db, long routeId, int direction) {
		ContentValues cv = new ContentValues();
		cv.put(COL_ROUTE, routeId);
		cv.put(COL_DIRECTION, direction);
		long id = db.insert(TABLE_NAME, null, cv);

		LorvaBexMyRoute res = new LorvaBexMyRoute(id, routeId, direction);
		if ( id != -1 )
			m_Cache.put(id, res);
		
		return res;
	}
	
	/**
	 * Also removes the object from the cache, so select can no longer return it.
	 */
	public static void delete(SQLiteDatabase database, long myRouteId) {
		database.delete(TABLE_NAME, COL_ID + " = ?", new String[] { String.valueOf(myRouteId) });
		if ( m_Cache.containsKey(myRouteId) )
			m_Cache.remove(myRouteId);
	}
}
