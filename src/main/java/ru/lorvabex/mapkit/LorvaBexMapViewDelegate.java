/*
 * Declares the callbacks a map view uses to report camera moves, marker and map taps, and
 * geocoding results to its owner.
 */
package ru.lorvabex.mapkit;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface LorvaBexMapViewDelegate {
    void onChangeCameraPosition(LatLng location);

    boolean onMarkerClick(LorvaBexMapMarker marker);

    void onMapClick(LatLng location);

    void reverseGeocodeComplete(Address addr, int tag);

    void onForwardGeocodeComplete(List<Address> addrs);
}
