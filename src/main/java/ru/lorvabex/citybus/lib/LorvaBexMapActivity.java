/*
 * Shows stop markers on a map, plus a hint panel for the stop the user taps; the panel has route
 * buttons, a link to the stop's screen and an add-to-favourites button. onCreate picks a map
 * layout from a stored preference, opens the database and finds the map view. Subclasses place
 * stops through _markerForPoint and remove them with _clearStations, which keep m_MapMarkers and
 * m_StationMarkers in step. onMarkerClick and onMapClick move the selection and rebuild the hint,
 * while location updates started in onConnected drive a single own-location marker and the
 * myLocationUpdated hook. The selected stop id survives recreation through the saved instance
 * state and is matched again as markers are created.
 */
package ru.lorvabex.citybus.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexMyPoint;
import ru.lorvabex.citybus.lib.data.LorvaBexRoute;
import ru.lorvabex.citybus.lib.data.LorvaBexRoutePoint;
import ru.lorvabex.citybus.lib.data.LorvaBexStoppoint;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citybus.lib.widgets.LorvaBexRouteButton;
import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.lorvabex.mapkit.LorvaBexMapView;
import ru.lorvabex.mapkit.LorvaBexMapViewDelegate;

public class LorvaBexMapActivity extends LorvaBexLocationActivity implements LorvaBexMapViewDelegate
{
	/**
	 * Bundle key under which onSaveInstanceState stores the selected stop id and
	 * onRestoreInstanceState reads it back.
	 */
	public static final String EXTRA_POINT_ID = "ru.lorvabex.krasbus.EXTRA_POINT_ID";
	/**
	 * Boolean intent extra read in onCreateOptionsMenu; when it is absent it counts as true and
	 * the home item is shown.
	 */
	public static final String EXTRA_ALLOW_HOME = "ru.lorvabex.krasbus.EXTRA_ALLOW_HOME";
    protected LorvaBexDatabaseHelper m_DatabaseHelper;
    protected SQLiteDatabase m_Database;
    protected ViewGroup rootView;
    protected ProgressBar processIndicator;
	
	/**
	 * Marker for the device position; it is created on the first non-null fix and moved on later
	 * ones.
	 */
	protected LorvaBexMapMarker m_MyLocationMarker;
	
	/**
	 * Keyed by marker id. Each value is either a LorvaBexStoppoint or a LorvaBexRoutePoint, and the stop
	 * is read through it on click, on save and on adding a favourite.
	 */
	private HashMap<String,Object> m_MapMarkers;
	protected LorvaBexMapView mMap;

	/**
	 * Every marker made by _markerForPoint, kept so _clearStations can remove them from both the
	 * map and m_MapMarkers.
	 */
	private ArrayList<LorvaBexMapMarker> m_StationMarkers;
	/**
	 * Marker currently treated as selected, or null; onMarkerClick compares the tapped marker
	 * against it by reference.
	 */
	private LorvaBexMapMarker m_SelectedMarker;
	/**
	 * Stop id to highlight, set to -1 when the selection is dropped or nothing was saved; a marker
	 * created for a stop with this id gets the selected icon and becomes m_SelectedMarker.
	 */
	private long m_SelectedPointId;
	
	/**
	 * Hint panel inflated on the first stop selection and then reused; it is added to and removed
	 * from rootView rather than rebuilt.
	 */
	private View m_StationHint;
	private View.OnClickListener m_CallbackAddFavorite;
	
