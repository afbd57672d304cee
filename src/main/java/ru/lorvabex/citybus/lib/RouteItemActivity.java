/*
 * Shows one transit route as a list: a header row with the route's ends and working hours,
 * followed by either live vehicle positions at each stop (GPS mode) or a timetable for one stop at
 * a time (plan mode). onCreate starts LorvaBexRoutePointsLoader, which reads the route and its
 * stops from the local database, builds m_Adapter and then calls reloadData or reloadSchedule
 * depending on the schedule bar's mode. reloadData posts a "getRoutesPosition" request whose reply
 * goes through onRequestSuccess into LorvaBexRoutesPositionParseTask, while reloadSchedule runs
 * ScheduleLoader; both end in m_Adapter.setData. While the activity is resumed, a single-thread
 * executor repeats reloadData, and location updates mark stops near the user. The scheduleBar mode
 * is shared state that every adapter method reads to decide what rows exist.
 */
package ru.lorvabex.citybus.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRoutePoint;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteState;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteWorktime;
import ru.lorvabex.citybus.lib.data.LorvaBexSchedule;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.data.LorvaBexTransport;
import ru.lorvabex.citybus.lib.helpers.LorvaBexLogHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexStatisticsHelper;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.citybus.lib.widgets.LorvaBexScheduleBarView;
import ru.lorvabex.citybus.lib.widgets.LorvaBexScheduleBarView.ScheduleBarDelegate;
import ru.lorvabex.citybus.lib.widgets.LorvaBexScheduleHourView;
import ru.lorvabex.citybus.lib.widgets.LorvaBexTextView;
import ru.lorvabex.mapkit.LorvaBexGeoHelper;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class RouteItemActivity extends LorvaBexLocationActivity implements
		LorvaBexRequestCallback, OnItemClickListener, ScheduleBarDelegate
{
	/**
	 * Not read anywhere in this class.
	 */
	private static final String TAG = RouteItemActivity.class.getSimpleName();

	public static final String EXTRA_MODE = "Mode";
	public static final String EXTRA_ROUTE_ID = "RouteId";
	public static final String EXTRA_DIRECTION = "Direction";
	private static final String EXTRA_LISTVIEWPOSITION = "EXTRA_LISTVIEWPOSITION";
	/**
	 * Id of a stop to scroll to once the route is loaded; -1 means none.
	 */
	public static final String EXTRA_POINT_ID = "ru.lorvabex.krasbus.EXTRA_POINT_ID";
	public static final String EXTRA_SCHEDULE_DATE = "ScheduleDate";

	private ProgressBar processIndicator;

	/**
	 * Its mode (MODE_GPS or MODE_PLAN) decides the adapter's row count, the row types and which
	 * loader runs, so it is read on almost every path.
	 */
	private LorvaBexScheduleBarView scheduleBar;
	private ListView listView;

	/**
	 * Route to show, taken from the intent and then from saved state; -1 means no route, and
	 * onCreate then loads nothing.
	 */
	private long m_RouteId;
	/**
	 * Starting direction only; after the adapter exists, m_Adapter.isForward() is the current
	 * direction.
	 */
	private boolean m_IsForward;
	private long m_PointId;
	/**
	 * Last known user position, or null until the location client connects; getGPSRow uses it to
	 * show the person marker.
	 */
	private Location m_Location;

	/**
	 * Null until LorvaBexRoutePointsLoader finishes successfully, so callers such as reloadData
	 * and reloadSchedule check it first.
	 */
	private LorvaBexRouteItemAdapter m_Adapter;

	/**
	 * Created in onResume and shut down in onPause, so periodic reloads run only while the
	 * activity is in the foreground.
	 */
	private ScheduledThreadPoolExecutor m_RefreshExecutor;
	private Runnable m_RefreshTask;
	private OnClickListener m_ReverseCallback;
	private OnClickListener m_ViewMapCallback;
	private OnClickListener m_FavoriteCallback;
	/**
	 * Count of consecutive failed position requests; reset to zero by any successful response.
	 */
	private int m_ErrorsCount = 0;
	/**
	 * List scroll state from onRestoreInstanceState, applied once the loader has set the adapter.
	 */
	private Parcelable m_ListViewState;

	/**
	 * The activity's connection, open only between onResume and onPause; adapter rows and the
	 * favorite actions read and write through it.
	 */
	private SQLiteDatabase m_Database;
	/**
	 * Stop order preference: 0 lists stops last-to-first and uses the plain direction icons, any
	 * other value keeps list order and uses the "_down" icons.
	 */
	private int m_SettingRouteDirection;
	private LorvaBexDatabaseHelper m_DatabaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_item);

		// Defaults to 1, which is the natural order of the stop lists.
		m_SettingRouteDirection = PreferenceManager.getDefaultSharedPreferences(this).getInt("ru.lorvabex.krasbus.PROPERTY_ROUTE_DIRECTION", 1);
		m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());

		setupActionBar();

		scheduleBar = (LorvaBexScheduleBarView) findViewById(R.id.scheduleBar);
		listView = (ListView) findViewById(R.id.listViewRouteItem);
		listView.setOnItemClickListener(this);

		processIndicator = (ProgressBar) findViewById(R.id.progressBarRouteItemProcess);

		scheduleBar.setDelegate(this);

		// Runs on the executor thread and moves the reload onto the UI thread, because reloadData
		// reads views and starts the server request from there.
		m_RefreshTask = new Runnable()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						reloadData();
					}
				});
			}
		};

		// Flips the direction in the adapter and reloads data for the new direction in whichever
		// mode is active.
		m_ReverseCallback = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Drop the stop selection and scroll state that belonged to the old direction.
				m_PointId = -1;
				m_ListViewState = null;
				m_Adapter.reverse();
				
				if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS)
				{
					reloadData();
				}
				else
				{
					reloadSchedule();
				}
			}
		};

		m_ViewMapCallback = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LorvaBexRoute route = m_Adapter.getRoute();

				// The map screen gets the direction as 1 for forward and -1 for backward, the same
				// encoding used for the server and the favorites table.
				Intent intent = new Intent(RouteItemActivity.this, MapActivity.class).addCategory("ru.lorvabex.krasbus.CATEGORY_ROUTE").putExtra("ru.lorvabex.krasbus.EXTRA_ROUTE_ID", route.Id)
						.putExtra("ru.lorvabex.krasbus.EXTRA_ROUTE_DIRECTION", m_Adapter.isForward() ? 1 : -1);

				startActivityWithAnimation(intent);
			}
		};
		
		m_FavoriteCallback = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addToFavorites();
			}
		};

		Intent intent = getIntent();

		// Intent values come first; saved state below replaces them when the activity is
		// recreated.
		m_RouteId = intent.getLongExtra(RouteItemActivity.EXTRA_ROUTE_ID, -1);
		m_IsForward = intent.getBooleanExtra(RouteItemActivity.EXTRA_DIRECTION, true);
		m_PointId = intent.getLongExtra(RouteItemActivity.EXTRA_POINT_ID, -1);

		if (m_RouteId != -1)
		{
			// Saved state always holds point id -1 (see onSaveInstanceState), so a recreated
			// activity keeps its saved scroll position instead of jumping back to the intent's
			// stop.
			if (savedInstanceState != null && savedInstanceState.containsKey(RouteItemActivity.EXTRA_ROUTE_ID))
			{
				m_RouteId = savedInstanceState.getLong(RouteItemActivity.EXTRA_ROUTE_ID);
				// If the adapter did not exist when state was saved, no direction was stored and
				// this falls back to forward.
				m_IsForward = savedInstanceState.getBoolean(RouteItemActivity.EXTRA_DIRECTION, true);
				m_PointId = savedInstanceState.getLong(RouteItemActivity.EXTRA_POINT_ID, m_PointId);
			}

			// Loads the route off the UI thread; everything that needs m_Adapter waits for its
			// onPostExecute.
			supportExecuteAsyncTask(new LorvaBexRoutePointsLoader());
			
			showAdvertising((FrameLayout) findViewById(R.id.frameLayoutRoot));
			
			// Statistics are recorded only for positive route ids.
			if (m_RouteId > 0)
			    LorvaBexStatisticsHelper.addTransaction(getContext(), "route", String.valueOf(m_RouteId));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.route_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for the two items handled here and defers every other item to the
		// superclass.
		boolean result = true;
		final int id = item.getItemId();

		if (id == android.R.id.home)
		{
			finishWithAnimation();
		}
		else if (id == R.id.action_home)
		{
			goHome();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed()
	{
		finishWithAnimation();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Opened again on each resume because onPause closes it.
		m_Database = m_DatabaseHelper.getWritableDatabase();

		m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);

		// Initial delay 0, so the first reload runs at once; later runs come the stored number of
		// seconds after the previous one finishes (15 by default). While m_Adapter is null or plan
		// mode is active, reloadData returns without a request.
		m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0, m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), TimeUnit.SECONDS);
	}

	@Override
	protected void onPause()
	{
		// Location updates started in onConnected are stopped here; with the executor shut down,
		// nothing refreshes in the background.
		m_LocationHelper.stopLocationUpdates(this);

		if (m_RefreshExecutor != null)
		{
			m_RefreshExecutor.shutdown();
		}

		m_RefreshExecutor = null;

		if (m_Database != null)
		{
			m_Database.close();
		}

		m_Database = null;

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putLong(RouteItemActivity.EXTRA_ROUTE_ID, m_RouteId);
		// Stored as -1 on purpose, so that recreation restores the list's scroll state rather than
		// selecting the intent's stop again.
		outState.putLong(RouteItemActivity.EXTRA_POINT_ID, -1);
		if (m_Adapter != null)
			outState.putBoolean(RouteItemActivity.EXTRA_DIRECTION, m_Adapter.isForward());
		outState.putParcelable(EXTRA_LISTVIEWPOSITION, listView.onSaveInstanceState());
		outState.putInt(EXTRA_MODE, scheduleBar.getMode());
		outState.putLong(EXTRA_SCHEDULE_DATE, scheduleBar.getDate().getTime());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Runs after onCreate, so only the schedule bar's mode and date are brought back here; the GPS
	 * default needs no action.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.containsKey(EXTRA_LISTVIEWPOSITION))
			m_ListViewState = savedInstanceState.getParcelable(EXTRA_LISTVIEWPOSITION);
		int mode = savedInstanceState.getInt(EXTRA_MODE, LorvaBexScheduleBarView.MODE_GPS);
		long date = savedInstanceState.getLong(EXTRA_SCHEDULE_DATE, System.currentTimeMillis());
		
		// dateChanged and modeChanged call reloadSchedule, which does nothing while m_Adapter is
		// still null; in that case the loader's onPostExecute picks up the restored plan mode and
		// loads the schedule itself.
		if (mode != LorvaBexScheduleBarView.MODE_GPS)
		{
			scheduleBar.setMode(mode);
			scheduleBar.setDate(new Date(date));
			dateChanged(scheduleBar, new Date(date));
			modeChanged(scheduleBar, mode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		// Id -1 is the header row. In plan mode, position 1 is the schedule row and getItemId
		// would still return a stop id, so plan mode is excluded explicitly.
		if (id != -1 && scheduleBar.getMode() != LorvaBexScheduleBarView.MODE_PLAN)
		{
			Intent intent = new Intent(this, StationItemActivity.class);
			intent.putExtra("PointId", id);
			startActivityWithAnimation(intent);
		}
	}

	/**
	 * Requests live vehicle positions for the current route and direction; the reply arrives
	 * through onRequestStarted, onRequestSuccess or onRequestError.
	 */
	private void reloadData()
	{
		if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN)
			return;

		if (m_Adapter != null)
		{
			JSONObject object = new JSONObject();

			try
			{
				object.put("RouteId", m_Adapter.getRoute().Id);
				// Direction is sent as 1 for forward and -1 for backward.
				object.put("Direction", m_Adapter.isForward() ? 1 : -1);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				return;
			}

			LorvaBexServerConnector connector = new LorvaBexServerConnector(this);
			connector.setDelegate(this);
			connector.setMethod("getRoutesPosition");
			connector.execute(object);
		}
	}

	/**
	 * Clears the rows at once so the old timetable is not shown while ScheduleLoader reads the new
	 * date or direction.
	 */
	private void reloadSchedule()
	{
		if (m_Adapter != null)
		{
			m_Adapter.setData(null, m_Adapter.isForward());
			supportExecuteAsyncTask(new ScheduleLoader());
		}
	}
	
	/**
	 * Non-premium users can store only one favorite: the check passes while the MyRoutes table has
	 * no rows. Otherwise the premium error is shown.
	 */
	private void addToFavorites()
	{
		if (isPremium() || LorvaBexDatabaseHelper.getRowsCount(m_Database, "MyRoutes") < 1)
		{
		    if (isKrasBus())
		    {
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.text_select_action);
		        
		        builder.setItems(R.array.favorite_options, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 creates a launcher shortcut; any other option saves the route
                        // as a favorite.
                        if (which == 0)
                            createShortcut();
                        else
                            createFavRoute();
                    }
                });
		        
		        builder.create().show();
		    }
		    else
		    {
		        createFavRoute();
		    }
		}
		else
		{
			showPremiumError();
		}
	}
	
	private void createFavRoute()
	{
        LorvaBexRoute route = m_Adapter.getRoute();
        // Saves the current direction as 1 or -1, matching the encoding used for the map extras
        // and the server request.
        LorvaBexMyRoute.insert(m_Database, route.Id, m_Adapter.isForward() ? 1 : -1);
        
        Toast.makeText(this, R.string.text_route_added_to_favorites, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a launcher icon from the route-number layout and broadcasts an install request whose
	 * intent reopens this activity on the same route and direction.
	 */
	private void createShortcut()
	{
		LorvaBexRoute route = m_Adapter.getRoute();
		
		View view = getLayoutInflater().inflate(R.layout.view_route_shortcut, null);
		// The view is given a fixed square size of getPX(48) so that getBitmapFromView has
		// dimensions to render.
		view.setLayoutParams(new ViewGroup.LayoutParams(getPX(48), getPX(48)));
		
		LorvaBexTextView tvNum = (LorvaBexTextView) view.findViewById(R.id.textViewRouteNumber);
		ImageView imgDirection = (ImageView) view.findViewById(R.id.imageViewDirection);
		
		tvNum.setText(route.Route);
		
		((FrameLayout.LayoutParams) imgDirection.getLayoutParams()).rightMargin = 0;
		((FrameLayout.LayoutParams) imgDirection.getLayoutParams()).bottomMargin = getPX(6);
		imgDirection.setVisibility(View.VISIBLE);
		
		if (m_Adapter.isForward())
			imgDirection.setImageResource(R.drawable.ic_direction_right);
		else
			imgDirection.setImageResource(R.drawable.ic_direction_left);
		
		// The label is a short type prefix plus the route number; an unknown type gets no prefix
		// and keeps the layout's default background.
		String title = "";
		switch (route.Type)
		{
			case LorvaBexRoute.ROUTE_TYPE_BUS:
				title = "Авт. ";
				tvNum.setBackgroundResource(R.drawable.ic_route_num_bus_normal);
				break;
			case LorvaBexRoute.ROUTE_TYPE_TROLL:
				title = "Трол. ";
				tvNum.setBackgroundResource(R.drawable.ic_route_num_troll_normal);
				break;
			case LorvaBexRoute.ROUTE_TYPE_TRAM:
				title = "Трам. ";
				tvNum.setBackgroundResource(R.drawable.ic_route_num_tram_normal);
				break;
			case LorvaBexRoute.ROUTE_TYPE_TRAIN:
				title = "Эл. ";
				tvNum.setBackgroundResource(R.drawable.ic_route_num_train_normal);
				break;
		}
		
		title += route.Route;
		
		Intent intent = new Intent(this, RouteItemActivity.class);
		intent.putExtra(RouteItemActivity.EXTRA_ROUTE_ID, m_Adapter.getRoute().Id);
		intent.putExtra(RouteItemActivity.EXTRA_DIRECTION, m_Adapter.isForward());
		
		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, getBitmapFromView(view));
		
		// Launcher install-shortcut broadcast action; the extras above carry the target intent,
		// label and icon bitmap.
		shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(shortcut);
	}

	@Override
	public void onRequestStarted(AsyncTask<?, ?, ?> task)
	{
		processIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestSuccess(AsyncTask<?, ?, ?> task, String response)
	{
		// Any success clears the failure streak, so the no-connection handling below needs three
		// failures in a row.
		m_ErrorsCount = 0;

		LorvaBexRoutesPositionParseTask subTask = new LorvaBexRoutesPositionParseTask();
		// JSON parsing runs in the background; the parse task hands its map to the adapter.
		supportExecuteAsyncTask(subTask, response);
	}

	@Override
	public void onRequestError(AsyncTask<?, ?, ?> task, Exception error)
	{
		m_ErrorsCount++;
		processIndicator.setVisibility(View.GONE);

		// Because the counter is not reset here, every further failure after the third also clears
		// the rows, shows the toast and rotates the server, until a request succeeds.
		if (m_ErrorsCount >= 3)
		{
			m_Adapter.setData(null, m_Adapter.isForward());
			Toast.makeText(this, R.string.toast_no_connection, Toast.LENGTH_SHORT).show();
			LorvaBexSettingsHelper.getInstance(this).rotateServer(this);
		}
	};

	@Override
	public void onConnected(Bundle bundle)
	{
		super.onConnected(bundle);

		m_Location = m_LocationHelper.getLastLocation();

		// Redraws rows so the person marker can appear as soon as a first location is known.
		if (m_Adapter != null)
			m_Adapter.notifyDataSetChanged();

		// Balanced-power updates, only after moving at least 100 metres.
		LocationRequest request = new LocationRequest().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY).setSmallestDisplacement(100).setFastestInterval(5 * 1000) // 5
																																								// seconds
				.setInterval(15 * 1000); // 15 seconds

		m_LocationHelper.startLocationUpdates(request, this);
	};

	@Override
	public void onLocationChanged(Location location)
	{
		super.onLocationChanged(location);

		m_Location = location;
	}

	@Override
	public void modeChanged(LorvaBexScheduleBarView sender, int mode)
	{
		// Switching mode changes the adapter's row count and types through its scheduleBar checks;
		// the reload then supplies data for the new mode.
		if (mode == LorvaBexScheduleBarView.MODE_PLAN)
		{
			// переключаемся на режим отображения расписания
			reloadSchedule();
		}
		else
		{
			// переключаемся на режим отображения метки
			reloadData();
		}
	}

	@Override
	public void dateChanged(LorvaBexScheduleBarView sender, Date date)
	{
		// A date change matters only for the timetable; GPS data does not depend on the date.
		if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN)
		{
			reloadSchedule();
		}
	}

	/**
	 * Row 0 is always the header. In GPS mode each further row is one stop of the current
	 * direction; in plan mode there is exactly one more row, showing the timetable of the stop at
	 * horizontalPosition.
	 */
	private class LorvaBexRouteItemAdapter extends BaseAdapter
	{
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ROW = 1;
		private static final int TYPE_SCHEDULE = 2;

		/**
		 * Maps an id to the states shown for it: live positions keyed by the stop id the server
		 * reports, or timetable entries keyed by route point id. Null means no data, and rows then
		 * show no vehicles or "no flights".
		 */
		private HashMap<Long, LorvaBexRouteState[]> m_Data;
		private boolean m_IsForward;
		private final LayoutInflater m_Inflater;
		private final LorvaBexRoute m_Route;
		/**
		 * Index of the stop whose timetable the schedule row shows; it indexes the direction's
		 * point list directly, regardless of the order setting.
		 */
		private int horizontalPosition;

		public LorvaBexRouteItemAdapter(Context context, LorvaBexRoute route, boolean isForward)
		{
			m_Route = route;
			m_IsForward = isForward;

			m_Inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Resets the timetable stop to the first one, because the other direction's list can be
		 * shorter, then clears the data and flips the direction.
		 */
		public void reverse()
		{
			this.horizontalPosition = 0;
			setData(null, !m_IsForward);
		}

		public LorvaBexRoute getRoute()
		{
			return m_Route;
		}

		public boolean isForward()
		{
			return m_IsForward;
		}

		/**
		 * Replacing data and direction together and then notifying keeps the row count and the row
		 * contents consistent in a single redraw.
		 */
		public void setData(HashMap<Long, LorvaBexRouteState[]> data, boolean isForward)
		{
			m_Data = data;
			m_IsForward = isForward;
			this.notifyDataSetChanged();
		}
		@Override
		public int getViewTypeCount()
		{
			// Header, GPS stop row and schedule row; getItemViewType returns 0 to 2 to match.
			return 3;
		}

		@Override
		public int getCount()
		{
			// For example, 12 forward stops give 13 rows in GPS mode; plan mode always has 2 rows.
			if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS) {
				int size = 0;
				if (m_IsForward) size = m_Route.PointsForward.size();
				else size = m_Route.PointsBackward.size();
				return size + 1;
			}
			return 2;
		}

		@Override
		public Object getItem(int position)
		{
			// The header has no item.
			if (position == 0) return null;
			ArrayList<LorvaBexRoutePoint> points;
			if (m_IsForward) points = m_Route.PointsForward;
			else points = m_Route.PointsBackward;

			// With setting 0 the order is reversed: for 5 stops, position 1 maps to index 4 and
			// position 5 to index 0. Otherwise position 1 maps to index 0.
			if (m_SettingRouteDirection == 0) {
				return points.get(points.size() - position);
			} else {
				return points.get(position - 1);
			}
		}
		
		/**
		 * Index straight into the current direction's list, without the header offset or the order
		 * setting; used for the timetable stop.
		 */
		private LorvaBexRoutePoint getRoutePoint(int position) {
			ArrayList<LorvaBexRoutePoint> points;
			if (m_IsForward) points = m_Route.PointsForward;
			else points = m_Route.PointsBackward;
			
			return points.get(position);
		}
		
		private int getRoutePointsCount() {
			ArrayList<LorvaBexRoutePoint> points;
			if (m_IsForward) points = m_Route.PointsForward;
			else points = m_Route.PointsBackward;
			
			return points.size();
		}

		@Override
		public long getItemId(int position)
		{
			// Header id -1 is what onItemClick uses to ignore header taps.
			if (position == 0) return -1;
			return ((LorvaBexRoutePoint) getItem(position)).PointId;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			View convertView = view;
			
			switch (getItemViewType(position)) {
				case TYPE_HEADER:
					{
						if (convertView == null) // этот шаг не обязателен, поскольку header не пропадает с экрана в процессе работы списка, но пусть на всякий случай
							convertView = m_Inflater.inflate(R.layout.row_route_item_header, parent, false);
						LorvaBexRouteButton tvRouteNumber = (LorvaBexRouteButton) convertView.findViewById(R.id.textViewRouteNumber);
						TextView tvRouteSchedule = (TextView) convertView.findViewById(R.id.textViewRouteSchedule);
						ImageView ivViewOnMap = (ImageView) convertView.findViewById(R.id.imageViewRouteView);
						ImageView ivFavorite = (ImageView) convertView.findViewById(R.id.imageViewFavorites);
						
						// Working hours are looked up for the current date and the route id
						// converted to int; without a record the header shows the no-schedule
						// text.
						LorvaBexRouteWorktime worktime = LorvaBexRouteWorktime.select(m_Database, Integer.valueOf(m_Route.Id.toString()), new Date());
						if (worktime == null)
						{
							tvRouteSchedule.setText(R.string.text_no_schedule);
						}
						else
						{
							tvRouteSchedule.setText(worktime.toString());
						}
						
						tvRouteNumber.setRoute(m_Route);
						ivViewOnMap.setOnClickListener(m_ViewMapCallback);
						ivFavorite.setOnClickListener(m_FavoriteCallback);
						
						ImageView ivReverse = (ImageView) convertView.findViewById(R.id.imageViewReverse);
						// Single-direction routes have nothing to reverse, so the button is
						// hidden.
						ivReverse.setVisibility(m_Route.IsSingleDirection ? View.GONE : View.VISIBLE);
						ivReverse.setOnClickListener(m_ReverseCallback);
						
						// Direction is passed as 1 or -1; _updateRouteRow swaps the start and end
						// names for -1.
						_updateRouteRow(convertView, m_Route, m_IsForward ? 1 : -1);
						break;
					}
				case TYPE_ROW:
					convertView = getGPSRow(position, parent, convertView);
					break;
				case TYPE_SCHEDULE:
					convertView = getScheduleRow(position, parent, convertView);
					break;
			}
			return convertView;
		}

		private View getScheduleRow(int position, ViewGroup parent, View convertView) {
			if (convertView == null)  {
				convertView = m_Inflater.inflate(R.layout.row_route_item_schedule, parent, false);
			}
			LorvaBexRoutePoint point = getRoutePoint(horizontalPosition);
			
			View prev = convertView.findViewById(R.id.imageViewPrev);
			TextView name = (TextView) convertView.findViewById(R.id.textViewStationName);
			View next = convertView.findViewById(R.id.imageViewNext);
			View noFlights = convertView.findViewById(R.id.textViewNoFlights);
			FlowLayout flow = (FlowLayout) convertView.findViewById(R.id.flowLayout);
			
			
			prev.setVisibility(View.VISIBLE);
			// The arrows are hidden at the ends of the list, and actionPrev and actionNext check
			// the same bounds.
			if (horizontalPosition == 0)
				prev.setVisibility(View.INVISIBLE);
			prev.setOnClickListener(actionPrev);
			
			next.setVisibility(View.VISIBLE);
			if (horizontalPosition == getRoutePointsCount() - 1)
				next.setVisibility(View.INVISIBLE);
			next.setOnClickListener(actionNext);

			name.setText(point.Point.Name);
			flow.removeAllViews();
			
			if (m_Data != null) {
				// Timetable data is keyed by the route point id, not by the stop id used in GPS
				// rows.
				LorvaBexRouteState[] states = m_Data.get(Long.valueOf(point.PointId));
				if (states != null) {
					StringBuilder time = new StringBuilder();
					LorvaBexScheduleHourView hour = null;
					int curhour = -1;
					
					// Groups times into one hour view per run of equal hours, so states must
					// arrive ordered by time for each hour to appear once. For example, times 485,
					// 500 and 545 give hour "08" with ":05" and ":20", then hour "09" with ":05".
					for (LorvaBexRouteState state: states) {
						int hr = state.AbsoluteTime / 60;
						if (hr != curhour) {
							if (hour != null) {
				            	hour.setHour(String.format("%02d", curhour));
				            	hour.setMinutes(time.toString().trim());
				            	flow.addView(hour);
							}
			            	
			            	hour = new LorvaBexScheduleHourView(RouteItemActivity.this);
			            	curhour = hr;
			            	time.setLength(0);
			            }
						time.append(String.format(":%02d\r\n", state.AbsoluteTime % 60));
					}
					
					// The last hour group is still open when the loop ends and is added here.
					if (hour != null) {
		            	hour.setHour(String.format("%02d", curhour));
		            	hour.setMinutes(time.toString().trim());
		            	flow.addView(hour);
					}
	            	
	            	noFlights.setVisibility(View.GONE);
				} else {
					noFlights.setVisibility(View.VISIBLE);
				}
			} else {
				noFlights.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

		private View getGPSRow(int position, ViewGroup parent, View convertView) {
			if (convertView == null)
				convertView = m_Inflater.inflate(R.layout.row_route_item_point, parent, false);

			// getItem applies the header offset and the order setting, so the stop matches the
			// row's position.
			LorvaBexStoppoint point = ((LorvaBexRoutePoint) getItem(position)).Point;

			ImageView sequence = (ImageView) convertView.findViewById(R.id.imageViewPoint);
			TextView pointName = (TextView) convertView.findViewById(R.id.textViewPointName);
			ImageView transport = (ImageView) convertView.findViewById(R.id.imageViewTransport);
			ImageView human = (ImageView)convertView.findViewById(R.id.imageViewLocation);
			// Reset on every bind because rows are recycled; it is shown again below only for a
			// nearby stop.
			human.setVisibility(View.INVISIBLE);

			pointName.setText(point.Name);
			
			// Every row gets the listener; the vehicle id it needs comes from the tag set below.
			transport.setOnClickListener(actionChangeIconColor);
			
			
			boolean onStation = false;
			// отобразим картинку с машиной только если есть данные о маршруте
			if (m_Data != null && m_Data.containsKey(point.Id)) {
				// Only the first state is used; the parse task stores exactly one per stop.
				LorvaBexRouteState state = m_Data.get(point.Id)[0];
				onStation = state.OnStation;
				Drawable bus;
				// A vehicle at the stop gets the full type icon; one between stops gets a small
				// arrow whose variant follows the order setting, so it points along the list.
				if (state.OnStation) {
					switch (m_Route.Type)
					{
						case LorvaBexRoute.ROUTE_TYPE_BUS:
							bus = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bus, null).mutate();
							break;
						case LorvaBexRoute.ROUTE_TYPE_TROLL:
							bus = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_troll, null).mutate();
							break;
						case LorvaBexRoute.ROUTE_TYPE_TRAM:
							bus = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tram, null).mutate();
							break;
						case LorvaBexRoute.ROUTE_TYPE_TRAIN:
							bus = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_train, null).mutate();
							break;
						default:
							// если это непонятно что, то отобразим как автобус
							bus = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bus, null).mutate();
							break;
					}
				} else {
					switch (m_Route.Type)
					{
						case LorvaBexRoute.ROUTE_TYPE_BUS:
							bus = ResourcesCompat.getDrawable(getResources(), m_SettingRouteDirection == 0 ? R.drawable.ic_direction_bus_small : R.drawable.ic_direction_bus_small_down, null).mutate();
							break;
						case LorvaBexRoute.ROUTE_TYPE_TROLL:
							bus = ResourcesCompat.getDrawable(getResources(), m_SettingRouteDirection == 0 ? R.drawable.ic_direction_troll_small : R.drawable.ic_direction_troll_small_down, null).mutate();
							break;
						case LorvaBexRoute.ROUTE_TYPE_TRAM:
							bus = ResourcesCompat.getDrawable(getResources(), m_SettingRouteDirection == 0 ? R.drawable.ic_direction_tram_small : R.drawable.ic_direction_tram_small_down, null).mutate();
							break;
						case LorvaBexRoute.ROUTE_TYPE_TRAIN:
							bus = ResourcesCompat.getDrawable(getResources(), m_SettingRouteDirection == 0 ? R.drawable.ic_direction_train_small : R.drawable.ic_direction_train_small_down, null).mutate();
							break;
						default:
							// если это непонятно что, то отобразим как автобус
							bus = ResourcesCompat.getDrawable(getResources(), m_SettingRouteDirection == 0 ? R.drawable.ic_direction_bus_small : R.drawable.ic_direction_bus_small_down, null).mutate();
							break;
					}
				}
				
			    // Color comes from the per-vehicle record that actionChangeIconColor changes;
			    // vehicles without a record keep the drawable's own color. mutate() above keeps
			    // this filter from changing other users of the same drawable.
			    LorvaBexTransport data = LorvaBexTransport.select(m_Database, state.TransportId);
				if (data != null)
				    bus.setColorFilter(m_SettingsHelper.getIconColor(data.color), PorterDuff.Mode.SRC_ATOP);

				transport.setImageDrawable(bus);
				// actionChangeIconColor reads this tag as the vehicle id.
				transport.setTag(Long.valueOf(state.TransportId));

				convertView.findViewById(R.id.imageViewLowFloor).setVisibility(state.IsLowFloor ? View.VISIBLE : View.GONE);
				transport.setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.imageViewLowFloor).setVisibility(View.GONE);
				transport.setVisibility(View.INVISIBLE);
			}
			
			// Position 1 is the first stop row and getCount() - 1 the last; a stop with a vehicle
			// on it gets the green variant of its marker.
			if (position == 1)
			{
				sequence.setImageResource(onStation ? R.drawable.ic_point_first_green : R.drawable.ic_point_first);
			}
			else if (position == this.getCount() - 1)
			{
				sequence.setImageResource(onStation ? R.drawable.ic_point_last_green : R.drawable.ic_point_last);
			}
			else
			{
				sequence.setImageResource(onStation ? R.drawable.ic_point_middle_green : R.drawable.ic_point_middle);
			}

			if (position == getCount() - 1)
			{
				convertView.setBackgroundResource(R.drawable.row_white_last);
			}
			else
			{
				convertView.setBackgroundResource(R.drawable.row_white_middle);
			}

			if (m_Location != null)
			{
				LatLng latLng = new LatLng(point.Lat, point.Lon);
				LatLng humanLatLng = new LatLng(m_Location.getLatitude(), m_Location.getLongitude());
				// The person marker appears for a stop closer than 50 by LorvaBexGeoHelper's distance
				// to the last known location.
				if (LorvaBexGeoHelper.distanceBetweenPoints(latLng, humanLatLng) < 50)
					human.setVisibility(View.VISIBLE);
			}
			
			return convertView;
		}

		/**
		 * Fills the header's start and end names and their group hints; returns without changing
		 * the views if either end stop is not in the database.
		 */
		private void _updateRouteRow(View convertView, LorvaBexRoute route, int direction)
		{
			if (route.getStartPoint(m_Database) == null || route.getEndPoint(m_Database) == null)
				return;
			
			TextView txtStartName = (TextView) convertView.findViewById(R.id.textViewStartPointName);
			TextView txtEndName = (TextView) convertView.findViewById(R.id.textViewEndPointName);

			TextView txtStartHint = (TextView) convertView.findViewById(R.id.textViewFromLabel);
			TextView txtEndHint = (TextView) convertView.findViewById(R.id.textViewEndPointHint);

			LorvaBexStoppoint fromPoint = direction == 1 ? route.getStartPoint(m_Database) : route.getEndPoint(m_Database);
			LorvaBexStoppoint toPoint = direction == 1 ? route.getEndPoint(m_Database) : route.getStartPoint(m_Database);

			txtStartName.setText(fromPoint.Name);
			txtEndName.setText(toPoint.Name);

			// Hints are set to empty when absent, so a recycled header does not keep the previous
			// text.
			if (fromPoint.getGroup(m_Database).Hint != null && fromPoint.getGroup(m_Database).Hint.length() > 0)
				txtStartHint.setText(fromPoint.getGroup(m_Database).Hint);
			else
				txtStartHint.setText("");

			if (toPoint.getGroup(m_Database).Hint != null && toPoint.getGroup(m_Database).Hint.length() > 0)
				txtEndHint.setText(toPoint.getGroup(m_Database).Hint);
			else
				txtEndHint.setText("");
		}
		
		

		@Override
		public int getItemViewType(int position) {
			// Must agree with getCount: in plan mode only position 1 follows the header, and it
			// becomes the schedule row.
			if (position == 0) return TYPE_HEADER;
			if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS) return TYPE_ROW;
			return TYPE_SCHEDULE;
		}
		
		/**
		 * Both arrows move through the timetable stops and redraw the list; the bound checks stop
		 * the index from going below 0 or past the last stop.
		 */
		private View.OnClickListener actionPrev = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (horizontalPosition != 0) {
					horizontalPosition --;
					notifyDataSetChanged();
				}
			}
		};
		
		private View.OnClickListener actionNext = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (horizontalPosition != getRoutePointsCount() - 1) {
					horizontalPosition ++;
					notifyDataSetChanged();
				}
			}
		};
		
	}
	
	/**
	 * Cycles a vehicle's icon color: on a background thread it inserts a record with color 1, or
	 * increments the stored color, and then redraws the list on the UI thread so getGPSRow applies
	 * the new color.
	 */
	public OnClickListener actionChangeIconColor = new OnClickListener() {
		@Override
        public void onClick(View v) {
			// The tag is the vehicle id set in getGPSRow.
			final long tag = (Long)v.getTag();
			Thread t = new Thread(new Runnable() {
				public void run() {
					LorvaBexTransport data = LorvaBexTransport.select(m_Database, tag);
					if (data == null)
				    	LorvaBexTransport.insert(m_Database, tag, 1);
				    else {
				    	data.color += 1;
				    	LorvaBexTransport.update(m_Database, data);
				    }
				    
				    LorvaBexLogHelper.i("TRANSPORT_COLOR_CHANGED");
					    runOnUiThread(new Runnable() {
		                      public void run() {
		                     	m_Adapter.notifyDataSetChanged();
		                      }
		                });
				}
			});
			t.start();
			
        }

    };
	
	/**
	 * Reads the route, its schedule flag and both stop lists, then creates the adapter and starts
	 * the first data load for the current mode.
	 */
	private class LorvaBexRoutePointsLoader extends AsyncTask<Void, Void, LorvaBexRoute>
	{
		@Override
		protected void onPreExecute()
		{
			processIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected LorvaBexRoute doInBackground(Void... params)
		{
			// Its own connection, as onPause closes the one m_DatabaseHelper gives the activity.
			SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(getContext()).getWritableDatabase();
			LorvaBexRoute route = null;

			try
			{
				route = LorvaBexDatabaseHelper.getRoute(db, m_RouteId);
				
				route.hasSchedule(db);
				LorvaBexDatabaseHelper.getRoutePoints(db, route);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, including a route id not found, ends with null and no adapter.
				route = null;
			}
			finally
			{
				db.close();
			}

			return route;
		}

		@Override
		protected void onPostExecute(LorvaBexRoute result)
		{
			// If the route or its points fail to load, no adapter is set, and the progress
			// indicator is hidden.
			if (result == null)
			{
				processIndicator.setVisibility(View.GONE);
				return;
			}

			// The adapter starts in m_IsForward, which at this point comes from the intent or the
			// saved state.
			m_Adapter = new LorvaBexRouteItemAdapter(RouteItemActivity.this, result, m_IsForward);
			listView.setAdapter(m_Adapter);
			
			// The schedule bar appears only for routes that have a timetable; without it the mode
			// stays GPS.
			scheduleBar.setVisibility(result.hasSchedule(m_Database) ? View.VISIBLE : View.GONE);

			long elementToSelect = m_PointId;
			
			if (elementToSelect != -1) {
				ArrayList<LorvaBexRoutePoint> points;
				if (m_IsForward) points = result.PointsForward;
				else points = result.PointsBackward;
				
				int index = -1;
				// Finds the stop in the current direction's list, then turns its index into a list
				// position using the same mapping as getItem.
				for (int i = 0; i < points.size(); i++) {
					if (points.get(i).PointId == elementToSelect) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					if (m_SettingRouteDirection == 0) {
						index = points.size() - index;
					} else {
						index += 1;
					}
					// Selecting position - 1 puts the row above the stop at the top. For example,
					// 10 stops with the match at index 3 give position 4 (or 7 with setting 0), so
					// row 3 (or 6) goes to the top.
					listView.setSelection(index - 1);
				}
			}

			// Saved scroll state, when present, overrides the stop selection above.
			if (m_ListViewState != null)
				listView.onRestoreInstanceState(m_ListViewState);

			processIndicator.setVisibility(View.GONE);
			
			// First data load; the executor keeps calling reloadData after this in GPS mode.
			if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_GPS) {
				reloadData();
			} else {
				reloadSchedule();
			}
		}
	}

	@SuppressLint("UseSparseArrays")
	private class LorvaBexRoutesPositionParseTask extends AsyncTask<String, Void, HashMap<Long, LorvaBexRouteState[]>>
	{
		@Override
		protected HashMap<Long, LorvaBexRouteState[]> doInBackground(String... jsonArray)
		{
			HashMap<Long, LorvaBexRouteState[]> data = new HashMap<Long, LorvaBexRouteState[]>();

			try
			{
				// Each array element names the last stop a vehicle passed; its state is stored
				// under that stop's id.
				JSONArray arr = new JSONArray(jsonArray[0]);
				for (int i = 0; i < arr.length(); i++)
				{
					JSONObject object = arr.getJSONObject(i);
					JSONObject lastPoint = object.getJSONObject("LastPoint");
					JSONObject position = object.getJSONObject("Position");
					JSONObject transport = object.getJSONObject("Transport");

					long lastPointId = lastPoint.getLong("Id");

					boolean onStation = position.getBoolean("OnStation");

					LorvaBexRouteState state = new LorvaBexRouteState();
					state.OnStation = onStation;
					state.IsLowFloor = transport.getBoolean("LowFloor");
					state.TransportId = transport.getLong("Id");

					// A later vehicle with the same last stop replaces the earlier one, so each
					// stop shows at most one vehicle.
					data.put(lastPointId, new LorvaBexRouteState[] { state });
				}
			}
			catch (Exception e)
			{
				// Entries parsed before the error are kept and still returned.
				e.printStackTrace();
			}

			return data;
		}

		@Override
		protected void onPostExecute(HashMap<Long, LorvaBexRouteState[]> result)
		{
			// If the user switched to plan mode while the request was running, the live data is
			// dropped so the timetable is not overwritten.
			if (scheduleBar.getMode() == LorvaBexScheduleBarView.MODE_PLAN)
				return;
			
			m_Adapter.setData(result, m_Adapter.isForward());

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) processIndicator.getLayoutParams();
			// Moves the indicator to the bottom-right corner for later refreshes, once the first
			// positions are on screen.
			params.gravity = Gravity.BOTTOM | Gravity.RIGHT;

			processIndicator.setVisibility(View.GONE);
		};
	}
	
	private class ScheduleLoader extends AsyncTask<Void, Void, HashMap<Long,LorvaBexRouteState[]>> {

		@Override
		protected void onPreExecute() {
			processIndicator.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected HashMap<Long,LorvaBexRouteState[]> doInBackground(Void... params) {
			// Its own connection: onPause closes the activity's while this may still run.
			SQLiteDatabase database = LorvaBexDatabaseHelper.getInstance(getContext()).getWritableDatabase();
			try {
				// Reads the timetable for the chosen date, route and current direction as a map
				// from route point id to that stop's times.
				return LorvaBexSchedule.select(database, scheduleBar.getDate(), m_RouteId, m_Adapter.isForward());
			} finally {
				database.close();
			}
		}
		
		@Override
		protected void onPostExecute(HashMap<Long,LorvaBexRouteState[]> result) {
			// Unlike the parse task, this does not check the mode, so a result that arrives after
			// switching back to GPS mode still replaces the data until the next reloadData.
			m_Adapter.setData(result, m_Adapter.isForward());
			
			processIndicator.setVisibility(View.GONE);
		}
		
	}
}
