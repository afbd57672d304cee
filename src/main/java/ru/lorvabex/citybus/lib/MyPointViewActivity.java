/*
 * Shows one saved stop from the local database as a list: a header row with the stop, its optional
 * destination group and its alert setting, then one row per route with the soonest arrival and,
 * when known, the next one. In live mode a scheduler that runs only between onResume and onPause
 * posts reloadData to the UI thread. reloadData sends the stop to the server, and the reply is
 * parsed, filtered and grouped on a background task. In plan mode ScheduleLoader reads the
 * timetable for the date picked in the schedule bar instead. Both paths end in the adapter's
 * setData. The header also lets the user subscribe to push alerts, and a separate action arms a
 * location alert near the stop.
 */
package ru.lorvabex.citybus.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexNotification;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteState;
import ru.lorvabex.citybus.lib.data.LorvaBexSchedule;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexLocationHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexStatisticsHelper;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.citybus.lib.widgets.LorvaBexScheduleBarView;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Screen for a single saved stop. The adapter field is built only after DataLoader finishes, so
 * every path that reads it must cope with it still being null.
 */
public class MyPointViewActivity extends LorvaBexLocationActivity implements LorvaBexRequestCallback, LorvaBexScheduleBarView.ScheduleBarDelegate {

	/**
	 * Intent extra holding the saved stop's row id; it is read in onCreate and passed on to the
	 * edit screen.
	 */
	public static final String EXTRA_MYPOINT_ID = "MyPointId";
	/**
	 * Bundle key for the schedule bar mode; it is only restored when the saved mode is not live
	 * GPS.
	 */
	public static final String EXTRA_MODE = "Mode";
	public static final String EXTRA_SCHEDULE_DATE = "ScheduleDate";

	private LorvaBexDatabaseHelper m_DatabaseHelper;
	/**
	 * Opened in onCreate and onResume, then closed and set to null in onPause, so code that runs
	 * after pause sees null here.
	 */
	private SQLiteDatabase m_Database;
	/**
	 * Kept so a pending subscription request can be cancelled when a new one starts or the screen
	 * pauses.
	 */
	private LorvaBexServerConnector mSubscribeConnector;

	private ProgressBar processIndicator;
	private ListView listView;

	private LorvaBexMyPointItemAdapter m_Adapter;
	private LorvaBexScheduleBarView scheduleBar;

	/**
	 * Drives the filled or hollow bell icon in the header row; it is read from the notifications
	 * table and set to true after a successful subscription.
	 */
	private boolean m_Subscribed;

