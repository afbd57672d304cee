// Stand-in for Google Maps LatLngBounds: the south-west and north-east corners of the included points.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static final class Builder {
        private double m_South = Double.POSITIVE_INFINITY, m_West = Double.POSITIVE_INFINITY;
        private double m_North = Double.NEGATIVE_INFINITY, m_East = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            m_South = Math.min(m_South, point.latitude);
            m_North = Math.max(m_North, point.latitude);
            // Plain minimum and maximum here; the real builder may widen across the 180th meridian
            // instead when that span is shorter.
            m_West = Math.min(m_West, point.longitude);
            m_East = Math.max(m_East, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (m_South > m_North) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(m_South, m_West), new LatLng(m_North, m_East));
        }
    }
}
