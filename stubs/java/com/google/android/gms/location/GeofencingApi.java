// Stand-in for Google Play services GeofencingApi: each geofence becomes a LocationManager proximity alert.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GeofencingApi {
    /** A proximity alert fires on entering and on leaving alike, whatever the transition types. */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        LocationManager manager = FusedLocationProviderApi.manager(client);
        Status status = new Status(0, null);
        try {
            for (Geofence geofence : request.geofences) {
                // Request ids are not passed on, so alerts can't be told apart by id.
                manager.addProximityAlert(geofence.latitude, geofence.longitude, geofence.radius, geofence.expirationDuration, pendingIntent);
            }
        } catch (SecurityException e) {
            status = new Status(1, e.getMessage());
        }
        PendingResult<Status> result = new PendingResult<>();
        result.setResult(status);
        return result;
    }
}
