/*
 * Moves the user's profile preferences and chat history between the app and a gzip-compressed JSON
 * file. exportData writes a root object with "base", which holds ids, avatar data and a nested
 * "profile". It follows that with a "messages" array from chatMessage and a "users" array limited
 * to users who sent a message. importData empties both tables and then streams the same structure
 * back through parseBaseInfo, parseMessages and parseUsers. Both cleanData and a failed import
 * remove the same six preference keys and empty both tables.
 */
package ru.lorvabex.citychat.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.lorvabex.citychat.data.LorvaBexChatMessage;
import ru.lorvabex.citychat.data.LorvaBexChatUser;
import ru.lorvabex.citychat.data.LorvaBexCityChatDatabaseHelper;

public class LorvaBexBackupHelper {
	
	/**
	 * Writes to backup.gz in the external cache directory, replacing any earlier file. It returns
	 * null if either query fails; the database and the streams are still closed on the way out.
	 */
	public static File exportData(Context context) throws Exception {
		File cacheDir = context.getExternalCacheDir();
		File file = new File(cacheDir, "backup.gz");
		FileOutputStream fos = new FileOutputStream(file);
		
		GZIPOutputStream gzos = new GZIPOutputStream(fos);

		try {
			JsonFactory jfactory = new JsonFactory();
			JsonGenerator jGenerator = jfactory.createJsonGenerator(
					gzos, JsonEncoding.UTF8);
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);

			jGenerator.writeStartObject();

			jGenerator.writeFieldName("base");
			jGenerator.writeStartObject();
			jGenerator.writeStringField("uuid",
					settings.getString("ru.lorvabex.citychat.PROPERTY_USER_UUID",
							null));
			jGenerator
					.writeNumberField("userId", settings.getLong(
							"ru.lorvabex.citychat.PROPERTY_USER_ID", 0));
			jGenerator.writeStringField(
					"avatar_url",
					settings.getString("ru.lorvabex.citychat.PROPERTY_USER_AVATAR",
							null));
			jGenerator.writeNumberField("avatar_date", settings.getLong(
					"ru.lorvabex.citychat.PROPERTY_SETTINGS_AVATAR_DATE", 0));

			jGenerator.writeFieldName("profile");
			jGenerator.writeStartObject();
			jGenerator.writeStringField("sex",
					settings.getString("ru.lorvabex.citychat.PROPERTY_USER_SEX",
							null));
			long birthDateLong = settings.getLong(
					"ru.lorvabex.citychat.PROPERTY_USER_BIRTHDATE", 0);
			// A birth date of 0 means none is stored, so the field is left out. Otherwise the
			// millisecond value is formatted in the default time zone; for example, midnight local
			// time on 17 May 1990 becomes "1990-05-17".
			if (birthDateLong != 0) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				jGenerator.writeStringField("birthDate",
						sdf.format(new Date(birthDateLong)));
			}
			jGenerator.writeEndObject();
			jGenerator.writeEndObject();

			LorvaBexCityChatDatabaseHelper helper = new LorvaBexCityChatDatabaseHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			try {
				Cursor cursor = null;
				try {
					// Fields are read by position, so they map correctly only if
					// LorvaBexChatMessage.COLUMNS lists id, period, place, privateId, senderId, text
					// in that order.
					cursor = db.query("chatMessage",
							LorvaBexChatMessage.COLUMNS, null, null, null, null, null);
					jGenerator.writeFieldName("messages");
					jGenerator.writeStartArray();
					while (cursor.moveToNext()) {
						jGenerator.writeStartObject();
						jGenerator.writeNumberField("messageId", cursor.getLong(0));
						jGenerator.writeNumberField("period", cursor.getLong(1));
						jGenerator.writeStringField("place", cursor.getString(2));
						// A null privateId is left out, so on import the column stays unset.
						if (!cursor.isNull(3))
							jGenerator.writeNumberField("privateId", cursor.getLong(3));
						jGenerator.writeNumberField("senderId", cursor.getLong(4));
						jGenerator.writeStringField("text", cursor.getString(5));
						jGenerator.writeEndObject();
					}
					jGenerator.writeEndArray();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					if(cursor != null)
						cursor.close();
					cursor = null;
				}
				try {
					// The subquery keeps the export to users who appear as a sender in
					// chatMessage.
					cursor = db.rawQuery("select distinct _id, name, avatarUrl from chatUser where _id in (select distinct senderId from chatMessage)", null);
					jGenerator.writeFieldName("users");
					jGenerator.writeStartArray();
					while (cursor.moveToNext()) {
						jGenerator.writeStartObject();
						jGenerator.writeNumberField("userId", cursor.getLong(0));
						jGenerator.writeStringField("name", cursor.getString(1));
						jGenerator.writeStringField("avatarURL", cursor.getString(2));
						jGenerator.writeEndObject();
					}
					jGenerator.writeEndArray();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				} finally {
					if(cursor != null)
						cursor.close();
					cursor = null;
				}
			} finally {
				db.close();
			}
			
