/*
 * First-start settings covering the city (unless isKrasBus() is true), a choice between two map
 * kits, schedule updates and error reports. The map choice is one int preference, 0 or 1, so its
 * two rows act as a pair with exactly one checked; the other two options are boolean toggles. Each
 * click writes preferences and refreshes the list, and getTitleForItem and getValueForItem read
 * the current values back. The Done action sets a flag and finishes the screen, while Back goes to
 * the home screen without finishing it.
 */
package ru.lorvabex.citybus.lib.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.menu.LorvaBexMenuItem;

/**
 * Activity show settings on the first start.
 */
public class FirstStartSettingsActivity extends SettingsActivity {

	private static final long MENU_ID_UNKNOWN = -1;
	private static final long MENU_ID_CITY = 1;
	private static final long MENU_ID_MAP_GOOGLE = 2;
	private static final long MENU_ID_MAP_YANDEX = 3;
	private static final long MENU_ID_BUGSENCE = 4;
	private static final long MENU_ID_UPDATE_SCHEDULE = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// An unset map kit reads as 0, so the Google row starts checked.
		int mapKit = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
		boolean bugsence = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", LorvaBexSettingsHelper.DEFAULT_PRIVACY_BUGSENSE);
		// Writes the error-report setting back, so the stored key holds the default from the first
		// run on.
		m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", bugsence).commit();

		List<LorvaBexMenuItem> items = new ArrayList<LorvaBexMenuItem>();

		// The city section is built only when isKrasBus() returns false.
		if(!isKrasBus()) {
			items.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_your_city)));
			items.add(new LorvaBexMenuItem(1, MENU_ID_CITY, LorvaBexSettingsHelper.getInstance(this).getCityName()));
			items.add(new LorvaBexMenuItem(3));
		}

		items.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_which_map_to_use)));
		// With mapKit 0 only Google is checked, and with 1 only Yandex.
		items.add(new LorvaBexMenuItem(5, MENU_ID_MAP_GOOGLE, getResources().getString(R.string.text_mapkit_google)).value(0 == mapKit));
		items.add(new LorvaBexMenuItem(5, MENU_ID_MAP_YANDEX, getResources().getString(R.string.text_mapkit_yandex)).value(1 == mapKit));
		items.add(new LorvaBexMenuItem(3));

		items.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_settings_features)));
		items.add(new LorvaBexMenuItem(5, MENU_ID_UPDATE_SCHEDULE, getResources().getString(R.string.text_settings_update_schedule)).value(false));
		items.add(new LorvaBexMenuItem(3));

		items.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_privacy)));
		items.add(new LorvaBexMenuItem(5, MENU_ID_BUGSENCE, getResources().getString(R.string.text_error_reports)).value(bugsence));
		
		m_Adapter = new LorvaBexSettingsAdapter(this, items.toArray(new LorvaBexMenuItem[0]));
		m_List.setAdapter(m_Adapter);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.first_start_settings, menu);
		return true;
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Done stores the flag with apply, which writes in the background, then finishes the
		// activity and still passes the item to the superclass.
		if(item.getItemId() == R.id.action_done) {
			PreferenceManager.getDefaultSharedPreferences(getContext())
				.edit()
				.putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SIMULATE_MOVING", true)
			.apply();

			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the rows on return, so a city picked in CitiesSettingsActivity shows its new
		// name.
		m_Adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Back opens the home screen in a new task and skips the superclass call, so pressing back
		// does not finish this screen.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@Override
	protected String getTitleForItem(LorvaBexMenuItem item) {
		// The city name is read live rather than taken from the label set in onCreate.
		if(item.Id == MENU_ID_CITY)
			return LorvaBexSettingsHelper.getInstance(this).getCityName();
		
		return super.getTitleForItem(item);
	}
	
	@Override
	protected Object getValueForItem(LorvaBexMenuItem item) {
		if(item.Id == MENU_ID_MAP_GOOGLE) {
			int mapKit = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
			
			return 0 == mapKit;
		}
		
		if(item.Id == MENU_ID_MAP_YANDEX) {
			int mapKit = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
			
			return 1 == mapKit;
		}

		if(item.Id == MENU_ID_UPDATE_SCHEDULE)
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", false);

		if(item.Id == MENU_ID_BUGSENCE)
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", LorvaBexSettingsHelper.DEFAULT_PRIVACY_BUGSENSE);
		
		return super.getValueForItem(item);
	}
	
	/*
	 *			OnItemClickListener implementation
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Map rows write a fixed kit, so tapping the row already checked changes nothing; the two
		// toggles store the negation of their current value.
		if(id == MENU_ID_MAP_GOOGLE) {
			m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0).commit();
			
		} else if(id == MENU_ID_MAP_YANDEX) {
			m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 1).commit();

		} else if(id == MENU_ID_UPDATE_SCHEDULE) {
			boolean value = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", false);
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", !value).commit();

		} else if(id == MENU_ID_BUGSENCE) {
			boolean value = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", LorvaBexSettingsHelper.DEFAULT_PRIVACY_BUGSENSE);
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", !value).commit();

		} else if(id == MENU_ID_CITY) {
			Intent intent = new Intent(this, CitiesSettingsActivity.class);
			// The extra makes the city picker hide its options menu.
			intent.putExtra(CitiesSettingsActivity.EXTRA_OUTSIDE_SETTINGS, true);
			startActivityWithAnimation(intent);
		}
		
		// Every click, including a click on a header row, notifies the adapter so the rows are
		// rebuilt after the change.
		m_Adapter.notifyDataSetChanged();
	}
}
