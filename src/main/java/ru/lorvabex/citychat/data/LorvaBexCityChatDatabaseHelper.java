package ru.lorvabex.citychat.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LorvaBexCityChatDatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "CityChat";
	/**
	 * Raising this needs a matching case in onUpgrade and in the table upgrade methods.
	 */
	private static final int DATABASE_VERSION = 3;
	
	public LorvaBexCityChatDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LorvaBexChatUser.createTable(db);
		LorvaBexChatMessage.createTable(db);
		LorvaBexChatStatus.createTable(db); 
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LorvaBexChatUser.upgradeTable(db, oldVersion);
		// The cases fall through on purpose. From version 1 every step runs; from version 2 only
		// the column additions run. createTable already makes chatStatus with the hidden column,
		// so that column is added only to a version 2 table.
		switch (oldVersion) {
		case 1:
			LorvaBexChatStatus.createTable(db);
		case 2:
			String sql = "ALTER TABLE chatMessage ADD type TEXT NOT NULL DEFAULT 'text';";
			db.execSQL(sql);
			sql = "ALTER TABLE chatStatus ADD hidden INTEGER NOT NULL DEFAULT 0;";
			if (oldVersion == 2)
				db.execSQL(sql);
		}
	}
}
