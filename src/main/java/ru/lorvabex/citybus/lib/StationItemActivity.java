/*
 * Shows one stop and the vehicles arriving there. DataLoader reads the stop, its routes and its
 * stop group from the local database, then builds m_Adapter, which holds the current stop and the
 * arrival rows. In live (GPS) mode, rows come from the server method getNearestRoutes; the request
 * repeats on a fixed-delay timer between onResume and onPause, and LorvaBexRoutesStatesParseTask
 * resolves each result against the local route table, applies the route filter and sorts by
 * estimated time. In plan mode, ScheduleLoader reads rows from the local schedule for the date in
 * the schedule bar. Reloads do nothing until m_Adapter exists, and m_Database is open only while
 * the activity is resumed.
 */
package ru.lorvabex.citybus.lib;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteState;
import ru.lorvabex.citybus.lib.data.LorvaBexSchedule;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.data.LorvaBexTransport;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexLocationHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexLogHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexStatisticsHelper;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.citybus.lib.widgets.LorvaBexScheduleBarView;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class StationItemActivity extends LorvaBexLocationActivity implements LorvaBexRequestCallback, LorvaBexScheduleBarView.ScheduleBarDelegate {
	private static final String TAG = "StationItemActivity";

	/**
	 * Also used as the key for the current stop id in the saved instance state.
	 */
	public static final String EXTRA_POINT_ID = "PointId";
	/**
	 * Key of an optional long array of route ids that seeds m_RouteFilter.
	 */
	public static final String EXTRA_ROUTES_LIST = "ru.lorvabex.citybus.EXTRA_ROUTES_LIST";
	public static final String EXTRA_MODE = "Mode";
	public static final String EXTRA_SCHEDULE_DATE = "ScheduleDate";
	
	/**
	 * m_Database is opened in onResume and closed in onPause; the background loaders open their
	 * own connections instead.
	 */
	private LorvaBexDatabaseHelper m_DatabaseHelper;
	private SQLiteDatabase m_Database;
	
	private LorvaBexStationItemAdapter m_Adapter;
	
	private ListView listView;
	private ProgressBar processIndicator;
	private LorvaBexScheduleBarView scheduleBar;
	
	/**
	 * Ids of the routes the user selected in the header; an empty set means every route is shown.
	 * The live parser and the schedule query both read it.
	 */
	private HashSet<Long> m_RouteFilter;
	
	private OnClickListener m_CallbackReverse;
	private OnClickListener m_CallbackAddFavorite;
	private OnClickListener m_CallbackViewMap;	
	private OnClickListener m_CallbackViewRoute;
	private OnClickListener m_CallbackForecastMode;	
	private OnClickListener m_CallbackRouteClick;
	
	/**
	 * Number of consecutive failed server requests; any success resets it to 0.
	 */
	private int m_ErrorsCount = 0;
	/**
	 * Exists only between onResume and onPause; a shut-down executor cannot be restarted, so each
	 * resume creates a new one.
	 */
	private ScheduledThreadPoolExecutor m_RefreshExecutor;
	private Runnable m_RefreshTask;
	/**
	 * Chooses what the arrival column shows, cycling 0 to 3; reloadSchedule forces it to 1.
	 */
	private int m_ForecastMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_station_item);
		
		m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());
		
		m_ForecastMode = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FORECASTMODE", 0);
		
		setupActionBar();
		
		m_RouteFilter = new HashSet<Long>();
		
		scheduleBar = (LorvaBexScheduleBarView) findViewById(R.id.scheduleBar);
		listView = (ListView)findViewById(R.id.listViewStationItem);
		processIndicator = (ProgressBar) findViewById(R.id.progressBarStationItemProcess);
		
		scheduleBar.setDelegate(this);
		
		Intent intent = getIntent();
		// The default of -1 means no stop was passed; in that case nothing below runs, so no data
		// loads and every callback stays null.
		long pointId = intent.getLongExtra(EXTRA_POINT_ID, -1);
		
		if (pointId != -1) {
			Log.d(TAG, String.valueOf(pointId));
			
			// A saved id takes precedence over the intent extra, so after recreation the screen
			// keeps the stop picked with the reverse button rather than the one it was opened
			// with.
			if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_POINT_ID)) {
				pointId = savedInstanceState.getLong(EXTRA_POINT_ID);
			}
			
			long[] filterItems = intent.getExtras().getLongArray(EXTRA_ROUTES_LIST);
			if (filterItems != null) {
				for (int i = 0; i < filterItems.length; i++) {
					m_RouteFilter.add(filterItems[i]);
				}
			}
			
			// onPostExecute is posted to the main thread and cannot run until onCreate returns, so
			// the listeners created below already exist when the header row is first bound.
			supportExecuteAsyncTask(new DataLoader(pointId), (Void[]) null);	
		
			m_CallbackReverse = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Moves to the next stop of the same group and clears the rows, then reloads
					// using whichever source the current mode needs.
					m_Adapter.nextPoint();
					
					if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS) {
						reloadData();
					} else {
						reloadSchedule();
					}
				}
			};
			
			m_CallbackAddFavorite = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Non-premium users may keep at most two saved points: with a count of 2 or
					// more, only the premium error appears and nothing is inserted.
					if (!isPremium()) {
						long count = LorvaBexDatabaseHelper.getRowsCount(m_Database, "MyPoints");
						if (count >= 2) {
							showPremiumError();
							return;
						}
					}
					
					final LorvaBexStoppoint point = m_Adapter.getPoint();
					// The point is saved before the dialog opens; the dialog only confirms the
					// save and offers Edit, which opens the editor for the new row's id.
					final LorvaBexMyPoint myPoint = LorvaBexMyPoint.insert(m_Database, point.Name, point.Id);
					final Context context = StationItemActivity.this;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(getResources().getString(R.string.toast_point_x_added_to_favorites, point.Name))
						.setTitle(R.string.title_activity_my_points);
					builder.setPositiveButton(R.string.text_close, null);
					builder.setNeutralButton(R.string.text_edit, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(StationItemActivity.this, MyPointEditActivity.class);
							intent.putExtra("MyPointId", myPoint.Id);
							startActivityWithAnimation(intent);		
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
				}
			};
			
			m_CallbackViewMap = new OnClickListener() {
				@Override
				public void onClick(View v) {
					LorvaBexStoppoint point = m_Adapter.getPoint();				
					
					Intent intent = new Intent(StationItemActivity.this, MapActivity.class)
						.addCategory("ru.lorvabex.krasbus.CATEGORY_POINT")
						.putExtra("ru.lorvabex.krasbus.EXTRA_POINT_ID", point.Id);
					
					startActivityWithAnimation(intent);						
				}
			};
			
			m_RefreshTask = new Runnable() {
				@Override
				public void run() {
					// The executor calls this on its own thread, while reloadData touches views
					// and starts an AsyncTask, so the work is posted to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							reloadData();
						}});
				}
			};
			
			m_CallbackViewRoute = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// the sign of the tag encodes the route direction
					long id = (Long)v.getTag();
					
					// For example, a tag of -12 gives direction -1, id 12 and a Direction extra of
					// false; a tag of 12 gives Direction true.
					int direction = (id > 0) ? 1 : -1;
					id *= direction;
									
					Intent intent = new Intent(StationItemActivity.this, RouteItemActivity.class);
					intent.putExtra("RouteId", id);
					intent.putExtra("Direction", direction == 1);
					intent.putExtra("ru.lorvabex.krasbus.EXTRA_POINT_ID", m_Adapter.getPoint().Id);
					
					startActivityWithAnimation(intent);							
				}
			};			
			
			m_CallbackForecastMode = new OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Cycles 0, 1, 2, 3, then back to 0. A redraw is enough because every row
					// already holds its time, distance and station count.
					m_ForecastMode++;
					
					if (m_ForecastMode == 4)
						m_ForecastMode = 0;
					
					m_Adapter.notifyDataSetChanged();
				}
			};
			
			m_CallbackRouteClick = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is the route's Long id. A tap toggles that id in the filter, the
					// button's selected state mirrors membership, and the reload applies the new
					// filter.
					if (m_RouteFilter.contains(v.getTag())) {
						m_RouteFilter.remove(v.getTag());
					} else {
						m_RouteFilter.add((Long)v.getTag());
					}
					v.setSelected(m_RouteFilter.contains(v.getTag()));
					
					if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS) {
						reloadData();
					} else {
						reloadSchedule();
					}
				}
			};
			
			FrameLayout adLayout = (FrameLayout)findViewById(R.id.frameLayoutRoot);
			showAdvertising(adLayout);
			
			// Statistics are recorded only for positive stop ids.
			if (pointId > 0) {
				LorvaBexStatisticsHelper.addTransaction(getContext(), "station", String.valueOf(pointId));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.station_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		int id = item.getItemId();
		// Both the Up arrow and back (see onBackPressed) close the screen with the activity's
		// animation.
		if (id == android.R.id.home) {
			finishWithAnimation();
		} else if (id == R.id.action_home) {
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
		
		// onPause closes the connection, so each resume opens it again before any row is bound.
		m_Database = m_DatabaseHelper.getWritableDatabase();
		
		m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);
		// An initial delay of 0 refreshes as soon as the screen resumes; after that the delay is
		// the stored period in seconds (15 by default), counted from the end of each run.
		m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0, 
				m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), 
				TimeUnit.SECONDS);
	}
	
	@Override
	protected void onPause() {
		// Stops future timer runs; a reload already posted to the UI thread may still execute.
		m_RefreshExecutor.shutdown();
		m_RefreshExecutor = null;
		
		m_Database.close();
		
		super.onPause();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The catch also covers the period before DataLoader finishes: getPoint on a null adapter
		// throws, and then no state is saved.
		try {
			outState.putLong(EXTRA_POINT_ID, m_Adapter.getPoint().Id);
			outState.putInt(EXTRA_MODE, scheduleBar.getMode());
			outState.putLong(EXTRA_SCHEDULE_DATE, scheduleBar.getDate().getTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Falls back to live mode and the current time. Only a non-live mode is restored, because
		// live is already the default.
		int mode = savedInstanceState.getInt(EXTRA_MODE, LorvaBexScheduleBarView.MODE_GPS);
		long date = savedInstanceState.getLong(EXTRA_SCHEDULE_DATE, System.currentTimeMillis());
		
		if (mode != LorvaBexScheduleBarView.MODE_GPS) {
			scheduleBar.setMode(mode);
			scheduleBar.setDate(new Date(date));
			// If the adapter isn't built yet, both calls return early; DataLoader's completion
			// then loads the schedule because the mode has already been set.
			dateChanged(scheduleBar, new Date(date));
			modeChanged(scheduleBar, mode);
		}
	}
	
	/**
	 * Sends {"PointId": id} to getNearestRoutes. The activity is the connector's delegate, so the
	 * reply arrives in onRequestSuccess or onRequestError.
	 */
	private void reloadData() {
		if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN || m_Adapter == null)
			return;
		
		JSONObject payload = new JSONObject();
		try {
			payload.put("PointId", m_Adapter.getPoint().Id);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
		connector.setDelegate(this);
		connector.setMethod("getNearestRoutes");
		supportExecuteAsyncTask(connector, payload);	
	}
	
	private void reloadSchedule() {
		if (scheduleBar.getMode() != LorvaBexScheduleBarView.MODE_PLAN || m_Adapter == null)
			return;
		
		// Clearing the rows first leaves only the header (getCount returns 1) while the schedule
		// loads.
		m_Adapter.setData(null);
		m_ForecastMode = 1;
		
		supportExecuteAsyncTask(new ScheduleLoader(), (Void[])null);	
	}
	
	public void actionSetStationAlarm(View view) {
		final LorvaBexStoppoint point = m_Adapter.getPoint();
		
		// Registers a geofence named REGION_GEO_ALERT around the stop, which starts a service when
		// it fires.
		Intent intent = LorvaBexIntentHelper.startGeofenceService(getContext(), point.Name, "REGION_GEO_ALERT");  

		// With request code 0 and FLAG_UPDATE_CURRENT, a later alarm reuses the same PendingIntent
		// and replaces its extras; FLAG_ONE_SHOT lets it be sent only once.
		PendingIntent locationIntent = PendingIntent.getService(getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);   
				 
		m_LocationHelper.addGeofence("REGION_GEO_ALERT", point.Lat, point.Lon, 500, 1, 21600000L, locationIntent, new LorvaBexLocationHelper.OperationResultsCallback() {
			
			@Override
			public void success() {
				showToast(R.string.toast_notification_registered);
			}
			
			@Override
			public void failed(String error) {
				showToast(R.string.toast_can_not_register_nofification);
			}
		});							
	}
	
	/**
	 * Loads the stop with its schedule flag, routes and group points on a background connection,
	 * then builds the adapter on the UI thread.
	 */
	private class DataLoader extends AsyncTask<Void, Void, LorvaBexStoppoint> {
		private final long mPointId;
		
		public DataLoader(long pointId) {
			mPointId = pointId;
		}
		
		@Override
		protected void onPreExecute() {					
			processIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected LorvaBexStoppoint doInBackground(Void... params) {
			LorvaBexDatabaseHelper databaseHelper = LorvaBexDatabaseHelper.getInstance(StationItemActivity.this);
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			
			LorvaBexStoppoint point = null;
			// Any exception returns null, including a NullPointerException when select yields no
			// point.
			try {
				point = LorvaBexStoppoint.select(database, mPointId);
				point.hasSchedule(database);
				LorvaBexDatabaseHelper.getRoutesForStoppoint(database, point);
				LorvaBexDatabaseHelper.getPointsForGroup(database, point.getGroup(database));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				database.close();
			}
			
			return point;
		}
		
		@Override
		protected void onPostExecute(LorvaBexStoppoint result) {
			// A point missing from the data or a failed query leaves the screen empty.
			if (result == null) {
				processIndicator.setVisibility(View.GONE);
				return;
			}
			
			m_Adapter = new LorvaBexStationItemAdapter(StationItemActivity.this, result.getGroup(m_Database), result);
			listView.setAdapter(m_Adapter);
					
			// The schedule bar, and with it plan mode, is offered only for stops that have a
			// schedule.
			scheduleBar.setVisibility(result.hasSchedule(m_Database) ? View.VISIBLE : View.GONE);
			
			// The mode may already have been restored by onRestoreInstanceState, so the matching
			// loader is picked here.
			if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS) {
				reloadData();
			} else {
				reloadSchedule();
			}
		}
	}	
	
	@Override
	public void onRequestStarted(AsyncTask<?, ?, ?> task) {
		processIndicator.setVisibility(View.VISIBLE);		
	}

	@Override
	public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
		// A success resets the failure streak; parsing and database lookups are moved off the UI
		// thread.
		m_ErrorsCount = 0;
		
		LorvaBexRoutesStatesParseTask parseTask = new LorvaBexRoutesStatesParseTask();
		supportExecuteAsyncTask(parseTask, result);
	}

	@Override
	public void onRequestError(AsyncTask<?, ?, ?> task, Exception ex) {
		m_ErrorsCount++;
		processIndicator.setVisibility(View.GONE);
		
		// From the third consecutive failure onward, each further failure clears the rows to the
		// header alone, shows the toast again and calls rotateServer, because the count only
		// resets on success.
		if (m_ErrorsCount >= 3) {				
			m_Adapter.setData(null);
			
			Toast.makeText(this, R.string.toast_no_connection, Toast.LENGTH_SHORT).show();
			
			LorvaBexSettingsHelper.getInstance(this).rotateServer(this);
		}
	}
	
	private class LorvaBexRoutesStatesParseTask extends AsyncTask<String, Void, LorvaBexRouteState[]> {

		@Override
		protected LorvaBexRouteState[] doInBackground(String... params) {
			// Expects a JSON array whose items hold Route, Transport, Direction, EstimateTime,
			// EstimateDistance and EstimateCount.
			ArrayList<LorvaBexRouteState> result = new ArrayList<LorvaBexRouteState>();
			// Its own connection: onPause closes m_Database while this may still run.
			SQLiteDatabase database = LorvaBexDatabaseHelper.getInstance(StationItemActivity.this).getWritableDatabase();
			
			try {
				JSONArray array = new JSONArray(params[0]);
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					
					JSONObject route = item.getJSONObject("Route");
					JSONObject transport = item.getJSONObject("Transport");
					
					int routeId = route.getInt("Id");					
					int routeDirection = item.getInt("Direction");
					double estimateTime = item.getDouble("EstimateTime");
					double estimateDistance = item.getDouble("EstimateDistance");
					int estimateStations = item.getInt("EstimateCount");
									
					LorvaBexRoute r =  LorvaBexDatabaseHelper.getRoute(database, routeId);
					// Results for routes that are missing from the local database are dropped.
					if (r == null) continue;
					
					if (m_RouteFilter.size() == 0 || m_RouteFilter.contains(r.Id)) {
						LorvaBexRouteState state = new LorvaBexRouteState();
						state.RouteId = r.Id;
						state.RouteNumber = r.Route;
						state.TransportType = r.Type;
						state.EstimateTime = estimateTime;
						state.RouteDirection = routeDirection;
						state.EstimateDistance = estimateDistance;
						state.EstimateStations = estimateStations;
						state.IsLowFloor = transport.getBoolean("LowFloor");
						state.TransportId = transport.getLong("Id");
						
						// Direction 1 keeps the route's own start and end; any other value swaps
						// them, so RouteEndPointName is always the terminus the vehicle heads to.
						if (routeDirection == 1) {
							state.RouteBeginPointName = r.getStartPoint(database).Name;
							state.RouteEndPointName = r.getEndPoint(database).Name;
						} else {
							state.RouteEndPointName = r.getStartPoint(database).Name;
							state.RouteBeginPointName = r.getEndPoint(database).Name;
						}
						
						result.add(state);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();
			}
			
			// Soonest arrival first.
			Collections.sort(result, new Comparator<LorvaBexRouteState>() {
				@Override
				public int compare(LorvaBexRouteState lhs, LorvaBexRouteState rhs) {
					return Double.compare(lhs.EstimateTime, rhs.EstimateTime);
				}
			});
			
			return result.toArray(new LorvaBexRouteState[0]);
		}
		
		@Override
		protected void onPostExecute(LorvaBexRouteState[] result) {
			// Results that arrive after the user switched to plan mode are discarded, so they
			// can't overwrite schedule rows.
			if (scheduleBar.getMode() != LorvaBexScheduleBarView.MODE_PLAN) {
				m_Adapter.setData(result);
				
				((FrameLayout.LayoutParams)processIndicator.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
				processIndicator.setVisibility(View.GONE);
			}
		}
	}
	
	private class ScheduleLoader extends AsyncTask<Void, Void, LorvaBexRouteState[]> {
		
		@Override
		protected void onPreExecute() {					
			processIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected LorvaBexRouteState[] doInBackground(Void... params) {
			SQLiteDatabase database = LorvaBexDatabaseHelper.getInstance(StationItemActivity.this).getWritableDatabase();
			try {
				// The date, stop id and filter are read on the background thread at the moment the
				// task runs.
				return LorvaBexSchedule.select(database, scheduleBar.getDate(), m_Adapter.getPoint().Id, m_RouteFilter);
			} finally {
				database.close();
			}
		}
		
		@Override
		protected void onPostExecute(LorvaBexRouteState[] result) {
			m_Adapter.setData(result);
						
			processIndicator.setVisibility(View.GONE);
		}
	}

	/**
	 * Position 0 is always the header. getCount gives 1 while m_List is null (loading or cleared),
	 * 2 for an empty list (header plus a no-data row) and n+1 otherwise; for example, 5 states
	 * give 6 positions.
	 */
	private class LorvaBexStationItemAdapter extends BaseAdapter {
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ROW = 1;
		private static final int TYPE_NODATA = 2;
		private static final int TYPE_PREMIUM = 3;
		
		private final LayoutInflater m_Inflater;
		private final Context m_Context;
		private LorvaBexStoppoint m_Point;
		private final LorvaBexStoppointsGroup m_Group;

		private LorvaBexRouteState[] m_List;
		
		public LorvaBexStationItemAdapter(Context context, LorvaBexStoppointsGroup group, LorvaBexStoppoint point) {
			m_Context = context;
			m_Group = group;
			m_Point = point;
			m_Inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}				
		
		public void nextPoint() {			
			// Finds the current stop's index in its group and wraps around. For example, with 3
			// points and index 2, i becomes 3 and resets to 0; a stop not found (-1) also leads to
			// index 0.
			int i = Arrays.asList(m_Group.getPoints(m_Database)).indexOf(m_Point);
			i++;
			if (i >= m_Group.getPoints(m_Database).length)
				i = 0;
			
			m_Point = m_Group.getPoints(m_Database)[i];
			// Loads the new stop's routes for the header buttons, then clears the rows so the
			// caller's reload fills them.
			LorvaBexDatabaseHelper.getRoutesForStoppoint(m_Database, m_Point);
			setData(null);
		}		
		
		public LorvaBexStoppoint getPoint() {
			return m_Point;
		}
		
		public void setData(LorvaBexRouteState[] data) {
			m_List = data;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return m_List == null ? 1 : m_List.length == 0 ? 2 : m_List.length + 1;
		}

		@Override
		public Object getItem(int position) {
			// The header has no item; row n maps to m_List[n-1].
			return position == 0 ? null : m_List[position - 1];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return TYPE_HEADER;
			} 
			
			if (m_List != null && m_List.length == 0) {
				return TYPE_NODATA;
			}
			
			// Without premium, only the first three data rows are shown: position 3 (row index 2)
			// is a normal row, while position 4 and beyond show the premium placeholder.
			if (isPremium() == false && position - 1 > 2) { 
				return TYPE_PREMIUM;
			}
			
			return TYPE_ROW;
		}

		@Override
		public int getViewTypeCount() {
			// Four view types keep convertView reuse matched to the layout each type inflates.
			return 4;
		}		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = convertView;
			
			switch(getItemViewType(position)) {
				case TYPE_HEADER : {
					if (resultView == null) {
						resultView = m_Inflater.inflate(R.layout.row_station_header, parent, false);
					}

					TextView txtTitle = (TextView)resultView.findViewById(R.id.textViewGroupTitle);
					TextView txtSubtitle = (TextView)resultView.findViewById(R.id.textViewGroupSubtitle);
					TextView txtPointTitle = (TextView)resultView.findViewById(R.id.textViewStationItemTitle);
					FlowLayout layoutRoutes = (FlowLayout)resultView.findViewById(R.id.flowLayoutGroupRoutesList);
					
					LorvaBexStoppointsGroup item = m_Group;
					
					txtTitle.setText(item.Name);
					// The hint is shown in parentheses, and cleared when empty so a recycled
					// header doesn't keep an old value.
					if (item.Hint.length() > 0) {
						txtSubtitle.setText(String.format("(%s)", item.Hint));
					} else {
						txtSubtitle.setText("");
					}

					txtPointTitle.setText(m_Point.Desc);
						
					ImageView reverseView = (ImageView) resultView.findViewById(R.id.imageViewStationItemReverse);
					reverseView.setOnClickListener(m_CallbackReverse);	
										
					// The reverse button is only useful when the group holds another stop to
					// switch to.
					if (m_Group.getPoints(m_Database).length == 1) {
						reverseView.setVisibility(View.GONE);
					} else {
						reverseView.setVisibility(View.VISIBLE);
					}
					
					ImageView favoriteView = (ImageView) resultView.findViewById(R.id.imageViewStationItemFavorites);
					favoriteView.setOnClickListener(m_CallbackAddFavorite);	
					
					ImageView locationView = (ImageView) resultView.findViewById(R.id.imageViewStationItemLocation);
					locationView.setOnClickListener(m_CallbackViewMap);	
					
					// Route buttons are rebuilt on every bind; each is tagged with its route id
					// and marked selected when that id is in the filter.
					layoutRoutes.removeAllViews();
					LorvaBexRoute[] routes  = m_Point.Routes.toArray(new LorvaBexRoute[0]);
					
					for (int i = 0; i < routes.length; i++) {
						LorvaBexRouteButton routeNum = new LorvaBexRouteButton(m_Context);
						routeNum.setSizeScale(0.9f);
						routeNum.setRoute(routes[i]);						
						routeNum.setClickable(true);
						routeNum.setTag(routes[i].Id);
						routeNum.setOnClickListener(m_CallbackRouteClick);
						routeNum.setSelected(m_RouteFilter.contains(routeNum.getTag()));

						ViewGroup.LayoutParams flparams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						layoutRoutes.addView(routeNum, flparams);
					}
					break;
				}
				case TYPE_ROW : {
					final LorvaBexRouteState item = m_List[position - 1];
					
					if (resultView == null) {
						resultView = m_Inflater.inflate(R.layout.row_station_route_state, parent, false);						
					}
					
					ImageView routeImage = (ImageView)resultView.findViewById(R.id.imageViewRouteIcon);
					TextView textViewEndPoint = (TextView)resultView.findViewById(R.id.textViewEndPointName);
					TextView textViewEstimateTime = (TextView)resultView.findViewById(R.id.textViewEstimateTime); 
					ImageView imageRouteType = (ImageView)resultView.findViewById(R.id.imageViewStationRouteDirection);
					View badgeView = resultView.findViewById(R.id.frameLayoutRouteNumber);
					LorvaBexRouteButton route = (LorvaBexRouteButton)resultView.findViewById(R.id.textViewRouteNumber);
				 	
					route.setRoute(LorvaBexDatabaseHelper.getRoute(m_Database, item.RouteId));
					textViewEndPoint.setText(item.RouteEndPointName);					
					
					// The signed tag carries the direction to m_CallbackViewRoute; for example,
					// route 12 with direction -1 gives -12.
					route.setTag(item.RouteId * item.RouteDirection);
					route.setOnClickListener(m_CallbackViewRoute);	

					imageRouteType.setOnClickListener(actionChangeIconColor);
					
					
					// An estimate of up to half a minute shows "now" in every mode; for example,
					// 0.4 shows now, while 0.6 rounds to 1 minute.
					if (item.EstimateTime <= 0.5) {
						textViewEstimateTime.setText(R.string.text_now);	
					} else {
						// Mode 0 shows minutes and mode 1 a clock time. Mode 2 shows metres in
						// live mode and minutes in plan mode; mode 3 shows the station count in
						// live mode and a clock time in plan mode.
						switch(m_ForecastMode)  {
							case 0 :{
								textViewEstimateTime.setText(m_Context.getResources().getString(R.string.text_some_min, (int)Math.round(item.EstimateTime)));
								break;
							}
							case 1 : {
								// For example, an estimate of 7.6 rounds to 8, and the current
								// time plus 8 minutes is shown in the short time format.
								Calendar cal = Calendar.getInstance();
								cal.add(Calendar.MINUTE, (int)Math.round(item.EstimateTime));
								DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
								
								textViewEstimateTime.setText(m_Context.getResources().getString(R.string.text_at_time, df.format(cal.getTime())));	
								break;
							}
							case 2 : {
								if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN) {
									textViewEstimateTime.setText(m_Context.getResources().getString(R.string.text_some_min, (int)Math.round(item.EstimateTime)));
								} else {
									textViewEstimateTime.setText(m_Context.getResources().getString(R.string.text_d_meters, (int)Math.round(item.EstimateDistance)));	
								}
								
								break;
							}
							case 3 : {
								if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN) {
									Calendar cal = Calendar.getInstance();
									cal.add(Calendar.MINUTE, (int)Math.round(item.EstimateTime));
									DateFormat df = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
									
									textViewEstimateTime.setText(m_Context.getResources().getString(R.string.text_at_time, df.format(cal.getTime())));	
								} else {
									textViewEstimateTime.setText(m_Context.getResources().getString(R.string.text_d_stations, item.EstimateStations));
								}
								
								break;
							}
						}
					}

					textViewEstimateTime.setClickable(true);
					textViewEstimateTime.setOnClickListener(m_CallbackForecastMode);	
					
					Drawable drawableBackground = null;
						
					// Picks the direction icon by transport type; buses hide the small route
					// image, while the other types show their own.
					switch(item.TransportType) {
						case LorvaBexRoute.ROUTE_TYPE_BUS : {
							drawableBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_direction_bus, null).mutate();
							routeImage.setVisibility(View.INVISIBLE);
							break;
						}
						case LorvaBexRoute.ROUTE_TYPE_TROLL : {
							drawableBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_direction_troll, null).mutate();
							routeImage.setVisibility(View.VISIBLE);
							routeImage.setImageResource(R.drawable.ic_troll_small_bordered);
							break;						
						} 
						case LorvaBexRoute.ROUTE_TYPE_TRAM : {
							drawableBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_direction_tram, null).mutate();
							routeImage.setVisibility(View.VISIBLE);
							routeImage.setImageResource(R.drawable.ic_tram_small_bordered);
							break;							
						}
						case LorvaBexRoute.ROUTE_TYPE_TRAIN : {
							drawableBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_direction_train, null).mutate();
							routeImage.setVisibility(View.VISIBLE);
							routeImage.setImageResource(R.drawable.ic_train_small_bordered);		
							break;						
						}					
					}
					// A transport with a saved color tints the icon; tapping the icon changes that
					// color through actionChangeIconColor.
					LorvaBexTransport transport = LorvaBexTransport.select(m_Database, item.TransportId);
					if (transport != null) {
						drawableBackground.setColorFilter(m_SettingsHelper.getIconColor(transport.color), PorterDuff.Mode.SRC_ATOP);
					}
					imageRouteType.setImageDrawable(drawableBackground);		
					
					imageRouteType.setTag(item.TransportId);
					
					ImageView irl = (ImageView)resultView.findViewById(R.id.imageViewLowFloor);
					irl.setVisibility(item.IsLowFloor ? View.VISIBLE : View.GONE);
					
					// Rows occupy positions 1 to n, so position n is the last row; for example,
					// with 4 rows, position 4 gets the closing background.
					if (position == m_List.length) {
						resultView.setBackgroundResource(R.drawable.row_white_last_normal);
					} else {
						resultView.setBackgroundResource(R.drawable.row_white_middle_normal);
					}
					
					float size = getContext().getResources().getDimension(R.dimen.route_num_badge);
					
					// The badge frame is the route button's size plus the badge dimension in
					// height and half of it in width.
					ViewGroup.LayoutParams params = badgeView.getLayoutParams();
					params.height = route.getLayoutParams().height  + (int)size;
					params.width = route.getLayoutParams().width + (int)size/2;
					badgeView.setLayoutParams(params);
					break;
				}
				case TYPE_NODATA : {			
					if (resultView == null) {
						resultView = m_Inflater.inflate(R.layout.row_no_data, parent, false);
					}
					
					TextView txtTitle = (TextView)resultView.findViewById(R.id.textViewTitle);
					txtTitle.setText(R.string.text_no_transport);			
					// The no-data row is always the last row, so it always gets the closing
					// background.
					resultView.setBackgroundResource(R.drawable.row_white_last_normal);		
					break;
				} 
				case TYPE_PREMIUM : {
					if (resultView == null) {
						resultView = m_Inflater.inflate(R.layout.row_no_data, parent, false);
					}
					
					TextView txtTitle = (TextView)resultView.findViewById(R.id.textViewTitle);
					txtTitle.setText(R.string.text_premium_needed);			
				
					if (position == m_List.length) {
						resultView.setBackgroundResource(R.drawable.row_white_last_normal);
					} else {
						resultView.setBackgroundResource(R.drawable.row_white_middle_normal);	
					}
					
					break;
				} 
			}
			
			return resultView;
		}
	}

	@Override
	public void modeChanged(LorvaBexScheduleBarView sender, int mode) {		
		// Switching to plan mode reads the local schedule; any other mode asks the server.
		if (mode == LorvaBexScheduleBarView.MODE_PLAN) {
			reloadSchedule();
		} else {
			reloadData();
		}
	}

	@Override
	public void dateChanged(LorvaBexScheduleBarView sender, Date date) {
		// The date matters only to the schedule, so changes in live mode are ignored.
		if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN) {
			reloadSchedule();
		}
	}
	
	
	/**
	 * The icon's tag is the transport id. The first tap stores color 1 for that transport and each
	 * later tap increments it; the write runs on a new thread, then the rows are redrawn on the UI
	 * thread.
	 */
	public OnClickListener actionChangeIconColor = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			final long id = (Long)v.getTag();			
						
			new Thread(new Runnable() {
				@Override
				public void run() {
					final LorvaBexTransport transport = LorvaBexTransport.select(m_Database, id);
					if (transport == null) {
						LorvaBexTransport.insert(m_Database, id, 1);
					} else {
						transport.color++;
						LorvaBexTransport.update(m_Database, transport);
					}
					
					LorvaBexLogHelper.i("TRANSPORT_COLOR_CHANGED");
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							m_Adapter.notifyDataSetChanged();
						}
					});
				}
			}).start();	
		}
	};		
	
}
