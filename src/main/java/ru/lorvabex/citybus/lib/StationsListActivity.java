/*
 * Shows the city's stop groups in a list with two action-bar tabs: "all" (tab 0) in database
 * order, and "near" (tab 1) sorted by great-circle distance from the last known location. Each tab
 * switch, and the first location fix while the near tab is open, starts a background loader that
 * reads the groups, optionally computes distances and sorts them. On the UI thread it then builds
 * an adapter and applies the current search text before attaching it to the list. Each row queries
 * its routes and stop points when it is drawn. When launched with ACTION_PICK, tapping a point
 * returns its id instead of opening the point screen.
 */
package ru.lorvabex.citybus.lib;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;

public class StationsListActivity extends LorvaBexLocationActivity {
    private static final String TAG = "StationsListActivity";

    /**
     * Extra key for a stop point id, used both in the pick-mode result intent and in the intent
     * that opens StationItemActivity.
     */
    public static final String EXTRA_POINT_ID = "PointId";

    private ActionBar.TabListener m_ListenerTabs;
    private View.OnClickListener m_PointClickListener;
    private View.OnClickListener m_LocationClickListener;

    /**
     * Set when the near tab is selected with a known location, or by onConnected; onConnected only
     * loads while this is still null.
     */
    private Location m_LastLocation;
    /**
     * True only when the launching intent's action is ACTION_PICK; changes the title, hides each
     * point's disclosure arrow and makes a point tap return a result.
     */
    private boolean m_IsSelect;
    private ListView stationsList;
    private LorvaBexDatabaseHelper m_DatabaseHelper;
    private LorvaBexStationsAdapter m_Adapter;