	private ScheduledThreadPoolExecutor m_RefreshExecutor;
	private Runnable m_RefreshTask;
	/**
	 * Counts failed live requests in a row; it is reset to zero by any successful reply.
	 */
	private int m_ErrorsCount = 0;
	/**
	 * Arrival display mode, cycled 0 to 3 by tapping an estimate: minutes, clock time, distance
	 * and stop count. In plan mode, modes 2 and 3 fall back to minutes and clock time.
	 */
	private int m_ForecastMode = 0;
	private View.OnClickListener m_OnSubscribeCallback;
	private LorvaBexRequestCallback m_SubscribeCallback;
	private View.OnClickListener m_CallbackViewRoute;
	private View.OnClickListener m_CallbackForecastMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_point_view);
		m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());
		m_Database = m_DatabaseHelper.getWritableDatabase();
		m_ForecastMode = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FORECASTMODE", 0);
		setupActionBar();
		scheduleBar = (LorvaBexScheduleBarView) findViewById(R.id.scheduleBar);
		listView = (ListView) findViewById(R.id.listViewMyPointItem);
		processIndicator = (ProgressBar) findViewById(R.id.progressBarMyPointItemProcess);
		scheduleBar.setDelegate(this);
		
		// Загрузка данных
		Intent intent = getIntent();		
		// A missing extra gives -1. DataLoader then returns null on failure, the adapter is never
		// built, and reloadData and reloadSchedule stay no-ops.
		long myPointId = intent.getExtras().getLong(EXTRA_MYPOINT_ID, -1);
		AsyncTaskCompat.executeParallel(new DataLoader(myPointId), (Void[]) null);

		// Задача автоматического обновления
		m_RefreshTask = new Runnable() {
			@Override
			public void run() {
				// The scheduler thread can't touch views, so each tick hands reloadData to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						reloadData();
					}
				});
			}
		};		

		// Подписка на событие оповещения
		m_OnSubscribeCallback = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Asks for confirmation first; only the positive button sends the subscription
				// request.
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MyPointViewActivity.this);
				dialogBuilder.setTitle(R.string.text_notification);
				dialogBuilder.setMessage(R.string.text_subscribe_for_notification);
				dialogBuilder.setNegativeButton(R.string.text_no, null);
				dialogBuilder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						subscribe();
					}
				});
				dialogBuilder.create().show();
			}
		};
		
		// Обработчик подписки на оповещения
		m_SubscribeCallback = new LorvaBexRequestCallback() {
			@Override
			public void onRequestSuccess(AsyncTask<?, ?, ?> task, String response) {
				// If the server sent a Message, it is shown in a dialog and the short toast is
				// skipped, so the user sees a single confirmation.
				boolean messageShown = false;
				try {
					JSONObject result = new JSONObject(response);
					String uuid = result.getString("UUID");
					if (result.has("Message") && result.isNull("Message") == false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyPointViewActivity.this);
						builder.setTitle(R.string.toast_subscribe_success);
						builder.setMessage(result.getString("Message"));
						builder.setPositiveButton(R.string.text_ok, null);
						builder.create().show();
						messageShown = true;
					}
					// The database is null after onPause, so a reply that arrives while paused
					// stores no notification row.
					if (m_Database != null) {
						LorvaBexNotification.insert(m_Database, uuid, m_Adapter.getPoint().Id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The flag and the header redraw happen after the catch, so they run even when the
				// reply could not be parsed.
				m_Subscribed = true;
				m_Adapter.notifyDataSetChanged();
				if (messageShown == false) {
					Toast.makeText(MyPointViewActivity.this, R.string.toast_subscribe_success, Toast.LENGTH_SHORT).show();
				}
			}			
			@Override
			public void onRequestStarted(AsyncTask<?, ?, ?> task) {
			}			
			@Override
			public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
				Toast.makeText(MyPointViewActivity.this, R.string.toast_subscribe_failed, Toast.LENGTH_SHORT).show();
			}
		};
		
		// Просмотр маршрута
		m_CallbackViewRoute = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag packs direction into the sign of the route id. Tag 42 opens route 42
				// with Direction true, while tag -42 gives direction -1, route id 42 and Direction
				// false.
				long routeId = (Long)v.getTag();
				int direction = (routeId > 0 ? 1 : -1);
				routeId *= direction;
				Intent intent = new Intent(MyPointViewActivity.this, RouteItemActivity.class);
				intent.putExtra("RouteId", routeId);
				intent.putExtra("Direction", direction == 1);
				intent.putExtra("ru.lorvabex.krasbus.EXTRA_POINT_ID", m_Adapter.getPoint().PointId);
				startActivityWithAnimation(intent);
			}
		};
		
		// Изменение времени прибытия
		m_CallbackForecastMode = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 0, 1, 2, 3 and back to 0, then redraws every row with the new format.
				m_ForecastMode++;
				if (m_ForecastMode == 4) {
					m_ForecastMode = 0;
				}
				m_Adapter.notifyDataSetChanged();
			}
		};

		// Registration for push messages is only tried when the Play services check passes, and
		// the subscribe request sends the resulting registration id as its token.
		if (checkPlayServices()) {
			registerForGCM();
		}
		super.showAdvertising((FrameLayout) findViewById(R.id.frameLayoutRoot));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.my_point_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		// The home button and the back button both leave through finishWithAnimation.
		if (id == android.R.id.home) {
			finishWithAnimation();
		} else if (id == R.id.action_edit) {
			// Editing is only offered once DataLoader has produced the point.
			if (m_Adapter != null && m_Adapter.getPoint() != null) {
				Intent intent = new Intent(this, MyPointEditActivity.class);
				intent.putExtra(EXTRA_MYPOINT_ID, m_Adapter.getPoint().Id);
				startActivityWithAnimation(intent);
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}		
		return handled;
	}

	@Override
	public void onBackPressed() {
		finishWithAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (m_Database == null) {
			m_Database = m_DatabaseHelper.getWritableDatabase();			
		}
		// A fresh single-thread scheduler is made on each resume, because onPause shuts the
		// previous one down and a shut-down executor can't be restarted.
		m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);
		// The initial delay of 0 runs reloadData at once, then again after each finished run plus
		// the stored period, which defaults to 15 seconds. Before the adapter exists these runs
		// return early, and DataLoader triggers the first load itself.
		m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0, m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), TimeUnit.SECONDS);
		if (m_Adapter != null) {
			// The subscription flag is re-read on every resume except the first, where the adapter
			// does not exist yet and DataLoader reads it instead.
			m_Subscribed = LorvaBexNotification.selectByMyPoint(m_Database, m_Adapter.getPoint().Id) != null;
			m_Adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		// Stopping the scheduler keeps ticks from calling reloadData while the screen is hidden.
		if (m_RefreshExecutor != null) {
			m_RefreshExecutor.shutdown();
			m_RefreshExecutor = null;
		}
		if (mSubscribeConnector != null) {
			mSubscribeConnector.cancel(false);
		}
		// Closes the shared connection and nulls it; onResume reopens it, and background work uses
		// connections of its own.
		m_Database.close();
		m_Database = null;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			// Any exception while reading the bar is printed and skipped, so the super call below
			// still saves the view state.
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
		int mode = savedInstanceState.getInt(EXTRA_MODE, LorvaBexScheduleBarView.MODE_GPS);
		long scheduleDate = savedInstanceState.getLong(EXTRA_SCHEDULE_DATE, System.currentTimeMillis());
		// Live GPS mode is the default and needs no restore. For other modes the date is set
		// before the callbacks so reloadSchedule reads the restored day. If the adapter isn't
		// built yet both callbacks return early, and DataLoader's onPostExecute loads the schedule
		// instead.
		if (mode != LorvaBexScheduleBarView.MODE_GPS) {
			scheduleBar.setMode(mode);
			scheduleBar.setDate(new Date(scheduleDate));
			dateChanged(scheduleBar, new Date(scheduleDate));
			modeChanged(scheduleBar, mode);
		}
	}

	/**
	 * Collapses states to one per route id. The first state seen stays, and the next one supplies
	 * EstimateTimeNext only while it is still -1. With sorted input, route 7 at 3.0, 9.5 and 15.0
	 * becomes one entry at 3.0 with next 9.5, and 15.0 is dropped. The map loses the order, so the
	 * result is sorted by EstimateTime again.
	 */
	private static LorvaBexRouteState[] _groupRoutes(List<LorvaBexRouteState> states) {
		HashMap<Long, LorvaBexRouteState> result = new HashMap<Long, LorvaBexRouteState>();
		for (LorvaBexRouteState state : states) {
			if (result.containsKey(state.RouteId)) {
				LorvaBexRouteState old = result.get(state.RouteId);
				if (old.EstimateTimeNext == -1) {
					old.EstimateTimeNext = state.EstimateTime;
				}
			} else {
				result.put(state.RouteId, state);
			}
		}
		LorvaBexRouteState[] resultList = result.values().toArray(new LorvaBexRouteState[0]);		
		Arrays.sort(resultList, new Comparator<LorvaBexRouteState>() {
			@Override
			public int compare(LorvaBexRouteState lhs, LorvaBexRouteState rhs) {
				return Double.compare(lhs.EstimateTime, rhs.EstimateTime);
			}  			  
		});
		return resultList;
	}

	/**
	 * Live mode only. It does nothing in plan mode, before the adapter exists, or without a stop.
	 * putOpt leaves end_point_group_id out when the point has no end group. A new connector is
	 * made for each call, and its reply comes back to this activity's request callbacks.
	 */
	private void reloadData() {
		// Режим 1 - расписание
		if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN || m_Adapter == null) {
			return;
		}
		JSONObject payload = new JSONObject();		
		try {
			LorvaBexMyPoint point = m_Adapter.getPoint();
			if (point == null || point.Point == null) {
				return;
			}
			payload.put("PointId", point.Point.Id);
			payload.putOpt("end_point_group_id", point.getEndPointGroupId());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
		connector.setDelegate(this);
		connector.setMethod("getNearestRoutes");
		connector.execute(payload);
	}

	/**
	 * Plan mode only. It clears the rows so only the header shows while loading. It also forces
	 * clock-time display, since timetable rows read better as times.
	 */
	private void reloadSchedule() {
		if (scheduleBar.getMode() != LorvaBexScheduleBarView.MODE_PLAN || m_Adapter == null) {
			return;
		}
		m_Adapter.setData(null);
		m_ForecastMode = 1;
		supportExecuteAsyncTask(new ScheduleLoader(), (Void[]) null);
	}

	/**
	 * The token type depends on isKrasBus. RoutesId is sent only when the point has a route
	 * filter, because an empty filter means all routes. Any earlier pending request is cancelled
	 * so only one reply updates the state.
	 */
	private void subscribe() {
		JSONObject payload = new JSONObject();
		try {
			LorvaBexMyPoint myPoint = m_Adapter.getPoint();
			if (isKrasBus()) {
				payload.put("TokenType", "AndroidPUSH");
			} else {
				payload.put("TokenType", "AndroidCityBusPUSH");
			}
			payload.put("Token", getRegistrationId(this));
			payload.put("PointId", myPoint.Point.Id);
			payload.put("AlarmTime", myPoint.Notification);
			payload.put("only_lowfloor", myPoint.LowFloorOnly);
			payload.put("type", myPoint.notificationType);
			if (myPoint.Routes.size() > 0) {
				JSONArray routes = new JSONArray();
				for (LorvaBexRoute route : myPoint.Routes) {
					routes.put(route.Id);
				}
				payload.put("RoutesId", routes);
			}
			payload.putOpt("end_point_group", myPoint.getEndPointGroupId());
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		if (mSubscribeConnector != null) {
			mSubscribeConnector.cancel(false);
		}
		mSubscribeConnector = new LorvaBexServerConnector(this);
		mSubscribeConnector.setDelegate(m_SubscribeCallback);
		mSubscribeConnector.setMethod("setNotification");
		mSubscribeConnector.execute(payload);
	}

	/**
	 * Does nothing until the point and its stop are loaded.
	 */
	public void actionSetStationAlarm(View v) {
		LorvaBexMyPoint myPoint = m_Adapter.getPoint();
		if (myPoint == null) {
			return;
		}
		LorvaBexStoppoint point = myPoint.Point;
		if (point == null) {
			return;
		}
		// The pending intent starts the geofence service once, and FLAG_UPDATE_CURRENT replaces
		// the extras of a matching pending intent. The alert uses the fixed id REGION_GEO_ALERT at
		// the stop's coordinates, and 3600 * 6 * 1000 ms gives the 6 hour lifetime; success and
		// failure are reported by toast.
		PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, 
				LorvaBexIntentHelper.startGeofenceService(getContext(), point.Name, "REGION_GEO_ALERT"), 
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		// Переход 1 - вход в зону, срок действия 6 часов
		m_LocationHelper.addGeofence("REGION_GEO_ALERT", point.Lat, point.Lon, 500f, 1, 3600 * 6 * 1000L, 
				pendingIntent, new LorvaBexLocationHelper.OperationResultsCallback() {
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

	@Override
	public void onRequestStarted(AsyncTask<?, ?, ?> task) {
		processIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Parsing runs on a background task. The progress indicator stays visible until that task
	 * posts its rows.
	 */
	@Override
	public void onRequestSuccess(AsyncTask<?, ?, ?> task, String response) {
		m_ErrorsCount = 0;
		LorvaBexRoutesStatesParseTask parseTask = new LorvaBexRoutesStatesParseTask();
		supportExecuteAsyncTask(parseTask, new String[] { response });
	}

	/**
	 * On the third failure in a row the list is emptied, a no-connection toast is shown and the
	 * server is rotated. The counter is not reset there, so every further failure repeats this
	 * until a request succeeds.
	 */
	@Override
	public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
		m_ErrorsCount++;
		processIndicator.setVisibility(View.GONE);
		if (m_ErrorsCount >= 3) {
			m_Adapter.setData(null);
			Toast.makeText(this, R.string.toast_no_connection, Toast.LENGTH_SHORT).show();
			LorvaBexSettingsHelper.getInstance(this).rotateServer(this);
		}
	}

	@Override
	public void modeChanged(LorvaBexScheduleBarView sender, int mode) {
		if (mode == LorvaBexScheduleBarView.MODE_PLAN) {
			reloadSchedule();
		} else {
			reloadData();
		}
	}

	/**
	 * Only plan mode depends on the date; live mode ignores date changes.
	 */
	@Override
	public void dateChanged(LorvaBexScheduleBarView sender, Date date) {
		if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN) {
			reloadSchedule();
		}
	}

	/**
	 * Loads the saved stop on a background thread with its own connection, closed in finally. Any
	 * failure yields null, which leaves the screen without an adapter.
	 */
	private class DataLoader extends AsyncTask<Void, Void, LorvaBexMyPoint> {

		private final long mPointId;

		public DataLoader(long pointId) {
			mPointId = pointId;
		}

		@Override
		protected void onPreExecute() {
			processIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected LorvaBexMyPoint doInBackground(Void... params) {
			LorvaBexDatabaseHelper databaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			try {
				LorvaBexMyPoint point = LorvaBexMyPoint.select(database, mPointId);
				// Called here with the open connection, and later called with null in
				// onPostExecute after this connection is closed.
				point.Point.hasSchedule(database);
				// Read here as well, since the first onResume ran before the adapter existed.
				m_Subscribed = LorvaBexNotification.selectByMyPoint(database, point.Id) != null;
				return point;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();
			}
			return null;
		}

		/**
		 * Builds the adapter and decides whether the schedule bar is shown. Then, depending on the
		 * bar mode, it starts the first live or timetable load.
		 */
		@Override
		protected void onPostExecute(LorvaBexMyPoint result) {
			if (result != null) {
				m_Adapter = new LorvaBexMyPointItemAdapter(getContext());
				m_Adapter.setPoint(result);
				listView.setAdapter(m_Adapter);
				scheduleBar.setVisibility(result.Point.hasSchedule(null) ? View.VISIBLE : View.GONE);
				if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS) {
					reloadData();
				} else {
					reloadSchedule();
				}
				LorvaBexStatisticsHelper.addTransaction(getContext(), "station", String.valueOf(result.PointId));
			}
		}

	}

	private class LorvaBexRoutesStatesParseTask extends AsyncTask<String, Void, LorvaBexRouteState[]> {

		@SuppressLint("UseSparseArrays")
		@Override
		protected LorvaBexRouteState[] doInBackground(String... params) {
			ArrayList<LorvaBexRouteState> states = new ArrayList<LorvaBexRouteState>();
			try {
				JSONArray result = new JSONArray(params[0]);
				for (int i = 0; i < result.length(); i++) {
					JSONObject routeState = result.getJSONObject(i);
					JSONObject route = routeState.getJSONObject("Route");
					JSONObject transport = routeState.getJSONObject("Transport");
					int routeId = route.getInt("Id");
					int direction = routeState.getInt("Direction");
					double estimateTime = routeState.getDouble("EstimateTime");
					double estimateDistance = routeState.getDouble("EstimateDistance");
					int estimateCount = routeState.getInt("EstimateCount");
					boolean isLowFloor = transport.getBoolean("LowFloor");
					double wayTime = routeState.optDouble("way_time", 0.0);
					// Shifts the estimate by the point's time correction and drops buses already
					// past. With a correction of 5, an estimate of 4.0 becomes -1.0 and is
					// skipped, while 5.3 becomes 0.3 and is later shown as now because it is at
					// most 0.5.
					estimateTime -= m_Adapter.getPoint().timeCorrection;
					if (estimateTime < -0.5) {
						continue;
					}
					// When the point is set to low-floor only, other vehicles are dropped before
					// any route lookup.
					if (m_Adapter.getPoint().LowFloorOnly && isLowFloor == false) {
						continue;
					}
					LorvaBexRoute routeInfo = LorvaBexDatabaseHelper.getRoute(m_Database, routeId);
					if (routeInfo != null) {
						// An empty route list on the point means no filter; otherwise only listed
						// routes are kept. Routes unknown to the local database are always
						// skipped.
						if (m_Adapter.getPoint().Routes.size() == 0 || m_Adapter.getPoint().Routes.contains(routeInfo)) {
							LorvaBexRouteState state = new LorvaBexRouteState();
							state.RouteId = routeId;
							state.RouteNumber = routeInfo.Route;
							state.RouteDirection = direction;
							state.TransportType = routeInfo.Type;
							state.EstimateTime = estimateTime;
							state.EstimateTimeNext = -1;
							state.EstimateDistance = estimateDistance;
							state.EstimateStations = estimateCount;
							state.IsLowFloor = isLowFloor;
							state.wayTime = wayTime;
							// Direction 1 keeps the route's own start and end names; any other
							// value swaps them so the end name is the one the vehicle heads to.
							if (direction == 1) {
								state.RouteBeginPointName = routeInfo.getStartPoint(m_Database).Name;
								state.RouteEndPointName = routeInfo.getEndPoint(m_Database).Name;
							} else {
								state.RouteBeginPointName = routeInfo.getEndPoint(m_Database).Name;
								state.RouteEndPointName = routeInfo.getStartPoint(m_Database).Name;
							}
							states.add(state);
						}
					}
				}
			} catch (Exception e) {
				// A parse error stops the loop, but the states gathered so far are still sorted,
				// grouped and shown.
				e.printStackTrace();
			}
			// Sorting first makes _groupRoutes keep each route's soonest arrival as the main time
			// and the second soonest as the next.
			Collections.sort(states, new Comparator<LorvaBexRouteState>() {
				@Override
				public int compare(LorvaBexRouteState lhs, LorvaBexRouteState rhs) {
					return Double.compare(lhs.EstimateTime, rhs.EstimateTime);
				}
			});
			return _groupRoutes(states);
		}

		@Override
		protected void onPostExecute(LorvaBexRouteState[] result) {
			// After the first result the spinner moves to the bottom-right corner, so later
			// refreshes don't cover the list.
			m_Adapter.setData(result);
			((FrameLayout.LayoutParams)processIndicator.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
			processIndicator.setVisibility(View.GONE);
		}

	}

	private class ScheduleLoader extends AsyncTask<Void, Void, LorvaBexRouteState[]> {

		@Override
		protected void onPreExecute() {
			processIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected LorvaBexRouteState[] doInBackground(Void... params) {
			HashSet<Long> filterRoutes = new HashSet<Long>();
			for (LorvaBexRoute route : m_Adapter.getPoint().Routes) {
				filterRoutes.add(route.Id);
			}
			// A connection of its own, as onPause closes and nulls m_Database under this read.
			SQLiteDatabase database = LorvaBexDatabaseHelper.getInstance(getContext()).getWritableDatabase();
			try {
				List<LorvaBexRouteState> states = Arrays.asList(LorvaBexSchedule.select(database, scheduleBar.getDate(), 
						m_Adapter.getPoint().PointId, filterRoutes));
				return _groupRoutes(states);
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
	 * Rows: position 0 is always the header. Next comes either one no-data row or one row per
	 * state, and positions past the third become premium notices without premium.
	 */
	private class LorvaBexMyPointItemAdapter extends BaseAdapter {

		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ROW = 1;
		private static final int TYPE_NODATA = 2;
		private static final int TYPE_PREMIUM = 3;

		private final Context m_Context;
		private final LayoutInflater m_Inflater;

		private LorvaBexMyPoint m_Point;
		private LorvaBexRouteState[] m_List;

		public LorvaBexMyPointItemAdapter(Context context) {
			super();
			m_Context = context;
			m_Inflater = (LayoutInflater) MyPointViewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setPoint(LorvaBexMyPoint point) {
			m_Point = point;
			notifyDataSetChanged();
		}

		public LorvaBexMyPoint getPoint() {
			return m_Point;
		}

		public void setData(LorvaBexRouteState[] data) {
			m_List = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Worked counts: no list gives 1 (header only) once a point is set, an empty list
			// gives 2 (header plus no-data), and 5 states give 6.
			if (m_List == null) {
				return (m_Point == null ? 0 : 1);
			}
			return m_List.length == 0 ? 2 : m_List.length + 1;
		}

		@Override
		public Object getItem(int position) {
			return (position == 0 ? null : m_List[position - 1]);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			// Four matches the four TYPE constants, so recycled views only reach rows of the same
			// layout type.
			return 4;
		}

		@Override
		public int getItemViewType(int position) {
			// Without premium and with 5 states, positions 1 to 3 are route rows and positions 4
			// and 5 are premium notices.
			if (position == 0) {
				return TYPE_HEADER;
			} else if (m_List != null && m_List.length == 0) {
				return TYPE_NODATA;
			}
			// Без премиума показываются только первые 3 маршрута
			if (!isPremium() && ((position - 1) >= 3)) {
				return TYPE_PREMIUM;
			} else {
				return TYPE_ROW;
			}
		}

		/**
		 * Fills a recycled or newly inflated view according to the row type. Every branch sets its
		 * own text and background, because a recycled view still holds the last row's values.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			switch (getItemViewType(position)) {
			case TYPE_ROW:
				LorvaBexRouteState item = m_List[position - 1];
				if (rowView == null) {
					rowView = m_Inflater.inflate(R.layout.row_my_point_route_state, parent, false);
				}
				LorvaBexRouteButton routeNumber = (LorvaBexRouteButton) rowView.findViewById(R.id.textViewRouteNumber);
				ImageView routeIcon = (ImageView) rowView.findViewById(R.id.imageViewRouteIcon);
				TextView routeEnd = (TextView) rowView.findViewById(R.id.textViewEndPointName);
				TextView routeEstimate = (TextView) rowView.findViewById(R.id.textViewEstimateTime);
				TextView routeEstimateNext = (TextView) rowView.findViewById(R.id.textViewEstimateTimeNext);
				TextView textViewWayTime = (TextView) rowView.findViewById(R.id.textViewWayTime);
				routeNumber.setRoute(LorvaBexDatabaseHelper.getRoute(m_Database, item.RouteId));
				routeEnd.setText(item.RouteEndPointName);
				// The sign of the tag carries direction for the click handler, which splits it
				// back into route id and direction.
				routeNumber.setTag(item.RouteId * item.RouteDirection);
				routeNumber.setOnClickListener(m_CallbackViewRoute);
				if (item.wayTime > 0) {
					textViewWayTime.setText(getString(R.string.text_way_time_f_min, item.wayTime));
				} else {
					textViewWayTime.setText(null);
				}
				// Anything at or under half a minute reads as now, whatever the display mode.
				if (item.EstimateTime <= 0.5) {
					routeEstimate.setText(R.string.text_now);
				} else {
					// Режимы: 0 - минуты, 1 - время, 2 - расстояние, 3 - остановки
					switch (m_ForecastMode) {
					case 0:
						routeEstimate.setText(m_Context.getResources().getString(R.string.text_some_min, 
								(int) Math.round(item.EstimateTime)));
						break;
					// The time is the current clock plus the rounded estimate, in the locale's
					// short time format. An estimate of 7.6 rounds to 8 and shows the time eight
					// minutes from now.
					case 1:
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.MINUTE, (int) Math.round(item.EstimateTime));
						java.text.DateFormat format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
						routeEstimate.setText(m_Context.getResources().getString(R.string.text_at_time,
								format.format(calendar.getTime())));
						break;
					case 2:
						// Plan mode has no distance or stop count, so modes 2 and 3 show minutes
						// and clock time there instead.
						if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN) {
							routeEstimate.setText(m_Context.getResources().getString(R.string.text_some_min, 
									(int) Math.round(item.EstimateTime)));
						} else {
							routeEstimate.setText(m_Context.getResources().getString(R.string.text_d_meters, 
									(int) Math.round(item.EstimateDistance)));
						}
						break;
					case 3:
						if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN) {
							calendar = Calendar.getInstance();
							calendar.add(Calendar.MINUTE, (int) Math.round(item.EstimateTime));
							format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
							routeEstimate.setText(m_Context.getResources().getString(R.string.text_at_time,
									format.format(calendar.getTime())));
						} else {
							routeEstimate.setText(m_Context.getResources().getString(R.string.text_d_stations, 
									item.EstimateStations));
						}
						break;
					}
				}
				routeEstimate.setClickable(true);
				routeEstimate.setOnClickListener(m_CallbackForecastMode);
				// -1 means no second arrival for this route. INVISIBLE keeps the row height,
				// whereas GONE would collapse it.
				if (item.EstimateTimeNext == -1) {
					routeEstimateNext.setVisibility(View.INVISIBLE);
				} else {
					// Timetable rows show the next arrival as a clock time; live rows show it as
					// minutes from now.
					if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN) {
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.MINUTE, (int) Math.round(item.EstimateTimeNext));
						java.text.DateFormat format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
						routeEstimateNext.setText(m_Context.getResources().getString(R.string.text_next_at_time,
								format.format(calendar.getTime())));
					} else {
						routeEstimateNext.setText(m_Context.getResources().getString(R.string.text_next_after_x_min, 
								(int) Math.round(item.EstimateTimeNext)));
					}
					routeEstimateNext.setVisibility(View.VISIBLE);
				}
				// Buses show no icon; the other known types each get their own icon.
				switch (item.TransportType) {
				case LorvaBexRoute.ROUTE_TYPE_BUS:
					routeIcon.setVisibility(View.INVISIBLE);
					break;
				case LorvaBexRoute.ROUTE_TYPE_TROLL:
					routeIcon.setVisibility(View.VISIBLE);
					routeIcon.setImageResource(R.drawable.ic_troll_small_bordered);
					break;
				case LorvaBexRoute.ROUTE_TYPE_TRAM:
					routeIcon.setVisibility(View.VISIBLE);
					routeIcon.setImageResource(R.drawable.ic_tram_small_bordered);
					break;
				case LorvaBexRoute.ROUTE_TYPE_TRAIN:
					routeIcon.setVisibility(View.VISIBLE);
					routeIcon.setImageResource(R.drawable.ic_train_small_bordered);
					break;
				}
				rowView.findViewById(R.id.imageViewLowFloor).setVisibility(item.IsLowFloor ? View.VISIBLE : View.GONE);
				// Route positions run from 1 to length, so position equal to length is the last
				// row and gets the closing background.
				if (position == (m_List.length)) {
					rowView.setBackgroundResource(R.drawable.row_white_last_normal);
				} else {
					rowView.setBackgroundResource(R.drawable.row_white_middle_normal);
				}
				break;
			case TYPE_HEADER:
				if (rowView == null) {
					rowView = m_Inflater.inflate(R.layout.row_my_point_header, parent, false);
				}
				TextView title = (TextView) rowView.findViewById(R.id.textViewMyPointItemName);
				TextView subTitle = (TextView) rowView.findViewById(R.id.textViewMyPointItemPoint);
				TextView textViewHint = (TextView) rowView.findViewById(R.id.textViewHint);
				TextView notification = (TextView) rowView.findViewById(R.id.textViewMyPointItemNotification);
				// The bell icon reflects m_Subscribed, and a tap on it opens the subscription
				// confirmation dialog.
				if (m_Subscribed) {
					notification.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_notification_filled, 0, 0, 0);
				} else {
					notification.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_notification, 0, 0, 0);
				}
				title.setText(m_Point.Name);
				LorvaBexStoppoint stoppoint = m_Point.Point;
				LorvaBexStoppointsGroup group = stoppoint.getGroup(m_Database);
				// Without a destination group the subtitle is the stop name, with the group's hint
				// below it. With one, the subtitle reads from the stop to the group and the hint
				// is cleared.
				if (m_Point.getEndPointGroupId() == null) {
					subTitle.setText(stoppoint.Name);
					if (group != null) {
						textViewHint.setText(group.Hint);
					}
				} else {
					subTitle.setText(getString(R.string.text_from_s_to_s, stoppoint.Name, 
							m_Point.getEndPointGroup(m_Database).Name));
					textViewHint.setText(null);
				}
				// The alert label counts either stops or minutes, depending on the point's
				// notification type.
				if (m_Point.notificationType == LorvaBexMyPoint.NOTIFICATION_STATIONS) {
					notification.setText(getResources().getString(R.string.text_alarm_x_stations, m_Point.Notification));
				} else {
					notification.setText(getResources().getString(R.string.text_alarm_x_minutes, m_Point.Notification));
				}
				notification.setOnClickListener(m_OnSubscribeCallback);
				break;
			case TYPE_PREMIUM:
				if (rowView == null) {
					rowView = m_Inflater.inflate(R.layout.row_no_data, parent, false);
				}
				TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
				txtTitle.setText(R.string.text_premium_needed);
				// Uses the same last-row test as route rows, so the final premium notice closes
				// the list.
				if (position == m_List.length) {
					rowView.setBackgroundResource(R.drawable.row_white_last_normal);
				} else {
					rowView.setBackgroundResource(R.drawable.row_white_middle_normal);
				}
				break;
			// Shown only when the list is empty, so it is always the last row.
			case TYPE_NODATA:
				if (rowView == null) {
					rowView = m_Inflater.inflate(R.layout.row_no_data, parent, false);
				}
				txtTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
				txtTitle.setText(R.string.text_no_transport);
				rowView.setBackgroundResource(R.drawable.row_white_last_normal);
				break;
			default:
				break;
			}
			return rowView;
		}

	}

}
