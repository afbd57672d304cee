/*
 * Searches addresses by text in two sources, Google Places autocomplete and local stop groups in
 * the SQLite database, and merges their hints into one callback. search starts both at once:
 * Places answers asynchronously through the GoogleApiClient, and stations are found on a
 * background thread that posts back to the UI thread. searchComplete gathers each source's hints
 * into mResult and ORs that source's flag into mSources, reporting only once both flags are set.
 * getLocation then turns a chosen hint into coordinates. Without Play Services no client is built,
 * and connect tells the connection callback at once that it is connected.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;

/**
 * Acts as its own GoogleApiClient listener and passes connect and suspend events on to the
 * optional m_ConnectionCallback.
 */
public class LorvaBexAddressSearchHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final int SOURCE_PLACES = 1;
    private static final int SOURCE_STATIONS = 2;
    /**
     * Bit flags: SOURCE_ALL is 1 | 2 = 3, the value mSources reaches once both sources have
     * reported.
     */
    private static final int SOURCE_ALL = SOURCE_PLACES | SOURCE_STATIONS;
    protected static final String TAG="LorvaBexAddressSearchHelper";

    private final Context m_Context;
    private final GoogleApiClient.ConnectionCallbacks m_ConnectionCallback;
    private GoogleApiClient m_ApiClient;
    /**
     * Set by onConnected and cleared on failure or suspension; search queries Places only while it
     * is true.
     */
    private boolean m_ApiClientInitialized;

    private final AddressSearchDelegate mSearchCallback;
    /**
     * Hints of the current search gathered from both sources; cleared at the start of each search.
     */
    private final ArrayList<LorvaBexAddressHint> mResult;


    public static boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
        return (ga.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS);
    }

    public LorvaBexAddressSearchHelper(Context context, AddressSearchDelegate searchCallback, GoogleApiClient.ConnectionCallbacks connectionCallback) {
        m_Context = context;
        m_ConnectionCallback = connectionCallback;
        mSearchCallback = searchCallback;
        mResult = new ArrayList<>();

        // Without Play Services m_ApiClient stays null, and connect and disconnect then call
        // m_ConnectionCallback directly.
        if (isGooglePlayServicesAvailable(context)) {
            m_ApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Places.GEO_DATA_API)
                    .build();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        m_ApiClientInitialized = false;
        Log.d(getClass().getSimpleName(), "Google API failed");
    }

    @Override
    public void onConnected(Bundle bundle) {
        m_ApiClientInitialized = true;
        Log.d(getClass().getSimpleName(), "Google API connected");
        // The outer callback gets null instead of the connection Bundle.
        if (m_ConnectionCallback != null) m_ConnectionCallback.onConnected(null);
    }

    @Override
    public void onConnectionSuspended(int i) {
        m_ApiClientInitialized = false;
        Log.d(getClass().getSimpleName(), "Google API suspended");
        // The outer callback receives CAUSE_SERVICE_DISCONNECTED whatever cause i was reported.
        if (m_ConnectionCallback != null) m_ConnectionCallback.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
    }

    public void connect() {
        if (m_ApiClient != null) {
            m_ApiClient.connect();
        } else if (m_ConnectionCallback != null) {
            // Callers are told they are connected right away, but m_ApiClientInitialized stays
            // false, so search returns an empty Places part.
            m_ConnectionCallback.onConnected(null);
        }
    }

    public void disconnect() {
        if (m_ApiClient != null) {
            m_ApiClient.disconnect();
        } else if (m_ConnectionCallback != null) {
            m_ConnectionCallback.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
        }
    }

    /**
     * Bitmask of the sources that have reported for the current search; search resets it to 0.
     */
    private int mSources;
    /**
     * Number of the latest search; callbacks of an earlier one find it changed and are dropped.
     */
    private int mSearchId;

    /**
     * Search place/station using string
     *
     * @param city  City string
     * @param query Search string
     * @see #searchComplete(LorvaBexAddressHint[], int)
     */
    public void search(String city, final String query) {
        // Resetting both before the sources start keeps hints of an earlier search out of this
        // one's result.
        mSources = 0;
        mResult.clear();
        // The callbacks capture this value. A later search increments mSearchId, so a Places
        // answer for search 3 that arrives after search 4 began is dropped.
        final int searchId = ++mSearchId;

        if (m_ApiClientInitialized) {
            PendingResult<AutocompletePredictionBuffer> result =
                    Places.GeoDataApi.getAutocompletePredictions(m_ApiClient, city + ", " + query, null, null);
            result.setResultCallback(new ResultCallback<AutocompletePredictionBuffer>() {
                @Override
                public void onResult(@NonNull AutocompletePredictionBuffer autocompletePredictions) {
                    ArrayList<LorvaBexAddressHint> result = new ArrayList<>();
                    for (int i = 0; i < autocompletePredictions.getCount(); i++) {
                        AutocompletePrediction prediction = autocompletePredictions.get(i);
                        result.add(new LorvaBexAddressHint(SOURCE_PLACES, prediction.getFullText(null).toString(), "адрес", prediction.getPlaceId()));
                    }
                    // The buffer is released only after its full texts and place ids have been
                    // copied into hints.
                    autocompletePredictions.release();

                    if (searchId == mSearchId) searchComplete(result.toArray(new LorvaBexAddressHint[0]), SOURCE_PLACES);
                }
            });
        } else {
            // With no connected client the Places side reports an empty array at once, so the
            // station lookup alone decides when results are delivered.
            searchComplete(new LorvaBexAddressHint[0], SOURCE_PLACES);
        }

        // The station lookup runs off the UI thread and uses the query alone, without the city.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(m_Context).getWritableDatabase();
                final ArrayList<LorvaBexAddressHint> result = new ArrayList<>();
                try {
                    LorvaBexStoppointsGroup[] groups = LorvaBexStoppointsGroup.find(db, query);
                    for (LorvaBexStoppointsGroup item : groups) {
                        Log.d(TAG, item.Name);
                        result.add(new LorvaBexAddressHint(SOURCE_STATIONS, item.Name, "остановка", item));
                    }
                } finally {
                    // Closed in finally, so the database handle is released even when find throws.
                    db.close();
                }

                ((Activity) m_Context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Posting through the Activity brings the station result to the UI thread
                        // before it reaches searchComplete, so m_Context must be an Activity.
                        if (searchId == mSearchId) searchComplete(result.toArray(new LorvaBexAddressHint[0]), SOURCE_STATIONS);
                    }
                });
            }
        }).start();
    }

    /**
     * Find location by address hint. Result is provided by searchLocationProvided
     *
     * @param hint From searchComplete result.
     */
    public void getLocation(LorvaBexAddressHint hint) {
        // sourceId decides how hint.source is read: as a place id string for Places or as a stop
        // group for stations. Any other id does nothing.
        int sourceId = hint.sourceId;

        if (sourceId == SOURCE_PLACES) {
            PendingResult<PlaceBuffer> result = Places.GeoDataApi.getPlaceById(m_ApiClient, (String)hint.source);
            result.setResultCallback(new ResultCallback<PlaceBuffer>() {
                @Override
                public void onResult(@NonNull PlaceBuffer places) {
                    // Only a successful lookup with at least one place reaches the delegate.
                    // Otherwise the miss is logged and no location is reported.
                    if (places.getStatus().isSuccess() && places.getCount() > 0) {
                        Place myPlace = places.get(0);

                        if (mSearchCallback != null) mSearchCallback.searchLocationProvided(myPlace.getLatLng());
                    } else {
                        Log.e(TAG, "Place not found");
                    }

                    // Released on both branches, after the LatLng has been read from the first
                    // place.
                    places.release();
                }
            });
        } else if (sourceId == SOURCE_STATIONS) {
            LorvaBexStoppointsGroup point = (LorvaBexStoppointsGroup) hint.source;
            // Stations need no network call, because the group's own Lat and Lon are reported at
            // once.
            if (mSearchCallback != null) mSearchCallback.searchLocationProvided(new LatLng(point.Lat, point.Lon));
        }
    }

    /**
     * Collects results of one source; reports them once all sources have finished
     */
    private void searchComplete(LorvaBexAddressHint[] result, int source) {
        // A null array still marks its source as done.
        if (result != null) {
            mResult.addAll(Arrays.asList(result));
        }
        mSources |= source;
        // For example, if Places reports first, mSources becomes 1 and nothing is sent. The
        // stations then raise it to 3, which equals SOURCE_ALL, and all merged hints go out with
        // the Places hints first.
        if (mSources == SOURCE_ALL && mSearchCallback != null) {
            mSearchCallback.searchAddressComplete(mResult.toArray(new LorvaBexAddressHint[0]));
        }
    }

    /**
     * Interface for providing search results
     *
     */
    public interface AddressSearchDelegate {
        /**
         * Called when found addresses
         *
         * @param result Found address hints
         */
        void searchAddressComplete(LorvaBexAddressHint[] result);

        /**
         * Called when found coordinates by address hint
         *
         * @param result Found coordinates
         */
        void searchLocationProvided(LatLng result);
    }

    /**
     * Search address result
     */
    public class LorvaBexAddressHint {
        /**
         * Address text
         */
        public final String title;

        /**
         * Address type
         */
        public final String type;

        /**
         * Object source
         */
        public final Object source;

        /**
         * Source identifier
         */
        public final int sourceId;

        /**
         * Create address search hint
         *
         * @param source_id Source identifier
         * @param title Address text
         * @param type Address type
         * @param source Address source
         */
        public LorvaBexAddressHint(int source_id, String title, String type, Object source) {
            // LorvaBexAddressHint is a non-static inner class, so each hint also holds a reference
            // to the helper that created it.
            this.sourceId = source_id;
            this.title = title;
            this.type = type;
            this.source = source;
        }
    }


}
