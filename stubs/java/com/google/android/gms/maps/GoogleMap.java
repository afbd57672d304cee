// Stand-in for Google Maps GoogleMap: camera, padding, markers and listeners over a plain map view.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.internal.PlainMapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    final PlainMapView view;
    private final UiSettings m_UiSettings = new UiSettings();
    private OnMarkerClickListener m_MarkerClickListener;
    private OnMapClickListener m_MapClickListener;
    private OnCameraChangeListener m_CameraChangeListener;
    private int m_MarkerCount;

    GoogleMap(Context context) {
        view = new PlainMapView(context, null) {
            @Override
            protected boolean canDrag() {
                // Only the scroll flag matters, because the plain view has no pinch zoom or
                // rotation, unlike Google Maps.
                return m_UiSettings.scrollGestures;
            }

            @Override
            protected void onTap(float x, float y) {
                // A tap on a marker goes to the marker listener only, any other tap is a map click.
                Marker marker = (Marker) markAt(x, y, null);
                if (marker != null) {
                    if (m_MarkerClickListener != null) {
                        // Its return value is ignored here; in Google Maps false lets the default
                        // centring and info window happen.
                        m_MarkerClickListener.onMarkerClick(marker);
                    }
                } else if (m_MapClickListener != null) {
                    double[] point = toLatLng(x, y);
                    m_MapClickListener.onMapClick(new LatLng(point[0], point[1]));
                }
            }

            @Override
            protected void onDragEnd() {
                cameraChanged();
            }
        };
    }

    public void setPadding(int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        m_MarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        m_MapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        m_CameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        // The marker starts without an icon, so it is neither drawn nor tappable until setIcon;
        // Google Maps shows a default pin.
        Marker marker = new Marker("m" + m_MarkerCount++, options.getPosition(), view);
        view.addMark(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        view.moveTo(update.target.latitude, update.target.longitude, update.zoom);
        cameraChanged();
    }

    /** The plain map moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** Bearing stays 0: the plain map has no rotation. */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(view.centreLat(), view.centreLon()), view.zoom(), 0);
    }

    public UiSettings getUiSettings() {
        return m_UiSettings;
    }

    /** Like the real map, tells the listener later on the main looper. */
    private void cameraChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (m_CameraChangeListener != null) {
                m_CameraChangeListener.onCameraChange(getCameraPosition());
            }
        });
    }
}
