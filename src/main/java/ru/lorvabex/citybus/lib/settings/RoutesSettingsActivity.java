/*
 * Builds a settings screen with a single choice, how the route item direction is shown. The stored
 * value is an int preference, 0, 1 or 2, that defaults to 1. Tapping the row opens a list dialog.
 * The picked index is saved as the new value, and the row's subtitle is replaced with the matching
 * label.
 */
package ru.lorvabex.citybus.lib.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.menu.LorvaBexMenuItem;

public class RoutesSettingsActivity extends SettingsActivity {

	private static final long	MENU_ID_UNKNOWN				= -1;
	private static final long	MENU_ID_ROUTEITEM_DIRECTION	= 1;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing preference reads as 1, so a fresh install starts on the down-direction label.
		final int routeItemDirection = this.m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_ROUTE_DIRECTION", 1);
		final LorvaBexMenuItem[] menu = {
				new LorvaBexMenuItem(0, RoutesSettingsActivity.MENU_ID_UNKNOWN, this.getResources().getString(R.string.text_route_item)),
				new LorvaBexMenuItem(4, RoutesSettingsActivity.MENU_ID_ROUTEITEM_DIRECTION,
						this.getResources().getString(R.string.text_route_direction), _getRouteItemDirectionString(routeItemDirection))
						.setDescriptionResource(R.string.help_settings_routes_direction) };

		this.m_Adapter = new RoutesSettingsActivity.LorvaBexSettingsAdapter(this, menu);
		this.m_List.setAdapter(this.m_Adapter);

		this.m_Subtitle.setText(R.string.text_routes);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View item, final int position, final long id) {
		final LorvaBexMenuItem mi = (LorvaBexMenuItem) this.m_Adapter.getItem(position);

		if (id == RoutesSettingsActivity.MENU_ID_ROUTEITEM_DIRECTION) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.text_route_direction);
			// which is the position in R.array.route_item_directions and is stored unchanged as
			// the preference value. The array order must therefore match cases 0, 1 and 2 of
			// _getRouteItemDirectionString.
			builder.setItems(R.array.route_item_directions, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// mi is the row captured when the dialog opened. Its subtitle is updated in
					// place and the adapter is notified, so the row redraws without rebuilding the
					// menu.
					mi.Subtitle = RoutesSettingsActivity.this._getRouteItemDirectionString(which);
					RoutesSettingsActivity.this.m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_ROUTE_DIRECTION", which).commit();
					RoutesSettingsActivity.this.m_Adapter.notifyDataSetChanged();
				}
			});

			final AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Maps a stored direction to its label. 0 maps to up, 1 to down and 2 to down and up. Any
	 * other value leaves the empty string, so the row shows a blank subtitle.
	 */
	private String _getRouteItemDirectionString(final int routeItemDirection) {
		String sDirection = "";
		switch (routeItemDirection) {
		case 0:
			sDirection = this.getResources().getString(R.string.text_direction_up);
			break;
		case 1:
			sDirection = this.getResources().getString(R.string.text_direction_down);
			break;
		case 2:
			sDirection = this.getResources().getString(R.string.text_direction_down_n_up);
			break;
		}
		return sDirection;
	}

}
