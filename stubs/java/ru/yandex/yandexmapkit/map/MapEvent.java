// Stand-in for Yandex MapKit 1.x MapEvent: what happened to the map.
package ru.yandex.yandexmapkit.map;

public class MapEvent {
    /** The map was dragged by hand. */
    public static final int MSG_SCROLL_END = 3;
    /** The zoom changed. */
    public static final int MSG_ZOOM_END = 6;
    /** The camera was set to a point. */
    public static final int MSG_POSITION_END = 9;

    private final int m_Msg;

    public MapEvent(int msg) {
        m_Msg = msg;
    }

    public int getMsg() {
        return m_Msg;
    }
}
