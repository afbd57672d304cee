// Stand-in for Yandex MapKit 1.x ScreenPoint: a point of the map view in pixels.
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
    private final float m_X;
    private final float m_Y;

    public ScreenPoint(float x, float y) {
        m_X = x;
        m_Y = y;
    }

    public float getX() {
        return m_X;
    }

    public float getY() {
        return m_Y;
    }
}
