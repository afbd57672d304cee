/*
 * Lets the user pick a city from a list in which cities sharing a "group" fold under a header row
 * that opens and closes. _loadData turns the cached city JSON into mGroups and the sorted
 * mHeaders. The inner adapter flattens those, together with the open keys in mOpened, into list
 * rows. onCreate shows the cached list at once, then _reloadCities refreshes it and, when the
 * location is known, marks the nearest city. A tap on a city stores its JSON in preferences, and a
 * tap on a header toggles its key in mOpened.
 */
package ru.lorvabex.citybus.lib.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexLocationActivity;
import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.dialogs.ErrorDialogFragment;
import ru.lorvabex.citybus.lib.helpers.LorvaBexFontHelper;
import ru.lorvabex.mapkit.LorvaBexGeoHelper;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Activity show city settings.
 */
public class CitiesSettingsActivity extends LorvaBexLocationActivity implements AdapterView.OnItemClickListener {
	public static final String EXTRA_OUTSIDE_SETTINGS = "ru.lorvabex.citybus.EXTRA_OUTSIDE_SETTINGS";

	protected LorvaBexCitiesAdapter m_Adapter;
	protected ListView m_List;
	private View m_ProgressBar;
	/**
	 * Last known position, null until a non-null Location arrives; the nearest-city search runs
	 * only when it is set.
	 */
	private LatLng m_LastLocation;
	/**
	 * Code of the city nearest m_LastLocation, set after a successful refresh; its row is shown
	 * bold and its group is opened.
	 */
	private String mNearestCode;
	/**
	 * Code of the chosen city; its row gets the checkmark and its group is opened on each load.
	 */
	private String m_CurrentCode;
	private boolean m_IsOutsideSettings;

	/**
	 * Keys of expanded groups. It persists across reloads, so a group the user opened stays open;
	 * _loadData drops the keys that no longer name a group.
	 */
	private final HashSet<String> mOpened = new HashSet<>();
	/**
	 * Maps each top-level key to one of two things: a JSONObject for a city without a group, keyed
	 * by its name, or an ArrayList<JSONObject> of a group's cities, keyed by the group name. Each
	 * list holds at least one city.
	 */
	private HashMap<String, Object> mGroups;
	/**
	 * Keys of mGroups sorted as strings, giving the order of the top-level rows; group names and
	 * ungrouped city names sort together.
	 */
	private String[] mHeaders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		m_Adapter = new LorvaBexCitiesAdapter(this);
		m_List = (ListView)findViewById(R.id.listViewMenu);
		m_List.setOnItemClickListener(this);
		m_List.setAdapter(m_Adapter);

		m_ProgressBar = findViewById(R.id.progressBar);
		
		setupActionBar();
		m_Subtitle.setText(R.string.text_city);
		m_CurrentCode = LorvaBexSettingsHelper.getInstance(this).getCityCode();

		// True when the screen is opened from another screen, such as the first-start settings; it
		// hides the options menu.
		m_IsOutsideSettings = getIntent().getBooleanExtra(EXTRA_OUTSIDE_SETTINGS, false);

