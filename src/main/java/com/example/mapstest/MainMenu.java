/*
 * Shows the app's main menu, themed and oriented from the settings row read out of the local
 * database. On creation it loads row 1 of the settings, makes sure the update service is running,
 * starts a background server check for pending friend requests, and may ask the user to turn on
 * GPS. Each menu button opens another screen and finishes this one. Sign-out first loads the saved
 * login row, then confirms through a dialog, rewrites that row, stops the service and returns to
 * the login screen. The database adapter stays open from onCreate to onDestroy because the
 * sign-out dialog writes through it.
 */
package com.example.mapstest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Activity {
	
	TextView friendsPending;
	
	DBAdapter myDb;
	
	/**
	 * Filled from settings row 1 by getDefault; public and static, so the last loaded values stay
	 * reachable from any class.
	 */
	public static int def_update;
	public static int def_realtime;
	public static int def_theme;
	public static int def_orientation;
	public static int def_gps_check;
	
	public static int newID;
	
	/**
	 * Filled by retriveLoginData just before the sign-out dialog, so the dialog can rewrite the
	 * same login row with its id and stored values.
	 */
	public static int newID_login;
	public static String def_username;
	public static String def_password;
	public static int auto_login;
	
	JSONParser jsonParser = new JSONParser();
	 
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_PROFILE = "profile";
	
	private JSONArray profile_data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDB();
		// Settings must be loaded after openDB and before setTheme, and setTheme must come before
		// setContentView for the theme to apply to the inflated layout.
		getDefault();
		if(def_theme == 1) {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		// Orientation 1 locks portrait, 2 locks landscape, and any other value, including 0 from
		// an empty settings table, leaves the system default.
		if(def_orientation == 1) {
			setContentView(R.layout.activity_main);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(def_orientation == 2) {
			setContentView(R.layout.activity_main);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_main);
		}
		checkService();
		friendsPending = (TextView)findViewById(R.id.text_friends_pending);
		// The badge starts hidden and the shared flag is cleared before the check, so only a
		// result from this check can show it.
		friendsPending.setVisibility(View.GONE);
		anyPending = false;
		checkPending();
		final LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// The GPS provider is checked only when def_gps_check converts to false.
		if(!Utility.intToBool(def_gps_check)) {
			if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				buildAlertMessageNoGps();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// The adapter opened in onCreate is closed here, after every dialog callback of this
		// activity could have used it.
		closeDB();
	}
	
	/** Database functions */
	
	private void openDB() {
		myDb = new DBAdapter(this);
		myDb.open();
	}
	private void closeDB() {
		myDb.close();
	}
	
	private void getDefault() {
		// If row 1 is missing, the static fields keep their earlier values, which are 0 on a fresh
		// process. If the cursor holds several rows, the last one wins.
		Cursor c = myDb.getRow(1);
		if(c.moveToFirst()) {
			do {
				newID = c.getInt(DBAdapter.COL_ROWID);
				def_update = c.getInt(DBAdapter.COL_UPDATE);
				def_realtime = c.getInt(DBAdapter.COL_REALTIME);
				def_gps_check = c.getInt(DBAdapter.COL_GPS_CHECK);
				def_orientation = c.getInt(DBAdapter.COL_ORIENTATION);
				def_theme = c.getInt(DBAdapter.COL_THEME);
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/** This functions are used to check for pending friends */
	
	public static boolean anyPending = false;
	
	public void checkPending() {
        // The request runs on a background thread; the badge is updated later in onPostExecute on
        // the UI thread.
        new FriendsRetrival_pending().execute();
    }
	
	/** This functions are on-click links to other activitys */

	public void openMap(View view) {
		Intent openMap = new Intent(this, MapActivity.class);
		startActivity(openMap);
		// The menu finishes itself, so the opened screen has to start MainMenu again to come back,
		// as Profile does on back.
		finish();
	}
	
	public void openFriends(View view) {
		Intent openFriends = new Intent(this, Friends.class);
		startActivity(openFriends);
		finish();
	}
	
	public void openSettings(View view) {
		Intent openSettings = new Intent(this, Settings.class);
		startActivity(openSettings);
		finish();
	}
	
	public void openProfile(View view) {
		Intent openProfile = new Intent(this, Profile.class);
		startActivity(openProfile);
		finish();
	}
	
	public void openHistory(View view) {
		Intent openHistory = new Intent(this, History.class);
		startActivity(openHistory);
		finish();
	}
	
	/** Sign out button */
	public void signOut(View view) {
		// The login row must be loaded before the dialog appears, because both "Yes" buttons pass
		// newID_login to updateLogin.
		retriveLoginData();
		buildAlertMessageSignOut();
	}
	
	public void signOUT() {
		// The update service is stopped before the login screen opens, so signing out leaves no
		// service running.
		stopUpdateService();
		Intent openLogin = new Intent(this, Login.class);
		startActivity(openLogin);
		finish();
	}
	
	/** Check service status */
	public void checkService() {
		// A start request is sent only when Utility reports the service is not already running.
		if(!Utility.isMyServiceRunning(UpdateService.class, this)) {
			Intent service = new Intent(this, UpdateService.class);
	    	startService(service);
		}
	}
	
	public void stopUpdateService() {
		// stopService is called again and again until Utility no longer reports the service as
		// running.
		while(Utility.isMyServiceRunning(UpdateService.class, this)) {
			Intent service = new Intent(this, UpdateService.class);
			stopService(service);
		}
	}
	
	/** Retrieves saved login username and password, used for automatic login */
	public void retriveLoginData() {
		// Reads login row 1; if the cursor has no rows, the static login fields keep their
		// previous values.
		Cursor c = myDb.getLogin(1);
		if(c.moveToFirst()) {
			do {
				newID_login = c.getInt(DBAdapter.COL_ROWID);
				def_username = c.getString(DBAdapter.COL_USERNAME);
				def_password = c.getString(DBAdapter.COL_PASSWORD);
				auto_login = c.getInt(DBAdapter.COL_LOGIN);
			} while(c.moveToNext());
		}
		c.close();
	}
	
	/** End of the program */
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}
	
	/** Builds a dialog that offers to open the location settings if the GPS is not enabled */
	private void buildAlertMessageNoGps() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                   // Opens the system location settings. The dialog cannot be cancelled, so
	                   // the user has to pick one of its buttons.
	                   startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/** Code for sign out AlertDialog */
	private void buildAlertMessageSignOut() {
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Do you want to sign out?\nSigning out disables the auto login feature.")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	            	   // Keeps the stored username and password but writes 0 into the login flag,
	            	   // which turns off auto login.
	            	   myDb.updateLogin(newID_login, def_username, def_password, 0);
	            	   signOUT();
	               }
	           })
	           .setNeutralButton("Yes and forget me", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Blanks the stored credentials and removes the "username" preference.
						// Background requests read that preference and send "anon" when it is
						// missing.
						myDb.updateLogin(newID_login, "", "", 0);
						SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainMenu.this);
						SP.edit().remove("username").commit();
						signOUT();
					}
				})
	           .setNegativeButton("No", new DialogInterface.OnClickListener() {
	               public void onClick(final DialogInterface dialog, final int id) {
	                    dialog.cancel();
	               }
	           });
	    final AlertDialog alert = builder.create();
	    alert.show();
	}
	
	/** Ovdje pocinje AsyncTask - pozadinski dretva! */
	/** Async task class that checks the server for pending friend requests */
    class FriendsRetrival_pending extends AsyncTask<String, String, String> {
 
        @Override
        protected String doInBackground(String... args) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(MainMenu.this);
            // The server identifies the user by this preference, which falls back to "anon" when
            // absent.
            String sp_username = SP.getString("username", "anon");
            
            int success;
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", sp_username));
                 
                // POSTs the username; the response is expected to carry success, message and, on
                // success, a profile array.
                JSONObject json = jsonParser.makeHttpRequest(Utility.READ_FRIENDS_PENDING_URL, "POST", params);
                 
                success = json.getInt(TAG_SUCCESS);
                if (success == 1) {
                    profile_data = json.getJSONArray(TAG_PROFILE);
                    // The loop body runs once per entry, so an empty array leaves anyPending false
                    // and a two-entry array sets it true twice.
                    for(int i = 0; i < profile_data.length(); i++) {
                    	/** Any returned entry means a request is pending */
                    	anyPending = true;
                    }
                    return json.getString(TAG_MESSAGE);
                } else {
                	return json.getString(TAG_MESSAGE);
                }
            } catch (JSONException e) {
                // A JSON error is printed and ends in null; onPostExecute ignores the returned
                // string and looks only at anyPending.
                e.printStackTrace();
            }
 
            return null;
             
        }
 
        /** After completing background task **/
        @Override
        protected void onPostExecute(String file_url) {
        	// Shows the badge when the check found an entry, then clears the static flag so the
        	// next check starts from false.
        	if(anyPending) {
        		friendsPending.setVisibility(View.VISIBLE);
        	}
        	anyPending = false;
        }
         
    }
}
