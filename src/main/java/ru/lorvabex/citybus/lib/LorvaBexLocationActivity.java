/*
 * Ties a LorvaBexLocationHelper to the activity's visible lifetime. It is built in onCreate with
 * this activity as both connection callback and location listener, connected in onStart, and
 * disconnected in onStop before the superclass stops. The three callbacks do nothing here, so
 * subclasses override onLocationChanged and onConnected to react to updates.
 */
package ru.lorvabex.citybus.lib;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

import ru.lorvabex.citybus.lib.helpers.LorvaBexLocationHelper;

/**
 * Активность для работы с местоположением
 */
public class LorvaBexLocationActivity extends LorvaBexActivity implements GoogleApiClient.ConnectionCallbacks, LocationListener {

    private static final String TAG = LorvaBexLocationActivity.class.getSimpleName();

    // Объект для работы с местоположением
    protected LorvaBexLocationHelper m_LocationHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate rather than onStart, so the same helper instance is reused across
        // every start and stop cycle of the activity.
        m_LocationHelper = new LorvaBexLocationHelper(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        m_LocationHelper.connect();
    }

    @Override
    protected void onStop() {
        m_LocationHelper.disconnect();

        super.onStop();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }
}
