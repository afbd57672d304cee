// Stand-in for Google Maps Marker: an icon on the plain map, anchored at its bottom centre by default.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.internal.PlainMapView;

public final class Marker extends PlainMapView.Mark {
    private final String m_Id;
    private final PlainMapView m_View;
    private LatLng m_Position;

    /**
     * Until setIcon is called, this marker draws nothing, unlike Google Maps, which shows its
     * default marker.
     */
    public Marker(String id, LatLng position, PlainMapView view) {
        m_Id = id;
        m_View = view;
        anchorV = 1;
        setPosition(position);
    }

    public String getId() {
        return m_Id;
    }

    public void setPosition(LatLng position) {
        m_Position = position;
        lat = position.latitude;
        lon = position.longitude;
        m_View.invalidate();
    }

    public LatLng getPosition() {
        return m_Position;
    }

    public void setIcon(BitmapDescriptor descriptor) {
        icon = descriptor.toDrawable(m_View.getResources());
        m_View.invalidate();
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
        m_View.invalidate();
    }

    public void remove() {
        m_View.removeMark(this);
    }
}
