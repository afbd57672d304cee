/*
 * Maps rows of the chatUser SQLite table to user objects and keeps one process-wide cache of them
 * keyed by user id. select reads the table only on a cache miss and caches what it finds.
 * insertOrUpdate writes through to the table and then creates or updates the cached object.
 * privates and distance are not columns of the table; they only set the sort order in compareTo,
 * and statusId is used to look up a status.
 */
package ru.lorvabex.citychat.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashMap;

import ru.lorvabex.citybus.lib.data.LorvaBexBase;

public class LorvaBexChatUser extends LorvaBexBase implements Comparable<LorvaBexChatUser> {
	public static final String TABLE_NAME = "chatUser";
	public static final String COL_AVATAR_URL = "avatarUrl";
	public static final String COL_NAME = "name";
	
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
		"_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
		COL_AVATAR_URL + " TEXT, " + 
		COL_NAME + " TEXT);";
	/**
	 * select reads values by position, so _id, avatar URL and name must stay at indexes 0, 1 and
	 * 2.
	 */
	private static final String[] COLUMNS = { "_id", COL_AVATAR_URL, COL_NAME };
	/**
	 * Filled by select and insertOrUpdate; nothing in this class removes an entry, so a cached
	 * object lives as long as the process.
	 */
	private static final HashMap<Long, LorvaBexChatUser> m_Cache = new HashMap<Long, LorvaBexChatUser>();

	public String avatarURL;
	public int privates;
	public double distance;
	public long statusId;
	public String name;

	public LorvaBexChatUser(long userId) {
		super(userId);
	}
	
	@Override
	public void clear() { }
	
	public LorvaBexChatStatus getStatus(SQLiteDatabase db) {
		return LorvaBexChatStatus.select(db, statusId);
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}
	
	/**
	 * Only a table from version 1 lacks the name column, so that is the one case that alters the
	 * table.
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion) {
		switch(oldVersion) {
		case 1: 
			db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COL_NAME + " TEXT");
		}
	}
	
	public static LorvaBexChatUser select(SQLiteDatabase db, long userId) {
		LorvaBexChatUser rv = m_Cache.get(userId);
		if (rv == null)
		{
			Cursor cursor = db.query(TABLE_NAME, COLUMNS, "_id" + " = ?", new String[] { String.valueOf(userId) }, null, null, null);
			try {
				// The break stops the loop after the first row. If no row matches, rv stays null
				// and nothing is cached, so the next call queries again.
				while (cursor.moveToNext()) {
					userId = cursor.getLong(0);
					rv = new LorvaBexChatUser(userId);
					rv.avatarURL = cursor.getString(1);
					rv.name = cursor.getString(2);
					m_Cache.put(userId, rv);
					break;
				}
			} catch (Exception e) {
				// On a read error the cursor is still closed in finally, and the method returns
				// whatever rv holds, usually null.
				e.printStackTrace();
			} finally {
				cursor.close();
			}		
		}
		return rv;
	}
	
	public static LorvaBexChatUser insertOrUpdate(SQLiteDatabase db, long userId, String avatarURL, String name) {
		ContentValues map = new ContentValues();
		map.put("_id", userId);
		map.put(COL_AVATAR_URL, avatarURL);
		map.put(COL_NAME, name);
		LorvaBexChatUser rv = m_Cache.get(userId);
		// Writes only when the user is not cached or the avatar URL or the name differs (either
		// may be null).
		if (rv == null || !TextUtils.equals(rv.avatarURL, avatarURL) || !TextUtils.equals(rv.name, name))
		{
			// CONFLICT_REPLACE overwrites an existing row with the same _id, so one call serves
			// both insert and update.
			db.insertWithOnConflict(TABLE_NAME, null, map, SQLiteDatabase.CONFLICT_REPLACE);
			if (rv == null)
			{
				rv = new LorvaBexChatUser(userId);
				m_Cache.put(userId, rv);
			}
			rv.avatarURL = avatarURL;
			rv.name = name;
		}
		return rv;
	}

	@Override
	public int compareTo(LorvaBexChatUser arg0) {
		// Higher privates sorts first; ties go to the smaller distance. Example: privates 3
		// against 1 gives rv 2 and returns -2, so the first user comes first.
		int rv = privates - arg0.privates;
		if (rv != 0)
			return -rv;
		else
			return Double.compare(distance, arg0.distance);
	}
}
