/*
 * Downloads a data update from the server, applies it to the local SQLite database inside one
 * transaction, and reports progress to a weakly held callback, all as an AsyncTask. onPreExecute
 * notifies the callback and starts a separate thread that posts stored statistics rows.
 * doInBackground then sends the current table versions, streams the response into a cache file,
 * and walks that file with a Jackson streaming parser, handing each top-level field to a parse
 * method that rewrites one table. All progress goes through one shared UpdateProgress, and copies
 * of it are published to the UI thread, where onProgressUpdate and onPostExecute forward them to
 * the callback.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteWorktime;
import ru.lorvabex.citybus.lib.data.LorvaBexSchedule;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.data.statistics.LorvaBexTransaction;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.helpers.LorvaBexHelper;
import ru.lorvabex.net.LorvaBexHttpLoader;

/**
 * Run with execute on the UI thread. An optional SQLiteDatabase argument is used as is and left
 * open; otherwise the task opens and closes its own. The result is true only when download and
 * processing both finish without an exception.
 */
public class LorvaBexUpdateHelper extends AsyncTask<SQLiteDatabase, Object, Boolean> {

    private final String TAG = getClass().getSimpleName();

    /**
     * Receives start, progress (0 to 100 as an int) and finish events; all three are called from
     * the AsyncTask hooks, so on the UI thread.
     */
    public interface UpdateCallback {
        void onUpdateStarted();
        void onUpdateProgress(int progress, String description);
        void onUpdateFinished(boolean success);
    }

    /**
     * Mutable progress value and its text. The task keeps one instance and publishes copies, so a
     * value already queued for the UI thread is not changed by later updates in the background.
     */
    public class UpdateProgress{
        public float progress;
        public String description;

        public UpdateProgress(float aProgress, String aDescription){
            progress = aProgress;
            description = aDescription;
        }

        public void setProgress(float aProgress, String aDescription){
            progress = aProgress;
            description = aDescription;
        }

        /**
         * Adds to the current value and caps it at 100. The task's steps add up to more than 100,
         * so this cap is what keeps the final figure at 100. Only this method caps; setProgress
         * stores any value.
         */
        public void addProgress(float aProgress, String aDescription){
            progress += aProgress;
            description = aDescription;
            if( progress > 100f ){
                progress = 100f;
            }
        }

        public UpdateProgress copy(){
            return new UpdateProgress(progress, description);
        }
    }



    /**
     * Weak so the task does not keep the listener alive; every use checks for null, and a
     * collected listener just misses the events.
     */
    private final WeakReference<UpdateCallback> m_Callback;
    private final Context m_Context;
    /**
     * Shared by the download and processing steps: the download sets it within 0 to 30, then each
     * processed section adds to it.
     */
    private final UpdateProgress m_Progress = new UpdateProgress(0, null);

    public LorvaBexUpdateHelper(Context context, UpdateCallback callback){
        super();
        m_Context = context;
        m_Callback = new WeakReference<UpdateCallback>(callback);
    }

    @Override
    protected Boolean doInBackground(SQLiteDatabase... params) {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Context);

        LorvaBexDatabaseHelper dbHelper = LorvaBexDatabaseHelper.getInstance(m_Context);
        SQLiteDatabase db;
        // A missing or null argument means the task owns the database: it opens it here, and the
        // outer finally closes it under the same condition.
        if( params == null || params.length == 0 || params[0] == null ){
            db = dbHelper.getWritableDatabase();
        }else{
            db = params[0];
        }


