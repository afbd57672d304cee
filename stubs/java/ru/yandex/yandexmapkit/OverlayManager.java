// Stand-in for Yandex MapKit 1.x OverlayManager: the map's overlays and its my-location overlay.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
    /** The plain map shows no own location, so there is nothing to switch. */
    public static class MyLocationOverlay {
        public void setEnabled(boolean enabled) {
        }
    }

    final List<Overlay> overlays = new ArrayList<>();
    private final MyLocationOverlay m_MyLocation = new MyLocationOverlay();

    public MyLocationOverlay getMyLocation() {
        return m_MyLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
    }
}
