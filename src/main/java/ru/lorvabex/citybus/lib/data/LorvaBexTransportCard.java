/*
 * Stores transport cards with a name, a number, two correction values and a primary flag, and
 * keeps every card read in the session in a static id-keyed map. A flag records when the whole
 * table has been read, after which the list query sorts the cached objects instead of querying.
 * insert and delete keep that map in step with the table, so the full-cache shortcut stays
 * complete. compareTo supplies the same order the list query requests: primary cards first, then
 * by name.
 */
package ru.lorvabex.citybus.lib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LorvaBexTransportCard extends LorvaBexBase implements Comparable<LorvaBexTransportCard> {

	/**
	 * Because of UNIQUE(number) ON CONFLICT IGNORE, inserting a number that is already stored adds
	 * no row and no error. An update that sets a number another card already has also leaves the
	 * row unchanged.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS TransportCard (_id " +
        "INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, number TEXT NOT NULL, correction " +
        "REAL NOT NULL DEFAULT 0, correctionTrips REAL NOT NULL DEFAULT 0, isPrimary INTEGER NOT NULL DEFAULT 0, UNIQUE (" +
        "number) ON CONFLICT IGNORE);";
	public static final String TABLE_NAME = "TransportCard";

	public static final String COL_NUMBER = "number";
	public static final String COL_NAME = "name";
	public static final String COL_CORRECTION = "correction";
	public static final String COL_CORRECTION_TRIPS = "correctionTrips";
	public static final String COL_PRIMARY = "isPrimary";

	/**
	 * fill reads by position: 1 name, 2 number, 3 correction, 4 isPrimary, 5 correctionTrips.
	 * Reordering this array would misassign fields.
	 */
	private static final String[] COLUMNS = new String[]{"_id", COL_NAME, COL_NUMBER, COL_CORRECTION, COL_PRIMARY, COL_CORRECTION_TRIPS};

	// содержит объекты, которые были извлечены из базы данных в текущей сессии
	private static final HashMap<Long, LorvaBexTransportCard> m_Cache = new HashMap<>();
	// true once select(db) has read the whole table into m_Cache
	private static boolean m_CacheFull;

    public String Name;
	public String Number;
	public float Correction;
	public float CorrectionTrips;
	public boolean IsPrimary;
	
	protected LorvaBexTransportCard(long id) {
		super(id);
	}

	public static void clearCache() {
		for (LorvaBexTransportCard card : m_Cache.values()) {
			card.clear();
		}

		m_Cache.clear();
		m_CacheFull = false;
	}
	
	@Override
	public void clear() { }

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	/**
	 * Only oldVersion 12 adds correctionTrips, with default 0 for existing rows. Other versions
	 * change nothing here.
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (oldVersion) {
			case 12:
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + COL_CORRECTION_TRIPS + " REAL NOT NULL DEFAULT 0;");
		}
	}

	/**
	 * A null or closed db gives an empty array, even when the cache is full.
	 */
	public static LorvaBexTransportCard[] select(SQLiteDatabase db) {
        LorvaBexTransportCard[] result;
		if (db != null && db.isOpen()) {
			// Once the whole table is cached it is not read again. Sorting with compareTo gives
			// the same order as the query: primary cards first, then by name.
			if (m_CacheFull) {
                // The list is a copy, so sorting does not affect the map.
                List<LorvaBexTransportCard> cards = new ArrayList<>(m_Cache.values());
                Collections.sort(cards);
				result = cards.toArray(new LorvaBexTransportCard[0]);
			} else {
                ArrayList<LorvaBexTransportCard> cards = new ArrayList<>();
                Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, COL_PRIMARY + " desc, " + COL_NAME);
				try {
					while (cursor.moveToNext()) {
                        long id = cursor.getLong(0);
                        // A card already cached is reused as is and not refilled, so unsaved
                        // changes to that object appear in the result.
                        LorvaBexTransportCard card = m_Cache.get(id);
						if (card == null) {
							card = new LorvaBexTransportCard(id);
							card.fill(cursor);
							m_Cache.put(id, card);
						}
						cards.add(card);
                    }
					// Set only when the loop finishes. After an error the flag stays false, the
					// next call queries again, and the cards read before the error are returned.
					m_CacheFull = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
                result = cards.toArray(new LorvaBexTransportCard[0]);
			}
        } else {
            result = new LorvaBexTransportCard[0];
		}

        return result;
	}
	
	/**
	 * A cache hit returns the stored object and logs the hit. On a miss, no row with this id gives
	 * null, and db is queried without a null or open check.
	 */
	public static LorvaBexTransportCard select(SQLiteDatabase db, long id) {
        LorvaBexTransportCard card = null;
		if (m_Cache.containsKey(id)) {
			Log.d(LorvaBexTransportCard.class.getSimpleName(), "Cache hit");
			card = m_Cache.get(id);
		} else {
            Cursor cursor = db.query(TABLE_NAME, COLUMNS, COLUMNS[0] + " = ?", new String[]{String.valueOf(id)}, null, null, null);
			try {
				if (cursor.moveToNext()) {
					card = m_Cache.get(id);
					if (card == null) {
						card = new LorvaBexTransportCard(id);
						card.fill(cursor);
						m_Cache.put(id, card);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				cursor.close();
			}
		}
		return card;
	}

	@Override
	public void fill(Cursor cursor) {
        Name = cursor.getString(1);
        Number = cursor.getString(2);
		Correction =  cursor.getFloat(3);
		// Any nonzero stored value counts as primary.
		IsPrimary = cursor.getInt(4) != 0;
		CorrectionTrips = cursor.getFloat(5);
    }

	/**
	 * A new card starts with zero corrections and not primary, which matches the object's default
	 * field values. Caching it keeps a full cache complete, so select(db) can still skip the
	 * query.
	 */
	public static LorvaBexTransportCard insert(SQLiteDatabase db, String name, String number) {
        LorvaBexTransportCard card = null;
		if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
			values.put(COL_CORRECTION, 0.0F);
			values.put(COL_CORRECTION_TRIPS, 0.0F);
			values.put(COL_NAME, name);
			values.put(COL_NUMBER, number);
			values.put(COL_PRIMARY, 0);

            long id = db.insert(TABLE_NAME, null, values);
			// The object is built from the arguments and not read back from the table. A number
			// already stored gives id -1 and no row, so that object is not cached.
			card = new LorvaBexTransportCard(id);
            card.Number = number;
            card.Name = name;
			if (id != -1)
				m_Cache.put(id, card);
		}

		return card;
	}

	/**
	 * All five editable columns are written by card.Id, and IsPrimary is stored as 1 or 0. The
	 * cache is not touched, so it stays correct only if this is the cached object. With a null or
	 * closed db, nothing is written.
	 */
	public static LorvaBexTransportCard update(SQLiteDatabase db, LorvaBexTransportCard card) {
		if (db != null && db.isOpen()) {
            ContentValues values = new ContentValues();
			values.put(COL_CORRECTION, card.Correction);
			values.put(COL_CORRECTION_TRIPS, card.CorrectionTrips);
			values.put(COL_NAME, card.Name);
			values.put(COL_NUMBER, card.Number);
			values.put(COL_PRIMARY, card.IsPrimary);

			db.update(TABLE_NAME, values, COLUMNS[0] + " = ?", new String[]{String.valueOf(card.Id)});
		}
		return card;
	}

	/**
	 * The object is removed from the cache before the row is deleted, and m_CacheFull stays set,
	 * so a full cache still matches the table afterwards.
	 */
	public static void delete(SQLiteDatabase db, long id) {
		m_Cache.remove(id);
		db.delete(TABLE_NAME, COLUMNS[0] + " = ?", new String[]{String.valueOf(id)});
	}

	@Override
	public int compareTo(LorvaBexTransportCard another) {
        // When the flags differ, primary comes first. For example, a primary "Zeta" against a
        // non-primary "Alpha" gives -1. Equal flags compare Name case-sensitively by character,
        // and a card with a null Name throws here.
        return IsPrimary == another.IsPrimary ? Name.compareTo(another.Name) : IsPrimary ? -1 : 1;

    }
}
