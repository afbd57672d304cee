/*
 * Shows the user's saved stations and favorite routes on two swipeable pages that stay in step
 * with two action bar tabs. The activity builds a ViewPager whose adapter makes one list fragment
 * per page index. Selecting a page selects the matching tab, and selecting a tab moves the pager;
 * both rebuild the options menu, so the add action shows only on the stations page. Each fragment
 * opens a writable database in onResume and closes it in onPause, and it reloads its rows with a
 * background task. A row is deleted after a confirmation dialog, reached by swipe or context menu,
 * and tapping a row opens the point or route screen.
 */
package ru.lorvabex.citybus.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import ru.lorvabex.citybus.lib.data.LorvaBexBase;
import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexMyRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.list.OnDismissCallback;
import ru.lorvabex.citybus.lib.list.SwipeDismissListViewTouchListener;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;

public class FavoritesListActivity extends LorvaBexActivity {
	

	private LorvaBexViewPagerAdapter m_ViewPagerAdapter;
	private ViewPager m_ViewPager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_points_list);
		
		m_ViewPagerAdapter = new LorvaBexViewPagerAdapter(getSupportFragmentManager());
		m_ViewPager = (ViewPager) findViewById(R.id.pager);
		m_ViewPager.setAdapter(m_ViewPagerAdapter);
		// Keeps the tab in step when the user swipes. Invalidating the options menu makes
		// onCreateOptionsMenu run again, so the add action's visibility follows the new page.
		m_ViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				m_ActionBar.setSelectedNavigationItem(position);
				FavoritesListActivity.this.supportInvalidateOptionsMenu();
			}
		});
		
		// This runs after m_ViewPager is assigned because adding tabs can fire onTabSelected,
		// which calls m_ViewPager.setCurrentItem.
		setupActionBar();
		
		FrameLayout frameLayoutRoot = (FrameLayout) findViewById(R.id.frameLayoutRoot);
		showAdvertising(frameLayoutRoot);
		

	}
	
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my_points, menu);
		// The add action is visible only on page 0. For example, on the routes page the current
		// item is 1, so the action is hidden.
		menu.findItem(R.id.action_add).setVisible(m_ViewPager.getCurrentItem() == LorvaBexFavoritesListFragment.PAGE_STATIONS);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean returnValue = true;
		
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finishWithAnimation();
		}
		else if (id == R.id.action_add) {
			SQLiteDatabase database = LorvaBexDatabaseHelper.getInstance(this).getWritableDatabase();
			try {
				// Free users may keep at most two rows in MyPoints. With 2 rows stored, a
				// non-premium user gets the premium error; with 1 row, the edit screen opens.
				if (!isPremium() && LorvaBexDatabaseHelper.getRowsCount(database, "MyPoints") >= 2) {
					showPremiumError();
				}
				else {
					Intent intent = new Intent(this, MyPointEditActivity.class);
					startActivityWithAnimation(intent);
				}
			}
			finally {
				// The connection taken for the count is closed in finally, so it is released on
				// both branches and if either call throws.
				database.close();
			}
		}
		else {
			returnValue = super.onOptionsItemSelected(item);
		}
		
		
		return returnValue;
	}
	
	@Override
	public void onBackPressed() {
		finishWithAnimation();
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
	}
	
	@Override
	protected void setupActionBar() {
		super.setupActionBar();
		
		ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			
			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				
			}
			
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				m_ViewPager.setCurrentItem(tab.getPosition());
				FavoritesListActivity.this.supportInvalidateOptionsMenu();
			}
			
			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				
			}
		};

		// Tabs are added in page order, stations then routes. onTabSelected passes the tab
		// position straight to setCurrentItem, so this order must match PAGE_STATIONS and
		// PAGE_ROUTES.
		m_ActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		m_ActionBar.addTab(m_ActionBar.newTab()
				.setText(R.string.text_stations)
				.setTabListener(tabListener));
		m_ActionBar.addTab(m_ActionBar.newTab()
				.setText(R.string.text_routes)
				.setTabListener(tabListener));
		
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
	}
	
	
	// -1- LorvaBexViewPagerAdapter
	private class LorvaBexViewPagerAdapter extends FragmentPagerAdapter {

		public LorvaBexViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The pager position is used as the page constant, so position 0 builds the stations
			// list and position 1 builds the routes list.
			return LorvaBexFavoritesListFragment.newInstance(position);
		}

		@Override
		public int getCount() {
			// Must equal the number of tabs added in setupActionBar.
			return 2;
		}	
		
	}
	// -1- /LorvaBexViewPagerAdapter
	
	
	// -1- LorvaBexFavoritesListFragment
	public static class LorvaBexFavoritesListFragment
		extends Fragment
		implements OnDismissCallback, AdapterView.OnItemClickListener {
		
		public static final String ARG_PAGE = "ARG_PAGE";
		public static final int PAGE_STATIONS = 0;
		public static final int PAGE_ROUTES = 1;		
		
		private ListView m_List;
		private LorvaBexMyPointsAdapter m_Adapter;
		private Context m_Context;
		private LorvaBexDatabaseHelper m_DatabaseHelper;
		/**
		 * Holds a value only between onResume and onPause and is null otherwise. The loader checks
		 * for null, and the delete dialogs and getView of route rows use this connection.
		 */
		SQLiteDatabase m_Database;
		private SwipeDismissListViewTouchListener m_DismissListener;
		
		private int m_Page;
		
		
		/**
		 * The page is stored in the arguments Bundle rather than a field, so the value is restored
		 * when the framework recreates the fragment.
		 */
		public static LorvaBexFavoritesListFragment newInstance(int page) {
			LorvaBexFavoritesListFragment fragment = new LorvaBexFavoritesListFragment();
			Bundle args = new Bundle();
			args.putInt(ARG_PAGE, page);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Bundle args = getArguments();
			// This expects arguments set by newInstance. A fragment created any other way has no
			// Bundle here.
			m_Page = args.getInt(ARG_PAGE);
			
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			m_Context = getActivity();
			// The helper is fetched here so that it exists before onResume asks it for a database.
			m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(getActivity());
			
		}
		
		@Override
		public void onResume() {
			super.onResume();
			m_Database = m_DatabaseHelper.getWritableDatabase();
			reloadData();
		}
		
		@Override
		public void onPause() {
			m_Database.close();
			m_Database = null;
			super.onPause();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			
			View rootView = inflater.inflate(R.layout.fragment_favorites_list,
					container, false);
			
			m_Context = getActivity();
			m_Adapter = new LorvaBexMyPointsAdapter(m_Context);
			m_List = (ListView) rootView.findViewById(R.id.listViewMyPoints);
			m_List.setAdapter(m_Adapter);
			m_List.setOnItemClickListener(this);
			
			// Swiping a row reports its position to onDismiss on this fragment, which takes the
			// same delete path as the context menu.
			m_DismissListener = new SwipeDismissListViewTouchListener(m_List, this, null);
			
			m_List.setOnTouchListener(m_DismissListener);
			
			registerForContextMenu(m_List);
			
			return rootView;
		}
		
		@Override
		public void onCreateContextMenu(
				ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			
			if (v.getId() == R.id.listViewMyPoints) {
				// The menu item's group id is set to this fragment's page, so
				// onContextItemSelected can tell which page built the menu.
				menu.add(m_Page, R.id.action_remove, 0, R.string.text_delete);
			}
			else {
				super.onCreateContextMenu(menu, v, menuInfo);
			}
			
		}
		
		@Override
		public boolean onContextItemSelected(MenuItem item) {
			
			boolean returnValue = false;
			
			if (item.getItemId() == R.id.action_remove) {
				
				// Every page fragment receives the selection; only the one that built the menu handles it
				if (item.getGroupId() != m_Page) {
					returnValue = false;
				}
				else {
					Log.e(getClass().getSimpleName(), "" + m_Page + " select context menu item");
					
					// info.position is the row's index in m_Adapter, which removeItem uses to
					// fetch the item.
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
					
					removeItem(info.position);
					
					returnValue = true;
				}
				
			}
			else {
				returnValue = super.onContextItemSelected(item);
			}
			
			return returnValue;
		}
		
		final void reloadData() {
			
			// Each reload starts a new loader task, and its result replaces the adapter data in
			// onPostExecute.
			supportExecuteAsyncTask(new LorvaBexMyPointsLoader());
			
		}
		
		private void removeItem(int index) {
			if (m_Page == PAGE_STATIONS) {
				// The item is read before the dialog opens and captured as final. A positive
				// answer deletes that record by Id through m_Database and reloads the list; a
				// negative answer only closes the dialog.
				final LorvaBexMyPoint myPoint = (LorvaBexMyPoint) m_Adapter.getItem(index);
				AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
				builder
				.setTitle(R.string.alert_warning)
				.setMessage(
						getResources().getString(R.string.alert_remove_s_point, myPoint.Name));
				
				builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LorvaBexMyPoint.delete(m_Database, myPoint.Id);
						reloadData();
					}
				});
				builder.setNegativeButton(R.string.text_no, null);
				
				builder.create().show();
			}
			else if (m_Page == PAGE_ROUTES) {
				// The route title in the message is resolved through m_Database on the main thread
				// while the dialog is built.
				final LorvaBexMyRoute myRoute = (LorvaBexMyRoute) m_Adapter.getItem(index);
				AlertDialog.Builder builder = new AlertDialog.Builder(m_Context);
				builder
				.setTitle(R.string.alert_warning)
				.setMessage(
						getResources().getString(R.string.alert_remove_s_fav_route,
								myRoute.getRoute(m_Database).Route));
				
				builder.setPositiveButton(R.string.text_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LorvaBexMyRoute.delete(m_Database, myRoute.Id);
						reloadData();
					}
				});
				builder.setNegativeButton(R.string.text_no, null);
				
				builder.create().show();
			}
		}
		
		// -2- LorvaBexMyPointsLoader
		private class LorvaBexMyPointsLoader extends AsyncTask<Void, Void, Object[]> {
			
			@Override
			protected Object[] doInBackground(Void... params) {
				// After onPause this field is null, so a loader that runs then returns null and
				// the list shows empty. Otherwise it reads on a connection of its own, since
				// onPause closes the fragment's one on the main thread, under the query.
				if (m_Database == null) {
					return null;
				}
				else {
					SQLiteDatabase database = LorvaBexDatabaseHelper.getInstance(m_Context).getWritableDatabase();
					try {
						// Each page's loader returns one kind of record only: points on the
						// stations page, favorite routes otherwise.
						return m_Page == PAGE_STATIONS 
								? LorvaBexMyPoint.select(database)
								: LorvaBexMyRoute.select(database);
					}
					finally {
						database.close();
					}
				}
			}
			
			@Override
			protected void onPostExecute(Object[] result) {
				// A null result, as returned after onPause, leaves the adapter with zero rows.
				m_Adapter.setData(result);
			}
			
		}
		// -2- /LorvaBexMyPointsLoader
		
		// -2- LorvaBexMyPointsAdapter
		private class LorvaBexMyPointsAdapter extends BaseAdapter {

			private final Context m_Context;
			private final LayoutInflater m_Inflater;
			private Object[] m_Data;
			
			public LorvaBexMyPointsAdapter(Context context) {
				m_Context = context;
				m_Inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				View rowView = convertView;
				Object obj = m_Data[position];
				
				// The layout is chosen by item type. Each fragment's data holds one type only, so
				// a recycled convertView always has the layout the item needs.
				if (rowView == null) {
					if (obj instanceof LorvaBexMyPoint) {
						rowView = m_Inflater.inflate(R.layout.row_mypoint, parent, false);
					}
					else if (obj instanceof LorvaBexMyRoute) {
						rowView = m_Inflater.inflate(R.layout.row_fav_route, parent, false);	
					}
				}
				
				TextView txt = (TextView) rowView.findViewById(R.id.textViewMyPointsListTitle);
				
				if (obj instanceof LorvaBexMyPoint) {
					LorvaBexMyPoint point = (LorvaBexMyPoint) obj;
					txt.setText(point.Name);
				}
				else if (obj instanceof LorvaBexMyRoute) {
					LorvaBexMyRoute myRoute = (LorvaBexMyRoute) obj;
					// Route rows resolve their route and end points through the fragment's
					// m_Database, so getView depends on the connection opened in onResume.
					LorvaBexRoute route = myRoute.getRoute(m_Database);
					
					LorvaBexRouteButton textViewRouteNumber = (LorvaBexRouteButton) rowView.findViewById(R.id.textViewRouteNumber);
					textViewRouteNumber.setRoute(myRoute.getRoute(m_Database));
					
					TextView txtStart = (TextView) rowView.findViewById(R.id.textViewStartPointName);
					TextView txtEnd = (TextView) rowView.findViewById(R.id.textViewEndPointName);
					
					// A positive Direction shows the route's start point first. Any other value
					// swaps the two, so with Direction -1 the route's end point appears in the
					// start field.
					if (myRoute.Direction > 0) {
						txtStart.setText(route.getStartPoint(m_Database).Name);
						txtEnd.setText(route.getEndPoint(m_Database).Name);
					}
					else {
						txtEnd.setText(route.getStartPoint(m_Database).Name);
						txtStart.setText(route.getEndPoint(m_Database).Name);
					}
				}
				
				return rowView;
			}
			
			@Override
			public int getCount() {
				// The adapter reports no rows until the first load delivers data, and also when a
				// load returns null.
				return m_Data == null
					? 0
					: m_Data.length;
			}
			
			@Override
			public Object getItem(int position) {
				return m_Data[position];
			}
			
			@Override
			public long getItemId(int position) {
				// Every item must extend LorvaBexBase. This id is what onItemClick receives and
				// passes on as MyPointId.
				return ((LorvaBexBase)m_Data[position]).Id;
			}
			
			public void setData(Object[] data) {
				// notifyDataSetChanged makes the ListView ask for the count and rows again.
				m_Data = data;
				notifyDataSetChanged();
			}
			
		}
		// -2- /LorvaBexMyPointsAdapter

		@Override
		public void onDismiss(AbsListView listView, int[] reverseSortedPositions) {
			
			// Only the first dismissed position is handled
			for (int i=0; i<reverseSortedPositions.length; i++) {
				// The break stops the loop after the first position, so one swipe opens at most
				// one delete dialog.
				removeItem(reverseSortedPositions[i]);
				break;
			}
			
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			Intent intent = null;
			
			if (m_Page == PAGE_STATIONS) {
				
				intent = new Intent(m_Context, MyPointViewActivity.class);
				// id is the value from getItemId, which is the point record's Id.
				intent.putExtra("MyPointId", id);
				
				((LorvaBexActivity)m_Context).startActivityWithAnimation(intent);

			}
			else if (m_Page == PAGE_ROUTES) {
				
				// The route page sends the stored RouteId rather than the id argument, because the
				// adapter's id is the favorite record's own Id.
				LorvaBexMyRoute myRoute = (LorvaBexMyRoute) m_Adapter.getItem(position);
				
				intent = new Intent(m_Context, RouteItemActivity.class);
				// Sent as a boolean that is true when Direction is positive, the same rule the row
				// uses to order its start and end names.
				intent.putExtra("Direction", myRoute.Direction > 0);
				intent.putExtra("RouteId", myRoute.RouteId);
				
				((LorvaBexActivity)m_Context).startActivityWithAnimation(intent);
				
			}
			
		}
		
	}
	// -1- /LorvaBexFavoritesListFragment

}