		// The location is read before any refresh so onRequestSuccess can search for the nearest
		// city; a null location leaves m_LastLocation unset.
		Location location = m_LocationHelper.getLastLocation();
		onLocationChanged(location);
		// Cached cities are shown first; _reloadCities then refreshes them and loads again.
		_loadData();
		_reloadCities();
	}
	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu.
		if(m_IsOutsideSettings)
			return false;
		
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}
	
	/*
	 *			OnItemClickListener implementation
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Object item = m_Adapter.getItem(position);

		// For a city row, its JSON is saved with a changed flag, and commit writes synchronously.
		// The code is then read back through LorvaBexSettingsHelper so the checkmark moves to this
		// row.
		if(item instanceof JSONObject) {
			JSONObject city = (JSONObject)item;
			m_Preferences.edit()
				.putString("ru.lorvabex.krasbus.PROPERTY_GENERAL_CITY_JSON", city.toString())
				.putBoolean("ru.lorvabex.krasbus.PROPERTY_TEMP_CITYCHANGED", true)
			.commit();

			m_CurrentCode = LorvaBexSettingsHelper.getInstance(this).getCityCode();
			m_Adapter.notifyDataSetChanged();
			
			LorvaBexDatabaseHelper.clearCache();
		} else {
			try {
				ArrayList<JSONObject> array = (ArrayList<JSONObject>)item;
				String key = array.get(0).getString("group");

				if(mOpened.contains(key))
					mOpened.remove(key);
				else
					mOpened.add(key);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		m_Adapter.notifyDataSetChanged();
	}

	
	private void _reloadCities() {
		LorvaBexSettingsHelper.getInstance(this).refreshCities(this, new LorvaBexRequestCallback() {
			@Override
			public void onRequestSuccess(AsyncTask<?,?,?> task, String response) {
				// Scans every city for the smallest distance to the last location; index stays -1
				// only when the list is empty, and ties keep the earlier city.
				if(m_LastLocation != null) {
					try {
						JSONArray cities = LorvaBexSettingsHelper.getInstance(getContext()).getCities(getContext());
						int index = -1;
						String code = null;
						double distance = Double.MAX_VALUE;
						for(int i = 0; i < cities.length(); i++) {
							JSONObject city = cities.getJSONObject(i);
							JSONObject location = city.getJSONObject("location");
							double d = LorvaBexGeoHelper.distanceBetweenPoints(m_LastLocation, new LatLng(location.getDouble("lat"), location.getDouble("lon")));

							if(d < distance) {
								distance = d;
								index = i;
								code = city.getString("code");
							}
						}

						if(index == -1)
							return;
						
						mNearestCode = code;
						// Reloading with mNearestCode set opens the nearest city's group and bolds
						// its row.
						_loadData();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				_loadData();
				m_ProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void onRequestStarted(AsyncTask<?,?,?> task) {
				// The progress bar is shown only when the list has exactly one row.
				if(m_Adapter.getCount() == 1)
					m_ProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onRequestError(AsyncTask<?,?,?> task, Exception ex) {
				try {
					// show can throw IllegalStateException, for example when the activity state is
					// already saved; the error is then dropped and only the progress bar is
					// hidden.
					ErrorDialogFragment dialog = new ErrorDialogFragment().setMessage(getString(R.string.text_no_connection_short));
					dialog.show(getSupportFragmentManager(), "error");
				} catch(IllegalStateException e) {
					//Do nothing
				}
				
				m_ProgressBar.setVisibility(View.GONE);
			}
		});
	}

	private void _loadData() {
		try {
			JSONArray cities = LorvaBexSettingsHelper.getInstance(getContext()).getCities(getContext());
			HashMap<String, Object> groups = new HashMap<>();
			for(int i = 0; i < cities.length(); i++) {
				JSONObject item = cities.getJSONObject(i);
				// A city without a "group" becomes its own row under its name; grouped cities
				// collect into one list per group name.
				String group = item.optString("group", null);

				if(group == null) {
					groups.put(item.getString("name"), item);
				} else {
					ArrayList<JSONObject> array = (ArrayList<JSONObject>)(groups.get(group));

					if(array == null) {
						array = new ArrayList<JSONObject>();
						groups.put(group, array);
					}

					array.add(item);

					// Groups holding the current or the nearest city are opened, so that city's
					// row is visible without a tap.
					if(m_CurrentCode != null && m_CurrentCode.equals(item.getString("code")))
						mOpened.add(group);

					if(mNearestCode != null && mNearestCode.equals(item.getString("code")))
						mOpened.add(group);
				}
			}

			String[] headers = groups.keySet().toArray(new String[0]);
			Arrays.sort(headers);
			mHeaders = headers;

			// Orders a group's cities by "position" ascending, then by name; a missing position
			// counts as Integer.MAX_VALUE and sorts last. Example: positions 2 and absent put the
			// city at 2 first, and two cities at 2 named "B" and "A" give "A" first. Any JSON
			// error makes the pair compare equal.
			Comparator<JSONObject> sorter = new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject arg0, JSONObject arg1) {
					try {
						Integer position0 = arg0.optInt("position", Integer.MAX_VALUE);
						Integer position1 = arg1.optInt("position", Integer.MAX_VALUE);

						if(!position0.equals(position1))
							return position0.compareTo(position1);

						String name0 = arg0.getString("name");
						String name1 = arg1.getString("name");

						return name0.compareTo(name1);
					} catch(Exception e) {
						//Do nothing
					}

					return 0;
				}
			};

			// Drops open keys that no longer name an entry, and the loop then removes keys that
			// name a single city. Every key left in mOpened therefore maps to a list, which
			// getCount and getItem rely on when they cast.
			mOpened.retainAll(groups.keySet());
			for(String key: mHeaders) {
				Object item = groups.get(key);

				if(item instanceof JSONObject) {
					mOpened.remove(key);
					continue;
				}

				ArrayList<JSONObject> array = (ArrayList<JSONObject>)groups.get(key);
				Collections.sort(array, sorter);
			}

			mGroups = groups;
			m_Adapter.notifyDataSetChanged();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		if(location != null)
			m_LastLocation = new LatLng(location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * Flattens mGroups into rows: each key in mHeaders is one row, followed by its cities when
	 * that key is in mOpened.
	 */
	protected class LorvaBexCitiesAdapter extends BaseAdapter {

		private final Context m_Context;
		private final LayoutInflater m_Inflater;
		
		public LorvaBexCitiesAdapter(Context context) {
			m_Context = context;
			m_Inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			if(mGroups == null)
				return 0;
			
			// One row for each top-level key, plus the cities of each open group. Example: an open
			// group of 3 and a single city give 2 + 3 = 5.
			int count = mGroups.size();
			for(String key: mOpened) {
				ArrayList<JSONObject> array = (ArrayList<JSONObject>)mGroups.get(key);
				count += array.size();
			}

			return count;
		}

		/**
		 * Walks the headers while accum tracks the row index, so it lands either on a header or
		 * inside an open group's rows. A header returns its mGroups entry, and a row inside a
		 * group returns that city. Example: with headers "A" (open, 2 cities) and "B" (single
		 * city), position 2 gives index 1 of A, and position 3 passes A with accum 3 and returns
		 * B's JSONObject.
		 */
		@Override
		public Object getItem(int position) {
			String key = null;
			int subKey = -1;
			int accum = 0;
			
			for(String s: mHeaders) {
				if(position == accum) {
					key = s;
					break;
				}

				accum++;
				if(mOpened.contains(s)) {
					ArrayList<JSONObject> array = (ArrayList<JSONObject>)mGroups.get(s);

					if(array.size() + accum > position) {
						key = s;
						subKey = position - accum;
						break;
					}

					accum += array.size();
				}
			}

			return subKey == -1 ? mGroups.get(key) : ((ArrayList<JSONObject>)mGroups.get(key)).get(subKey);
		}

		/**
		 * Ids are always 0, so onItemClick tells rows apart through getItem.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * Type 0 is a city row and type 1 a group header, so a recycled view always has the layout
		 * of its type.
		 */
		@Override
		public int getItemViewType(int position) {
			Object item = getItem(position);
			return item instanceof JSONObject ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			View rowView = convertView;

			try {
				if(item instanceof JSONObject) {
					if(rowView == null)
						rowView = m_Inflater.inflate(R.layout.row_settings_checkbox, parent, false);

					JSONObject city = (JSONObject)item;
					String cityName = city.getString("name");
					String cityCode = city.getString("code");
					String cityGroup = city.optString("group", null);

					TextView txtTitle = (TextView)rowView.findViewById(R.id.textViewTitle);
					ImageView value = (ImageView)rowView.findViewById(R.id.imageViewCheckmark);

					// Bold marks the nearest city; the normal face is set in every other case
					// because a recycled view may still be bold.
					if(mNearestCode != null && mNearestCode.equals(cityCode))
						txtTitle.setTypeface(LorvaBexFontHelper.getTypeface(getContext(), Typeface.BOLD));
					else
						txtTitle.setTypeface(LorvaBexFontHelper.getTypeface(getContext(), Typeface.NORMAL));

					if(cityGroup == null)
						txtTitle.setText(cityName);
					else
						txtTitle.setText("\t\t" + cityName);

					if(cityCode.equals(m_CurrentCode))
						value.setVisibility(View.VISIBLE);
					else
						value.setVisibility(View.INVISIBLE);
				} else {
					if(rowView == null)
						rowView = m_Inflater.inflate(R.layout.row_settings_oneline, parent, false);

					// The header title is the group name read from the first city in its list.
					ArrayList<JSONObject> array = (ArrayList<JSONObject>)item;
					String key = array.get(0).getString("group");

					TextView txtTitle = (TextView)rowView.findViewById(R.id.textViewTitle);
					ImageView imgArrow = (ImageView)rowView.findViewById(R.id.imageViewDisclosure);

					txtTitle.setText(key);
					imgArrow.setVisibility(View.VISIBLE);

					if(mOpened.contains(key))
						imgArrow.setImageResource(R.drawable.ic_arrow_opened);
					else
						imgArrow.setImageResource(R.drawable.ic_arrow_closed);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			
			// The background follows the row's place in the list: alone, first, last or middle.
			if(getCount() == 1)
				rowView.setBackgroundResource(R.drawable.row_white_alone);
			else if(position == 0)
				rowView.setBackgroundResource(R.drawable.row_white_first);
			else if(position == getCount() - 1)
				rowView.setBackgroundResource(R.drawable.row_white_last);
			else
				rowView.setBackgroundResource(R.drawable.row_white_middle);

			return rowView;
		}
	}
}
