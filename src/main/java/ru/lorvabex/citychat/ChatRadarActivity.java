/*
 * Shows a map around the device with markers for nearby chat users and transit vehicles, and opens
 * the city chat from it. Between onResume and onPause a one-thread scheduler posts requestRadar to
 * the UI thread at the refresh period. Each run sends a radar request, answered by this activity's
 * own callback, which redraws user markers and the radius label. It also sends a routes-in-radius
 * request, whose callback parses vehicles on a background task and replaces the transport markers.
 * Tapping the login text or a vehicle marker goes through login(), which registers, logs in or
 * opens the chat. m_Database is open only between onResume and onPause, and the callbacks check it
 * or open their own.
 */
package ru.lorvabex.citychat;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexMapActivity;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteState;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.widgets.LorvaBexTextView;
import ru.lorvabex.citychat.data.LorvaBexChatStatus;
import ru.lorvabex.citychat.data.LorvaBexCityChatDatabaseHelper;
import ru.lorvabex.citychat.data.LorvaBexCityChatSession;
import ru.lorvabex.citychat.net.LorvaBexCityChatConnector;
import ru.lorvabex.citychat.settings.LorvaBexCityChatSettings;
import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Acts as the delegate for radar requests itself; login and vehicle requests use the separate
 * callbacks built in onCreate.
 */
public class ChatRadarActivity extends LorvaBexMapActivity implements LorvaBexRequestCallback {
    private static final String TAG = "ChatRadarActivity";

    public static final String EXTRA_SESSION = "ru.lorvabex.citychat.EXTRA_SESSION";

    /**
     * Latest device location, set by myLocationUpdated; requestRadar does nothing while it is
     * null, and login and _startChatActivity send it to the server and the chat screen.
     */
    private LatLng m_LastLocation;

    private View viewOverlay;
    private LorvaBexTextView textViewCount;
    private LorvaBexTextView textViewRadius;
    /**
     * Reads "common chat" or "register" depending on whether a user UUID was found in preferences
     * on the last resume.
     */
    private TextView textViewLogin;

    /**
     * The radar request most recently sent; before a new one is made, the previous one gets a null
     * delegate and is dropped from this field.
     */
    private LorvaBexCityChatConnector m_ChatConnector;
    private LorvaBexRequestCallback m_loginCallback;
    private Address m_LastAddress;
    /**
     * Reloaded from preferences on every resume; null means the user has not registered, which
     * sends login() to the registration screen.
     */
    private String m_UserUUID;
    /**
     * Starts at the settings constant and is replaced by the "radius" value of each radar
     * response; it drives both the radius label and getRadarZoom.
     */
    private int m_Radius = LorvaBexCityChatSettings.RADAR_RADIUS;

    /**
     * Open only between onResume and onPause and null otherwise, so the vehicle parse task uses it
     * as the sign that the screen is paused.
     */
    private SQLiteDatabase m_Database;
    private LorvaBexCityChatDatabaseHelper m_DatabaseHelper;

    /**
     * Maps a transport marker id to its LorvaBexRouteState. It holds only the markers listed in
     * m_TransportMarkers.
     */
    private HashMap<String, Object> m_MapMarkers;
    /**
     * User markers from the last radar response, kept so removeUserMarkers can take them off the
     * map before new ones are drawn.
     */
    private ArrayList<LorvaBexMapMarker> m_UserMarkers;
    /**
     * Vehicle markers now on the map; _clearTransport removes each from both the map and
     * m_MapMarkers.
     */
    private ArrayList<LorvaBexMapMarker> m_TransportMarkers;

    /**
     * Created on each resume and shut down and nulled on each pause, so refreshes run only while
     * the screen is visible.
     */
    private ScheduledThreadPoolExecutor m_RefreshExecutor;

    /**
     * Runs on the executor thread and only posts requestRadar to the UI thread, because
     * requestRadar touches the map and starts async tasks.
     */
    private Runnable m_RefreshTask;

    /**
     * Id of the tapped vehicle, from its TransportId; when it and m_PlaceImage are both set, the
     * chat opens that vehicle's room.
     */
    private String m_PlaceId;
    private Bitmap m_PlaceImage;

