/*
 * Wraps a Google Maps Marker behind the LorvaBexMapMarker interface. Every method tolerates a null
 * wrapped marker, which is what LorvaBexGoogleMap creates when its map is unavailable: setters
 * then do nothing and still return this for chaining, and getters return null.
 */
package ru.lorvabex.mapkit.google;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ru.lorvabex.mapkit.LorvaBexMapMarker;

public class LorvaBexGoogleMarker implements LorvaBexMapMarker {
    /**
     * Public so LorvaBexGoogleMap can remove the underlying marker.
     */
    public final Marker GoogleMarker;

    public LorvaBexGoogleMarker(Marker marker) {
        GoogleMarker = marker;
    }

    public String getId() {
        return GoogleMarker == null ? null : GoogleMarker.getId();
    }

    public LorvaBexMapMarker setLocation(LatLng location) {
        if (GoogleMarker != null) {
            GoogleMarker.setPosition(location);
        }
        return this;
    }

    public LatLng getLocation() {
        return GoogleMarker == null ? null : GoogleMarker.getPosition();
    }

    /**
     * icon is a drawable resource id, turned into a marker image by
     * BitmapDescriptorFactory.fromResource.
     */
    public LorvaBexMapMarker setIcon(int icon) {
        if (GoogleMarker != null) {
            GoogleMarker.setIcon(BitmapDescriptorFactory.fromResource(icon));
        }
        return this;
    }

    public LorvaBexMapMarker setIcon(Bitmap iconBitmap) {
        if (GoogleMarker != null) {
            GoogleMarker.setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
        }
        return this;
    }

    /**
     * x and y are fractions of the icon image, so 0.5, 1 puts the map point under the icon's
     * bottom centre.
     */
    public LorvaBexMapMarker setGroundAnchor(float x, float y) {
        if (GoogleMarker != null) {
            GoogleMarker.setAnchor(x, y);
        }
        return this;
    }
}
