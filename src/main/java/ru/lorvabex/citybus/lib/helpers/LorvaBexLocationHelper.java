/*
 * Gives location, geocoding and geofence services. It uses Google Play services' fused location
 * and geofencing APIs when they are present and falls back to the platform LocationManager when
 * they are not. The constructor builds a GoogleApiClient only if Play services report success, and
 * registers this object for its connection events. Those events set m_ApiClientInitialized, which
 * every fused-API call checks, and pass the change on to an optional outer ConnectionCallbacks.
 * Callers must call connect() and wait for onConnected before startLocationUpdates can return
 * true. Each geocoding request runs on its own new thread and reports back through
 * GeocoderResultsCallback, tagged with the caller's request id.
 */
package ru.lorvabex.citybus.lib.helpers;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;

//---------------------------------------------------------------------------------------------------------------------
public class LorvaBexLocationHelper implements ConnectionCallbacks, OnConnectionFailedListener {

	//-----------------------------------------------------------------------------------------------------------------
	public interface OperationResultsCallback {
		/**
		 * Reports the outcome of addGeofence: either the Play services status arrives, or, when no
		 * client is connected, success is reported right after the proximity alert is registered.
		 */
		void success();
		/**
		 * Receives the status message of a failed geofencing request, which may be null.
		 */
		void failed(String error);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public interface GeocoderResultsCallback {
		/**
		 * Called on the geocoding worker thread, not on the caller's thread. results is null when
		 * the Geocoder threw an IOException, and requestKey echoes the requestId passed in, so
		 * several pending requests can be told apart.
		 */
		void geocoderResultsReceived(int requestKey, List<Address> results);
	}

	//-----------------------------------------------------------------------------------------------------------------
	private static LorvaBexLocationHelper singleton;
	/**
	 * Creates one shared instance on first use, with no outer connection callback. The first
	 * caller's context is kept, and contexts passed on later calls are ignored.
	 */
	public static LorvaBexLocationHelper getInstance(Context context) {
		if (singleton == null)
			singleton = new LorvaBexLocationHelper(context);
		return singleton;
	}

	//-----------------------------------------------------------------------------------------------------------------
	private final Context m_Context;
	/**
	 * Platform location service, used by the getLastLocation fallback and for the proximity alert
	 * in addGeofence.
	 */
	private final LocationManager m_LocationManager;
	/**
	 * May be null, and getInstance always passes null.
	 */
	private final ConnectionCallbacks m_ConnectionCallback;
	/**
	 * Null when Play services were unavailable at construction. connect and disconnect then notify
	 * m_ConnectionCallback directly.
	 */
	private GoogleApiClient m_ApiClient;
	/**
	 * True only from onConnected until the next suspend or failure. The fused-location and
	 * geofencing calls all test it before using m_ApiClient.
	 */
	private boolean m_ApiClientInitialized;

