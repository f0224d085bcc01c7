/*
 * Login screen that applies the stored theme and orientation, fills the fields from the remembered
 * login row, and can start a login on its own. AttemptLogin posts the username and a SHA hash of
 * the password to Utility.LOGIN_URL through JSONParser. On success it may save the credentials,
 * stores the username in the default shared preferences, opens MainMenu and finishes this screen.
 * The server message is then shown as a toast, and failures also as an alert. The remember-me box
 * gates the auto-login box through checkOptions.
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
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	// Progress Dialog
	private ProgressDialog pDialog;
	private CheckedTextView rememberMe, autoLogin;
	private EditText pass, user;
	DBAdapter myDb;
	/**
	 * Filled by getDefault and retriveLoginData; newID is the login row that storeLoginData
	 * updates.
	 */
	public static int def_theme, def_orientation, auto_login, newID_settings, newID;
	public static String def_username, def_password;
	// JSON parser class
	JSONParser jsonParser = new JSONParser();
	
	/**
	 * Keys read from the server's JSON reply.
	 */
	private static final String TAG_SUCCESS = "success"; 
	private static final String TAG_MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDB();
		getDefault();

		if (def_theme == 1) {
			setTheme(android.R.style.Theme_Holo_Light);
		}

		// Only value 1 locks portrait; both branches use the same layout.
		if (def_orientation == 1) {
			setContentView(R.layout.activity_login);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setContentView(R.layout.activity_login);
		}
		
		setTitle(R.string.title_activity_login);

		user = (EditText) findViewById(R.id.username);
		pass = (EditText) findViewById(R.id.password);

		rememberMe = (CheckedTextView) findViewById(R.id.remember_me);
		// A CheckedTextView does not toggle on click, so each listener flips its own state.
		rememberMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rememberMe.isChecked()) {
					rememberMe.setChecked(false);
				} else {
					rememberMe.setChecked(true);
				}
				checkOptions();
			}
		});
		autoLogin = (CheckedTextView) findViewById(R.id.automatic_login);
		autoLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (autoLogin.isChecked()) {
					autoLogin.setChecked(false);
				} else {
					autoLogin.setChecked(true);
				}
			}
		});

		// Runs before the remembered data loads, so auto-login starts unchecked and disabled
		// unless a remembered name turns remember-me on.
		checkOptions();

		retriveLoginData();

		// warn if there is no internet
		if (Utility.isNetworkAvailable(this) == false) {
			noInternet();
		}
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

	/**
	 * Turning remember-me off also clears and disables auto-login, so auto-login can never stay on
	 * without remember-me.
	 */
	public void checkOptions() {
		if (rememberMe.isChecked()) {
			autoLogin.setEnabled(true);
		} else {
			autoLogin.setChecked(false);
			autoLogin.setEnabled(false);
		}
	}

	public void noInternet() {
		Utility.toast_s("No internet connection detected, you can't procide further from this screen",getApplicationContext());
	}

	public void forgot(View view) {
		Intent openForgot = new Intent(Login.this, ForgotPassword.class);
		startActivity(openForgot);
	}

	public void register(View view) {
		Intent openRegister = new Intent(Login.this, Register.class);
		startActivity(openRegister);
	}

	public void login(View view) {
		if (Utility.isNetworkAvailable(this) == true) {
			new AttemptLogin().execute();
		} else {
			noInternet();
		}
	}

	public void storeLoginData(String username, String password, int login) {
		// Saves to row newID, which retriveLoginData read from login row 1.
		myDb.updateLogin(newID, username, password, login);
	}

	private void getDefault() {
		Cursor cursor = myDb.getRow(1);
		if (cursor.moveToFirst()) {
			do {
				newID_settings = cursor.getInt(DBAdapter.COL_ROWID);
				def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
				def_theme = cursor.getInt(DBAdapter.COL_THEME);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Only a non-empty remembered name checks remember-me, and only then can the stored flag check
	 * auto-login.
	 */
	public void retriveLoginData() {
		Cursor cursor = myDb.getLogin(1);
		if (cursor.moveToFirst()) {
			do {
				newID = cursor.getInt(DBAdapter.COL_ROWID);
				def_username = cursor.getString(DBAdapter.COL_USERNAME);
				def_password = cursor.getString(DBAdapter.COL_PASSWORD);
				auto_login = cursor.getInt(DBAdapter.COL_LOGIN);
			} while (cursor.moveToNext());
			user.setText(def_username);
			pass.setText(def_password);

			if (def_username.length() > 0) {
				rememberMe.setChecked(true);
				checkOptions();
				if(auto_login==1){
					autoLogin.setChecked(true);
				}
			}
		}
		cursor.close();
		// Logs in automatically only with network access, a non-empty name and password, and the
		// auto flag set to 1.
		if (Utility.isNetworkAvailable(this) == true && def_username.length()>0 && def_password.length()>0 && auto_login==1)
			new AttemptLogin().execute();
	}

	/**
	 * Background Async Task that sends the login request
	 * */
	class AttemptLogin extends AsyncTask<String, String, String> {
		/**
		 * Set in the background and read in onPostExecute; it stays 0 if the reply cannot be
		 * parsed.
		 */
		int success;
		
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Login.this);
			pDialog.setMessage("Attempting login...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		/**
		 * Logging in
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			String username = user.getText().toString();
			// A typed password is hashed; only a 128-character lowercase hex string equal to the
			// stored password is sent unchanged.
			String password = pass.getText().toString();
			// a remembered login fills the field with the stored SHA-512 hash, which is sent as it is
			String password_SHA = password.equals(def_password) && password.matches("[0-9a-f]{128}") ? password
					: Utility.computeSHAHash(password);
			// Stays null on a JSONException, so onPostExecute shows nothing.
			String message = null;

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("password", password_SHA));

				JSONObject json = jsonParser.makeHttpRequest(Utility.LOGIN_URL, "POST", params);	
				
				success = json.getInt(TAG_SUCCESS);
				
				if (success == 1) {
					// The stored password is the hash, which is what later lets the
					// remembered-password check above recognise it.
					if(rememberMe.isChecked()){
						int login = Utility.boolToInt(autoLogin.isChecked());
						storeLoginData(username, password_SHA, login);
					}
					
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Login.this);
				    SharedPreferences.Editor edit = sp.edit();
				    edit.putString("username", username);
				    edit.commit();
				    
					Intent openMain = new Intent(Login.this, MainMenu.class);
					startActivity(openMain);
					finish();
					// The message is still read after finish so the toast can show it.
					message = json.getString(TAG_MESSAGE);
				} else {
					// login failed
					message = json.getString(TAG_MESSAGE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return message;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once the request is done
			pDialog.dismiss();
			// The argument carries the server message; a failed login shows it as both a toast and
			// an alert.
			if (file_url != null) {
				Utility.toast_s(file_url, getApplicationContext());
				
				if(success != 1){
					Utility.alert(Login.this, file_url);
				}
			}
		}
	}
}
