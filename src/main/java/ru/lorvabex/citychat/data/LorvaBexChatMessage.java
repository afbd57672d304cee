/*
 * Chat message rows in SQLite. A message belongs either to a public place, keyed by text, or to a
 * private conversation, keyed by a numeric id. Static methods count, page (newest first, with a
 * limit), find the latest period, insert and delete rows. The sender row from chatUser is loaded
 * on demand and cached on the object until clear().
 */
package ru.lorvabex.citychat.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;

import ru.lorvabex.citybus.lib.data.LorvaBexBase;

public class LorvaBexChatMessage extends LorvaBexBase {

	public static final String TABLE_NAME = "chatMessage";

	public static final String COL_PERIOD = "period";

	public static final String COL_PLACE = "place";

	public static final String COL_PRIVATE_ID = "privateId";

	public static final String COL_SENDER_ID = "senderId";

	public static final String COL_TEXT = "messageText";

	public static final String COL_TYPE = "type";

	/**
	 * Type defaults to 'text'; the sender id must reference a chatUser row, and ON DELETE CASCADE
	 * removes a user's messages with that user.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COL_PERIOD + " NUMERIC NOT NULL,"
			+ COL_PLACE + " TEXT,"
			+ COL_TYPE + " TEXT NOT NULL DEFAULT 'text',"
			+ COL_PRIVATE_ID + " INTEGER,"
			+ COL_SENDER_ID + " INTEGER NOT NULL REFERENCES chatUser (" + BaseColumns._ID + ") ON DELETE CASCADE, "
			+ COL_TEXT + " TEXT);";

	/**
	 * Order fixes the cursor indexes used by both select methods: 0 id, 1 period, 2 place, 3
	 * privateId, 4 senderId, 5 text, 6 type.
	 */
	public static final String[] COLUMNS = new String[] { BaseColumns._ID, COL_PERIOD, COL_PLACE, COL_PRIVATE_ID, COL_SENDER_ID, COL_TEXT, COL_TYPE };

	/**
	 * Not part of the table; the select and insert methods leave it untouched.
	 */
	public double distance;

	public Long period;

	public String place;

	public Long privateId;

	public Long senderId;

	public String text;

	public String type;

	private LorvaBexChatUser m_Sender;

	public LorvaBexChatMessage(long id) {
		super(id);
	}

	@Override
	public void clear() {
		this.m_Sender = null;
	}

	public static void createTable(SQLiteDatabase db) {

		db.execSQL(CREATE_TABLE);

	}

	/**
	 * Queries chatUser on the first call and returns the cached sender afterwards, even when
	 * called with another database. A null result is queried again next time.
	 */
	public LorvaBexChatUser getSender(SQLiteDatabase db) {
		if (this.m_Sender == null) {
			m_Sender = LorvaBexChatUser.select(db, senderId);
		}

		return this.m_Sender;
	}

	/**
	 * Returns 0 when the query throws, so an error looks the same as an empty place.
	 */
	public static int count(SQLiteDatabase db, String place) {
		int result = 0;

		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + COL_PLACE + " = ?",
				new String[] { place });

		try {
			cursor.moveToFirst();
			result = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	public static LorvaBexChatMessage[] select(SQLiteDatabase db, String place, Integer limit) {

		ArrayList<LorvaBexChatMessage> result = new ArrayList<LorvaBexChatMessage>();
		// Newest first; limit must be non-null because toString() is called on it. A limit of 20
		// returns at most the 20 latest messages.
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, COL_PLACE + " = ?", new String[] { place }, null, null,
				COL_PERIOD + " desc", limit.toString());

		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				LorvaBexChatMessage item = new LorvaBexChatMessage(id);

				item.period = cursor.getLong(1);
				item.place = cursor.getString(2);
				// Place messages may have no private id, so a NULL column becomes null instead of
				// 0.
				item.privateId = cursor.isNull(3) ? null : cursor.getLong(3);
				item.senderId = cursor.getLong(4);
				item.text = cursor.getString(5);
				item.type = cursor.getString(6);

				result.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result.toArray(new LorvaBexChatMessage[] {});
	}

