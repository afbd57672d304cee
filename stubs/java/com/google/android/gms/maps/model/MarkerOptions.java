// Stand-in for Google Maps MarkerOptions: the position of a new marker.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng m_Position;

    public MarkerOptions position(LatLng position) {
        m_Position = position;
        return this;
    }

    public LatLng getPosition() {
        return m_Position;
    }
}
