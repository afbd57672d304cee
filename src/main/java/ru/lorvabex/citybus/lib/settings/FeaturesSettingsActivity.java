/*
 * Settings screen for extra features: a toggle for the nearby transport option and a link to
 * TransferAccountActivity, each under its own header row. onCreate builds LorvaBexMenuItem rows
 * for LorvaBexSettingsAdapter, and onItemClick acts on the row id. getValueForItem supplies the
 * toggle's state from preferences and leaves other rows to the superclass.
 */
package ru.lorvabex.citybus.lib.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.menu.LorvaBexMenuItem;
import ru.lorvabex.citychat.settings.TransferAccountActivity;

/**
 * Activity show additional features settings.
 */
public class FeaturesSettingsActivity extends SettingsActivity {

	/**
	 * Id for header rows, which no click branch handles.
	 */
	private static final long MENU_ID_UNKNOWN = -1;
	private static final long MENU_ID_WHEREI_TRANSPORT = 1;
	private static final long MENU_ID_CITYCHAT_TRANSFER = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Title
		m_Subtitle.setText(R.string.text_settings_features);
		
		// List items
		List<LorvaBexMenuItem> items = new ArrayList<LorvaBexMenuItem>();
		
		items.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.text_where_i)));
		// The toggle row; its stored state is supplied by getValueForItem.
		items.add(new LorvaBexMenuItem(5, MENU_ID_WHEREI_TRANSPORT, getResources().getString(R.string.text_settings_transport_near)).setDescriptionResource(R.string.help_settings_wherei_transport_near).value(false));
		items.add(new LorvaBexMenuItem(3));

		items.add(new LorvaBexMenuItem(0, MENU_ID_UNKNOWN, getResources().getString(R.string.title_activity_city_chat)));
		items.add(new LorvaBexMenuItem(1, MENU_ID_CITYCHAT_TRANSFER, getResources().getString(R.string.text_settings_citychat_transfer)).setDescriptionResource(R.string.help_settings_citychat_transfer));
		
		m_Adapter = new LorvaBexSettingsAdapter(this, items.toArray(new LorvaBexMenuItem[0]));
		m_List.setAdapter(m_Adapter);
	}

	/*
	 *			OnItemClickListener implementation
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id is compared against the menu ids, so header rows fall through with no action.
		LorvaBexMenuItem item = (LorvaBexMenuItem)m_Adapter.getItem(position);

		if(id == MENU_ID_WHEREI_TRANSPORT) {
			// The stored value is the negation of the stored state that the row shows. The item is
			// updated too, so the row changes before the next read.
			boolean value = (Boolean)getValueForItem(item);
			item.Value = !value;
			
			// commit writes before the notify, so a later getValueForItem sees the new value.
			m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_WHEREI_TRANSPORTNEAR", !value).commit();
			m_Adapter.notifyDataSetChanged();
		} else if(id == MENU_ID_CITYCHAT_TRANSFER) {
			Intent intent = new Intent(this, TransferAccountActivity.class);
			startActivityWithAnimation(intent);
		}
	}
	
	@Override
	protected Object getValueForItem(LorvaBexMenuItem item) {
		// When the preference is unset, the option reads as off.
		if(item.Id == MENU_ID_WHEREI_TRANSPORT)
			return m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_WHEREI_TRANSPORTNEAR", false);
		
		return super.getValueForItem(item);
	}
}
