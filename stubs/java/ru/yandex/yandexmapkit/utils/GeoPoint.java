// Stand-in for Yandex MapKit 1.x GeoPoint.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
    private final double m_Lat;
    private final double m_Lon;

    public GeoPoint(double lat, double lon) {
        m_Lat = lat;
        m_Lon = lon;
    }

    public double getLat() {
        return m_Lat;
    }

    public double getLon() {
        return m_Lon;
    }
}
