/*
 * Lets the user choose a start and an end point on the map (by tapping, by address search or from
 * the first location fix), then searches the local route database for trips made of walking legs
 * and at most one transit ride. FindWayTask builds and filters candidate ways off the UI thread;
 * its onPostExecute stores them in wayResults and shows the one at wayIndex through showWay.
 * showWay fills the bottom overlay, draws the ride's stops and asks the server for live vehicle
 * positions. A travel-time request then updates ride times, re-sorts the ways and shows one again.
 * While a way is shown and editMode is false, a timer keeps polling vehicle positions; entering
 * edit mode drops the results and their markers, and flings on the bottom overlay page between
 * ways or resize it.
 */
package ru.lorvabex.citybus.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRoutePoint;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteState;
import ru.lorvabex.citybus.lib.data.findway.LorvaBexOnBusItem;
import ru.lorvabex.citybus.lib.data.findway.LorvaBexOnFootItem;
import ru.lorvabex.citybus.lib.data.findway.LorvaBexWay;
import ru.lorvabex.citybus.lib.data.findway.LorvaBexWayItem;
import ru.lorvabex.citybus.lib.helpers.LorvaBexAddressSearchHelper;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.mapkit.LorvaBexGeoHelper;
import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.lorvabex.mapkit.LorvaBexMapRegion;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class FindWayMapActivity extends LorvaBexMapActivity implements LorvaBexRequestCallback, LorvaBexAddressSearchHelper.AddressSearchDelegate {

    /**
     * True while points are being chosen and false once a search has run. It decides whether map
     * taps open the direction dialog, whether the search menu item is visible and whether
     * reloadData polls vehicles.
     */
    private boolean editMode;
    private View viewTopOverlay;
    private View viewWayOverlay;
    private GestureDetectorCompat gestureDetector;
    private TextView textViewWayTime;
    private TextView textViewWayDescription;
    private LinearLayout layoutWayScheme;
    private TextView textViewFrom;
    private TextView textViewTo;
    private View buttonReverse;
    /**
     * Maps a marker id to the object behind that marker; here each vehicle marker's id maps to its
     * LorvaBexRouteState, and _clearTransport removes the entries together with the markers.
     */
    private HashMap<String, Object> m_MapMarkers;
    /**
     * Vehicle markers now on the map, kept so that each redraw can remove exactly these before
     * adding the new ones.
     */
    private ArrayList<LorvaBexMapMarker> m_TransportMarkers;
    /**
     * Fired on the executor's worker thread, so it posts reloadData to the UI thread, which
     * touches views and starts network requests.
     */
    private Runnable m_RefreshTask;
    /**
     * Created in onResume and shut down and nulled in onPause, so polling only runs while the
     * activity is in the foreground.
     */
    private ScheduledThreadPoolExecutor m_RefreshExecutor;
    /**
     * Number of vehicle-position requests that failed in a row; a success resets it to 0.
     */
    private int m_ErrorsCount = 0;
    /**
     * Point most recently tapped, found by search or taken from a tapped marker; the direction
     * dialog assigns this point to the chosen role.
     */
    private LatLng lastLocation;
    /**
     * Null while editing and no search has finished, an empty array when a search found nothing,
     * otherwise the candidate ways in display order.
     */
    private LorvaBexWay[] wayResults;
    /**
     * Index into wayResults of the way on screen; the fling handler and FindWayTask.onPostExecute
     * keep it inside the array's bounds.
     */
    private int wayIndex;

    private LorvaBexMapMarker markerFrom;
    private LorvaBexMapMarker markerTo;
    /**
     * Temporary marker at lastLocation that is visible only while the direction dialog is open.
     */
    private LorvaBexMapMarker markerUnknown;

    private LorvaBexAddressSearchHelper searchHelper;

    /**
     * These values are both the reverse-geocoding tag and the item index in
     * R.array.direction_select, because the dialog passes its clicked index straight to
     * showDirectionMarker; the first array item must therefore mean start and the second end.
     */
    private static final int TAG_FROM = 0;
    private static final int TAG_TO = 1;

    /**
     * Bundle keys under which the two point locations, the mode and the way index survive
     * recreation; the ways themselves are searched again instead of saved.
     */
    private static final String EXTRA_FROM_LOCATION = "EXTRA_FROM_LOCATION";
    private static final String EXTRA_TO_LOCATION = "EXTRA_TO_LOCATION";
    private static final String EXTRA_EDIT_MODE = "EXTRA_EDIT_MODE";
    private static final String EXTRA_WAY_INDEX = "EXTRA_WAY_INDEX";

    private MenuItem menuItemSearch;

    private LorvaBexTravelAdapter travelAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity starts in point-picking mode with no results.
        editMode = true;
        m_MapMarkers = new HashMap<String, Object>();
        m_TransportMarkers = new ArrayList<LorvaBexMapMarker>();
        m_RefreshTask = new Runnable() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadData();
                    }
                });
            }
        };

        // The activity is the search delegate, so address results arrive in searchAddressComplete
        // and a chosen place's coordinates arrive in searchLocationProvided.
        searchHelper = new LorvaBexAddressSearchHelper(getContext(), this, null);
        travelAdapter = new LorvaBexTravelAdapter();

        gestureDetector = new GestureDetectorCompat(this, new GestureListener());

        viewTopOverlay = getLayoutInflater().inflate(R.layout.map_findway_hint, null);
        viewWayOverlay = getLayoutInflater().inflate(R.layout.map_way_hint, null);

        ListView listView = (ListView) viewWayOverlay.findViewById(R.id.listViewTravel);
        listView.setAdapter(travelAdapter);

        // The way overlay stays hidden until showWay has a way to display.
        viewWayOverlay.setVisibility(View.GONE);

        rootView.addView(viewTopOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // The bottom overlay starts at the collapsed height getPX(65), which is also the height
        // the downward fling animation returns to.
        rootView.addView(viewWayOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getPX(65), Gravity.BOTTOM));

        textViewWayTime = (TextView) viewWayOverlay.findViewById(R.id.textViewTitle);
        textViewWayDescription = (TextView) viewWayOverlay.findViewById(R.id.textViewSubtitle);
        layoutWayScheme = (LinearLayout) viewWayOverlay.findViewById(R.id.linearLayoutWayScheme);
        // Events go to the gesture detector first so that flings page or resize the overlay;
        // anything it does not consume goes to the view's own handling.
        viewWayOverlay.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector.onTouchEvent(event))
                    return true;
                return v.onTouchEvent(event);
            }
        });

        textViewFrom = (TextView) viewTopOverlay.findViewById(R.id.textViewStartPointName);
        textViewTo = (TextView) viewTopOverlay.findViewById(R.id.textViewEndPointName);

        buttonReverse = viewTopOverlay.findViewById(R.id.imageViewReverse);
        buttonReverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reversePoints();
            }
        });

        // The overlay has not been laid out yet inside onCreate, so getHeight() is still 0 here;
        // setEditMode and showWay set the padding again once real heights exist.
        mMap.setMapPadding(0, viewTopOverlay.getHeight(), 0, 0);

        Log.d("FindWayMapActivity", getIntent().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.find_way_map, menu);

        MenuItem menuSearchItem = menu.findItem(R.id.action_search);
        menuItemSearch = menuSearchItem;
        // The search field is shown expanded rather than as an icon whenever the action view is
        // open.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearchItem);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                // The keyboard is hidden and the progress indicator shown before the search; the
                // helper searches within the city name from settings and reports back through
                // searchAddressComplete.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                processIndicator.setVisibility(View.VISIBLE);
                searchHelper.search(LorvaBexSettingsHelper.getInstance(FindWayMapActivity.this).getCityName(), query);
                return true;
            }

            // Returning true for every keystroke means typing triggers no search; only submitting
            // does.
            @Override public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Done" starts a search and is offered until results exist; "Edit" replaces it
        // afterwards. Callers that change wayResults or editMode invalidate the menu so that this
        // method runs again.
        if (wayResults == null) {
            menu.findItem(R.id.action_done).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(false);
        } else  {
            menu.findItem(R.id.action_done).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(true);
        }
        // The address search only makes sense while points can still be changed.
        menu.findItem(R.id.action_search).setVisible(editMode);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // "Done" runs findWays, which checks that both points exist; "Edit" returns to edit mode,
        // which also discards the current ways.
        if (item.getItemId() == R.id.action_done) {
            findWays();
        }
        else if (item.getItemId() == R.id.action_edit) {
            setEditMode(true);
            supportInvalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Markers that were never placed are left out of the bundle, and onRestoreInstanceState
        // recreates only those that are present.
        if (markerFrom != null)
            outState.putParcelable(EXTRA_FROM_LOCATION, markerFrom.getLocation());
        if (markerTo != null)
            outState.putParcelable(EXTRA_TO_LOCATION, markerTo.getLocation());
        outState.putBoolean(EXTRA_EDIT_MODE, editMode);
        outState.putInt(EXTRA_WAY_INDEX, wayIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // showDirectionMarker recreates each marker, refills its label with coordinates and starts
        // reverse geocoding for it again.
        if (savedInstanceState.containsKey(EXTRA_FROM_LOCATION)) {
            showDirectionMarker(TAG_FROM, (LatLng)savedInstanceState.getParcelable(EXTRA_FROM_LOCATION));
        }
        if (savedInstanceState.containsKey(EXTRA_TO_LOCATION)) {
            showDirectionMarker(TAG_TO, (LatLng)savedInstanceState.getParcelable(EXTRA_TO_LOCATION));
        }
        editMode = savedInstanceState.getBoolean(EXTRA_EDIT_MODE, false);
        // getInt returns 0 when the key is absent, so a missing index falls back to the first way.
        wayIndex = savedInstanceState.getInt(EXTRA_WAY_INDEX);

        // the search needs both points, and runs again only when ways were shown: in edit mode
        // the restored points stay for the user to change
        if (markerFrom != null && markerTo != null && !editMode)
            supportExecuteAsyncTask(new FindWayTask(), wayIndex);

        // The superclass restore runs after the points and mode have been restored here.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh executor is needed on every resume because onPause shut the previous one down.
        // The first run is immediate; later runs follow after a delay read from preferences in
        // seconds (15 by default), measured from the end of each run.
        m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);
        m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0,
                m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), TimeUnit.SECONDS);
    }

    @Override
    protected void onPause() {
        if (m_RefreshExecutor != null) {
            // After shutdown the periodic task is not scheduled again; a reloadData that was
            // already posted to the UI thread may still run once.
            m_RefreshExecutor.shutdown();
            m_RefreshExecutor = null;
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The search helper is connected for exactly the started period and disconnected in
        // onStop.
        searchHelper.connect();
    }

    @Override
    protected void onStop() {
        searchHelper.disconnect();
        super.onStop();
    }

    /**
     * Creates the marker for the given role on first use and moves it afterwards. The label first
     * shows the raw coordinates, e.g. "56.010000, 92.850000" for latitude 56.01 and longitude
     * 92.85 (the format follows the default locale), until the reverse-geocode answer for the same
     * tag replaces it with an address. Any type other than TAG_FROM or TAG_TO changes nothing.
     */
    private void showDirectionMarker(int type, LatLng location) {
        LorvaBexMapMarker marker = null;
        if (type == TAG_FROM) {
            if (markerFrom == null)
                markerFrom = mMap.markerForLocation(location, R.drawable.map_from);

            marker = markerFrom;
            textViewFrom.setText(String.format("%f, %f", location.latitude, location.longitude));
        }
        else if (type == TAG_TO) {
            if (markerTo == null)
                markerTo = mMap.markerForLocation(location, R.drawable.map_to);

            marker = markerTo;
            textViewTo.setText(String.format("%f, %f", location.latitude, location.longitude));
        }

        if (marker != null) {
            // The anchor is horizontally centred and close to the bottom edge, so the pin's tip
            // sits on the location rather than its centre.
            marker.setGroundAnchor(0.5f, 0.95f);
            marker.setLocation(location);

            // The role is passed as the tag so that reverseGeocodeComplete knows which label to
            // update.
            mMap.loadAddress(location, type);
        }
    }

    private void showDirectionSelect() {
        // The search action view is collapsed so that it does not stay open over the map while a
        // point is being assigned.
        if (menuItemSearch != null)
            MenuItemCompat.collapseActionView(menuItemSearch);

        // Outside edit mode the method does nothing, so taps on the map cannot change points while
        // ways are shown.
        if (editMode) {
            if (markerUnknown == null) {
                // The temporary marker is centred on the point, unlike the pin-shaped start and
                // end markers.
                markerUnknown = mMap.markerForLocation(lastLocation, R.drawable.map_unknown);
                markerUnknown.setGroundAnchor(0.5f, 0.5f);
            }
            else
                markerUnknown.setLocation(lastLocation);
            // The map is centred on the point at the current zoom.
            mMap.goToPoint(lastLocation, mMap.getMapZoom());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog item index becomes the role. markerUnknown is nulled here before the
            // dialog dismisses itself, so the dismiss listener then finds nothing to remove.
            builder.setItems(R.array.direction_select, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mMap.removeMarker(markerUnknown);
                    markerUnknown = null;
                    showDirectionMarker(which, lastLocation);
                }
            });

            final AlertDialog dialog = builder.create();
            // Dismissing without a choice (back key or outside touch) still removes the temporary
            // marker.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    if (markerUnknown != null) {
                        mMap.removeMarker(markerUnknown);
                        markerUnknown = null;
                    }
                }
            });

            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();

            // The dialog is placed at the bottom without dimming, so the map and the marker being
            // assigned stay visible above it.
            wlp.gravity = Gravity.BOTTOM;
            wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlp);

            dialog.show();
        }
    }

    private void reversePoints() {
        // Edit mode is entered first because any shown ways belong to the old direction and must
        // be dropped.
        setEditMode(true);

        // With both points present they are swapped; markerFrom's location is saved first because
        // the next call moves markerFrom onto markerTo's location. With neither present the method
        // only switches to edit mode.
        if (markerFrom != null && markerTo != null) {
            LatLng coordinates = markerFrom.getLocation();
            showDirectionMarker(TAG_FROM, markerTo.getLocation());
            showDirectionMarker(TAG_TO, coordinates);
        }
        else if (markerFrom == null && markerTo != null) {
            showDirectionMarker(TAG_FROM, markerTo.getLocation());
            textViewTo.setText(R.string.text_not_selected);

            mMap.removeMarker(markerTo);
            markerTo = null;
        }
        else if (markerFrom != null && markerTo == null) {
            showDirectionMarker(TAG_TO, markerFrom.getLocation());
            textViewFrom.setText(R.string.text_not_selected);

            mMap.removeMarker(markerFrom);
            markerFrom = null;
        }
    }

    /**
     * Entering edit mode removes vehicle and station markers, hides the way overlay, resets the
     * bottom map padding and drops wayResults. Leaving it only clears the flag, and callers then
     * display ways. The menu is refreshed in both cases.
     */
    private void setEditMode(boolean edit) {
        editMode = edit;
        if (editMode) {
            _clearTransport();
            _clearStations();

            viewWayOverlay.setVisibility(View.GONE);
            mMap.setMapPadding(0, viewTopOverlay.getHeight(), 0, 0);
            wayResults = null;
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * Both points must exist; the search task gets no index argument here, so it starts with the
     * first way.
     */
    private void findWays() {
        if (markerFrom == null)
            Toast.makeText(this, R.string.text_start_point_not_selected, Toast.LENGTH_SHORT).show();
        else if (markerTo == null)
            Toast.makeText(this, R.string.text_end_point_not_selected, Toast.LENGTH_SHORT).show();
        else
            supportExecuteAsyncTask(new FindWayTask());
    }

    /**
     * Shows one way: the summary line, the leg scheme, the stop list and the ride's stops on the
     * map, then requests vehicle positions for it.
     */
    private void showWay(LorvaBexWay way) {
        _clearTransport();
        // Calling the marker handler with null skips both of its local cases and goes straight to
        // the superclass.
        onMarkerClick(null);
        // The stop list fills in asynchronously; setTravel returns before its rows exist.
        travelAdapter.setTravel(way);
        viewWayOverlay.setVisibility(View.VISIBLE);
        // The int cast truncates the total time, so 12.9 minutes is shown as 12.
        textViewWayTime.setText(getString(R.string.text_some_min, (int)way.timeMinutes));

        // A non-zero ride distance means the way includes a ride. The description names the first
        // boarding stop and the last alighting stop over all ride items; ways built by FindWayTask
        // have at most one.
        if (way.busDistance != 0) {
            String start = null;
            String end = null;

            for (LorvaBexWayItem item : way.items) {
                if (item.itemType == LorvaBexWayItem.WayItemType.OnBusItem) {
                    if (start == null)
                        start = ((LorvaBexOnBusItem) item).startStation;
                    end = ((LorvaBexOnBusItem) item).endStation;
                }
            }
            textViewWayDescription.setText(getString(R.string.text_from_station_to_station, start, end));
        }
        else {
            // For a walking-only way, station markers left from a previously shown way are
            // removed.
            _clearStations();
            textViewWayDescription.setText(R.string.text_onfoot);
        }

        // The scheme is rebuilt from scratch: one walking icon per walking leg, and arrow, route
        // button, arrow for each ride.
        layoutWayScheme.removeAllViews();

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.setMargins(getPX(2), getPX(1), getPX(2), getPX(1));
        itemParams.gravity = Gravity.CENTER_VERTICAL;

        for (LorvaBexWayItem item : way.items) {
            if (item.itemType == LorvaBexWayItem.WayItemType.OnFootItem) {
                ImageView img = new ImageView(this);
                img.setImageResource(R.drawable.ic_distance);
                layoutWayScheme.addView(img, itemParams);
            }
            else if (item.itemType == LorvaBexWayItem.WayItemType.OnBusItem) {
                // For each ride a background load draws that ride's stops and fits the map around
                // them and both endpoints.
                supportExecuteAsyncTask(new LorvaBexRouteLoader(), (LorvaBexOnBusItem)item);

                ImageView arrow1 = new ImageView(this);
                ImageView arrow2 = new ImageView(this);

                arrow1.setImageResource(R.drawable.ic_direction);
                arrow2.setImageResource(R.drawable.ic_direction);

                LorvaBexRouteButton route = new LorvaBexRouteButton(this);
                // The route button's data is read from m_Database on the UI thread while the
                // scheme is built.
                route.setRoute(LorvaBexDatabaseHelper.getRoute(m_Database, ((LorvaBexOnBusItem)item).routeId));
                route.setTag(item);
                route.setClickable(true);
                route.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The clicked view's tag holds the ride, which opens the route screen with
                        // a positive routeDirection mapped to true, the route id and the boarding
                        // stop id.
                        LorvaBexOnBusItem item = (LorvaBexOnBusItem) v.getTag();

                        Intent intent = new Intent(FindWayMapActivity.this, RouteItemActivity.class);
                        intent.putExtra("Direction", (item.routeDirection > 0));
                        intent.putExtra("RouteId", item.routeId);
                        intent.putExtra("ru.lorvabex.krasbus.EXTRA_POINT_ID", item.startStationId);
                        startActivityWithAnimation(intent);
                    }
                });

                layoutWayScheme.addView(arrow1, itemParams);

                LinearLayout.LayoutParams routeLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                routeLayout.setMargins(getPX(2), getPX(1), getPX(2), getPX(1));
                routeLayout.gravity = Gravity.CENTER_VERTICAL;

                layoutWayScheme.addView(route, routeLayout);
                layoutWayScheme.addView(arrow2, itemParams);
            }
        }

        // Both paging arrows are hidden first, then shown only when a neighbouring way exists;
        // with 3 ways at index 0 only the next arrow appears.
        viewWayOverlay.findViewById(R.id.imageViewPrev).setVisibility(View.GONE);
        viewWayOverlay.findViewById(R.id.imageViewNext).setVisibility(View.GONE);

        if (wayIndex < wayResults.length-1) {
            viewWayOverlay.findViewById(R.id.imageViewNext).setVisibility(View.VISIBLE);
        }
        if (wayIndex > 0) {
            viewWayOverlay.findViewById(R.id.imageViewPrev).setVisibility(View.VISIBLE);
        }

        // The overlay is measured and laid out here, before the bottom map padding is read from
        // its getHeight().
        viewWayOverlay.measure(viewWayOverlay.getLayoutParams().width, viewWayOverlay.getLayoutParams().height);
        viewWayOverlay.layout(0, 0, viewWayOverlay.getLayoutParams().width, viewWayOverlay.getLayoutParams().height);
        viewWayOverlay.invalidate();

        mMap.setMapPadding(0, viewTopOverlay.getHeight(), 0, viewWayOverlay.getHeight());

        // Vehicle positions for the newly shown way are requested right away instead of waiting
        // for the next timer run.
        reloadData();
    }

    @Override
    public void onMapClick(LatLng location) {
        super.onMapClick(location);
        // The tapped point becomes the candidate for the direction dialog, which opens only in
        // edit mode.
        lastLocation = location;
        showDirectionSelect();
    }

    @Override
    public boolean onMarkerClick(LorvaBexMapMarker marker) {
        // Taps on the temporary marker or on the user's own location marker reopen the direction
        // dialog for that marker's point; every other marker goes to the superclass.
        if (marker != null) {
            if (marker == markerUnknown) {
                lastLocation = marker.getLocation();
                showDirectionSelect();
                return true;
            }
            else if (marker == m_MyLocationMarker) {
                lastLocation = marker.getLocation();
                showDirectionSelect();
                return true;
            }
        }
        return super.onMarkerClick(marker);
    }

    @Override
    public void reverseGeocodeComplete(Address address, int tag) {
        super.reverseGeocodeComplete(address, tag);

        // No address found (null): the point keeps its coordinates.
        if (address == null) return;
        if (tag == TAG_FROM) {
            // Only the first address line replaces the coordinate text in the label.
            textViewFrom.setText(address.getAddressLine(0));
        } else if (tag == TAG_TO) {
            textViewTo.setText(address.getAddressLine(0));
        }
    }

    @Override
    protected void myLocationUpdated(LatLng location, boolean firstTime) {
        super.myLocationUpdated(location, firstTime);
        // On the first location fix the start point defaults to the user's position, unless a
        // start point already exists, for example one restored from saved state.
        if (firstTime && markerFrom == null)
            showDirectionMarker(TAG_FROM, location);
    }

    @Override
    public void onForwardGeocodeComplete(List<Address> results) {
    }

    /**
     * Each marker's entry in m_MapMarkers is removed along with it, so that map holds no states
     * for markers that are gone.
     */
    private void _clearTransport() {
        for (LorvaBexMapMarker marker : m_TransportMarkers) {
            m_MapMarkers.remove(marker.getId());
            mMap.removeMarker(marker);
        }
        m_TransportMarkers.clear();
    }

    /**
     * Composes a square vehicle icon. The side is the icon height plus twice (arrow height + 2),
     * leaving a margin for the direction arrow on every side; with a 40 px icon and a 10 px arrow
     * the side is 40 + 12 * 2 = 64 and the icon is drawn at (12, 12).
     */
    private Bitmap _iconForTransport(LorvaBexRouteState state, boolean selected) {
        // Transport types not handled by the switch keep the bus icon.
        int iconResource = R.drawable.ic_map_bus;
        if (selected)
            iconResource = R.drawable.ic_map_bus_selected;

        switch (state.TransportType) {
            case LorvaBexRoute.ROUTE_TYPE_BUS: {
                iconResource = R.drawable.ic_map_bus;
                if (selected)
                    iconResource = R.drawable.ic_map_bus_selected;
                break;
            }
            case LorvaBexRoute.ROUTE_TYPE_TROLL: {
                iconResource = R.drawable.ic_map_troll;
                if (selected)
                    iconResource = R.drawable.ic_map_troll_selected;
                break;
            }
            case LorvaBexRoute.ROUTE_TYPE_TRAM: {
                iconResource = R.drawable.ic_map_tram;
                if (selected)
                    iconResource = R.drawable.ic_map_tram_selected;
                break;
            }
            case LorvaBexRoute.ROUTE_TYPE_TRAIN: {
                iconResource = R.drawable.ic_map_train;
                if (selected)
                    iconResource = R.drawable.ic_map_train_selected;
                break;
            }
        }

        Bitmap sourceIcon = ((BitmapDrawable)getResources().getDrawable(iconResource)).getBitmap();
        Bitmap sourceArrow = ((BitmapDrawable)getResources().getDrawable(R.drawable.ic_map_direction)).getBitmap();
        Bitmap lowFloor = ((BitmapDrawable)getResources().getDrawable(R.drawable.map_lowfloor)).getBitmap();

        int size = sourceIcon.getHeight() + (sourceArrow.getHeight() + 2) * 2;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        canvas.drawBitmap(sourceIcon, sourceArrow.getHeight() + 2, sourceArrow.getHeight() + 2, paint);
        // The low-floor badge is centred on the icon's top-right corner: x = arrow height + 2 +
        // icon width - badge width / 2, y = arrow height + 2 - badge height / 2.
        if (state.IsLowFloor)
            canvas.drawBitmap(lowFloor, sourceArrow.getHeight() + sourceIcon.getWidth() - lowFloor.getWidth()/2 + 2, sourceArrow.getHeight() - lowFloor.getHeight()/2 + 2, paint);

        // The arrow is drawn only for vehicles with Speed above 2.5 and at map zoom above 13. The
        // canvas is rotated about its centre by Azimuth degrees clockwise, and the arrow is drawn
        // at the top centre, so an azimuth of 90 puts it on the right edge.
        if (state.Speed > 2.5 && mMap.getMapZoom() > 13) {
            canvas.translate(size / 2f, size / 2f);
            canvas.rotate((float) state.Azimuth);
            canvas.translate(-size / 2f, -size / 2f);

            canvas.drawBitmap(sourceArrow, (size - sourceArrow.getWidth()) / 2, 0, paint);
        }

        return result;
    }

    /**
     * Polling stops here while editing or when there is no way to track.
     */
    private void reloadData() {
        if (editMode || wayResults == null || wayResults.length == 0)
            return;

        LorvaBexWay currentWay = wayResults[wayIndex];

        // The loop keeps the last ride of the way; ways built here contain at most one.
        LorvaBexOnBusItem currentItem = null;
        for (LorvaBexWayItem item : currentWay.items) {
            if (item instanceof LorvaBexOnBusItem)
                currentItem = (LorvaBexOnBusItem)item;
        }
        if (currentItem != null) {
            // The request body is {"RouteId": id, "Direction": direction}; because the activity is
            // the delegate, the answer arrives in onRequestSuccess or onRequestError.
            JSONObject jsonRoutes = new JSONObject();
            try {
                jsonRoutes.put("RouteId", currentItem.routeId);
                jsonRoutes.put("Direction", currentItem.routeDirection);
            } catch (JSONException e) {
                e.printStackTrace();
                // If building the request JSON fails, no request is sent for this run.
                return;
            }

            LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
            connector.setDelegate(this);
            connector.setMethod("getRoutesPosition");
            connector.execute(jsonRoutes);
        }
    }

    @Override
    public void onRequestStarted(AsyncTask<?, ?, ?> connector) {
        // The indicator shown here is hidden again once the parsed positions have been drawn.
        processIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestSuccess(AsyncTask<?, ?, ?> connector, String responseString) {
        // Parsing runs off the UI thread, and only its result touches the map.
        m_ErrorsCount = 0;
        LorvaBexRoutesStatesParseTask task = new LorvaBexRoutesStatesParseTask();
        supportExecuteAsyncTask(task, responseString);
    }

    @Override
    public void onRequestError(AsyncTask<?, ?, ?> connector, Exception e) {
        // After three failures in a row the vehicles are cleared, a toast is shown and the
        // settings helper switches server. The counter is not reset here, so every later failure
        // repeats this until a request succeeds.
        m_ErrorsCount++;
        if (m_ErrorsCount >= 3) {
            _clearTransport();
            Toast.makeText(this, R.string.toast_no_connection, Toast.LENGTH_SHORT).show();
            LorvaBexSettingsHelper.getInstance(this).rotateServer(this);
        }
    }

    @Override
    public void searchLocationProvided(LatLng coordinate) {
        // A found place is handled like a map tap: it becomes lastLocation and the direction
        // dialog opens.
        processIndicator.setVisibility(View.GONE);
        lastLocation = coordinate;
        showDirectionSelect();
    }

    @Override
    public void searchAddressComplete(final LorvaBexAddressSearchHelper.LorvaBexAddressHint result[]) {
        processIndicator.setVisibility(View.GONE);

        // No hits gives a toast, a single hit is resolved to coordinates directly, and several
        // hits are listed as "title (type)" for the user to pick; the coordinates come back in
        // searchLocationProvided.
        if (result.length == 0) {
            Toast.makeText(this, R.string.text_not_found, Toast.LENGTH_SHORT).show();
        } else if (result.length == 1) {
            processIndicator.setVisibility(View.VISIBLE);
            searchHelper.getLocation(result[0]);
        } else {
            String[] items = new String[result.length];
            for (int i = 0; i < result.length; i++) {
                items[i] = result[i].title + " (" + result[i].type + ")";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View titleView = getLayoutInflater().inflate(R.layout.dialog_places_title, null);
            builder.setCustomTitle(titleView);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    processIndicator.setVisibility(View.VISIBLE);
                    searchHelper.getLocation(result[i]);
                }
            });
            builder.create().show();
        }
    }

    /**
     * Horizontal flings page through the ways: a rightward fling shows the previous way and a
     * leftward one the next. At either end the step is undone, so with 3 ways at index 2 a
     * leftward fling makes the index 3, fails the bounds check and returns it to 2. Vertical
     * flings collapse or expand the overlay; a fling with equal speeds on both axes does nothing.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                if (velocityX > 0) {
                    Log.d("GestureListener", "Right");
                    wayIndex--;
                    if (wayIndex >= 0)
                        showWay(wayResults[wayIndex]);
                    else
                        wayIndex = 0;
                }
                else {
                    Log.d("GestureListener", "Left");
                    wayIndex++;
                    if (wayIndex < wayResults.length)
                        showWay(wayResults[wayIndex]);
                    else
                        wayIndex--;
                }
            }
            else if (Math.abs(velocityX) < Math.abs(velocityY)) {
                if (velocityY > 0) {
                    // The collapse shrinks linearly from the current height to the collapsed
                    // height. With height 500 and a collapsed height of 130 px, startHeight is
                    // 370, and at interpolatedTime 0.5 the height is 130 + 185 = 315; the last
                    // frame snaps exactly to the collapsed value.
                    final int startHeight = viewWayOverlay.getLayoutParams().height - getPX(65);
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            viewWayOverlay.getLayoutParams().height = interpolatedTime == 1 ? getPX(65) : (int) (getPX(65) + startHeight * (1 - interpolatedTime));
                            viewWayOverlay.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                            // The animation changes the view's layout height, so it reports that
                            // it changes bounds.
                            return true;
                        }
                    };

                    a.setDuration(750);
                    viewWayOverlay.startAnimation(a);
                }
                else {
                    // The expanded height fills the space between the top overlay's bottom edge
                    // and the root's bottom. The animation grows from the collapsed height, not
                    // from the current one.
                    final int targetHeight = rootView.getHeight() - viewTopOverlay.getBottom();
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            viewWayOverlay.getLayoutParams().height = interpolatedTime == 1 ? targetHeight : (int) ((targetHeight - getPX(65)) * interpolatedTime + getPX(65));
                            viewWayOverlay.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };

                    a.setDuration(750);
                    viewWayOverlay.startAnimation(a);
                }
            }
            return true;
        }
    }

    /**
     * Loads the route and its points from the database in the background, then marks the ride's
     * stops and zooms the map to them plus both endpoints. wayItem is saved in doInBackground so
     * that onPostExecute knows which ride it is drawing.
     */
    private class LorvaBexRouteLoader extends AsyncTask<LorvaBexOnBusItem, Void, LorvaBexRoute> {

        private LorvaBexOnBusItem wayItem;

        @Override
        protected void onPreExecute() {
            processIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected LorvaBexRoute doInBackground(LorvaBexOnBusItem... params) {
            wayItem = params[0];

            LorvaBexRoute route = null;
            SQLiteDatabase db = m_DatabaseHelper.getWritableDatabase();

            try {
                route = LorvaBexDatabaseHelper.getRoute(db, wayItem.routeId);
                LorvaBexDatabaseHelper.getRoutePoints(db, route);
            }
            catch (Exception e) {
                e.printStackTrace();
                route = null;
            }

            return route;
        }

        @Override
        protected void onPostExecute(LorvaBexRoute result) {
            if (result == null)
                return;

            // Earlier station markers are cleared, then only stops whose Order lies between the
            // boarding and the alighting Order, inclusive, are marked and added to the bounds.
            _clearStations();
            LorvaBexMapRegion bounds = mMap.emptyRegion();
            ArrayList<LorvaBexRoutePoint> points;
            if (wayItem.routeDirection == 1)
                points = result.PointsForward;
            else
                points = result.PointsBackward;

            for (LorvaBexRoutePoint point : points) {
                if (point.Order >= wayItem.routePointStartOrder && point.Order <= wayItem.routePointEndOrder) {
                    _markerForPoint(point);
                    bounds.addCoordinate(new LatLng(point.Point.Lat, point.Point.Lon));
                }
            }
            bounds.addCoordinate(markerFrom.getLocation());
            bounds.addCoordinate(markerTo.getLocation());

            processIndicator.setVisibility(View.GONE);
            // The map moves with animation to the region covering the marked stops and both
            // endpoints.
            mMap.goToRegion(bounds, true);
        }
    }

    /**
     * Parses the position response, a JSON array whose objects carry Position (Latitude,
     * Longitude, Speed, Azimuth), Transport (Number, Model, Id, LowFloor) and Route (Id,
     * TransportTypeId). The try wraps the whole loop, so an error in one element keeps the states
     * parsed before it and drops the rest.
     */
    private class LorvaBexRoutesStatesParseTask extends AsyncTask<String, Void, LorvaBexRouteState[]> {

        @Override
        protected LorvaBexRouteState[] doInBackground(String... strings) {
            ArrayList<LorvaBexRouteState> outRouteStates = new ArrayList<LorvaBexRouteState>();

            try {
                JSONArray routeStates = new JSONArray(strings[0]);
                for (int i = 0; i < routeStates.length(); i++) {
                    JSONObject jsonRouteState = routeStates.getJSONObject(i);
                    JSONObject jsonPosition = jsonRouteState.getJSONObject("Position");
                    double lat = jsonPosition.getDouble("Latitude");
                    double lon = jsonPosition.getDouble("Longitude");
                    double speed = jsonPosition.getDouble("Speed");
                    double azimuth = jsonPosition.getDouble("Azimuth");
                    JSONObject jsonTransport = jsonRouteState.getJSONObject("Transport");
                    String transportNumber = jsonTransport.getString("Number");
                    String transportModel = jsonTransport.getString("Model");
                    long transportId = jsonTransport.getLong("Id");
                    JSONObject jsonRoute = jsonRouteState.getJSONObject("Route");
                    int transportType = jsonRoute.getInt("TransportTypeId");

                    LorvaBexRouteState routeState = new LorvaBexRouteState();
                    routeState.RouteId = jsonRoute.getLong("Id");
                    routeState.TransportType = transportType;
                    routeState.TransportId = transportId;
                    routeState.TransportNumber = transportNumber;
                    routeState.TransportModel = transportModel;
                    routeState.Latitude = lat;
                    routeState.Longitude = lon;
                    routeState.Speed = speed;
                    routeState.Azimuth = azimuth;
                    routeState.IsLowFloor = jsonTransport.getBoolean("LowFloor");

                    outRouteStates.add(routeState);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return outRouteStates.toArray(new LorvaBexRouteState[]{});
        }

        @Override
        protected void onPostExecute(LorvaBexRouteState[] result) {
            if (m_Database == null)
                return;

            // Each response replaces every vehicle marker rather than moving existing ones.
            _clearTransport();

            int iconResource = R.drawable.ic_map_bus;
            for (LorvaBexRouteState state : result) {
                // The marker is created with the plain bus icon and immediately given the composed
                // icon for its type, low-floor badge and heading.
                LorvaBexMapMarker marker = mMap.markerForLocation(new LatLng(state.Latitude, state.Longitude), iconResource).setGroundAnchor(0.5f, 0.5f);
                marker.setIcon(_iconForTransport(state, false));
                m_MapMarkers.put(marker.getId(), state);
                m_TransportMarkers.add(marker);
            }
            ((FrameLayout.LayoutParams)processIndicator.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
            processIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies the overlay list with one row per walking leg ("on foot", N metres) and one row per
     * stop of each ride. setTravel builds the rows on a new thread and swaps them in on the UI
     * thread.
     */
    private class LorvaBexTravelAdapter extends BaseAdapter {

        /**
         * An immutable row of icon, title and text.
         */
        private final class TravelItem {
            public final int iconId;
            public final String title;
            public final String text;

            public TravelItem(int iconId, String title, String text) {
                this.iconId = iconId;
                this.title = title;
                this.text = text;
            }
        }

        private final LayoutInflater mInflater;

        /**
         * Null until the first setTravel finishes, which makes getCount return 0. If two setTravel
         * calls overlap, the thread that finishes last sets the rows.
         */
        private TravelItem[] mData;

        public LorvaBexTravelAdapter() {
            mInflater = getLayoutInflater();
        }

        public void setTravel(final LorvaBexWay way) {
            Thread queryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<TravelItem> travel = new ArrayList<TravelItem>();
                    // The database is read on the worker thread and closed in the finally block.
                    SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();

                    try {
                        for (LorvaBexWayItem item : way.items) {
                            if (item.itemType == LorvaBexWayItem.WayItemType.OnFootItem) {
                                // The walking distance is truncated to whole metres for the row
                                // text.
                                travel.add(new TravelItem(R.drawable.ic_distance, getString(R.string.text_onfoot), getString(R.string.text_some_meters, (int)item.distance)));
                            }
                            else if (item.itemType == LorvaBexWayItem.WayItemType.OnBusItem) {
                                LorvaBexOnBusItem wayItem = (LorvaBexOnBusItem)item;
                                LorvaBexRoute route = LorvaBexDatabaseHelper.getRoute(db, wayItem.routeId);
                                LorvaBexDatabaseHelper.getRoutePoints(db, route);

                                ArrayList<LorvaBexRoutePoint> points = route.PointsForward;
                                // Here only -1 selects the backward list and every other value
                                // reads forward, unlike LorvaBexRouteLoader, which treats everything
                                // but 1 as backward.
                                if  (wayItem.routeDirection == -1)
                                    points = route.PointsBackward;

                                int imageId;
                                // Stops with Order from start to end inclusive are listed, as on
                                // the map, so the boarding stop gets the first-point icon and the
                                // alighting stop the last-point icon.
                                for (LorvaBexRoutePoint point : points) {
                                    if (point.Order < wayItem.routePointStartOrder || point.Order > wayItem.routePointEndOrder)
                                        continue;
                                    imageId = R.drawable.ic_point_middle;
                                    if (point.Order == wayItem.routePointStartOrder)
                                        imageId = R.drawable.ic_point_first;
                                    else if (point.Order == wayItem.routePointEndOrder)
                                        imageId = R.drawable.ic_point_last;
                                    travel.add(new TravelItem(imageId, point.Point.Name, ""));
                                }
                            }
                        }
                    } finally {
                        db.close();
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The array is replaced only on the UI thread, so getCount and getView
                            // always see the same array.
                            mData = travel.toArray(new TravelItem[]{});
                            notifyDataSetChanged();
                        }
                    });
                }
            });
            queryThread.start();
        }

        @Override
        public int getCount() {
            return (mData == null ? 0 : mData.length);
        }

        @Override
        public Object getItem(int i) {
            return mData[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View rowView = convertView;
            // Recycled rows are reused; a new row is inflated only when none is offered.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.row_travel_item, viewGroup, false);
            }
            TravelItem item = mData[position];

            ImageView imgPoint = (ImageView) rowView.findViewById(R.id.imageViewPoint);
            TextView txtPointName = (TextView) rowView.findViewById(R.id.textViewPointName);
            TextView txtDescription = (TextView) rowView.findViewById(R.id.textViewDescription);

            imgPoint.setImageResource(item.iconId);
            txtPointName.setText(item.title);
            txtDescription.setText(item.text);

            return rowView;
        }
    }

    /**
     * For every way with a ride, builds {"start_point_id", "finish_point_id", "route_id",
     * "direction"} from its first ride; walking-only ways are skipped. Any exception is swallowed
     * and the entries built so far are returned.
     */
    private class LorvaBexTravelTimeLoader extends AsyncTask<LorvaBexWay[], Void, JSONArray> {

        @Override
        protected JSONArray doInBackground(LorvaBexWay[]... lorvaBexWays) {
            JSONArray result = new JSONArray();
            try {
                for (LorvaBexWay way : lorvaBexWays[0]) {
                    LorvaBexOnBusItem item = null;
                    for (LorvaBexWayItem wayItem : way.items) {
                        if (wayItem instanceof LorvaBexOnBusItem) {
                            item = (LorvaBexOnBusItem)wayItem;
                            break;
                        }
                    }
                    if (item != null) {
                        JSONObject jsonWay = new JSONObject();
                        jsonWay.put("start_point_id", item.startStationId);
                        jsonWay.put("finish_point_id", item.endStationId);
                        jsonWay.put("route_id", item.routeId);
                        jsonWay.put("direction", item.routeDirection);

                        result.put(jsonWay);
                    }
                }
            }
            catch (Exception e) {}
            return result;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            // The array is wrapped as {"Travels": [...]} and sent to the getTravelTime method; the
            // reply goes to callbackTravelTime.
            try {
                JSONObject jsonWay = new JSONObject();
                jsonWay.put("Travels", jsonArray);

                LorvaBexServerConnector serverConnector = new LorvaBexServerConnector(getContext());
                serverConnector.setDelegate(callbackTravelTime);
                serverConnector.setMethod("getTravelTime");
                serverConnector.execute(jsonWay);
            }
            catch (Exception e) {}
        }
    }

    /**
     * Expects {"Travels": {"<routeId>": {"travel_time": minutes}}}. Each way's first ride takes
     * the time listed under its route id, and routes missing from the reply keep their estimated
     * time.
     */
    private final LorvaBexRequestCallback callbackTravelTime = new LorvaBexRequestCallback() {
        @Override
        public void onRequestStarted(AsyncTask<?, ?, ?> connector) {

        }

        @Override
        public void onRequestSuccess(AsyncTask<?, ?, ?> connector, String responseString) {
            Log.d("FindWayMapActivity", responseString);
            try {
                JSONObject root = new JSONObject(responseString);
                JSONObject jsonTravels = root.getJSONObject("Travels");
                for (LorvaBexWay way : wayResults) {
                    LorvaBexOnBusItem item = null;
                    for (LorvaBexWayItem wayItem : way.items) {
                        if (wayItem instanceof LorvaBexOnBusItem) {
                            item = (LorvaBexOnBusItem)wayItem;
                            break;
                        }
                    }
                    if (item != null) {
                        JSONObject jsonTravel = jsonTravels.optJSONObject(String.valueOf(item.routeId));
                        if (jsonTravel != null) {
                            item.timeMinutes = jsonTravel.getDouble("travel_time");
                            way.updateTime();
                        }
                    }
                }

                LorvaBexWay currentWay = wayResults[wayIndex];
                // The ways are sorted by total time in ascending order, in place; the same
                // wayIndex can then point to a different way, and with index 0 it is the fastest
                // one.
                Arrays.sort(wayResults, new Comparator<LorvaBexWay>() {
                    @Override
                    public int compare(LorvaBexWay s1, LorvaBexWay s2) {
                        return Double.compare(s1.timeMinutes, s2.timeMinutes);
                    }
                });

                showWay(wayResults[wayIndex]);
            }
            catch (Exception e) {
                // A malformed reply leaves the ways and their order as they were before.
                e.printStackTrace();
            }
        }

        @Override
        public void onRequestError(AsyncTask<?, ?, ?> connector, Exception e) {

        }
    };

    /**
     * Searches for ways between the two markers. Its optional Integer argument is the way index to
     * show afterwards, as passed when saved state is restored.
     */
    private class FindWayTask extends AsyncTask<Integer, Void, LorvaBexWay[]> {

        private ProgressDialog dialogProgress;
        private LatLng pointFrom;
        private LatLng pointTo;
        private int index = 0;

        @Override
        protected void onPreExecute() {
            // Leaving edit mode first stops map taps from changing points while the modal,
            // non-cancelable progress dialog is up.
            setEditMode(false);
            dialogProgress = new ProgressDialog(FindWayMapActivity.this);
            dialogProgress.setTitle(R.string.text_search);
            dialogProgress.setCanceledOnTouchOutside(false);
            dialogProgress.setCancelable(false);
            dialogProgress.show();

            // Marker locations are read on the UI thread; both callers start the task only when
            // both markers exist.
            pointFrom = markerFrom.getLocation();
            pointTo = markerTo.getLocation();
        }

        @Override
        protected LorvaBexWay[] doInBackground(Integer... params) {
            SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
            try {
                // Without an argument the index stays 0.
                if (params != null && params.length > 0)
                    index = params[0];

                LorvaBexRoutePoint[] pointsTo, pointsFrom;
                // Stops within a radius of 750 around each endpoint are the candidate boarding and
                // alighting stops.
                float maxDistance = 750;
                pointsFrom = LorvaBexDatabaseHelper.getRoutePoints(db, pointFrom, maxDistance);
                pointsTo = LorvaBexDatabaseHelper.getRoutePoints(db, pointTo, maxDistance);

                List<LorvaBexWay> travels = new ArrayList<LorvaBexWay>();

                // speeds are in metres per minute
                LorvaBexWay way = new LorvaBexWay();
                LorvaBexOnFootItem wayItem = new LorvaBexOnFootItem();
                wayItem.pointFrom = pointFrom;
                wayItem.pointTo = pointTo;
                // The walking-only candidate pads the straight-line distance by 1.5 to allow for
                // streets, then converts it to time at 58.331 m/min; 800 m straight becomes 1200 m
                // and about 20.6 minutes.
                wayItem.distance = LorvaBexGeoHelper.distanceBetweenPoints(wayItem.pointFrom, wayItem.pointTo) * 1.5;
                wayItem.timeMinutes = wayItem.distance / 58.331f;
                way.items.add(wayItem);
                way.timeMinutes = wayItem.timeMinutes;
                way.onFootDistance = wayItem.distance;
                // The walking-only time and distance become the limits that ride candidates are
                // measured against.
                double lastOnFootTimeMinutes = way.timeMinutes;
                double lastOnFootDistance = way.onFootDistance;

                // Walking-only is offered only under 1500 padded metres, i.e. under 1000 m in a
                // straight line.
                if (way.onFootDistance < 1500)
                    travels.add(way);

                // Each nearby start stop is paired with each nearby end stop on the same route and
                // direction, and the pair is kept only when boarding comes before alighting in the
                // route's Order.
                for (LorvaBexRoutePoint point1 : pointsFrom) {
                    for (LorvaBexRoutePoint point2 : pointsTo) {
                        if (point1.RouteId == point2.RouteId &&
                            point1.Direction == point2.Direction) {
                            if (point1.Order < point2.Order) {
                                way = new LorvaBexWay();
                                LorvaBexOnFootItem onFootItem1 = new LorvaBexOnFootItem();
                                onFootItem1.pointFrom = pointFrom;
                                onFootItem1.pointTo = point1.Location;
                                // The walks to and from the stops use unpadded straight-line
                                // distances.
                                onFootItem1.distance = LorvaBexGeoHelper.distanceBetweenPoints(onFootItem1.pointFrom, onFootItem1.pointTo);
                                onFootItem1.timeMinutes = onFootItem1.distance / 58.331f;

                                LorvaBexOnFootItem onFootItem2 = new LorvaBexOnFootItem();
                                onFootItem2.pointFrom = point2.Location;
                                onFootItem2.pointTo = pointTo;
                                onFootItem2.distance = LorvaBexGeoHelper.distanceBetweenPoints(onFootItem2.pointFrom, onFootItem2.pointTo);
                                onFootItem2.timeMinutes = onFootItem2.distance / 58.331f;

                                LorvaBexOnBusItem onBusItem = new LorvaBexOnBusItem();
                                LorvaBexRoute route = LorvaBexDatabaseHelper.getRoute(db, point1.RouteId);
                                onBusItem.pointFrom = point1.Location;
                                onBusItem.pointTo = point2.Location;
                                // The ride distance comes from the database for the two stops and
                                // is converted to time at 249.99 m/min, so 3000 m gives 12.0
                                // minutes.
                                onBusItem.distance = LorvaBexDatabaseHelper.distanceBetweenPoints(db, point1, point2);
                                onBusItem.routeId = point1.RouteId;
                                onBusItem.routeDirection = point1.Direction;
                                onBusItem.routePointStartOrder = point1.Order;
                                onBusItem.routePointEndOrder = point2.Order;
                                onBusItem.startStationId = (long) point1.PointId;
                                onBusItem.startStation = point1.Point.Name;
                                onBusItem.endStationId = (long) point2.PointId;
                                onBusItem.endStation = point2.Point.Name;
                                onBusItem.routeNumber = route.Route;
                                onBusItem.routeTransportType = route.Type;
                                onBusItem.timeMinutes = onBusItem.distance / 249.99f;

                                way.items.add(onFootItem1);
                                way.items.add(onBusItem);
                                way.items.add(onFootItem2);

                                // Walking and ride distances and all leg times are added onto the
                                // way's totals.
                                for (LorvaBexWayItem item : way.items) {
                                    if (item.itemType == LorvaBexWayItem.WayItemType.OnFootItem)
                                        way.onFootDistance += item.distance;
                                    else if (item.itemType == LorvaBexWayItem.WayItemType.OnBusItem)
                                        way.busDistance += item.distance;
                                    way.timeMinutes += item.timeMinutes;
                                }

                                // A ride candidate is dropped if it takes more than twice the
                                // walking-only time or walks farther than the padded walking-only
                                // distance. With walking-only at 1200 m and 20.6 min, a candidate
                                // taking more than 41.2 min or walking more than 1200 m is
                                // skipped.
                                if (way.timeMinutes > lastOnFootTimeMinutes * 2 ||
                                    way.onFootDistance > lastOnFootDistance)
                                    continue;

                                travels.add(way);
                            }
                        }
                    }
                }

                // The ways are sorted in LorvaBexWay's natural order.
                Collections.sort(travels);

                List<LorvaBexWay> arrayList = new ArrayList<LorvaBexWay>();
                HashSet<Long> listRoutesId = new HashSet<Long>();

                // After sorting, only the first way per route id is kept, so each route appears
                // once in its best position; the walking-only way has no route id and is always
                // kept.
                for (LorvaBexWay testWay : travels) {
                    Long currentRouteId = null;
                    for (LorvaBexWayItem item : testWay.items) {
                        if (item.itemType == LorvaBexWayItem.WayItemType.OnBusItem) {
                            currentRouteId = ((LorvaBexOnBusItem)item).routeId;
                            break;
                        }
                    }
                    if (currentRouteId == null || !listRoutesId.contains(currentRouteId)) {
                        arrayList.add(testWay);
                        if (currentRouteId != null)
                            listRoutesId.add(currentRouteId);
                    }
                }

                return arrayList.toArray(new LorvaBexWay[]{});
            }
            catch (Exception e) {
                // On any exception the task returns an empty array, which onPostExecute treats as
                // no route found; the database is closed in the finally block in both cases.
                e.printStackTrace();
            }
            finally {
                db.close();
            }
            return new LorvaBexWay[]{};
        }

        @Override
        protected void onPostExecute(LorvaBexWay[] result) {
            try {
                // The results and the requested index are stored before anything is shown, because
                // showWay reads both fields.
                wayResults = result;
                wayIndex = index;

                dialogProgress.dismiss();
                supportInvalidateOptionsMenu();
                // With no ways the screen returns to edit mode and shows a toast.
                if (wayResults == null || wayResults.length == 0) {
                    setEditMode(true);
                    Toast.makeText(FindWayMapActivity.this, R.string.text_straight_route_not_found, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The travel-time request runs on the parallel executor, and its reply
                    // re-sorts and re-shows the ways.
                    AsyncTaskCompat.executeParallel(new LorvaBexTravelTimeLoader(), wayResults);
                    if (wayResults.length > 0 && wayIndex >= 0 && wayIndex < wayResults.length)
                        showWay(wayResults[wayIndex]);
                    else if (wayResults.length > 0) {
                        wayIndex = 0;
                        showWay(wayResults[wayIndex]);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
