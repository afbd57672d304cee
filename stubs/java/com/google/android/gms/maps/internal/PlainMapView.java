// Stand-in map view shared by the Google Maps and Yandex MapKit stand-ins: a plain map without tiles.
package com.google.android.gms.maps.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Светлый фон с бледной сеткой тайлов и значки меток на своих местах. Проекция — Web Mercator,
 * мир шириной 256 * 2^zoom пикселей; центр камеры — середина вида внутри его отступов (padding).
 * Касание без сдвига — onTap, сдвиг пальцем двигает камеру и кончается onDragEnd.
 */
public class PlainMapView extends View {
    /**
     * Метка: точка (anchorU, anchorV) значка лежит на месте метки, значок поднят ещё на offsetY пикселей.
     */
    public static class Mark {
        protected double lat, lon;
        protected Drawable icon;
        protected float anchorU = 0.5f, anchorV = 0.5f;
        protected int offsetY;
    }

    private static final int TILE = 256;

    private final List<Mark> m_Marks = new ArrayList<>();
    private final Paint m_Grid = new Paint();
    private final int m_TouchSlop;
    private double m_Lat, m_Lon;
    private float m_Zoom = 2;
    private float m_DownX, m_DownY, m_LastX, m_LastY;
    private boolean m_Dragging;

    public PlainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Grid.setColor(0xFFE2DDD3);
        m_TouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Долгота в долю ширины мира, 0..1. */
    public static double mx(double lon) {
        return (lon + 180) / 360;
    }

    /** Широта в долю высоты мира, 0 на севере..1 на юге. */
    public static double my(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public static double lonAt(double x) {
        return ((x * 360) % 360 + 360) % 360 - 180;
    }

    public static double latAt(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    public void moveTo(double lat, double lon, float zoom) {
        m_Lat = lat;
        m_Lon = lon;
        m_Zoom = zoom;
        invalidate();
    }

    public double centreLat() {
        return m_Lat;
    }

    public double centreLon() {
        return m_Lon;
    }

    public float zoom() {
        return m_Zoom;
    }

    /** Широта и долгота точки вида (x, y). */
    public double[] toLatLng(float x, float y) {
        return new double[] {latAt(my(m_Lat) + (y - centreY()) / world()), lonAt(mx(m_Lon) + (x - centreX()) / world())};
    }

    public void addMark(Mark mark) {
        m_Marks.add(mark);
        invalidate();
    }

    public void removeMark(Mark mark) {
        m_Marks.remove(mark);
        invalidate();
    }

    /**
     * Верхняя метка, чей значок накрывает точку (x, y), из числа among (null — любая), или null. Края значка
     * входят: точка метки с якорем внизу лежит на его нижнем крае.
     */
    public Mark markAt(float x, float y, Collection<?> among) {
        for (int i = m_Marks.size() - 1; i >= 0; i--) {
            Mark mark = m_Marks.get(i);
            if ((among == null || among.contains(mark)) && place(mark) && mark.icon.getBounds().contains((int) x, (int) y, (int) x, (int) y)) {
                return mark;
            }
        }
        return null;
    }

    protected boolean canDrag() {
        return true;
    }

    protected void onTap(float x, float y) {
    }

    protected void onDragEnd() {
    }

    private double world() {
        return TILE * Math.pow(2, m_Zoom);
    }

    private float centreX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centreY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /** Ставит границы значка метки на экране; false, если значка нет. */
    private boolean place(Mark mark) {
        if (mark.icon == null) {
            return false;
        }
        double x = centreX() + (mx(mark.lon) - mx(m_Lon)) * world();
        double y = centreY() + (my(mark.lat) - my(m_Lat)) * world();
        int width = mark.icon.getIntrinsicWidth(), height = mark.icon.getIntrinsicHeight();
        int left = (int) Math.round(x - mark.anchorU * width), top = (int) Math.round(y - mark.anchorV * height) - mark.offsetY;
        mark.icon.setBounds(left, top, left + width, top + height);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFFF4F1EA);
        double originX = centreX() - mx(m_Lon) * world(), originY = centreY() - my(m_Lat) * world();
        for (float x = (float) ((originX % TILE + TILE) % TILE); x < getWidth(); x += TILE) {
            canvas.drawLine(x, 0, x, getHeight(), m_Grid);
        }
        for (float y = (float) ((originY % TILE + TILE) % TILE); y < getHeight(); y += TILE) {
            canvas.drawLine(0, y, getWidth(), y, m_Grid);
        }
        for (Mark mark : m_Marks) {
            if (place(mark)) {
                mark.icon.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_DownX = m_LastX = x;
                m_DownY = m_LastY = y;
                m_Dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                m_Dragging |= Math.hypot(x - m_DownX, y - m_DownY) > m_TouchSlop;
                if (m_Dragging && canDrag()) {
                    double[] centre = toLatLng(centreX() + m_LastX - x, centreY() + m_LastY - y);
                    moveTo(centre[0], centre[1], m_Zoom);
                }
                m_LastX = x;
                m_LastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!m_Dragging) {
                    onTap(x, y);
                } else if (canDrag()) {
                    onDragEnd();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
