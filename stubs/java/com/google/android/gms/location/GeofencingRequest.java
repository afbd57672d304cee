// Stand-in for Google Play services GeofencingRequest: the geofences to add.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    final List<Geofence> geofences = new ArrayList<>();

    private GeofencingRequest() {
    }

    public static final class Builder {
        private final GeofencingRequest m_Request = new GeofencingRequest();

        public Builder addGeofence(Geofence geofence) {
            m_Request.geofences.add(geofence);
            return this;
        }

        public GeofencingRequest build() {
            // An empty request is allowed here; the library's build rejects it.
            return m_Request;
        }
    }
}
