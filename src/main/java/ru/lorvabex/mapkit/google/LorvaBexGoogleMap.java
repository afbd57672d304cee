/*
 * Adapts a Google Maps SupportMapFragment to the LorvaBexMapView interface. Map events arrive
 * through the listener interfaces this class registers in setDelegate and are forwarded to a
 * delegate that is held weakly. Markers are wrapped in LorvaBexGoogleMarker and indexed by their
 * Google id, so a click can be reported with the same wrapper the caller received. Geocoding runs
 * the platform Geocoder on a new background thread and posts the result back with runOnUiThread.
 * Several methods check for a null map and fall back to a no-op or a sentinel value.
 */
package ru.lorvabex.mapkit.google;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.lorvabex.mapkit.LorvaBexGeoHelper;
import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.lorvabex.mapkit.LorvaBexMapRegion;
import ru.lorvabex.mapkit.LorvaBexMapView;
import ru.lorvabex.mapkit.LorvaBexMapViewDelegate;

public class LorvaBexGoogleMap
        extends SupportMapFragment
        implements LorvaBexMapView, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraChangeListener {
    /**
     * Weak, so the map never keeps the delegate alive; each event handler re-reads it and skips
     * the call once it has been cleared. Starts empty, so calls before setDelegate are skipped too.
     */
    private WeakReference<LorvaBexMapViewDelegate> m_Delegate = new WeakReference<>(null);
    /**
     * Maps each Google marker id to its wrapper, so onMarkerClick can pass the caller's own object
     * to the delegate. It holds only markers added while the map was available, and removeMarker
     * drops their entries.
     */
    private final HashMap<String, LorvaBexMapMarker> m_Markers = new HashMap<>();

    public LorvaBexMapView setMapPadding(int left, int top, int right, int bottom) {
        GoogleMap map = getMap();
        if (map != null) {
            map.setPadding(left, top, right, bottom);
        }
        return this;
    }

    /**
     * Initialises the maps library first, so the camera and bitmap factories used later work.
     * Without a ready map it throws before storing anything, which leaves both the delegate and
     * the listeners unchanged. Registering this fragment as the three listeners is what makes the
     * event methods below run at all.
     */
    public LorvaBexMapView setDelegate(LorvaBexMapViewDelegate delegate) throws MapNotLoadedException {
        MapsInitializer.initialize(getContext());

        GoogleMap map = getMap();
        if (map == null) {
            throw new MapNotLoadedException();
        }

        m_Delegate = new WeakReference<>(delegate);

        map.setOnMarkerClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnCameraChangeListener(this);

        return this;
    }

    public LorvaBexMapViewDelegate getDelegate() {
        return m_Delegate.get();
    }

    /**
     * Without a map the result wraps null: its setters do nothing, its getters return null, and it
     * is not indexed. With a map the marker is placed, given the icon resource, and stored under
     * its Google id.
     */
    public LorvaBexMapMarker markerForLocation(LatLng location, int icon) {
        GoogleMap map = getMap();
        LorvaBexMapMarker tmp;
        if (map == null) {
            tmp = new LorvaBexGoogleMarker(null);
        } else {
            Marker   marker = map.addMarker(new MarkerOptions().position(location));
            tmp = new LorvaBexGoogleMarker(marker).setLocation(location).setIcon(icon);
            m_Markers.put(tmp.getId(), tmp);
        }
        return tmp;
    }

    /**
     * marker must be a LorvaBexGoogleMarker, or the cast throws ClassCastException. The index
     * entry and the drawn marker are removed together.
     */
    public LorvaBexMapView removeMarker(LorvaBexMapMarker marker) {
        LorvaBexGoogleMarker tmp = (LorvaBexGoogleMarker)marker;
        m_Markers.remove(tmp.getId());
        tmp.GoogleMarker.remove();
        return this;
    }

    public LorvaBexMapRegion emptyRegion() {
        return new LorvaBexGoogleRegion();
    }

    /**
     * Does nothing unless the fragment is attached. The region needs at least one added
     * coordinate, since LatLngBounds.Builder.build throws IllegalStateException when it is empty.
     * The bounds are fitted into a box the size of the whole display, with 100 pixels of padding
     * on each side; on a 1080 x 1920 screen, for example, the points land inside the central 880 x
     * 1720 area.
     */
    public LorvaBexMapView goToRegion(LorvaBexMapRegion region, boolean animated) {
        if (isAdded()) {
            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(
                    ((LorvaBexGoogleRegion) region).GoogleBoundsBuilder.build(),
                    getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels, 100
            );

            if (animated) {
                getMap().animateCamera(camera);
            }
            else {
                getMap().moveCamera(camera);
            }
        }

        return this;
    }

    public LorvaBexMapView goToPoint(LatLng point, float zoom) {
        CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(point, zoom);
        getMap().animateCamera(camera);
        return this;
    }

    public LatLng getCenter() {
        GoogleMap map = getMap();
        return map == null ? null : map.getCameraPosition().target;
    }

    @Override
    public boolean onMarkerClick(Marker googleMarker) {
        LorvaBexMapViewDelegate delegate = m_Delegate.get();
        return delegate != null && delegate.onMarkerClick(m_Markers.get(googleMarker.getId()));
    }

    @Override
    public void onMapClick(LatLng location) {
        LorvaBexMapViewDelegate delegate = m_Delegate.get();
        if (delegate != null) {
            delegate.onMapClick(location);
        }
    }

    /**
     * -1 stands for "no map" here and in getBearing.
     */
    public float getMapZoom() {
        GoogleMap map = getMap();
        return map == null ? -1 : map.getCameraPosition().zoom;
    }

    public float getBearing() {
        GoogleMap map = getMap();
        return map == null ? -1 : map.getCameraPosition().bearing;
    }

    @Override
    public LorvaBexMapView setReadOnly(boolean readOnly) {
        getMap().getUiSettings().setAllGesturesEnabled(!readOnly);
        getMap().getUiSettings().setCompassEnabled(!readOnly);
        getMap().getUiSettings().setMyLocationButtonEnabled(!readOnly);
        getMap().getUiSettings().setZoomControlsEnabled(!readOnly);
        return this;
    }

    @Override
    public LorvaBexMapView setRotateEnabled(boolean enabled) {
        getMap().getUiSettings().setRotateGesturesEnabled(enabled);
        return this;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        LorvaBexMapViewDelegate delegate = m_Delegate.get();
        if (delegate != null) {
            delegate.onChangeCameraPosition(cameraPosition.target);
        }
    }

    @Override
    public void loadAddress(final LatLng p) {
        loadAddress(p, 0);
    }

    @Override
    public void loadAddress(final LatLng p, final int tag) {
        final LorvaBexMapViewDelegate delegate = m_Delegate.get();
        if (delegate != null) {
            final Activity context = getActivity();
            if (context != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getFromLocation blocks, which is why it runs on this thread, and
                            // only one result is asked for. A null or empty list, or an
                            // IOException, ends the lookup with no callback.
                            Geocoder         geocoder = new Geocoder(context);
                            final List<Address> result = geocoder.getFromLocation(p.latitude, p.longitude, 1);
                            if (result != null && !result.isEmpty()) {
                                final Address address = result.get(0);
                                // The tag is passed back so that several pending lookups can be
                                // told apart.
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        delegate.reverseGeocodeComplete(address, tag);
                                    }
                                });
                            }

                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    @Override
    public void loadPoints(final String address, final LatLng basePoint, final float maxDistance) {
        final LorvaBexMapViewDelegate delegate = m_Delegate.get();
        if (delegate != null) {
            final Activity context = getActivity();
            if (context != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Geocoder           geocoder = new Geocoder(context);
                            final List<Address> filtered = new ArrayList<>();
                            List<Address> result = geocoder.getFromLocationName(address, 5);
                            // null when nothing matches or no geocoder backend is available
                            if (result == null) result = new ArrayList<>();
                            for (Address item : result) {
                                float distance = LorvaBexGeoHelper.distanceBetweenPoints(
                                        basePoint, new LatLng(item.getLatitude(), item.getLongitude()));
                                // The check is a negated greater-than, so a distance equal to
                                // maxDistance is kept, and so is a NaN distance, because every
                                // comparison with NaN is false. For example, with maxDistance 1000
                                // a distance of 1000 stays and 1000.5 is dropped.
                                if (!(distance > maxDistance)) {
                                    filtered.add(item);
                                }
                            }
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    delegate.onForwardGeocodeComplete(filtered);
                                }
                            });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}
