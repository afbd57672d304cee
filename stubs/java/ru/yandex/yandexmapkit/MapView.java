// Stand-in for Yandex MapKit 1.x MapView: a plain map (no tiles) driven by its MapController.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.internal.PlainMapView;

import ru.yandex.yandexmapkit.map.MapEvent;

/**
 * Кнопки на простой карте не рисуются, поэтому show*-методы ничего не делают.
 */
public class MapView extends PlainMapView {
    private final MapController m_Controller = new MapController(this);

    public MapView(Context context, String apiKey) {
        super(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getMapController() {
        return m_Controller;
    }

    public void showBuiltInScreenButtons(boolean show) {
    }

    public void showFindMeButton(boolean show) {
    }

    public void showJamsButton(boolean show) {
    }

    public void showZoomButtons(boolean show) {
    }

    /** Overlays get the tap from the top one down, until one takes it. */
    @Override
    protected void onTap(float x, float y) {
        for (int i = m_Controller.getOverlayManager().overlays.size() - 1; i >= 0; i--) {
            if (m_Controller.getOverlayManager().overlays.get(i).onSingleTapUp(x, y)) {
                break;
            }
        }
    }

    @Override
    protected void onDragEnd() {
        m_Controller.fire(MapEvent.MSG_SCROLL_END);
    }
}
