/*
 * Lists stop groups so the user can pick one, then returns the picked group's id to the caller.
 * onCreate sets up the list and starts DataLoader, which reads groups on a background thread and
 * hands them to DataAdapter. The search box sends its text to the adapter's DataFilter, which
 * narrows the shown rows with a case-insensitive name match. Tapping a row sets RESULT_OK with
 * EXTRA_GROUP_ID and closes the activity.
 */
package ru.lorvabex.citybus.lib;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppointsGroup;

public class StationGroupsListActivity extends LorvaBexDatabaseActivity implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener
{
	/**
	 * Result extra holding the chosen group's id as a long.
	 */
	public final static String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
	/**
	 * Intent extra passed to LorvaBexStoppointsGroup.select; it defaults to true when absent.
	 */
	public final static String EXTRA_IS_SUBURB = "EXTRA_IS_SUBURB";

	private DataAdapter mListAdapter;
    private ListView mListView;
    private ProgressBar mProgressBar;
	private MenuItem mMenuSearchItem;
	private SearchView	mSearchView;

    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_groups_list);
		setupActionBar();

		mListAdapter = new DataAdapter(this);

		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);

		// executeParallel runs the loader on the thread pool executor rather than the serial one.
		AsyncTaskCompat.executeParallel(new DataLoader(), (Void[])null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stations_list, menu);
		mMenuSearchItem = menu.findItem(R.id.action_stations_search);
		mSearchView = (SearchView) MenuItemCompat.getActionView(mMenuSearchItem);
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(this);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Filtering runs on a background thread, and the results arrive through publishResults.
		mListAdapter.getFilter().filter(newText);
		return true;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) {
		hideSoftKeyboard(mSearchView);
		return true;
	}

	/**
	 * id is the group's Id, because getItemId returns it for each row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Intent result = new Intent();
		result.putExtra(EXTRA_GROUP_ID, id);
		setResult(RESULT_OK, result);
		finish();
	}

    private class DataLoader extends AsyncTask<Void, Void, LorvaBexStoppointsGroup[]>
    {
		@Override
		protected void onPreExecute() {
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected LorvaBexStoppointsGroup[] doInBackground(Void... params) {
			LorvaBexStoppointsGroup[] arrStations = null;

			LorvaBexDatabaseHelper databaseHelper = LorvaBexDatabaseHelper.getInstance(getContext());
			// The task opens its own connection and closes it in finally, whether the query
			// succeeds or throws.
			SQLiteDatabase database = databaseHelper.getWritableDatabase();
        	try {
        		boolean isSuburb = getIntent().getBooleanExtra(EXTRA_IS_SUBURB, true);
				arrStations = LorvaBexStoppointsGroup.select(database, isSuburb);
				// If the query for the requested kind returns no groups, select runs again with
				// null and that result is shown instead.
				if (arrStations.length == 0) {
					arrStations = LorvaBexStoppointsGroup.select(database, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On any exception null is returned, and the list ends up empty because getCount
				// treats null as 0.
				return null;
			} finally {
				database.close();
            }
            
            return arrStations;
		}
		
		@Override
		protected void onPostExecute(LorvaBexStoppointsGroup[] result) {
			mListAdapter.setData(result);
			mProgressBar.setVisibility(View.GONE);
		}
    }
    
    private class DataAdapter extends BaseAdapter implements Filterable
    {
		private final LayoutInflater mInflater;
		private final Context mContext;
		/**
		 * mOriginalValues holds the full load; mVisibleValues is what the rows show, either the
		 * same array or a filter result.
		 */
		private LorvaBexStoppointsGroup[] mOriginalValues, mVisibleValues;
		private DataFilter mFilter;

		public DataAdapter(Context context)
	    {
	    	mContext = context;
			mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setData(LorvaBexStoppointsGroup[] data) {
			// New data resets any filter, because both fields point to the same array.
			mOriginalValues = mVisibleValues = data;
			notifyDataSetChanged();
		}

		/**
		 * The number of items in the list is determined by the number of groups
		 * in our array.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount()
	    {
	        return (mVisibleValues==null) ? 0 : mVisibleValues.length;
	    }

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficient to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position)
	    {
	        return mVisibleValues[position];
	    }

		/**
		 * Use the group id as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position)
	    {
	        return mVisibleValues[position].Id;
	    }

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent)
	    {
	        // When convertView is not null, we can reuse it directly, there is no need
	        // to reinflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.simple_list_item_2, parent, false);
	        }

	        final LorvaBexStoppointsGroup item = mVisibleValues[position];

	        TextView textViewText1 = (TextView)convertView.findViewById(android.R.id.text1);
	        TextView textViewText2 = (TextView)convertView.findViewById(android.R.id.text2);
	        
	        textViewText1.setText(item.Name);
	        textViewText2.setText(item.Hint);
	        
	        // Rows get first, middle or last backgrounds by position; with a single row, position
	        // 0 takes the first style.
	        if(position == 0)
	        	convertView.setBackgroundResource(R.drawable.row_white_first);
	        else if(position == mVisibleValues.length-1)
	        	convertView.setBackgroundResource(R.drawable.row_white_last);
	        else
	        	convertView.setBackgroundResource(R.drawable.row_white_middle);
	        
	        return convertView;
	    }

		@Override
		public Filter getFilter()
		{
			if (mFilter == null) {
				mFilter = new DataFilter();
			}
			return mFilter;
		}
        
        private class DataFilter extends Filter
        {
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults filterResults = new FilterResults();
				ArrayList<LorvaBexStoppointsGroup> filterList = new ArrayList<LorvaBexStoppointsGroup>();
				// A group matches when its lower-cased Name contains the lower-cased query; an
				// empty query keeps every group.
				String lcase = constraint.toString().toLowerCase();
				for(LorvaBexStoppointsGroup item : mOriginalValues) {
					if(item.Name.toLowerCase().contains(lcase))
						filterList.add(item);
				}
				filterResults.count = filterList.size();
				filterResults.values = filterList.toArray(new LorvaBexStoppointsGroup[0]);
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only the visible array is replaced; mOriginalValues is kept, so a later query
				// filters the full list again.
				mVisibleValues = (LorvaBexStoppointsGroup[]) results.values;
				notifyDataSetChanged();
			}
        }
    }

}