	//-----------------------------------------------------------------------------------------------------------------
	public LorvaBexLocationHelper(Context context) {
		this(context, null);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public LorvaBexLocationHelper(Context context, ConnectionCallbacks connectionCallback) {
		m_Context = context;
		m_ConnectionCallback = connectionCallback;
		m_LocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// The client is only built here, not connected. Until connect() succeeds, the fused-API
		// methods fall back or do nothing.
		if (isGooglePlayServicesAvailable(context))
			m_ApiClient = new GoogleApiClient.Builder(context)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
	}

	//-----------------------------------------------------------------------------------------------------------------
	public static boolean isGooglePlayServicesAvailable(Context context) {
		int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		// Any code other than SUCCESS counts as unavailable, including one meaning an update is
		// needed.
		return result == ConnectionResult.SUCCESS;
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Later calls now fall back or return false. Unlike suspension, the outer callback is not
		// told of a failure.
		m_ApiClientInitialized = false;
		Log.d(getClass().getSimpleName(), "Google API failed");
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onConnected(Bundle bundle) {
		m_ApiClientInitialized = true;
		Log.d(getClass().getSimpleName(), "Google API connected");
		// The outer callback gets a null bundle, not the one this method received.
		if(m_ConnectionCallback != null)
			m_ConnectionCallback.onConnected(null);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onConnectionSuspended(int i) {
		m_ApiClientInitialized = false;
		Log.d(getClass().getSimpleName(), "Google API suspended");
		// The real cause code i is replaced with CAUSE_SERVICE_DISCONNECTED before it is passed
		// on.
		if(m_ConnectionCallback != null)
			m_ConnectionCallback.onConnectionSuspended(ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public void connect() {
		// With no Play services client, the outer callback hears of a connection at once, so
		// callers go on to the fallback paths. With a client, onConnected arrives later.
		if (m_ApiClient != null)
			m_ApiClient.connect();
		else if(m_ConnectionCallback != null)
			m_ConnectionCallback.onConnected(null);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public void disconnect() {
		// Mirrors connect: with no client, the outer callback is told of a suspension directly.
		if(m_ApiClient != null)
			m_ApiClient.disconnect();
		else if(m_ConnectionCallback != null)
			m_ConnectionCallback.onConnectionSuspended(ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public boolean startLocationUpdates(LocationRequest locationRequest, LocationListener locationListener) {
		// Either coarse or fine permission is enough. The method returns false when there is no
		// connected client or neither permission is granted.
		if (m_ApiClientInitialized &&
			((ContextCompat.checkSelfPermission(m_Context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
			PackageManager.PERMISSION_GRANTED) || ContextCompat.checkSelfPermission(m_Context,
			Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			try {
				// Updates go to locationListener until stopLocationUpdates is called with the same
				// listener.
				LocationServices.FusedLocationApi.requestLocationUpdates(m_ApiClient, locationRequest, locationListener);
				return true;
			} catch (Exception e) {
				// Any exception from the request is printed and reported as false.
				e.printStackTrace();
			}
		}
		return false;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public void stopLocationUpdates(LocationListener locationListener) {
		// Also checks isConnected, so nothing is sent to a client that has been disconnected.
		if (m_ApiClientInitialized && (m_ApiClient != null) && m_ApiClient.isConnected())
			LocationServices.FusedLocationApi.removeLocationUpdates(m_ApiClient, locationListener);
	}

	//-----------------------------------------------------------------------------------------------------------------
	public Location getLastLocation() {
		// Tries three sources in order and stops at the first non-null one: the fused last
		// location, then the GPS provider, then the network provider. It returns null if none has
		// a fix or the permissions are missing.
		Location result = null;
		if (m_ApiClientInitialized &&
			((ContextCompat.checkSelfPermission(m_Context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
			PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(m_Context,
			Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)))
			result = LocationServices.FusedLocationApi.getLastLocation(m_ApiClient);
		if (result == null) {
			// The GPS fallback needs fine permission. The network fallback below checks coarse
			// permission on its own.
			if (ContextCompat.checkSelfPermission(m_Context, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED)
				result = m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// Reached when GPS gave null or fine permission was missing.
			if ((result == null) && (ContextCompat.checkSelfPermission(m_Context,
				Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
				result = m_LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return result;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public boolean getAddressFromLocation(final double lat, final double lon, final int maxResults, final int requestId,
		final GeocoderResultsCallback callback) {
		// Returns false, starting no work, if no Geocoder backend exists or there is no callback
		// to receive results. A true result only means the lookup thread was started.
		if (!Geocoder.isPresent() || (callback == null))
			return false;
		// A new thread is started per call because Geocoder lookups block on I/O.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(m_Context);
				try {
					// The list may be empty when nothing matches, and maxResults caps its size.
					List<Address> addresses = geocoder.getFromLocation(lat, lon, maxResults);
					callback.geocoderResultsReceived(requestId, addresses);
				} catch (IOException e) {
					e.printStackTrace();
					// On IOException the callback still fires, with null, so the caller gets an
					// answer either way.
					callback.geocoderResultsReceived(requestId, null);
				}
			}
		}).start();
		return true;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public boolean getAddressFromName(final String name, final int maxResults, final int requestId,
		final GeocoderResultsCallback callback) {
		// Same contract as getAddressFromLocation, but it looks up a place name instead of
		// coordinates.
		if (!Geocoder.isPresent() || (callback == null))
			return false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(m_Context);
				try {
					List<Address> addresses = geocoder.getFromLocationName(name, maxResults);
					callback.geocoderResultsReceived(requestId, addresses);
				} catch (IOException e) {
					e.printStackTrace();
					callback.geocoderResultsReceived(requestId, null);
				}
			}
		}).start();
		return true;
	}

	//-----------------------------------------------------------------------------------------------------------------
	public void addGeofence(String requestId, double latitude, double longitude, float radius, int enterExit,
		long duration, PendingIntent pendingIntent, final OperationResultsCallback callback) {
		if (m_ApiClientInitialized) {
			// The sign of enterExit picks the transition: negative means EXIT, positive means
			// ENTER, and zero keeps both.
			int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER |
				Geofence.GEOFENCE_TRANSITION_EXIT;
			// Only the sign of enterExit counts, so -5 and -1 both give EXIT alone, and 3 gives
			// ENTER alone.
			if (enterExit < 0)
				transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
			else if (enterExit > 0)
				transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
			// duration is the expiration time in milliseconds, and the same value is used for the
			// proximity alert below.
			Geofence geofence = new Geofence.Builder().
				setRequestId(requestId).
				setCircularRegion(latitude, longitude, radius).
				setExpirationDuration(duration).
				setTransitionTypes(transitionType).
				build();
			GeofencingRequest geofencingRequest = new GeofencingRequest.Builder().
				addGeofence(geofence).
				build();
			// The result arrives asynchronously. callback is used without a null check here and
			// below, so it must not be null.
			LocationServices.GeofencingApi.
				addGeofences(m_ApiClient, geofencingRequest, pendingIntent).
				setResultCallback(new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {
						if (status.isSuccess())
							callback.success();
						else
							callback.failed(status.getStatusMessage());
					}
				});
		}
		// Runs on every call, whether or not the geofence above was requested. It registers the
		// same circle, duration and pending intent as a LocationManager proximity alert. The
		// callback hears from it only when no geofence was requested, which answers otherwise.
		m_LocationManager.addProximityAlert(latitude, longitude, radius, duration, pendingIntent);
		if (!m_ApiClientInitialized)
			callback.success();
	}
}
