/*
 * Declares a region that is built by adding coordinates one at a time, with chainable calls.
 */
package ru.lorvabex.mapkit;

import com.google.android.gms.maps.model.LatLng;

public interface LorvaBexMapRegion {
    LorvaBexMapRegion addCoordinate(LatLng coordinate);
}
