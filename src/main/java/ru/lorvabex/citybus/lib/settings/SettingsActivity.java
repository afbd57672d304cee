/*
 * Base screen for every settings page. It inflates a list layout, wires item click and long-click
 * to itself and sets up the action bar. Subclasses must assign m_Adapter after calling
 * super.onCreate. The adapter draws each LorvaBexMenuItem using its Type code and takes title,
 * subtitle and checkmark values from overridable getters, which lets a subclass work out text when
 * a row is bound. A long press on any row that has a description resource shows that text in a
 * help dialog.
 */
package ru.lorvabex.citybus.lib.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexActivity;
import ru.lorvabex.citybus.lib.menu.LorvaBexMenuItem;

public abstract class SettingsActivity extends LorvaBexActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	protected ListView	m_List;

	/**
	 * This field stays null until the subclass creates the adapter. The long-click and row-drawing
	 * code both depend on it.
	 */
	protected LorvaBexSettingsAdapter	m_Adapter;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_settings);

		this.m_List = (ListView) this.findViewById(R.id.listViewMenu);
		this.m_List.setOnItemClickListener(this);
		this.m_List.setOnItemLongClickListener(this);

		this.setupActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		final int itemId = item.getItemId();
		// The action-bar home button behaves like the back key, so it gets the same exit
		// animation.
		if (itemId == android.R.id.home)
			this.onBackPressed();
		else if (itemId == R.id.action_home)
			this.goHome();
		else
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onBackPressed() {
		// The top-level screen closes with slide-down animations, and deeper screens use the
		// default finish animation.
		if (this instanceof RootSettingsActivity)
			this.finishWithAnimation(R.anim.slide_in_down, R.anim.slide_out_down);
		else
			this.finishWithAnimation();
	}

	/**
	 * These getters are called from getView on every bind. Overriding them lets a subclass compute
	 * text live, as the root screen does for city fields.
	 */
	protected String getSubtitleForItem(final LorvaBexMenuItem item) {
		return item.Subtitle;
	}

	protected String getTitleForItem(final LorvaBexMenuItem item) {
		return item.Title;
	}

	protected Object getValueForItem(final LorvaBexMenuItem item) {
		return item.Value;
	}

	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View item, final int position, final long id) {
		// If the row has no description (resource 0), the method returns false and the long press
		// is not consumed.
		boolean handled = false;
		final LorvaBexMenuItem mi = (LorvaBexMenuItem) this.m_Adapter.getItem(position);

		if (mi.DescriptionResource != 0) {
			handled = true;
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.text_help);
			alert.setMessage(mi.DescriptionResource);
			alert.setNegativeButton(R.string.text_close, null);
			alert.show();
		}

		return handled;
	}

	@Override
	abstract public void onItemClick(final AdapterView<?> parent, final View item, final int position, final long id);

	/**
	 * Shared row adapter. Item Id is reported as the row id, so onItemClick receives it directly
	 * as the id argument.
	 */
	protected class LorvaBexSettingsAdapter extends BaseAdapter {

		private final LayoutInflater	m_Inflater;

		private final LorvaBexMenuItem[]	m_Items;

		private final Context			m_Context;

		public LorvaBexSettingsAdapter(final Context context, final LorvaBexMenuItem[] menu) {
			this.m_Context = context;
			this.m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.m_Items = menu;
		}

		@Override
		public int getViewTypeCount() {
			// Item Types must lie between 0 and 5, because the list uses getItemViewType as an
			// index below this count when it recycles rows.
			return 6;
		}

		@Override
		public int getCount() {
			return this.m_Items.length;
		}

		@Override
		public Object getItem(final int position) {
			return this.m_Items[position];
		}

		@Override
		public long getItemId(final int position) {
			return this.m_Items[position].Id;
		}

		@Override
		public int getItemViewType(final int position) {
			// Returning the Type means a recycled convertView always comes from a row of the same
			// Type, so its layout can be reused unchanged.
			return this.m_Items[position].Type;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View rowView = convertView;
			final LorvaBexMenuItem item = this.m_Items[position];

			// A new view is inflated only when none is recycled. The layout is chosen by Type: 0
			// header, 1 one line, 2 two lines, 3 separator, 4 right-hand value, 5 checkbox.
			if (rowView == null)
				switch (item.Type) {
				case 3:
					rowView = this.m_Inflater.inflate(R.layout.row_separator, parent, false);
					break;

				case 0:
					rowView = this.m_Inflater.inflate(R.layout.row_settings_header, parent, false);
					break;

				case 1:
					rowView = this.m_Inflater.inflate(R.layout.row_settings_oneline, parent, false);
					break;

				case 2:
					rowView = this.m_Inflater.inflate(R.layout.row_settings_twolines, parent, false);
					break;

				case 4:
					rowView = this.m_Inflater.inflate(R.layout.row_settings_rightvalue, parent, false);
					break;

				case 5:
					rowView = this.m_Inflater.inflate(R.layout.row_settings_checkbox, parent, false);
					break;
				}

			// Each layout may lack some of these views, for example a separator. The null checks
			// below skip whatever is absent.
			final TextView txtTitle = (TextView) rowView.findViewById(R.id.textViewTitle);
			final TextView txtSubtitle = (TextView) rowView.findViewById(R.id.textViewSubtitle);
			final View viewDisclosure = rowView.findViewById(R.id.imageViewDisclosure);

			if (txtTitle != null)
				txtTitle.setText(SettingsActivity.this.getTitleForItem(item));
			if (txtSubtitle != null)
				txtSubtitle.setText(SettingsActivity.this.getSubtitleForItem(item));
			if (viewDisclosure != null)
				viewDisclosure.setVisibility(item.ShowDisclosure ? View.VISIBLE : View.INVISIBLE);

			// The checkmark is shown only for checkbox rows whose Value is a Boolean. The
			// visibility is read through getValueForItem so a subclass can override it.
			if (item.Type == 5 && item.Value instanceof Boolean) {
				final ImageView checkmark = (ImageView) rowView.findViewById(R.id.imageViewCheckmark);
				checkmark.setVisibility((Boolean) SettingsActivity.this.getValueForItem(item) ? View.VISIBLE : View.INVISIBLE);
			}

			// The last row of a group (before a separator or at the end) gets the closing background
			if ((item.Type == 1
					|| item.Type == 2
					|| item.Type == 4
					|| item.Type == 5)
					&& (position == this.m_Items.length - 1 || this.m_Items[position + 1].Type == 3))
				rowView.setBackgroundResource(R.drawable.row_white_last);
			else
				if (item.Type == 1
						|| item.Type == 2
						|| item.Type == 4
						|| item.Type == 5)
					rowView.setBackgroundResource(R.drawable.row_white_middle);

			// Example from the root screen's Tools group, which is a header, then the
			// check-updates row, then a separator. The check-updates row is followed by Type 3, so
			// it gets the closing background. Headers and separators are left with their layout's
			// own background.
			return rowView;
		}
	}

}
