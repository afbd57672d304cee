/*
 * Builds a settings screen with a header row and one checkbox row for whether error reports are
 * allowed. The checkbox state is read from a boolean preference when the screen is created and
 * written back on every tap. The row's Value holds the live state, so the adapter redraws the
 * checkmark from the row itself and does not read the preference again.
 */
package ru.lorvabex.citybus.lib.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.menu.LorvaBexMenuItem;

public class PrivacySettingsActivity extends SettingsActivity {

	private static final long		MENU_ID_UNKNOWN					= -1;
	private static final long		MENU_ID_PRIVACY_ERRORREPORTS	= 1;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tap handler below uses the same preference key. The two strings must stay identical,
		// or a toggled value will not be the one read on the next launch.
		final boolean allowErrorReports = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE",
				LorvaBexSettingsHelper.DEFAULT_PRIVACY_BUGSENSE);
		final LorvaBexMenuItem[] menu = { new LorvaBexMenuItem(0, PrivacySettingsActivity.MENU_ID_UNKNOWN,
				this.getResources().getString(R.string.text_privacy)), new LorvaBexMenuItem(5,
				PrivacySettingsActivity.MENU_ID_PRIVACY_ERRORREPORTS, this.getResources().getString(R.string.text_error_reports)).value(allowErrorReports)
				.setDescriptionResource(R.string.help_settings_privacy_statistics) };

		this.m_Adapter = new PrivacySettingsActivity.LorvaBexSettingsAdapter(this, menu);
		this.m_List.setAdapter(this.m_Adapter);

		this.m_Subtitle.setText(R.string.text_privacy);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View item, final int position, final long id) {
		final LorvaBexMenuItem mi = (LorvaBexMenuItem) this.m_Adapter.getItem(position);

		// The id is the item's Id as returned by the adapter's getItemId, so the header row's -1
		// never matches.
		if (id == PrivacySettingsActivity.MENU_ID_PRIVACY_ERRORREPORTS) {
			final boolean value = (Boolean) mi.Value;
			// Value is flipped before the adapter is notified, so the redraw shows the new state.
			// commit() writes the preference synchronously.
			mi.Value = !value;

			this.m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", !value).commit();

			this.m_Adapter.notifyDataSetChanged();
		}
	}
}
