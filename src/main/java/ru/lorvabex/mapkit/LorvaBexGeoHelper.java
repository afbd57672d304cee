/*
 * Measures the distance in metres between two map points with the platform's
 * Location.distanceBetween.
 */
package ru.lorvabex.mapkit;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Геометрия на карте
 */
public class LorvaBexGeoHelper {
    /**
     * Расстояние между двумя точками в метрах
     */
    public static float distanceBetweenPoints(LatLng from, LatLng to) {
        // A one-element array receives only the distance; a longer array would also receive
        // bearings.
        float[] results = new float[1];
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
        return results[0];
    }
}
