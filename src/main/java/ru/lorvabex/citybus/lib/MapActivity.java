/*
 * Shows a map with stop markers and live vehicle markers, in one of four modes picked from the
 * launching intent, and keeps them current while the screen is in the foreground. onCreate picks
 * the map layout and the mode, and setUpMap either places the first markers or starts
 * LorvaBexRouteLoader. onResume starts executors that post reloadData to the UI thread, which asks
 * the server for vehicle positions; LorvaBexRoutesStatesParseTask turns the JSON reply into
 * LorvaBexRouteState objects and diffs them against the existing vehicle markers. In where-I mode,
 * camera moves schedule LorvaBexStationsLoader, which diffs nearby stop groups against the shown
 * stop markers, and an optional once-a-second step slides vehicles between reports. m_Database is
 * opened in onCreate and onResume and closed and set to null in onPause, and the simulation step
 * and the parse task test it before touching the map.
 */
package ru.lorvabex.citybus.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRoutePoint;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteState;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteWorktime;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.data.LorvaBexTransport;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.net.LorvaBexServerHelper;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.lorvabex.mapkit.LorvaBexMapRegion;
import ru.lorvabex.mapkit.LorvaBexMapView;
import ru.lorvabex.mapkit.LorvaBexMapViewDelegate;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Map screen whose mode is chosen by the intent category: route, single point, points group, or
 * none for where-I. m_MapMarkers maps a marker id to its LorvaBexStoppoint or LorvaBexRouteState.
 */
public class MapActivity extends LorvaBexLocationActivity implements LorvaBexRequestCallback, LorvaBexMapViewDelegate {
    /**
     * Intent categories and extras read by onCreate, setUpMap, onCreateOptionsMenu and
     * onSaveInstanceState; the category decides the mode and each extra carries the id or flag
     * that mode needs.
     */
    public static final String CATEGORY_POINTSGROUP = "ru.lorvabex.krasbus.CATEGORY_POINTSGROUP";
    public static final String EXTRA_POINTSGROUP_ID = "ru.lorvabex.krasbus.EXTRA_POINTSGROUP_ID";
    public static final String CATEGORY_POINT = "ru.lorvabex.krasbus.CATEGORY_POINT";
    public static final String EXTRA_POINT_ID = "ru.lorvabex.krasbus.EXTRA_POINT_ID";
    public static final String EXTRA_ALLOW_HOME = "ru.lorvabex.krasbus.EXTRA_ALLOW_HOME";
    public static final String CATEGORY_ROUTE = "ru.lorvabex.krasbus.CATEGORY_ROUTE";
    public static final String EXTRA_ROUTE_ID = "ru.lorvabex.krasbus.EXTRA_ROUTE_ID";
	public static final String EXTRA_ROUTE_DIRECTION = "ru.lorvabex.krasbus.EXTRA_ROUTE_DIRECTION";
    /**
     * Radius sent to the server when asking for vehicles near the user, and the base of the
     * zoom-dependent stop search radius in LorvaBexStationsLoader, where the result is compared
     * with distances in meters.
     */
    private static final float DISTANCE_NEAR = 500;
	private static final String TAG = "MapActivity";
	/**
	 * Mode values stored in m_Mode by onCreate; they decide what reloadData requests, which
	 * vehicle icon style is drawn and whether the refresh executors run.
	 */
	private static final int MODE_WHEREI = 0;
    private static final int MODE_ROUTE = 1;
    private static final int MODE_STATION = 2;
    private static final int MODE_STATIONSGROUP = 3;
    /**
     * Degrees-to-radians factor (pi / 180) for the simulation's spherical formulas; dividing by it
     * converts radians back to degrees.
     */
    private static final double DEG_TO_RAD = 0.017453292519943295;

	protected ActionBar m_ActionBar;
	private LorvaBexDatabaseHelper m_DatabaseHelper;
	private LorvaBexMapView mMap;

    private LatLng m_LastPosition;
    /**
     * Zoom seen at the previous camera change; onChangeCameraPosition compares the new zoom with
     * it to detect zoom changes and then overwrites it.
     */
    private float m_LastZoom;
	private int m_Mode;
	private long m_RouteId;
	/**
	 * 1 selects the forward stop list; any other value selects the backward list. A reversal
	 * multiplies it by -1.
	 */
	private int m_RouteDirection;
	private boolean m_ShowTransport;
	/**
	 * Stop point id to show as selected, restored from saved state so _markerForPoint can
	 * re-select the marker when it is recreated; -1 when no stop is selected.
	 */
	private long m_SelectedPointId;
	/**
	 * TransportId of the selected vehicle, used to keep its icon highlighted on refreshes and sent
	 * when registering a notification; set to -1 when the selection changes.
	 */
	private long m_SelectedTransportId;

	private SQLiteDatabase m_Database;
	/**
	 * Vehicle markers keyed by TransportId; each also has its LorvaBexRouteState in m_MapMarkers
	 * under the marker id.
	 */
	private final HashMap<Long, LorvaBexMapMarker> m_TransportMarkers = new HashMap<>();
	private HashMap<String, Object> m_MapMarkers;
	/**
	 * Stop markers keyed by stop point id. Its size doubles as a flag: reloadData does nothing
	 * while it is empty, and both loaders use emptiness to detect a first load.
	 */
	private HashMap<Long, LorvaBexMapMarker> m_StationMarkers;
	/**
	 * Marker whose hint is on screen; onMarkerClick compares against it so repeated taps on the
	 * same marker are ignored.
	 */
	private LorvaBexMapMarker m_SelectedMarker;
	private View m_TransportHint;
	private View m_StationHint;
	private View m_RouteHint;
    private View m_LocationHint;
    private ViewGroup m_RootView;
	private ScheduledThreadPoolExecutor m_RefreshExecutor;
	private ScheduledThreadPoolExecutor m_StationReloadExecutor;
	private Runnable m_RefreshTask;
	private ProgressBar processIndicator;
	/**
	 * Consecutive failed position requests; any success resets it and onRequestError acts once it
	 * reaches 3.
	 */
	private int m_ErrorsCount = 0;
	private LorvaBexMapMarker m_MyLocationMarker;

    private View.OnClickListener m_CallbackAddFavorite;
	private View.OnClickListener m_CallbackReverse;
	private ScheduledThreadPoolExecutor m_SimulationExecutor;

