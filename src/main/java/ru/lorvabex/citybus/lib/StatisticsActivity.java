/*
 * Shows route statistics fetched from a server, grouped by transport type, and refreshes them
 * while the activity is in the foreground. onResume opens a database and schedules reloadData with
 * a fixed delay taken from preferences; each request reports back through the three callbacks at
 * the end. On success the response text goes to a background loader that parses it, attaches local
 * route objects, groups and sorts the items and hands a SparseArray to the adapter. The adapter
 * renders one row per transport type with a button and a count for each route. After three errors
 * in a row the list is cleared and the server is rotated.
 */
package ru.lorvabex.citybus.lib;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteStatistics;
import ru.lorvabex.citybus.lib.helpers.NaturalOrderComparator;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class StatisticsActivity extends LorvaBexActivity implements LorvaBexRequestCallback {

	/**
	 * Each row is one SparseArray entry; the key is the transport type index and the value holds
	 * the sorted routes of that type.
	 */
	private class LorvaBexStatisticsAdapter extends BaseAdapter {

		private SparseArray<LorvaBexRouteStatistics[]> m_Data;
		private final LayoutInflater m_Inflater;

		public LorvaBexStatisticsAdapter(Context context) {
			m_Inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		}

		public void setData(SparseArray<LorvaBexRouteStatistics[]> data) {
			m_Data = data;
			notifyDataSetChanged();
		}

		public int getCount() {
			return m_Data == null ? 0 : m_Data.size();
		}

		public Object getItem(int position) {
			return m_Data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView( final int position, View convertView, ViewGroup parent ) {

			View v = convertView;

			if ( v == null ) {
				v = m_Inflater.inflate( R.layout.row_statistics, parent, false );
			}

			// Initialize views.
			TextView txtTitle = (TextView)v.findViewById(R.id.textViewTitle);
			FlowLayout layoutRoutes = (FlowLayout)v.findViewById(R.id.flowLayoutRoutes);

			// Extract current data items.
			final int transportType = m_Data.keyAt(position);
			LorvaBexRouteStatistics[] data = m_Data.valueAt(position);

			// Draw transport type.
			switch (transportType + 1) {
				// The loader stored keys as TransportTypeId minus one, so adding one restores the
				// server's id; any id not matched here gets the buses title.
				case LorvaBexRoute.ROUTE_TYPE_TROLL:
					txtTitle.setText(R.string.text_trolls);
					break;

				case LorvaBexRoute.ROUTE_TYPE_TRAM:
					txtTitle.setText(R.string.text_trams);
					break;

				case LorvaBexRoute.ROUTE_TYPE_TRAIN:
					txtTitle.setText(R.string.text_trains);
					break;

				default:
					txtTitle.setText(R.string.text_buses);
					break;
			}

			// Initialize and draw routes statistics.
			layoutRoutes.removeAllViews();
			// Each route cell is the button's layout size plus half this dimension; the cast
			// applies before the division, so 13.5 px gives 13 / 2 = 6 extra pixels.
			final float badgeOffset = getContext().getResources().getDimension(R.dimen.route_num_badge);
			// Items are inflated anew on every bind, and the removeAllViews call above keeps a
			// recycled row from keeping the previous type's routes.
			for (LorvaBexRouteStatistics stats : data) {
				// Get element layout
				View item = m_Inflater.inflate(R.layout.view_route_statistics, null);

				// Get views
				TextView viewStatistics = (TextView)item.findViewById(R.id.textViewStatistics);
				LorvaBexRouteButton viewRouteNumber = (LorvaBexRouteButton)item.findViewById(R.id.textViewRouteNumber);

				// Fill views
				viewRouteNumber.setRoute(stats.Route);
				// A click opens the route's details, or shows a toast if the route is missing
				// locally.
				viewRouteNumber.setOnClickListener(m_RouteClickListener);
				viewStatistics.setText(String.valueOf(stats.Total));

				// Add result view
				layoutRoutes.addView(item, new ViewGroup.LayoutParams(viewRouteNumber.getLayoutParams().width + (int)badgeOffset / 2, viewRouteNumber.getLayoutParams().height + (int)badgeOffset / 2));
			}

			// Pick row background by position.
			if (position == 0 && getCount() == 1)
				v.setBackgroundResource(R.drawable.row_white_alone_normal);
			else if (position == 0)
				v.setBackgroundResource(R.drawable.row_white_first_normal);
			else if (position == getCount() - 1)
				v.setBackgroundResource(R.drawable.row_white_last_normal);
			else
				v.setBackgroundResource(R.drawable.row_white_middle_normal);

			return v;
		}
	}

	/**
	 * params[0] is the raw response text of the statistics request; a null result means parsing
	 * failed.
	 */
	private class LorvaBexStatisticsLoader extends AsyncTask<String, Void, SparseArray<LorvaBexRouteStatistics[]>> {

		@Override
		protected SparseArray<LorvaBexRouteStatistics[]> doInBackground(String... params) {

			// Prepare data buffer.
			SparseArray<List<LorvaBexRouteStatistics>> tmp = new SparseArray<List<LorvaBexRouteStatistics>>();
			// Buckets cover indexes 0 to 98, so TransportTypeId must be from 1 to 99; any other id
			// makes tmp.get return null, and the resulting exception ends in a null result.
			for (int i = 0; i < 99; i++)
				tmp.put(i, new ArrayList<LorvaBexRouteStatistics>());

			// Load database.
			LorvaBexDatabaseHelper dbHelper = LorvaBexDatabaseHelper.getInstance(getContext());
			// This connection is opened and closed inside the task and is separate from the
			// activity's m_Database.
			SQLiteDatabase database = dbHelper.getWritableDatabase();
			try {

				// Load routes.
				LorvaBexDatabaseHelper.getRoutes(database);

				// Load JSON response.
				JSONArray json = new JSONArray(params[0]);
				for (int i = 0; i < json.length(); i++) {
					// Get current statistics item
					JSONObject item = json.getJSONObject(i);

					// Parse data
					LorvaBexRouteStatistics statistics = new LorvaBexRouteStatistics();
					statistics.RouteId = item.getLong("Id");
					statistics.RouteType = item.getInt("TransportTypeId");
					statistics.RouteNumber = item.getString("Number");
					statistics.Backward = item.getInt("BackwardCount");
					statistics.Forward = item.getInt("ForwardCount");
					// The displayed count is the sum of both directions, for example 3 backward
					// plus 5 forward shows 8.
					statistics.Total = statistics.Backward + statistics.Forward;

					// Load route object
					statistics.Route = LorvaBexDatabaseHelper.getRoute(database, statistics.RouteId);

					// Remember results
					tmp.get(statistics.RouteType - 1).add(statistics);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any JSON or database failure discards the whole response, and setData(null) then
				// shows an empty list.
				return null;
			}
			finally {
				database.close();
			}

			// Create result array.
			SparseArray<LorvaBexRouteStatistics[]> result = new SparseArray<LorvaBexRouteStatistics[]>();
			for (int i = 0; i < 99; i++) {
				if (tmp.get(i).size() == 0)
					continue;

				// Sort.
				final NaturalOrderComparator comparator = new NaturalOrderComparator();
				// Each non-empty bucket is ordered by RouteNumber using NaturalOrderComparator.
				Collections.sort(tmp.get(i), new Comparator<LorvaBexRouteStatistics>() {
					@Override
					public int compare(LorvaBexRouteStatistics source, LorvaBexRouteStatistics target) {
						return comparator.compare(source.RouteNumber, target.RouteNumber);
					}
				});
				// Empty types are skipped, and SparseArray keeps keys ascending, so rows appear in
				// transport type order.
				result.put(i, tmp.get(i).toArray(new LorvaBexRouteStatistics[0]));
			}

			return result;
		}

		@Override
		protected void onPostExecute(SparseArray<LorvaBexRouteStatistics[]> result) {
			// m_Database is non-null only between onResume and onPause, so results that arrive
			// after a pause are dropped.
			if (m_Database != null) {
				m_Adapter.setData(result);
				((FrameLayout.LayoutParams)m_ProcessIndicator.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.BOTTOM;
				m_ProcessIndicator.setVisibility(View.GONE);
			}
		}
	}

	private ListView m_List;
	private LorvaBexStatisticsAdapter m_Adapter;
	private ProgressBar m_ProcessIndicator;

	private View.OnClickListener m_RouteClickListener;

	private LorvaBexDatabaseHelper m_DatabaseHelper;
	private SQLiteDatabase m_Database;

	private Runnable m_RefreshTask;
	private ScheduledThreadPoolExecutor m_RefreshExecutor;

	/**
	 * Counts failed requests since the last success; it decides when the server is rotated.
	 */
	private int m_ErrorsCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
		setupActionBar();

		// Initialize refresh task.
		m_RefreshTask = new Runnable() {
			@Override
			public void run() {
				// The executor runs on its own thread, so the reload is posted to the UI thread,
				// where the request callbacks change views.
				StatisticsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadData();
					}
				});
			}
		};

		// Initialize events.
		m_RouteClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LorvaBexRoute route = ((LorvaBexRouteButton) v).getRoute();
				if (route == null) {
					// Route not found in the local database; suggest update.
					showToast(R.string.toast_update_needed);
				}
				else {
					Long id = route.Id;
					startActivityWithAnimation(new Intent(StatisticsActivity.this, RouteItemActivity.class).putExtra("RouteId", id));
				}
			}
		};

		// Initialize database.
		m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());

		// Initialize list view.
		m_Adapter = new LorvaBexStatisticsAdapter(this);
		m_List = (ListView) findViewById(R.id.list);
		m_ProcessIndicator = (ProgressBar) findViewById(R.id.progressBar);
		m_List.setAdapter(m_Adapter);

		// Ensure advertising!
		showAdvertising((FrameLayout) findViewById(R.id.frameLayoutRoot));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.statistics, menu);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Besides the database handle, this field marks the activity as resumed for the loader's
		// onPostExecute.
		m_Database = m_DatabaseHelper.getWritableDatabase();

		// Start reload thread.
		m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);
		// An initial delay of 0 loads at once; later runs follow the preference value in seconds,
		// or 15 if it is unset.
		m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0, m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), TimeUnit.SECONDS);
	}

	@Override
	protected void onPause() {
		// Stop refresh thread.
		m_RefreshExecutor.shutdown();
		m_RefreshExecutor = null;

		m_Database.close();
		m_Database = null;

		super.onPause();
	}

	/**
	 * Load statistics data.
	 */
	private void reloadData() {
		// Prepare data connector.
		JSONObject params = new JSONObject();
		LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
		connector.setDelegate(this);
		// The request is sent with an empty JSON object as its parameters.
		connector.setMethod("v2/getRoutesStatistics");
		connector.execute(params);
	}

	@Override
	public void onRequestStarted(AsyncTask<?, ?, ?> task) {
		m_ProcessIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestSuccess(AsyncTask<?, ?, ?> task, String data) {
		// Reset error counter
		m_ErrorsCount = 0;
		// Fill data on successful request.
		LorvaBexStatisticsLoader loader = new LorvaBexStatisticsLoader();
		supportExecuteAsyncTask(loader, data);
	}

	@Override
	public void onRequestError(AsyncTask<?, ?, ?> task, Exception e) {
		m_ProcessIndicator.setVisibility(View.GONE);
		m_ErrorsCount++;
		// The counter is not reset here, so every further error repeats the clearing, the toast
		// and the rotation until a request succeeds.
		if (m_ErrorsCount >= 3) {
			m_Adapter.setData(null);
			Toast.makeText(this, R.string.toast_no_connection, Toast.LENGTH_SHORT).show();
			LorvaBexSettingsHelper.getInstance(this).rotateServer(this);
		}
	}

}
