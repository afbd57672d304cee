/*
 * Implements LorvaBexMapView on top of a Yandex MapKit MapView, reporting to a delegate that is
 * held weakly. All markers live in one private overlay, whose tap handler turns taps into
 * marker-click or map-click events; finished camera moves arrive through OnMapListener. Addresses
 * are resolved by HTTP requests to the Yandex geocoder, and its JSON reply is parsed into
 * android.location.Address objects inside the loader's success callback. Padding and rotation
 * settings have no effect on this map.
 */
package ru.lorvabex.mapkit.yandex;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.os.AsyncTaskCompat;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.mapkit.LorvaBexGeoHelper;
import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.lorvabex.mapkit.LorvaBexMapRegion;
import ru.lorvabex.mapkit.LorvaBexMapView;
import ru.lorvabex.mapkit.LorvaBexMapViewDelegate;
import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexRequestCallback;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class LorvaBexYandexMap extends MapView implements LorvaBexMapView, OnMapListener {
    private LorvaBexOverlay                    m_MainOverlay;
    // Starts empty, so taps and camera moves before setDelegate reach no delegate.
    private WeakReference<LorvaBexMapViewDelegate> m_Delegate = new WeakReference<>(null);
    /**
     * These two fields hold the loader and callback of the latest loadAddress request; each call
     * replaces both.
     */
    private LorvaBexHttpLoader                     mGeocoder;
    private LorvaBexRequestCallback                mGeocoderCallback;

    public LorvaBexYandexMap(Context context, String apiKey) {
        super(context, apiKey);
        _initMap();
    }

    public LorvaBexYandexMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        _initMap();
    }

    /**
     * Both constructors call this. It hides the my-location layer and installs the marker overlay
     * before any marker can be added. It then centres the map on a fixed point without animation,
     * shows the built-in and zoom buttons, hides the find-me and jams buttons, and subscribes to
     * map events. HD mode is enabled only from Honeycomb (API 11) on.
     */
    private void _initMap() {
        getMapController().getOverlayManager().getMyLocation().setEnabled(false);

        m_MainOverlay = new LorvaBexOverlay(getMapController());
        getMapController().getOverlayManager().addOverlay(m_MainOverlay);

        getMapController().setPositionNoAnimationTo(new GeoPoint(56.011938, 92.8714657));

        super.showBuiltInScreenButtons(true);
        getMapController().showZoomButtons(true);
        getMapController().showFindMeButton(false);
        getMapController().showJamsButton(false);

        getMapController().addMapListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getMapController().setHDMode(true);
        }
    }

    /**
     * Padding is ignored; returning this keeps chained calls working.
     */
    @Override
    public LorvaBexMapView setMapPadding(int left, int top, int right, int bottom) {
        return this;
    }

    /**
     * Unlike the Google version this never throws, because the map listener was already registered
     * in _initMap; events simply start reaching the new delegate.
     */
    public LorvaBexMapView setDelegate(LorvaBexMapViewDelegate delegate) {
        m_Delegate = new WeakReference<>(delegate);
        return this;
    }

    public LorvaBexMapViewDelegate getDelegate() {
        return m_Delegate.get();
    }

    /**
     * The marker is built from the icon drawable and added to the main overlay, where
     * LorvaBexOverlay finds it on taps. Setting the zoom to its own current value leaves the view
     * in place; removeMarker repeats this step.
     */
    public LorvaBexMapMarker markerForLocation(LatLng location, int icon) {
        LorvaBexYandexMarker marker = new LorvaBexYandexMarker(getContext(), this,
                new GeoPoint(location.latitude, location.longitude),
                getResources().getDrawable(icon));
        m_MainOverlay.addOverlayItem(marker);

        getMapController().setZoomCurrent(getMapController().getZoomCurrent());

        return marker;
    }

    /**
     * marker must be a LorvaBexYandexMarker, or the cast throws ClassCastException.
     */
    public LorvaBexMapView removeMarker(LorvaBexMapMarker marker) {
        m_MainOverlay.removeOverlayItem((LorvaBexYandexMarker)marker);
        getMapController().setZoomCurrent(getMapController().getZoomCurrent());
        return this;
    }

    public LorvaBexMapRegion emptyRegion() {
        return new LorvaBexYandexRegion();
    }

    /**
     * The zoom comes from the region's larger span: 15 minus span / 0.015, clamped to 10..16. A
     * span of 0.03 gives 15 - 2 = 13, a single point (span 0) gives 15, and a span of 0.1 gives
     * about 8.3, which is raised to 10. The map is then centred on the region's centre.
     */
    public LorvaBexMapView goToRegion(LorvaBexMapRegion region, boolean animated) {
        LorvaBexYandexRegion tmp = (LorvaBexYandexRegion) region;

        float zoomLevel = 15 - (float) (Math.max(tmp.getDeltaLat(), tmp.getDeltaLon()) / 0.015);
        if (zoomLevel < 10) {
            zoomLevel = 10;
        }
        else if (zoomLevel > 16) {
            zoomLevel = 16;
        }

        if (animated) {
            getMapController().setPositionAnimationTo(tmp.getCenter(), zoomLevel);
        }
        else {
            getMapController().setPositionNoAnimationTo(tmp.getCenter(), zoomLevel);
        }

        Log.d("LorvaBexYandexMap", String.format("%f x %f", tmp.getDeltaLat(), tmp.getDeltaLon()));

        return this;
    }

    public LorvaBexMapView goToPoint(LatLng point, float zoom) {
        getMapController().setPositionAnimationTo(new GeoPoint(point.latitude, point.longitude), zoom);
        return this;
    }

    public LatLng getCenter() {
        GeoPoint point = getMapController().getMapCenter();
        return new LatLng(point.getLat(), point.getLon());
    }

    public float getMapZoom() {
        return getMapController().getZoomCurrent();
    }

    public float getBearing() {
        return getMapController().getMapRotator().b();
    }

    /**
     * Only the on-screen buttons are shown or hidden; touch gestures are left as they are.
     */
    @Override
    public LorvaBexMapView setReadOnly(boolean readOnly) {
        showBuiltInScreenButtons(!readOnly);
        showFindMeButton(!readOnly);
        showJamsButton(!readOnly);
        showZoomButtons(!readOnly);
        return this;
    }

    @Override
    public LorvaBexMapView setRotateEnabled(boolean enabled) {
        return this;
    }

    @Override
    public void loadAddress(final LatLng p, final int tag) {
        Log.d("LorvaBexYandexMap", "loadAddress");
        mGeocoder = new LorvaBexHttpLoader();
        mGeocoder.setDelegate(mGeocoderCallback = new LorvaBexRequestCallback() {
            @Override public void onRequestStarted(AsyncTask<?, ?, ?> task) {}
            @Override
            public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
                try {
                    LorvaBexMapViewDelegate delegate = getDelegate();
                    if (delegate == null) {
                        return;
                    }

                    Log.d("LorvaBexYandexMap", result);

                    JSONArray response = new JSONObject(result)
                            .getJSONObject("response")
                            .getJSONObject("GeoObjectCollection")
                            .getJSONArray("featureMember");

                    if (response == null || response.length() == 0) {
                        delegate.reverseGeocodeComplete(null, tag);
                    }

                    Address addressObject = new Address(Locale.getDefault());

                    JSONObject geoObject = response.getJSONObject(0).getJSONObject("GeoObject");
                    String addressLine = geoObject.getString("name");
                    addressObject.setAddressLine(0, addressLine);

                    // AddressDetails nests Country, AdministrativeArea, SubAdministrativeArea,
                    // Locality, Thoroughfare and Premise, each inside the previous one. The walk
                    // below fills one Address field per level and reports as soon as a level is
                    // missing, so the delegate gets the deepest address available. For example, a
                    // reply with a Locality but no Thoroughfare yields the country, areas and
                    // locality but no street.
                    JSONObject addressDetails = geoObject.getJSONObject("metaDataProperty")
                            .getJSONObject("GeocoderMetaData")
                            .getJSONObject("AddressDetails");
                    JSONObject country = addressDetails.optJSONObject("Country");
                    if (country == null) {
                        delegate.reverseGeocodeComplete(addressObject, tag);
                        return;
                    }

                    // optString returns a default instead of throwing, so a level whose name is
                    // missing does not stop the walk.
                    addressObject.setCountryName(country.optString("CountryName"));
                    addressObject.setCountryCode(country.optString("CountryNameCode"));

                    JSONObject adminArea = country.optJSONObject("AdministrativeArea");
                    if (adminArea == null) {
                        delegate.reverseGeocodeComplete(addressObject, tag);
                        return;
                    }
                    addressObject.setAdminArea(adminArea.optString("AdministrativeAreaName"));

                    JSONObject subAdminArea = adminArea.optJSONObject("SubAdministrativeArea");
                    if (subAdminArea == null) {
                        delegate.reverseGeocodeComplete(addressObject, tag);
                        return;
                    }
                    addressObject.setSubAdminArea(subAdminArea.optString("SubAdministrativeAreaName"));

                    JSONObject locality = subAdminArea.optJSONObject("Locality");
                    if (locality == null) {
                        delegate.reverseGeocodeComplete(addressObject, tag);
                        return;
                    }
                    addressObject.setLocality(locality.optString("LocalityName"));

                    JSONObject street = locality.optJSONObject("Thoroughfare");
                    if (street == null) {
                        delegate.reverseGeocodeComplete(addressObject, tag);
                        return;
                    }
                    addressObject.setThoroughfare(street.optString("ThoroughfareName"));

                    JSONObject building = street.optJSONObject("Premise");
                    if (building == null) {
                        delegate.reverseGeocodeComplete(addressObject, tag);
                        return;
                    }
                    addressObject.setPremises(building.optString("PremiseNumber"));

                    delegate.reverseGeocodeComplete(addressObject, tag);
                }
                catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onRequestError(AsyncTask<?, ?, ?> task, Exception exception) {
                // HTTP failures are only logged; the delegate is not called.
                Log.d("LorvaBexYandexMap", "reverse geocoding failed", exception);
            }
        });

        // The geocoder takes longitude before latitude. Locale.US keeps a dot as the decimal
        // separator whatever the device locale, so latitude 55.5 with longitude 37.25 becomes
        // geocode=37.250000,55.500000.
        String request = String.format(Locale.US, "https://geocode-maps.yandex.ru/1.x/?format=json&results=1&geocode=%f,%f", p.longitude, p.latitude);
        // executeParallel uses the thread pool, so this request does not queue behind serially run
        // AsyncTasks.
        AsyncTaskCompat.executeParallel(mGeocoder, request);
    }

    @Override
    public void loadAddress(LatLng p) {
        loadAddress(p, 0);
    }

    @Override
    public void loadPoints(String address, final LatLng basePoint, final float maxDistance) {
        final LorvaBexMapViewDelegate delegate = m_Delegate.get();
        if (delegate != null) {
            LorvaBexHttpLoader geocoder = new LorvaBexHttpLoader();
            geocoder.setDelegate(new LorvaBexRequestCallback() {
                @Override
                public void onRequestStarted(AsyncTask<?, ?, ?> task) {}

                @Override
                public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
                    try {
                        JSONObject jsonResult = new JSONObject(result);
                        JSONArray response = jsonResult.getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
                        if (response == null) {
                            delegate.onForwardGeocodeComplete(null);
                        }

                        List<Address> results = new ArrayList<>();

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i).getJSONObject("GeoObject");
                            String precision = obj.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData").getString("precision");

                            // Matches whose precision is "other", in any letter case, are skipped.
                            if (!precision.equalsIgnoreCase("other")) {
                                // pos holds longitude then latitude, separated by a space: "10.5
                                // 20.25" gives lon 10.5 and lat 20.25. Both are parsed as float,
                                // which cuts them to float precision.
                                String location = obj.getJSONObject("Point").getString("pos");
                                String[] chunks = location.split(" ");

                                float lon = Float.parseFloat(chunks[0]);
                                float lat = Float.parseFloat(chunks[1]);

                                LatLng point = new LatLng(lat, lon);
                                float  dist  = LorvaBexGeoHelper.distanceBetweenPoints(point, basePoint);
                                // Only distances strictly greater than maxDistance are dropped, so
                                // a match exactly at maxDistance is kept.
                                if (dist > maxDistance) {
                                    continue;
                                }

                                // Only the coordinates and the feature name are filled in.
                                Address addr = new Address(Locale.getDefault());
                                addr.setLongitude(lon);
                                addr.setLatitude(lat);
                                addr.setFeatureName(obj.getString("name"));

                                results.add(addr);
                            }
                        }
                        delegate.onForwardGeocodeComplete(results);
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                        delegate.onForwardGeocodeComplete(null);
                    }
                }

                @Override
                public void onRequestError(AsyncTask<?, ?, ?> task, Exception exception) {
                    delegate.onForwardGeocodeComplete(null);
                }
            });

            // results=1 limits the loop above to at most one match. URL-encoding keeps spaces and
            // non-ASCII text intact in the query.
            String request = String.format(Locale.US, "http://geocode-maps.yandex.ru/1.x/?format=json&results=1&geocode=%s", URLEncoder.encode(address));
            supportExecuteAsyncTask(geocoder, request);
        }
    }

    /**
     * From Honeycomb (API 11) on, the task runs on the shared thread pool so tasks can overlap;
     * older versions use plain execute.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void supportExecuteAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
        else {
            asyncTask.execute(params);
        }
    }

    @Override
    public void onMapActionEvent(MapEvent mapEvent) {
        if (mapEvent.getMsg() == MapEvent.MSG_POSITION_END ||
                mapEvent.getMsg() == MapEvent.MSG_SCROLL_END ||
                mapEvent.getMsg() == MapEvent.MSG_ZOOM_END) {
            LorvaBexMapViewDelegate delegate = m_Delegate.get();
            if (delegate != null) {
                delegate.onChangeCameraPosition(new LatLng(getMapController().getMapCenter().getLat(), getMapController().getMapCenter().getLon()));
            }
        }
    }

    /**
     * This is the single overlay that holds every marker, and it also routes taps to the delegate.
     */
    private class LorvaBexOverlay extends Overlay {
        public LorvaBexOverlay(MapController mapController) {
            super(mapController);
        }

        @Override
        public boolean onSingleTapUp(float x, float y) {
            OverlayItem item = a(x, y);
            if (item != null && item instanceof LorvaBexYandexMarker) {
                LorvaBexMapViewDelegate delegate = m_Delegate.get();
                if (delegate != null) delegate.onMarkerClick((LorvaBexMapMarker) item);
            }
            else if (item == null) {
                LorvaBexMapViewDelegate delegate = m_Delegate.get();
                GeoPoint point = getMapController().getGeoPoint(new ScreenPoint(x, y));
                if (delegate != null) delegate.onMapClick(new LatLng(point.getLat(), point.getLon()));
            }
            return super.onSingleTapUp(x, y);
        }
    }
}
