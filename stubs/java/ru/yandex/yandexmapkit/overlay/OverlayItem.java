// Stand-in for Yandex MapKit 1.x OverlayItem: an image centred on its point, raised by offsetY pixels.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.internal.PlainMapView;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Изменения видны после перерисовки карты (MapController.setZoomCurrent).
 */
public class OverlayItem extends PlainMapView.Mark {
    private GeoPoint m_GeoPoint;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        setGeoPoint(geoPoint);
        setDrawable(drawable);
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        m_GeoPoint = geoPoint;
        lat = geoPoint.getLat();
        lon = geoPoint.getLon();
    }

    public GeoPoint getGeoPoint() {
        return m_GeoPoint;
    }

    public void setDrawable(Drawable drawable) {
        icon = drawable;
    }

    public Drawable getDrawable() {
        return icon;
    }
}
