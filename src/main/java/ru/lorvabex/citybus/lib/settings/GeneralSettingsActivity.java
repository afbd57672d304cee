/*
 * Builds the general settings screen as an array of LorvaBexMenuItem rows, grouped under headers
 * and separators, and reacts to taps on those rows. onCreate reads the current preference values
 * to build subtitles and starting switch values, then gives the array to a LorvaBexSettingsAdapter
 * shown in m_List. onItemClick branches on the tapped row's id. Choice rows open an AlertDialog
 * whose callback writes the picked value to m_Preferences, and switch rows flip a boolean
 * preference. The getValueForItem and getSubtitleForItem overrides read several of the same keys
 * back for display, so the key strings and defaults in both places have to match.
 */
package ru.lorvabex.citybus.lib.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.menu.LorvaBexMenuItem;

/**
 * The MENU_ID constants are row ids, not positions. onItemClick, getValueForItem and
 * getSubtitleForItem compare against them, so each id must stay unique among the rows.
 */
public class GeneralSettingsActivity extends SettingsActivity {
	/**
	 * Идентификатор для не работающего пункта
	 */
	private static final long MENU_ID_UNKNOWN = -1;
	
	/**
	 * Идентификатор для настройки картографического движка
	 */
	private static final long MENU_ID_MAPKIT = 4;
	
	/**
	 * Идентификатор режима прогноза
	 */
	private static final long MENU_ID_FORECASTMODE = 6;

	/**
	 * Идентификатор для настройки статичного фона
	 */
	private static final long MENU_ID_BACKGROUND = 5;
	
	/**
	 * Идентификатор для настройки СТАРОГО СТАРТОВОГО ЭКРАНА
	 */
	private static final long MENU_ID_OLDSTARTPAGE = 8;
	
	/**
	 * Идентификатор для настройки РЕКЛАМЫ
	 */
	private static final long MENU_ID_SHOWADS = 9;
	
	/**
	 * Идентификатор для настройки НОВОСТЕЙ
	 */
	private static final long MENU_ID_SHOWNEWS = 10;
	
	/**
	 * Идентификатор для настройки Количества избранных маршрутов
	 */
	private static final long MENU_ID_FAVROUTES_COUNT = 11;
	
	/**
	 * Идентификатор для настройки Количества избранных остановок
	 */
	private static final long MENU_ID_FAVSTATIONS_COUNT = 12;
	
	/**
	 * Идентификатор для настройки Обработки сообщений Google Play services
	 */
	private static final long MENU_ID_PLAYSERVICES = 3;
	
	/**
	 * Идентификатор для настройки Версии сервера
	 */
	private static final long MENU_ID_SECONDSERVER = 2;
	
	/**
	 * Идентификатор для настройки Периода обновления
	 */
	private static final long MENU_ID_REFRESHPERIOD = 1;
	
	/**
	 * Идентификатор для настройки Таргетированной рекламы
	 */
	private static final long MENU_ID_TARGET_AD = 13;
	
	/**
	 * Идентификатор для Настройки Автоматических обновлений
	 */
	private static final long MENU_ID_UPDATE_AUTO = 14;
	
	/**
	 * Идентификатор для Настройки Обновления расписания
	 */
	private static final long MENU_ID_UPDATE_SCHEDULE = 16;

