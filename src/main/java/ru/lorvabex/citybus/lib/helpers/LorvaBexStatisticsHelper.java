/*
 * Keeps a separate SQLite database named "statistics" that holds LorvaBexTransaction records.
 * addTransaction appends one record with a given type and data, stamped with the current city code
 * and, when one exists, the last known location from LorvaBexLocationHelper. The write runs on a
 * new background thread with its own helper instance, and only when the privacy preference allows
 * it.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;
import android.preference.PreferenceManager;

import ru.lorvabex.citybus.lib.data.statistics.LorvaBexTransaction;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;

//---------------------------------------------------------------------------------------------------------------------
public class LorvaBexStatisticsHelper extends SQLiteOpenHelper {

	//-----------------------------------------------------------------------------------------------------------------
	private static final int DATABASE_VERSION = 1;

	//-----------------------------------------------------------------------------------------------------------------
	public LorvaBexStatisticsHelper(Context context) {
		// The version is 1 and onUpgrade is empty, so raising DATABASE_VERSION alone leaves the
		// schema as it is.
		super(context, "statistics", null, DATABASE_VERSION);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the statistics database is first created.
		LorvaBexTransaction.createTable(db);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

	//-----------------------------------------------------------------------------------------------------------------
	public static void addTransaction(final Context context, final String type, final String data) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Nothing is recorded unless this privacy preference is on. Its default comes from
		// LorvaBexSettingsHelper.
		if (!preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE",
			LorvaBexSettingsHelper.DEFAULT_PRIVACY_BUGSENSE))
			return;
		// Read on the calling thread before the worker starts, so the record holds the city as it
		// was at call time.
		final String city = LorvaBexSettingsHelper.getInstance(context).getCityCode();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// A new helper is created on every call, and the database it opens is closed
					// in the finally below.
					LorvaBexStatisticsHelper databaseHelper = new LorvaBexStatisticsHelper(context);
					SQLiteDatabase db = databaseHelper.getWritableDatabase();
					// Uses the shared helper. If its Play services client is not connected, this
					// falls back to LocationManager or gives null.
					Location location = LorvaBexLocationHelper.getInstance(context).getLastLocation();
					try {
						LorvaBexTransaction t = new LorvaBexTransaction();
						t.city = city;
						t.type = type;
						t.data = data;
						// With no last location, lat, lon and accuracy keep LorvaBexTransaction's
						// defaults.
						if (location != null) {
							t.lat = location.getLatitude();
							t.lon = location.getLongitude();
							t.accuracy = (double)location.getAccuracy();
						}
						LorvaBexTransaction.insert(db, t);
					} finally {
						db.close();
					}
				} catch (Exception e) {
					// Any failure, including one while opening the database, is printed and the
					// record is lost. The caller is not told.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
