/*
 * Shows suburban trips between two stop-point groups on one date. onCreate reads the group ids and
 * the date (in seconds) from the intent, lets saved state override them, loads both group records
 * on a plain thread and starts a DataLoader AsyncTask that joins Schedule rows at origin and
 * destination stops. DataAdapter draws a header with both group names and the date, then one row
 * per trip and a footer, or a "no transport" row in place of trips. Swapping groups or picking a
 * date changes the shared fields mGroupFromId, mGroupToId and mDate, then queries again through
 * findWays.
 */
package ru.lorvabex.citybus.lib;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.lorvabex.citybus.lib.data.LorvaBexBase;
import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;
import ru.lorvabex.citybus.lib.data.findway.LorvaBexScheduleWay;
import ru.lorvabex.citybus.lib.helpers.LorvaBexStringHepler;

/*
 * Список суббурбан маршрутов
 */
public class SuburbWayListActivity extends LorvaBexDatabaseActivity {

	/**
	 * Keys for the launching intent, reused as saved-state keys; EXTRA_DATE is seconds since the
	 * epoch and EXTRA_TRANSPORT_TYPES is an integer list read by each DataLoader run.
	 */
	public static final String EXTRA_GROUP_FROM = "EXTRA_GROUP_FROM";
	public static final String EXTRA_GROUP_TO = "EXTRA_GROUP_TO";
	public static final String EXTRA_DATE = "EXTRA_DATE";
	public static final String EXTRA_TRANSPORT_TYPES = "EXTRA_TRANSPORT_TYPES";
	
	private View mProgressIndicator;
	private ListView mListView;
	private DataAdapter mListAdapter;

