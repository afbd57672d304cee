/*
 * Gives subclasses a writable SQLite database that is open only between onResume and onPause. The
 * singleton helper is fetched in onCreate, the database is opened on resume, and it is closed and
 * set to null on pause, so subclasses must use database only while in the foreground and must not
 * keep references to it.
 */
package ru.lorvabex.citybus.lib;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;

/**
 * Базовая Activity для работы с базой данных.
 */
public class LorvaBexDatabaseActivity extends LorvaBexActivity {

    protected SQLiteDatabase database;
    protected LorvaBexDatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        databaseHelper = LorvaBexDatabaseHelper.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        database = databaseHelper.getWritableDatabase();
    }

    @Override
    protected void onPause() {
        // The isOpen check means pausing twice, or after the helper has already closed the
        // database, does not close it again.
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;

        super.onPause();
    }
}