        try {
            // Путь к файлу данных
            File updateFile = new File(LorvaBexHelper.getCacheDir(m_Context), "update.json");
            Log.d(TAG, updateFile.getAbsolutePath());

            try {
                // Скачиваем данные по обновлению

                m_Progress.setProgress(0, "Загрузка данных...");
                publishProgress(m_Progress.copy());
                JSONObject versions = new JSONObject(LorvaBexDatabaseHelper.getDataVersions(db));

                // Unless the schedule preference is set, the SCHEDULE entry is dropped from the
                // versions sent to the server.
                if (!prefs.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", false)) {
                    versions.remove("SCHEDULE");
                }
                _downloadUpdate(versions, updateFile);

                // Worked progress: with a known length the download ends near 30, this adds 30 to
                // reach 60, and the section steps (5+10+15+5+20+15) push past 100, where
                // addProgress caps it. With an unknown length the download leaves 0, and this
                // gives 30.
                addProgress(30f,"Обработка данных...");
                // Обрабатываем скачанные данные
                _processUpdate(db, updateFile);


                // Adding 100 ends the bar at 100 whatever was reached before, since the value is
                // capped.
                addProgress(100f, "Обновление завершено");

            }
            finally {
                updateFile.delete();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            LorvaBexLogHelper.e(e);
            return false;
        }
        finally {
            // Runs on every path, so data the helper cached is dropped after the tables may have
            // changed.
            LorvaBexDatabaseHelper.clearCache();
            if( params == null || params.length == 0 || params[0] == null ) {
                db.close();
            }
        }

        return true;
    }


    /**
     * Posts the selected statistics transactions as one JSON array. Opens its database through its
     * own helper and closes it in finally; with no rows it returns before any network call. It is
     * called from a background thread in onPreExecute, so it runs alongside doInBackground, and
     * its failures never affect the update result.
     */
    protected static void sendStatistics(final Context context) throws Exception {

        // Соединение с БД
        final LorvaBexStatisticsHelper soh = new LorvaBexStatisticsHelper(context);
        final SQLiteDatabase db = soh.getWritableDatabase();

        try {

            // Выбираем записи для отправки
            final LorvaBexTransaction[] txs = LorvaBexTransaction.select(db, false);
            if( txs.length == 0 ){
                return;
            }

            JSONArray items = new JSONArray();
            for(LorvaBexTransaction tx : txs){
                items.put(tx.json());
            }

            // Отсылаем данные
            LorvaBexHttpLoader.postData(new URL("http://transit-data.example/api/put/statistics"), items.toString());
            // Posted rows go; a failed post throws first and keeps them for the next update.
            LorvaBexTransaction.delete(db, txs);
        }
        finally {
            db.close();
        }
    }

    /**
     * Streams the downloaded file through Jackson and applies each known top-level section inside
     * one database transaction. Sections may come in any order, and unknown ones are skipped
     * whole. The transaction is marked successful only after the closing brace is reached and the
     * follow-up updates have run, so an exception anywhere rolls back every delete and insert.
     */
    private void _processUpdate(SQLiteDatabase database, File updateFile) throws Exception {

        final Context context = m_Context;
        final SQLiteDatabase db = database;

        FileInputStream ins = new FileInputStream(updateFile);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {

            boolean needSave = false;

            // Начало транзакции работы с БД
            db.execSQL("PRAGMA foreign_keys = OFF;");
            db.beginTransaction();
            try {
                // Объект парсера JSON
                JsonFactory jsonFactory = new JsonFactory();
                JsonParser jParser = jsonFactory.createParser(ins);
                try {
                    jParser.nextToken(); // пропускаем START_OBJECT
                    // Each pass reads a FIELD_NAME. The method called for that name must leave the
                    // parser on the last token of the field's value, so the next nextToken lands
                    // on the following name.
                    while (jParser.nextToken() != JsonToken.END_OBJECT) {

                        // Текущее поле (имя)
                        String fieldname = jParser.getCurrentName();

                        if ("Versions".equals(fieldname)) {

                            addProgress(0f,"Обновляем версии...");
                            int count = parseVersionsInfo(context, jParser, db);
                            // Only the versions section decides whether the follow-up updates run:
                            // they run when at least one version row was written.
                            needSave = count > 0;
                            addProgress(5f,"Обновляем версии...готово");

                        } else if ("StationGroups".equals(fieldname)) {

                            addProgress(0f,"Обновляем группы остановок...");
                            parseStationGroups(context, jParser, db);
                            addProgress(10f,"Обновляем группы остановок...готово");

                        } else if ("Stations".equals(fieldname)) {

                            addProgress(0f,"Обновляем остановки...");
                            parseStations(context, jParser, db);
                            addProgress(15f,"Обновляем остановки...готово");

                        } else if ("Routes".equals(fieldname)) {

                            addProgress(0f,"Обновляем номера маршрутов...");
                            parseRoutes(context, jParser, db);
                            addProgress(5f,"Обновляем номера маршрутов...готово");

                        } else if ("RoutePoints".equals(fieldname)) {

                            addProgress(0f,"Обновляем маршруты...");
                            parseRoutePoints(context, jParser, db);
                            addProgress(20f,"Обновляем маршруты...готово");

                        } else if ("Schedule2".equals(fieldname)) {

                            addProgress(0f,"Обновляем расписание...");
                            parseScheduleObject(context, jParser, db);
                            addProgress(15f,"Обновляем расписание...готово");

                        } else {
                            // Moves to the unknown field's value and skips it; skipChildren jumps
                            // to the matching end of an object or array and leaves a scalar as it
                            // is.
                            jParser.nextToken();
                            jParser.skipChildren();
                        }
                        publishProgress(m_Progress.copy());
                    }

                    // Записываем остальные данные в БД
                    if( needSave ) {

                        addProgress(0f,"Сохраняем данные...");
                        // These run after all sections and inside the same transaction, so they
                        // see the new tables and are rolled back with them on failure.
                        LorvaBexDatabaseHelper.updateRoutesEndpoints(db);
                        LorvaBexDatabaseHelper.updateStationGroups(db);
                        LorvaBexDatabaseHelper.clearCache();
                        addProgress(0f,"Сохраняем данные...готово");
                    }
                    db.setTransactionSuccessful();
                }
                finally {
                    jParser.close();
                }
            }
            finally {
                db.endTransaction();
                db.execSQL("PRAGMA foreign_keys = ON;");
            }
        }
        finally {
            ins.close();
        }
    }

