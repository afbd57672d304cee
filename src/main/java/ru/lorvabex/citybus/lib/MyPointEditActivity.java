/*
 * Lets the user edit one saved point: its name, station, routes, priority, low-floor flag, time
 * correction, end point group and notification. onCreate loads the point by id, or builds a new
 * one, and gives it to the inner adapter. Every edit changes that one in-memory object and then
 * calls notifyDataSetChanged to redraw the rows. Picker activities return their choice through
 * onActivityResult, matched by request code. Save passes the object to insertOrUpdate, while back
 * and home pass it to refresh. The shared m_Database is open only between onResume and onPause,
 * and the handlers and adapter rely on it.
 */
package ru.lorvabex.citybus.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;

public class MyPointEditActivity extends LorvaBexActivity
{
	/**
	 * Intent extra with the id of the point to edit. If it is absent or -1, a new point is
	 * created.
	 */
	public static final String EXTRA_MYPOINT_ID = "MyPointId";
	/**
	 * Request codes sent with startActivityForResult, so that onActivityResult can tell which
	 * picker returned.
	 */
	private final static int CODE_SELECT_POINT = 1;
	private final static int CODE_SELECT_ROUTES = 2;
	private final static int CODE_SELECT_ENDPOINT = 3;

	private ListView m_List;
	/**
	 * Opened in onResume and closed and set to null in onPause. onActivityResult reopens it when
	 * it is still null.
	 */
	private SQLiteDatabase m_Database;
	private LorvaBexDatabaseHelper m_DatabaseHelper;
	/**
	 * Holds the single point being edited. It stays null if the id was not found or loading threw,
	 * and _saveChanges and _undoChanges check for that.
	 */
	private LorvaBexMyPointEditAdapter m_Adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_point_edit);

		m_List = (ListView) findViewById(R.id.listView);

		setupActionBar();
		m_Subtitle.setText(R.string.subtitle_activity_my_point_edit);

		// -1 means no id was passed, so a fresh point is built below.
		long id = -1;
		Intent intent = getIntent();
		if (intent.getExtras() != null)
			id = intent.getExtras().getLong(EXTRA_MYPOINT_ID, -1);

		m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());
		// A short-lived connection used only for loading and closed in finally. m_Database is
		// opened separately in onResume, which runs after onCreate.
		SQLiteDatabase database = m_DatabaseHelper.getWritableDatabase();
		try
		{
			LorvaBexMyPoint myPoint;
			if (id != -1)
				myPoint = LorvaBexMyPoint.select(database, id);
			else
			{
				myPoint = new LorvaBexMyPoint();
				// A new point gets a default name from resources, so the name check in
				// _saveChanges passes unless the user clears it.
				myPoint.Name = getResources().getString(R.string.text_new_route);
			}

			// If the id is not found, no adapter is set and m_Adapter stays null. _undoChanges
			// and _saveChanges check for that.
			if (myPoint == null)
			{
				return;
			}

			m_Adapter = new LorvaBexMyPointEditAdapter(this, myPoint);
			m_List.setAdapter(m_Adapter);
		}
		catch (Exception e)
		{
			// After an exception the adapter is never set, and the list stays empty.
			e.printStackTrace();
		}
		finally
		{
			database.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.my_point_edit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true for the two items handled here. Any other item defers to the superclass
		// result.
		boolean result = true;

		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// Home behaves like back: the point goes through _undoChanges before the activity
			// finishes.
			_undoChanges();
			finishWithAnimation();
		}
		else if (id == R.id.action_save)
		{
			// The activity closes only when the save succeeds. Otherwise _saveChanges has shown a
			// toast and the screen stays open.
			if (_saveChanges())
			{
				finishWithAnimation();
			}
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public void onBackPressed()
	{
		_undoChanges();
		finishWithAnimation();
	}

	// region Application's lifecycle

	@Override
	protected void onResume()
	{
		super.onResume();
		m_Database = m_DatabaseHelper.getWritableDatabase();
	}

	@Override
	protected void onPause()
	{
		// Set to null after closing, so that onActivityResult, which runs before onResume, knows
		// it must reopen.
		m_Database.close();
		m_Database = null;
		super.onPause();
	}

	// endregion

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or empty picker result changes nothing.
		if (data == null || resultCode != RESULT_OK) return;
		// This runs before onResume, while the database that onPause closed is still null.
		if (m_Database == null)
			m_Database = m_DatabaseHelper.getWritableDatabase();

		LorvaBexMyPoint myPoint;
		long[] ids;
		switch (requestCode)
		{
			case CODE_SELECT_POINT:
				myPoint = m_Adapter.getMyPoint();
				// The station picker returns its choice in the "PointId" extra. -1 means none was
				// chosen.
				long pointId = data.getExtras().getLong("PointId", -1);
				if (pointId == -1)
					return;

				myPoint.PointId = pointId;
				// Both the id and the loaded Point object are set, because getView and
				// _saveChanges test Point, not PointId.
				myPoint.Point = LorvaBexDatabaseHelper.getPoint(m_Database, pointId);
				m_Adapter.notifyDataSetChanged();
				break;

			case CODE_SELECT_ROUTES:
				myPoint = m_Adapter.getMyPoint();
				ids = data.getExtras().getLongArray("RoutesId");

				// The returned selection replaces the whole route list rather than merging into
				// it.
				myPoint.Routes.clear();
				if (ids == null) return;
				for (int i = 0; i < ids.length; i++)
					myPoint.Routes.add(LorvaBexDatabaseHelper.getRoute(m_Database, ids[i]));

				// Sorted in LorvaBexRoute's natural order, so the buttons in the general row
				// appear in that order.
				Collections.sort(myPoint.Routes);
				m_Adapter.notifyDataSetChanged();
				break;
			case CODE_SELECT_ENDPOINT:
				// The group id comes straight from the intent rather than from getExtras. Zero or
				// negative values are ignored.
				long groupId = data.getLongExtra("EXTRA_GROUP_ID", -1);
				if (groupId <= 0)
					return;
				myPoint = m_Adapter.getMyPoint();
				if (myPoint == null)
					return;
				myPoint.setEndPointGroupId(groupId);
				m_Adapter.notifyDataSetChanged();
				break;
		}

	}

	/**
	 * Returns true only after insertOrUpdate has run with the shared m_Database. The caller
	 * finishes the activity only on true.
	 */
	private boolean _saveChanges()
	{
		boolean result = false;
		// A point is saved only with a non-empty name and a chosen station. Otherwise a toast
		// explains, and false keeps the screen open. Without an adapter (the point id was not
		// found) there is nothing to save.
		if (m_Adapter == null)
			return result;
		if (m_Adapter.getMyPoint().Name == null || m_Adapter.getMyPoint().Name.length() == 0)
			Toast.makeText(this, R.string.alert_fill_title, Toast.LENGTH_SHORT).show();
		else if (m_Adapter.getMyPoint().Point == null)
			Toast.makeText(this, R.string.alert_select_station, Toast.LENGTH_SHORT).show();
		else
		{
			LorvaBexMyPoint.insertOrUpdate(m_Database, m_Adapter.getMyPoint());
			result = true;
		}
		return result;
	}

	/**
	 * Hands the edited object and m_Database to LorvaBexMyPoint.refresh. Both back and home call
	 * this before finishing.
	 */
	private void _undoChanges()
	{
		if (m_Adapter == null)
			return;
		LorvaBexMyPoint.refresh(m_Database, m_Adapter.getMyPoint());
	}


	/**
	 * Shows exactly three fixed rows: general, extra and notification. Each row is its own view
	 * type, so a recycled convertView always has that row's layout. That lets each case inflate
	 * and wire listeners only when convertView is null, and just rebind values otherwise.
	 */
	private class LorvaBexMyPointEditAdapter extends BaseAdapter
	{
		private static final int ROW_GENERAL = 0;
		private static final int ROW_EXTRA = 1;
		private static final int ROW_NOTIFICATION = 2;

		private final LayoutInflater m_Inflater;
		private final Context m_Context;
		private final LorvaBexMyPoint m_MyPoint;

		public LorvaBexMyPoint getMyPoint()
		{
			return m_MyPoint;
		}

		public LorvaBexMyPointEditAdapter(Context context, LorvaBexMyPoint myPoint)
		{
			m_Context = context;
			m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_MyPoint = myPoint;
		}

		@Override
		public int getViewTypeCount()
		{
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Position doubles as the view type. This works only because getCount and
			// getViewTypeCount both return 3.
			return position;
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public Object getItem(int position)
		{
			// The rows do not stand for data items, so no item or id is reported.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			LorvaBexRouteButton routeNum;

			switch (position)
			{
				case ROW_GENERAL:
					if (view == null)
					{
						// Listeners are attached once, at inflation. They read m_MyPoint on each
						// click instead of capturing values, so they stay correct after rebinding.
						view = m_Inflater.inflate(R.layout.row_my_point_edit_general, parent, false);

						View rowName = view.findViewById(R.id.linearLayoutRowMyPointName);
						View rowPoint = view.findViewById(R.id.linearLayoutRowPoint);
						View rowRoutes = view.findViewById(R.id.linearLayoutRowRoutes);
						View rowPriority = view.findViewById(R.id.linearLayoutRowPriority);
						View rowLowFloor = view.findViewById(R.id.linearLayoutRowLowFloor);
						final TextView textTimeCorrection = (TextView)view.findViewById(R.id.textViewCorrectionTime);
						final SeekBar seekTimeCorrection = (SeekBar)view.findViewById(R.id.seekBarCorrection);

						rowPoint.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(m_Context, StationsListActivity.class);
								intent.setAction(Intent.ACTION_PICK);
								startActivityForResult(intent, CODE_SELECT_POINT);
							}
						});

						rowRoutes.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Routes can be picked only after a station is chosen. The picker
								// gets the current route ids and the station id under the same
								// extra names that onActivityResult reads back.
								if (m_MyPoint.Point == null)
									Toast.makeText(m_Context, R.string.alert_select_station_first, Toast.LENGTH_SHORT).show();
								else
								{
									long[] ids = new long[m_MyPoint.Routes.size()];
									for (int i = 0; i < m_MyPoint.Routes.size(); i++)
										ids[i] = m_MyPoint.Routes.get(i).Id;
									Intent intent = new Intent(m_Context, RoutesListActivity.class);
									intent.setAction(Intent.ACTION_PICK);
									intent.putExtra("RoutesId", ids);
									intent.putExtra("PointId", m_MyPoint.Point.Id);
									startActivityForResult(intent, CODE_SELECT_ROUTES);
								}
							}
						});

						rowName.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
								builder.setTitle(R.string.text_my_route);

								final EditText input = new EditText(m_Context);
								// Text input that starts each sentence with a capital letter.
								input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
								input.setText(m_MyPoint.Name);
								input.setSelectAllOnFocus(true);
								builder.setView(input);

								builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// The name changes only on OK. Cancel has a null listener
										// and leaves the name as it was.
										m_MyPoint.Name = input.getText().toString();
										LorvaBexMyPointEditAdapter.this.notifyDataSetChanged();
									}
								});
								builder.setNegativeButton(R.string.text_cancel, null);

								AlertDialog dialog = builder.create();
								// Keeps the soft keyboard visible while the name dialog is open.
								dialog.getWindow().setSoftInputMode(
										WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
								input.requestFocus();
								dialog.show();
							}
						});

						rowPriority.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Toggles between 0 and 1. Any stored value other than 1 becomes
								// 1.
								m_MyPoint.Priority = m_MyPoint.Priority == 1 ? 0 : 1;
								LorvaBexMyPointEditAdapter.this.notifyDataSetChanged();
							}
						});

						rowLowFloor.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								m_MyPoint.LowFloorOnly = !m_MyPoint.LowFloorOnly;
								LorvaBexMyPointEditAdapter.this.notifyDataSetChanged();
							}
						});

						seekTimeCorrection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// Progress is in tenths of a minute, so progress 25 shows as 2.5.
								// While dragging, only the label changes; the model changes on
								// release.
								if (fromUser)
									textTimeCorrection.setText(getString(R.string.text_f1_min, progress / 10f));
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar)
							{
								
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar)
							{
								// Storing on release and redrawing makes getView set the bar back
								// from the model. For example, 2.5 times 10 gives progress 25.
								m_MyPoint.timeCorrection = seekTimeCorrection.getProgress() / 10f;
								LorvaBexMyPointEditAdapter.this.notifyDataSetChanged();
							}
						});

					}

					TextView txtName = (TextView) view.findViewById(R.id.textViewMyPointName);
					TextView txtPointName = (TextView) view.findViewById(R.id.textViewPointName);
					TextView txtTimeCorrection = (TextView)view.findViewById(R.id.textViewCorrectionTime);
					SeekBar seekTimeCorrection = (SeekBar)view.findViewById(R.id.seekBarCorrection);
					FlowLayout layoutRoutes = (FlowLayout) view.findViewById(R.id.flowLayoutRoutes);
					View priorityCheckmark = view.findViewById(R.id.imageViewPriorityCheckmark);
					View lowFloorCheckmark = view.findViewById(R.id.imageViewLowFloorCheckmark);

					priorityCheckmark.setVisibility(m_MyPoint.Priority == 0 ? View.INVISIBLE : View.VISIBLE);
					lowFloorCheckmark.setVisibility(m_MyPoint.LowFloorOnly ? View.VISIBLE : View.INVISIBLE);

					txtName.setText(m_MyPoint.Name);
					txtTimeCorrection.setText(getString(R.string.text_f1_min, m_MyPoint.timeCorrection));
					// The cast truncates, so a correction of 0.35 gives 3.5, which becomes
					// progress 3.
					seekTimeCorrection.setProgress((int)(m_MyPoint.timeCorrection * 10f));

					if (m_MyPoint.Point == null)
						txtPointName.setText(R.string.text_not_selected);
					else
						txtPointName.setText(m_MyPoint.Point.Name);


					// Cleared on every bind, so that route buttons from earlier binds don't pile
					// up in the recycled view.
					layoutRoutes.removeAllViews();
					for (LorvaBexRoute route : m_MyPoint.Routes)
					{
						routeNum = new LorvaBexRouteButton(m_Context);
						routeNum.setSizeScale(0.9f);
						routeNum.setRoute(route);
						layoutRoutes.addView(routeNum, new FlowLayout.LayoutParams(
								FlowLayout.LayoutParams.WRAP_CONTENT,
								FlowLayout.LayoutParams.WRAP_CONTENT));
					}
					break;
				case ROW_EXTRA:
					if (view == null)
					{
						view = m_Inflater.inflate(R.layout.row_my_point_edit_extra, parent, false);
					}

					TextView textViewEndPoint = (TextView) view.findViewById(R.id.textViewEndPoint);
					View imageButtonClear = view.findViewById(R.id.imageButtonClear);

					// A null group id means no end point is set, so the clear button is hidden.
					if (m_MyPoint.getEndPointGroupId() == null)
					{
						textViewEndPoint.setText(getString(R.string.text_not_set));
						imageButtonClear.setVisibility(View.GONE);
					}
					else
					{
						// The group name is looked up through m_Database, so this binding needs
						// the connection that is open between onResume and onPause.
						textViewEndPoint.setText(m_MyPoint.getEndPointGroup(m_Database).Name);
						imageButtonClear.setVisibility(View.VISIBLE);
					}

					break;
				case ROW_NOTIFICATION:
					if (view == null)
					{
						view = m_Inflater.inflate(R.layout.row_my_point_edit_notification, parent, false);

						View rowNotificationTime = view.findViewById(R.id.linearLayoutRowNotificationTime);
						rowNotificationTime.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
								builder.setTitle(R.string.text_notification);
								DialogInterface.OnClickListener onClickListener;
								// In station mode the dialog offers counts from 1 to 9. In the
								// other mode it offers time presets from resources.
								if (m_MyPoint.notificationType == LorvaBexMyPoint.NOTIFICATION_STATIONS)
								{
									String[] values = new String[9];
									for (int i = 0; i < values.length; i++)
									{
										values[i] = getString(R.string.text_some_stations, (i+1));
									}
									onClickListener = new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// Converts the 0-based list index to a count: the
											// third entry, which is 2, stores 3.
											m_MyPoint.Notification = which + 1;
											notifyDataSetChanged();
										}
									};
									builder.setItems(values, onClickListener);
								}
								else
								{
									onClickListener = new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// notification_time_value must be parallel to
											// notification_time_string, so that index which picks
											// the value shown at that position. If the entry is
											// not defined there, 15 is used.
											TypedArray arr = m_Context.getResources().obtainTypedArray(R.array.notification_time_value);
											m_MyPoint.Notification = arr.getInt(which, 15);
											arr.recycle();
											notifyDataSetChanged();
										}
									};
									builder.setItems(R.array.notification_time_string, onClickListener);
								}
								builder.create().show();
							}
						});
					}

					TextView txtTime = (TextView) view.findViewById(R.id.textViewNotificationTime);
					TextView textViewNotificationType = (TextView)view.findViewById(R.id.textViewNotificationType);
					String[] arrNotificationTypes = getResources().getStringArray(R.array.notification_types);
					// notificationType is used directly as an index into notification_types.
					// actionSelectNotificationType stores the index chosen from that same array.
					textViewNotificationType.setText(arrNotificationTypes[m_MyPoint.notificationType]);
					// The same Notification number reads as stations or minutes depending on the
					// type. Changing the type leaves the number as it is.
					if (m_MyPoint.notificationType == LorvaBexMyPoint.NOTIFICATION_STATIONS)
						txtTime.setText(m_Context.getResources().getString(R.string.text_some_stations, m_MyPoint.Notification));
					else
						txtTime.setText(m_Context.getResources().getString(R.string.text_some_min, m_MyPoint.Notification));
					break;
			}
			return view;
		}
	}

	/**
	 * Opens the station group picker. Its result comes back to onActivityResult under
	 * CODE_SELECT_ENDPOINT.
	 */
	public void actionSelectEndPoint(View view)
	{
		Intent intent = LorvaBexIntentHelper.startStationGroupsListActivity(getContext(), false);
		startActivityForResult(intent, CODE_SELECT_ENDPOINT);
	}

	public void actionClearEndPoint(View view)
	{
		LorvaBexMyPoint myPoint = m_Adapter.getMyPoint();
		if (myPoint == null)
			return;
		// A null group id clears the end point. The extra row then shows "not set" and hides the
		// clear button.
		myPoint.setEndPointGroupId(null);
		m_Adapter.notifyDataSetChanged();
	}

	public void actionSelectNotificationType(View view)
	{
		AlertDialog dlg = new AlertDialog.Builder(getContext())
				.setTitle(R.string.text_notification_type)
				.setItems(R.array.notification_types, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						LorvaBexMyPoint myPoint = m_Adapter.getMyPoint();
						if (myPoint == null)
							return;
						// The chosen list index becomes the type as it is, and the stored
						// Notification value is kept unchanged.
						myPoint.notificationType = which;
						m_Adapter.notifyDataSetChanged();
					}
				}).create();
		dlg.show();
	}
}
