/*
 * Lets the user change their account password. onCreate reads orientation and theme from the local
 * settings row before inflating the layout, and changePassword checks the three fields before
 * starting a PasswordChange task. That task shows a progress dialog and POSTs the username from
 * shared preferences with SHA hashes of the old and new passwords. It then shows the server's
 * reply message as both a toast and an alert. The database is opened in onCreate and closed in
 * onDestroy.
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Change password
 */
public class ChangePassword extends Activity {

	/**
	 * Length checks use a strict greater-than, so a password needs at least 6 characters: "abcde"
	 * (5) is rejected and "abcdef" (6) passes.
	 */
	private static int minLength = 5;
	private EditText old_pass;
	private EditText pass;
	private EditText pass_repeat;
	
	//defaults
	public static int def_orientation;
	/**
	 * These are static, so the values getDefault reads are shared by every instance until the next
	 * getDefault call overwrites them.
	 */
	public static int def_theme;
	public static int newID_settings;
	DBAdapter myDb;
	
	//JSON parser
	JSONParser jsonParser = new JSONParser();
	
	/**
	 * Created in PasswordChange.onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog pDialog;
	
	//json strings
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database must be open and defaults loaded before setTheme, since a theme only takes
		// effect if it is applied before setContentView.
		openDB();
		getDefault();
		if(def_theme == 1) setTheme(android.R.style.Theme_Holo_Light);
		// Orientation 1 locks portrait and 2 locks landscape; any other value, such as the default
		// 0, leaves the system choice in place.
		if (def_orientation == 1) {
			setContentView(R.layout.activity_change_password);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (def_orientation == 2) {
			setContentView(R.layout.activity_change_password);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_change_password);
		}
		
		old_pass = (EditText)findViewById(R.id.old_password);
		pass = (EditText)findViewById(R.id.password);
		pass_repeat = (EditText)findViewById(R.id.password_repeat);
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeDB();
	}
	
	private void openDB() {
		myDb = new DBAdapter(this);
		myDb.open();
	}
	
	private void closeDB() {
		myDb.close();
	}
	
	private void getDefault() {
		// Row 1 is the settings row seeded when the database is created. If it is missing, the
		// loop is skipped and the static fields keep their previous values, which are 0 on first
		// load.
		Cursor cursor = myDb.getRow(1);
		if (cursor.moveToFirst())
		{
			do {
				newID_settings = cursor.getInt(DBAdapter.COL_ROWID);
				def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
				def_theme = cursor.getInt(DBAdapter.COL_THEME);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	
	public void changePassword(View view) {
		// Checks run in a fixed order and stop at the first failure, each with its own toast:
		// empty fields, short current password, mismatched new passwords, short new password, then
		// no network.
		if(!old_pass.getText().toString().isEmpty() && !pass.getText().toString().isEmpty() && !pass_repeat.getText().toString().isEmpty()) {
			// The current password is only length-checked here; whether it is correct is left to
			// the server.
			if(old_pass.getText().toString().length() > minLength) {
				if(pass.getText().toString().equals(pass_repeat.getText().toString())) {
					if(pass.getText().toString().length() > minLength) {	//password check
						if (Utility.isNetworkAvailable(this)) {
							PasswordChange passwordChange = new PasswordChange();
							passwordChange.execute();
						} else {
							Utility.toast("No internet access", getApplicationContext());
						}
					}else { //password too short
						Utility.toast("New password is too short", getApplicationContext());
					}
				} else {
					Utility.toast("New passwords do NOT match", getApplicationContext());
				}
			} else {
				Utility.toast("Current password is too short", getApplicationContext());
			}
		}else { //not all fields are filled
			Utility.toast("All fields must be filled", getApplicationContext());
		}

	}
	
	@Override
	public void onBackPressed() { 
		// Back returns to Profile by starting it explicitly and finishing this activity, instead
		// of popping the back stack.
		Intent openProfile = new Intent(this, Profile.class);
		startActivity(openProfile);
		finish();
	}
	
	/**
	 * Asynchronous thread change password
	 */
	class PasswordChange extends AsyncTask<String, String, String> {
		
		/**
         * Before starting background thread
         * Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ChangePassword.this);
            pDialog.setMessage("Changing password...");
            pDialog.setIndeterminate(false);
            // Cancelling only dismisses the dialog; the running task is not cancelled.
            pDialog.setCancelable(true);
            pDialog.show();
        }
		
        /**
         * Changing password on server
         * */
		@Override
		protected String doInBackground(String... params) {
			
			String message;
			
			// getting text from EditText fields
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ChangePassword.this);
			// Falls back to "anon" when no username is stored in the default shared preferences.
			String username = settings.getString("username", "anon");
			String password_old = old_pass.getText().toString();
			String password_new = pass.getText().toString();
			
			// generate SHA hash
    		String password_old_SHA = Utility.computeSHAHash(password_old);
    		// The request carries these hashes, not the plain-text passwords.
    		String password_new_SHA = Utility.computeSHAHash(password_new);

			
			// Check for success tag
			int success;
			
			try {
				// Building Parameters
	            List<NameValuePair> params_passwordChange = new ArrayList<NameValuePair>();
	    		params_passwordChange.add(new BasicNameValuePair("username", username));
	    		params_passwordChange.add(new BasicNameValuePair("oldPassword", password_old_SHA));
	    		params_passwordChange.add(new BasicNameValuePair("newPassword", password_new_SHA));

	            // getting JSON Object
	            JSONObject json = jsonParser.makeHttpRequest(Utility.CHANGE_URL, "POST", params_passwordChange);
	            
	            // check for success tag
                success = json.getInt(TAG_SUCCESS);

                // Both branches return the server's message, so success and failure reach
                // onPostExecute the same way.
                if (success == 1) {
                	
                    // message returned from post execute
                	message = json.getString(TAG_MESSAGE);
                    
                    return message;
                }else {
                    // message returned from post execute
                	message = json.getString(TAG_MESSAGE);

                    return message;
                }
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reached only after a JSONException, for example a reply lacking the success or
			// message key.
			return null;			
		}
		
		/**
         * After completing background task
         * Dismiss the progress dialog **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog once password change done
            pDialog.dismiss();
            // The argument is the server message, not a URL; null means parsing failed, so only
            // the dialog is dismissed.
            if (file_url != null){
                Utility.toast(file_url, getApplicationContext());
                Utility.alert(ChangePassword.this, file_url);
            }

        }
		
		
	}
	
}
