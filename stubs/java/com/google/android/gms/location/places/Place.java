// Stand-in for Google Places Place: its coordinates.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final LatLng m_LatLng;

    Place(LatLng latLng) {
        m_LatLng = latLng;
    }

    public LatLng getLatLng() {
        return m_LatLng;
    }
}
