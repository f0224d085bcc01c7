/*
 * Shows the user's position on a map with a red radius circle and markers for friends read from a
 * local database, and keeps that friends table in step with a server. onCreate reads the settings
 * row, wires the controls and map listeners, and starts a 100 ms timer whose ticks decide when a
 * FriendsRetrival_accepted task posts the username and rewrites the friends table. Location comes
 * from a Google API client connected in onStart, and each fix recenters the circle and calls
 * refreshMap, which removes every marker and has retriveFriends rebuild the markers, spinner list
 * and locate controls from the table. markerArray and friendsArray are filled in the same order,
 * so a spinner position indexes the matching marker. The database opened in onCreate is closed in
 * onDestroy, or by the sync task itself if it is still running at that point.
 */
package com.example.mapstest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mapstest.mapmec.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends Activity  implements
        ConnectionCallbacks, OnConnectionFailedListener, LocationListener  {
	protected static final String LOCATION_KEY = "location-key";
	protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
	
	protected static final String TAG = "location-updates-sample";
		
	protected GoogleApiClient mGoogleApiClient;

	protected Location location;
	
	/**
	 * Counts camera moves made by locateMe; when it reads 2 (the third move) the zoom is forced
	 * back to 13 whatever the user had chosen.
	 */
	int tmp_counter = 0;
	
	/**
	 * Formats times as 8 characters of time, a space and 10 of date, 19 in all; refreshNeeded
	 * treats a shorter last_update as invalid because of that length.
	 */
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd'.'MM'.'yyyy");
	
	/**
	 * Starts at 300 so the very first timer tick already reaches the threshold and checks for a
	 * refresh at once, instead of waiting 30 seconds.
	 */
	public int counter = 300;
	
	protected LocationRequest mLocationRequest;
	/**
	 * Set to true only by startLocationUpdates; onResume reads it to decide whether to request
	 * updates again.
	 */
	protected Boolean mRequestingLocationUpdates;
	protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
	protected String mLastUpdateTime;
	
	public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
	/**
	 * Half of 60000, so fixes may arrive as often as every 30000 ms.
	 */
	public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
	
	public GoogleMap googleMap;
	/**
	 * The circle currently drawn on the map; it is removed before each redraw so only one circle
	 * is shown.
	 */
	public static Circle mapCircle;
	/**
	 * Options reused for every redraw: its center follows the latest location and its radius the
	 * seek bar.
	 */
	public static CircleOptions circle;
	
	/**
	 * These three remember the friend selected in the spinner before refreshMap removes the
	 * markers, so checkLocate can select the same friend again after the rebuild.
	 */
	public static String oldFriend_display;
	public static String oldFriend_email;
	public static String oldFriend_number;
	public static int selectFriend = 0;
	
	public TextView last_location;
	public CheckedTextView keepAlive_checkText;
	public CheckedTextView locate_checkText;
	public CheckedTextView me_checkText;

	/**
	 * Static, so the lists and flags below outlive this activity instance; onCreate resets the
	 * flags for that reason.
	 */
	static ArrayList<String> friendsArray = new ArrayList<String>();
	/**
	 * Set by refreshNeeded or by refresh(View) and consumed by the timer, which clears it only
	 * once the network is available and a sync starts.
	 */
	public static boolean needToRefresh = false;
	/**
	 * True until the first sync, which is the only one that shows the progress dialog.
	 */
	public static boolean firstTime = true;
	public static boolean newLocation = false;
	/**
	 * While true, checkLocateMe moves the camera to the user even without the "me" box being
	 * checked.
	 */
	public static boolean firstLocation = true;

	public TextView contact_number;
	public TextView contact_name;
	public TextView contact_address;
	public Location contact_location;
	Button initiate_call;
	Button initiate_sms;
	Button initiate_address;
	
	public CheckBox seekBar_checkbox;
	public TextView seekBar_discription;
	
	Button locate_button;
	
	public Spinner locate_spinner;
	
	/**
	 * Markers currently on the map, in the same order as the spinner entries in friendsArray.
	 */
	static ArrayList<Marker> markerArray = new ArrayList<Marker>();
	
	private Timer refreshTimer;
	/** The sync that writes the friends table: if it still runs when the screen is destroyed, it closes the database */
	private AsyncTask<String, String, String> syncTask;
	/**
	 * Set in onDestroy so a still-running sync knows to close the database when it ends.
	 */
	private boolean destroyed;
	
    public SeekBar seekBar_bar;
    public EditText seekBar_text;

	Context context;
	
	/**
	 * Row id of the settings row; the sync writes its last update time back to this row.
	 */
	public int newID;
	public int def_orientation;
	public int def_realtime;
	public int def_theme;
	public int def_alive;
    public int def_refresh;
    public int def_update;
    public int def_filter;
    public int def_filter_day;
    public int def_filter_hour;
    public int def_filter_minute;
    public int def_dropdown;
    /**
     * Time of the last successful sync in the df format; compared with the current time by
     * refreshNeeded.
     */
    public String last_update;
	public String time_now;
	/**
	 * 1 when the custom radius controls are enabled, 0 when checkSeekbar disables them.
	 */
	public int seekBar_check = 0;
	public String target_display_name = "";
	public String target_number = "";
	
	JSONParser jsonParser = new JSONParser();
	private ProgressDialog pDialog;
	
	private JSONArray profile_data = null;
	
	/* user data JSON tags */
	private static final String TAG_USERNAME = "username";
	private static final String TAG_DISPLAY_NAME = "display_name";
	private static final String TAG_LAT = "latitude";
	private static final String TAG_LNG = "longitude";
	private static final String TAG_NUMBER = "number";
	private static final String TAG_HIDE_ME = "hide_me";
	private static final String TAG_UPDATE = "last_update";
	
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_PROFILE = "profile";
	
	/**
	 * Distance limit in metres for showing friends; 0 means no distance limit in retriveFriends.
	 */
	public int def_radius;
	public int radius;
	
	public int def_max_radius;
	
	DBAdapter myDb;
	
    public ScrollView mainScrollView;
    public ImageView transparentImageView;
    
    /**
     * False until the camera has been moved once by locateMe or locateFriend; after that both keep
     * the user's current zoom.
     */
    public boolean initCamera = false;
    
    /**
     * Kept so the "dummy/old location" message can be cancelled as soon as a real fix arrives.
     */
    public Toast toast;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The settings must be loaded before anything else, because theme, orientation, screen-on
        // flag and radius all depend on them.
        openDB();
        getDefault();
        
        // setTheme has to run before setContentView inflates the views, or the theme would not
        // apply to them.
        if (def_theme == 1)	{setTheme(android.R.style.Theme_Holo_Light);}
        // All three branches use the same layout; only the forced orientation differs (1 portrait,
        // 2 landscape, anything else follows the device).
        if (def_orientation == 1){
    		setContentView(R.layout.activity_map);	
    		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
        else if (def_orientation == 2) {
        	setContentView(R.layout.activity_map);
        	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	}
        else {
        	setContentView(R.layout.activity_map);	
        }
        if (def_alive == 1) {getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}

        buildGoogleApiClient();
        
        // Without Google Play services the map cannot work, so the activity returns to MainMenu
        // and finishes; all view and map setup sits in the else branch and is skipped.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			Utility.toast("Google services ERROR", getApplicationContext());
			Intent main = new Intent(MapActivity.this, MainMenu.class);
			startActivity(main);
			finish();
		} else {
        
			// Stored for the timer callback and the sync task, which need a Context outside this
			// method.
			context = this;
			
	        // get the on-screen information from the default save
			radius = def_radius;
			
			// These flags are static and may still hold values from an earlier instance, so they
			// are reset for the new screen.
			newLocation = false;
			firstTime = true;
			firstLocation = true;
			initCamera = false;
            tmp_counter = 0;
	        
			locate_button = (Button) findViewById(R.id.button_locate);
			locate_spinner = (Spinner) findViewById(R.id.spinner_locate);
			
			locate_checkText = (CheckedTextView) findViewById(R.id.fixate);
			// The "locate friend" and "locate me" boxes exclude each other: checking one unchecks
			// the other, while unchecking leaves both off.
			locate_checkText.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  if (locate_checkText.isChecked())
				  {
					  locate_checkText.setChecked(false);
				  }
				  else
				  {
					  locate_checkText.setChecked(true);
					  me_checkText.setChecked(false);
				  }
			  }
			});
			
			me_checkText = (CheckedTextView) findViewById(R.id.fixate_me);
			me_checkText.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  if (me_checkText.isChecked())
				  {
					  me_checkText.setChecked(false);
				  }
				  else
				  {
					  me_checkText.setChecked(true);
					  locate_checkText.setChecked(false);
				  }
			  }
			});
		
			keepAlive_checkText = (CheckedTextView) findViewById(R.id.keep_alive);
			// Toggles the box by hand and then applies the new state to the window's
			// keep-screen-on flag.
			keepAlive_checkText.setOnClickListener(new OnClickListener() {
			  public void onClick(View v) {
				  if (keepAlive_checkText.isChecked())
				  {
					  keepAlive_checkText.setChecked(false);
				  }
				  else
				  {
					  keepAlive_checkText.setChecked(true);
				  }
				  checkAlive();
			  }
			});
			if (def_alive == 1){keepAlive_checkText.setChecked(true);}
	        
	        seekBar_bar = (SeekBar) findViewById(R.id.seekBar_bar);
	        seekBar_text = (EditText) findViewById(R.id.seekBar_text);
	        seekBar_checkbox = (CheckBox) findViewById(R.id.seekBar_checkbox);
	        seekBar_discription = (TextView) findViewById(R.id.seekBar_discription);
	        
	        // A maximum radius of 0 in the settings hides the whole custom radius group.
	        if (def_max_radius == 0) // disabeling custom radius if its 0
	        {
	        	seekBar_checkbox.setVisibility(View.GONE);
	        	seekBar_bar.setVisibility(View.GONE);
	        	seekBar_text.setVisibility(View.GONE);
	        	seekBar_discription.setVisibility(View.GONE);
	        }
	        else // seekBar for setting custom radius
	        {
		        seekBar_bar.setMax(def_max_radius);
		        seekBar_checkbox.setChecked(true);
	        }

	        initiate_call = (Button) findViewById(R.id.button_call);
	        initiate_sms = (Button) findViewById(R.id.button_sms);
	        initiate_address = (Button) findViewById(R.id.button_address);
	        contact_number = (TextView) findViewById(R.id.contact_number);
	        contact_name = (TextView) findViewById(R.id.contact_name);
	        contact_address = (TextView) findViewById(R.id.contact_address);
	        
	        initiate_call.setVisibility(View.GONE);
	        initiate_sms.setVisibility(View.GONE);
	        initiate_address.setVisibility(View.GONE);
	        contact_number.setVisibility(View.GONE);
	        contact_name.setVisibility(View.GONE);
	        contact_address.setVisibility(View.GONE);
			
			// Checking restores the default radius in the text field; unchecking writes 0, which
			// the text watcher turns into progress 0, and onProgressChanged then sets radius 0,
			// meaning friends at any distance are shown.
			seekBar_checkbox.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (seekBar_checkbox.isChecked()) {
						seekBar_check = 1;
						seekBar_text.setText("" + def_radius);
					} else {
						seekBar_check = 0;
						seekBar_text.setText("" + 0);
					}
					checkSeekbar();
				}
			});
			
			// Keeps the seek bar in step with typed text. Values above def_max_radius are clamped,
			// e.g. max 5000 and typed 7000 give text 5000 and progress 5000; the setText call
			// re-enters this watcher, which then takes the else branch. Empty or non-numeric text
			// makes parseInt throw, and the catch leaves the bar unchanged.
			seekBar_text.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable editable) {
					try {
						if ((Integer.parseInt(seekBar_text.getText().toString()))>def_max_radius)
							{	seekBar_text.setText("" + def_max_radius);	
								seekBar_bar.setProgress(def_max_radius);
							} else {
						seekBar_bar.setProgress(Integer.parseInt(editable.toString()));
							}
					} catch (Exception e) {}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
					// Nothing ...
				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Nothing ...
				}

			});

	        // The map fragment must already be in the layout set above; every later map call uses
	        // this instance.
	        googleMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();

	        googleMap.setMyLocationEnabled(true);
	        googleMap.getUiSettings().setZoomControlsEnabled(true);
	        googleMap.getUiSettings().setScrollGesturesEnabled(true);
	        googleMap.getUiSettings().setAllGesturesEnabled(true);
	        
	        // the last location can be read once the client has connected, in onConnected
	        location = mGoogleApiClient.isConnected() ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;
	    
	        // connect() is only called in onStart, which runs after onCreate, so the client is not
	        // yet connected here and the location is usually null. A placeholder at latitude 0,
	        // longitude 0 is used so the circle and distance code have a position until
	        // onConnected or onLocationChanged replaces it.
	        if (location == null)
	        {
				location = new Location("testdummy");
				location.setLatitude(0);
				location.setLongitude(0);
				toast = Toast.makeText(getApplicationContext(),"Currently using dummy location, wait a bit to get a new one", Toast.LENGTH_LONG);
				toast.show();
				initialCamera(location);
	        }
	        else
	        {
	        	toast = Toast.makeText(getApplicationContext(),"Currently using old location, please wait a bit to get a new one", Toast.LENGTH_LONG);
	        	toast.show();
				initialCamera(location);
	        }
	        
	        // Instantiating CircleOptions to draw a circle around the marker
 			circle = new CircleOptions();
 			// Specifying the center of the circle
 			circle.center(new LatLng(location.getLatitude(), location.getLongitude()));
 			// Radius of the circle
 			circle.radius(def_radius);
 			// Border color of the circle
 			circle.strokeColor(Color.RED);
 			// Border width of the circle
 			circle.strokeWidth(5);
 			
            // Both values are set before the seek bar listener below is attached, so they do not
            // trigger a redraw or a marker rebuild.
            seekBar_bar.setProgress(def_radius);
            seekBar_text.setText(""+def_radius);
	        
	 		
	        // Each change of the bar sets the radius, rebuilds the markers filtered by that radius
	        // and redraws the circle around the current location with the new size.
	        seekBar_bar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){

	            @Override
	            public void onProgressChanged(SeekBar seekBar_bar, int progress, boolean fromUser) {
	            	// writes the value to the textBox if user moved the seekBar
	            	if(fromUser)
	            	{
	                // Only user moves write the text; when the progress came from the text
	                // watcher, writing the text again would re-enter the watcher.
	                seekBar_text.setText(""+progress);
	            	}
	            	
	            	// Saves the new radius
		            radius = progress;
		            
		            // Removing the already drawn circle
		            if(mapCircle != null) {mapCircle.remove();}

		            // Rebuilds the markers with the new radius before the circle is redrawn.
		            refreshMap();

		            // Specifying the center of the circle
		 			circle.center(new LatLng(location.getLatitude(), location.getLongitude()));
		 			// Radius of the circle
		 			
		 			circle = updateCircle(progress,circle);
		 			
		 			// Adding the circle to the GoogleMap
		 			mapCircle = googleMap.addCircle(circle);	
		 			

	            }

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar_bar) {
	    
	            }

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar_bar) {
	              
	            }
	        });
	        
	        // First marker build from whatever the friends table already holds, before any sync.
	        refreshMap();
	        
	        refreshTimer = new Timer();
			// Ticks every 100 ms from time 0; work is posted to the UI thread because the
			// AsyncTask must be started there and the flags and views are read there. With counter
			// reset to 0 and raised by 1 per tick, refreshNeeded runs every 300 ticks, i.e. every
			// 30 seconds.
			refreshTimer.scheduleAtFixedRate(new TimerTask(){
				public void run(){
					runOnUiThread(new Runnable() {
						public void run() {
							
							counter++;
							if (counter >= 300)
							{
								counter = 0;
								refreshNeeded();
							}
							
							// While the network is down the flag stays set, so the sync is retried
							// on the next tick rather than waiting another 30 seconds.
							if (needToRefresh){
								if(Utility.isNetworkAvailable(context)){
								needToRefresh = false;
			   			        syncTask = new FriendsRetrival_accepted().execute();
			   			     							
							}}
						}});

			   }
			}, 0, 100);
			
			googleMap.getMyLocation();
			
			// Returning null from getInfoWindow keeps the default window frame and fills it with
			// the view built in getInfoContents.
			googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {

				@Override
				public View getInfoWindow(Marker arg0) {
					return null;
				}
				@SuppressLint({ "InflateParams", "DefaultLocale" })
				@Override
				public View getInfoContents(Marker marker) {

					View v = getLayoutInflater().inflate(
							R.layout.info_window_layout, null);
					LatLng latLng = marker.getPosition();

					String data[];
					// The snippet is "username;last update;number" as built in retriveFriends; the
					// limit -1 keeps trailing empty fields, so data[2] exists even when the number
					// is empty.
					data = marker.getSnippet().split(";", -1);
					
					String username = data[0];
					String last_update = data[1];
					String number = data[2];
					String display_name = marker.getTitle().toString();
					
					TextView tvName = (TextView) v.findViewById(R.id.user_name);
					tvName.setText(username);

					TextView tvUpdate = (TextView) v
							.findViewById(R.id.user_update_last);
					tvUpdate.setText(last_update);

					TextView tvDisplay = (TextView) v
							.findViewById(R.id.user_display_name);
					tvDisplay.setText(display_name);

					TextView tvNumber = (TextView) v
							.findViewById(R.id.user_number);
					tvNumber.setText(number);

					// calculate distance to marker from your spot
					TextView tvDistance = (TextView) v
							.findViewById(R.id.user_distance_calculated);

					// The scaled result is shown with a " m" label and compared with radius in
					// retriveFriends as metres; "%.0f" rounds, e.g. 1234.6 becomes "1235".
					double tmp_distance = Utility.haversine(
							location.getLatitude(), location.getLongitude(),
							latLng.latitude, latLng.longitude) * 1000;
					String tmp_distance_string = String.format("%.0f",
							tmp_distance);
					tvDistance.setText(tmp_distance_string + " m");

					return v;
				}
			});

			googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {

				@Override
				public boolean onMarkerClick(Marker marker) {	
					selectMarker(marker);
					// Returning false keeps the map's default marker behaviour of centering on it
					// and opening its info window, in addition to showing the contact panel.
					return false;
				}
			});
			// A tap on empty map hides the contact panel opened by selectMarker.
			googleMap.setOnMapClickListener(new OnMapClickListener() {
				
				@Override
				public void onMapClick(LatLng latLng) {
					if (initiate_call.getVisibility() == View.VISIBLE)
					{
				        initiate_call.setVisibility(View.GONE);
				        initiate_sms.setVisibility(View.GONE);
				        initiate_address.setVisibility(View.GONE);
				        contact_number.setVisibility(View.GONE);
				        contact_name.setVisibility(View.GONE);
				        contact_address.setVisibility(View.GONE);
					}		
				}
			});
			
			mainScrollView = (ScrollView) findViewById(R.id.map_scrollView);
	        transparentImageView = (ImageView) findViewById(R.id.transparent_image);
	        // The transparent image lies over the map inside the scroll view: on down and move the
	        // scroll view is told not to intercept, so drags pan the map; on up interception is
	        // allowed again so the page can scroll.
	        transparentImageView.setOnTouchListener(new View.OnTouchListener() {
	            @SuppressLint("ClickableViewAccessibility")
				@Override
	            public boolean onTouch(View v, MotionEvent event) {
	                int action = event.getAction();
	                switch (action) {
	                    case MotionEvent.ACTION_UP:
	                        // Allow ScrollView to intercept touch events.
	                        mainScrollView.requestDisallowInterceptTouchEvent(false);
	                        return true;
	                    case MotionEvent.ACTION_DOWN:
	                        // Disallow ScrollView to intercept touch events.
	                        mainScrollView.requestDisallowInterceptTouchEvent(true);
	                        return false;
	                    case MotionEvent.ACTION_MOVE:
	                    	mainScrollView.requestDisallowInterceptTouchEvent(true);
	                        return false;

	                    default: 
	                        return true; 
	                }
	            }
	        });
	    }
	}
	
	/**
	 * Mirrors the keep-alive box onto the window's keep-screen-on flag.
	 */
	public void checkAlive()
	{
		if (keepAlive_checkText.isChecked())
		{
			getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

    /**
     * The 100 ms delay lets the panel that selectMarker just made visible be laid out before
     * scrolling to the bottom.
     */
    public void scrollDown(){
    	mainScrollView.postDelayed(new Runnable() {
			  @Override
			  public void run() {
			    mainScrollView.fullScroll(View.FOCUS_DOWN);
			  }
			}, 100);
    }
    
    @Override
	protected void onDestroy(){
		// The timer is cancelled so its ticks stop touching this destroyed activity.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (refreshTimer != null) {refreshTimer.cancel();refreshTimer = null;}
		super.onDestroy();
		// If a sync is still running, the database stays open for it and onPostExecute closes it
		// once it sees destroyed set; otherwise it is closed here.
		destroyed = true;
		if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {closeDB();}
    }
    
    /**
     * Builds the location client and its request; connection happens later in onStart and is
     * reported to onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
    Log.i(TAG, "Building GoogleApiClient");
    mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(LocationServices.API)
        .build();
    createLocationRequest();
  }
    
  /**
   * Asks for high accuracy fixes every 60 s, accepting them as often as every 30 s.
   */
  protected void createLocationRequest() {
    mLocationRequest = new LocationRequest();
    mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
    mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
    mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    mGoogleApiClient.connect();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Updates are requested again only if they had been started before and the client is
    // connected.
    if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
      startLocationUpdates();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Updates are removed while paused; onResume asks for them again.
    if (mGoogleApiClient.isConnected()) {
      stopLocationUpdates();
    }
  }

  @Override
  public void onConnected(Bundle connectionHint) {
    Log.i(TAG, "Connected to GoogleApiClient");
    
    // Until onLocationChanged delivers a fix, the last known location replaces the placeholder set
    // in onCreate, the waiting message is cancelled and the circle and markers are redrawn around
    // it.
    Location last = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    // until a new location comes, the last known one replaces the dummy that onCreate shows
    if (!newLocation && last != null) {
      	location = last;
	      if (toast.getView() != null){
	    	  toast.cancel();
	      }
	      if (!newLocation){
				   newLocation = true;
				 Utility.toast_s("New location acquired", context);
			   }
      
      // Removing the already drawn circle
      if(mapCircle != null){mapCircle.remove();}

      // Specifying the center of the circle
		circle.center(new LatLng(location.getLatitude(), location.getLongitude()));
			// Adding the circle to the GoogleMap
		mapCircle = googleMap.addCircle(circle);
		
		refreshMap();
		
      }
    else
    {
    	// With no usable last location, or when a fix has already arrived, only the "locate me"
    	// camera handling runs.
    	checkLocateMe();
    }
    // Updates are requested on every connect, including reconnects after onConnectionSuspended.
    startLocationUpdates();
  }
  
	@Override
	public void onLocationChanged(Location location_new) {
      // Every distance, circle and camera calculation reads this field, so replacing it moves them
      // all to the new fix.
      location = location_new;
      mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
		checkLocateMe();
		
	   // Cancels the "dummy/old location" message shown in onCreate.
	   if (toast.getView() != null){
		   toast.cancel();
	   }
	   // Only the first real fix shows the message and moves the camera; later fixes move it only
	   // through checkLocateMe.
	   if (!newLocation){
			   newLocation = true;
			 Utility.toast_s("New location acquired", context);
			 locateMe();
		   }

      
      // Removing the already drawn circle
      if(mapCircle != null){mapCircle.remove();}

      // Specifying the center of the circle
		circle.center(new LatLng(location.getLatitude(), location.getLongitude()));
			// Adding the circle to the GoogleMap
		mapCircle = googleMap.addCircle(circle);
		
		// Rebuilds markers so the distance filter uses the new position.
		refreshMap();

      Utility.toast(getResources().getString(R.string.location_updated_message),this);
		
	}

	@Override
	public void onConnectionSuspended(int cause) {
	    // The connection to Google Play services was lost for some reason. We call connect() to
	    // attempt to re-establish the connection.
	    Log.i(TAG, "Connection suspended");
	    // Reconnecting calls onConnected again, which requests updates once more.
	    mGoogleApiClient.connect();
		
	}
	  
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    Log.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());
  }
		
	/**
	 * Must be called only while the client is connected; it is reached from onConnected and from
	 * onResume after an isConnected check.
	 */
	protected void startLocationUpdates() {
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);
		mRequestingLocationUpdates = true;
	    // When a last known location exists the camera is animated to it at zoom 13.
	    Location tmp_location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        
        if(tmp_location != null){
            initialCamera(tmp_location);};

	}
	
	/**
	 * Always uses zoom 13 and, unlike locateMe, changes neither initCamera nor tmp_counter.
	 */
	public void initialCamera(Location tmp_location){
    	float tmp_zoom = 13;
    	CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(tmp_location.getLatitude(), tmp_location.getLongitude())).zoom(tmp_zoom).build();
	    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}
	
	 protected void stopLocationUpdates() {
		    LocationServices.FusedLocationApi.removeLocationUpdates(
		        mGoogleApiClient, this);
		  }
	 
	 @Override
	  protected void onStop() {
	    // Disconnecting in onStop pairs with connect() in onStart.
	    mGoogleApiClient.disconnect();
	    super.onStop();
	  }
	 
	 /**
	  * Must run before getDefault and any cursor use; closeDB releases it.
	  */
	 private void openDB() {
		myDb = new DBAdapter(this);
		myDb.open();
	 }
	 
	private void closeDB() {
		 myDb.close();
	 }
	 
	/**
	 * Reads the settings from row 1; the loop leaves the values of the last row read. If the row
	 * is missing every field keeps its default of 0 or null.
	 */
	private void getDefault() {
		 Cursor cursor = myDb.getRow(1);
		 if (cursor.moveToFirst()) {
			 do {
				 newID = cursor.getInt(DBAdapter.COL_ROWID);
				 def_max_radius = cursor.getInt(DBAdapter.COL_MAX_RADIUS);
				 def_radius = cursor.getInt(DBAdapter.COL_RADIUS);

				 def_refresh = cursor.getInt(DBAdapter.COL_REFRESH);
				 def_update = cursor.getInt(DBAdapter.COL_UPDATE);
				 def_realtime = cursor.getInt(DBAdapter.COL_REALTIME);
				 
				 def_dropdown = cursor.getInt(DBAdapter.COL_DROPDOWN);
				 last_update = cursor.getString(DBAdapter.COL_LAST_DB_UPDATE);
				 
				 def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
				 def_theme = cursor.getInt(DBAdapter.COL_THEME);
				 def_alive = cursor.getInt(DBAdapter.COL_ALIVE);
				 
				 def_filter = cursor.getInt(DBAdapter.COL_FILTER);
				 def_filter_day = cursor.getInt(DBAdapter.COL_FILTER_DAY);
				 def_filter_hour = cursor.getInt(DBAdapter.COL_FILTER_HOUR);
				 def_filter_minute = cursor.getInt(DBAdapter.COL_FILTER_MINUTE);
				 
		} while (cursor.moveToNext()); }
		 cursor.close();
	}
	
	public void checkSeekbar()
	{
		if (seekBar_check == 0) {
			seekBar_bar.setEnabled(false);
			seekBar_text.setEnabled(false);
		} else {
			seekBar_bar.setEnabled(true);
			seekBar_text.setEnabled(true);
		}
	}
	
	/**
	 * Does nothing until a location exists. Zoom trace: first call (initCamera false) sets
	 * initCamera and uses 13; second call uses 13 and clears firstLocation; later calls keep the
	 * current zoom, except the third call, which returns to 13.
	 */
	public void locateMe() {

		if (location!= null){

		CameraPosition cameraPosition = null;

		float def_zoom = 13;
		float current_zoom = googleMap.getCameraPosition().zoom;
		float zoom = def_zoom;
		
		if (initCamera){
		if (firstLocation)
		{
			firstLocation = false;
			zoom = def_zoom;
		} else {
			zoom = current_zoom;
		}}
		else
		{
			initCamera = true;
			zoom = def_zoom;
		}
		
		// on the third call zoom back to def_zoom
		if (tmp_counter == 2)
		{
		zoom = def_zoom;
		}
		
		cameraPosition = new CameraPosition.Builder().target(new LatLng(location.getLatitude(), location.getLongitude())).zoom(zoom).build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		
		tmp_counter++;
		
		}
	
	}
	
	/**
	 * Sets needToRefresh either always (realtime setting 1) or when Utility.needToUpdate reports
	 * for now, last_update and def_refresh that an update is due; a def_refresh of 0 never sets it
	 * in that branch.
	 */
	public void refreshNeeded() {

		String now = df.format(Calendar.getInstance().getTime());

		// A missing or too short timestamp is replaced with a fixed old time, so that it can still
		// be parsed and compared.
		if (last_update == null || last_update.length() < 19) {
			last_update = "12:00:00 01.01.2000";
		}
		
		if (def_realtime == 1)
		{
		needToRefresh = true;
		}
		else if (Utility.needToUpdate(now, last_update, def_refresh)) {
			if (def_refresh != 0) {needToRefresh = true;}
	}
	}
	
	/**
	 * Saves the selected friend, removes every marker from the map, then rebuilds from the
	 * database.
	 */
	public void refreshMap() {
		int size = markerArray.size();
		String data[];
		if (size>0){
			// The spinner position indexes markerArray because both lists are filled in the same
			// order in retriveFriends.
			selectFriend = locate_spinner.getSelectedItemPosition();
			// just to be sure
			if (selectFriend < 0){selectFriend = 0;}
			
			data = markerArray.get(selectFriend).getSnippet().split(";", -1);
			oldFriend_display = markerArray.get(selectFriend).getTitle();
			oldFriend_email = data[0];
			oldFriend_number = data[2];
		}
		
		int i;
		// Markers must be removed from the map here because retriveFriends only clears the list
		// that refers to them.
		for (i = 0; i < size; i++) {
			markerArray.get(i).remove();
		}

		retriveFriends();

	}

	/**
	 * Reads every friend row and adds a marker and spinner entry for each friend that is not
	 * hidden, lies within radius (or radius is 0) and passes the time filter (or filtering is off,
	 * def_filter 0). Afterwards it enables the locate controls only if at least one friend was
	 * added, and reselects the previous friend.
	 */
	public void retriveFriends() {

		String tmp_username;
		
		String tmp_display_name;
		float tmp_lat;
		float tmp_lng;
		String tmp_update;
		int tmp_hide_me;
		String tmp_number;
		double tmp_distance;
		boolean tmp_filter;
		
		Marker tmp;

		Cursor cursor = myDb.getAllRowsFriends();

		// Both lists are cleared together so their indexes stay aligned.
		markerArray.clear();
		friendsArray.clear();

		// One reference time for the whole loop, so every friend is judged against the same
		// moment.
		time_now = df.format(Calendar.getInstance().getTime());

		if (cursor.moveToFirst()) {
			do {
				tmp_username = cursor.getString(DBAdapter.COL_USERNAME);
				tmp_display_name = cursor.getString(DBAdapter.COL_DISPLAY_NAME);
				tmp_lat = cursor.getFloat(DBAdapter.COL_LAT);
				tmp_lng = cursor.getFloat(DBAdapter.COL_LNG);
				tmp_update = cursor.getString(DBAdapter.COL_LAST_UPDATE);
				tmp_number = cursor.getString(DBAdapter.COL_NUMBER);
				tmp_hide_me = cursor.getInt(DBAdapter.COL_HIDE_ME);

				// A hide_me value other than 0 leaves the friend off both the map and the spinner.
				if (tmp_hide_me == 0) {
					tmp_distance = Utility.haversine(location.getLatitude(),
							location.getLongitude(), tmp_lat, tmp_lng) * 1000;
					// time filter on the friend's last update
					tmp_filter = Utility.timeHideFriend(time_now,tmp_update, def_filter_day, def_filter_hour,def_filter_minute);
					
					// Example: radius 500 and a friend 620 m away is skipped; with radius 0 the
					// same friend is shown.
					if (tmp_distance <= radius || radius == 0) {
						if (tmp_filter || def_filter == 0) {
							
							// makers are added here
							tmp = googleMap
									.addMarker(new MarkerOptions()
											.position(new LatLng(tmp_lat,tmp_lng))
											.title(tmp_display_name)
											.snippet(tmp_username + ";"+ tmp_update+ ";"+ tmp_number));
							// Added to markerArray at the same moment as its spinner entry is
							// added below, keeping the indexes aligned.
							markerArray.add(tmp);

							// spinner shows username, display name or number
							if (def_dropdown == 0){
								friendsArray.add(tmp_username);
								}else if (def_dropdown == 1){
									friendsArray.add(tmp_display_name);
									} else{
								friendsArray.add(tmp_number);}
							
						}
					}
				}
				
			} while (cursor.moveToNext());

			// adding the array to the adapter
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_dropdown_item, friendsArray);
			// The spinner is given a new adapter on each rebuild, which resets its selection;
			// checkLocate restores it.
			locate_spinner.setAdapter(spinnerAdapter);
		}
		cursor.close();
		
		if (friendsArray.size()>0)
		{
		locate_button.setEnabled(true);
		locate_checkText.setEnabled(true);
		checkLocate();
		}
		else
		{
			locate_button.setEnabled(false);
			locate_checkText.setEnabled(false);
		}
		
		// Runs after each rebuild so the camera follows the user when the "me" box is checked or
		// no location has yet been shown.
		checkLocateMe();
		
	}

	/**
	 * Finds the saved friend among the new spinner entries by comparing the same field the spinner
	 * shows (username, display name or number per def_dropdown); every match is selected and, if
	 * the locate box is checked, the camera moves there.
	 */
	public void checkLocate()
	{
		String compare;
		
		int size = friendsArray.size();

		if (def_dropdown == 0)
		{
			compare = oldFriend_email;
		}
	     else if (def_dropdown == 1){compare = oldFriend_display;}
	     else{compare = oldFriend_number;};
		
		for (int i=0; i < size; i++)
		{
			if (friendsArray.get(i).toString().equals(compare))
			{
				locate_spinner.setSelection(i);
				if (locate_checkText.isChecked())
				{
					locateFriend();
				}
			}
		
		}		
	}
	
	public void checkLocateMe()
	{
		if (me_checkText.isChecked())
		{
			locateMe();
		}
		// This second call runs even right after the first one when both conditions hold.
		if (firstLocation){locateMe();}
	}
	
	/**
	 * Changes the radius on the given options and returns the same object.
	 */
	public CircleOptions updateCircle(int update_radius, CircleOptions circle){
		
        circle.radius(update_radius);
        
        return circle;
	}

	/**
	 * The timer picks the flag up on its next tick, within 100 ms, if the network is available.
	 */
	public void refresh(View view) {
		needToRefresh = true;
	}

	/**
	 * Precondition: the spinner position must index markerArray; retriveFriends disables the
	 * locate controls when no markers exist.
	 */
	public void locateFriend() {
		int locate_person = 0;
		locate_person = locate_spinner.getSelectedItemPosition();

		Marker locate_person_marker = markerArray.get(locate_person);

		CameraPosition cameraPosition = null;

		float def_zoom = 13;
		float current_zoom = googleMap.getCameraPosition().zoom;
		float zoom = def_zoom;
		
		// Before the first camera move the default zoom 13 is used; after that the current zoom is
		// kept.
		if (initCamera)
		{
			zoom = current_zoom;
		}
		else
		{
			initCamera = true;
		}

		
		// Moves the target north by 90/2^zoom degrees so the marker appears below the center,
		// leaving room for its info window. At zoom 13 this is 90/8192, about 0.011 degrees.
		LatLng tmpPosition = new LatLng(locate_person_marker.getPosition().latitude + (90 / Math.pow(2, zoom)), locate_person_marker.getPosition().longitude);
		
		cameraPosition = new CameraPosition.Builder().target(tmpPosition).zoom(zoom).build();
		googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

		locate_person_marker.showInfoWindow();
		
		selectMarker(locate_person_marker);

		}
	
	/**
	 * Fills the contact panel from the marker: title as name, third snippet field as number, and
	 * its position for the address lookup, then shows the panel.
	 */
	public void selectMarker(Marker select)
	{
		String data[];

		target_display_name = select.getTitle();
		contact_location = new Location("contact_person");
		contact_location.setLatitude(select.getPosition().latitude);
		contact_location.setLongitude(select.getPosition().longitude);
		
		data = select.getSnippet().split(";", -1);
		target_number = data[2].toString();

		contact_name.setText(target_display_name);
		contact_number.setText(target_number);

		initiate_call.setVisibility(View.VISIBLE);
        initiate_sms.setVisibility(View.VISIBLE);
        initiate_address.setVisibility(View.VISIBLE);
        contact_number.setVisibility(View.VISIBLE);
        contact_name.setVisibility(View.VISIBLE);
        contact_address.setVisibility(View.VISIBLE);
        
        // The address field returns to the placeholder text until getAddress is used for this
        // contact.
        resetAddress();
        scrollDown();
	}
	
	public void locate(View view) {
		locateFriend();
	}

	/**
	 * Opens the SMS app for the number of the last selected marker.
	 */
	public void send_SMS(View view) {
		startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.fromParts("sms", target_number, null)));		
		
	}
	
	/**
	 * Opens the dialer with the number of the last selected marker; ACTION_VIEW shows it rather
	 * than placing the call.
	 */
	public void initaiate_call(View view) {
		startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.fromParts("tel", target_number, null)));
	}
	
	/**
	 * Back always leads to MainMenu and finishes this screen, stopping the timer first.
	 */
	@Override
	public void onBackPressed() {if (refreshTimer != null) {refreshTimer.cancel();refreshTimer = null;}
	Intent main = new Intent(this,MainMenu.class); startActivity(main); finish(); }
	
	public void getAddress(View view)
	{
		Address tmp_adress = null;
		try {
			// Looks up the address for the selected contact's position; on an IOException the
			// field keeps its previous text.
			tmp_adress = Utility.getAddressForLocation(this, contact_location);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (tmp_adress != null){
		contact_address.setText("" + tmp_adress.getAddressLine(0));
		}
	}
	
	public void resetAddress()
	{
		contact_address.setText(getResources().getString(R.string.test_address));
	}
	
	/**
	 * Posts the stored username to the friends endpoint and rewrites the local friends table from
	 * the returned profiles; the message it returns is shown as a toast when it ends, and the map
	 * is rebuilt from the new table.
	 */
	class FriendsRetrival_accepted extends AsyncTask<String, String, String> {
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first sync of this screen shows the dialog; later syncs run without it.
			if (firstTime) {
				firstTime = false;
				pDialog = new ProgressDialog(MapActivity.this);
				pDialog.setMessage("Syncing accepted friends...");
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(true);
				pDialog.show();
			}
		}

		/**
		 * Getting profile JSON
		 * */
		@Override
		protected String doInBackground(String... args) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(MapActivity.this);
			String username = sp.getString(TAG_USERNAME, "anon");
			int success;
			String msg;

			// "anon" is the default when no username is stored; no request is made and an empty
			// message is returned.
			if (username.equals("anon")) {
				Utility.toast("Unable to login", context);
			} else {

				try {
					// Building Parameters
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair(TAG_USERNAME, username));

					// getting JSON string from URL
					JSONObject json = jsonParser
							.makeHttpRequest(
									Utility.READ_FRIENDS_ACCEPTED_URL,
									"POST", params);

					// Checking for SUCCESS TAG

					success = json.getInt(TAG_SUCCESS);
					// Success 1 means profiles were returned; success 0 with the "No profiles
					// available!" message means the user has none; any other reply only passes its
					// message back.
					msg = json.getString(TAG_MESSAGE);
					if (success == 1) {
						// profile found
						// Getting Array of Friends Accepted
						profile_data = json.getJSONArray(TAG_PROFILE);

						String tmp_username;
						String tmp_display_name;
						String tmp_hide_me;
						String tmp_update;
						String tmp_number;

						Float tmp_lat_2;
						Float tmp_lng_2;
						String tmp_lat;
						String tmp_lng;

						// Clear the friends table before storing the fetched profiles
						long tmp_result = myDb
								.insertRowFriends("", "", 0, 0, 0, "", "");
						// A placeholder row is inserted and its returned value chooses how the
						// table is emptied: above 1000000000 refreshFriendsTable is called,
						// otherwise deleteAllFriends.
						if (tmp_result > 1000000000L) {
							myDb.refreshFriendsTable();
						} else {
							myDb.deleteAllFriends();
						}

						// looping through All Profiles
						for (int i = 0; i < profile_data.length(); i++) {
							JSONObject c = profile_data.getJSONObject(i);

							// Storing each json item in variable
							tmp_username = c.getString(TAG_USERNAME);
							tmp_display_name = c.getString(TAG_DISPLAY_NAME);
							tmp_lat = c.getString(TAG_LAT);
							tmp_lng = c.getString(TAG_LNG);
							tmp_number = c.getString(TAG_NUMBER);
							tmp_update = c.getString(TAG_UPDATE);
							tmp_hide_me = c.getString(TAG_HIDE_ME);

							// creating new HashMap
							HashMap<String, String> map = new HashMap<String, String>();

							// adding each child node to HashMap key => value
							map.put(TAG_USERNAME, tmp_username);
							map.put(TAG_DISPLAY_NAME, tmp_display_name);
							map.put(TAG_LAT, tmp_lat);
							map.put(TAG_LNG, tmp_lng);
							map.put(TAG_NUMBER, tmp_number);
							map.put(TAG_UPDATE, tmp_update);
							map.put(TAG_HIDE_ME, tmp_hide_me);

							// Latitude and longitude arrive as strings and are converted before
							// being stored as floats.
							tmp_lat_2 = Utility.stringToFloat(tmp_lat);
							tmp_lng_2 = Utility.stringToFloat(tmp_lng);

							int tmp_hide_me_2 = Integer.parseInt(tmp_hide_me);

							myDb.insertRowFriends(tmp_username,
									tmp_display_name, tmp_lat_2, tmp_lng_2,
									tmp_hide_me_2, tmp_update, tmp_number);

							// The timestamp is renewed and saved after every inserted profile, so
							// the stored value is the time of the last insert; refreshNeeded
							// measures the next refresh from it.
							last_update = df.format(Calendar.getInstance()
									.getTime());
							
							myDb.setLastUpdate(newID, last_update);
							
						}

						return json.getString(TAG_MESSAGE);

					} else if (success == 0
							&& msg.equals("No profiles available!")) {
						// The user has no friends, so the table is emptied and the time is still
						// stored, which keeps refreshNeeded from asking again before the refresh
						// interval has passed.
						myDb.deleteAllFriends();

						// setting the last_refresh to current time so it won't
						// check the server for next x minutes (refresh time)
						last_update = df.format(Calendar.getInstance().getTime());
						myDb.setLastUpdate(newID, last_update);
						

						return json.getString(TAG_MESSAGE);
					} else {

						return json.getString(TAG_MESSAGE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Reached for the "anon" user or a JSONException; the empty string is still shown as a
			// toast when a dialog exists.
			return "";
		}

		/**
		 * After completing background task
		 **/
		@Override
		protected void onPostExecute(String file_url) {
			// Display the Friend list here
			refreshMap();
			// pDialog stays set after the first sync, so every later completion also dismisses it
			// and shows the returned message.
			if (pDialog != null) {
				firstTime = false;
				pDialog.dismiss();
				if (file_url != null) {
					Utility.toast_s(file_url, getApplicationContext());
				}
			}
			// Closes the database here only if onDestroy has already run and skipped closing it
			// because this task was still running.
			if (destroyed && syncTask == this) {closeDB();}
		}
	}

}
