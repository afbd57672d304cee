/*
 * Lets the user choose a departure and arrival stop group, a travel date and the bus and/or train
 * transport types, then hands them to the next screen through LorvaBexIntentHelper. The selected
 * state of the transport and day views is itself the stored choice: actionDone and
 * onSaveInstanceState both read it back. The date and both groups live in fields that setDate,
 * setGroupFrom and setGroupTo keep in step with their labels. Saved state holds only the group
 * ids, so groups are reloaded from the database on restore.
 */
package ru.lorvabex.citybus.lib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;

public class FindSuburbWayActivity extends LorvaBexDatabaseActivity
{
	/**
	 * Request codes let onActivityResult tell which endpoint the stop-group list was opened for,
	 * since both requests use the same intent.
	 */
	private static final int REQUEST_FROM = 1;
	private static final int REQUEST_TO = 2;

	private static final String EXTRA_GROUP_FROM_ID = "EXTRA_GROUP_FROM_ID";
	private static final String EXTRA_GROUP_TO_ID = "EXTRA_GROUP_TO_ID";
	private static final String EXTRA_DATE = "EXTRA_DATE";
	private static final String EXTRA_TRANSPORT_TYPES = "EXTRA_TRANSPORT_TYPES";
	
	private View mButtonBus;
	private View mButtonTrain;
	private View mButtonToday;
	private View mButtonTomorrow;
	private TextView mTextDate;
	private TextView mButtonFrom;
	private TextView mButtonTo;
	private DateFormat mDateFormat;
	private DatePickerDialog mDatePicker;
	