    private MenuItem menuSearchItem;
    /**
     * Current search text, shared by the search view, the saved instance state and the loader,
     * which applies it to every newly built adapter.
     */
    private String m_SearchRequest;
    private GestureDetectorCompat mDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stations_list);

        Intent intent = getIntent();
        // getAction() is checked for null first, since a plain launch intent may have no action
        // and calling equals on null would throw.
        if ((intent.getAction() != null) && (intent.getAction().equals(Intent.ACTION_PICK)))
            m_IsSelect = true;

        m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(this);

        m_ListenerTabs = new ActionBar.TabListener() {
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                // Tab 0 passes an empty array so the loader skips distances; tab 1 needs a
                // location, and with none yet nothing loads here and onConnected starts the load
                // later.
                if (tab.getPosition() == 0) {
                    LorvaBexStationsLoader loader = new LorvaBexStationsLoader();
                    supportExecuteAsyncTask(loader, new Location[0]);
                } else {
                    Location location = m_LocationHelper.getLastLocation();
                    if (location != null) {
                        m_LastLocation = location;
                        LorvaBexStationsLoader loader = new LorvaBexStationsLoader();
                        supportExecuteAsyncTask(loader, location);
                    }
                }
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        m_PointClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_IsSelect) {
                    Intent intent = new Intent();
                    // The tag is the point's Id, set as a Long in getView, so the cast holds.
                    intent.putExtra(EXTRA_POINT_ID, (Long) v.getTag());
                    setResult(RESULT_OK, intent);
                    finishWithAnimation();
                } else {
                    Intent intent = new Intent(StationsListActivity.this, StationItemActivity.class);
                    intent.putExtra(EXTRA_POINT_ID, (Long) v.getTag());
                    startActivityWithAnimation(intent);
                }
            }
        };

        m_LocationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag here is the group Id set on the location icon in getView.
                Intent intent = new Intent(StationsListActivity.this, MapActivity.class)
                        .addCategory("ru.lorvabex.krasbus.CATEGORY_POINTSGROUP")
                        .putExtra("ru.lorvabex.krasbus.EXTRA_POINTSGROUP_ID", (Long) v.getTag())
                        .putExtra("ru.lorvabex.krasbus.EXTRA_ALLOW_HOME", !m_IsSelect);
                startActivityWithAnimation(intent);
            }
        };

        // The tabs are created with m_ListenerTabs attached, so the listeners above must already
        // exist before this call.
        setupActionBar(savedInstanceState);

        if (m_IsSelect) {
            m_Title.setText(R.string.title_activity_my_point_view);
            m_Subtitle.setText(R.string.subtitle_point_select);
        }

        stationsList = (ListView) findViewById(R.id.listViewStationsList);

        mDetector = new GestureDetectorCompat(getContext(), new ScrollGestureListener());

        FrameLayout frameLayoutRootID = (FrameLayout) findViewById(R.id.frameLayoutRoot);
        showAdvertising(frameLayoutRootID);
    }

    /**
     * Adds the two tabs and selects the saved position, or the near tab by default.
     */
    protected void setupActionBar(Bundle savedInstanceState) {
        super.setupActionBar();

        m_ActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        int selectedTab = 1;
        if (savedInstanceState != null)
            selectedTab = savedInstanceState.getInt("SelectedTabPosition", 1);

        m_ActionBar.addTab(
                m_ActionBar.newTab()
                        .setText(R.string.text_all)
                        .setTabListener(m_ListenerTabs),
                0, selectedTab == 0);
        m_ActionBar.addTab(
                m_ActionBar.newTab()
                        .setText(R.string.text_near)
                        .setTabListener(m_ListenerTabs),
                1, selectedTab == 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Wires the search field so every text change filters the current adapter, and expanding
        // it restores the saved text.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.stations_list, menu);

        menuSearchItem = menu.findItem(R.id.action_stations_search);
        final SearchView searchView = (SearchView) MenuItemCompat
                .getActionView(menuSearchItem);
        // Keeps the search field expanded inside the action view instead of showing only an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Submitting only collapses the field; filtering has already happened on each text
                // change.
                MenuItemCompat.collapseActionView(menuSearchItem);
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                m_SearchRequest = newText;
                // Before the first load finishes there is no adapter; the text is still kept and
                // applied in onPostExecute.
                if (m_Adapter != null)
                    m_Adapter.getFilter().filter(newText);
                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(menuSearchItem, new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) {
                SearchView view = (SearchView) MenuItemCompat.getActionView(item);
                // Puts the remembered text back without submitting it, since the field may have
                // been recreated.
                view.setQuery(m_SearchRequest, false);
                return true;
            }

            public boolean onMenuItemActionCollapse(MenuItem item) {
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithAnimation();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch is fed to the fling detector first, but its result is ignored so the list
        // still receives the event.
        this.mDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimation();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the key setupActionBar reads, so the same tab is selected after recreation.
        outState.putInt("SelectedTabPosition", m_ActionBar.getSelectedTab().getPosition());
        outState.putString("SearchRequest", m_SearchRequest);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Only stored here; the text takes effect when the next adapter is filtered or the search
        // field is expanded.
        if (savedInstanceState != null)
            m_SearchRequest = savedInstanceState.getString("SearchRequest");
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Only the first fix triggers a load; a later reconnect does nothing. The location may
        // still be null, and then the loader returns the unsorted list.
        if (m_LastLocation == null) {
            m_LastLocation = m_LocationHelper.getLastLocation();
            if (m_ActionBar.getSelectedNavigationIndex() == 1) {
                LorvaBexStationsLoader loader = new LorvaBexStationsLoader();
                supportExecuteAsyncTask(loader, m_LastLocation);
            }
        }
    }

    /**
     * Loads all stop groups off the UI thread; with a non-null location in params it fills each
     * Distance and sorts nearest first. Returns null on any error.
     */
    private class LorvaBexStationsLoader extends AsyncTask<Location, Void, LorvaBexStoppointsGroup[]> {
        private long mStartTime;

        @Override
        protected void onPreExecute() {
            // Start time shared by the two debug logs, which report time to select and time to
            // filter.
            mStartTime = System.currentTimeMillis();
        }

        @Override
        protected LorvaBexStoppointsGroup[] doInBackground(Location... params) {
            LorvaBexStoppointsGroup[] result = null;

            // Its own connection: the rows and other loaders close the one m_DatabaseHelper holds.
            SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(StationsListActivity.this).getWritableDatabase();
            try {
                result = LorvaBexStoppointsGroup.select(db, null);
                Log.d(TAG, "Selecting: " + String.valueOf(System.currentTimeMillis() - mStartTime));
                // Without a location the Distance fields are left unchanged and the order is
                // whatever select returns.
                if ((params.length > 0) && (params[0] != null)) {
                    // Trig functions take radians. A group at the same coordinates gives acos(1) =
                    // 0, so 0 meters.
                    double lat = Math.toRadians(params[0].getLatitude());
                    double lon = Math.toRadians(params[0].getLongitude());
                    // Great-circle distance in meters (spherical law of cosines)
                    for (int i = 0; i < result.length; i++) {
                        result[i].Distance = 6371000
                                * Math.acos(Math.sin(lat) * Math.sin(Math.toRadians(result[i].Lat))
                                + Math.cos(lat) * Math.cos(Math.toRadians(result[i].Lat)) * Math.cos(Math.toRadians(result[i].Lon) - lon));
                    }
                    // Ascending by Distance, so the closest group is first.
                    Arrays.sort(result, new Comparator<LorvaBexStoppointsGroup>() {
                        @Override
                        public int compare(LorvaBexStoppointsGroup lhs, LorvaBexStoppointsGroup rhs) {
                            return Double.compare(lhs.Distance, rhs.Distance);
                        }
                    });
                }
            } catch (Exception e) {
                Mint.logException(e);
                e.printStackTrace();
                return null;
            } finally {
                // Runs on both the normal and the exception path, so the connection is closed
                // either way.
                db.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(LorvaBexStoppointsGroup[] result) {
            if (result == null)
                showToast(R.string.toast_can_not_load_stations_list);
            else {
                m_Adapter = new LorvaBexStationsAdapter(StationsListActivity.this, result);
                // The list gets the adapter only after the saved search text has been applied, so
                // it never shows the unfiltered set first.
                m_Adapter.getFilter().filter(m_SearchRequest, new Filter.FilterListener() {
                    public void onFilterComplete(int count) {
                        stationsList.setAdapter(m_Adapter);
                        Log.d(TAG, "Filtering: " + String.valueOf(System.currentTimeMillis() - mStartTime));
                    }
                });
            }
        }
    }

    /**
     * Keeps the full result in m_OriginalValues and the shown subset in m_FilteredValues; getCount
     * and getView both read the filtered array.
     */
    private class LorvaBexStationsAdapter extends ArrayAdapter<LorvaBexStoppointsGroup> {
        private final LayoutInflater m_Inflater;
        private LorvaBexStoppointsGroup[] m_FilteredValues;
        private LorvaBexStoppointsGroup[] m_OriginalValues;
        private LorvaBexStationsFilter m_Filter;

        public LorvaBexStationsAdapter(Context context, LorvaBexStoppointsGroup[] values) {
            super(context, R.layout.row_main, values);
            m_Inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_FilteredValues = values;
            m_OriginalValues = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reused rows still hold the previous group's route buttons and point rows, so both
            // containers are cleared before being refilled.
            View rowView = convertView;

            if (rowView == null)
                rowView = m_Inflater.inflate(R.layout.row_stations_group_header, parent, false);

            TextView title = (TextView) rowView.findViewById(R.id.textViewGroupTitle);
            TextView subTitle = (TextView) rowView.findViewById(R.id.textViewGroupSubtitle);
            FlowLayout routesLayout = (FlowLayout) rowView.findViewById(R.id.flowLayoutGroupRoutesList);
            routesLayout.removeAllViews();
            LinearLayout pointsLayout = (LinearLayout) rowView.findViewById(R.id.linearLayoutGroupPoints);
            pointsLayout.removeAllViews();

            LinearLayout distanceLayout = (LinearLayout) rowView.findViewById(R.id.linearLayoutGroupDistance);
            TextView distanceText = (TextView) rowView.findViewById(R.id.textViewGroupDistance);

            LorvaBexStoppointsGroup groupItem = m_FilteredValues[position];

            title.setText(groupItem.Name);

            // A Hint such as "north" shows as "(north)"; an empty hint clears the text left over
            // from a reused row.
            if (groupItem.Hint.length() > 0)
                subTitle.setText(String.format("(%s)", groupItem.Hint));
            else
                subTitle.setText("");

            // Distance is only filled on the near tab; the cast truncates, so 152.8 m shows as
            // 152.
            if (m_ActionBar.getSelectedNavigationIndex() == 1) {
                distanceLayout.setVisibility(View.VISIBLE);
                distanceText.setText(getContext().getString(R.string.text_some_meters, (int) groupItem.Distance));
            } else
                distanceLayout.setVisibility(View.GONE);

            ImageView btnLocation = (ImageView) rowView.findViewById(R.id.imageViewStationItemLocation);
            btnLocation.setTag(groupItem.Id);
            btnLocation.setOnClickListener(m_LocationClickListener);

            // Each time a row is bound, its routes and points are read from the database on the UI
            // thread, and the connection is closed in finally.
            SQLiteDatabase db = m_DatabaseHelper.getWritableDatabase();

            try {
                LorvaBexRoute[] routes = LorvaBexDatabaseHelper.getRoutesForStoppointsGroup(db, groupItem);
                // One scaled-down button per route; the FlowLayout wraps them onto further lines
                // as needed.
                for (int i = 0; i < routes.length; i++) {
                    LorvaBexRouteButton routeNum = new LorvaBexRouteButton(StationsListActivity.this);
                    routeNum.setSizeScale(0.9f);
                    routeNum.setRoute(routes[i]);
                    FlowLayout.LayoutParams routesParams = new FlowLayout.LayoutParams(
                            FlowLayout.LayoutParams.WRAP_CONTENT,
                            FlowLayout.LayoutParams.WRAP_CONTENT);

                    routesLayout.addView(routeNum, routesParams);
                }

                View view = null;
                LorvaBexStoppoint[] points = LorvaBexDatabaseHelper.getPointsForGroup(db, groupItem);
                for (int i = 0; i < points.length; i++) {
                    LorvaBexStoppoint point = points[i];
                    // Each stop point gets its own row inside the group, tagged with the point Id
                    // for the click listener.
                    view = m_Inflater.inflate(R.layout.row_station, null);
                    TextView pointTitle = (TextView) view.findViewById(R.id.textViewStationTitle);
                    View imgDisclosure = view.findViewById(R.id.imageViewDisclosure);
                    // INVISIBLE rather than GONE keeps the arrow's space, so titles line up in
                    // both modes.
                    imgDisclosure.setVisibility(m_IsSelect ? View.INVISIBLE : View.VISIBLE);

                    // The description is preferred; the name is used only when the description is
                    // empty.
                    if (point.Desc.length() == 0)
                        pointTitle.setText(point.Name);
                    else
                        pointTitle.setText(point.Desc);

                    view.setTag(point.Id);
                    view.setOnClickListener(m_PointClickListener);
                    // Every point row gets the middle background first; the last one is restyled
                    // after the loop.
                    view.setBackgroundResource(R.drawable.row_white_middle);
                    pointsLayout.addView(view);
                }
                // view holds the last inflated point row, which gets the closing background.
                view.setBackgroundResource(R.drawable.row_white_last);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.close();
            }

            return rowView;
        }

        @Override
        public int getCount() {
            return m_FilteredValues.length;
        }

        /**
         * One filter per adapter, created on first use.
         */
        public Filter getFilter() {
            if (m_Filter == null) {
                m_Filter = new LorvaBexStationsFilter();
            }
            return m_Filter;
        }

        class LorvaBexStationsFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                ArrayList<LorvaBexStoppointsGroup> FilteredArrList = new ArrayList<LorvaBexStoppointsGroup>();

                // A null or empty query shows the full original array again.
                if ((constraint == null) || (constraint.length() == 0)) {
                    results.count = m_OriginalValues.length;
                    results.values = m_OriginalValues;
                } else {
                    // Case-insensitive substring match on Name in the default locale, e.g. "par"
                    // matches "Central Park".
                    constraint = constraint.toString().toLowerCase(Locale.getDefault());
                    for (int i = 0; i < m_OriginalValues.length; i++) {
                        String data = m_OriginalValues[i].Name;
                        if (data.toLowerCase(Locale.getDefault()).contains(constraint.toString()))
                            FilteredArrList.add(m_OriginalValues[i]);
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList.toArray(new LorvaBexStoppointsGroup[0]);
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread: swap in the new subset, then redraw the list.
                m_FilteredValues = (LorvaBexStoppointsGroup[]) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Switches tabs on a horizontal swipe anywhere on the screen.
     */
    class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Minimum horizontal travel between the two fling events, in the same pixel units as
         * MotionEvent.getX().
         */
        private static final float FLING_TRESHHOLD = 200;
        private static final String DEBUG_TAG = "Gestures";

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {

            // Fling velocity is ignored; only horizontal travel counts, and shorter swipes are
            // consumed without changing tabs.
            float deltaX = event2.getX() - event1.getX();
            if (Math.abs(deltaX) < FLING_TRESHHOLD)
                return true;

            int tabsCount = m_ActionBar.getTabCount();
            int currentTab = m_ActionBar.getSelectedTab().getPosition();

            // A swipe to the right goes to the previous tab, a swipe to the left to the next one,
            // clamped to the tab range: with 2 tabs, a left swipe on tab 1 gives 2, which is
            // clamped back to 1.
            if (deltaX > 0)
                currentTab--;
            else
                currentTab++;

            if (currentTab < 0)
                currentTab = 0;

            if (currentTab >= tabsCount)
                currentTab = tabsCount - 1;

            // Selecting a tab runs onTabSelected, which reloads the list for that tab.
            m_ActionBar.setSelectedNavigationItem(currentTab);

            return true;
        }
    }
}
