/*
 * Shows and edits the signed-in user's profile, which is kept on a server and looked up by the
 * "username" preference. On creation it applies the theme and orientation from local settings row
 * 1, then a background task fetches the profile into the def_ fields, and setData copies those
 * fields into the views. Update posts the edited views to the server, and cancel copies the def_
 * fields back into the views. A forced location update briefly writes 1 into the local update
 * column, starts the update service, and five seconds later fetches the profile again and restores
 * the earlier value.
 */
package com.example.mapstest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends Activity {

	public TextView username;
	private ProgressDialog pDialog;
	public TextView update;
	public EditText display_name;
	public EditText phone_number;
	public CheckedTextView hide_me;
	public CheckedTextView hide_history;
	
	public static int newID_settings;
	public static int def_orientation;
	public static int def_theme;
	
	DBAdapter myDb;
	
	/** Force update presses whose delayed run is still to come, and the interval that the last run puts back */
	private int forcedRuns = 0;
	private long updateBeforeForce;
	
	JSONParser jsonParser = new JSONParser();
	 
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_PROFILE = "profile";
	private static final String TAG_USERNAME = "username";
	private static final String TAG_DISPLAY_NAME = "display_name";
	private static final String TAG_NUMBER = "number";
	private static final String TAG_UPDATE = "last_update";
	private static final String TAG_HIDE_ME = "hide_me";
	private static final String TAG_HIDE_HISTORY = "hide_history";
	private static final String TAG_MESSAGE = "message";
	
	private JSONArray profile_data = null;
	
	/**
	 * Hold the last profile loaded from the server or last submitted by update; setData writes
	 * them into the views and resetData restores the views from them.
	 */
	public String def_username;
	public String def_update;
	public String def_display_name;
	public String def_number;
	public boolean def_hide_me;
	public boolean def_hide_history;
	
	/**
	 * Rebuilt by every fetch, with one map of string fields per server entry.
	 */
	private ArrayList<HashMap<String, String>> profile_data_list;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDB();
		getDefault();
		// The adapter is closed right after reading settings; forceUpdate opens its own later.
		closeDB();
		if(def_theme == 1) {
			setTheme(android.R.style.Theme_Holo_Light);
		}
		if(def_orientation == 1) {
			setContentView(R.layout.activity_profile);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if(def_orientation == 2) {
			setContentView(R.layout.activity_profile);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_profile);
		}
		
		username = (TextView) findViewById(R.id.textView_username_email);
		update = (TextView) findViewById(R.id.textView_update_date);
		
		display_name = (EditText) findViewById(R.id.editText_displayname);
		phone_number = (EditText) findViewById(R.id.editText_number);
		
		hide_me = (CheckedTextView) findViewById(R.id.hide_me);
		// CheckedTextView does not toggle on click by itself, so each listener flips its checked
		// state by hand.
		hide_me.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hide_me.isChecked()) {
					hide_me.setChecked(false);
				} else {
					hide_me.setChecked(true);
				}
			}
		});
		
		hide_history = (CheckedTextView) findViewById(R.id.hide_history);
		hide_history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(hide_history.isChecked()) {
					hide_history.setChecked(false);
				} else {
					hide_history.setChecked(true);
				}
			}
		});
		
		// Fills the views once the server reply arrives; until then the def_ fields are null or
		// false.
		retriveProfile();
	}
	
	/** Force Update Location Button */
	public void forceUpdate(View view) {
		// Both stay 0 if settings row 1 is missing.
		long newID = 0;
		int db_update = 0;
		openDB();
		Cursor l = myDb.getRow(1);
		if(l.moveToFirst()) {
			do {
				newID = l.getInt(DBAdapter.COL_ROWID);
				db_update = l.getInt(DBAdapter.COL_UPDATE);
			} while(l.moveToNext());
		}
		l.close();
		// each press keeps its own connection, which its delayed run closes
		final DBAdapter db = myDb;
		final long ID = newID;
		final long update_db = db_update;
		// Only the first press that has no run pending saves the interval. For example, with
		// interval 30 and two presses within five seconds, the first saves 30 and the second reads
		// the forced 1 but does not overwrite 30. The first delayed run lowers forcedRuns to 1,
		// and the second lowers it to 0 and writes 30 back.
		if(forcedRuns++ == 0) {
			updateBeforeForce = update_db;
		}
		// The update column is set to 1 before the service is started.
		myDb.setUpdate(newID, "1");
		
		Intent service = new Intent(this, UpdateService.class);
    	startService(service);
    	Utility.toast("Uploading location, please wait", this);
    	
    	Handler h = new Handler();
    	// The Handler is created on the UI thread, so after 5000 ms the runnable runs there and
    	// fetches the profile again to show the new last update.
    	h.postDelayed(new Runnable() {
    		@Override
    		public void run() {
    			retriveProfile();
    			// Only the last pending run restores the saved interval, so an earlier run cannot
    			// undo a later press's forcing.
    			if(--forcedRuns == 0) {
    				db.setUpdate(ID, String.valueOf(updateBeforeForce));
    			}
    			// Closes the adapter captured for this press, not myDb, which a later press may
    			// already have replaced.
    			db.close();
    		}
    	}, 5000);
	}
	
	public void startUpdateService(View view) {
		Intent service = new Intent(this, UpdateService.class);
    	startService(service);
	}
	
	public void stopUpdateService(View view) {
		Intent service = new Intent(this, UpdateService.class);
		stopService(service);
	}
	
	/** Button goes to activity Change Password */
	public void changePassword(View view) {
		Intent openChange = new Intent(this, ChangePassword.class);
		startActivity(openChange);
		// This screen finishes, and the back button of the opened screen decides where the user
		// returns.
		finish();
	}
	
	/** Button goes to activity Delete Account */
	public void deleteAccount(View view) {
		Intent openDelete = new Intent(this, DeleteAccount.class);
		startActivity(openDelete);
		finish();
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
		Cursor c = myDb.getRow(1);
		if(c.moveToFirst()) {
			do {
				newID_settings = c.getInt(DBAdapter.COL_ROWID);
				def_orientation = c.getInt(DBAdapter.COL_ORIENTATION);
				def_theme = c.getInt(DBAdapter.COL_THEME);
			} while(c.moveToNext());
		}
		c.close();
	}
	
	public void cancel(View view) {
		// Discards edits by copying the def_ fields back into the views.
		resetData();
	}
	
	public void update(View view) {
		// The task reads the views itself on its background thread. The def_ fields then take the
		// submitted values whatever the server answers, so a later cancel restores these values.
		new ProfileUpdate().execute();
		def_display_name = display_name.getText().toString();
		def_number = phone_number.getText().toString();
		def_hide_me = hide_me.isChecked();
		def_hide_history = hide_history.isChecked();
	}
	
	public void setData() {
		username.setText(def_username);
		update.setText(def_update);
		display_name.setText(def_display_name);
		phone_number.setText(def_number);
		hide_me.setChecked(def_hide_me);
		hide_history.setChecked(def_hide_history);
	}
	
	public void resetData() {
		setData();
		Utility.toast_s("Update canceled - fields reset to original values", getApplicationContext());
	}
	
	/** OVDJE POCINJE POZADINSKA DRETVA! */
	
	public void retriveProfile() {
        new ProfileRetrival().execute();
    }
	
	/** Async task that retrieves data from server */
    class ProfileRetrival extends AsyncTask<String, String, String> {
 
        /** Before starting background thread Show Progress Dialog **/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Profile.this);
            pDialog.setMessage("Fetching profile data...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
 
        @Override
        protected String doInBackground(String... args) {
        	
        	SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(Profile.this);
            String sp_username = SP.getString("username", "anon");
            
            int success;
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", sp_username));
                 
                // POSTs the username; a reply with success 1 is expected to carry a profile array
                // with the fields below.
                JSONObject json = jsonParser.makeHttpRequest(Utility.READ_PROFILE_URL, "POST", params);
                 
                success = json.getInt(TAG_SUCCESS);
                if (success == 1) {
                	profile_data_list = new ArrayList<HashMap<String, String>>();
                	
                    profile_data = json.getJSONArray(TAG_PROFILE);
                    
                    for(int i = 0; i < profile_data.length(); i++) {
                    	JSONObject c = profile_data.getJSONObject(i);
                    	
                    	String tmp_username = c.getString(TAG_USERNAME);
                    	String tmp_display_name = c.getString(TAG_DISPLAY_NAME);
                    	String tmp_number = c.getString(TAG_NUMBER);
                    	String tmp_update = c.getString(TAG_UPDATE);
                    	String tmp_hide_me = c.getString(TAG_HIDE_ME);
                    	String tmp_hide_hstory = c.getString(TAG_HIDE_HISTORY);
                    	
                        HashMap<String, String> map = new HashMap<String, String>();
                        
                        map.put(TAG_USERNAME, tmp_username);
                        map.put(TAG_DISPLAY_NAME, tmp_display_name);
                        map.put(TAG_NUMBER, tmp_number);
                        map.put(TAG_UPDATE, tmp_update);
                        map.put(TAG_HIDE_ME, tmp_hide_me);
                        map.put(TAG_HIDE_HISTORY, tmp_hide_hstory);
                        
                        profile_data_list.add(map);
                    }
                    
                    /** Set default UI values in Profile from the server response */
                    
                    def_username = profile_data_list.get(0).get(TAG_USERNAME);
                    // Only the first entry fills the displayed fields; any further entries stay
                    // only in profile_data_list.
                    def_display_name = profile_data_list.get(0).get(TAG_DISPLAY_NAME);
                    def_number = profile_data_list.get(0).get(TAG_NUMBER);
                    def_update = profile_data_list.get(0).get(TAG_UPDATE);
                    // The server sends the hide flags as strings, which Utility turns into
                    // booleans.
                    def_hide_me = Utility.stringToBool(profile_data_list.get(0).get(TAG_HIDE_ME));
                    def_hide_history = Utility.stringToBool(profile_data_list.get(0).get(TAG_HIDE_HISTORY));
                    
                    return json.getString(TAG_MESSAGE);
                } else {
                	return json.getString(TAG_MESSAGE);
                }
            } catch (JSONException e) {
                // A JSON error is printed and the task returns null, so no toast is shown but
                // setData still runs with whatever the def_ fields hold.
                e.printStackTrace();
            }
 
            return null;
             
        }
 
        /** After completing data retrieval **/
        @Override
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();
            // The server's message is shown on both success and failure.
            if (file_url != null) {
            	Utility.toast_s(file_url, getApplicationContext());
            }
            // The views are refreshed even when the fetch failed, which puts the previous def_
            // values back into them.
            setData();
        }
         
    }
    
    /** Async task that sends the edited profile to the server */
    class ProfileUpdate extends AsyncTask<String, String, String> {
 
        /** Before starting background thread Show Progress Dialog **/
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Profile.this);
            pDialog.setMessage("Updating profile...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
 
        @Override
        protected String doInBackground(String... args) {
            SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(Profile.this);
            String sp_username = SP.getString("username", "anon");
            
            String tmp_display_name = display_name.getText().toString();
            String tmp_phone_number = phone_number.getText().toString();
            // Hide flags go to the server as "1" when checked and "0" otherwise.
            String tmp_hide_me = "0";
            String tmp_hide_history = "0";
            if(hide_me.isChecked()) {
            	tmp_hide_me = "1";
            }
            if(hide_history.isChecked()) {
            	tmp_hide_history = "1";
            }
            
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("username", sp_username));
                params.add(new BasicNameValuePair("display_name", tmp_display_name));
                params.add(new BasicNameValuePair("number", tmp_phone_number));
                params.add(new BasicNameValuePair("hide_me", tmp_hide_me));
                params.add(new BasicNameValuePair("hide_history", tmp_hide_history));
                
                JSONObject json = jsonParser.makeHttpRequest(Utility.UPDATE_PROFILE_URL, "POST", params);
                 
                int success = json.getInt(TAG_SUCCESS);
                if (success == 1) {
                    return json.getString(TAG_MESSAGE);
                } else {
                	return json.getString(TAG_MESSAGE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
 
            return null;
             
        }
 
        /** After completing data update **/
        @Override
        protected void onPostExecute(String file_url) {
            // Only the server message is shown; the views and def_ fields are left as they are.
            pDialog.dismiss();
            if (file_url != null) {
            	Utility.toast(file_url, getApplicationContext());
            }
        }
         
    }
	
	public void onBackPressed() {
		// Back returns to a new MainMenu, because the menu finished itself when it opened this
		// screen.
		Intent main = new Intent(this, MainMenu.class);
		startActivity(main);
		finish();
	}
}