	/**
	 * Идентификатор для Симуляции движения
	 */
	private static final long MENU_ID_MAP_SIMULATE = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Defaults used when nothing is stored yet are a 15 second refresh period, server 0, map
		// kit 0, forecast mode 0 and not ignoring the Play services setting; 15 is also the
		// fallback in the refresh dialog.
		int refreshPeriod = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15);
		int serverId = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID", 0);
		int mapkitId = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
		int forecastMode = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FORECASTMODE", 0);
		boolean ignore = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_PLAYSERVICES", false);
		
		List<LorvaBexMenuItem> menuItems = new ArrayList<LorvaBexMenuItem>();

		// item types: 0 - header, 1 - simple, 3 - separator, 4 - arrow, 5 - switch
		menuItems.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_settings_general)));

		// The subtitle shows the stored value as text, so the row opens already showing the
		// current choice.
		menuItems.add(new LorvaBexMenuItem(4, MENU_ID_MAPKIT,
				getResources().getString(R.string.text_mapkit), _getMapKitName(mapkitId)).setDescriptionResource(R.string.help_settings_general_mapkit));
		
		// _getForecastMode indexes the same forecast_modes array that the dialog lists, so a
		// stored index and its dialog entry always name the same text.
		menuItems.add(new LorvaBexMenuItem(4, MENU_ID_FORECASTMODE,
				getResources().getString(R.string.text_settings_forecast_mode), _getForecastMode(forecastMode)).setDescriptionResource(R.string.help_settings_general_forecast_mode));
		
		// The subtitle fills the text_x_sec format with the stored period; with nothing stored, it
		// is filled with 15.
		menuItems.add(new LorvaBexMenuItem(4, MENU_ID_REFRESHPERIOD,
				getResources().getString(R.string.text_settings_refresh_period), getResources().getString(R.string.text_x_sec, refreshPeriod)).setDescriptionResource(R.string.help_settings_general_refresh_period));
		
		menuItems.add(new LorvaBexMenuItem(4, MENU_ID_SECONDSERVER,
				getResources().getString(R.string.text_settings_main_server), _getServerName(serverId)).setDescriptionResource(R.string.help_settings_general_server));

		// The news switch is added only when the city helper reports the "news" feature, so the
		// row count and positions vary between cities.
		if (LorvaBexSettingsHelper.getInstance(this).cityHasFeature("news"))
		{
			// The starting value true matches the SHOWNEWS default of true used in getValueForItem
			// and in the toggle branch.
			menuItems.add(new LorvaBexMenuItem(5, MENU_ID_SHOWNEWS, getResources().getString(R.string.text_settings_show_news)).setDescriptionResource(R.string.help_settings_general_show_news).value(Boolean.valueOf(true)));
		}

		// Type 3 rows take only a type and carry no id, title or subtitle.
		menuItems.add(new LorvaBexMenuItem(3));

		menuItems.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_settings_appearance)));

		menuItems.add(new LorvaBexMenuItem(1, MENU_ID_BACKGROUND,
				getResources().getString(R.string.text_settings_background)).setDescriptionResource(R.string.help_settings_general_background));	// background
		
		// No subtitle is given here; getSubtitleForItem supplies the stored count.
		menuItems.add(new LorvaBexMenuItem(4, MENU_ID_FAVROUTES_COUNT, getString(R.string.text_settings_favroutes)).setDescriptionResource(R.string.help_settings_favroutes));
		
		menuItems.add(new LorvaBexMenuItem(4, MENU_ID_FAVSTATIONS_COUNT, getString(R.string.text_settings_favstations)).setDescriptionResource(R.string.help_settings_favstations));

		// This row starts at false, the same default that getValueForItem and the toggle branch
		// use for the OLDSTART key.
		menuItems.add(new LorvaBexMenuItem(5, MENU_ID_OLDSTARTPAGE, getResources().getString(R.string.text_settings_oldstartpage)).setDescriptionResource(R.string.help_settings_general_oldstartpage).value(Boolean.valueOf(false)));
		
		menuItems.add(new LorvaBexMenuItem(3));

		menuItems.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getString(R.string.text_map)));

		/* Simulation */
		menuItems.add(new LorvaBexMenuItem(5, MENU_ID_MAP_SIMULATE, getString(R.string.text_moving_simulation)).setDescriptionResource(R.string.help_settings_moving_simulation).value(Boolean.valueOf(false)));		
		menuItems.add(new LorvaBexMenuItem(3));


		menuItems.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_updating)));

		/* Обновление */
		menuItems.add(new LorvaBexMenuItem(5, MENU_ID_UPDATE_AUTO, getResources().getString(R.string.text_settings_updating_auto)).setDescriptionResource(R.string.help_settings_updating_auto).value(LorvaBexSettingsHelper.DEFAULT_GENERAL_UPDATE_AUTO));
		
		/* Расписание */
		menuItems.add(new LorvaBexMenuItem(5, MENU_ID_UPDATE_SCHEDULE, getResources().getString(R.string.text_settings_update_schedule)).setDescriptionResource(R.string.help_settings_update_schedule).value(Boolean.valueOf(false)));
		
		menuItems.add(new LorvaBexMenuItem(3));
		
		menuItems.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_other)));
		
		// The starting value comes from the same helper constant that the TARGET_AD toggle and
		// getValueForItem use as their default.
		menuItems.add(new LorvaBexMenuItem(5, MENU_ID_TARGET_AD, getResources().getString(R.string.text_settings_target_ad)).setDescriptionResource(R.string.help_settings_target_ad).value(LorvaBexSettingsHelper.DEFAULT_GENERAL_TARGET_AD));
		
		menuItems.add(new LorvaBexMenuItem(3));

		menuItems.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_settings_service)));

		// Unlike the other switches, this row's starting value is the preference read above, and
		// its toggle later flips item.Value directly.
		menuItems.add(new LorvaBexMenuItem(5, MENU_ID_PLAYSERVICES, getResources().getString(R.string.text_settings_ignore_google_play)).value(Boolean.valueOf(ignore)).setDescriptionResource(R.string.help_settings_general_ignore_google_play));

		// toArray with an empty array lets the list allocate a correctly sized LorvaBexMenuItem
		// array.
		m_Adapter = new LorvaBexSettingsAdapter(this, menuItems.toArray(new LorvaBexMenuItem[0]));
		m_List.setAdapter(m_Adapter);
		
		m_Subtitle.setText(R.string.text_settings_general);
	}

	/**
	 * The row is fetched by position and held in a final local so the dialog callbacks below can
	 * capture it. Branching itself uses the id argument.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final LorvaBexMenuItem item = (LorvaBexMenuItem) m_Adapter.getItem(position);

		/* Refresh Period */
		if (id == MENU_ID_REFRESHPERIOD) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.text_settings_refresh_period);
			// Labels come from refresh_period_string. The callback's index "which" also picks the
			// matching entry in the parallel refresh_period_value array, so both arrays must keep
			// the same order and length.
			builder.setItems(R.array.refresh_period_string, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					TypedArray refreshesArray = getResources().obtainTypedArray(R.array.refresh_period_value);
					try {
						// If the chosen entry holds no integer, 15 is stored, matching the default
						// read in onCreate.
						int refreshPeriod = refreshesArray.getInt(which, 15);
						item.Subtitle = getResources().getString(R.string.text_x_sec, refreshPeriod);
						
						m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", refreshPeriod).commit();
						
						m_Adapter.notifyDataSetChanged();
					} finally { 
						// Recycling in finally returns the TypedArray even if the write above
						// throws.
						refreshesArray.recycle();
					}
				}
			});
			builder.create().show();
		}

		/* SECOND SERVER */
		else if (id == MENU_ID_SECONDSERVER) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.text_server_select);
			// The dialog index is stored unchanged as the server id, so server_names must list
			// entries in the order 0, 1, 2 that _getServerName maps.
			builder.setItems(R.array.server_names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						item.Subtitle = _getServerName(which);
						
						m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_SERVERID", which).commit();
						
						m_Adapter.notifyDataSetChanged();
				}
			});
			builder.create().show();
		}
		
		/* PLAY SERVICES */
		else if (id == MENU_ID_PLAYSERVICES) {
			// The cast relies on Value being the Boolean set in onCreate. This toggle keeps
			// item.Value and the preference in step by writing the same negated value to both.
			boolean ignorePlayServices = ((Boolean) item.Value).booleanValue();
			item.Value = Boolean.valueOf(!ignorePlayServices);
			
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_PLAYSERVICES", !ignorePlayServices).commit();
			
			m_Adapter.notifyDataSetChanged();
		}

		/* Map Kit */
		else if (id == MENU_ID_MAPKIT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.text_mapkit_select);
			// The index is stored unchanged as the map kit id: index 1 gives the case-1 name in
			// _getMapKitName, and any other index gives the default name.
			builder.setItems(R.array.mapkit_names, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						item.Subtitle = _getMapKitName(which);

						m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", which).commit();
						m_Adapter.notifyDataSetChanged();
				}
			});
			builder.create().show();
		}

		/* Forecast Mode */
		else if (id == MENU_ID_FORECASTMODE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.text_settings_forecast_mode);
			builder.setItems(R.array.forecast_modes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
						item.Subtitle = _getForecastMode(which);

						m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FORECASTMODE", which).commit();
						m_Adapter.notifyDataSetChanged();
				}
			});
			builder.create().show();
		}

		/* BACKGROUND */
		else if (id == MENU_ID_BACKGROUND) {
			// Opens a separate screen and writes no preference here.
			Intent intent = new Intent(this, BackgroundSettingsActivity.class);

			startActivityWithAnimation(intent);
		}

		/* START PAGE */
		else if (id == MENU_ID_OLDSTARTPAGE) {
			// This and the following switch branches read the stored value rather than item.Value.
			// notifyDataSetChanged then redraws the list after the flip.
			boolean oldStartPage = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_OLDSTART", false);
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_OLDSTART", !oldStartPage).commit();
			m_Adapter.notifyDataSetChanged();
		}
		
		/* SHOW ADS */
		else if (id == MENU_ID_SHOWADS) {
			// A non-premium user gets the error and the method returns before the preference is
			// read or written.
			if (isPremium() == false) {
				showPremiumError();
				return;
			}
			
			boolean showAds = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWADS", true);
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWADS", !showAds).commit();
			m_Adapter.notifyDataSetChanged();
		}
		
		/* SHOW NEWS */
		else if (id == MENU_ID_SHOWNEWS) {
			boolean showNews = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWNEWS", true);
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWNEWS", !showNews).commit();
			m_Adapter.notifyDataSetChanged();
		}
		
		/* FAV ROUTES COUNT */
		else if (id == MENU_ID_FAVROUTES_COUNT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.text_settings_favroutes);
			builder.setItems(R.array.favroutes_count, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The stored count is the index times 6: index 0 stores 0 and index 2 stores
					// 12. getSubtitleForItem shows that number, or 6 when nothing is stored.
					m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVROUTES_COUNT", which * 6).commit();

					m_Adapter.notifyDataSetChanged();
				}
			});
			builder.create().show();
		}
		
		/* FAV STATIONS COUNT */
		else if (id == MENU_ID_FAVSTATIONS_COUNT) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.text_settings_favstations);

			builder.setItems(R.array.favstations_count, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The stored count is the index times 4: index 3 stores 12. With nothing
					// stored, the subtitle shows 4.
					m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVSTATIONS_COUNT", which * 4).commit();
					m_Adapter.notifyDataSetChanged();
				}
			});
			builder.create().show();
		}
		
		/* TARGET AD */
		else if (id == MENU_ID_TARGET_AD) {
			// The default here must match getValueForItem, or the first tap could seem to have no
			// effect.
			boolean targetAd = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_TARGET_AD", LorvaBexSettingsHelper.DEFAULT_GENERAL_TARGET_AD.booleanValue());
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_TARGET_AD", !targetAd).commit();
			
			m_Adapter.notifyDataSetChanged();
		}
		
		/* AUTO UPDATES */
		else if (id == MENU_ID_UPDATE_AUTO) {
			boolean autoUpdate = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_AUTOUPDATE", LorvaBexSettingsHelper.DEFAULT_GENERAL_UPDATE_AUTO.booleanValue());
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_AUTOUPDATE", !autoUpdate).commit();
			
			m_Adapter.notifyDataSetChanged();
		}
		
		/* Schedule Updates */
		else if (id == MENU_ID_UPDATE_SCHEDULE) {
			boolean scheduleUpdate = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", false);
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", !scheduleUpdate).commit();
			
			// The key is read back after the commit, so the warning toast appears only when this
			// tap turned schedule updates on.
			if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", false)){
				showToast(R.string.toast_schedule_update_warning);
			}
			
			m_Adapter.notifyDataSetChanged();
		}
		
		/* MAP SIMULATE MOVING */
		else if (id == MENU_ID_MAP_SIMULATE) {
			boolean simulate = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SIMULATE_MOVING", false);

			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SIMULATE_MOVING", !simulate).commit();

			m_Adapter.notifyDataSetChanged();
		}

	}
	
	/**
	 * Returns the stored Boolean for seven switch ids, using the same defaults the toggle branches
	 * read with. Every other id, including PLAYSERVICES, falls through to the base implementation.
	 */
	@Override
	protected Object getValueForItem(LorvaBexMenuItem item) {
		if (item.Id == MENU_ID_OLDSTARTPAGE) {
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_OLDSTART", false);
		}
		
		if (item.Id == MENU_ID_SHOWADS) {
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWADS", true);
		}
		
		if (item.Id == MENU_ID_SHOWNEWS) {
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWNEWS", true);
		}
		
		if (item.Id == MENU_ID_TARGET_AD) {
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_TARGET_AD", LorvaBexSettingsHelper.DEFAULT_GENERAL_TARGET_AD.booleanValue());
		}
		
		if (item.Id == MENU_ID_UPDATE_AUTO) {
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_AUTOUPDATE", LorvaBexSettingsHelper.DEFAULT_GENERAL_UPDATE_AUTO.booleanValue());
		}
		
		if (item.Id == MENU_ID_UPDATE_SCHEDULE) {
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_UPDATE_SCHEDULE", false);
		}
		
		if (item.Id == MENU_ID_MAP_SIMULATE) {
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SIMULATE_MOVING", false);
		}

		return super.getValueForItem(item);
	}
	
	/**
	 * Both counts are turned into plain decimal text; for example, a stored 12 shows as "12".
	 */
	@Override
	protected String getSubtitleForItem(LorvaBexMenuItem item) {
		if (item.Id == MENU_ID_FAVROUTES_COUNT) {
			return String.valueOf(m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVROUTES_COUNT", 6));
		}

		if (item.Id == MENU_ID_FAVSTATIONS_COUNT) {
			return String.valueOf(m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_FAVSTATIONS_COUNT", 4));
		}

		return super.getSubtitleForItem(item);
	}

	/**
	 * Looks up the text for a forecast mode index in forecast_modes. The TypedArray is recycled in
	 * finally; the starting "" is returned only if nothing is assigned from the array.
	 */
	private String _getForecastMode(int forecastMode) {
		String mode = "";

		TypedArray forecastText = getResources().obtainTypedArray(R.array.forecast_modes);
		try {
			mode = forecastText.getString(forecastMode);
		} finally {
			forecastText.recycle();
		}

		return mode;
	}

	private String _getMapKitName(int mapkitId) {
		String mapkit = "";

		// Id 1 selects the case-1 string. Every other value, including the default 0, selects the
		// other string.
		switch (mapkitId) {
		case 1:
			mapkit = getResources().getString(R.string.text_mapkit_yandex);
			break;
		default:
			mapkit = getResources().getString(R.string.text_mapkit_google);
		}
		
		return mapkit;
	}
	
	private String _getServerName(int serverId) {
		String serverName = "";

		// Ids 0, 1 and 2 each map to a server name; any other id leaves serverName as "" and
		// returns it.
		switch (serverId) {
		case 0:
			serverName = getResources().getString(R.string.text_server_main);
			break;
		case 1:
			serverName = getResources().getString(R.string.text_server_reserve);
			break;
		case 2:
			serverName = getResources().getString(R.string.text_server_test);
			break;
		}

		return serverName;
	}
}
