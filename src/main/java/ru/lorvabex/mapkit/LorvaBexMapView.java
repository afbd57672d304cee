/*
 * Declares the map view contract: camera queries and moves, address and point loading, marker
 * creation and removal, and view settings. Every method that changes the view, apart from the load
 * calls, returns a LorvaBexMapView so calls can be chained. setDelegate is the only method that
 * declares MapNotLoadedException.
 */
package ru.lorvabex.mapkit;

import com.google.android.gms.maps.model.LatLng;

public interface LorvaBexMapView {

    /**
     * A checked exception that callers of setDelegate must handle.
     */
    public static class MapNotLoadedException extends Exception {
        private static final long serialVersionUID = -1569963533714247371L;
    }

    LorvaBexMapRegion emptyRegion();

    float getBearing();

    LatLng getCenter();

    LorvaBexMapViewDelegate getDelegate();

    float getMapZoom();

    LorvaBexMapView goToPoint(LatLng point, float zoom);

    /**
     * Accepts a region such as one started with emptyRegion and filled through addCoordinate.
     */
    LorvaBexMapView goToRegion(LorvaBexMapRegion region, boolean animated);

    void loadAddress(LatLng location);

    void loadAddress(LatLng location, int requestId);

    void loadPoints(String query, LatLng center, float radius);

    LorvaBexMapMarker markerForLocation(LatLng location, int iconResId);

    LorvaBexMapView removeMarker(LorvaBexMapMarker marker);

    LorvaBexMapView setDelegate(LorvaBexMapViewDelegate delegate) throws MapNotLoadedException;

    LorvaBexMapView setMapPadding(int left, int top, int right, int bottom);

    LorvaBexMapView setReadOnly(boolean readOnly);

    LorvaBexMapView setRotateEnabled(boolean enabled);
}