    /**
     * Dispatches the keys of the schedule object. Schedule and Worktime, matched ignoring case, go
     * to their item parsers, and any other key is skipped. A null value leaves both tables
     * untouched.
     */
    private int parseScheduleObject(Context context, JsonParser parser, SQLiteDatabase db) throws Exception {
        if( parser.nextToken() == JsonToken.VALUE_NULL){
            return 0;
        }
        format:
        while( parser.nextToken() != JsonToken.END_OBJECT ){
            String name = parser.getCurrentName();
            if( "Schedule".equalsIgnoreCase(name) ){
                parseScheduleItems(parser, db);
                continue format;
            }
            if( "Worktime".equalsIgnoreCase(name) ){
                parseWorktimeItems(parser, db);
                continue  format;
            }

            parser.nextToken();
            parser.skipChildren();
        }
        return 2;
    }

    /**
     * Replaces RouteWorktime wholesale: all rows are deleted, then each array element is filled
     * into one reused item and inserted. The map passed to fill lives for the whole array, so
     * whatever fill stores in it carries over between elements. A null value returns 0 before the
     * delete, keeping the old rows.
     */
    private int parseWorktimeItems(JsonParser parser, SQLiteDatabase db) throws Exception {
        int ncount = 0;
        if( parser.nextToken() == JsonToken.VALUE_NULL){
            return 0;
        }
        // удаляем время работы маршрутов
        db.delete("RouteWorktime", null, null);

        LorvaBexRouteWorktime item = new LorvaBexRouteWorktime();
        HashMap<String, Field> cache2 = new HashMap<String, Field>();
        while( parser.nextToken() != JsonToken.END_ARRAY ){
            item.fill(parser, cache2);
            ContentValues cv = item.getContentValues();
            db.insert("RouteWorktime", null, cv);
            ncount++;
        }
        return ncount;
    }

    /**
     * Same pattern for the Schedule table: null keeps the old rows, an array replaces them all,
     * and the count is the number of elements inserted, e.g. 3 for a three-element array.
     */
    private int parseScheduleItems(JsonParser parser, SQLiteDatabase db) throws Exception {
        int ncount = 0;
        if( parser.nextToken() == JsonToken.VALUE_NULL){
            return 0;
        }
        // удаляем расписание
        db.delete("Schedule", null, null);

        LorvaBexSchedule item = new LorvaBexSchedule();
        HashMap<String, Field> cache = new HashMap<String, Field>();
        while( parser.nextToken() != JsonToken.END_ARRAY ){
            item.fill(parser, cache);
            ContentValues cv = item.getContentValues();
            db.insert("Schedule", null, cv);
            ncount++;
        }
        return ncount;
    }