	/**
	 * Opens the route screen for a tapped LorvaBexRouteButton, using the route's Id; taps on any
	 * other view are ignored.
	 */
	private View.OnClickListener actionOpenRoute = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v instanceof LorvaBexRouteButton)
			{
				LorvaBexRouteButton routeButton = (LorvaBexRouteButton)v;
				LorvaBexRoute route = routeButton.getRoute();

				startActivityWithAnimation(
					LorvaBexIntentHelper.startRouteItemActivity(LorvaBexMapActivity.this, route.Id, null));
			}
		}
	};

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    
		m_MapMarkers = new HashMap<String, Object>();
		m_StationMarkers = new ArrayList<LorvaBexMapMarker>();
		// Preference value 1 loads activity_map_yandex; any other value tries activity_map_google
		// first.
		int mapkitType = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
		switch (mapkitType) {
		case 1:
    		setContentView(R.layout.activity_map_yandex);
			break;
		default:
			// If initializing the Google map library throws, the preference is set to 1 and
			// committed, so this launch and later ones, as well as setUpMapIfNeeded, use
			// activity_map_yandex.
			try {
				MapsInitializer.initialize(getApplicationContext());
	    		setContentView(R.layout.activity_map_google);
				break;
			}
			catch (Exception e) {
				e.printStackTrace();
	    		m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 1).commit();
	    		setContentView(R.layout.activity_map_yandex);
			}
		}
        rootView = (ViewGroup) findViewById(R.id.frameLayoutRoot);
        processIndicator = (ProgressBar) findViewById(R.id.progressBarProcess);

        m_DatabaseHelper = getDatabaseHelper();
        // onPause closes the database and sets it to null; it is reopened here and again in
        // onResume.
        if(m_Database == null)
            m_Database = m_DatabaseHelper.getWritableDatabase();

        // Adds the selected stop to favourites from the hint's star button. Example: without
        // premium and with 2 rows already in MyPoints, the count check fails and showPremiumError
        // runs before anything is inserted.
        m_CallbackAddFavorite = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(m_SelectedMarker == null)
				{
					return;
				}
				
				if(!isPremium() && LorvaBexDatabaseHelper.getRowsCount(m_Database, "MyPoints") >= 2)
				{
					showPremiumError();
					return;
				}

				// A route-point marker is unwrapped to its Point, so both kinds of marker insert
				// the same stop record.
				Object source = m_MapMarkers.get(m_SelectedMarker.getId());
				LorvaBexStoppoint point = (source instanceof LorvaBexRoutePoint)
					? ((LorvaBexRoutePoint)source).Point : (LorvaBexStoppoint)source;
				if(point == null)
				{
					return;
				}

				final LorvaBexMyPoint myPoint = LorvaBexMyPoint.insert(m_Database, point.Name, point.Id);
				
		    	AlertDialog.Builder builder = new AlertDialog.Builder(LorvaBexMapActivity.this);
		    	builder.setMessage(getResources().getString(R.string.toast_point_x_added_to_favorites, point.Name))
		    		.setTitle(R.string.title_activity_my_points);
		    	builder.setPositiveButton(R.string.text_close, null);
		    	// Edit opens MyPointEditActivity on the row that was just inserted, passing its
		    	// Id.
		    	builder.setNeutralButton(R.string.text_edit, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent(LorvaBexMapActivity.this, MyPointEditActivity.class);
						intent.putExtra("MyPointId", myPoint.Id);
						startActivityWithAnimation(intent);
					}
				});
				builder.create().show();
			}
		};

		setupActionBar();
        setUpMapIfNeeded();

        processIndicator.bringToFront();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.map, menu);
		
		boolean allowHome = getIntent().getBooleanExtra(EXTRA_ALLOW_HOME, true);
		MenuItem mnuHome = menu.findItem(R.id.action_home);
		mnuHome.setVisible(allowHome);
		mnuHome.setEnabled(allowHome);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int id = item.getItemId();
		// The Up arrow and the back key both close the screen through finishWithAnimation.
		if(id == android.R.id.home)
		{
			finishWithAnimation();
		}
		else if(id == R.id.action_home)
		{
			goHome();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}
		
		return result;
    }
    
    @Override
    public void onBackPressed()
    {
    	finishWithAnimation();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(m_Database == null)
            m_Database = m_DatabaseHelper.getWritableDatabase();
    }

    @Override
    protected void onPause()
    {
        // Each pause stops location updates and closes the database; onResume reopens only the
        // database.
        m_LocationHelper.stopLocationUpdates(this);

        m_Database.close();
        m_Database = null;

        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
	    super.onRestoreInstanceState(savedInstanceState);
	    // When nothing was saved, -1 is used.
	    m_SelectedPointId = savedInstanceState.getLong(EXTRA_POINT_ID, -1);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		// A selection is saved only when its marker source is a LorvaBexStoppoint.
		if(m_SelectedMarker != null && m_MapMarkers.get(m_SelectedMarker.getId()) instanceof LorvaBexStoppoint) {
			outState.putLong(EXTRA_POINT_ID,
				((LorvaBexStoppoint)m_MapMarkers.get(m_SelectedMarker.getId())).Id);
		}
	}
	
    private void setUpMapIfNeeded() 
    {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
    		// Must agree with the layout chosen in onCreate: with value 1 the map is a view in the
    		// layout, otherwise it is a fragment found through the support fragment manager and
    		// cast to LorvaBexMapView.
    		int mapkitType = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_MAPKIT", 0);
    		switch (mapkitType) {
    		case 1: {
    			mMap = (LorvaBexMapView)findViewById(R.id.map);
    		}	break;
    		default:
    			mMap = (LorvaBexMapView) getSupportFragmentManager().findFragmentById(R.id.map);
    		}
            if (mMap != null) {
                setUpMap();
                // The camera starts at the configured city location at zoom 14;
                // setMyLocationMarker later moves it to zoom 15 on the first fix.
                mMap.goToPoint(LorvaBexSettingsHelper.getInstance(this).getCityLocation(), 14.0f);
            }
        }
    }

    protected void setUpMap()
    {
        try	{
	        // If the map did not load, the user sees an error alert and the activity closes.
	        mMap.setDelegate(this);
	    } catch(LorvaBexMapView.MapNotLoadedException e) {
	    	showErrorAlert(getString(R.string.alert_can_not_load_map_please_try_another));
	    	finishWithAnimation();
	    }
    }
	
	/**
	 * Registers the marker under its id and in the station list. If the stop id equals
	 * m_SelectedPointId the marker gets the selected icon, which restores the highlight after
	 * recreation.
	 */
	protected LorvaBexMapMarker _markerForPoint(LorvaBexStoppoint point)
	{
		LorvaBexMapMarker marker = mMap.markerForLocation(new LatLng(point.Lat,point.Lon), R.drawable.ic_map_stoppoint);
		m_MapMarkers.put(marker.getId(), point);
		m_StationMarkers.add(marker);
		if(point.Id == m_SelectedPointId)
		{
			marker.setIcon(R.drawable.ic_map_stoppoint_selected);
			m_SelectedMarker = marker;
		}
		return marker;
	}
	
	/**
	 * Works like the stop overload, but matches on PointId and stores the route point itself, so
	 * the hint can pass its RouteId to the stop screen.
	 */
	protected LorvaBexMapMarker _markerForPoint(LorvaBexRoutePoint point)
	{
		LorvaBexMapMarker marker = mMap.markerForLocation(new LatLng(point.Point.Lat,point.Point.Lon), R.drawable.ic_map_stoppoint);
		m_MapMarkers.put(marker.getId(), point);
		m_StationMarkers.add(marker);
		if(point.PointId == m_SelectedPointId)
		{
			marker.setIcon(R.drawable.ic_map_stoppoint_selected);
			m_SelectedMarker = marker;
		}
		return marker;
	}
	
	/**
	 * Removes only markers made by _markerForPoint; the own-location marker stays on the map.
	 */
	protected void _clearStations()
	{
		for(LorvaBexMapMarker marker : m_StationMarkers)
		{
			m_MapMarkers.remove(marker.getId());
			mMap.removeMarker(marker);
		}
		m_StationMarkers.clear();
	}
    
    //
    // GOOGLE LOCATION SERVICES PARTS
    //

    @Override
	public void onConnected(Bundle connectionHint)
	{
		super.onConnected(connectionHint);
		// Updates start once the location client connects, using the request built by
		// buildLocationRequest.
		LocationRequest locationRequest = buildLocationRequest();
	    m_LocationHelper.startLocationUpdates(locationRequest, this);
	}

	@Override
	public void onLocationChanged(Location location)
	{
    	setMyLocationMarker(location);
	}

	private void setMyLocationMarker(Location myLocation)
	{
		// A null location only shows a toast; the marker stays where it was.
		if(myLocation == null)
		{
			Toast.makeText(this, R.string.toast_can_not_get_location, Toast.LENGTH_SHORT).show();
		}
		else
		{
			LatLng location = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());
			// The first fix creates the marker centred on the point (anchor 0.5, 0.5), moves the
			// camera to zoom 15 and reports firstTime true; later fixes only move the marker and
			// report false.
			if(m_MyLocationMarker == null)
			{
		    	m_MyLocationMarker = mMap.markerForLocation(
		    		new LatLng(myLocation.getLatitude(),
		    				myLocation.getLongitude()),
		    		R.drawable.ic_map_mylocation)
		    			.setGroundAnchor(0.5f, 0.5f);
		    	mMap.goToPoint(location, 15f);
				
		    	myLocationUpdated(location, true);
			}
			else
			{
				m_MyLocationMarker.setLocation(location);
		    	myLocationUpdated(location, false);
			}
		}
	}

    protected LocationRequest buildLocationRequest()
	{
		// Asks for high accuracy every 5000 ms, delivered only after a move of at least 10 metres.
		return new LocationRequest()
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setSmallestDisplacement(10f)
			.setInterval(5000 /*milliseconds*/);
	}
	
	/**
	 * Event to notify of my location change
	 * @param location my new location
	 * @param firstTime true if it's first event after activity start
	 */
	protected void myLocationUpdated(LatLng location, boolean firstTime) {
	}

	/**
	 * Tapping the already selected marker does nothing. Otherwise the hint is hidden and the old
	 * stop marker returns to the plain icon. If the new marker belongs to a stop or route point,
	 * it is highlighted and the hint is filled and shown. A null marker, or one for something
	 * else, leaves no highlight.
	 */
	@Override
	public boolean onMarkerClick(LorvaBexMapMarker marker)
	{
		if(m_SelectedMarker == marker)
			return true;

		// The hint is removed first, so a tap that selects no stop leaves it hidden.
		if(m_StationHint != null && m_StationHint.getParent() != null)
			rootView.removeView(m_StationHint);
		
		if(m_SelectedMarker != null)
		{
			// Only stop and route-point markers get their icon reset; other markers keep theirs.
			m_SelectedPointId = -1;
			if((m_MapMarkers.get(m_SelectedMarker.getId()) instanceof LorvaBexStoppoint)
				|| (m_MapMarkers.get(m_SelectedMarker.getId()) instanceof LorvaBexRoutePoint))
				m_SelectedMarker.setIcon(R.drawable.ic_map_stoppoint);
		}
		
		if(marker != null
			&& ((m_MapMarkers.get(marker.getId()) instanceof LorvaBexStoppoint)
				|| (m_MapMarkers.get(marker.getId()) instanceof LorvaBexRoutePoint)))
		{
			Object source = m_MapMarkers.get(marker.getId());
			LorvaBexStoppoint point = (source instanceof LorvaBexRoutePoint)
				? ((LorvaBexRoutePoint)source).Point : (LorvaBexStoppoint)source;
			// Called before point.Routes is read below to build the route buttons.
			LorvaBexDatabaseHelper.getRoutesForStoppoint(m_Database, point);
			
			m_SelectedPointId = point.Id;
			marker.setIcon(R.drawable.ic_map_stoppoint_selected);
			
			// Listeners are attached once, on first inflation; the header finds the current stop
			// through its tag, which is reset on every selection.
			if(m_StationHint == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				m_StationHint = inflater.inflate(R.layout.map_station_hint, null);

				View header = m_StationHint.findViewById(R.id.relativeLayoutHeader);
				header.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(LorvaBexMapActivity.this, StationItemActivity.class);
						// For a route point the stop screen also receives that route's id, as a
						// one-element array.
						Object tag = v.getTag();
						if(tag instanceof LorvaBexStoppoint)	{
							intent.putExtra("PointId", ((LorvaBexStoppoint)tag).Id);
						} else if(tag instanceof LorvaBexRoutePoint) {
							intent.putExtra("PointId", (long)((LorvaBexRoutePoint)tag).PointId);
							intent.putExtra("ru.lorvabex.citybus.EXTRA_ROUTES_LIST", new long[]{((LorvaBexRoutePoint)tag).RouteId});
						}
						
						startActivityWithAnimation(intent);
					}
				});
				
				ImageView btnFavorites = (ImageView) m_StationHint.findViewById(R.id.imageViewStationItemFavorites);
				btnFavorites.setOnClickListener(m_CallbackAddFavorite);
			}
			
			TextView txtTitle = (TextView) m_StationHint.findViewById(R.id.textViewTitle);
			TextView txtSubtitle = (TextView) m_StationHint.findViewById(R.id.textViewSubtitle);
			TextView txtDirection = (TextView) m_StationHint.findViewById(R.id.textViewDirection);
			View layHeader = m_StationHint.findViewById(R.id.relativeLayoutHeader);
			FlowLayout routesLayout = (FlowLayout) m_StationHint.findViewById(R.id.flowLayoutGroupRoutesList);

			txtTitle.setText(point.Name);
			txtSubtitle.setText(point.getGroup(m_Database).Hint);
			txtDirection.setText(point.Desc);
			layHeader.setTag(source);

			// Old route buttons are cleared, then one button scaled to 0.75 is added for each
			// route of the stop.
			routesLayout.removeAllViews();
			LorvaBexRoute[] routes = point.Routes.toArray(new LorvaBexRoute[0]);
			for(int i=0; i<routes.length; ++i)
	        {
				LorvaBexRouteButton routeNum = new LorvaBexRouteButton(this);
				routeNum.setSizeScale(0.75f);
				routeNum.setRoute(routes[i]);
				routeNum.setClickable(true);
				routeNum.setOnClickListener(actionOpenRoute);
				
				ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				routesLayout.addView(routeNum, lp);
	        }
			
			// The hint is attached at full width only when it is not already in a parent.
			if(m_StationHint.getParent() == null)
			{
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				rootView.addView(m_StationHint, params);
			}
		}
		
		// Assigned even when the marker is null or not a stop, so the next click compares against
		// it.
		m_SelectedMarker = marker;
		return true;
	}
	
	@Override
	public void onMapClick(LatLng latLng)
	{
		// A tap on empty map acts like selecting nothing: it clears the highlight and hides the
		// hint.
		onMarkerClick(null);
	}

	@Override
	public void onChangeCameraPosition(LatLng latLng)
	{
	}
	
	@Override
	public void reverseGeocodeComplete(Address address, int tag)
	{
	}
	
	@Override
	public void onForwardGeocodeComplete(List<Address> foundAddresses)
	{
	}
}
