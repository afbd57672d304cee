/*
 * Shows a notification naming a stop when a proximity alert or geofence reports entering its area,
 * posting at most one notification per intent on the IntentService worker thread. The entering
 * flag defaults to true, so an intent without that extra counts as an entry.
 */
package ru.lorvabex.citybus.lib.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.v4.app.NotificationCompat;

import ru.lorvabex.citybus.lib.R;

/**
 * Оповещение о приближении к остановке. Запускается сигналом приближения (геозона и
 * LocationManager.addProximityAlert) с extras EXTRA_MESSAGE - название остановки и EXTRA_KEY -
 * ключ сигнала.
 */
public class LorvaBexGeofenceService extends IntentService {

    private static final String TAG = "LorvaBexGeofenceService";

    private static final int NOTIFICATION_ID = 1;

    public LorvaBexGeofenceService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A proximity alert also fires on leaving the area; only entering is reported.
        if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
            return;

        // The stop name fills the format argument of text_stop_s_near; a missing extra is passed
        // as null.
        String stopName = intent.getStringExtra("EXTRA_MESSAGE");
        String text = getString(R.string.text_stop_s_near, stopName);

        // DEFAULT_ALL asks for the default sound, vibration and lights, and auto-cancel removes
        // the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setAutoCancel(true);

        // The geofence and the proximity alert report the same entry; one tag per key keeps a
        // single notification.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag and NOTIFICATION_ID together identify the notification. A second alert with the
        // same key replaces the first, while different keys show side by side even though the id
        // is always 1.
        manager.notify(intent.getStringExtra("EXTRA_KEY"), NOTIFICATION_ID, builder.build());
    }
}
