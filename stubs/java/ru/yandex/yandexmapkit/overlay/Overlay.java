// Stand-in for Yandex MapKit 1.x Overlay: a layer of items on the plain map.
package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay {
    private final MapController m_Controller;
    private final List<OverlayItem> m_Items = new ArrayList<>();

    public Overlay(MapController controller) {
        m_Controller = controller;
    }

    public void addOverlayItem(OverlayItem item) {
        m_Items.add(item);
        m_Controller.getMapView().addMark(item);
    }

    public void removeOverlayItem(OverlayItem item) {
        m_Items.remove(item);
        m_Controller.getMapView().removeMark(item);
    }

    /** Returns true when the overlay took the tap; the base overlay takes none. */
    public boolean onSingleTapUp(float x, float y) {
        return false;
    }

    /** Hit test: the top item of this overlay whose image covers the screen point (x, y), or null. */
    public OverlayItem a(float x, float y) {
        return (OverlayItem) m_Controller.getMapView().markAt(x, y, m_Items);
    }
}