    /**
     * Runs on the UI thread once a second while moving simulation is on, posted there by the
     * simulation executor, so the marker maps and the database are not changed under it. It moves
     * each transport marker from its last reported position toward the next stop on its route,
     * based on the seconds elapsed since the report. A vehicle is left where it is when it has no
     * time_to_next, no direction, no base time or unknown last stop, when it is at the last stop
     * or waiting at the first one, or when its travel time has already run out.
     */
    private Runnable simulationStep = new Runnable() {
        @Override
        public void run() {
            // A step posted just before onPause runs after it, with the database closed.
            if (m_Database == null)
                return;
            for (final LorvaBexMapMarker marker: m_TransportMarkers.values()) {
                final LorvaBexRouteState position = (LorvaBexRouteState) m_MapMarkers.get(marker.getId());
                // A missing state, no travel time to the next stop, or Direction 0 (the parser's
                // value when the field is absent) leaves nothing to interpolate.
                if (position == null || position.timeToNext <= 0 || position.RouteDirection == 0)
                    continue;

                // For simulated reports the movement is timed from when the vehicle left its last
                // stop; otherwise from the report's own time.
                Long baseTime = position.time;
                final LatLng startLocation = new LatLng(position.Latitude, position.Longitude);
                if (position.isSimulated)
                    baseTime = position.lastStopTime;

                if (baseTime == 0)
                    continue;

                // The route and its points are read from the database again for every vehicle on
                // every step.
                LorvaBexRoute route = LorvaBexDatabaseHelper.getRoute(m_Database, position.RouteId);
                LorvaBexDatabaseHelper.getRoutePoints(m_Database, route);

                ArrayList<LorvaBexRoutePoint> routePoints;
                // Same direction rule as the rest of the screen: 1 is forward, anything else
                // backward.
                if (position.RouteDirection == 1) {
                    routePoints = route.PointsForward;
                } else {
                    routePoints = route.PointsBackward;
                }

                // Looks for the vehicle's last stop in the ordered stop list; the entry after it
                // is the stop the vehicle is heading to.
                int lastStopIndex = -1;
                for (int i = 0; i < routePoints.size(); i++) {
                    if (routePoints.get(i).PointId == position.lastStationId.longValue()) {
                        lastStopIndex = i;
                        break;
                    }
                }

                if (lastStopIndex == -1)
                    continue;

                // At the final stop there is no next stop to move toward.
                if (lastStopIndex == routePoints.size() - 1)
                    continue;

                // A vehicle standing at the first stop has not departed yet.
                if (lastStopIndex == 0 && position.OnStation)
                    continue;

                LorvaBexRoutePoint nextRoutePoint = routePoints.get(lastStopIndex + 1);
                LorvaBexStoppoint nextPoint = LorvaBexStoppoint.select(m_Database, nextRoutePoint.PointId);
                final LatLng finishLocation = new LatLng(nextPoint.Lat, nextPoint.Lon);

                // distanceBetween writes the distance in meters to results[0] and the initial
                // bearing in degrees to results[1], which becomes the direction of travel.
                float[] results = new float[2];
                Location.distanceBetween(startLocation.latitude, startLocation.longitude, finishLocation.latitude, finishLocation.longitude, results);

                // Speed is chosen so the vehicle reaches the next stop just as timeToNext (in
                // minutes) runs out. For example, 1200 m gives 1.2 km, and timeToNext 3 gives 3 /
                // 60 = 0.05 h, so the speed is 24 km/h.
                float fullDistance = results[0] / 1000;
                float kmPerHour = (float) (fullDistance / (position.timeToNext / 60));
                final float azimuth = results[1];

                final long currentTime = System.currentTimeMillis() / 1000;
                // position.timeDiff is the device clock minus the server's base_date at parse
                // time, so subtracting it puts the device's present time on the server's clock.
                // Example: offset 10 (device 1000, server 990); at device time 1030 with a report
                // time of 1000, elapsed = 1030 - 1000 - 10 = 20 s.
                long timeDiff = currentTime - baseTime - position.timeDiff;

                // A report stamped later than the corrected present time is skipped rather than
                // moved backwards.
                if (timeDiff < 0)
                    continue;

                // Once the elapsed minutes exceed timeToNext, the vehicle would pass the next
                // stop, so it stays put until a new report arrives.
                if ((float) timeDiff / 60 > position.timeToNext) {
                    continue;
                }

                // Travelled distance as an angle on the Earth's sphere (radius 6371 km)
                final float distanceRad = timeDiff * kmPerHour / 3600 / 6371;

                // Destination point on a sphere from the start latitude, the bearing and the
                // angular distance. Continuing the example, 90 s at 24 km/h covers 0.6 km, which
                // is 0.6 / 6371 ≈ 0.0000942 rad.
                final double currentLat = Math.asin(Math.sin(startLocation.latitude * DEG_TO_RAD) * Math.cos(distanceRad) +
                        Math.cos(startLocation.latitude * DEG_TO_RAD) * Math.sin(distanceRad) * Math.cos(azimuth * DEG_TO_RAD));
                // Longitude is the start longitude plus the atan2 offset, still in radians; both
                // coordinates are converted back to degrees below.
                final double currentLon = startLocation.longitude * DEG_TO_RAD + Math.atan2(Math.sin(azimuth * DEG_TO_RAD) * Math.sin(distanceRad) * Math.cos(startLocation.latitude * DEG_TO_RAD),
                        Math.cos(distanceRad) - Math.sin(startLocation.latitude * DEG_TO_RAD) * Math.sin(currentLat));


                final LatLng currentLocation = new LatLng(currentLat / DEG_TO_RAD, currentLon / DEG_TO_RAD);

                // This step already runs on the UI thread, so runOnUiThread runs the update at
                // once. The azimuth is stored so icons redrawn later point along the segment.
                MapActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        position.Azimuth = azimuth;
                        marker.setLocation(currentLocation);
                    }
                });
            }
        }
    };
    private View.OnClickListener actionOpenRoute = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!(v instanceof LorvaBexRouteButton))
                return;

            LorvaBexRouteButton routeButton = (LorvaBexRouteButton) v;
            LorvaBexRoute route = routeButton.getRoute();
            // Opens the route screen for a tapped route button. For the route this map shows, it
            // passes whether the current direction is forward; for any other route it passes null.
            startActivityWithAnimation(LorvaBexIntentHelper.startRouteItemActivity(MapActivity.this, route.Id, m_RouteId == route.Id ? m_RouteDirection == 1 : null));
        }
    };
    private LorvaBexServerConnector mSetTransportNotificationConnector;
    /**
     * Handlers for the request started in actionSetTransportNotification. Both paths close the
     * progress dialog opened before the request.
     */
    private final LorvaBexServerHelper.OnOperationComplete onSetTransportNotification = new LorvaBexServerHelper.OnOperationComplete() {
        @Override
        public void success(JSONObject response) {
            Log.d(TAG, response.toString());
            showToast(R.string.toast_notification_registered);
            hideProgressDialog();
        }

        @Override
        public void fail(JSONObject response, String errorDescription) {
            Log.d(TAG, errorDescription);
            showToast(R.string.toast_could_not_register_notification);
            hideProgressDialog();
        }
    };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Value 1 selects the second map layout; any other value tries the default map, whose
        // initialization is guarded.
        int mapKit = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
        switch (mapKit) {
            case 1:
                setContentView(R.layout.activity_map_yandex);
                break;
            default:
                try {
                    MapsInitializer.initialize(getApplicationContext());
                    setContentView(R.layout.activity_map_google);
                } catch (Exception e) {
                    e.printStackTrace();
                    // When initialization fails, the preference is set to 1 and committed, so this
                    // and later launches use the second layout. setUpMapIfNeeded reads the same
                    // preference and therefore looks the map up as a view, not as a fragment.
                    m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 1).commit();
                    setContentView(R.layout.activity_map_yandex);
                }
                break;
        }
        m_RootView = (ViewGroup) findViewById(R.id.frameLayoutRoot);
		processIndicator = (ProgressBar) findViewById(R.id.progressBarProcess);
		m_MapMarkers = new HashMap<>();
		m_StationMarkers = new HashMap<>();
		m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());
		// Opened here because setUpMap runs before onResume and queries the database in point and
		// group modes.
		if (m_Database == null) {
			m_Database = m_DatabaseHelper.getWritableDatabase();
		}

		m_CallbackAddFavorite = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (m_SelectedMarker == null) {
					return;
				}

				// Without premium, a new favorite is refused when MyPoints already holds 2 or more
				// rows.
				if (!isPremium() && LorvaBexDatabaseHelper.getRowsCount(m_Database, "MyPoints") >= 2) {
					showPremiumError();
				} else {
					// The favorites button sits in the stop hint, which is on screen only while a
					// stop marker is selected.
					LorvaBexStoppoint point = (LorvaBexStoppoint) m_MapMarkers.get(m_SelectedMarker.getId());
					if (point != null) {
						// The new row's id is captured for the Edit button, which opens
						// MyPointEditActivity for that favorite.
						final LorvaBexMyPoint myPoint = LorvaBexMyPoint.insert(m_Database, point.Name, point.Id);

						AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);

						builder.setMessage(getResources().getString(R.string.toast_point_x_added_to_favorites, point.Name))
								.setTitle(R.string.title_activity_my_points);
						builder.setPositiveButton(R.string.text_close, null);
						builder.setNeutralButton(R.string.text_edit, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(MapActivity.this, MyPointEditActivity.class);
								intent.putExtra("MyPointId", myPoint.Id);
								startActivityWithAnimation(intent);
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
				}
			}
		};

		m_CallbackReverse = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between 1 and -1. setUpMap then reruns LorvaBexRouteLoader for the other
				// stop list, and the old direction's vehicles are dropped before positions for the
				// new direction are requested.
				m_RouteDirection = m_RouteDirection * -1;
				setUpMap();

				_clearTransport();
				reloadData();
			}
		};

		// The refresh executor calls this on its own thread. reloadData touches views and the
		// marker maps, so it is posted to the UI thread.
		m_RefreshTask = new Runnable() {
			@Override
			public void run() {
				MapActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadData();
					}
				});
			}
		};

		Intent intent = getIntent();
		// The mode comes from the first matching category, checked in this order; an intent with
		// none of them opens the where-I map.
		if (intent.hasCategory(CATEGORY_ROUTE)) {
			m_Mode = MODE_ROUTE;
			setTitle(R.string.title_activity_routes_list);
			m_RouteId = intent.getLongExtra(EXTRA_ROUTE_ID, -1);
			// After recreation, a saved direction from an earlier reversal overrides the one in
			// the intent.
			m_RouteDirection = intent.getIntExtra(EXTRA_ROUTE_DIRECTION, 1);
			if (savedInstanceState != null) {
				m_RouteDirection = savedInstanceState.getInt(EXTRA_ROUTE_DIRECTION, m_RouteDirection);
			}
		} else if (intent.hasCategory(CATEGORY_POINT)) {
			m_Mode = MODE_STATION;
			setTitle(R.string.title_activity_stations_list);
		} else if (intent.hasCategory(CATEGORY_POINTSGROUP)) {
			m_Mode = MODE_STATIONSGROUP;
			setTitle(R.string.title_activity_stations_list);
		} else {
			m_Mode = MODE_WHEREI;
			setTitle(R.string.text_where_i);
		}

		setupActionBar();
		setUpMapIfNeeded();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map, menu);

        // The home item is hidden and disabled only when the caller passes EXTRA_ALLOW_HOME as
        // false; it is shown by default.
        boolean allowHome = getIntent().getBooleanExtra(EXTRA_ALLOW_HOME, true);
        MenuItem mnuHome = menu.findItem(R.id.action_home);
        mnuHome.setVisible(allowHome);
        mnuHome.setEnabled(allowHome);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finishWithAnimation();
		} else if (itemId == R.id.action_home) {
			goHome();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		finishWithAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Read on every resume, so a changed setting takes effect when the user returns.
		m_ShowTransport = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_WHEREI_TRANSPORTNEAR", false);

		// onPause closes the database, so it is reopened here.
		if (m_Database == null) {
			m_Database = m_DatabaseHelper.getWritableDatabase();
		}

		// Only route and where-I modes show live vehicles. The first refresh runs at once, and
		// each later run starts the set number of seconds (15 by default) after the previous run
		// ends.
		if (m_Mode == MODE_ROUTE || m_Mode == MODE_WHEREI) {
			m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);
			m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0, m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), TimeUnit.SECONDS);

            // The simulation ticks every 1000 ms and hands each tick to the UI thread, where
            // simulationStep reads the marker maps.
            if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SIMULATE_MOVING", false)) {
                m_SimulationExecutor = new ScheduledThreadPoolExecutor(1);
                m_SimulationExecutor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(simulationStep);
                    }
                }, 0, 1000, TimeUnit.MILLISECONDS);
            }
		}

        // Recreated on each resume; onChangeCameraPosition schedules stop reloads only while this
        // is non-null.
        m_StationReloadExecutor = new ScheduledThreadPoolExecutor(1);
	}

    @Override
	protected void onPause() {
		// Executors are shut down and nulled so that no new refresh or simulation ticks are
		// scheduled. A tick already posted to the UI thread can still arrive, which is why the
		// simulation step and the parse task check m_Database.
		if (m_RefreshExecutor != null) {
			m_RefreshExecutor.shutdown();
            m_RefreshExecutor = null;
		}
        if (m_SimulationExecutor != null) {
            m_SimulationExecutor.shutdown();
            m_SimulationExecutor = null;
        }

		m_LocationHelper.stopLocationUpdates(this);

        if (m_StationReloadExecutor != null) {
            m_StationReloadExecutor.shutdown();
            m_StationReloadExecutor = null;
        }

		// Closing and nulling the database here is the signal those posted tasks test.
		m_Database.close();
		m_Database = null;
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the restored stop id affects markers that _markerForPoint
		// creates afterwards, such as those from the loaders.
		m_SelectedPointId = savedInstanceState.getLong(EXTRA_POINT_ID, -1);
		if (savedInstanceState.containsKey(EXTRA_ROUTE_DIRECTION)) {
			m_RouteDirection = savedInstanceState.getInt(EXTRA_ROUTE_DIRECTION);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The direction is saved only in route mode. The selected stop id is saved only when the
		// selected marker is a stop, not a vehicle.
		if (getIntent().hasCategory(CATEGORY_ROUTE)) {
			outState.putInt(EXTRA_ROUTE_DIRECTION, m_RouteDirection);
		}
		if (m_SelectedMarker != null && m_MapMarkers.get(m_SelectedMarker.getId()) instanceof LorvaBexStoppoint)
			outState.putLong(EXTRA_POINT_ID, ((LorvaBexStoppoint) m_MapMarkers.get(m_SelectedMarker.getId())).Id);
	}

	/**
	 * The map lookup follows the same preference as the layout chosen in onCreate: with value 1
	 * the map is a view, otherwise it is a fragment.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
            int mapKit = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
            switch (mapKit) {
                case 1:
                    mMap = (LorvaBexMapView) findViewById(R.id.map);
                    break;
                default:
                    // The fragment found under R.id.map must itself implement LorvaBexMapView, or
                    // this cast throws.
                    mMap = (LorvaBexMapView) getSupportFragmentManager().findFragmentById(R.id.map);
                    break;
            }

			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Called on creation and after each direction reversal. Point and group modes add markers
	 * synchronously and fit the camera to them, route mode loads the route in the background, and
	 * where-I mode centers at zoom 14 on the last fix or on the city.
	 */
	private void setUpMap() {
		try {
			m_LastPosition = new LatLng(0, 0);

			mMap.setDelegate(this);
			mMap.setRotateEnabled(false);

			Intent intent = getIntent();
			// Every stop in the requested point's group is shown. The requested stop gets the
			// selected icon and is passed to onMarkerClick so its hint opens.
			if (intent.hasCategory(CATEGORY_POINT)) {
				long pointId = intent.getLongExtra(EXTRA_POINT_ID, -1);
				if (pointId != -1) {
                    LorvaBexMapRegion region = mMap.emptyRegion();

					LorvaBexStoppoint point = LorvaBexDatabaseHelper.getPoint(m_Database, pointId);
                    LorvaBexStoppoint[] groupPoints = point.getGroup(m_Database).getPoints(m_Database);

					for (LorvaBexStoppoint groupPoint: groupPoints) {
						LorvaBexMapMarker marker = _markerForPoint(groupPoint);
						if (groupPoint.Id == point.Id) {
							marker.setIcon(R.drawable.ic_map_stoppoint_selected);
							onMarkerClick(marker);
						}
                        region.addCoordinate(new LatLng(groupPoint.Lat, groupPoint.Lon));
					}

                    // The camera is fitted to every coordinate added to the region above.
                    mMap.goToRegion(region, false);
				}
			} else if (intent.hasCategory(CATEGORY_POINTSGROUP)) {
				long pointId = intent.getLongExtra(EXTRA_POINTSGROUP_ID, -1);
				if (pointId != -1) {
                    LorvaBexMapRegion region = mMap.emptyRegion();

					LorvaBexStoppointsGroup group = LorvaBexDatabaseHelper.getStoppointsGroup(m_Database, pointId);
					// Loads the group's points before they are iterated below.
					LorvaBexDatabaseHelper.getPointsForGroup(m_Database, group);

					for (LorvaBexStoppoint groupPoint: group.getPoints(m_Database)) {
						_markerForPoint(groupPoint);
                        region.addCoordinate(new LatLng(groupPoint.Lat, groupPoint.Lon));
					}

                    mMap.goToRegion(region, false);
				}
			} else if (intent.hasCategory(CATEGORY_ROUTE)) {
				supportExecuteAsyncTask(new LorvaBexRouteLoader());
			} else {
                Location location = m_LocationHelper.getLastLocation();
                if (location != null) {
                    mMap.goToPoint(new LatLng(location.getLatitude(), location.getLongitude()), 14f);
                } else {
                    mMap.goToPoint(LorvaBexSettingsHelper.getInstance(this).getCityLocation(), 14f);
                }
			}
        } catch (LorvaBexMapView.MapNotLoadedException e) {
            showErrorAlert(getString(R.string.alert_can_not_load_map_please_try_another));
            finishWithAnimation();
        }
	}

	/**
	 * Creates a stop marker and registers it in both maps: marker id to point for tap lookups, and
	 * point id to marker for diffing. A point matching m_SelectedPointId is drawn selected and
	 * becomes m_SelectedMarker.
	 */
	private LorvaBexMapMarker _markerForPoint(LorvaBexStoppoint point) {
		LorvaBexMapMarker marker = mMap.markerForLocation(new LatLng(point.Lat, point.Lon), R.drawable.ic_map_stoppoint);
		m_MapMarkers.put(marker.getId(), point);
		m_StationMarkers.put(point.Id, marker);

		if (point.Id == m_SelectedPointId) {
			marker.setIcon(R.drawable.ic_map_stoppoint_selected);
			m_SelectedMarker = marker;
		}

		return marker;
	}

	/**
	 * Redraws every vehicle icon, for example after a zoom change, because the direction arrow is
	 * drawn only above zoom 13. The selected vehicle keeps its highlighted variant.
	 */
	private void _refreshRouteTransportIcons() {
		for (LorvaBexMapMarker marker: m_TransportMarkers.values()) {
			LorvaBexRouteState state = (LorvaBexRouteState) m_MapMarkers.get(marker.getId());
			// Every entry in m_TransportMarkers has a LorvaBexRouteState in m_MapMarkers under the
			// marker's id. Both maps are put to and removed from together.
			boolean selected = state.TransportId == m_SelectedTransportId;

			if (m_Mode == MODE_WHEREI) {
				marker.setIcon(_iconForTransportWithNumber(state, selected));
			} else {
				marker.setIcon(_iconForTransport(state, selected));
			}
		}
	}

	/**
	 * Removes every vehicle marker from the map and from both maps; used on direction reversal and
	 * after three failed requests.
	 */
	private void _clearTransport() {
		for (LorvaBexMapMarker marker: m_TransportMarkers.values()) {
			m_MapMarkers.remove(marker.getId());
			mMap.removeMarker(marker);
		}

		m_TransportMarkers.clear();
	}

	/**
	 * Removes every stop marker; the route loader calls it before drawing the stops for the
	 * current direction.
	 */
	private void _clearStations() {
		for (LorvaBexMapMarker marker: m_StationMarkers.values()) {
			m_MapMarkers.remove(marker.getId());
			mMap.removeMarker(marker);
		}

		m_StationMarkers.clear();
	}

	/**
	 * Fills a route header with today's worktime text, or the no-schedule string when there is
	 * none, plus the route number button. The Long id goes through its string form to become an
	 * Integer.
	 */
	private void _updateRouteHeader(View view, LorvaBexRoute route) {
		TextView txtRouteSchedule = (TextView) view.findViewById(R.id.textViewRouteSchedule);
		LorvaBexRouteWorktime worktime = LorvaBexRouteWorktime.select(m_Database, Integer.valueOf(route.Id.toString()), new Date());
		if (worktime == null) {
			txtRouteSchedule.setText(R.string.text_no_schedule);
		} else {
			txtRouteSchedule.setText(worktime.toString());
		}

		LorvaBexRouteButton txtRouteButton = (LorvaBexRouteButton) view.findViewById(R.id.textViewRouteNumber);
		txtRouteButton.setRoute(route);
	}

	/**
	 * Fills the start and end names for the given direction: 1 shows start to end, any other value
	 * end to start. Nothing changes when either end point is missing. Group hints show when
	 * non-empty and are cleared otherwise, because the same view is reused across reversals.
	 */
	private void _updateRouteRow(View view, LorvaBexRoute route, int direction) {
		if (route.getStartPoint(m_Database) != null && route.getEndPoint(m_Database) != null) {
			TextView startPointName = (TextView) view.findViewById(R.id.textViewStartPointName);
			TextView endPointName = (TextView) view.findViewById(R.id.textViewEndPointName);
			TextView startPointHint = (TextView) view.findViewById(R.id.textViewFromLabel);
			TextView endPointHint = (TextView) view.findViewById(R.id.textViewEndPointHint);

			LorvaBexStoppoint startPoint = direction == 1 ? route.getStartPoint(m_Database) : route.getEndPoint(m_Database);
			LorvaBexStoppoint endPoint = direction == 1 ? route.getEndPoint(m_Database) : route.getStartPoint(m_Database);
			startPointName.setText(startPoint.Name);
			endPointName.setText(endPoint.Name);

			if (startPoint.getGroup(m_Database).Hint != null && startPoint.getGroup(m_Database).Hint.length() > 0) {
				startPointHint.setText(startPoint.getGroup(m_Database).Hint);
			} else {
				startPointHint.setText("");
			}
			if (endPoint.getGroup(m_Database).Hint != null && endPoint.getGroup(m_Database).Hint.length() > 0) {
				endPointHint.setText(endPoint.getGroup(m_Database).Hint);
			} else {
				endPointHint.setText("");
			}
		}
	}

	/**
	 * Builds a square vehicle icon with the body centered and a margin of the arrow height plus 2
	 * px on every side, so the direction arrow can rotate around the center without being clipped.
	 * Example: a 48 px body and a 10 px arrow give 48 + 2 * 12 = 72 px, with the body drawn at
	 * (12, 12).
	 */
	private Bitmap _iconForTransport(LorvaBexRouteState state, boolean selected) {
		int iconBack = R.drawable.ic_map_bus_back;
		int iconMask = R.drawable.ic_map_bus_mask;
		int iconSelected = R.drawable.ic_map_bus_selected;

		// Unknown transport types keep the bus images set above.
		switch (state.TransportType) {
			case LorvaBexRoute.ROUTE_TYPE_BUS:
				iconBack = R.drawable.ic_map_bus_back;
				iconMask = R.drawable.ic_map_bus_mask;
				iconSelected = R.drawable.ic_map_bus_selected;
				break;
			case LorvaBexRoute.ROUTE_TYPE_TROLL:
				iconBack = R.drawable.ic_map_troll_back;
				iconMask = R.drawable.ic_map_troll_mask;
				iconSelected = R.drawable.ic_map_troll_selected;
				break;
			case LorvaBexRoute.ROUTE_TYPE_TRAM:
				iconBack = R.drawable.ic_map_tram_back;
				iconMask = R.drawable.ic_map_tram_mask;
				iconSelected = R.drawable.ic_map_tram_selected;
				break;
			case LorvaBexRoute.ROUTE_TYPE_TRAIN:
				iconBack = R.drawable.ic_map_train_back;
				iconMask = R.drawable.ic_map_train_mask;
				iconSelected = R.drawable.ic_map_train_selected;
				break;
		}

		Bitmap lowFloor = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.map_lowfloor, null)).getBitmap();
		Bitmap sourceArrow = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.ic_map_direction, null)).getBitmap();
		Bitmap selectedIcon = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), iconSelected, null)).getBitmap();
		Bitmap backIcon = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), iconBack, null)).getBitmap();
		Bitmap maskIcon = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), iconMask, null)).getBitmap();
		int size = selectedIcon.getHeight() + (sourceArrow.getHeight() + 2) * 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		// A selected vehicle uses one ready-made image. Other vehicles draw the background, then
		// the mask tinted with the transport's color. SRC_ATOP keeps the mask's alpha and replaces
		// its color, and the filter is cleared afterwards so later draws are not tinted.
		if (selected) {
			canvas.drawBitmap(selectedIcon, sourceArrow.getHeight() + 2, sourceArrow.getHeight() + 2, paint);
		} else {
			canvas.drawBitmap(backIcon, sourceArrow.getHeight() + 2, sourceArrow.getHeight() + 2, paint);
			LorvaBexTransport transport = LorvaBexTransport.select(m_Database, state.TransportId);
			if (transport != null) {
				PorterDuffColorFilter filter = new PorterDuffColorFilter(m_SettingsHelper.getIconColor(transport.color), PorterDuff.Mode.SRC_ATOP);
				paint.setColorFilter(filter);
			}
			canvas.drawBitmap(maskIcon, sourceArrow.getHeight() + 2, sourceArrow.getHeight() + 2, paint);
			paint.setColorFilter(null);
		}

		// The low-floor badge is centered on the top-right corner of the body.
		if (state.IsLowFloor) {
			canvas.drawBitmap(lowFloor, (sourceArrow.getHeight() + selectedIcon.getWidth()) - lowFloor.getWidth() / 2 + 2, sourceArrow.getHeight() - lowFloor.getHeight() / 2 + 2, paint);
		}

		// The arrow is drawn only when speed is above 2.5 and the map is zoomed beyond 13. The
		// canvas is rotated about its center by the azimuth in degrees, so an arrow drawn at the
		// top edge points along the heading.
		if (state.Speed > 2.5 && mMap.getMapZoom() > 13) {
			canvas.translate(size / 2f, size / 2f);
			canvas.rotate((float) state.Azimuth);
			canvas.translate(-size / 2f, -size / 2f);
			canvas.drawBitmap(sourceArrow, (size - sourceArrow.getWidth()) / 2, 0, paint);
		}

		return result;
	}

	/**
	 * Builds the where-I vehicle icon: a nine-patch badge stretched over a getPX(30) square, the
	 * route number centered on it in the transport's color, and the same low-floor badge and
	 * direction arrow as _iconForTransport, with the same margin rule.
	 */
	private Bitmap _iconForTransportWithNumber(LorvaBexRouteState state, boolean selected) {
		int iconResource = R.drawable.ic_route_num_small_bus_normal;
		switch (state.TransportType) {
			case LorvaBexRoute.ROUTE_TYPE_BUS:
				if (selected) {
					iconResource = R.drawable.ic_route_num_small_bus_selected;
				} else {
					iconResource = R.drawable.ic_route_num_small_bus_normal;
				}
				break;
			case LorvaBexRoute.ROUTE_TYPE_TROLL:
				if (selected) {
					iconResource = R.drawable.ic_route_num_small_troll_selected;
				} else {
					iconResource = R.drawable.ic_route_num_small_troll_normal;
				}
				break;
			case LorvaBexRoute.ROUTE_TYPE_TRAM:
				if (selected) {
					iconResource = R.drawable.ic_route_num_small_tram_selected;
				} else {
					iconResource = R.drawable.ic_route_num_small_tram_normal;
				}
				break;
			case LorvaBexRoute.ROUTE_TYPE_TRAIN:
				if (selected) {
					iconResource = R.drawable.ic_route_num_small_train_selected;
				} else {
					iconResource = R.drawable.ic_route_num_small_train_normal;
				}
				break;
		}

		int innerSize = getPX(30);
        NinePatchDrawable sourceIcon = (NinePatchDrawable) getResources().getDrawable(iconResource);
		Bitmap sourceArrow = ((BitmapDrawable) getResources().getDrawable(R.drawable.ic_map_direction)).getBitmap();
		Bitmap lowFloor = ((BitmapDrawable) getResources().getDrawable(R.drawable.map_lowfloor)).getBitmap();
		int size = innerSize + (sourceArrow.getHeight() + 2) * 2;
        Rect innerNumber = new Rect(sourceArrow.getHeight() + 2,
                sourceArrow.getHeight() + 2,
                sourceArrow.getHeight() + innerSize + 2,
                sourceArrow.getHeight() + innerSize + 2);
        sourceIcon.setBounds(innerNumber);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		sourceIcon.draw(canvas);

        paint.setTextSize(getPX(16));
        paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(m_Title.getTypeface());

		LorvaBexTransport transport = LorvaBexTransport.select(m_Database, state.TransportId);
		if (transport != null) {
			paint.setColor(m_SettingsHelper.getIconColor(transport.color));
		}

		// Align.CENTER centers the text horizontally. The baseline is moved down by half of
		// -(ascent + descent) so the glyphs sit at mid-height. Example: ascent -15 and descent 4
		// put the baseline 5.5 px below the center.
		int xPos = (canvas.getWidth() / 2);
		int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));

		canvas.drawText(state.RouteNumber, xPos, yPos, paint);

		if (state.IsLowFloor) {
			canvas.drawBitmap(lowFloor, (sourceArrow.getHeight() + innerSize) - lowFloor.getWidth() / 2 + 2, sourceArrow.getHeight() - lowFloor.getHeight() / 2 + 2, paint);
		}

		if (state.Speed > 2.5 && mMap.getMapZoom() > 13) {
			canvas.translate(size / 2f, size / 2f);
			canvas.rotate((float) state.Azimuth);
			canvas.translate(-size / 2f, -size / 2f);
			canvas.drawBitmap(sourceArrow, (size - sourceArrow.getWidth()) / 2, 0, paint);
		}

		return result;
	}

	/**
	 * An intent with no categories is where-I mode, the only mode that requests the address hint
	 * and centers on the user. The first fix creates the marker and, in that mode, zooms to 15;
	 * later fixes only move the marker.
	 */
	private void setMyLocationMarker(Location myLocation) {
		if (myLocation == null) {
			Toast.makeText(this, R.string.toast_can_not_get_location, Toast.LENGTH_SHORT).show();
		} else {
			if (getIntent().getCategories() == null) {
                mMap.loadAddress(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			}

			if (m_MyLocationMarker == null) {
                m_MyLocationMarker = mMap.markerForLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), R.drawable.ic_map_mylocation).setGroundAnchor(0.5f, 0.5f);

				if (getIntent().getCategories() == null) {
                    mMap.goToPoint(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 15f);
				}
			} else {
				m_MyLocationMarker.setLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
			}
		}
	}

	@Override
	public void reverseGeocodeComplete(Address address, int tag) {
		if (m_LocationHint == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_LocationHint = inflater.inflate(R.layout.map_location_hint, null);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			m_LocationHint.setLayoutParams(params);
			m_LocationHint.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMap.goToPoint(m_MyLocationMarker.getLocation(), 15f);
				}
			});
			m_RootView.addView(m_LocationHint);
		}

		if (address == null) {
			m_RootView.removeView(m_LocationHint);
		} else {
			TextView txtSubtitle = (TextView) m_LocationHint.findViewById(R.id.textViewSubtitle);
			txtSubtitle.setText(address.getAddressLine(0));
		}
	}

    @Override
    public boolean onMarkerClick(LorvaBexMapMarker marker) {
        if (m_SelectedMarker != marker) {
            // The location hint hides whenever the selection changes and comes back only on
            // deselection.
            m_RootView.removeView(m_LocationHint);

            if (m_SelectedMarker != null) {
                m_SelectedPointId = -1;
                m_SelectedTransportId = -1;
                if (m_MapMarkers.get(m_SelectedMarker.getId()) instanceof LorvaBexStoppoint) {
                    // old selected station marker: снятие подсветки станции и скрытие хинта станции
                    m_SelectedMarker.setIcon(R.drawable.ic_map_stoppoint);
                    m_RootView.removeView(m_StationHint);
                } else if (m_MapMarkers.get(m_SelectedMarker.getId()) instanceof LorvaBexRouteState) {
                    // old selected transport marker: снятие подсветки транспорта и скрытие хинта транспорта
                    if (m_Mode == MODE_WHEREI) {
                        m_SelectedMarker.setIcon(_iconForTransportWithNumber((LorvaBexRouteState) m_MapMarkers.get(m_SelectedMarker.getId()), false));
                    } else {
                        m_SelectedMarker.setIcon(_iconForTransport((LorvaBexRouteState) m_MapMarkers.get(m_SelectedMarker.getId()), false));
                    }
                    m_RootView.removeView(m_TransportHint);
                }
            }

            if (marker != null && m_MapMarkers.get(marker.getId()) instanceof LorvaBexStoppoint) {
                // new station selected marker: подсветка маркера и отображение хинта
                LorvaBexStoppoint point = (LorvaBexStoppoint) m_MapMarkers.get(marker.getId());
                // Fills point.Routes, which feeds the route buttons below.
                LorvaBexDatabaseHelper.getRoutesForStoppoint(m_Database, point);

                m_SelectedPointId = point.Id;
                marker.setIcon(R.drawable.ic_map_stoppoint_selected);
                // The stop hint is inflated once and reused. Its header listener reads the stop id
                // from the view tag set below, because the listener is not rebuilt for each stop.
                if (m_StationHint == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    m_StationHint = inflater.inflate(R.layout.map_station_hint, null);

                    View header = m_StationHint.findViewById(R.id.relativeLayoutHeader);
                    header.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MapActivity.this, StationItemActivity.class);
                            intent.putExtra("PointId", (Long) v.getTag());
                            startActivityWithAnimation(intent);
                        }
                    });
                    ImageView btnFavorites = (ImageView) m_StationHint.findViewById(R.id.imageViewStationItemFavorites);
                    btnFavorites.setOnClickListener(m_CallbackAddFavorite);
                }

                TextView txtTitle = (TextView) m_StationHint.findViewById(R.id.textViewTitle);
                TextView txtSubtitle = (TextView) m_StationHint.findViewById(R.id.textViewSubtitle);
                TextView txtDirection = (TextView) m_StationHint.findViewById(R.id.textViewDirection);
                View layHeader = m_StationHint.findViewById(R.id.relativeLayoutHeader);
                FlowLayout routesLayout = (FlowLayout) m_StationHint.findViewById(R.id.flowLayoutGroupRoutesList);

                txtTitle.setText(point.Name);
                txtSubtitle.setText(point.getGroup(m_Database).Hint);
                txtDirection.setText(point.Desc);
                layHeader.setTag(point.Id);

                // Buttons from the previous stop are cleared, then one button is added per serving
                // route; each opens its route through actionOpenRoute.
                routesLayout.removeAllViews();
                LorvaBexRoute[] routes = point.Routes.toArray(new LorvaBexRoute[]{});
                for (int i = 0; i < routes.length; i++) {
                    LorvaBexRouteButton routeNum = new LorvaBexRouteButton(this);
                    routeNum.setSizeScale(0.75f);
                    routeNum.setRoute(routes[i]);
                    routeNum.setClickable(true);
                    routeNum.setOnClickListener(actionOpenRoute);
                    routesLayout.addView(routeNum, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // The stop hint takes the route hint's place while a stop is selected.
                if (m_RouteHint != null) {
                    m_RootView.removeView(m_RouteHint);
                }

                // The hint is added only when it is not already attached, because the same view is
                // reused.
                if (m_StationHint.getParent() == null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_RootView.addView(m_StationHint, params);
                }
            } else if (marker != null && m_MapMarkers.get(marker.getId()) instanceof LorvaBexRouteState) {
                // new transport selected marker: подсветка иконки транспорта и отображение хинта
                final LorvaBexRouteState item = (LorvaBexRouteState) m_MapMarkers.get(marker.getId());

                if (m_Mode == MODE_WHEREI) {
                    marker.setIcon(_iconForTransportWithNumber(item, true));
                } else {
                    marker.setIcon(_iconForTransport(item, true));
                }

                // Stored so that refreshes keep drawing this vehicle as selected and so that a
                // notification can be registered for it.
                m_SelectedTransportId = item.TransportId;

                Log.d(TAG, String.format("Transport %d selected", m_SelectedTransportId));
                if (m_TransportHint == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    m_TransportHint = inflater.inflate(R.layout.map_transport_hint, null);
                }

                TextView txtModel = (TextView) m_TransportHint.findViewById(R.id.textViewModel);
                TextView txtNumber = (TextView) m_TransportHint.findViewById(R.id.textViewNumber);
                TextView txtSpeed = (TextView) m_TransportHint.findViewById(R.id.textViewSpeed);
                View imgLowFloor = m_TransportHint.findViewById(R.id.imageViewLowFloor);
                imgLowFloor.setVisibility(item.IsLowFloor ? View.VISIBLE : View.GONE);

                txtModel.setText(getString(R.string.text_model_s, item.TransportModel));
                // Speed is truncated to an int; for example, 37.9 shows as 37.
                txtSpeed.setText(getString(R.string.text_speed_d_kmh, (int) item.Speed));
                txtNumber.setText(item.TransportNumber);

                // The vehicle hint reuses the route header layout for the vehicle's route.
                _updateRouteHeader(m_TransportHint, LorvaBexDatabaseHelper.getRoute(m_Database, item.RouteId));

                if (m_RouteHint != null) {
                    m_RootView.removeView(m_RouteHint);
                }

                if (m_TransportHint.getParent() == null) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    m_RootView.addView(m_TransportHint, params);
                }
            } else {
                // new selected is null: скрытие хинтов, показ хинта маршрута
                m_RootView.removeView(m_TransportHint);
                m_RootView.removeView(m_StationHint);

                if (m_RouteHint != null && m_RouteHint.getParent() == null) {
                    m_RootView.addView(m_RouteHint);
                }

                if (m_LocationHint != null && m_LocationHint.getParent() == null) {
                    m_RootView.addView(m_LocationHint);
                }
            }

            m_SelectedMarker = marker;
        }

        return true;
    }

    @Override
    public void onMapClick(LatLng point) {
        // A tap on empty map clears the selection.
        onMarkerClick(null);
    }

    @Override
    public void onForwardGeocodeComplete(List<Address> addresses) {
    }

    @Override
    public void onChangeCameraPosition(final LatLng position) {
        // In where-I mode, each camera change that moved or zoomed cancels a pending stop reload
        // that has not started and schedules a new one 250 ms later, so a drag produces one reload
        // after it settles. cancel(false) does not interrupt a reload that is already running.
        if (getIntent().getCategories() == null &&
                (m_LastZoom != mMap.getMapZoom() || position.latitude != m_LastPosition.latitude || position.longitude != m_LastPosition.longitude)) {
            if (m_StationReloadExecutor != null) {
                if (m_ReloadStationsTask != null && !m_ReloadStationsTask.isDone()) {
                    m_ReloadStationsTask.cancel(false);
                }

                m_ReloadStationsTask = m_StationReloadExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        MapActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                supportExecuteAsyncTask(new LorvaBexStationsLoader(), position);
                                Log.d(TAG, "Stations reloaded");
                            }
                        });
                    }
                }, 250, TimeUnit.MILLISECONDS);
            }
        }
        // In route mode a zoom change redraws the vehicle icons, since arrow visibility depends on
        // zoom.
        if (getIntent().hasCategory(CATEGORY_ROUTE) && m_LastZoom != mMap.getMapZoom()) {
            _refreshRouteTransportIcons();
        }

        // Updated after both checks so that they compare against the previous zoom.
        m_LastZoom = mMap.getMapZoom();

        Log.d(TAG, String.format("Position changed with zoom %f", mMap.getMapZoom()));
    }

    /**
     * Pending delayed stop reload, kept so the next camera change can cancel it.
     */
    private ScheduledFuture<?> m_ReloadStationsTask;

    /**
     * Requests vehicle positions; the reply comes back through onRequestSuccess or onRequestError.
     * Nothing is requested until stop markers exist, so timer ticks before the route or stops load
     * do nothing.
     */
    private void reloadData() {
		if (m_StationMarkers.size() == 0) {
			return;
		}

		// Route mode asks for the positions on this route and direction.
		if (m_Mode == MODE_ROUTE) {
			JSONObject data = new JSONObject();
			try {
				data.put("RouteId", m_RouteId);
				data.put("Direction", m_RouteDirection);
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}

            LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
            connector.setDelegate(this);
            connector.setMethod("getRoutesPosition");
            connector.execute(data);
        } else if (m_Mode == MODE_WHEREI && m_ShowTransport) {
            Location myLocation = m_LocationHelper.getLastLocation();
            if (myLocation == null) {
                Toast.makeText(this, R.string.toast_can_not_get_location, Toast.LENGTH_SHORT).show();
            } else {
                LatLng myLocationLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                if (m_MyLocationMarker != null) {
                    myLocationLatLng = m_MyLocationMarker.getLocation();
                }

                JSONObject data = new JSONObject();
                try {
                    data.put("Lat", myLocationLatLng.latitude);
                    data.put("Lon", myLocationLatLng.longitude);
                    data.put("Radius", DISTANCE_NEAR);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
                connector.setDelegate(this);
                connector.setMethod("getRoutesInRadius");
                connector.execute(data);
            }
        }
	}

	@Override
	public void onRequestStarted(AsyncTask<?, ?, ?> task) {
		// The indicator is hidden again when the parse task finishes.
		processIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
		// A success resets the failure streak, and parsing moves off the UI thread.
		m_ErrorsCount = 0;

        LorvaBexRoutesStatesParseTask parseTask = new LorvaBexRoutesStatesParseTask();
        supportExecuteAsyncTask(parseTask, result);
	}

	@Override
	public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
		// After the third consecutive failure, vehicles are cleared and the server is rotated. The
		// count is not reset here, so each further failure repeats this until a success.
		m_ErrorsCount++;

		if (m_ErrorsCount >= 3) {
			_clearTransport();
			Toast.makeText(this, R.string.toast_no_connection, Toast.LENGTH_SHORT).show();
			LorvaBexSettingsHelper.getInstance(this).rotateServer(this);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);

		LocationRequest locationRequest;
		// Where-I updates every 5 s once moved 10 m; the other modes request updates every 5 s.
		if (getIntent().getCategories() == null) {
			locationRequest = new LocationRequest()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setSmallestDisplacement(10)
					.setInterval(5000);
		} else {
			locationRequest = new LocationRequest()
					.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
					.setInterval(5000);
		}

		m_LocationHelper.startLocationUpdates(locationRequest, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		setMyLocationMarker(location);
	}

	@SuppressWarnings("UnusedParameters")
	public void actionSetTransportNotification(View view) {
		registerForGCM();

		AlertDialog askForCancel = new AlertDialog.Builder(getContext())
				.setTitle(R.string.text_notificate_on_transport_near)
				.setNegativeButton(R.string.text_no, null)
				.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Location location = m_LocationHelper.getLastLocation();

                        if (location == null) {
							showToast(R.string.toast_could_not_register_notification);
						} else {
							showProgressDialog(R.string.text_loading);
                            mSetTransportNotificationConnector = LorvaBexServerHelper.setTransportNotification(getContext(),
                                    String.valueOf(m_SelectedTransportId), location.getLatitude(), location.getLongitude(),
                                    onSetTransportNotification);
                        }
					}
				})
				.create();
		askForCancel.show();
	}

    /**
     * Loads the route and its stop points in the background from its own database handle, then
     * draws the stops for the current direction and the route hint on the UI thread.
     */
    private class LorvaBexRouteLoader extends AsyncTask<Void, Void, LorvaBexRoute> {
		protected void onPreExecute() {
			processIndicator.setVisibility(View.VISIBLE);
		}

		protected LorvaBexRoute doInBackground(Void... params) {
			SQLiteDatabase database = m_DatabaseHelper.getWritableDatabase();
			try {
				LorvaBexRoute route = LorvaBexDatabaseHelper.getRoute(database, m_RouteId);
				LorvaBexDatabaseHelper.getRoutePoints(database, route);

				return route;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(LorvaBexRoute route) {
			if (route == null) {
				return;
			}

			// Captured before clearing, so the camera is fitted to the route only on the first
			// load. A direction reversal redraws the stops without moving the camera.
			boolean notHadMarkers = m_StationMarkers.size() == 0;

			_clearStations();

            LorvaBexMapRegion region = mMap.emptyRegion();
			ArrayList<LorvaBexRoutePoint> routePoints;
			if (m_RouteDirection == 1) {
				routePoints = route.PointsForward;
			} else {
				routePoints = route.PointsBackward;
			}

			for (LorvaBexRoutePoint routePoint: routePoints) {
				_markerForPoint(routePoint.Point);
                region.addCoordinate(new LatLng(routePoint.Point.Lat, routePoint.Point.Lon));
			}

            if (notHadMarkers) {
                mMap.goToRegion(region, true);
            }

			// The hint is inflated once. The reverse button is hidden for single-direction routes.
			if (m_RouteHint == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				m_RouteHint = inflater.inflate(R.layout.map_route_hint, null);

				ImageView btnReverse = (ImageView) m_RouteHint.findViewById(R.id.imageViewReverse);
				btnReverse.setOnClickListener(m_CallbackReverse);
				btnReverse.setVisibility(route.IsSingleDirection ? View.GONE : View.VISIBLE);
			}

			_updateRouteHeader(m_RouteHint, route);
			_updateRouteRow(m_RouteHint, route, m_RouteDirection);

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

			if (m_RouteHint.getParent() == null) {
				m_RootView.addView(m_RouteHint, params);
			}

			// Requests vehicles right away now that stop markers exist, since reloadData returns
			// early without them.
			reloadData();
		}
	}

    /**
     * Turns the server's JSON array into route states. Each element needs Position, Transport and
     * Route objects with their required fields. The first failure ends the loop, and the states
     * parsed so far are returned.
     */
    private class LorvaBexRoutesStatesParseTask extends AsyncTask<String, Void, LorvaBexRouteState[]> {
        protected LorvaBexRouteState[] doInBackground(String... params) {
            ArrayList<LorvaBexRouteState> states = new ArrayList<>();
            try {
                JSONArray result = new JSONArray(params[0]);

                for (int i = 0; i < result.length(); i++) {
                    JSONObject routeState = result.getJSONObject(i);
                    JSONObject position = routeState.getJSONObject("Position");
                    double lat = position.getDouble("Latitude");
                    double lon = position.getDouble("Longitude");
                    double speed = position.getDouble("Speed");
                    double azimuth = position.getDouble("Azimuth");

                    JSONObject transport = routeState.getJSONObject("Transport");
                    String number = transport.getString("Number");
                    String model = transport.getString("Model");
                    long id = transport.getLong("Id");

                    JSONObject route = routeState.getJSONObject("Route");
                    int type = route.getInt("TransportTypeId");
                    JSONObject lastPoint = routeState.optJSONObject("LastPoint");
                    String timeString = routeState.optString("Period");
                    String baseTimeString = routeState.optString("base_date");
                    String lastStopTimeString = routeState.optString("LastPointTime");

                    LorvaBexRouteState state = new LorvaBexRouteState();

                    // A failed time parse is logged and leaves the later times at their defaults;
                    // the rest of the state is still filled.
                    try {
                        state.time = LorvaBexServerConnector.parseDateTime(timeString);
                        state.baseTime = LorvaBexServerConnector.parseDateTime(baseTimeString);
                        state.lastStopTime = LorvaBexServerConnector.parseDateTime(lastStopTimeString);
                        // Offset in seconds between the device clock and the server's base_date;
                        // simulationStep subtracts it to compare times on the server's clock.
                        state.timeDiff = (System.currentTimeMillis() / 1000) - state.baseTime;
                    } catch (Exception e) {
                        Mint.logException(e);
                        e.printStackTrace();
                    }

                    state.RouteId = route.getLong("Id");
                    state.RouteNumber = route.getString("Number");
                    // Direction is 0 when absent, which makes simulationStep skip this vehicle.
                    state.RouteDirection = routeState.optInt("Direction", 0);
                    state.TransportType = type;
                    state.TransportId = id;
                    state.TransportNumber = number;
                    state.TransportModel = model;
                    state.Latitude = lat;
                    state.Longitude = lon;
                    state.Speed = speed;
                    state.Azimuth = azimuth;
                    state.OnStation = position.optBoolean("OnStation", false);

                    // lastStationId is set only when LastPoint is present, and its Id defaults to
                    // 0.
                    if (lastPoint != null) {
                        state.lastStationId = lastPoint.optLong("Id", 0L);
                    }

                    state.IsLowFloor = transport.getBoolean("LowFloor");
                    state.isSimulated = routeState.optBoolean("is_simulated", false);
                    // Minutes to the next stop, or 0 when absent.
                    state.timeToNext = routeState.optDouble("time_to_next", 0);

                    states.add(state);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return states.toArray(new LorvaBexRouteState[]{});
        }

        /**
         * Diffs the new states against the vehicle markers: unknown TransportIds get a new marker,
         * known ones move when the report time changed, and markers missing from the result are
         * removed. Example: markers for 5 and 7 with a result for 7 and 9 create 9, update 7 and
         * remove 5. Nothing is changed after the activity has paused.
         */
        protected void onPostExecute(LorvaBexRouteState[] result) {
            if (m_Database != null) {
                HashSet<Long> withoutUpdate = new HashSet<>(m_TransportMarkers.keySet());
                for (LorvaBexRouteState state: result) {
                    LorvaBexMapMarker marker = m_TransportMarkers.get(state.TransportId);
                    if (marker == null) {
                        marker = mMap.markerForLocation(new LatLng(state.Latitude, state.Longitude), R.drawable.ic_map_bus)
                                .setGroundAnchor(0.5f, 0.5f);

                        // The state is skipped if the map returns no marker.
                        if (marker == null) {
                            continue;
                        }

                        if (m_Mode == MODE_WHEREI) {
                            marker.setIcon(_iconForTransportWithNumber(state, false));
                        } else {
                            marker.setIcon(_iconForTransport(state, false));
                        }

                        m_MapMarkers.put(marker.getId(), state);
                        m_TransportMarkers.put(state.TransportId, marker);
                    }

                    // For a marker created just above, this is the same state, so the time
                    // difference is 0 and the marker stays where it was created.
                    LorvaBexRouteState oldPosition = (LorvaBexRouteState) m_MapMarkers.get(marker.getId());
                    // An unchanged report keeps the old state object, including any azimuth the
                    // simulation wrote. The icon is not redrawn on an update.
                    if (oldPosition.time - state.time != 0) {
                        Log.d(TAG, String.format("%d - %d", oldPosition.time, state.time));

                        m_MapMarkers.put(marker.getId(), state);
                        marker.setLocation(new LatLng(state.Latitude, state.Longitude));
                    }

                    withoutUpdate.remove(state.TransportId);
                }

                // Удаление маркеров транспорта, не находящегося в эфире.
                Log.d(TAG, String.format("Removing %d markers", withoutUpdate.size()));
                for (Long id : withoutUpdate) {
                    LorvaBexMapMarker marker = m_TransportMarkers.get(id);
                    m_TransportMarkers.remove(id);

                    m_MapMarkers.remove(marker.getId());
                    mMap.removeMarker(marker);
                }

                ((FrameLayout.LayoutParams) processIndicator.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
                processIndicator.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "m_Database is null");
            }
        }
    }

    /**
     * Finds stop groups near a point for where-I mode, using a radius that shrinks as the map
     * zooms in, and diffs their stops against the shown stop markers.
     */
    private class LorvaBexStationsLoader extends AsyncTask<LatLng, Void, LorvaBexStoppointsGroup[]> {
        private float m_Zoom;

        protected void onPreExecute() {
            // Zoom is read on the UI thread before the background step starts.
            m_Zoom = mMap.getMapZoom();
            processIndicator.setVisibility(View.VISIBLE);
        }

        protected LorvaBexStoppointsGroup[] doInBackground(LatLng... params) {
            try {
                if (params.length <= 0 || params[0] == null) {
                    return null;
                }

                // Radius = (DISTANCE_NEAR * density) ^ (14 / zoom), with zoom clamped to at least
                // 13.5, and groups within twice this many meters are kept. Example at density 2:
                // zoom 14 gives 1000 ^ 1 = 1000, so 2000 m; zoom 16 gives 1000 ^ 0.875 ≈ 422, so
                // about 843 m.
                double searchRadius = Math.pow(DISTANCE_NEAR * getResources().getDisplayMetrics().density, 14 / (m_Zoom < 13.5f ? 13.5f : m_Zoom));

                LorvaBexStoppointsGroup[] groups = LorvaBexDatabaseHelper.getStoppointsGroups(m_Database).clone();

                double latFrom = Math.toRadians(params[0].latitude);
                double lonFrom = Math.toRadians(params[0].longitude);

                ArrayList<LorvaBexStoppointsGroup> tmpPoints = new ArrayList<>();
                for (int i = 0; i < groups.length; i++){
                    // Great-circle distance in meters by the spherical law of cosines, with an
                    // Earth radius of 6371000.
                    double distance = 6371000 * Math.acos(Math.sin(latFrom) * Math.sin(Math.toRadians(groups[i].Lat)) + Math.cos(latFrom) * Math.cos(Math.toRadians(groups[i].Lat)) * Math.cos(Math.toRadians(groups[i].Lon) - lonFrom));
                    if (2 * searchRadius >= distance) {
                        // Points are loaded only for groups within range.
                        LorvaBexDatabaseHelper.getPointsForGroup(m_Database, groups[i]);
                        tmpPoints.add(groups[i]);
                    }
                }

                return tmpPoints.toArray(new LorvaBexStoppointsGroup[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing center or any exception yields null, which onPostExecute reports with the
            // can-not-get-location toast.
            return null;
        }

        protected void onPostExecute(LorvaBexStoppointsGroup[] result) {
            if (result == null) {
                Toast.makeText(MapActivity.this, R.string.toast_can_not_get_location, Toast.LENGTH_SHORT).show();
            } else {
                // Same diff as for vehicles, keyed by stop point id: ids not yet shown get
                // markers, shown ones are kept, and those no longer in range are removed.
                boolean isFirstTime = m_StationMarkers.size() == 0;

                HashSet<Long> withoutUpdate = new HashSet<>(m_StationMarkers.keySet());

                int old = withoutUpdate.size();
                int added = 0;
                for (LorvaBexStoppointsGroup group: result) {
                    LorvaBexStoppoint[] points = group.getPoints(m_Database);

                    for (LorvaBexStoppoint point : points) {
                        if (withoutUpdate.contains(point.Id)) {
                            withoutUpdate.remove(point.Id);
                        } else {
                            _markerForPoint(point);
                            added++;
                        }
                    }
                }

                for (Long id: withoutUpdate) {
                    LorvaBexMapMarker marker = m_StationMarkers.get(id);
                    m_MapMarkers.remove(marker.getId());
                    m_StationMarkers.remove(id);

                    mMap.removeMarker(marker);
                }

                Log.d(TAG, String.format("Old markers: %d. New markers: %d. Removed markers: %d.", old, added, withoutUpdate.size()));

                ((FrameLayout.LayoutParams) processIndicator.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
                processIndicator.setVisibility(View.GONE);

                // After the first load, a zoom below 12.5 tells the user that not all stops are
                // loaded.
                if (!isFirstTime) {
                    if (m_Zoom < 12.5f) {
                        Toast.makeText(MapActivity.this, R.string.text_not_all_stations_loaded_zoom_in, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }
}