	private long mGroupFromId;
	private long mGroupToId;
	private Date mDate;
	private LorvaBexStoppointsGroup mGroupFrom;
	private LorvaBexStoppointsGroup mGroupTo;
	private DatePickerDialog mDatePicker;
	private DataLoader mLoader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suburb_way_list);
		// Show the Up button in the action bar.
		setupActionBar();
		
		// Views
		mListAdapter = new DataAdapter(this);
		mListView = (ListView)findViewById(R.id.listView);
		mListView.setAdapter(mListAdapter);
		mProgressIndicator = findViewById(R.id.progressBar);
		
		// Read extra params
		final Intent intent = getIntent();
		// A missing extra leaves the id at -1.
		mGroupFromId = intent.getLongExtra(EXTRA_GROUP_FROM, -1);
		mGroupToId = intent.getLongExtra(EXTRA_GROUP_TO, -1);
		// The intent carries seconds, so they are scaled to the milliseconds Date expects; a
		// missing extra gives epoch 0.
		mDate = new Date(intent.getLongExtra(EXTRA_DATE, 0L) * 1000L);

		// Saved values win over the intent, so a swapped direction or a picked date survives
		// recreation.
		if(savedInstanceState != null) {
			// Restore extra params
			if(savedInstanceState.containsKey(EXTRA_GROUP_FROM)) {
				mGroupFromId = savedInstanceState.getLong(EXTRA_GROUP_FROM);
			}
			if(savedInstanceState.containsKey(EXTRA_GROUP_TO)) {
				mGroupToId = savedInstanceState.getLong(EXTRA_GROUP_TO);
			}
			if(savedInstanceState.containsKey(EXTRA_DATE)) {
				mDate = new Date(savedInstanceState.getLong(EXTRA_DATE) * 1000L);
			}
		}

		// Group records are loaded off the UI thread while findWays runs in parallel; getCount
		// reports 0 rows until both groups are set, even if trips arrive first.
		new Thread(new Runnable() {
			@Override
			public void run() {
				/// Load from background thread
				final LorvaBexDatabaseHelper dbHelper = LorvaBexDatabaseHelper.getInstance(getContext());
				final SQLiteDatabase db = dbHelper.getWritableDatabase();
				try {
					// Reads whichever ids are current when the thread runs; a missing id is passed
					// to select as it stands.
					final LorvaBexStoppointsGroup gFrom = LorvaBexStoppointsGroup.select(db, mGroupFromId);
					final LorvaBexStoppointsGroup gTo = LorvaBexStoppointsGroup.select(db, mGroupToId);

					/// Show on UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Assigned on the UI thread so the adapter reads both groups together
							// before redrawing.
							mGroupFrom = gFrom;
							mGroupTo = gTo;
							mListAdapter.notifyDataSetChanged();
						}
					});
				}
				catch(Exception ex) {
					// On failure the groups stay null and the list stays empty.
					ex.printStackTrace();
				}
				finally {
					db.close();
				}
			}
		}).start();

		findWays();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.suburb_way_list, menu);
		return true;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save instance params
		outState.putLong(EXTRA_GROUP_FROM, mGroupFromId);
		outState.putLong(EXTRA_GROUP_TO, mGroupToId);
		// Stored in seconds like the intent extra, dropping milliseconds, because the restore path
		// multiplies by 1000 again.
		outState.putLong(EXTRA_DATE, mDate.getTime() / 1000L);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Рейсы между станциями
	 */
	private void findWays() {
		// Every call starts a new DataLoader. Each loader snapshots the ids and date when it runs,
		// and only the latest one shows its result.
		AsyncTaskCompat.executeParallel(mLoader = new DataLoader(), null);
	}
	
	/**
	 * Смена даты
	 * @param newDate новая дата
	 */
	private void setDate(Date newDate) {
		/// Установить новую дату
		mDate = newDate;
		// Redraws the header with the new date at once, before the new trips arrive.
		mListAdapter.notifyDataSetChanged();
		/// Обновить маршруты
		findWays();
	}
	
	/**
	 * Нажатие на обмен остановочных пунктов
	 * @param sender
	 */
	public void actionReverse(View sender) {
		/// Перевернём мепсто - откуда и куда
		LorvaBexStoppointsGroup t = mGroupFrom;
		// Both groups must already be loaded, since their Id fields are copied back into the ids
		// the loader reads.
		mGroupFrom = mGroupTo;
		mGroupTo = t;
		/// Переустановить Id'шники
		mGroupFromId = mGroupFrom.Id;
		mGroupToId = mGroupTo.Id;
		/// Обновить
		mListAdapter.notifyDataSetChanged();
		/// Обновить маршруты
		findWays();
	}

	/**
	 * Обработчик нажатия на дату
	 * @param sender
	 */
	public void actionPickDate(View sender) {
		/// Дата в формате Calendar
		Calendar cal = Calendar.getInstance();
		// The calendar uses the default time zone, matching how onDateSet builds the new date.
		cal.setTime(mDate);

		/// Создать новый диалог
		if(mDatePicker == null) {
			// The dialog is built once and reused; updateDate below resets it to mDate on each
			// later opening, since mDate may have changed.
			mDatePicker = new DatePickerDialog(getContext(), actionDateChanged,
				cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH));
		}
		/// Установить дату
		mDatePicker.updateDate(
			cal.get(Calendar.YEAR),
			cal.get(Calendar.MONTH),
			cal.get(Calendar.DAY_OF_MONTH));
		/// Показать диалог
		mDatePicker.show();
	}
	
	/**
	 * Обработчик установки даты
	 */
	private DatePickerDialog.OnDateSetListener actionDateChanged = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			/// Переключить дату
			Calendar newDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			setDate(newDate.getTime());
		}
	};
	
	/**
	 * Адаптер данных
	 */
	private class DataAdapter extends BaseAdapter {
		private final Context mContext;
		private final LayoutInflater mInflater;
		/**
		 * Starts as an empty array and is replaced only by DataLoader results, which are always
		 * arrays.
		 */
		private LorvaBexScheduleWay[] mData;
		private final DateFormat mDateFormat;
		
		/**
		 * View type ids must stay in 0..3 because getViewTypeCount returns 4.
		 */
		private static final int TYPE_HEADER = 0;
		private static final int TYPE_ROW = 1;
		private static final int TYPE_FOOTER = 2;
		private static final int TYPE_NODATA = 3;
		
		public DataAdapter(Context context) {
			super();
			mContext = context;
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mData = new LorvaBexScheduleWay[0];
			/// Формат вывода даты
			mDateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
		}
		
		/**
		 * Replaces the whole trip array and redraws the list.
		 */
		public void setData(LorvaBexScheduleWay[] data) {
			mData = data;
			/// Обновить данные
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			/// Если нет остановочных пунктов, то и выводить нечего
			if(mGroupFrom == null || mGroupTo == null || mDate == null) return 0;
			/// Количество строк при этом строки + Заголовок + "Футер" или "нет транспорта"
			int rows = mData.length == 0 ? 3: mData.length + 2;
			return rows;
		}

		@Override
		public Object getItem(int position) {
			switch(getItemViewType(position)) {
			case TYPE_ROW:
				// Row positions 1..length map to mData[0..length-1], skipping the header at 0.
				return mData[position - 1];
			default:
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view always has the requested type, because the list pools views by
			// getItemViewType; the footer needs no filling.
			if(convertView == null) {
				switch(getItemViewType(position)) {
				case TYPE_HEADER:
					convertView = mInflater.inflate(R.layout.row_header_suburb_ways, parent, false);
					break;
				case TYPE_ROW:
					convertView = mInflater.inflate(R.layout.row_schedule_suburb_ways, parent, false);
					break;
				case TYPE_FOOTER:
					convertView = mInflater.inflate(R.layout.row_footer_suburb_ways, parent, false);
					break;
				case TYPE_NODATA:
					convertView = mInflater.inflate(R.layout.row_no_data, parent, false);
					break;
				}
			}
			/// Заполнить данные
			switch(getItemViewType(position)) {
			case TYPE_HEADER:
				fillHeaderRow(position, convertView);
				break;
			case TYPE_ROW:
				fillScheduleRow(position, convertView);
				break;
			case TYPE_NODATA:
				fillNoDataRow(position, convertView);
				break;
			}
			return convertView;
		}

		private void fillNoDataRow(int position, View convertView) {
			TextView textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
			textViewTitle.setText(R.string.text_no_transport);
		}

		private void fillScheduleRow(int position, View convertView) {
			TextView textViewFlightNumber = (TextView)convertView.findViewById(R.id.textViewFlightNumber);
			TextView textViewRouteName = (TextView)convertView.findViewById(R.id.textViewRouteName);
			TextView textViewDepartureTime = (TextView)convertView.findViewById(R.id.textViewDepartureTime);
			TextView textViewArriveTime = (TextView)convertView.findViewById(R.id.textViewArriveTime);
			TextView textViewDurationTime = (TextView)convertView.findViewById(R.id.textViewDurationTime);
			
			LorvaBexScheduleWay item = (LorvaBexScheduleWay)getItem(position);
			textViewFlightNumber.setText(item.flightNumber);
			textViewRouteName.setText(item.routeName);
			textViewDepartureTime.setText(LorvaBexStringHepler.seconds2time(item.departureTime));
			textViewArriveTime.setText(LorvaBexStringHepler.seconds2time(item.arriveTime));
			textViewDurationTime.setText(LorvaBexStringHepler.seconds2time(item.duration));
		}

		private void fillHeaderRow(int position, View convertView) {
			TextView textViewStart = (TextView)convertView.findViewById(R.id.textViewStartPointName);
			TextView textViewEnd = (TextView)convertView.findViewById(R.id.textViewEndPointName);
			TextView textViewDate = (TextView)convertView.findViewById(R.id.textViewDate);
			// Only reached when getCount is nonzero, which requires both groups and the date to be
			// set.
			textViewStart.setText(mGroupFrom.Name);
			textViewEnd.setText(mGroupTo.Name);
			textViewDate.setText(mDateFormat.format(mDate));
		}

		@Override
		public int getViewTypeCount() {
			return 4;
		}
		
		@Override
		public int getItemViewType(int position) {
			// With 2 trips: 0 header, 1 and 2 trips, 3 footer; with none: 0 header, 1 no-data, 2
			// footer.
			if(position == 0) {
				return TYPE_HEADER;
			}
			else if(mData.length == 0) {
				/// Заглушка
				if(position == 1) {
					return TYPE_NODATA;
				}
				return TYPE_FOOTER;
			}
			else if(position == mData.length + 1) {
				return TYPE_FOOTER;
			}
			return TYPE_ROW;
		}
	}
	
	private class DataLoader extends AsyncTask<Void, Void, LorvaBexScheduleWay[]> {
		/**
		 * Запрос в предварительной фазе
		 */
		@Override
		protected void onPreExecute() {
			/// Показать идикатор
			mProgressIndicator.setVisibility(View.VISIBLE);
		}

		/**
		 * запрос в основной части
		 */
		@Override
		protected LorvaBexScheduleWay[] doInBackground(Void... params) {
			final LorvaBexDatabaseHelper dbHelper = LorvaBexDatabaseHelper.getInstance(getContext());
			final SQLiteDatabase db = dbHelper.getWritableDatabase();
			ArrayList<LorvaBexScheduleWay> result = new ArrayList<LorvaBexScheduleWay>();
			try {
				// Snapshots the shared fields when the background work starts, so later swaps or
				// date changes affect only later loaders.
				final long gFromId = mGroupFromId;
				final long gToId = mGroupToId;
				final Date date = mDate;
				final ArrayList<Integer> transportFilters = getIntent().getIntegerArrayListExtra(EXTRA_TRANSPORT_TYPES);

				/// Вычислим день недели
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), giving one bit: Sunday 1,
				// Monday 2, Saturday 64; it is ANDed with Schedule.weekdays.
				int dayOfWeekMask = (int)Math.pow(2, dayOfWeek - 1);
				
				/// Дата для базы запросов (поля даты из базы)
				long dbDate = date.getTime() / 1000;
				
				/// Найти подходящие станционные пункты
				final LorvaBexStoppoint[] pointsFrom = LorvaBexStoppoint.selectGroup(db, gFromId);
				final LorvaBexStoppoint[] pointsTo = LorvaBexStoppoint.selectGroup(db, gToId);
				
				/// Составить списки в виде строк
				String pointsFromIds = getIdsListString(pointsFrom);
				String pointsToIds = getIdsListString(pointsTo);
				
				/// Строки FROM и TO запросов
				String sqlFrom = String.format(
"SELECT * FROM Schedule a WHERE a.dateFrom < ? AND (a.dateTo > ? OR a.dateTo IS NULL) AND a.weekdays & ? > 0 AND a.stoppointId IN (%s)",
					pointsFromIds);
				// Both subqueries keep Schedule rows valid on the date (dateFrom before it, dateTo
				// after it or null) and running on that weekday. The outer join pairs origin and
				// destination rows of the same schedule, flight, route and direction where the
				// origin comes first by pointOrder, filters by transport type and sorts by
				// a.arriveTime. The six bind values follow the placeholders: date, date, mask for
				// each subquery.
				String sqlTo = String.format(
"SELECT * FROM Schedule a WHERE a.dateFrom < ? AND (a.dateTo > ? OR a.dateTo IS NULL) AND a.weekdays & ? > 0 AND a.stoppointId IN (%s)",
					pointsToIds);
				/// Итоговый запрос
String sql =
"SELECT " +
"a.flightNumber, a.routeId, c.name, c.type, a.departureTime, b.arriveTime, b.nextDay, a.direction " +
"FROM (" + sqlFrom + ") a " +
"JOIN (" + sqlTo + ") b " +
"ON a.scheduleId = b.scheduleId " +
"AND a.flightNumber = b.flightNumber " +
"AND a.routeId = b.routeId " +
"AND a.direction = b.direction " +
"JOIN Routes c ON a.routeId = c._id " +
"WHERE a.pointOrder < b.pointOrder " +
"AND c.type IN (" + TextUtils.join(",", transportFilters) + ") " +
"ORDER BY a.arriveTime";

				Log.d(getClass().getSimpleName(), sql);
				
				/// Запрос
				Cursor c = db.rawQuery(sql, new String[]{
						String.valueOf(dbDate), String.valueOf(dbDate), String.valueOf(dayOfWeekMask),
						String.valueOf(dbDate), String.valueOf(dbDate), String.valueOf(dayOfWeekMask)
				});
				
				/// Цикл ответов
				while(c.moveToNext()) {
					LorvaBexScheduleWay item = new LorvaBexScheduleWay();
					// Column indexes follow the select list: 0 flightNumber, 1 routeId, 2 name, 3
					// type, 4 departureTime, 5 arriveTime, 6 nextDay, 7 direction.
					item.arriveTime = c.getLong(5);
					// For departure 84600 (23:30) and arrival 2700 (00:45) with nextDay 1, the
					// duration is 2700 - 84600 + 86400 = 4500 seconds.
					item.departureTime = c.getLong(4);
					// nextDay = 1 means arrival is after midnight, so a day of seconds is added.
					item.duration = item.arriveTime - item.departureTime + (c.getInt(6) == 1 ? 24 * 3600 : 0);
					item.flightNumber = c.getString(0);
					// The route name is looked up per row through the open database and depends on
					// the direction column.
					item.routeName = LorvaBexDatabaseHelper.getRoute(db, c.getLong(1)).getName(db, c.getInt(7));
					item.transportType = c.getInt(3);
					
					result.add(item);
				}
				c.close();
			}
			finally {
				// Closed in finally so the connection is released even when the query throws.
				db.close();
			}
			
			// No matching rows gives an empty array, which makes the adapter show the no-data row.
			return result.toArray(new LorvaBexScheduleWay[0]);
		}
		
		/**
		 * Сформировать строку по массиву ИД'ов сущностей
		 * @param items массив сущностей
		 * @return строка с ИД'ами через запятую
		 */
		private String getIdsListString(LorvaBexBase[] items) {
			// Works on any LorvaBexBase array; an input with ids 12 and 15 yields "12,15".
			ArrayList<String> pointsIds = new ArrayList<String>();
			for(LorvaBexBase point: items) {
				pointsIds.add(String.valueOf(point.Id));
			}
			return TextUtils.join(",", pointsIds);
		}

		/**
		 * Запрос выполнен
		 */
		@Override
		protected void onPostExecute(LorvaBexScheduleWay[] result) {
			// Results from a loader replaced by a later findWays call are dropped, and the
			// progress indicator stays visible until the newest loader finishes.
			if (this != mLoader)
				return;
			/// Вывести результат
			mListAdapter.setData(result);
			/// Убрать прогресс
			mProgressIndicator.setVisibility(View.GONE);
		}
	}
}
