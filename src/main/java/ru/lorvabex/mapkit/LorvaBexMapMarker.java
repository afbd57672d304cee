/*
 * Declares a map marker with an id and a location; each setter returns a LorvaBexMapMarker, so
 * calls can be chained.
 */
package ru.lorvabex.mapkit;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

public interface LorvaBexMapMarker {
    String getId();

    LatLng getLocation();

    LorvaBexMapMarker setGroundAnchor(float anchorX, float anchorY);

    LorvaBexMapMarker setIcon(int iconResId);

    LorvaBexMapMarker setIcon(Bitmap bitmap);

    LorvaBexMapMarker setLocation(LatLng location);
}