    /**
     * Replaces every route point with the array's contents. Each element is an object read key by
     * key into one reused ContentValues; known keys map to columns, and others are skipped.
     */
    private int parseRoutePoints(Context context, JsonParser parser, SQLiteDatabase db) throws Exception {
        int ncount = 0;
        if( parser.nextToken() == JsonToken.VALUE_NULL){
            return 0;
        }
        // удаляем точки маршрутов
        db.delete("RoutePoints", null, null);

        ContentValues cv = new ContentValues();
        fill_array_loop:
        while (parser.nextToken() != JsonToken.END_ARRAY) {

            // Cleared per element so that a key missing from one object does not inherit the
            // previous object's value; a missing key is simply absent from the insert.
            cv.clear();
            fill_object_loop:
            while( parser.nextToken() != JsonToken.END_OBJECT){

                String currentName = parser.getCurrentName();
                if ("RouteId".equals(currentName)) {
                    parser.nextToken();
                    long longValue = parser.getLongValue();
                    cv.put("routeId", longValue);
                    continue fill_object_loop;

                } else if ("StationId".equals(currentName)) {
                    parser.nextToken();
                    long longValue = parser.getLongValue();
                    cv.put("stoppointId", longValue);
                    continue fill_object_loop;

                } else if ("Direction".equals(currentName)) {
                    parser.nextToken();
                    int intValue = parser.getIntValue();
                    cv.put("direction", intValue);
                    continue fill_object_loop;

                } else if ("Order".equals(currentName)) {
                    parser.nextToken();
                    int intValue = parser.getIntValue();
                    // Bracketed because ORDER is an SQL keyword and would not parse as a bare
                    // column name.
                    cv.put("[order]", intValue);
                    continue fill_object_loop;
                }

                // не интересен
                parser.nextToken();
                parser.skipChildren();
            }
            db.insert("RoutePoints", null, cv);
            ncount++;
        }
        return ncount;
    }

    /**
     * Updates routes by mark and sweep. Every row is set to status 0, each route in the array is
     * written with status 1, and rows still at 0 afterwards, the routes absent from the array, are
     * deleted. With an array of routes 1 and 2 over a table holding 1 and 3, route 1 is replaced,
     * 2 is added and 3 is removed. A null value returns before marking, so the table stays as it
     * was.
     */
    private int parseRoutes(Context context, JsonParser parser, SQLiteDatabase db) throws Exception {
        int ncount = 0;
        if( parser.nextToken() == JsonToken.VALUE_NULL){
            return 0;
        }

        // обновляем - помечаем все как неактивные
        ContentValues cv = new ContentValues();
        cv.put("status",0);
        db.update("Routes", cv, null, null);

        // обработка записей маршрутов
        cv = new ContentValues();
        fill_array_loop:
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            // обработка маршрута
            cv.clear();
            fill_object_loop:
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String currentName = parser.getCurrentName();
                if ("Id".equals(currentName)) {
                    parser.nextToken();
                    long longValue = parser.getLongValue();
                    cv.put(BaseColumns._ID, longValue);
                    continue fill_object_loop;
                } else if ("Name".equals(currentName)) {
                    parser.nextToken();
                    String textValue = parser.getText();
                    cv.put("name", textValue);
                    continue fill_object_loop;
                } else if ("Number".equals(currentName)) {
                    parser.nextToken();
                    String textValue = parser.getText();
                    cv.put("route", textValue);
                    continue fill_object_loop;
                } else if ("TransportTypeId".equals(currentName)) {
                    parser.nextToken();
                    long longValue = parser.getLongValue();
                    cv.put("type", longValue);
                    continue fill_object_loop;
                }

                // не интересен
                parser.nextToken();
                parser.skipChildren();
            }
            cv.put("status", 1);
            // REPLACE deletes the conflicting row and inserts the new one, so columns not present
            // in the values fall back to their defaults instead of keeping old data.
            db.insertWithOnConflict("Routes", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            ncount++;
        }

