/*
 * Keeps a latitude and longitude bounding box that widens as coordinates are added, so callers can
 * read its span and centre. Before any point is added, every bound is 0.
 */
package ru.lorvabex.mapkit.yandex;

import com.google.android.gms.maps.model.LatLng;

import ru.lorvabex.mapkit.LorvaBexMapRegion;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class LorvaBexYandexRegion implements LorvaBexMapRegion {

	boolean hasPoints = false;
	double minLat, maxLat, minLon, maxLon;

	public double getDeltaLat() {
		return maxLat - minLat;
	}

	public double getDeltaLon() {
		return maxLon - minLon;
	}

	public GeoPoint getCenter() {
		return new GeoPoint((maxLat + minLat) / 2, (maxLon + minLon) / 2);
	}

	@Override
	public LorvaBexMapRegion addCoordinate(LatLng point) {

		// The first point sets all four bounds, so the zero defaults never enter the box; adding
		// (10, 20) then (12, 18) gives deltas 2 and 2 and centre (11, 19).
		if(!hasPoints) {
			maxLat = minLat = point.latitude;
			maxLon = minLon = point.longitude;
			hasPoints = true;
		} else {
			maxLat = Math.max(point.latitude, maxLat);
			minLat = Math.min(point.latitude, minLat);
			maxLon = Math.max(point.longitude, maxLon);
			minLon = Math.min(point.longitude, minLon);

		}

		return this;
	}

}
