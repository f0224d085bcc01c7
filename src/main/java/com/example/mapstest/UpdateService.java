package com.example.mapstest;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

			public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000 * 30;	
			public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
			protected static final String TAG = "location-updates-sample";
			protected GoogleApiClient mGoogleApiClient;
			protected LocationRequest mLocationRequest;
			protected Location location;
			Context context;
			private static final String TAG_SUCCESS = "success";
			private static final String TAG_MESSAGE = "message";
			
			public int def_login = 0;
			
			protected final static String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
			protected final static String LOCATION_KEY = "location-key";
			protected final static String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
			
			protected Boolean mRequestingLocationUpdates;

			protected String mLastUpdateTime;
			
			double lat;
			double lng;
			String update;
			public int def_update;
			public String def_username = "";
			public int def_realtime;
			public int def_startup;
			public int def_wifi;
			public boolean currentLocation = false;
			
			JSONParser jsonParser = new JSONParser();
			
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd'.'MM'.'yyyy");
			DBAdapter myDb;
			String provider;
			
			String last_update = "12:00:00 01.01.2001";
			
			/** One registration for the app's process, however often the service starts */
			private static MyLifecycleHandler lifecycleHandler;
			
			public IBinder onBind(Intent intent)
			{
				return null;
			}

			
			@Override
			public int onStartCommand(Intent intent, int flags, int startId) {
				
				
				if (lifecycleHandler == null) {
					lifecycleHandler = new MyLifecycleHandler();
					getApplication().registerActivityLifecycleCallbacks(lifecycleHandler);
				}
				context = this;
				
				// a start while the service runs keeps its database and client, and asks for the location again
				if (myDb == null) openDB();
				getDefault();
				
				// Kick off the process of building a GoogleApiClient and requesting
				// the LocationServices API.
				if (mGoogleApiClient == null) buildGoogleApiClient();
				else if (mGoogleApiClient.isConnected()) startLocationUpdates();

				return super.onStartCommand(intent, flags, startId);
		    }
			
			public void onLocationChanged(Location location) {
				currentLocation = true;
				getDefault();
				updateLocation(location);
				
			}

			public void updateLocation(Location location)
			{
				
				lat = location.getLatitude();
				lng = location.getLongitude();
				
				boolean network = Utility.isNetworkAvailable(context);
				if (Utility.intToBool(def_wifi)) network = Utility.isWifiConnected(context);

				// if there is no need to run in background, stop the service
				if (isOpen() || Utility.intToBool(def_startup))
				{
					
						// Real-time tracking
						if (def_realtime == 1 && def_username.length()>0)
						{
							if (network && currentLocation == true && location != null)
							{
								new uploadLocation().execute(); 
							}
						}
						else if (def_update == 0 || def_username.length() < 1)
						{
							stopLocationUpdates();
							stopSelf();
							Intent updateService = new Intent(this, UpdateService.class);
							stopService(updateService);
							
						}
						else
						{
							
							if (network && refreshNeeded() == true) new uploadLocation().execute(); 
						}

				}
				else
				{
					stopLocationUpdates();
					stopSelf();
					Intent updateService = new Intent(this, UpdateService.class);
					stopService(updateService);
				}

					
			}

			

			/**
			 * Sets up the location request with the update intervals and
			 * high accuracy priority.
			 */
			protected void createLocationRequest() {
			    mLocationRequest = new LocationRequest();

			    // Sets the desired interval for active location updates. This interval is
			    // inexact. You may not receive updates at all if no location sources are available, or
			    // you may receive them slower than requested. You may also receive updates faster than
			    // requested if other applications are requesting location at a faster interval.
			    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);

			    // Sets the fastest rate for active location updates. This interval is exact, and your
			    // application will never receive updates faster than this value.
			    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);

			    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			}
			
			/**
			 * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
			 * LocationServices API.
			 */
			protected synchronized void buildGoogleApiClient() {
				
			    Log.i(TAG, "Building GoogleApiClient");
			    mGoogleApiClient = new GoogleApiClient.Builder(this)
			            .addConnectionCallbacks(this)
			            .addOnConnectionFailedListener(this)
			            .addApi(LocationServices.API)
			            .build();
			    createLocationRequest();
			    mGoogleApiClient.connect();
			}
			
			
			@Override
			public void onConnectionSuspended(int cause) {
			    // The connection to Google Play services was lost for some reason. We call connect() to
			    // attempt to re-establish the connection.
			    Log.i(TAG, "Connection suspended");
			    mGoogleApiClient.connect();
			}
			
			
			@Override
			public void onConnected(Bundle connectionHint) {
			    Log.i(TAG, "Connected to GoogleApiClient");

			    startLocationUpdates();
			}
			
			
			public void onConnectionFailed(ConnectionResult result) {
			    // Refer to the javadoc for ConnectionResult to see what error codes might be returned in
			    // onConnectionFailed.
			    Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

			}
			
			
			/**
			 * Requests location updates from the FusedLocationApi.
			 */
			protected void startLocationUpdates() {
				
				LocationServices.FusedLocationApi.requestLocationUpdates(
				        mGoogleApiClient, mLocationRequest, this);
				currentLocation = false;

				Location mCurrentLocation  = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

				if (mCurrentLocation != null)
				{
					updateLocation(mCurrentLocation);
				}
			    		
			}
			
			/**
			 * Removes location updates from the FusedLocationApi.
			 */
			protected void stopLocationUpdates() {

			    // It is a good practice to remove location requests when they are no longer needed.
			    // Doing so helps battery performance and is especially
			    // recommended in applications that request frequent location updates.
				if (mGoogleApiClient != null)
				{
					if (mGoogleApiClient.isConnected())
					{
					    LocationServices.FusedLocationApi.removeLocationUpdates(
					            mGoogleApiClient, this);
					}
				}
				
			}
			
			@Override
			public void onDestroy() {
				stopLocationUpdates();
				mGoogleApiClient.disconnect();
				myDb.close();

				super.onDestroy();
			}
			
			class uploadLocation extends AsyncTask<String, String, String> {

		        @Override
		        protected String doInBackground(String... args) {

		            String username = def_username;
		            String tmp_lat = String.valueOf(lat);
		            String tmp_lng = String.valueOf(lng);
		            update = df.format(Calendar.getInstance().getTime());
		            String message;

		            
		            try {
		                List<NameValuePair> params = new ArrayList<NameValuePair>();
		                params.add(new BasicNameValuePair("username", username));
		                params.add(new BasicNameValuePair("latitude", tmp_lat));
		                params.add(new BasicNameValuePair("longitude", tmp_lng));
		                params.add(new BasicNameValuePair("last_update", update));

		                JSONObject json = jsonParser.makeHttpRequest(Utility.UPDATE_LOCATION_URL, "POST", params);

		                int success = json.getInt(TAG_SUCCESS);
		                if (success == 1) {
		                	
		                	last_update = df.format(Calendar.getInstance().getTime());
		                	message = json.getString(TAG_MESSAGE);

		                } else {

		                	message = json.getString(TAG_MESSAGE);
				            

		                }
		            } catch (JSONException e) {
		                e.printStackTrace();
		                message = null;
		            }
		            return message;
		        }
			}
			
			
			public boolean refreshNeeded()
		    {
		    	String now = df.format(Calendar.getInstance().getTime());

		    	return (Utility.needToUpdate(now,last_update, def_update));
		    }
			
			private void getDefault() {
			    Cursor c = myDb.getRow(1);
			    if (c.moveToFirst()) {
			        do {
			        	def_update = c.getInt(DBAdapter.COL_UPDATE);
			        	def_realtime = c.getInt(DBAdapter.COL_REALTIME);
			        	def_startup = c.getInt(DBAdapter.COL_STARTUP);
			        	def_wifi = c.getInt(DBAdapter.COL_WIFI);
			        } while (c.moveToNext());
			    }	
			    c.close();
			    retriveLoginData();
			}
			
			
			public void retriveLoginData()
			{
		   	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);   	 
		   	 String tmp = prefs.getString("username", "anon");
		   	 if (!tmp.equals("anon")) def_username = tmp;
			}
			
			
			
			private void openDB() {
			    myDb = new DBAdapter(this);
			    myDb.open();
			}
			
			public boolean isOpen() {
				return MyLifecycleHandler.isAppRunning();
			}
}