        // удаляем неактивные
        db.delete("Routes", "status = 0", null);
        return ncount;
    }

    /**
     * Same mark and sweep as parseRoutes, for the Stoppoints table: it reads id, name,
     * description, coordinates and group id, and deletes any station missing from the array.
     */
    private int parseStations(Context context, JsonParser parser, SQLiteDatabase db) throws Exception {
        int ncount = 0;
        if( parser.nextToken() == JsonToken.VALUE_NULL){
            return 0;
        }

        // обновляем - помечаем все как неактивные
        ContentValues cv = new ContentValues();
        cv.put("status",0);
        db.update("Stoppoints", cv, null, null);

        // обработка записей остановок
        cv = new ContentValues();
        fill_array_loop:
        while (parser.nextToken() != JsonToken.END_ARRAY) {
            // обработка места
            cv.clear();
            fill_object_loop:
            while (parser.nextToken() != JsonToken.END_OBJECT) {

                String currentName = parser.getCurrentName();

                if ("Id".equals(currentName)) {
                    parser.nextToken();
                    long longValue = parser.getLongValue();
                    cv.put(BaseColumns._ID, longValue);
                    continue fill_object_loop;
                } else if ("Name".equals(currentName)) {
                    parser.nextToken();
                    String textValue = parser.getText();
                    cv.put("name", textValue);
                    continue fill_object_loop;
                } else if ("Description".equals(currentName)) {
                    parser.nextToken();
                    String textValue = parser.getText();
                    cv.put("desc", textValue);
                    continue fill_object_loop;
                } else if ("Latitude".equals(currentName)) {
                    parser.nextToken();
                    double doubleValue = parser.getDoubleValue();
                    cv.put("lat", doubleValue);
                    continue fill_object_loop;
                } else if ("Longitude".equals(currentName)) {
                    parser.nextToken();
                    double doubleValue = parser.getDoubleValue();
                    cv.put("lon", doubleValue);
                    continue fill_object_loop;
                } else if ("GroupId".equals(currentName)) {
                    parser.nextToken();
                    long longValue = parser.getLongValue();
                    cv.put("groupId", longValue);
                    continue fill_object_loop;
                }

                // не интересен
                parser.nextToken();
                parser.skipChildren();
            }
            cv.put("status", 1);
            db.insertWithOnConflict("Stoppoints", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            ncount ++;
        }

        // удаляем неактивные
        db.delete("Stoppoints", "status = 0", null);
        return ncount;
    }

    /**
     * Mark and sweep for StoppointGroups. Each element is filled into one reused group object,
     * which produces the values; status 1 is added to those values before the replace insert.
     */
    private int parseStationGroups(Context context, JsonParser parser, SQLiteDatabase db) throws Exception {
        int ncount = 0;
        if( parser.nextToken() == JsonToken.VALUE_NULL){
            return 0;
        }

        // обновляем - помечаем все как неактивные
        ContentValues cv = new ContentValues();
        cv.put("status",0);
        db.update("StoppointGroups", cv, null, null);

        // данные для обновления
        LorvaBexStoppointsGroup group = new LorvaBexStoppointsGroup(0);
        HashMap<String, Field> objectsCacheMap = new HashMap<String, Field>();

        while (parser.nextToken() != JsonToken.END_ARRAY) {

            // Заполняем объект данными из потока
            group.fill(parser, objectsCacheMap);

            // заполнить поле статуса
            cv = group.getContentValues();
            cv.put("status", 1);

            // добавить в БД
            db.insertWithOnConflict("StoppointGroups", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            ncount++;
        }

        // удаляем неактивные
        db.delete("StoppointGroups", "status = 0", null);
        return ncount;
    }

    /**
     * Writes one DataVersion row per key of the versions object, with the key as the table name
     * and the value as its integer version, replacing any conflicting row. _processUpdate uses the
     * count to decide on the follow-up updates; an empty object or null gives 0.
     */
    private int parseVersionsInfo(Context context, JsonParser parser, SQLiteDatabase database) throws Exception {
        int ncount = 0;
        if( parser.nextToken() == JsonToken.VALUE_NULL ){
            return 0;
        }
        ContentValues cv = new ContentValues();

        while (parser.nextToken() != JsonToken.END_OBJECT) {

            String tableName = parser.getCurrentName();
            parser.nextToken();
            Integer version = parser.getIntValue();

            // Bracketed because TABLE is an SQL keyword. The same ContentValues is reused, and
            // both keys are overwritten on each pass.
            cv.put("[table]", tableName);
            cv.put("version", version);
            database.insertWithOnConflict("DataVersion", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            ncount++;
        }

        return ncount;
    }

    /**
     * Sends the current versions and city field to the update method and copies the response body
     * byte for byte into the update file. setDoOutput makes the connection a POST, and both
     * timeouts are 10 seconds. A status of 300 or above throws with the server message before the
     * file is opened.
     */
    private void _downloadUpdate(JSONObject lastVersions, File updateFile) throws Exception {

        final InputStream ins;
        final BufferedInputStream inputStream;
        OutputStream outputStream;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_Context);

        // получение ОКАТО для описания города
        String okato = LorvaBexSettingsHelper.getInstance(m_Context).getCityField("CITY_OKATO");

        // Тело запроса
        JSONObject body = new JSONObject();
        body.put("versions", lastVersions);
        body.put("checkOnly", false);
        // The city field is added only when set; without it the body holds just versions and
        // checkOnly.
        if( okato != null ) {
            body.put("OKATO", okato);
        }

        // Соединяемся с сервером и отправляем запрос
        String urlString = LorvaBexServerConnector.addressForMethod(m_Context, "v2/getDataUpdate");
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setDoOutput(true);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("User-Agent", "KrasBus/1.0.2 (Android)");
        connection.connect();
        outputStream = connection.getOutputStream();
        try {
            // отправка запроса
            outputStream.write(body.toString().getBytes());
            outputStream.flush();
        }
        catch (Exception exc) {
            outputStream.close();
            connection.disconnect();
            throw exc;
        }

        // Проверка соединения
        int responseCode = connection.getResponseCode();
        if ( responseCode >= 300 ) {
            throw new Exception(connection.getResponseMessage());
        }

        // Потоки получения данных
        int ncount = 0;
        ins = connection.getInputStream();
        String encoding = connection.getContentEncoding();
        // This is -1 when the server sends no length; the loop then writes the data but publishes
        // no progress.
        int contentLength = connection.getContentLength();
        inputStream = new BufferedInputStream(ins);
        try {

            // Файл записи
            outputStream = new FileOutputStream(updateFile);
            try {

                // инициализация буфера чтения данных
                byte[] buffer = new byte[4096];
                int readnow;

                // чтение данных, пока они есть
                while ((readnow = inputStream.read(buffer)) > 0) {

                    // увелчение кол-ва прочитанных данных
                    ncount += readnow;

                    // запись данных в файл
                    outputStream.write(buffer, 0, readnow);

                    // обновление прогресса
                    if( contentLength > 0 ) {
                        // Maps bytes read onto the 0 to 30 part of the bar: 2048 of 8192 bytes
                        // gives 2048/8192*30 = 7.5. The float cast applies to ncount first, so the
                        // division is not integer division.
                        m_Progress.setProgress((float) ncount / contentLength * 30, "Загрузка данных...");
                        publishProgress(m_Progress.copy());
                    }
                }

            } finally {
                outputStream.close();
            }

        } finally {
            inputStream.close();
        }

        connection.disconnect();
        Log.w(TAG, String.format("Downloaded %d bytes to file", ncount));

    }

    /**
     * Each section step goes through here, so each change is published as a snapshot.
     */
    private void addProgress(float aProgress, String aDescription){
        m_Progress.addProgress(aProgress, aDescription);
        publishProgress(m_Progress.copy());
    }

    @Override
    protected void onPreExecute() {
        UpdateCallback callback = m_Callback.get();
        if( callback != null ) {
            callback.onUpdateStarted();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendStatistics(m_Context);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    LorvaBexLogHelper.e(e);
                }
            }
        }).start();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Only UpdateProgress copies are published, so the cast holds; the float is truncated, so
        // 7.5 shows as 7.
        UpdateProgress progress = (UpdateProgress) values[0];
        UpdateCallback callback = m_Callback.get();
        if( callback != null ) {
            callback.onUpdateProgress( (int)progress.progress, progress.description);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        UpdateCallback callback = m_Callback.get();
        if( callback != null ) {
            callback.onUpdateFinished(success);
        }
        // Cleared after the finish event, so no later call reaches the listener.
        m_Callback.clear();
    }
}