    /**
     * The vehicle request most recently sent; it is replaced on each radar run just as
     * m_ChatConnector is.
     */
    private LorvaBexServerConnector m_CityBusConnector;
    private LorvaBexRequestCallback m_CityBusCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Check if the device has Google Play Services APK. If yes, register
         * for Google Cloud Messaging.
         */
        if (checkPlayServices()) {
            registerForGCM();
        }

        // Handles the login reply: any non-error, non-warning result must carry a session id,
        // settings and optional statuses, and on success the chat opens at once.
        this.m_loginCallback = new LorvaBexRequestCallback() {
            @Override
            public void onRequestStarted(AsyncTask<?, ?, ?> task) {
                ChatRadarActivity.this.showProgressDialog(R.string.text_login);
            }

            @Override
            public void onRequestSuccess(AsyncTask<?, ?, ?> task, String responseString) {
                try {
                    JSONObject response = new JSONObject(responseString);

                    // "error" drops the stored session so the next login starts over, while
                    // "warning" only shows its text and keeps the session state unchanged.
                    String result = response.getString("result");

                    if (result.equalsIgnoreCase("error")) {
                        Log.d(TAG, response.getString("result_text"));
                        LorvaBexCityChatSession.getInstance(ChatRadarActivity.this).reset();
                        return;
                    }
                    if (result.equalsIgnoreCase("warning")) {
                        Toast.makeText(ChatRadarActivity.this, response.getString("result_text"), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // getString throws when "session_uuid" or "settings" is missing; the catch
                    // below only logs it, and the finally block still hides the progress dialog.
                    String session = response.getString("session_uuid");

                    JSONObject settings = response.getJSONObject("settings");
                    LorvaBexCityChatSettings.importSettings(ChatRadarActivity.this, settings);

                    // While paused (m_Database is null) the import opens the database for itself.
                    JSONArray statuses = response.optJSONArray("statuses");
                    SQLiteDatabase database = m_Database != null ? m_Database : m_DatabaseHelper.getWritableDatabase();
                    LorvaBexChatStatus.importJSON(database, statuses);
                    if (database != m_Database)
                        database.close();

                    // The session is stored only after settings and statuses have been imported,
                    // so the chat screen opened next sees all three.
                    LorvaBexCityChatSession.getInstance(ChatRadarActivity.this).setSession(session);

                    _startChatActivity();
                } catch (final Exception e) {
                    e.printStackTrace();
                } finally {
                    hideProgressDialog();
                }
            }

            @Override
            public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
                hideProgressDialog();
            }
        };

        m_MapMarkers = new HashMap<String, Object>();
        m_UserMarkers = new ArrayList<LorvaBexMapMarker>();
        m_TransportMarkers = new ArrayList<LorvaBexMapMarker>();

        // The refresh work that the executor created in onResume repeats.
        m_RefreshTask = new Runnable() {
            @Override
            public void run() {
                ChatRadarActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatRadarActivity.this.requestRadar();
                    }
                });
            }
        };

        // The overlay is inflated without a parent and then added over the whole root view, so it
        // lies on top of the map that the base activity sets up.
        viewOverlay = getLayoutInflater().inflate(R.layout.activity_chat_radar, null);
        textViewCount = (LorvaBexTextView) viewOverlay.findViewById(R.id.textViewCount);
        textViewRadius = (LorvaBexTextView) viewOverlay.findViewById(R.id.textViewRadius);
        textViewLogin = (TextView) viewOverlay.findViewById(R.id.textViewLogin);

        rootView.addView(viewOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        textViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login text opens the common chat, not the room of a vehicle tapped before.
                m_PlaceId = null;
                m_PlaceImage = null;
                login();
            }
        });

        // Initial labels before any radar reply: the default radius and a count of zero.
        textViewRadius.setText(getString(R.string.text_in_radius, LorvaBexCityChatSettings.RADAR_RADIUS));
        textViewCount.setText(getString(R.string.text_n_humans, 0));

        m_DatabaseHelper = new LorvaBexCityChatDatabaseHelper(this);

        // Handles the routes-in-radius reply; when it succeeds, vehicles are shown only at zoom 15
        // or closer.
        this.m_CityBusCallback = new LorvaBexRequestCallback() {
            @Override
            public void onRequestStarted(AsyncTask<?, ?, ?> task) {
            }

            @Override
            public void onRequestSuccess(AsyncTask<?, ?, ?> task, String responseString) {
                // At zooms below 15 the reply is thrown away and any vehicle markers are removed;
                // otherwise the JSON is parsed off the UI thread by LorvaBexRoutesStatesParseTask.
                if (mMap.getMapZoom() < 15) {
                    _clearTransport();
                } else {
                    LorvaBexRoutesStatesParseTask parseTask = new LorvaBexRoutesStatesParseTask();
                    supportExecuteAsyncTask(parseTask, responseString);
                }
            }

            @Override
            public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat_radar, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mMap can still be null on the first resume; the top padding equals the overlay's height
        // so the map's controls and centre are not hidden under it.
        if (mMap != null) {
            mMap.setMapPadding(0, findViewById(R.id.linearLayoutTopOverlay).getHeight(), 0, 0);
        }

        this.m_UserUUID = m_Preferences.getString("ru.lorvabex.citychat.PROPERTY_USER_UUID", null);
        if (this.m_UserUUID != null) {
            textViewLogin.setText(R.string.text_common_chat);
        } else {
            textViewLogin.setText(R.string.text_register);
        }

        // Opened here and closed in onPause, so the login and parse callbacks can test it for null
        // to tell whether the screen is paused.
        m_Database = m_DatabaseHelper.getWritableDatabase();

        // An initial delay of zero sends a radar request right away on resume; after that the
        // period is the stored refresh preference, 15 seconds when none is saved, counted from the
        // end of each run.
        m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);
        m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0, m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), TimeUnit.SECONDS);
    }

    @Override
    protected void onPause() {
        // shutdown stops all later runs; onResume makes a fresh executor, because a shut-down one
        // cannot be reused.
        m_RefreshExecutor.shutdown();
        m_RefreshExecutor = null;

        m_Database.close();
        m_Database = null;

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sends the two requests of one refresh: chat users near the last location, then nearby
     * vehicles.
     */
    private void requestRadar() {
        if (m_LastLocation != null) {
            if (m_ChatConnector != null) {
                m_ChatConnector.setDelegate(null);
                m_ChatConnector = null;
            }

            String session = LorvaBexCityChatSession.getInstance(this).getSession();
            // Without a session the radar is still requested, with a constant id in the path in
            // place of a session.
            if (session == null)
                session = "00000000-0000-0000-0000-000000000000";

            JSONObject parameters = new JSONObject();
            try {
                parameters.put("lat", m_LastLocation.latitude);
                parameters.put("lon", m_LastLocation.longitude);
                parameters.put("period", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            m_ChatConnector = new LorvaBexCityChatConnector(this);
            m_ChatConnector.setDelegate(this);
            m_ChatConnector.setMethod(String.format("radar/%s", session));
            supportExecuteAsyncTask(m_ChatConnector, parameters);

            // The vehicle search uses a fixed 500 m radius, independent of m_Radius.
            if (m_CityBusConnector != null) {
                m_CityBusConnector.setDelegate(null);
                m_CityBusConnector = null;
            }

            JSONObject busParameters = new JSONObject();
            try {
                busParameters.put("Lat", m_LastLocation.latitude);
                busParameters.put("Lon", m_LastLocation.longitude);
                busParameters.put("Radius", 500);
            } catch (JSONException e) {
                e.printStackTrace();
                // A failure here skips only the vehicle request; the radar request above has
                // already been sent.
                return;
            }

            // Started with execute() directly, not through supportExecuteAsyncTask as the chat
            // requests are.
            LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
            connector.setDelegate(m_CityBusCallback);
            connector.setMethod("getRoutesInRadius");
            connector.execute(busParameters);
            m_CityBusConnector = connector;
        }
    }

    /**
     * Adds the overlay's height as top padding once the map exists; any exception from that call
     * is ignored so map setup still completes.
     */
    @Override
    protected void setUpMap() {
        super.setUpMap();

        try {
            mMap.setMapPadding(0, findViewById(R.id.linearLayoutTopOverlay).getHeight(), 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Fits the zoom to the radar radius: zoom 17 at 100 m, and each doubling of the radius lowers
     * the zoom by one level. For 800 m, log2(8) = 3 gives zoom 14; radii above 10000 m are
     * clamped, giving about 17 - 6.64 = 10.36.
     */
    private float getRadarZoom() {
        float r = m_Radius > 10000.0f ? 10000.0f : m_Radius;
        float zoom = 17 - (float) (Math.log(r / 100.0f) / Math.log(2));
        return zoom;
    }

    /**
     * Only the first fix moves the camera, so later fixes do not undo the user's panning; every
     * fix still updates m_LastLocation for the next refresh.
     */
    @Override
    protected void myLocationUpdated(LatLng location, boolean initialUpdate) {
        super.myLocationUpdated(location, initialUpdate);

        if (mMap != null) {
            if (initialUpdate) {
                mMap.goToPoint(location, getRadarZoom());
            }
            m_LastLocation = location;

            if (initialUpdate) {
                mMap.setMapPadding(0, findViewById(R.id.linearLayoutTopOverlay).getHeight(), 0, 0);
            }

            // Reverse geocoding is asked for on each fix until reverseGeocodeComplete has stored a
            // non-null address.
            if (m_LastAddress == null) {
                mMap.loadAddress(m_LastLocation);
            }
        }
    }

    /**
     * Asks for high-accuracy fixes every 15 seconds, at most every 5 seconds, and only after the
     * device has moved 10 metres.
     */
    @Override
    protected LocationRequest buildLocationRequest() {
        LocationRequest request = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setSmallestDisplacement(10f)
                .setInterval(15 * 1000)
                .setFastestInterval(5 * 1000);
        return request;
    }

    /**
     * Chooses among three paths: the registration screen when no UUID is stored, a login request
     * when there is no session, and opening the chat directly when a session exists.
     */
    private void login() {
        if (m_UserUUID == null) {
            Intent intent = new Intent(this, ChatRegistrationActivity.class);
            if (m_LastAddress != null)
                intent.putExtra(ChatRegistrationActivity.EXTRA_ADDRESS, m_LastAddress);
            startActivityWithAnimation(intent);
        } else if (LorvaBexCityChatSession.getInstance(this).getSession() == null) {
            // The login payload carries the user UUID, a platform name chosen by isKrasBus, the
            // push registration id and the current location with its language.
            String ident = getRegistrationId(this);
            String platform;
            if (isKrasBus())
                platform = "KrasBusAndroid";
            else
                platform = "CityBusAndroid";
            try {
                JSONObject userData = new JSONObject();
                userData.put("uuid", m_UserUUID);
                userData.put("platform", platform);
                userData.put("pushIdent", ident);

                JSONObject location = new JSONObject();
                // If no location has arrived yet, m_LastLocation is null; the exception is caught
                // below and no login request is sent.
                location.put("lat", m_LastLocation.latitude);
                location.put("lon", m_LastLocation.longitude);
                location.put("language", Locale.getDefault().getLanguage());
                // putOpt skips null values, so address fields the geocoder left empty are left out
                // of the payload.
                if (m_LastAddress != null) {
                    location.putOpt("country", m_LastAddress.getCountryName());
                    location.putOpt("country_code", m_LastAddress.getCountryCode());
                    location.putOpt("city", m_LastAddress.getLocality());
                }
                userData.put("location", location);

                LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector(this);
                connector.setMethod("login");
                connector.setDelegate(m_loginCallback);
                supportExecuteAsyncTask(connector, userData);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } else {
            _startChatActivity();
        }
    }

    /**
     * Clears the chat target fields on the shared session, then opens the chat with the current
     * location and, after a vehicle tap, that vehicle's id and image.
     */
    private void _startChatActivity() {
        LorvaBexCityChatSession.getInstance(this).privateId = null;
        LorvaBexCityChatSession.getInstance(this).placeId = null;

        Intent intent = new Intent(this, CityChatActivity.class);
        intent.putExtra(CityChatActivity.EXTRA_LOCATION, m_LastLocation);
        // Place extras are sent only when a vehicle was tapped; a tap on the login text clears
        // both fields.
        if (m_PlaceId != null && m_PlaceImage != null) {
            intent.putExtra(CityChatActivity.EXTRA_PLACE_ID, m_PlaceId);
            intent.putExtra(CityChatActivity.EXTRA_PLACE_IMAGE, m_PlaceImage);
        }
        startActivityWithAnimation(intent);
    }

    /**
     * Only transport markers are keys in m_MapMarkers; a hit makes the vehicle the chat place and
     * goes through login(). Other markers go to the base class, and a null marker is reported as
     * handled.
     */
    @Override
    public boolean onMarkerClick(LorvaBexMapMarker marker) {
        boolean result;

        if (marker != null) {
            LorvaBexRouteState route = (LorvaBexRouteState) m_MapMarkers.get(marker.getId());
            if (route != null) {
                m_PlaceId = String.valueOf(route.TransportId);
                m_PlaceImage = _imageForPlace(route);
                login();
                result = true;
            } else
                result = super.onMarkerClick(marker);
        } else
            result = true;

        return result;
    }

    /**
     * Keeps the last non-null address, which login() sends in the registration extras and the
     * login payload; the index is not used.
     */
    @Override
    public void reverseGeocodeComplete(Address address, int index) {
        if (address != null) {
            m_LastAddress = address;
        }
    }

    /**
     * Places a chat-user icon at the location and records the marker so the next radar reply can
     * remove it.
     */
    private LorvaBexMapMarker addUserMarker(LatLng location, Object userData) {
        LorvaBexMapMarker marker = mMap.markerForLocation(location, R.drawable.ic_map_chat_user);
        m_UserMarkers.add(marker);

        return marker;
    }

    private void removeUserMarkers() {
        for (LorvaBexMapMarker marker : m_UserMarkers) {
            mMap.removeMarker(marker);
        }
        m_UserMarkers.clear();
    }

    /**
     * Removes each id from m_MapMarkers as well as the marker from the map, so the map lookup
     * holds only markers still shown.
     */
    private void _clearTransport() {
        for (LorvaBexMapMarker marker : m_TransportMarkers) {
            m_MapMarkers.remove(marker.getId());
            mMap.removeMarker(marker);
        }
        m_TransportMarkers.clear();
    }

    /**
     * Draws a vehicle marker: a route-number badge in the middle with a border wide enough for the
     * direction arrow, since the switch reads route.TransportType and unknown types fall back to
     * the bus badge. If the arrow is 10 px high and innerSize is 60 px, the bitmap is 60 + 12*2 =
     * 84 px square and the badge fills (12,12)-(72,72).
     */
    private Bitmap _iconForTransportType(int transportType, LorvaBexRouteState route, boolean bigIcon) {
        int resId = R.drawable.ic_route_num_small_bus_normal;
        switch (route.TransportType) {
            case LorvaBexRoute.ROUTE_TYPE_BUS:
                resId = R.drawable.ic_route_num_small_bus_normal;
                break;
            case LorvaBexRoute.ROUTE_TYPE_TROLL:
                resId = R.drawable.ic_route_num_small_troll_normal;
                break;
            case LorvaBexRoute.ROUTE_TYPE_TRAM:
                resId = R.drawable.ic_route_num_small_tram_normal;
                break;
            case LorvaBexRoute.ROUTE_TYPE_TRAIN:
                resId = R.drawable.ic_route_num_small_train_normal;
                break;
        }
        final int innerSize = getPX(30);

        NinePatchDrawable sourceIcon = (NinePatchDrawable) getResources().getDrawable(resId);
        Bitmap sourceArrow = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_direction)).getBitmap();
        Bitmap lowFloor = ((BitmapDrawable) getResources().getDrawable(R.drawable.map_lowfloor)).getBitmap();

        final int size = innerSize + (sourceArrow.getHeight() + 2) * 2;
        Rect innerNumber = new Rect(sourceArrow.getHeight() + 2, sourceArrow.getHeight() + 2,
                sourceArrow.getHeight() + innerSize + 2, sourceArrow.getHeight() + innerSize + 2);
        sourceIcon.setBounds(innerNumber);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        sourceIcon.draw(c);

        p.setTextSize(getPX(16));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(textViewCount.getTypeface());
        int xPos = c.getWidth() / 2;
        // The baseline is moved down by half of (descent + ascent), which is negative, so the text
        // is centred vertically on the badge.
        int yPos = (int) ((c.getHeight() / 2) - ((p.descent() + p.ascent()) / 2));
        c.drawText(route.RouteNumber, xPos, yPos, p);

        // The low-floor mark is centred on the badge's top-right corner; with the numbers above
        // that is (72, 12).
        if (route.IsLowFloor) {
            c.drawBitmap(lowFloor, innerSize + sourceArrow.getHeight() - lowFloor.getWidth() / 2 + 2, sourceArrow.getHeight() - lowFloor.getHeight() / 2 + 2, p);
        }

        // The arrow appears only for vehicles faster than 2.5 at zooms above 13. The canvas is
        // rotated by the azimuth in degrees around its centre, and the arrow is drawn at the top
        // middle of the border band, so an azimuth of 0 points up.
        if (route.Speed > 2.5 && mMap.getMapZoom() > 13) {
            c.translate(size / 2.0f, size / 2.0f);
            c.rotate((float) route.Azimuth);
            c.translate(-size / 2.0f, -size / 2.0f);
            c.drawBitmap(sourceArrow, (size - sourceArrow.getWidth()) / 2, 0, p);
        }

        return result;
    }

    /**
     * Builds the larger avatar-sized route badge with the route number at 24 that is sent to the
     * chat as the image of the vehicle room.
     */
    private Bitmap _imageForPlace(LorvaBexRouteState route) {
        final int size = (int) getResources().getDimension(R.dimen.avatar_size);

        int resId = R.drawable.ic_route_num_bus_normal;
        switch (route.TransportType) {
            case LorvaBexRoute.ROUTE_TYPE_BUS:
                resId = R.drawable.ic_route_num_bus_normal;
                break;
            case LorvaBexRoute.ROUTE_TYPE_TROLL:
                resId = R.drawable.ic_route_num_troll_normal;
                break;
            case LorvaBexRoute.ROUTE_TYPE_TRAM:
                resId = R.drawable.ic_route_num_tram_normal;
                break;
            case LorvaBexRoute.ROUTE_TYPE_TRAIN:
                resId = R.drawable.ic_route_num_train_normal;
                break;
        }

        NinePatchDrawable sourceIcon = (NinePatchDrawable) getResources().getDrawable(resId);
        sourceIcon.setBounds(0, 0, size, size);

        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        sourceIcon.draw(c);

        p.setTextSize(getPX(24));
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(textViewCount.getTypeface());
        int xPos = c.getWidth() / 2;
        int yPos = (int) ((c.getHeight() / 2) - ((p.descent() + p.ascent()) / 2));
        c.drawText(route.RouteNumber, xPos, yPos, p);

        return result;
    }

    @Override
    public void onRequestStarted(AsyncTask<?, ?, ?> task) {
    }

    /**
     * Handles the radar reply, whose result is treated the same way as in the login callback; it
     * replaces all user markers and sets the count to the number of radar entries.
     */
    @Override
    public void onRequestSuccess(AsyncTask<?, ?, ?> task, String responseString) {
        try {
            JSONObject response = new JSONObject(responseString);

            String result = response.getString("result");

            if (result.equalsIgnoreCase("error")) {
                Log.d(TAG, response.getString("result_text"));
                LorvaBexCityChatSession.getInstance(ChatRadarActivity.this).reset();
                return;
            }
            if (result.equalsIgnoreCase("warning")) {
                Toast.makeText(ChatRadarActivity.this, response.getString("result_text"), Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject settings = response.getJSONObject("settings");

            LorvaBexCityChatSettings.importSettings(ChatRadarActivity.this, settings);

            removeUserMarkers();
            // The count label is set before the loop, so if an entry lacks "lat" or "lon", markers
            // already added stay, the count shows every entry, and the radius below is not
            // updated.
            JSONArray radar = response.getJSONArray("radar");
            textViewCount.setText(getString(R.string.text_n_humans, radar.length()));

            for (int i = 0; i < radar.length(); i++) {
                JSONObject user = radar.getJSONObject(i);

                double latitude = user.getDouble("lat");
                double longitude = user.getDouble("lon");
                addUserMarker(new LatLng(latitude, longitude), null);
            }

            // By this point "settings" is known to exist, because getJSONObject above would have
            // thrown otherwise.
            if (response.has("settings")) {
                JSONObject _settings = response.getJSONObject("settings");
                m_Radius = _settings.getInt("radius");
                // Radii above 2000 m are shown in whole kilometres by integer division, e.g. 2500
                // shows as 2; 2000 itself is still shown in metres. The new radius changes the
                // zoom only at the next initial location fix.
                if (m_Radius > 2000)
                    textViewRadius.setText(getString(R.string.text_in_radius_km, m_Radius / 1000));
                else
                    textViewRadius.setText(getString(R.string.text_in_radius, m_Radius));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed radar request is ignored; the next scheduled refresh sends another.
     */
    @Override
    public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
    }

    /**
     * Turns the routes-in-radius reply into route states in the background, then redraws the
     * vehicle markers on the UI thread.
     */
    private class LorvaBexRoutesStatesParseTask extends AsyncTask<String, Void, LorvaBexRouteState[]> {
        @Override
        protected LorvaBexRouteState[] doInBackground(String... strings) {
            ArrayList<LorvaBexRouteState> result = new ArrayList<LorvaBexRouteState>();
            // A missing field stops the loop; the exception is caught and the states parsed before
            // it are still returned.
            try {
                JSONArray transports = new JSONArray(strings[0]);
                for (int i = 0; i < transports.length(); i++) {
                    JSONObject item = transports.getJSONObject(i);
                    JSONObject position = item.getJSONObject("Position");
                    double latitude = position.getDouble("Latitude");
                    double longitude = position.getDouble("Longitude");
                    double speed = position.getDouble("Speed");
                    double azimuth = position.getDouble("Azimuth");
                    JSONObject transportInfo = item.getJSONObject("Transport");
                    String transportNumber = transportInfo.getString("Number");
                    String transportModel = transportInfo.getString("Model");
                    long transportId = transportInfo.getLong("Id");
                    JSONObject routeInfo = item.getJSONObject("Route");
                    int transportType = routeInfo.getInt("TransportTypeId");
                    String routeNumber = routeInfo.getString("Number");

                    LorvaBexRouteState state = new LorvaBexRouteState();
                    state.RouteNumber = routeNumber;
                    state.TransportType = transportType;
                    state.TransportId = transportId;
                    state.TransportNumber = transportNumber;
                    state.TransportModel = transportModel;
                    state.Latitude = latitude;
                    state.Longitude = longitude;
                    state.Speed = speed;
                    state.Azimuth = azimuth;
                    state.IsLowFloor = transportInfo.getBoolean("LowFloor");

                    result.add(state);
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
            return result.toArray(new LorvaBexRouteState[0]);
        }

        @Override
        protected void onPostExecute(LorvaBexRouteState[] states) {
            // A result that arrives after onPause is thrown away, so markers are not changed while
            // the screen is paused.
            if (m_Database == null) {
                Log.d(TAG, "m_Database is null");
                return;
            }

            _clearTransport();

            // resId is declared outside the loop, so a vehicle of unknown type keeps the previous
            // vehicle's drawable; setIcon then replaces it with the drawn bitmap.
            int resId = R.drawable.ic_map_bus;
            for (LorvaBexRouteState state : states) {
                switch (state.TransportType) {
                    case LorvaBexRoute.ROUTE_TYPE_BUS:
                        resId = R.drawable.ic_map_bus;
                        break;
                    case LorvaBexRoute.ROUTE_TYPE_TROLL:
                        resId = R.drawable.ic_map_troll;
                        break;
                    case LorvaBexRoute.ROUTE_TYPE_TRAM:
                        resId = R.drawable.ic_map_tram;
                        break;
                    case LorvaBexRoute.ROUTE_TYPE_TRAIN:
                        resId = R.drawable.ic_map_train;
                        break;
                }
                // The ground anchor is the bitmap's centre, so the badge sits on the vehicle
                // position and the arrow turns around it.
                LorvaBexMapMarker marker = mMap.markerForLocation(new LatLng(state.Latitude, state.Longitude),
                        resId).setGroundAnchor(0.5f, 0.5f);
                marker.setIcon(_iconForTransportType(state.TransportType, state, false));
                // Registers the state under the marker id so onMarkerClick can find the vehicle
                // that was tapped.
                m_MapMarkers.put(marker.getId(), state);
                m_TransportMarkers.add(marker);
            }
        }
    }
}
