/*
 * Shows the city's transit routes grouped by transport type in action bar tabs, either for
 * browsing or, when started with ACTION_PICK, for choosing routes to return to the caller. A
 * background AsyncTask loads the routes, optionally limited to one stop, and hands them to the
 * adapter. The adapter filters them on a new thread by the selected tab (index plus one as the
 * type) and by a number prefix, sorts them, then swaps the result in on the UI thread. In pick
 * mode rows toggle checkmarks and Done returns the chosen ids; in browse mode each row opens a
 * route direction or its map. Horizontal flings move between tabs, and each tab change reloads the
 * routes.
 */
package ru.lorvabex.citybus.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteWorktime;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.helpers.NaturalOrderComparator;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;

/**
 * Also the list's click listener, which only has an effect in pick mode.
 */
public class RoutesListActivity extends LorvaBexActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "RoutesListActivity";
	/**
	 * Route ids arrive under this key as preselected routes and go back under it as the result in
	 * pick mode.
	 */
	public static final String EXTRA_ROUTES_ID = "RoutesId";
	/**
	 * Stop id whose routes alone are listed; -1, also the default when absent, lists all routes.
	 */
	public static final String EXTRA_POINT_ID = "PointId";

	private GestureDetectorCompat mDetector;

	private SQLiteDatabase m_Database;

	private LorvaBexDatabaseHelper m_DatabaseHelper;

	private ListView m_List;
	private LorvaBexRoutesAdapter m_Adapter;
	/**
	 * True only when started with ACTION_PICK; it switches the row layout, the titles, the Done
	 * item and what a click does.
	 */
	private boolean m_IsSelect;
	private String m_SearchRequest;
	private long m_FilterPointId = -1;
	private MenuItem m_MenuItemSearch;
	private ActionBar.TabListener m_ListenerTabs;
	private ProgressBar processIndicator;
	private View.OnClickListener m_RouteMapClickListener;
	private View.OnClickListener m_RouteDirectionClickListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routes_list);

		m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());
		m_Database = m_DatabaseHelper.getWritableDatabase();
		m_Adapter = new LorvaBexRoutesAdapter(this);
		Intent intent = getIntent();
		// Any other action, including none, gives browse mode with no stop filter.
		if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_PICK))
		{
            long[] routesId = intent.getLongArrayExtra(EXTRA_ROUTES_ID);
            if (routesId != null)
            {
                for (long id : routesId)
                {
                    // Preselected routes are loaded separately from the list items. Later contains
                    // checks therefore depend on how LorvaBexRoute defines equality.
                    m_Adapter.select(LorvaBexDatabaseHelper.getRoute(m_Database, id));
                }
            }
            m_FilterPointId = intent.getLongExtra(EXTRA_POINT_ID, -1);
			m_IsSelect = true;
		}

		m_ListenerTabs = new ActionBar.TabListener() {

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}

			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				// Skipped until setData has stored the first load. During the first load's switch
				// to tab navigation this is still false, so no second load starts. Later tab
				// changes reload from the database, and onPostExecute then filters by the new tab.
				if (m_Adapter.isLoaded())
					supportExecuteAsyncTask(new LorvaBexRoutesLoader());
			}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			}
		};

		m_RouteDirectionClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag's sign carries the direction: the forward row holds +Id and the backward
				// row -Id. For example, tag -42 opens route 42 with Direction false.
				long routeId = (Long)v.getTag();
                boolean forward = routeId > 0;
				if (!forward)
					routeId = -routeId;
				Intent intent = new Intent(RoutesListActivity.this, RouteItemActivity.class);
				intent.putExtra("Direction", forward);
				intent.putExtra("RouteId", routeId);
				startActivityWithAnimation(intent);
			}
		};

		m_RouteMapClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// In pick mode the map is told not to offer a home action, so the user comes back
				// into the selection.
				Intent intent = new Intent(RoutesListActivity.this, MapActivity.class)
								.addCategory("ru.lorvabex.krasbus.CATEGORY_ROUTE")
								.putExtra("ru.lorvabex.krasbus.EXTRA_ROUTE_ID", (Long)v.getTag())
								.putExtra("ru.lorvabex.krasbus.EXTRA_ALLOW_HOME", !m_IsSelect);
				startActivityWithAnimation(intent);
			}
		};

		setupActionBar(savedInstanceState);
		if (m_IsSelect) {
			m_Title.setText(R.string.title_activity_my_point_view);
			m_Subtitle.setText(R.string.subtitle_select_routes);
		}
		processIndicator = (ProgressBar) findViewById(R.id.progressBarProcess);

		m_List = (ListView) findViewById(R.id.listViewRoutesList);
		m_List.setAdapter(m_Adapter);
		m_List.setOnItemClickListener(this);
		if (m_IsSelect) {
			m_List.setDividerHeight(0);
		}

		supportExecuteAsyncTask(new LorvaBexRoutesLoader());

		mDetector = new GestureDetectorCompat(getContext(), new ScrollGestureListener());

		showAdvertising((FrameLayout)findViewById(R.id.frameLayoutRoot));
	}

	protected void setupActionBar(Bundle savedInstanceState) {
		super.setupActionBar();

		// Position saved by onSaveInstanceState under the same key. Without saved state the first
		// tab is selected.
		int selectedTab = 0;
		if (savedInstanceState != null) {
			selectedTab = savedInstanceState.getInt("SelectedTabPosition", 0);
		}

		// Tab position p filters routes of Type p + 1: buses 1, trolleybuses 2, trams 3 and trains
		// 4.
		m_ActionBar.addTab(m_ActionBar.newTab().setText(R.string.text_buses).setTabListener(m_ListenerTabs).setIcon(R.drawable.ic_tab_bus), 0, selectedTab == 0);
		m_ActionBar.addTab(m_ActionBar.newTab().setText(R.string.text_trolls).setTabListener(m_ListenerTabs).setIcon(R.drawable.ic_tab_troll), 1, selectedTab == 1);
		m_ActionBar.addTab(m_ActionBar.newTab().setText(R.string.text_trams).setTabListener(m_ListenerTabs).setIcon(R.drawable.ic_tab_tram), 2, selectedTab == 2);

		// The trains tab exists only for cities with that feature, so there are 3 or 4 tabs; the
		// fling handler clamps to this count.
		if (LorvaBexSettingsHelper.getInstance(this).cityHasFeature("trains"))
		{
			m_ActionBar.addTab(m_ActionBar.newTab().setText(R.string.text_trains).setTabListener(m_ListenerTabs).setIcon(R.drawable.ic_tab_train), 3, selectedTab == 3);
		}
}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.routes_list, menu);
		m_MenuItemSearch = menu.findItem(R.id.action_routes_search);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(m_MenuItemSearch);
		// The keyboard is numeric because the query is matched as a prefix of the route number
		// string.
		searchView.setInputType(InputType.TYPE_CLASS_NUMBER);
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting applies the same filter as typing and then collapses the search
				// field. The query is kept in m_SearchRequest.
				onQueryTextChange(query);
				MenuItemCompat.collapseActionView(m_MenuItemSearch);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				m_SearchRequest = newText;
				if (m_Adapter != null) {
					// The type comes from the tab index at the time of typing; for example, "12"
					// on the trams tab (index 2) filters type 3 routes starting with "12".
					m_Adapter.filter(m_ActionBar.getSelectedNavigationIndex() + 1, newText);
				}
				return true;
			}
		});
		MenuItemCompat.setOnActionExpandListener(m_MenuItemSearch, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				SearchView view = (SearchView) MenuItemCompat.getActionView(item);
				// Puts back the last query, which outlives collapsing and is saved with the
				// instance state.
				view.setQuery(m_SearchRequest, false);
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				return true;
			}
		});

		// Done is declared in the menu resource and is made visible only in pick mode.
		if (m_IsSelect) {
			MenuItem menuDone = menu.findItem(R.id.action_done);
			menuDone.setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		if (id == android.R.id.home) {
			// Leaves without calling setResult, so a picking caller receives no route ids.
			finishWithAnimation();
		}
		else if (id == R.id.action_done) {
			// The ids come from a HashSet, so their order in the result follows no rule.
			long[] selected = m_Adapter.getSelectedValues();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_ROUTES_ID, selected);
			setResult(RESULT_OK, intent);
			finishWithAnimation();
		}
		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// Every touch goes to the fling detector first, so swipes across the list also change
		// tabs. Its return value is ignored, so the views still get every event.
		this.mDetector.onTouchEvent(event);
		// Be sure to call the superclass implementation
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		finishWithAnimation();
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Reopens the shared connection that onPause closed; getView and _updateRouteRow read
		// m_Database.
		if (m_Database == null)
			m_Database = m_DatabaseHelper.getWritableDatabase();
	}

	@Override
	protected void onPause() {
		// The loader opens its own connection, so closing this one does not end a load that is
		// running.
		m_Database.close();
		m_Database = null;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (m_ActionBar != null && m_ActionBar.getSelectedTab() != null)
			outState.putInt("SelectedTabPosition", m_ActionBar.getSelectedTab().getPosition());
		// Read back in onRestoreInstanceState, and then used by later filters and by expanding the
		// search field.
		outState.putString("SearchRequest", m_SearchRequest);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null)
			m_SearchRequest = savedInstanceState.getString("SearchRequest");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (m_IsSelect) {
			ImageView imgCheckmark = (ImageView) view.findViewById(R.id.imageViewCheckmark);
			// Only the tapped row's checkmark is updated here, with no notifyDataSetChanged.
			// getView restores checkmarks from the selected set when rows are rebound.
			if (m_Adapter.toggle(position)) {
				imgCheckmark.setVisibility(View.VISIBLE);
			} else {
				imgCheckmark.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Loads the full route set for the current mode; filtering by tab and query happens later in
	 * the adapter.
	 */
	private class LorvaBexRoutesLoader extends AsyncTask<Void, Void, LorvaBexRoute[]> {

		@Override
		protected void onPreExecute() {
			processIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected LorvaBexRoute[] doInBackground(Void... params) {
			LorvaBexRoute[] result = null;
			// Its own connection: onPause closes m_Database while this may still run.
			SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
			try {
                // With a stop filter, getRoutesForStoppoint fills point.Routes, and those routes
                // become the result.
                if (m_FilterPointId != -1)
                {
                    LorvaBexStoppoint point = LorvaBexDatabaseHelper.getPoint(database, m_FilterPointId);
                    LorvaBexDatabaseHelper.getRoutesForStoppoint(database, point);
                    result = point.Routes.toArray(new LorvaBexRoute[0]);
                } else {
                    result = LorvaBexDatabaseHelper.getRoutes(database);
                }
			} catch (Exception exc) {
				exc.printStackTrace();
			} finally {
				database.close();
			}
			return result;
		}

		@Override
		protected void onPostExecute(LorvaBexRoute[] result) {
			if (result != null) {
				// Tabs are shown only once routes have loaded. A failed load leaves the navigation
				// as it was and hides the indicator.
				if (m_ActionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS)
				{
					m_ActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				}
				// Sets navigation mode before setData so the selected tab index exists when the
				// type is computed.
				m_Adapter.setData(result, m_ActionBar.getSelectedNavigationIndex() + 1, m_SearchRequest);
			}
			processIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds four route collections: every loaded route, the output of the latest filter pass, the
	 * displayed copy of that output, and the selected routes, which persist across tabs and
	 * searches.
	 */
	private class LorvaBexRoutesAdapter extends BaseAdapter {

		private final Context m_Context;
		private final LayoutInflater m_Inflater;
		private int m_TransportType;
		private LorvaBexRoute[] m_BufferValues;
		private final Runnable m_FilterThread;
		private LorvaBexRoute[] m_FilteredValues;
		private LorvaBexRoute[] m_OriginalValues;
		private String m_SearchRequest;
		private final HashSet<LorvaBexRoute> m_SelectedValues;

		public LorvaBexRoutesAdapter(Context context) {
			m_Context = context;
			m_Inflater = (LayoutInflater) m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_FilteredValues = null;
			m_OriginalValues = null;
			m_SelectedValues = new HashSet<LorvaBexRoute>();
			// Each filter request runs this on a new thread. The sort and prefix match stay off
			// the UI thread, and only the progress indicator and the swap touch views. The passes
			// run one at a time, so the last one reads the latest type and query.
			m_FilterThread = new Runnable() {

				@Override
				public void run() {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							processIndicator.setVisibility(View.VISIBLE);
						}
					});

					applyFilterInThread();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// A pass that returns early while nothing is loaded leaves no buffer,
							// so nothing is swapped. The UI thread then shows a copy of the
							// buffer.
							if (m_BufferValues != null) {
								m_FilteredValues = m_BufferValues.clone();
								notifyDataSetChanged();
								processIndicator.setVisibility(View.GONE);
							}
						}
					});
				}
			};
		}

		/**
		 * Becomes true once setData has stored a loaded array, even an empty one.
		 */
		public boolean isLoaded() {
			return m_OriginalValues != null;
		}

		public void select(LorvaBexRoute route) {
			m_SelectedValues.add(route);
		}

		/**
		 * Positions refer to the displayed filtered array. The method returns true only when the
		 * route was just added, which drives the checkmark; a position past the end changes
		 * nothing and returns false.
		 */
		public boolean toggle(int position) {
			boolean added = false;
			if (position < getCount())
			{
				LorvaBexRoute item = m_FilteredValues[position];
				if (m_SelectedValues.contains(item)) {
					m_SelectedValues.remove(item);
				} else {
					m_SelectedValues.add(item);
					added = true;
				}
			}
			return added;
		}

		public long[] getSelectedValues() {
			long result[] = new long[m_SelectedValues.size()];
			int idx = 0;
			for (LorvaBexRoute route : m_SelectedValues) {
				result[idx] = route.Id;
				idx++;
			}
			return result;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LorvaBexRouteButton txtRouteNumber;
			TextView routeSchedule;
			TextView txtStart;
			TextView txtEnd;
			ImageView imgCheckmark;
			ImageView btnViewMap;
			View forwardRow;
			View backwardRow;

			// The row layout depends on the mode; a recycled view keeps that layout, since the
			// mode does not change while the activity lives. A browse row gets two item rows
			// appended: the forward direction first, then the backward one.
			ViewGroup rowView = (ViewGroup) convertView;
			if (rowView == null) {
				if (m_IsSelect) {
					rowView = (ViewGroup) m_Inflater.inflate(R.layout.row_route_item_checkmark, parent, false);
				}
				else
				{
					rowView = (LinearLayout) m_Inflater.inflate(R.layout.row_route_header, parent, false);
					rowView.addView(m_Inflater.inflate(R.layout.row_route_item, null));
					rowView.addView(m_Inflater.inflate(R.layout.row_route_item, null));
				}
			}

			LorvaBexRoute item = m_FilteredValues[position];
			routeSchedule = (TextView) rowView.findViewById(R.id.textViewRouteSchedule);
			txtRouteNumber = (LorvaBexRouteButton) rowView.findViewById(R.id.textViewRouteNumber);
			txtRouteNumber.setRoute(item);

			if (routeSchedule != null)
			{
				// Today's working hours for the route, looked up by the id converted to int. With
				// no record, the row shows the no-schedule text.
				LorvaBexRouteWorktime worktime = LorvaBexRouteWorktime.select(m_Database, Integer.valueOf(item.Id.toString()), new Date());
				if (worktime == null) {
					routeSchedule.setText(R.string.text_no_schedule);
				} else {
					String text = worktime.toString();
					routeSchedule.setText(text);
				}
			}

			if (m_IsSelect) {
				// Одиночный справочник путей
				txtStart = (TextView) rowView.findViewById(R.id.textViewStartPointName);
				txtEnd = (TextView) rowView.findViewById(R.id.textViewEndPointName);
				imgCheckmark = (ImageView) rowView.findViewById(R.id.imageViewCheckmark);

				txtStart.setText(item.getStartPoint(m_Database).Name);
				txtEnd.setText(item.getEndPoint(m_Database).Name);
				if (m_SelectedValues.contains(item)) {
					imgCheckmark.setVisibility(View.VISIBLE);
				} else {
					imgCheckmark.setVisibility(View.INVISIBLE);
				}
				// The background shape follows the row's place in the list. With 3 rows, row 0
				// gets the first shape, row 1 the middle and row 2 the last; a lone row gets the
				// alone shape.
				if (position == 0 && getCount() == 1) {
					rowView.setBackgroundResource(R.drawable.row_white_alone);
				} else if (position == 0) {
					rowView.setBackgroundResource(R.drawable.row_white_first);
				} else if (position == getCount() - 1) {
					rowView.setBackgroundResource(R.drawable.row_white_last);
				} else {
					rowView.setBackgroundResource(R.drawable.row_white_middle);
				}
			} else {

				// Список путей
				btnViewMap = (ImageView) rowView.findViewById(R.id.imageViewRouteView);
				btnViewMap.setTag(item.Id);
				btnViewMap.setOnClickListener(m_RouteMapClickListener);
				// The two appended item rows are read as children 1 and 2 of the header layout.
				forwardRow = rowView.getChildAt(1);
				backwardRow = rowView.getChildAt(2);
				forwardRow.setOnClickListener(m_RouteDirectionClickListener);
				backwardRow.setOnClickListener(m_RouteDirectionClickListener);
				forwardRow.setTag(item.Id);
				backwardRow.setTag(-item.Id);

				_updateRouteRow(forwardRow, item, 1);
				// With one direction, the backward row is hidden and the forward row is styled as
				// the card's bottom. Both branches set visibility and background, because recycled
				// rows keep the last state.
				if (item.IsSingleDirection)
				{
					backwardRow.setVisibility(View.GONE);
					forwardRow.setBackgroundResource(R.drawable.row_white_last);
				}
				else
				{
					_updateRouteRow(backwardRow, item, -1);
					backwardRow.setVisibility(View.VISIBLE);
					forwardRow.setBackgroundResource(R.drawable.row_white_middle);
					forwardRow.setPadding(getPX(14), getPX(4), getPX(4), getPX(4));
					backwardRow.setBackgroundResource(R.drawable.row_white_last);
				}
			}
			return rowView;
		}

		/**
		 * Fills one direction row: direction 1 runs from the route's start to its end, and any
		 * other value swaps them. It returns without touching the view when the connection is
		 * closed or an end point is missing, so a recycled row then keeps its old text.
		 */
		private void _updateRouteRow(View view, LorvaBexRoute route, int direction)
		{
			TextView startPointName;
			TextView endPointName;
			TextView startPointHint;
			TextView endPointHint;

			if (m_Database == null || route.getStartPoint(m_Database) == null
					|| route.getEndPoint(m_Database) == null) {
				return;
			}
			startPointName = (TextView) view.findViewById(R.id.textViewStartPointName);
			endPointName = (TextView) view.findViewById(R.id.textViewEndPointName);
			startPointHint = (TextView) view.findViewById(R.id.textViewFromLabel);
			endPointHint = (TextView) view.findViewById(R.id.textViewEndPointHint);

			LorvaBexStoppoint startPoint = direction == 1
					? route.getStartPoint(m_Database)
					: route.getEndPoint(m_Database);
			LorvaBexStoppoint endPoint = direction == 1
					? route.getEndPoint(m_Database)
					: route.getStartPoint(m_Database);

			startPointName.setText(startPoint.Name);
			endPointName.setText(endPoint.Name);

			// A stop's hint comes from its group. Empty or null hints clear the field so a
			// recycled row does not show another stop's hint.
			if (startPoint.getGroup(m_Database).Hint != null
					&& startPoint.getGroup(m_Database).Hint.length() > 0) {
				startPointHint.setText(startPoint.getGroup(m_Database).Hint);
			} else
				startPointHint.setText("");

			if (endPoint.getGroup(m_Database).Hint != null
					&& endPoint.getGroup(m_Database).Hint.length() > 0) {
				endPointHint.setText(endPoint.getGroup(m_Database).Hint);
			} else
				endPointHint.setText("");
		}


		/**
		 * Stores the loaded routes and starts a filter pass for the given tab type and query.
		 */
		public void setData(LorvaBexRoute[] data, int transportType, String searchRequest) {
			m_OriginalValues = data;
			filter(transportType, searchRequest);
		}

		/**
		 * Values are stored before the thread starts, and the pass reads them when it runs. So
		 * among passes started in quick succession, later ones use the newest type and query.
		 */
		public void filter(int transportType, String searchRequest) {
			m_TransportType = transportType;
			m_SearchRequest = searchRequest;
			applyFilter();
		}

		private void applyFilter() {
			new Thread(m_FilterThread).start();
		}

		/**
		 * Synchronized, so passes run one at a time and never write m_BufferValues together. The
		 * method returns early, producing no buffer, while nothing is loaded.
		 */
		private synchronized void applyFilterInThread() {
			if (m_OriginalValues == null)
				return;
			ArrayList<LorvaBexRoute> tmp = new ArrayList<LorvaBexRoute>();
			for (LorvaBexRoute route : m_OriginalValues) {
				// A route is kept when its type matches and the query is null, empty or a prefix
				// of its number. For example, "12" keeps "12" and "120" but not "112".
				if (route.Type == m_TransportType && (m_SearchRequest == null || m_SearchRequest.length() == 0 || route.Route.startsWith(m_SearchRequest)))
					tmp.add(route);
			}
			// Routes are ordered by comparing their number strings with NaturalOrderComparator.
			final NaturalOrderComparator comparator = new NaturalOrderComparator();
			Collections.sort(tmp, new Comparator<LorvaBexRoute>() {

				@Override
				public int compare(LorvaBexRoute lhs, LorvaBexRoute rhs) {
					return comparator.compare(lhs.Route, rhs.Route);
				}

			});
			m_BufferValues = tmp.toArray(new LorvaBexRoute[0]);
		}

		@Override
		public int getCount() {
			// Zero until the first filtered array is swapped in, so the list stays empty while
			// loading.
			return m_FilteredValues == null ? 0 : m_FilteredValues.length;
		}

		@Override
		public Object getItem(int position) {
			return m_FilteredValues[position];
		}

		@Override
		public long getItemId(int position) {
			return m_FilteredValues[position].Id;
		}

	}

	/**
	 * Turns horizontal flings into tab changes; tab changes then reload through the tab listener.
	 */
	class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {

		private static final String DEBUG_TAG = "Gestures";
		/**
		 * Minimum horizontal distance in pixels between the fling's down and up points.
		 */
		private static final float FLING_TRESHHOLD = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float x = e2.getX() - e1.getX();
			float xM = Math.abs(x);

			// Shorter flings are ignored but still reported as handled.
			if (xM < FLING_TRESHHOLD)
				return true;

			int count = m_ActionBar.getTabCount();
			ActionBar.Tab tab = m_ActionBar.getSelectedTab();
			int index = 0;
			if (tab != null) {
				index = tab.getPosition();
			}
			// A rightward fling moves to the previous tab and a leftward one to the next, clamped
			// to the ends. For example, a rightward fling on tab 0 stays on tab 0, and a leftward
			// fling on the last tab stays there.
			if (x > 0) {
				--index;
			} else {
				++index;
			}
			if (index < 0)
				index = 0;
			if (index >= count)
				index = count - 1;
			m_ActionBar.setSelectedNavigationItem(index);
			return true;
		}
	}
}
