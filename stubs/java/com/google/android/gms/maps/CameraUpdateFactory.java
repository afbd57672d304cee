// Stand-in for Google Maps CameraUpdateFactory: computes the camera in Web Mercator (256 * 2^zoom px).
package com.google.android.gms.maps;

import com.google.android.gms.maps.internal.PlainMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    /**
     * Fixed limits here, while the real map clamps to its own minimum and maximum zoom, which
     * depend on map type and place.
     */
    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    /** The largest zoom at which the bounds fit into width x height less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        double west = PlainMapView.mx(bounds.southwest.longitude), east = PlainMapView.mx(bounds.northeast.longitude);
        double north = PlainMapView.my(bounds.northeast.latitude), south = PlainMapView.my(bounds.southwest.latitude);
        double zoom = Math.min(log2(Math.max(1, width - 2 * padding) / (256 * (east - west))),
                log2(Math.max(1, height - 2 * padding) / (256 * (south - north))));
        LatLng centre = new LatLng(PlainMapView.latAt((north + south) / 2), PlainMapView.lonAt((west + east) / 2));
        return new CameraUpdate(centre, (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
