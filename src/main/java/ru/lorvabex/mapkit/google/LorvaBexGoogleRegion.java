/*
 * Collects coordinates into a LatLngBounds.Builder. LorvaBexGoogleMap.goToRegion builds the bounds
 * from it, which needs at least one coordinate to have been added.
 */
package ru.lorvabex.mapkit.google;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ru.lorvabex.mapkit.LorvaBexMapRegion;

public class LorvaBexGoogleRegion implements LorvaBexMapRegion {
    public final LatLngBounds.Builder GoogleBoundsBuilder;

    public LorvaBexGoogleRegion() {
        GoogleBoundsBuilder = new LatLngBounds.Builder();
    }

    @Override
    public LorvaBexMapRegion addCoordinate(LatLng coordinate) {
        GoogleBoundsBuilder.include(coordinate);
        return this;
    }
}
