/*
 * Moves values saved under old preference keys to their newer places, and repairs database tables
 * that are missing or lack an expected column. Each step runs in its own try block, so a failure
 * is printed and reported through LorvaBexLogHelper.e while the later steps still run. All
 * preference edits go into one editor, which is committed once in the outer finally. Each database
 * step opens a writable database from LorvaBexDatabaseHelper and closes it when done. Every step
 * first checks for old data or a missing column, so after a successful run a repeat changes
 * nothing.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.json.JSONArray;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.data.LorvaBexTransport;
import ru.lorvabex.citybus.lib.data.LorvaBexTransportCard;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;

//---------------------------------------------------------------------------------------------------------------------
public class LorvaBexMigrateHelper {

	//-----------------------------------------------------------------------------------------------------------------
	public static void migrate(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Collects the removals and new values from all steps. Nothing is written until the commit
		// at the end.
		SharedPreferences.Editor editor = settings.edit();
		try {
			// TransportCard
			try {
				// A stored card number marks an old single card that has not yet been moved to the
				// database.
				String oldCardNumber = settings.getString("ru.lorvabex.krasbus.PROPERTY_TCARD_NUMBER", null);
				if (oldCardNumber != null) {
					SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(context).getWritableDatabase();
					try {
						float oldCardCorrection = settings.getFloat("ru.lorvabex.krasbus.PROPERTY_TCARD_DELTA", 0.0F);
						// The card is inserted first, and its correction and primary flag are then
						// set through a separate update.
						LorvaBexTransportCard card = LorvaBexTransportCard.insert(db, context.getString(R.string.text_my_card), oldCardNumber);
						card.Correction = oldCardCorrection;
						card.IsPrimary = true;
						LorvaBexTransportCard.update(db, card);
						// The old keys are removed only after the insert and update succeed. If
						// either throws, the keys stay and the next migrate tries again.
						editor.
							remove("ru.lorvabex.krasbus.PROPERTY_TCARD_NUMBER").
							remove("ru.lorvabex.krasbus.PROPERTY_TCARD_DELTA");
						LorvaBexLogHelper.i(LorvaBexLogHelper.EVENT_TRANSFER_TRANSPORT_CARDS);
					} finally {
						// The database is closed even when the insert or update throws.
						db.close();
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				LorvaBexLogHelper.e(exception);
			}

			// City code
			try {
				// The old setting held a position in the city list, and -1 means nothing was
				// saved.
				int cityIndex = settings.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY", -1);
				if (cityIndex != -1) {
					JSONArray cities = LorvaBexSettingsHelper.getInstance(context).getCities(context);
					// An index past the end of the current list writes no JSON key; for example,
					// index 5 with 4 cities is dropped.
					if (cityIndex < cities.length()) {
						editor.putString("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY_JSON", cities.getJSONObject(cityIndex).
							toString());
						LorvaBexLogHelper.i(LorvaBexLogHelper.EVENT_TRANSFER_CITY_CODE);
					}
				}
				// The old index key is removed whenever no exception occurs, even if the index was
				// out of range.
				editor.remove("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY");
			} catch (Exception exception) {
				exception.printStackTrace();
				LorvaBexLogHelper.e(exception);
			}

			// StoppointGroups:IsSuburb
			try {
				SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(context).getWritableDatabase();
				try {
					// The table's CREATE statement from sqlite_master is searched as text for the
					// column name. A missing table returns no row and is left as it is.
					Cursor cursor = db.rawQuery("select sql from sqlite_master " +
						"where type = 'table' and tbl_name = 'StoppointGroups';", null);
					try {
						if (cursor.moveToFirst()) {
							String sql = cursor.getString(0);
							if (!sql.contains("isSuburb")) {
								LorvaBexStoppointsGroup.upgradeTable(db, 9, 0);
								LorvaBexLogHelper.i(LorvaBexLogHelper.EVENT_FIX_STOPPOINTGROUPS_ISSUBURB);
							}
						}
					} finally {
						cursor.close();
					}
				} finally {
					db.close();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				LorvaBexLogHelper.e(exception);
			}

			// TransportCard:Trips
			try {
				SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(context).getWritableDatabase();
				try {
					Cursor cursor = db.rawQuery("select sql from sqlite_master " +
						"where type = 'table' and tbl_name = 'TransportCard';", null);
					try {
						if (cursor.moveToFirst()) {
							String sql = cursor.getString(0);
							if (!sql.contains("correctionTrips")) {
								LorvaBexTransportCard.upgradeTable(db, 12, 0);
								LorvaBexLogHelper.i(LorvaBexLogHelper.EVENT_FIX_TRANSPORTCARDS_TRIPS);
							}
						}
					} finally {
						cursor.close();
					}
				} finally {
					db.close();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				LorvaBexLogHelper.e(exception);
			}

			// Transport
			try {
				SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(context).getWritableDatabase();
				try {
					Cursor cursor = db.rawQuery("select sql from sqlite_master " +
						"where type = 'table' and tbl_name = 'Transport';", null);
					try {
						// Here the test is reversed: the table is created only when sqlite_master
						// has no row for it.
						if (!cursor.moveToFirst()) {
							LorvaBexTransport.createTable(db);
							LorvaBexLogHelper.i(LorvaBexLogHelper.EVENT_FIX_TRANSPORT_TABLE);
						}
					} finally {
						cursor.close();
					}
				} finally {
					db.close();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				LorvaBexLogHelper.e(exception);
			}

			// MyPoints:NotificationType
			try {
				SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(context).getWritableDatabase();
				try {
					Cursor cursor = db.rawQuery("select sql from sqlite_master " +
						"where type = 'table' and tbl_name = 'MyPoints';", null);
					try {
						if (cursor.moveToFirst()) {
							String sql = cursor.getString(0);
							if (!sql.contains("notificationType")) {
								LorvaBexMyPoint.upgradeTable(db, 10, 11);
								LorvaBexLogHelper.i(LorvaBexLogHelper.EVENT_FIX_MYPOINTS_NOTIFICATIONTYPE);
							}
						}
					} finally {
						cursor.close();
					}
				} finally {
					db.close();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				LorvaBexLogHelper.e(exception);
			}
		} finally {
			// Runs even if a step throws something its own catch does not handle. commit writes
			// synchronously, so the edits from earlier steps are saved.
			editor.commit();
		}
	}
}