	/**
	 * Always a midnight value, because every path into setDate builds it from year, month and day
	 * only.
	 */
	private Date mDate;
	private Date mDateNow;
	private Date mDateTomorrow;
	private LorvaBexStoppointsGroup mGroupFrom;
	private LorvaBexStoppointsGroup mGroupTo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_find_suburb_way);
		setupActionBar();
		
		mButtonBus = findViewById(R.id.textViewBus);
		mButtonTrain = findViewById(R.id.textViewTrain);
		mButtonToday = findViewById(R.id.textViewToday);
		mButtonTomorrow = findViewById(R.id.textViewTomorrow);
		mTextDate = (TextView)findViewById(R.id.textViewDate);
		mButtonFrom = (TextView)findViewById(R.id.textViewFrom);
		mButtonTo = (TextView)findViewById(R.id.textViewTo);
		mDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
		
		final Calendar today = Calendar.getInstance();
		// Rebuilding the calendar from year, month and day drops the time of day. For example, at
		// 15:30 this yields today at 00:00, and adding one day gives tomorrow at 00:00. This lets
		// setDate match dates with exact equals.
		final Calendar now = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		mDateNow = now.getTime();
		now.add(Calendar.DAY_OF_MONTH, 1);
		mDateTomorrow = now.getTime();
		
		setDate(mDateNow);
		
		// Train is the default transport only on a fresh start. Otherwise onRestoreInstanceState
		// sets both buttons from the saved list.
		if(savedInstanceState == null || !savedInstanceState.containsKey(EXTRA_TRANSPORT_TYPES))
		{
			mButtonTrain.setSelected(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.find_suburb_way, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.action_done)
		{
			// Passing null is enough because actionDone never reads its sender.
			actionDone(null);
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(mDate != null)
		{
			outState.putLong(EXTRA_DATE, mDate.getTime());
		}
		
		// Transport type codes: 1 = bus, 4 = suburban train
		final ArrayList<Integer> selectedTransportTypes = new ArrayList<Integer>();
		if(mButtonBus.isSelected())
		{
			selectedTransportTypes.add(LorvaBexRoute.ROUTE_TYPE_BUS);
		}
		if(mButtonTrain.isSelected())
		{
			selectedTransportTypes.add(LorvaBexRoute.ROUTE_TYPE_TRAIN);
		}
		
		outState.putIntegerArrayList(EXTRA_TRANSPORT_TYPES, selectedTransportTypes);
		if(mGroupFrom != null)
		{
			// Groups are saved by id only and looked up again in onRestoreInstanceState.
			outState.putLong(EXTRA_GROUP_FROM_ID, mGroupFrom.Id);
		}
		if(mGroupTo != null)
		{
			outState.putLong(EXTRA_GROUP_TO_ID, mGroupTo.Id);
		}
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
		if(savedInstanceState.containsKey(EXTRA_DATE))
		{
			setDate(new Date(savedInstanceState.getLong(EXTRA_DATE)));
		}
		
		if(savedInstanceState.containsKey(EXTRA_TRANSPORT_TYPES))
		{
			ArrayList<Integer> transportTypes = savedInstanceState.getIntegerArrayList(EXTRA_TRANSPORT_TYPES);
			mButtonBus.setSelected(transportTypes.contains(LorvaBexRoute.ROUTE_TYPE_BUS));
			mButtonTrain.setSelected(transportTypes.contains(LorvaBexRoute.ROUTE_TYPE_TRAIN));
		}
		else
		{
			mButtonTrain.setSelected(true);
		}
		
		// If only one id was saved, the other reads as -1 and is passed to getStoppointsGroup like
		// any other id.
		if(savedInstanceState.containsKey(EXTRA_GROUP_FROM_ID) || savedInstanceState.containsKey(EXTRA_GROUP_TO_ID))
		{
			final long groupFromId = savedInstanceState.getLong(EXTRA_GROUP_FROM_ID, -1);
			final long groupToId = savedInstanceState.getLong(EXTRA_GROUP_TO_ID, -1);
			
			// The lookup runs off the main thread. Its results are applied through runOnUiThread,
			// because the setters change views. This opens its own database through the helper and
			// closes it in the finally block, even when a lookup throws, in which case neither
			// group is set.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					LorvaBexDatabaseHelper helper = LorvaBexDatabaseHelper.getInstance(getContext());
					SQLiteDatabase database = helper.getWritableDatabase();
					
					try
					{
						final LorvaBexStoppointsGroup from = LorvaBexDatabaseHelper.getStoppointsGroup(database, groupFromId);
						final LorvaBexStoppointsGroup to = LorvaBexDatabaseHelper.getStoppointsGroup(database, groupToId);
						
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								setGroupFrom(from);
								setGroupTo(to);
							}
						});
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						database.close();
					}
				}
			}).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == REQUEST_FROM && resultCode == Activity.RESULT_OK)
		{
			// The list screen returns the chosen group's id under this key. The group is then read
			// synchronously from the database reference inherited from the base activity.
			long groupId = data.getLongExtra("EXTRA_GROUP_ID", -1);
			LorvaBexStoppointsGroup group = LorvaBexStoppointsGroup.select(database, groupId);
			setGroupFrom(group);
		}
		else if(requestCode == REQUEST_TO && resultCode == Activity.RESULT_OK)
		{
			long groupId = data.getLongExtra("EXTRA_GROUP_ID", -1);
			LorvaBexStoppointsGroup group = LorvaBexStoppointsGroup.select(database, groupId);
			setGroupTo(group);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Shows the date in the locale's medium format. It marks Today or Tomorrow only when the value
	 * equals that exact midnight instant, and clears both for any other day.
	 */
	public void setDate(Date date)
	{
		mDate = date;
		mTextDate.setText(mDateFormat.format(mDate));
		
		if(mDate.equals(mDateNow))
		{
			mButtonToday.setSelected(true);
			mButtonTomorrow.setSelected(false);
		}
		else if(mDate.equals(mDateTomorrow))
		{
			mButtonToday.setSelected(false);
			mButtonTomorrow.setSelected(true);
		}
		else
		{
			mButtonToday.setSelected(false);
			mButtonTomorrow.setSelected(false);
		}
	}
	
	private void setGroupFrom(LorvaBexStoppointsGroup group)
	{
		mGroupFrom = group;
		
		// Null clears the label, which is how an empty endpoint appears after a failed lookup.
		if(group != null)
		{
			mButtonFrom.setText(group.Name);
		}
		else
		{
			mButtonFrom.setText(null);
		}
	}
	
	private void setGroupTo(LorvaBexStoppointsGroup group)
	{
		mGroupTo = group;
		
		if(group != null)
		{
			mButtonTo.setText(group.Name);
		}
		else
		{
			mButtonTo.setText(null);
		}
	}
	
	/**
	 * Toggles a transport button. The selected flag is the only record of the choice.
	 */
	public void actionChangeTransport(View sender)
	{
		sender.setSelected(!sender.isSelected());
	}

	public void actionPickDate(View sender)
	{
		final Calendar cal = Calendar.getInstance();
		cal.setTime(mDate);
		
		// The dialog is built once and reused. updateDate then moves it to the current mDate each
		// time it opens, so it never shows a stale day.
		if(mDatePicker == null)
		{
			mDatePicker = new DatePickerDialog(getContext(), actionDateChanged, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		}
		
		mDatePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		mDatePicker.show();
	}
	
	private DatePickerDialog.OnDateSetListener actionDateChanged = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			// Builds a midnight date. Picking today or tomorrow in the dialog therefore still
			// highlights the matching button in setDate.
			Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			setDate(cal.getTime());
		}
	};
	
	/**
	 * Views other than the Today and Tomorrow buttons are ignored.
	 */
	public void actionChangeDate(View sender)
	{
		if(sender == mButtonToday)
		{
			setDate(mDateNow);
		}
		else if(sender == mButtonTomorrow)
		{
			setDate(mDateTomorrow);
		}
	}
	
	public void actionPickStation(View sender)
	{
		if(mButtonFrom == sender)
		{
			startActivityForResult(LorvaBexIntentHelper.startStationGroupsListActivity(getContext(), true), REQUEST_FROM);
		}
		else if(mButtonTo == sender)
		{
			startActivityForResult(LorvaBexIntentHelper.startStationGroupsListActivity(getContext(), true), REQUEST_TO);
		}
	}
	
	private void actionDone(View sender)
	{
		if(!mButtonBus.isSelected() && !mButtonTrain.isSelected())
		{
			Toast.makeText(this, R.string.toast_please_select_transport_type, Toast.LENGTH_SHORT).show();
		}
		else if(mGroupFrom == null || mGroupTo == null)
		{
			Toast.makeText(this, R.string.toast_please_select_from_and_to_points, Toast.LENGTH_SHORT).show();
		}
		else if(mGroupFrom.Id == null ? mGroupTo.Id == null : mGroupFrom.Id.equals(mGroupTo.Id))
		{
			Toast.makeText(this, R.string.toast_source_station_equals_destination, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Start next activity
			final ArrayList<Integer> selectedTransportTypes = new ArrayList<Integer>();
			if(mButtonBus.isSelected())
			{
				selectedTransportTypes.add(LorvaBexRoute.ROUTE_TYPE_BUS);
			}
			if(mButtonTrain.isSelected())
			{
				selectedTransportTypes.add(LorvaBexRoute.ROUTE_TYPE_TRAIN);
			}
			
			startActivity(LorvaBexIntentHelper.startSuburbWayListActivity(getContext(), mGroupFrom.Id, mGroupTo.Id, mDate, selectedTransportTypes));
		}
	}
}
