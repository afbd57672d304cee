// Stand-in for Yandex MapKit 1.x MapController: camera, overlays and map listeners of the plain map.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Камера ставится сразу, и с анимацией, и без; каждое её изменение сообщается слушателям карты.
 */
public class MapController {
    /** The plain map never turns: b() is its angle, always 0. */
    public static class MapRotator {
        public float b() {
            return 0;
        }
    }

    private final MapView m_View;
    private final OverlayManager m_OverlayManager = new OverlayManager();
    private final MapRotator m_Rotator = new MapRotator();
    private final List<OnMapListener> m_Listeners = new ArrayList<>();

    MapController(MapView view) {
        m_View = view;
        view.moveTo(0, 0, 10);
    }

    public MapView getMapView() {
        return m_View;
    }

    public OverlayManager getOverlayManager() {
        return m_OverlayManager;
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        setPositionNoAnimationTo(point, getZoomCurrent());
    }

    public void setPositionNoAnimationTo(GeoPoint point, float zoom) {
        m_View.moveTo(point.getLat(), point.getLon(), zoom);
        fire(MapEvent.MSG_POSITION_END);
    }

    public void setPositionAnimationTo(GeoPoint point, float zoom) {
        setPositionNoAnimationTo(point, zoom);
    }

    public void showZoomButtons(boolean show) {
    }

    public void showFindMeButton(boolean show) {
    }

    public void showJamsButton(boolean show) {
    }

    public void setHDMode(boolean hdMode) {
    }

    public void addMapListener(OnMapListener listener) {
        m_Listeners.add(listener);
    }

    /** Redraws the map; listeners hear of it only when the zoom really changes. */
    public void setZoomCurrent(float zoom) {
        boolean changed = zoom != getZoomCurrent();
        m_View.moveTo(m_View.centreLat(), m_View.centreLon(), zoom);
        if (changed) {
            fire(MapEvent.MSG_ZOOM_END);
        }
    }

    public float getZoomCurrent() {
        return m_View.zoom();
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(m_View.centreLat(), m_View.centreLon());
    }

    public MapRotator getMapRotator() {
        return m_Rotator;
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double[] latLon = m_View.toLatLng(point.getX(), point.getY());
        return new GeoPoint(latLon[0], latLon[1]);
    }

    void fire(int msg) {
        MapEvent event = new MapEvent(msg);
        for (OnMapListener listener : new ArrayList<>(m_Listeners)) {
            listener.onMapActionEvent(event);
        }
    }
}