			// Closing the root object and the generator flushes the JSON into the gzip stream
			// before the outer finally closes it.
			jGenerator.writeEndObject();
			jGenerator.close();

		} finally {
			gzos.close();
			fos.close();
		}
		return file;
	}
	
	/**
	 * Returns true on success; on any failure it rethrows after clearing the data. In both cases
	 * the source file is deleted.
	 */
	public static boolean importData(Context context, File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		GZIPInputStream gzis = null;
		LorvaBexCityChatDatabaseHelper helper = new LorvaBexCityChatDatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			// Inside the try, so a file that is not gzip is also closed and deleted.
			gzis = new GZIPInputStream(fis);
			// Existing history is removed before parsing, so the imported rows replace it rather
			// than merge with it.
			db.execSQL("delete from chatMessage");
			db.execSQL("delete from " + LorvaBexChatUser.TABLE_NAME);
			db.beginTransaction();
			try {
				JsonFactory jfactory = new JsonFactory();
				JsonParser jtext = jfactory.createJsonParser(gzis);
				try {
					// The opening START_OBJECT has no field name and falls through. Each
					// field-name token at the top level hands the parser to the matching helper,
					// which returns positioned on the end of that field's value.
					while (jtext.nextToken() != JsonToken.END_OBJECT) {
						String fieldName = jtext.getCurrentName();
						if ("base".equals(fieldName)) {
							parseBaseInfo(context, jtext);
						} else if ("messages".equals(fieldName)) {
							parseMessages(db, jtext);
						} else if ("users".equals(fieldName)) {
							parseUsers(db, jtext);
						}
					}
					// Reached only when the whole root object has been parsed; otherwise
					// endTransaction rolls back every row inserted by the helpers.
					db.setTransactionSuccessful();
				} finally {
					jtext.close();
				}
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			// a failed import leaves no partial profile or history behind
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			
			// Preferences are not part of the database transaction, so the keys that parseBaseInfo
			// may already have committed are removed here explicitly.
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_UUID");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_AVATAR");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_BIRTHDATE");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_SEX");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_ID");
			editor.remove("ru.lorvabex.citychat.PROPERTY_SETTINGS_AVATAR_DATE");
			editor.commit();
			
			db.execSQL("delete from chatMessage");
			db.execSQL("delete from " + LorvaBexChatUser.TABLE_NAME);
			// Rethrown so the caller sees the failure; the finally block still closes everything
			// and deletes the file.
			throw e;
		} finally {
			db.close();
			if (gzis != null)
				gzis.close();
			fis.close();
			file.delete();
		}
		return true;		
	}
	
	/**
	 * Removes the same six profile keys that the import writes and empties both chat tables. The
	 * session key and the table structure are left in place.
	 */
	public static void cleanData(Context context) {
		LorvaBexCityChatDatabaseHelper helper = new LorvaBexCityChatDatabaseHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_UUID");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_AVATAR");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_BIRTHDATE");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_SEX");
			editor.remove("ru.lorvabex.citychat.PROPERTY_USER_ID");
			editor.remove("ru.lorvabex.citychat.PROPERTY_SETTINGS_AVATAR_DATE");
			editor.commit();
			db.execSQL("delete from chatMessage");
			db.execSQL("delete from " + LorvaBexChatUser.TABLE_NAME);
		} finally {
			db.close();
		}
	}

	/**
	 * Expects the parser on the "users" field name; the first nextToken moves it onto START_ARRAY.
	 * The ContentValues object is reused and cleared for each user, so a field missing from one
	 * object never carries over from the previous one. CONFLICT_IGNORE keeps the first row when an
	 * _id repeats.
	 */
	private static void parseUsers(SQLiteDatabase db, JsonParser jtext) throws Exception {
		jtext.nextToken();
		ContentValues insertValues = new ContentValues();

		while (jtext.nextToken() != JsonToken.END_ARRAY) {
			insertValues.clear();
			while (jtext.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jtext.getCurrentName();
				if ("userId".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put("_id", jtext.getLongValue());
				} else if ("name".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put(LorvaBexChatUser.COL_NAME, jtext.getText());
				} else if ("avatarURL".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put(LorvaBexChatUser.COL_AVATAR_URL, jtext.getText());
				}
			}
			db.insertWithOnConflict(LorvaBexChatUser.TABLE_NAME, null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}

	/**
	 * Same pattern as parseUsers. The JSON "text" field goes into the messageText column, and a
	 * missing privateId leaves that column unset.
	 */
	private static void parseMessages(SQLiteDatabase db, JsonParser jtext) throws Exception {
		jtext.nextToken();
		ContentValues insertValues = new ContentValues();

		while (jtext.nextToken() != JsonToken.END_ARRAY) {
			insertValues.clear();
			while (jtext.nextToken() != JsonToken.END_OBJECT) {
				String fieldName = jtext.getCurrentName();
				if ("messageId".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put("_id", jtext.getLongValue());
				} else if ("period".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put("period", jtext.getLongValue());
				} else if ("place".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put("place", jtext.getValueAsString());
				} else if ("privateId".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put("privateId", jtext.getLongValue());
				} else if ("senderId".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put("senderId", jtext.getLongValue());
				} else if ("text".equals(fieldName)) {
					jtext.nextToken();
					insertValues.put("messageText", jtext.getText());
				}
			}
			db.insertWithOnConflict("chatMessage", null, insertValues, SQLiteDatabase.CONFLICT_IGNORE);
		}
	}
	
	/**
	 * Expects the parser on the "base" field name and reads up to the closing brace of that
	 * object. The stored session is removed along with the other edits, so a session from before
	 * the import is not reused. A birthDate string is turned back into milliseconds at local
	 * midnight, the same form exportData formatted it from.
	 */
	private static void parseBaseInfo(Context context, JsonParser jtext) throws Exception {
		jtext.nextToken();
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("ru.lorvabex.citychat.PROPERTY_SESSION");
		
		while (jtext.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jtext.getCurrentName();
			if ("uuid".equals(fieldName)) {
				jtext.nextToken();
				editor.putString("ru.lorvabex.citychat.PROPERTY_USER_UUID", jtext.getValueAsString());
			} else if ("userId".equals(fieldName)) {
				jtext.nextToken();
				editor.putLong("ru.lorvabex.citychat.PROPERTY_USER_ID", jtext.getLongValue());
			} else if ("avatar_url".equals(fieldName)) {
				jtext.nextToken();
				editor.putString("ru.lorvabex.citychat.PROPERTY_USER_AVATAR", jtext.getValueAsString());
			} else if ("avatar_date".equals(fieldName)) {
				jtext.nextToken();
				editor.putLong("ru.lorvabex.citychat.PROPERTY_SETTINGS_AVATAR_DATE", jtext.getLongValue());
			} else if ("profile".equals(fieldName)) {
				jtext.nextToken();
				while (jtext.nextToken() != JsonToken.END_OBJECT) {
					fieldName = jtext.getCurrentName();
					if ("sex".equals(fieldName)) {
						jtext.nextToken();
						editor.putString("ru.lorvabex.citychat.PROPERTY_USER_SEX", jtext.getValueAsString());
					} else if ("birthDate".equals(fieldName)) {
						jtext.nextToken();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						editor.putLong("ru.lorvabex.citychat.PROPERTY_USER_BIRTHDATE", sdf.parse(jtext.getText()).getTime());
					}
				}
			}
		}
		// Runs only after the whole base object has been read; a failure earlier in this method
		// leaves the preferences unchanged.
		editor.commit();
	}
}
