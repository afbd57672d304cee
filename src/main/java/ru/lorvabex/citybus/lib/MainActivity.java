/*
 * Drives the home screen: a list whose rows switch between a fixed navigation menu and a favorites
 * page of quick route and station buttons, plus a rotating traffic/weather label, a live vehicle
 * count and transport card balances. onResume opens the database and then starts the favorites
 * load, the statistics request, the traffic fetch and the update and news checks, and it schedules
 * the label rotation. onPause closes the database and stops the rotator and location updates.
 * Network and database results come back through callbacks and AsyncTask subclasses. These write
 * shared fields (the favorites arrays, m_Statistics, mTrafficInfo, mUpdateAvailable) and then ask
 * the adapter to redraw, and the adapter reads those fields while binding, so rows show
 * placeholders until the background work finishes.
 */
package ru.lorvabex.citybus.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexMyRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRouteStatistics;
import ru.lorvabex.citybus.lib.data.LorvaBexTransportCard;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexYandexBarHelper;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.citybus.lib.settings.FirstStartSettingsActivity;
import ru.lorvabex.citybus.lib.settings.RootSettingsActivity;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.citybus.lib.widgets.LorvaBexTextView;
import ru.lorvabex.citychat.ChatRadarActivity;
import ru.lorvabex.citychat.settings.TransferAccountActivity;
import ru.lorvabex.mapkit.LorvaBexGeoHelper;
import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class MainActivity extends LorvaBexLocationActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Menu action codes stored as LorvaBexMenuItem.Tag. The item click listener switches on them,
	 * and the adapter returns them as item ids.
	 */
	private static final int MENU_ROUTES = 1;
	private static final int MENU_STOPPOINTS = 2;
	private static final int MENU_WHEREI = 3;
	private static final int MENU_FAVORITES = 4;
	private static final int MENU_FINDWAY = 5;

	/**
	 * The two label modes. Toggling uses mTrafficMode ^ 1, which swaps 0 and 1, so these values
	 * must stay 0 and 1.
	 */
	private static final int MODE_TRAFFIC = 0;
	private static final int MODE_WEATHER = 1;

	/**
	 * Kept so that onResume does not build and show a second copy of the download prompt.
	 */
	private AlertDialog mAlertUpdate;
	/**
	 * Set by mUpdateCheckCallback when the server lists newer versions and cleared by _goToUpdate.
	 * Because the check answers asynchronously, onResume reads a value produced by a request made
	 * on an earlier resume.
	 */
	private boolean mUpdateAvailable;

	/**
	 * A single-thread timer that flips the label mode every ten seconds. It is created in onResume
	 * and shut down in onPause, so it only runs while the screen is in front.
	 */
	private ScheduledThreadPoolExecutor mTrafficRotator;

	/**
	 * The last traffic and weather result. It stays null until the first successful load, and
	 * while it is null both show methods hide the label.
	 */
	private LorvaBexYandexBarHelper.YandexInfo mTrafficInfo = null;
	private int mTrafficMode = MODE_TRAFFIC;

	/**
	 * Текущая страница MainActivity. 0 - первая, главная, 1 - избранное
	 */
	private int m_CurrentPage;

	private LorvaBexDatabaseHelper databaseHelper;
	/**
	 * Opened in onResume and closed and nulled in onPause. The statistics request, the empty-data
	 * check, the update check, the card balances and the quick route rows all read it, so they
	 * depend on running between those two calls.
	 */
	private SQLiteDatabase database;

	private LorvaBexMenuItemsAdapter m_Adapter;
	private LorvaBexMenuItem[] m_MainMenu;
	private LorvaBexMenuItem[] m_FavoritesMenu;
	private LorvaBexMyPoint[] m_FavoriteStations;
	private LorvaBexMyRoute[] m_FavoriteRoutes;
	private ListView menuListView;

	private TextView textViewWelcome;
	private TextView textViewTraffic;
	private HorizontalScrollView panelBalance;
	private LinearLayout layoutBalance;

	/**
	 * Route counts keyed by route id, replaced by LorvaBexStatisticsParser. It is null before the
	 * first parse or after a failed one, and the quick routes row shows that as "?".
	 */
	private HashMap<Long, LorvaBexRouteStatistics> m_Statistics;
	private TextView textViewStatistics;
	private ProgressBar progressBarStatistics;
	private ProgressBar progressBarUpdate;
	/**
	 * Kept so that a new statistics request can cancel the one still running.
	 */
	private LorvaBexServerConnector mStatisticsConnector;
	/**
	 * A null result is ignored, so a failed refresh keeps the previous info on screen. A good one
	 * is redrawn in whatever mode is current.
	 */
	private LorvaBexYandexBarHelper.OnComplete onTrafficLoaded = new LorvaBexYandexBarHelper.OnComplete() {
		@Override
		public void complete(LorvaBexYandexBarHelper.YandexInfo info) {
			if (info != null) {
				mTrafficInfo = info;
				changeTrafficMode(mTrafficMode);
			}
		}
	};
	/**
	 * Runs on the executor thread, so the mode change is posted to the UI thread before any view
	 * is touched.
	 */
	private final Runnable actionTrafficRotate = new Runnable() {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changeTrafficMode(mTrafficMode ^ 1);
				}
			});
		}
	};

	/**
	 * The index follows the order of the items in R.array.findway_modes: 0 opens the bus route
	 * finder and 1 the suburb finder. Any other index does nothing.
	 */
	private DialogInterface.OnClickListener actionSelectFindWayMode = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == 0) {
				//Bus
				startActivityWithAnimation(new Intent(MainActivity.this, FindWayMapActivity.class));
			} else if (which == 1) {
				//Suburb
				startActivityWithAnimation(LorvaBexIntentHelper.startFindSuburbWayActivity(getContext()));
			}
		}
	};

	private LorvaBexRequestCallback callbackStatistics;
	private LorvaBexRequestCallback mUpdateCheckCallback = new LorvaBexRequestCallback() {

		@Override
		public void onRequestStarted(AsyncTask<?, ?, ?> loader) {
		}

		@Override
		public void onRequestSuccess(AsyncTask<?, ?, ?> loader, String result) {
			// Today's day of year is stored before parsing, so even an unparseable answer counts
			// as today's check and _checkForUpdate will not ask again until the day changes.
			m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_TEMP_LASTUPDATECHECK", Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).apply();
			try {
				JSONObject jObjResult = new JSONObject(result);
				// A missing or null "Versions" leaves the flag as it was. An empty object means
				// there is nothing to download, and any key at all marks an update as available.
				if (jObjResult.has("Versions") && !jObjResult.isNull("Versions")) {
					JSONObject jObjVersions = jObjResult.getJSONObject("Versions");
					if (jObjVersions.length() == 0) {
						mUpdateAvailable = false;
					} else {
						mUpdateAvailable = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onRequestError(AsyncTask<?, ?, ?> loader, Exception result) {
			if (result != null) {
				result.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		m_ActionBar = getSupportActionBar();
		// The first call clears the home flag. The second replaces all options with show-custom
		// only, so the logo layout set next takes the place of the default title.
		m_ActionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		m_ActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		m_ActionBar.setCustomView(R.layout.actionbar_logo);

		menuListView = (ListView) findViewById(R.id.listViewMenu);
		textViewStatistics = (TextView) findViewById(R.id.textViewStatistics);
		progressBarStatistics = (ProgressBar) findViewById(R.id.progressBarStatistics);
		textViewWelcome = (TextView) findViewById(R.id.textViewWelcome);
		textViewTraffic = (TextView) findViewById(R.id.textViewTraffic);
		panelBalance = (HorizontalScrollView) findViewById(R.id.horizontalScrollViewBalanceLine);
		layoutBalance = (LinearLayout) findViewById(R.id.linearLayoutBalanceLine);
		progressBarUpdate = (ProgressBar) findViewById(R.id.progressBarUpdate);

		findViewById(R.id.linearLayoutStatistics).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityWithAnimation(new Intent(MainActivity.this, StatisticsActivity.class));
			}
		});

		// Handles the getStatistics reply. Per-route counts go to a background parser, while the
		// total count, the warning text and the card balances are applied here on the UI thread.
		this.callbackStatistics = new LorvaBexRequestCallback() {

			@Override
			public void onRequestStarted(AsyncTask<?, ?, ?> loader) {
			}

			@Override
			public void onRequestSuccess(AsyncTask<?, ?, ?> loader, String result) {
				try {
					// The same raw string is parsed twice: once off the UI thread for per-route
					// counts, and once below for the total and the cards.
					supportExecuteAsyncTask(new LorvaBexStatisticsParser(), result);

					LorvaBexSettingsHelper settings_helper = LorvaBexSettingsHelper.getInstance(getContext());
					boolean show_warning = settings_helper.cityHasFeature("no_transport_warning");
					JSONObject response = new JSONObject(result);
					// Falls back to the local string unless the server sends a non-empty
					// NoDataMessage.
					String message = getResources().getString(R.string.text_no_position_data);
					if (response.has("NoDataMessage") && response.getString("NoDataMessage") != null) {
						if (response.getString("NoDataMessage").length() > 0) {
							message = response.getString("NoDataMessage");
						}
					}
					double total = response.getJSONObject("Statistics").optDouble("TotalTransport", 0);
					int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					// The warning replaces the counter only for hours 6 to 22 inclusive, and only
					// when fewer than 20 vehicles are reported and the city has the
					// no_transport_warning feature. For example, hour 14 with a total of 12 shows
					// the warning, while hour 23 with a total of 12 shows the counter. The else
					// branch covers exactly the opposite case.
					if (now >= 6 && now <= 22 && total < 20 && show_warning) {
						View view = findViewById(R.id.linearLayoutStatistics);
						TextView textNoData = ((TextView) findViewById(R.id.textViewNoTransportData));
						textNoData.setText(message);
						view.setVisibility(View.INVISIBLE);
						textNoData.setVisibility(View.VISIBLE);
					} else if (now < 6 || now > 22 || total >= 20 || !show_warning) {
						View view = findViewById(R.id.linearLayoutStatistics);
						View view2 = findViewById(R.id.textViewNoTransportData);
						view.setVisibility(View.VISIBLE);
						view2.setVisibility(View.GONE);
					}
					// The total is truncated to an int for display, so 37.8 shows as 37.
					textViewStatistics.setText(String.format("%d", (int) total));

					// optJSONArray gives null when the key is missing, which hides the balance
					// panel.
					_parseTransportCards(response.optJSONArray("TransportCards2"));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Runs even after an exception, so the spinner never stays up once a reply has
				// arrived.
				progressBarStatistics.setVisibility(View.GONE);
				textViewStatistics.setVisibility(View.VISIBLE);
			}

			@Override
			public void onRequestError(AsyncTask<?, ?, ?> loader, Exception result) {
				progressBarStatistics.setVisibility(View.GONE);
				textViewStatistics.setVisibility(View.VISIBLE);
			}
		};

		// Restores the last chosen page. updateTabs may then force it to 1.
		m_CurrentPage = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_INT_STARTPAGE", 0);

		// The default favorites layout. updateTabs replaces it when the new start layout is in
		// use.
		m_FavoritesMenu = new LorvaBexMenuItem[] { new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_favorites, R.drawable.icon_favorites, R.drawable.row_green_alone, false, MENU_FAVORITES), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_SEPARATOR), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_QUICKROUTES), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_QUICKPOINTS) };
		// isKrasBus builds keep a three-row menu with no route finder row. Other builds put the
		// route finder first, so the first, middle and last row backgrounds shift down by one row.
		if (isKrasBus()) {
			m_MainMenu = new LorvaBexMenuItem[] { new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_routes, R.drawable.icon_routes, R.drawable.row_orange_first, true, MENU_ROUTES), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_stations, R.drawable.icon_stations, R.drawable.row_orange_middle, true, MENU_STOPPOINTS), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_where_i, R.drawable.icon_where_i, R.drawable.row_orange_last, false, MENU_WHEREI) };
		} else {
			m_MainMenu = new LorvaBexMenuItem[] { new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.title_activity_find_way_map, R.drawable.icon_findway, R.drawable.row_orange_first, true, MENU_FINDWAY), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_routes, R.drawable.icon_routes, R.drawable.row_orange_middle, true, MENU_ROUTES), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_stations, R.drawable.icon_stations, R.drawable.row_orange_middle, true, MENU_STOPPOINTS), new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_where_i, R.drawable.icon_where_i, R.drawable.row_orange_last, false, MENU_WHEREI) };
		}
		m_Adapter = new LorvaBexMenuItemsAdapter(this, m_CurrentPage == 0 ? m_MainMenu : m_FavoritesMenu);
		menuListView.setAdapter(m_Adapter);
		menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Separator, quick and empty rows have other Type values and are ignored here. The
				// quick rows are also disabled in the adapter.
				LorvaBexMenuItem item = (LorvaBexMenuItem) m_Adapter.getItem(position);
				if (item.Type == LorvaBexMenuItem.TYPE_ROW) {
					switch (item.Tag) {
					case MENU_ROUTES:
						Intent startRoutes = new Intent(MainActivity.this, RoutesListActivity.class);
						startActivityWithAnimation(startRoutes);
						break;
					case MENU_STOPPOINTS:
						Intent startStoppoints = new Intent(MainActivity.this, StationsListActivity.class);
						startActivityWithAnimation(startStoppoints);
						break;
					case MENU_WHEREI:
						Intent startMap = new Intent(MainActivity.this, MapActivity.class);
						startActivityWithAnimation(startMap);
						break;
					case MENU_FAVORITES:
						Intent startFavorites = new Intent(MainActivity.this, FavoritesListActivity.class);
						startActivityWithAnimation(startFavorites);
						break;
					// Route finding is gated by isPremium, both for this row and for the tab icon.
					case MENU_FINDWAY:
						if (isPremium()) {
							actionFindWay(view);
						} else {
							showPremiumError();
						}
						break;
					default:
						// Reached only by a row whose Tag matches no case; it shows that row's
						// label as a toast.
						Toast.makeText(MainActivity.this, item.TextId, Toast.LENGTH_SHORT).show();
						break;
					}
				}
			}
		});
		// Runs before any favorites are loaded. In the new layout the page therefore starts with
		// no quick rows until LorvaBexFavoritesLoader finishes and calls updateTabs again.
		updateTabs();

		if (checkPlayServices()) {
			// If this check succeeds, proceed with normal processing.
			registerForGCM();
		}
	}

	/**
	 * Applies the start layout setting. With OLDSTART on, both tabs stay and the saved page is
	 * selected through tabSelected. Otherwise the menu tab is hidden, the page is forced to 1, and
	 * m_FavoritesMenu is rebuilt from the current favorites and preferences.
	 */
	@SuppressWarnings("deprecation")
	private void updateTabs() {
		boolean oldStart = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_OLDSTART", false);

		if (oldStart) {
			if (m_CurrentPage == 0) {
				tabSelected(findViewById(R.id.imageViewMenu));
			} else if (m_CurrentPage == 1) {
				tabSelected(findViewById(R.id.imageViewFavorites));
			}
		} else {
			m_CurrentPage = 1;
			findViewById(R.id.imageViewMenu).setVisibility(View.GONE);
			findViewById(R.id.imageViewFavorites).setSelected(false);

			ArrayList<LorvaBexMenuItem> menuList = new ArrayList<LorvaBexMenuItem>();
			final DisplayMetrics metrics = getResources().getDisplayMetrics();
			final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			// Medium-density screens of small or normal size get a compact list holding only quick
			// rows. A favorites row is added only when neither quick row qualifies.
			if (metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM && (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
				// A quick row appears only when its count preference is nonzero (defaults are 6
				// routes and 4 stations) and at least one favorite has been loaded.
				if (m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVROUTES_COUNT", 6) != 0 && m_FavoriteRoutes != null && m_FavoriteRoutes.length > 0) {
					menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_QUICKROUTES));
				}
				if (m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVSTATIONS_COUNT", 4) != 0 && m_FavoriteStations != null && m_FavoriteStations.length > 0) {
					menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_QUICKPOINTS));
				}

				if (menuList.size() == 0) {
					menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_favorites, R.drawable.icon_favorites, R.drawable.row_green_alone, false, MENU_FAVORITES));
				}
			} else {
				// Other screens always start with the favorites row and a separator.
				menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_ROW, R.string.text_favorites, R.drawable.icon_favorites, R.drawable.row_green_alone, false, MENU_FAVORITES));
				menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_SEPARATOR));
				if (m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVROUTES_COUNT", 6) != 0 && m_FavoriteRoutes != null && m_FavoriteRoutes.length > 0) {
					menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_QUICKROUTES));
				}
				if (m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVSTATIONS_COUNT", 4) != 0 && m_FavoriteStations != null && m_FavoriteStations.length > 0) {
					menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_QUICKPOINTS));
				}
				// A size of 2 means neither quick row was added, so a placeholder row fills the
				// otherwise empty page.
				if (menuList.size() == 2) {
					menuList.add(new LorvaBexMenuItem(LorvaBexMenuItem.TYPE_EMPTY));
				}
			}
			m_FavoritesMenu = menuList.toArray(new LorvaBexMenuItem[] {});
			m_Adapter.setMenu(m_FavoritesMenu);
			m_Adapter.notifyDataSetChanged();
		}
		// Hides the find-way icon in isKrasBus builds, matching the menu that has no find-way row.
		if (isKrasBus()) {
			findViewById(R.id.imageViewFindWay).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		// Only the update action is handled here. Every item is still passed on to the base class.
		if (itemId == R.id.action_update) {
			_goToUpdate();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		databaseHelper = LorvaBexDatabaseHelper.getInstance(this);
		// Opened before everything below, because the statistics request, the empty-data check and
		// the update check all read the database field.
		database = databaseHelper.getWritableDatabase();

		// Loads only when page 1 is current. On page 0 the favorites arrays keep their previous
		// values.
		_loadFavorites();

		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Greeting by hour: 0–5 night, 6–11 morning, 12–17 day, 18–23 evening. For example, 17:59
		// (hour 17) still counts as day.
		if (hour >= 0 && hour < 6) {
			textViewWelcome.setText(R.string.welcome_night);
		} else if (hour >= 6 && hour < 12) {
			textViewWelcome.setText(R.string.welcome_morning);
		} else if (hour >= 12 && hour < 18) {
			textViewWelcome.setText(R.string.welcome_day);
		} else if (hour >= 18) {
			textViewWelcome.setText(R.string.welcome_evening);
		}

		updateTabs();

		loadTrafficAndWeather();

		_updateStatistics();

		// With no data, the user goes to first-start settings if the privacy preference was never
		// written, and straight to the update screen otherwise. Neither the update check nor the
		// news check runs in that case.
		if (_isEmptyDatabase()) {
			if (!m_Preferences.contains("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE")) {
				startActivity(new Intent(MainActivity.this, FirstStartSettingsActivity.class));
			} else {
				_goToUpdate();
			}
		} else {
			// mAlertUpdate is never cleared, so this dialog is built and shown at
			// most once per activity instance.
			if (mUpdateAvailable) {
				if (mAlertUpdate == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.text_download_now).setTitle(R.string.text_update_available);
					builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_goToUpdate();
						}
					});
					builder.setNegativeButton(R.string.text_no, null);
					mAlertUpdate = builder.create();
					mAlertUpdate.show();
				}
			} else {
				// Only when no update is pending does it run the daily update check (if
				// auto-update is on) and the news check.
				if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_AUTOUPDATE", true)) {
					_checkForUpdate();
				}
				_showNews();
			}
		}

		// A fresh executor is made on every resume. The first flip comes after 10 s, and each
		// later one 10 s after the previous run ends.
		mTrafficRotator = new ScheduledThreadPoolExecutor(1);
		mTrafficRotator.scheduleWithFixedDelay(actionTrafficRotate, 10, 10, TimeUnit.SECONDS);
		
		checkPlayServices();
	}

	@Override
	protected void onPause() {
		// Pairs with the open in onResume. The next onResume opens the database again.
		if (database != null) {
			database.close();
			database = null;
		}
		m_LocationHelper.stopLocationUpdates(this);
		// shutdown stops further scheduled runs. A new executor is made on the next resume.
		if (mTrafficRotator != null) {
			mTrafficRotator.shutdown();
			mTrafficRotator = null;
		}
		super.onPause();
	}

	/**
	 * Stores the mode and draws it. Each show method falls back to the other kind of data when its
	 * own part is empty, so the label shows whatever is available.
	 */
	private void changeTrafficMode(int trafficMode) {
		mTrafficMode = trafficMode;
		if (mTrafficMode == MODE_WEATHER) {
			showWeather();
		} else {
			showTraffic();
		}
	}

	/**
	 * Shows the temperature and loads the weather icon with Picasso. If there is no weather it
	 * defers to showTraffic, and if traffic is empty too the label keeps its current content.
	 */
	private void showWeather() {
		if (mTrafficInfo == null) {
			textViewTraffic.setVisibility(View.INVISIBLE);
		} else if (mTrafficInfo.isEmptyWeather()) {
			if (!mTrafficInfo.isEmptyTraffic()) {
				showTraffic();
			}
		} else {
			textViewTraffic.setText(getString(R.string.text_temperature_d_C, mTrafficInfo.weatherTemperature));
			// The icon is resized to traffic_icon_size on both sides and set as the left drawable
			// when it arrives. A failed load clears all compound drawables.
			Picasso.with(getContext()).load(mTrafficInfo.weatherImage).resizeDimen(R.dimen.traffic_icon_size, R.dimen.traffic_icon_size).into(new Target() {
				@SuppressWarnings("deprecation")
				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					textViewTraffic.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					textViewTraffic.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}

				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}
			});
			textViewTraffic.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The mirror of showWeather: it writes the traffic level text and colored icon, and defers to
	 * showWeather when there is no traffic data. The two cannot call each other forever, because
	 * each calls the other only when the other's data is not empty.
	 */
	private void showTraffic() {
		if (mTrafficInfo == null) {
			textViewTraffic.setVisibility(View.INVISIBLE);
		} else if (mTrafficInfo.isEmptyTraffic()) {
			if (!mTrafficInfo.isEmptyWeather()) {
				showWeather();
			}
		} else {
			// Picks the Russian noun ending that agrees with the number: 1 takes one form, 2 to 4
			// another, and 0 and 5 to 9 a third. Any other level prints a no-data text.
			switch (mTrafficInfo.trafficLevel) {
			case 0:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				textViewTraffic.setText(String.format("Пробки %d баллов", mTrafficInfo.trafficLevel));
				break;
			case 1:
				textViewTraffic.setText(String.format("Пробки %d балл", mTrafficInfo.trafficLevel));
				break;
			case 2:
			case 3:
			case 4:
				textViewTraffic.setText(String.format("Пробки %d балла", mTrafficInfo.trafficLevel));
				break;
			default:
				textViewTraffic.setText("Нет данных");
				break;
			}

			// Only green, yellow and red set an icon. Any other value leaves the previous drawable
			// in place, which may be a weather icon.
			if (mTrafficInfo.trafficIcon.equals("green")) {
				textViewTraffic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.traffic_green, 0, 0, 0);
			} else if (mTrafficInfo.trafficIcon.equals("yellow")) {
				textViewTraffic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.traffic_yellow, 0, 0, 0);
			} else if (mTrafficInfo.trafficIcon.equals("red")) {
				textViewTraffic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.traffic_red, 0, 0, 0);
			}
			textViewTraffic.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null traffic server in settings hides the label. Otherwise the helper task runs on the
	 * parallel executor and reports through onTrafficLoaded.
	 */
	public void loadTrafficAndWeather() {
		String server = LorvaBexSettingsHelper.getInstance(this).getTrafficServer();
		if (server == null) {
			textViewTraffic.setVisibility(View.INVISIBLE);
		} else {
			AsyncTaskCompat.executeParallel(new LorvaBexYandexBarHelper(server, onTrafficLoaded), null);
		}
	}

	@SuppressLint("DefaultLocale")
	private void _showNews() {
		if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWNEWS", true) && LorvaBexSettingsHelper.getInstance(this).cityHasFeature("news")) {
			LorvaBexHttpLoader loader = new LorvaBexHttpLoader();
			loader.setDelegate(new LorvaBexRequestCallback() {
				@Override
				public void onRequestStarted(AsyncTask<?, ?, ?> loader) {
				}

				@Override
				public void onRequestSuccess(AsyncTask<?, ?, ?> loader, String result) {
					try {
						JSONObject response = new JSONObject(result).getJSONObject("response");
						JSONObject newsItem = response.getJSONArray("items").getJSONObject(0);

						int id = newsItem.getInt("id");
						// The id is recorded as soon as it is newer than the stored one, before
						// the age and text checks. A post that fails those checks is therefore
						// never looked at again.
						if (id > m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_INT_LASTNEWSID", 536)) {
							m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_INT_LASTNEWSID", id).commit();
							long timestamp = newsItem.getLong("date");
							// Timestamps are in seconds, and the post must be at most 86400 s (one
							// day) old. For example, a post made at t and checked at t + 90000 is
							// skipped.
							if (System.currentTimeMillis() / 1000L - timestamp <= 86400) {
								final String newsText = newsItem.getString("text");
								String cityName = LorvaBexSettingsHelper.getInstance(MainActivity.this).getCityName();
								// The text must be at most 256 characters long and contain either
								// the #CityBus tag or "#" followed by the configured city name.
								if (newsText.length() <= 256 && (newsText.contains("#CityBus") || newsText.contains("#" + cityName))) {
									final String newsUrl = String.format("https://vk.com/krasbuses?w=wall-60448749_%d", id);
									AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
									builder.setTitle(R.string.text_news);
									builder.setMessage(newsText);

									builder.setPositiveButton(R.string.text_more, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsUrl));
											startActivity(intent);
										}
									});
									builder.setNegativeButton(R.string.text_close, null);
									// Turns the show-news preference off, so later resumes skip
									// the request entirely.
									builder.setNeutralButton(R.string.text_dont_show, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWNEWS", false).commit();
										}
									});
									builder.show();
								}
							}
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onRequestError(AsyncTask<?, ?, ?> loader, Exception result) {
				}
			});
			supportExecuteAsyncTask(loader, "https://api.vk.com/method/wall.get?owner_id=-60448749&filter=owner&count=1&v=5.24");
		}
	}

	/**
	 * Favorites are only needed on page 1, where the quick rows live.
	 */
	private void _loadFavorites() {
		if (m_CurrentPage == 1) {
			supportExecuteAsyncTask(new LorvaBexFavoritesLoader());
		}
	}

	/**
	 * Sends the numbers of all locally stored transport cards to v2/getStatistics, cancelling any
	 * request still in flight so that only the latest reply reaches callbackStatistics. It needs
	 * the database field to be open.
	 */
	private void _updateStatistics() {
		try {
			JSONObject params = new JSONObject();
			JSONArray array = new JSONArray();
			LorvaBexTransportCard[] transportCards = LorvaBexTransportCard.select(database);
			for (LorvaBexTransportCard transportCard : transportCards) {
				array.put(transportCard.Number);
			}
			params.put("TransportCards", array);

			if (mStatisticsConnector != null) {
				mStatisticsConnector.cancel(false);
			}
			mStatisticsConnector = new LorvaBexServerConnector(this);
			mStatisticsConnector.setDelegate(callbackStatistics);
			mStatisticsConnector.setMethod("v2/getStatistics");
			AsyncTaskCompat.executeParallel(mStatisticsConnector, params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clickSettings(View sender) {
		Intent intent = new Intent(this, RootSettingsActivity.class);
		startActivityWithAnimation(intent, R.anim.slide_in_up, R.anim.slide_out_up);
	}

	public void clickLink(View sender) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example"));
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showCards(View sender) {
		Intent startCards = new Intent(this, CardsListActivity.class);
		startActivityWithAnimation(startCards);
	}

	/**
	 * Counts rows in both tables. The product is zero when either one is empty, so 3 versions with
	 * 0 route points counts as empty.
	 */
	private boolean _isEmptyDatabase() {
		int versions = LorvaBexDatabaseHelper.getRowsCount(database, "DataVersion");
		int points = LorvaBexDatabaseHelper.getRowsCount(database, "RoutePoints");
		return (versions * points == 0);
	}

	/**
	 * Runs only when today's day of year differs from the one stored after the last reply. It
	 * sends the local data versions with CheckOnly set to true. The SCHEDULE entry is left out
	 * unless schedule updates are enabled.
	 */
	private void _checkForUpdate() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		int lastCheck = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_TEMP_LASTUPDATECHECK", 0);
		if (today != lastCheck) {
			LorvaBexServerConnector loader = new LorvaBexServerConnector(this);
			loader.setDelegate(mUpdateCheckCallback);
			loader.setMethod("v2/getDataUpdate");

			JSONObject jParams = new JSONObject();
			try {
				JSONObject versions = new JSONObject(LorvaBexDatabaseHelper.getDataVersions(database));
				if (!m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", false)) {
					versions.remove("SCHEDULE");
				}
				jParams.put("Versions", versions);
				jParams.put("CheckOnly", true);
			} catch (Exception e) {
				e.printStackTrace();
				// If the stored versions do not parse, it returns without sending a request. No
				// day is stored, so the next resume tries again.
				return;
			}
			AsyncTaskCompat.executeParallel(loader, jParams);
		}
	}

	/**
	 * Clears the flag so the prompt does not come back when the user returns from the update
	 * screen.
	 */
	private void _goToUpdate() {
		Intent updateIntent = new Intent(this, UpdateActivity.class);
		startActivity(updateIntent);
		mUpdateAvailable = false;
	}

	/**
	 * Click handler shared by the tab and shortcut icons, dispatching on the view id. Only the two
	 * page tabs change m_CurrentPage, and they save it to preferences so onCreate can restore it.
	 * The other icons open screens.
	 */
	public void tabSelected(View view) {
		boolean oldStart = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_OLDSTART", false);
		int viewId = view.getId();
		if (viewId == R.id.imageViewMenu) {
			findViewById(R.id.imageViewMenu).setSelected(true);
			findViewById(R.id.imageViewFavorites).setSelected(false);
			m_CurrentPage = 0;
			m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_INT_STARTPAGE", 0).commit();
			// setMenu already triggers a redraw.
			m_Adapter.setMenu(m_MainMenu);
		} else if (viewId == R.id.imageViewFindWay) {
			if (isPremium()) {
				actionFindWay(view);
			} else {
				showPremiumError();
			}
		} else if (viewId == R.id.imageViewLocation) {
			Intent startMap = new Intent(MainActivity.this, MapActivity.class);
			startActivityWithAnimation(startMap);
		} else if (viewId == R.id.imageViewRoutes || viewId == R.id.imageViewRoutes2) {
			Intent startRoutes = new Intent(MainActivity.this, RoutesListActivity.class);
			startActivityWithAnimation(startRoutes);
		} else if (viewId == R.id.imageViewStations || viewId == R.id.imageViewStations2) {
			Intent startStoppoints = new Intent(MainActivity.this, StationsListActivity.class);
			startActivityWithAnimation(startStoppoints);
		} else if (viewId == R.id.imageViewCityChat) {
			launchCityChat();
		} else if (viewId == R.id.imageViewFavorites) {
			// In the old layout the favorites tab switches the page and refreshes favorites and
			// statistics. In the new layout the page is already favorites, so the tab opens the
			// full favorites list instead.
			if (oldStart) {
				findViewById(R.id.imageViewMenu).setSelected(false);
				findViewById(R.id.imageViewFavorites).setSelected(true);
				m_CurrentPage = 1;
				m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_INT_STARTPAGE", 1).commit();
				_loadFavorites();
				_updateStatistics();
				// The list is swapped at once. The quick rows fill in when the loader and the
				// statistics parser finish.
				m_Adapter.setMenu(m_FavoritesMenu);
			} else {
				Intent startFavorites = new Intent(MainActivity.this, FavoritesListActivity.class);
				startActivityWithAnimation(startFavorites);
			}
		}
	}

	/**
	 * Without a stored chat user id, it opens the separate chat app if that is installed, and
	 * otherwise explains the app and offers the store page or the built-in radar. With an id, it
	 * shows a transfer reminder when more than 604800 s (seven days) have passed since the stored
	 * time, and opens the radar otherwise.
	 */
	private void launchCityChat() {
		String token = m_Preferences.getString("ru.lorvabex.citychat.PROPERTY_USER_UUID", null);
		if (token == null) {
			Intent citychat = getPackageManager().getLaunchIntentForPackage("ru.lorvabex.citychat");
			if (citychat != null) {
				citychat.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(citychat);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_activity_city_chat);
				builder.setMessage(R.string.text_use_citychat_instead);

				builder.setPositiveButton(R.string.text_more, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.lorvabex.citychat"));
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				builder.setNegativeButton(R.string.text_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityWithAnimation(new Intent(MainActivity.this, ChatRadarActivity.class));
					}
				});

				AlertDialog dlg = builder.create();
				dlg.show();
			}
		} else {
			// The default of 0 makes the reminder appear on the first launch with an id.
			long hideNotification = m_Preferences.getLong("ru.lorvabex.krasbus.PROPERTY_INT_CITYCHAT_TRANSFER", 0);
			if (System.currentTimeMillis() / 1000 - hideNotification > 604800) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.title_activity_city_chat);
				builder.setMessage("Вы можете перенести свою учетную запись в отдельное приложение СитиЧат");

				builder.setPositiveButton("Перенести сейчас", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityWithAnimation(new Intent(MainActivity.this, TransferAccountActivity.class));
					}
				});

				builder.setNeutralButton("Перенести позже", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores the current time in seconds, restarting the seven-day wait.
						m_Preferences.edit().putLong("ru.lorvabex.krasbus.PROPERTY_INT_CITYCHAT_TRANSFER", System.currentTimeMillis() / 1000).commit();
						startActivityWithAnimation(new Intent(MainActivity.this, ChatRadarActivity.class));
					}
				});

				builder.setNegativeButton("Не напоминать", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores a timestamp far beyond the current time, so the difference
						// checked above stays negative and the reminder does not come back.
						GregorianCalendar gc = new GregorianCalendar(3000, 1, 1);
						m_Preferences.edit().putLong("ru.lorvabex.krasbus.PROPERTY_INT_CITYCHAT_TRANSFER", gc.getTimeInMillis() / 1000).commit();
						startActivityWithAnimation(new Intent(MainActivity.this, ChatRadarActivity.class));
					}
				});

				AlertDialog dlg = builder.create();
				dlg.show();
			} else {
				startActivityWithAnimation(new Intent(MainActivity.this, ChatRadarActivity.class));
			}
		}
	}

	/**
	 * With the suburb feature, shows a chooser between the two finders handled by
	 * actionSelectFindWayMode. Otherwise it opens the bus route finder directly.
	 */
	private void actionFindWay(View sender) {
		LorvaBexSettingsHelper settings_helper = LorvaBexSettingsHelper.getInstance(this);
		if (settings_helper.cityHasFeature("suburb")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Поиск маршрута");
			builder.setItems(R.array.findway_modes, actionSelectFindWayMode);
			builder.setNegativeButton(R.string.text_cancel, null);
			builder.create().show();
		} else {
			startActivityWithAnimation(new Intent(this, FindWayMapActivity.class));
		}
	}

	/**
	 * Manual toggle using the same flip as the timer. The timer keeps its own schedule, so the
	 * next automatic flip may follow soon after.
	 */
	public void actionChangeWeatherTraffic(View view) {
		changeTrafficMode(mTrafficMode ^ 1);
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);

		// Battery-saving updates: normally one per hour, at most one per minute, and only after
		// moving at least 1000 m.
		LocationRequest request = new LocationRequest().setPriority(LocationRequest.PRIORITY_LOW_POWER).setSmallestDisplacement(1000).setInterval(60 * 60 * 1000).setFastestInterval(60 * 1000);
		m_LocationHelper.startLocationUpdates(request, this);
	}

	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);

		LatLng krsk = new LatLng(56.016667, 93.066667);
		double distance = LorvaBexGeoHelper.distanceBetweenPoints(new LatLng(location.getLatitude(), location.getLongitude()), krsk);
		// When the position is closer than 50000, in the units distanceBetweenPoints returns, to
		// the fixed point krsk, the logo switches to the small one. Nothing here switches it back.
		if (distance < 50000) {
			ImageView iconLogo = (ImageView) m_ActionBar.getCustomView().findViewById(R.id.imageViewLogo);
			iconLogo.setImageResource(R.drawable.ic_logo_small);
		}
	}

	/**
	 * Rebuilds the balance strip from the server's card list, matching entries to local cards by
	 * number and skipping unknown numbers. Negative balances are dropped. Money accounts subtract
	 * Correction, te accounts subtract CorrectionTrips, and only results above zero are shown. For
	 * example, a money Balance of 150 with Correction 20 shows as 130 followed by the currency,
	 * while 3 trips with CorrectionTrips 3 gives 0 and is dropped.
	 */
	private void _parseTransportCards(JSONArray jArray) throws JSONException {
		// A missing list, or a city without the transport_card feature, hides the panel.
		if (jArray == null || !LorvaBexSettingsHelper.getInstance(this).cityHasFeature("transport_card")) {
			panelBalance.setVisibility(View.GONE);
			return;
		}
		HashMap<String, LorvaBexTransportCard> transportCards = new HashMap<String, LorvaBexTransportCard>();
		LorvaBexTransportCard[] transportCardsArray = LorvaBexTransportCard.select(database);
		for (LorvaBexTransportCard transportCard : transportCardsArray) {
			transportCards.put(transportCard.Number, transportCard);
		}
		// Old entries are removed first, so repeated replies do not stack duplicates.
		layoutBalance.removeAllViews();
		for (int i = 0; i < jArray.length(); i++) {
			JSONObject card = jArray.getJSONObject(i);
			String number = card.getString("Number");
			LorvaBexTransportCard localCard = transportCards.get(number);
			if (localCard == null) {
				continue;
			}
			JSONArray accounts = card.getJSONArray("Accounts");
			ArrayList<String> vals = new ArrayList<String>();
			for (int j = 0; j < accounts.length(); j++) {
				JSONObject account = accounts.getJSONObject(j);
				double balance = account.getDouble("Balance");
				String cur = account.getString("Currency");
				String type = account.getString("Type");
				if (balance < 0)
					continue;
				double val = balance;
				if (type.equalsIgnoreCase("money"))
					val = val - localCard.Correction;
				else if (type.equalsIgnoreCase("te"))
					val = val - localCard.CorrectionTrips;
				if (val > 0.0) {
					vals.add(String.format("%.0f %s", val, cur));
				}
			}
			// A card's values are joined with " / " after its local name. The panel is made
			// visible only when some card has something to show; otherwise it keeps whatever
			// visibility it had before.
			if (vals.size() != 0) {
				String text = localCard.Name + ": " + TextUtils.join(" / ", vals);
				TextView tv = new LorvaBexTextView(this);
				tv.setPadding(getPX(4), getPX(4), getPX(4), getPX(4));
				tv.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
				// The text size is copied in pixels from the traffic label, and the typeface below
				// as well, so both strips look alike.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewTraffic.getTextSize());

				tv.setTypeface(textViewTraffic.getTypeface());

				tv.setText(text);

				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				p.gravity = Gravity.RIGHT;
				layoutBalance.addView(tv, p);
				panelBalance.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Immutable description of one list row, where Type selects the layout. The one-argument
	 * constructor is for non-row types and fills the other fields with -1 and false. The text,
	 * icon, background, separator flag and tag are only read for TYPE_ROW.
	 */
	class LorvaBexMenuItem {

		/**
		 * These values double as adapter view types, so they must stay within 0 to 4 to match
		 * getViewTypeCount.
		 */
		static final int TYPE_ROW = 0;
		static final int TYPE_SEPARATOR = 1;
		static final int TYPE_QUICKROUTES = 2;
		static final int TYPE_QUICKPOINTS = 3;
		static final int TYPE_EMPTY = 4;

		public final int TextId;
		public final int IconId;
		public final int BackgroundId;
		public final Boolean Separator;
		public final int Type;
		public final int Tag;

		public LorvaBexMenuItem(int type) {
			Type = type;
			TextId = -1;
			IconId = -1;
			BackgroundId = -1;
			Tag = -1;
			Separator = false;
		}

		public LorvaBexMenuItem(int type, int textId, int iconId, int bg, Boolean separator, int tag) {
			Type = type;
			TextId = textId;
			IconId = iconId;
			BackgroundId = bg;
			Separator = separator;
			Tag = tag;
		}
	}

	/**
	 * Binds the current item array, which setMenu swaps out. Quick rows read the favorites,
	 * statistics and database from the activity at bind time, so notifyDataSetChanged alone is
	 * enough to refresh them.
	 */
	class LorvaBexMenuItemsAdapter extends BaseAdapter {

		private LorvaBexMenuItem[] values;
		private final Context context;

		public LorvaBexMenuItemsAdapter(Context context, LorvaBexMenuItem[] values) {
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LorvaBexMenuItem item = values[position];
			View rowView = convertView;
			// Inflates only when there is no recycled view. Since getItemViewType returns Type, a
			// recycled view always carries the layout for this item's Type.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				switch (item.Type) {
				case LorvaBexMenuItem.TYPE_ROW:
					rowView = inflater.inflate(R.layout.row_main, parent, false);
					break;
				case LorvaBexMenuItem.TYPE_SEPARATOR:
					rowView = inflater.inflate(R.layout.row_separator, parent, false);
					break;
				case LorvaBexMenuItem.TYPE_QUICKROUTES:
				case LorvaBexMenuItem.TYPE_QUICKPOINTS:
					rowView = inflater.inflate(R.layout.row_favorites, parent, false);
					break;
				case LorvaBexMenuItem.TYPE_EMPTY:
					rowView = inflater.inflate(R.layout.row_empty_favorites, parent, false);
					break;
				}
			}

			// Separator and empty rows are static layouts and need no binding.
			switch (item.Type) {
			case LorvaBexMenuItem.TYPE_ROW:
				fillBaseRow(item, rowView);
				break;
			case LorvaBexMenuItem.TYPE_QUICKROUTES:
				fillRoutesRow(item, rowView);
				// The routes row is drawn alone when it is the last row, and as the top of a pair
				// when a points row follows.
				if (position == getCount() - 1) {
					rowView.setBackgroundResource(R.drawable.row_favorites_alone);
				} else {
					rowView.setBackgroundResource(R.drawable.row_favorites_first);
				}
				break;
			case LorvaBexMenuItem.TYPE_QUICKPOINTS:
				fillPointsRow(item, rowView);
				// The points row is drawn alone when it is the only row, or at position 2, which
				// is where it sits right after the favorites row and separator when there is no
				// routes row. Otherwise it sits below routes and is drawn as the last of the pair.
				// For example, in a compact list of [routes, points], points is at position 1 of 2
				// and gets the last background.
				if (getCount() == 1 || position == 2) {
					rowView.setBackgroundResource(R.drawable.row_favorites_alone);
				} else {
					rowView.setBackgroundResource(R.drawable.row_favorites_last);
				}
				break;
			}
			return rowView;
		}

		/**
		 * Only TYPE_ROW items reach this, so the ids used here are always real resources.
		 */
		private void fillBaseRow(LorvaBexMenuItem item, View rowView) {
			ImageView icon = (ImageView) rowView.findViewById(R.id.imageViewIcon);
			TextView label = (TextView) rowView.findViewById(R.id.textViewLabel);
			ImageView separator = (ImageView) rowView.findViewById(R.id.imageViewSeparator);
			separator.setVisibility(item.Separator ? View.VISIBLE : View.GONE);
			icon.setImageResource(item.IconId);
			label.setText(item.TextId);
			rowView.setBackgroundResource(item.BackgroundId);
		}

		/**
		 * Rebuilds one button per favorite route, up to the count preference (default 6). Each
		 * button shows the vehicle count for its direction: the value from m_Statistics if the
		 * route has an entry, "0" if statistics are loaded but lack it, and "?" before any
		 * statistics arrive.
		 */
		private void fillRoutesRow(LorvaBexMenuItem item, View rowView) {
			TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
			txtTitle.setText(R.string.text_my_routes);
			FlowLayout flowItems = (FlowLayout) rowView.findViewById(R.id.flowLayoutItems);
			// Clears whatever a recycled row held before adding fresh buttons.
			flowItems.removeAllViews();

			if (m_FavoriteRoutes != null) {
				float shadowSize = getContext().getResources().getDimension(R.dimen.route_num_badge);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int j = 0; j < m_FavoriteRoutes.length && j < m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVROUTES_COUNT", 6); j++) {
					View route = inflater.inflate(R.layout.view_route_statistics, null, false);
					LorvaBexRouteButton txtRouteNumber = (LorvaBexRouteButton) route.findViewById(R.id.textViewRouteNumber);
					TextView txtStatistics = (TextView) route.findViewById(R.id.textViewStatistics);
					ImageView imgDirection = (ImageView) route.findViewById(R.id.imageViewDirection);

					txtRouteNumber.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The tag holds the route id signed by direction
							long id = (Long) v.getTag();
							boolean forward = id > 0;
							if (!forward) {
								id *= -1;
							}
							Intent intent = new Intent(MainActivity.this, RouteItemActivity.class);
							intent.putExtra("Direction", forward);
							intent.putExtra("RouteId", id);
							startActivityWithAnimation(intent);
						}
					});

					LorvaBexMyRoute myRoute = m_FavoriteRoutes[j];
					// Reads the route through the activity's database field on the UI thread.
					LorvaBexRoute route_obj = myRoute.getRoute(database);
					txtRouteNumber.setRoute(route_obj);

					if (m_Statistics != null && m_Statistics.containsKey(myRoute.RouteId)) {
						if (myRoute.Direction > 0) {
							txtStatistics.setText(String.valueOf(m_Statistics.get(myRoute.RouteId).Forward));
						} else {
							txtStatistics.setText(String.valueOf(m_Statistics.get(myRoute.RouteId).Backward));
						}
					} else if (m_Statistics != null) {
						txtStatistics.setText("0");
					} else {
						txtStatistics.setText("?");
					}
					imgDirection.setVisibility(View.VISIBLE);
					if (myRoute.Direction > 0) {
						imgDirection.setImageResource(R.drawable.ic_direction_right);
					} else {
						imgDirection.setImageResource(R.drawable.ic_direction_left);
					}
					// For example, RouteId 42 with Direction -1 stores -42, which the click
					// listener turns back into id 42 travelling backward.
					txtRouteNumber.setTag(myRoute.RouteId * myRoute.Direction);

					// Each item is sized to the button plus half the badge dimension in both
					// directions, with equal weight.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(txtRouteNumber.getLayoutParams().width + (int) shadowSize / 2, txtRouteNumber.getLayoutParams().height + (int) shadowSize / 2, 1);
					lp.setMargins(1, 0, 1, 0);

					flowItems.addView(route, lp);
				}
			}
		}

		/**
		 * Adds one button per favorite station, up to the count preference (default 4). Each is 80
		 * dp wide through getPX and tagged with the point id that its click handler passes on.
		 */
		private void fillPointsRow(LorvaBexMenuItem item, View rowView) {
			TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
			txtTitle.setText(R.string.text_my_stations);
			FlowLayout flowItems = (FlowLayout) rowView.findViewById(R.id.flowLayoutItems);
			flowItems.removeAllViews();

			if (m_FavoriteStations != null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				for (int j = 0; j < m_FavoriteStations.length && j < m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVSTATIONS_COUNT", 4); j++) {
					TextView route = (TextView) inflater.inflate(R.layout.btn_quick_station, null, false);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getPX(80), ViewGroup.LayoutParams.WRAP_CONTENT, 1);
					lp.setMargins(0, 0, 0, 0);

					route.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(MainActivity.this, MyPointViewActivity.class);
							intent.putExtra("MyPointId", (Long) v.getTag());
							startActivityWithAnimation(intent);
						}
					});
					route.setText(m_FavoriteStations[j].Name);
					route.setTag(m_FavoriteStations[j].Id);
					flowItems.addView(route, lp);
				}
			}
		}

		/**
		 * Type doubles as the view type, so ListView only recycles a view between rows that share
		 * a layout.
		 */
		@Override
		public int getItemViewType(int position) {
			LorvaBexMenuItem item = values[position];
			return item.Type;
		}

		@Override
		public int getViewTypeCount() {
			// One view type for each of the five TYPE constants.
			return 5;
		}

		public void setMenu(LorvaBexMenuItem[] menu) {
			values = menu;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return values.length;
		}

		@Override
		public Object getItem(int position) {
			return values[position];
		}

		@Override
		public long getItemId(int position) {
			// Non-row items report -1.
			return values[position].Tag;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Quick rows are disabled so that only their inner buttons react to touch. Because
		 * areAllItemsEnabled returns false, ListView asks about each row.
		 */
		@Override
		public boolean isEnabled(int position) {
			LorvaBexMenuItem item = values[position];
			return (item.Type != LorvaBexMenuItem.TYPE_QUICKPOINTS && item.Type != LorvaBexMenuItem.TYPE_QUICKROUTES);
		}
	}

	/**
	 * Reads favorite points and routes off the UI thread on its own connection, which is closed in
	 * finally, and returns them as a two-element array. On error it returns null, which leaves the
	 * previous favorites in place.
	 */
	class LorvaBexFavoritesLoader extends AsyncTask<Void, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Void... params) {
			LorvaBexDatabaseHelper databaseHelper = getDatabaseHelper();
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
			try {
				LorvaBexMyPoint[] points = LorvaBexMyPoint.select(database);
				LorvaBexMyRoute[] routes = LorvaBexMyRoute.select(database);
				return new Object[] { points, routes };
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				database.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			if (result != null) {
				m_FavoriteStations = (LorvaBexMyPoint[]) result[0];
				m_FavoriteRoutes = (LorvaBexMyRoute[]) result[1];
				// The tabs are rebuilt only on the favorites page, because the main page does not
				// show quick rows. The old start page only redraws: its updateTabs loads favorites again.
				if (m_CurrentPage == 1 && m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_OLDSTART", false)) {
					m_Adapter.notifyDataSetChanged();
				} else if (m_CurrentPage == 1) {
					updateTabs();
				}
			}
		}
	}

	/**
	 * Parses RoutesStatistics off the UI thread into a map keyed by route id; for example,
	 * ForwardCount 3 and BackwardCount 5 give a Total of 8. A JSON error yields null, which resets
	 * m_Statistics and makes the quick routes show "?".
	 */
	class LorvaBexStatisticsParser extends AsyncTask<String, Void, HashMap<Long, LorvaBexRouteStatistics>> {

		@SuppressLint("UseSparseArrays")
		@Override
		protected HashMap<Long, LorvaBexRouteStatistics> doInBackground(String... results) {
			try {
				HashMap<Long, LorvaBexRouteStatistics> statistics = new HashMap<Long, LorvaBexRouteStatistics>();
				JSONArray parsed = new JSONObject(results[0]).getJSONArray("RoutesStatistics");
				for (int i = 0; i < parsed.length(); i++) {
					JSONObject jItem = parsed.getJSONObject(i);
					LorvaBexRouteStatistics item = new LorvaBexRouteStatistics();
					item.RouteId = jItem.getLong("Id");
					item.RouteType = jItem.getInt("TransportTypeId");
					item.RouteNumber = jItem.getString("Number");
					item.Backward = jItem.getInt("BackwardCount");
					item.Forward = jItem.getInt("ForwardCount");
					item.Total = item.Backward + item.Forward;
					statistics.put(item.RouteId, item);
				}
				return statistics;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(HashMap<Long, LorvaBexRouteStatistics> result) {
			m_Statistics = result;
			// Only the favorites page shows per-route counts, so only that page is redrawn.
			if (m_CurrentPage == 1) {
				m_Adapter.notifyDataSetChanged();
			}
		}
	}
}
