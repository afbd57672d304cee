// Stand-in for Google Play services Geofence: a circle kept as given.
package com.google.android.gms.location;

public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    String requestId;
    double latitude, longitude;
    float radius;
    long expirationDuration;
    int transitionTypes;

    private Geofence() {
    }

    public static final class Builder {
        private final Geofence m_Geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            m_Geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            m_Geofence.latitude = latitude;
            m_Geofence.longitude = longitude;
            m_Geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            m_Geofence.expirationDuration = millis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            m_Geofence.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Nothing is checked and the same instance comes back each time, while the library's
            // build rejects a geofence missing its id, region, expiration or transitions.
            return m_Geofence;
        }
    }
}
