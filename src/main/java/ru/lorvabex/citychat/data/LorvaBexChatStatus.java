/*
 * Chat status list stored in SQLite. importJSON writes rows from a server array. The no-argument
 * select reads every row into a static map keyed by id, and later calls are served from that map.
 * The single-id select fills the map on first use. Each import empties the map, so the next select
 * reads the table again.
 */
package ru.lorvabex.citychat.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexBase;

public class LorvaBexChatStatus extends LorvaBexBase {

	public static final String TABLE_NAME = "chatStatus";

	public static final String COL_IMAGE = "image";

	public static final String COL_NAME = "name";

	public static final String COL_HIDDEN = "hidden";

	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_IMAGE + " TEXT,"
			+ COL_NAME + " TEXT,"
			+ COL_HIDDEN + " INTEGER NOT NULL DEFAULT 0);";

	private static final String[] COLUMNS = new String[] { BaseColumns._ID, COL_IMAGE, COL_NAME, COL_HIDDEN };

	/**
	 * Static, so one map serves every caller in the process; it is filled only by select(db) and
	 * emptied only by importJSON.
	 */
	private static final HashMap<Long, LorvaBexChatStatus> m_Cache = new HashMap<Long, LorvaBexChatStatus>();

	public String image;

	public String name;

	public boolean isHidden;

	public LorvaBexChatStatus(long id) {
		super(id);
	}

	@Override
	public void clear() {

	}

	public static void createTable(SQLiteDatabase db) {

		db.execSQL(CREATE_TABLE);
	}

	public static void importJSON(SQLiteDatabase db, JSONArray jsonArray) {
		// Cleared before the null check, so even an import with no array makes the next select
		// reread the table.
		m_Cache.clear();
		
		if (jsonArray == null)
			return;
		// One malformed element stops the loop; rows inserted before it stay, because no
		// transaction wraps the loop.
		try {
			for (int pos = 0; pos < jsonArray.length(); pos++) {
				JSONObject status = jsonArray.getJSONObject(pos);
				long id = status.getLong("id");
				String name = status.getString(COL_NAME);
				String image = status.getString(COL_IMAGE);
				boolean isHidden = status.getInt(COL_HIDDEN) != 0;

				ContentValues contentValues = new ContentValues();
				contentValues.put(BaseColumns._ID, id);
				contentValues.put(COL_IMAGE, image);
				contentValues.put(COL_NAME, name);
				contentValues.put(COL_HIDDEN, isHidden);

				// CONFLICT_REPLACE overwrites a row with the same id, while statuses missing from
				// the array stay in the table.
				db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static LorvaBexChatStatus[] select(SQLiteDatabase db) {
		// Cached results come out in HashMap iteration order, not by id; the ORDER BY below only
		// affects the order the map is filled.
		if (m_Cache.size() != 0)
			return m_Cache.values().toArray(new LorvaBexChatStatus[] {});

		if (db == null)
			return new LorvaBexChatStatus[] {};

		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, BaseColumns._ID);

		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				LorvaBexChatStatus item = new LorvaBexChatStatus(id);
				item.image = cursor.getString(1);
				item.name = cursor.getString(2);
				item.isHidden = cursor.getInt(3) != 0;
				m_Cache.put(id, item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return m_Cache.values().toArray(new LorvaBexChatStatus[] {});
	}

	public static LorvaBexChatStatus select(SQLiteDatabase db, long id) {
		// An empty table leaves the map empty, so every lookup queries the database again and
		// returns null.
		if (m_Cache.size() == 0)
			select(db);

		if (!m_Cache.containsKey(id))
			return null;

		return m_Cache.get(id);
	}
}
