/*
 * Downloads one URL to a file per intent on the IntentService worker thread and reports the
 * outcome as a result code through the caller's PendingIntent. Intents are handled one at a time
 * in arrival order, so this service never runs two downloads at once.
 */
package ru.lorvabex.citybus.lib.services;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.net.URL;

import ru.lorvabex.net.LorvaBexHttpLoader;

/**
 * Скачивание файла в фоне. Extras: ru.lorvabex.krasbus.EXTRA_URL - адрес,
 * ru.lorvabex.krasbus.EXTRA_NAME - путь к файлу, ru.lorvabex.krasbus.EXTRA_INTENT - PendingIntent,
 * которому по окончании отправляется Activity.RESULT_OK или, при ошибке, Activity.RESULT_CANCELED.
 */
public class LorvaBexDownloadService extends IntentService {

    private static final String TAG = "LorvaBexDownloadService";

    public LorvaBexDownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("ru.lorvabex.krasbus.EXTRA_URL");
        String fileName = intent.getStringExtra("ru.lorvabex.krasbus.EXTRA_NAME");
        PendingIntent pendingIntent = intent.getParcelableExtra("ru.lorvabex.krasbus.EXTRA_INTENT");

        // The result starts as success and changes only when the download throws. A missing or
        // malformed URL also fails inside the try, because new URL throws MalformedURLException.
        int result = Activity.RESULT_OK;
        File file = new File(fileName);
        try {
            LorvaBexHttpLoader.loadToFile(new URL(url), file);
        } catch (Exception e) {
            Log.w(TAG, e);
            // A partly written file would be taken for the finished one later.
            file.delete();
            result = Activity.RESULT_CANCELED;
        }

        // Without a PendingIntent the download still happens but nobody is told. A cancelled
        // PendingIntent is only logged.
        if (pendingIntent != null) {
            try {
                pendingIntent.send(this, result, null);
            } catch (PendingIntent.CanceledException e) {
                Log.w(TAG, e);
            }
        }
    }
}