	public static int count(SQLiteDatabase db, Long privateId) {
		int result = 0;

		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME + " where " + COL_PRIVATE_ID + " = ?",
				new String[] { String.valueOf(privateId) });

		try {
			cursor.moveToFirst();
			result = cursor.getInt(0);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result;
	}

	public static LorvaBexChatMessage[] select(SQLiteDatabase db, Long privateId, Integer limit) {

		ArrayList<LorvaBexChatMessage> result = new ArrayList<LorvaBexChatMessage>();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, COL_PRIVATE_ID + " = ?",
				new String[] { String.valueOf(privateId) }, null, null, COL_PERIOD + " desc", limit.toString());

		try {
			while (cursor.moveToNext()) {
				long id = cursor.getLong(0);
				LorvaBexChatMessage item = new LorvaBexChatMessage(id);

				item.period = cursor.getLong(1);
				item.place = cursor.getString(2);
				// Read without a null check; the WHERE clause only matches rows whose privateId
				// equals the given value.
				item.privateId = cursor.getLong(3);
				item.senderId = cursor.getLong(4);
				item.text = cursor.getString(5);
				item.type = cursor.getString(6);

				result.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}

		return result.toArray(new LorvaBexChatMessage[] {});
	}

	public static Long selectLastPeriod(SQLiteDatabase db, Long privateId) {

		Long result;
		// An aggregate query without GROUP BY returns one row; with no matching messages MAX is
		// NULL, and getLong reads it as 0, the same value the else branch returns.
		Cursor cursor = db.query(TABLE_NAME, new String[] { "MAX(" + COL_PERIOD + ")" }, COL_PRIVATE_ID + " = ?",
				new String[] { String.valueOf(privateId) }, null, null, null);

		try {
			if (cursor.moveToNext()) {
				result = cursor.getLong(0);
			} else {
				result = 0l;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0l;
		} finally {
			cursor.close();
		}

		return result;
	}

	public static Long selectLastPeriod(SQLiteDatabase db, String place) {

		Long result;
		Cursor cursor = db.query(TABLE_NAME, new String[] { "MAX(" + COL_PERIOD + ")" }, COL_PLACE + " = ?",
				new String[] { place }, null, null, null);

		try {
			if (cursor.moveToNext()) {
				result = cursor.getLong(0);
			} else {
				result = 0l;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = 0l;
		} finally {
			cursor.close();
		}

		return result;
	}

	public static LorvaBexChatMessage insert(SQLiteDatabase db, LorvaBexChatMessage item) {

		// A message with neither a place nor a private id is not stored; the item is returned
		// unchanged either way.
		if (item.privateId != null || item.place != null) {
			ContentValues contentValues = new ContentValues();
			// The caller supplies the id. With CONFLICT_IGNORE, a message whose id is already
			// stored keeps its stored row, so reloading the same messages adds no duplicates.
			contentValues.put(BaseColumns._ID, item.Id);
			contentValues.put(COL_PERIOD, item.period);
			contentValues.put(COL_PLACE, item.place);
			contentValues.put(COL_PRIVATE_ID, item.privateId);
			contentValues.put(COL_SENDER_ID, item.senderId);
			contentValues.put(COL_TEXT, item.text);
			contentValues.put(COL_TYPE, item.type);

			db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
		}

		return item;
	}

	public static boolean delete(SQLiteDatabase db, LorvaBexChatMessage item) {
		if (db == null)
			return false;

		int rowsAffected = db.delete(TABLE_NAME, BaseColumns._ID + " = ?",
				new String[] { String.valueOf(item.Id) });

		// True only if a row with this id existed; also false when db is null.
		return rowsAffected != 0;
	}

	public static boolean delete(SQLiteDatabase db, Long[] idList) {
		if (db == null)
			return false;

		boolean result = false;

		// All deletes are committed together. An exception rolls them all back and returns false,
		// and an empty list commits nothing and returns true.
		db.beginTransaction();
		try {
			for (int i = 0; i < idList.length; i++) {
				db.delete(TABLE_NAME, BaseColumns._ID + " = ?",
						new String[] { String.valueOf(idList[i]) });
			}

			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			result = false;
		} finally {
			db.endTransaction();
		}

		return result;
	}

}
