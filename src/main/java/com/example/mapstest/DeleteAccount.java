/*
 * Lets the signed-in user delete their account after typing their password again. onCreate opens
 * the local DBAdapter and reads settings row 1 for theme and orientation. The button handler
 * deleteAccount checks the password and the network, then asks for confirmation. On "Yes",
 * AccountDelete posts the stored username and a SHA hash of the password to Utility.DELETE_URL. If
 * the server reports success, onPostExecute clears the local login row and the stored username,
 * then opens Login. The static fail flag carries the outcome from the background step to the UI
 * step.
 */
package com.example.mapstest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class DeleteAccount extends Activity {
	
	JSONParser jsonParser = new JSONParser(); 
	DBAdapter myDb;
	private ProgressDialog pDialog;
	
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	
	private EditText pass;
	
	/**
	 * These are static, so every instance shares them and they last until the process ends;
	 * getDefault and retriveLoginData fill them from the local database before they are used.
	 */
	public static int def_orientation, def_theme, newID_login,newID_settings;
	
	/**
	 * deleteAccount requires length() > minLength, so with 5 a 5-character password is rejected as
	 * too short and a 6-character one is accepted.
	 */
	private static int minLength = 5;
	
	/**
	 * AccountDelete.doInBackground sets this, and onPostExecute reads it to choose between signing
	 * out and only showing the server message.
	 */
	public static boolean fail = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDB();
		getDefault();
		// The theme must be applied before setContentView inflates the layout, which is why
		// getDefault runs first; orientation 1 is portrait, 2 is landscape, and any other value
		// keeps the system default.
		if(DeleteAccount.def_theme==1)
		{		
			setTheme(android.R.style.Theme_Holo_Light);
		}
		if(def_orientation==1)
		{
			setContentView(R.layout.activity_delete_account);
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(def_orientation==2)
		{
			setContentView(R.layout.activity_delete_account);
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
			setContentView(R.layout.activity_delete_account);
		
		pass = (EditText) findViewById(R.id.password);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		closeDB();
	}
	
	private void openDB() 
	{ 
		myDb = new DBAdapter(this);
		myDb.open();
	}
	
	private void closeDB() 
	{ 
		myDb.close();
	}
	
	private void getDefault() 
	{ 
		
		// Each row the cursor returns overwrites the fields, so the last row wins; if no row comes
		// back, the statics keep whatever values they already had.
		Cursor cursor = myDb.getRow(1);
        if (cursor.moveToFirst())
        do {
        	newID_settings = cursor.getInt(DBAdapter.COL_ROWID);
        	def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
        	def_theme = cursor.getInt(DBAdapter.COL_THEME);
			}while (cursor.moveToNext());		   
        cursor.close();
	}
	
	public void retriveLoginData()
	{
        Cursor cursor = myDb.getLogin(1);
        if (cursor.moveToFirst())
        do {
        	newID_login = cursor.getInt(DBAdapter.COL_ROWID);			
		} while (cursor.moveToNext());
        cursor.close();
	}
	
	private void buildAlertMessageDelete()
	{
		// onPostExecute needs newID_login to blank the stored login, so it is loaded before the
		// task can be started from the dialog.
		retriveLoginData();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete your account?")
        .setCancelable(false)
        .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		new AccountDelete().execute();
        	}
        })
        .setNegativeButton("No", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	public void signOUT()
	{
		Intent openLogin = new Intent(this, Login.class);
		startActivity(openLogin);	
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back goes to Profile instead of the previous activity, and this activity is finished so
		// it does not stay on the stack.
		Intent openProfile = new Intent(this, Profile.class);
		startActivity(openProfile);
		finish();
	}
	
	public void deleteAccount(View view)
	{
		// The checks run in order: empty field, then length, then network; the confirmation dialog
		// appears only when all three pass.
		if (pass.getText().toString().isEmpty()) 
		{
			Utility.toast("Password field is empty", getApplicationContext());
		}
		else if (pass.getText().toString().length() > minLength) 
		{
			if (Utility.isNetworkAvailable(this))
			{
				buildAlertMessageDelete();
			}
			else
				Utility.toast("No internet access", getApplicationContext());
		}
		else
			Utility.toast("Password is too short", getApplicationContext());
	}
	
	class AccountDelete extends AsyncTask<String, String, String>
	{ 
		@Override 
		protected void onPreExecute() 
		{ 
			super.onPreExecute(); 
			// a failure of an earlier attempt must not affect this one
			fail = false;
			pDialog = new ProgressDialog(DeleteAccount.this); 
			pDialog.setMessage("Deleting account..."); 
			pDialog.setIndeterminate(false); 
			// Cancelling only dismisses the dialog; nothing here stops the background request,
			// which keeps running.
			pDialog.setCancelable(true); 
			pDialog.show(); 
		}
		
		@Override 
		protected String doInBackground(String... args)
		{ 
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DeleteAccount.this);
			// The username falls back to "anon" when none is stored; the password is sent only as
			// the hash from Utility.computeSHAHash.
			String username = sp.getString("username", "anon");
			String password = pass.getText().toString();
			String password_SHA = Utility.computeSHAHash(password);
			String network = Utility.DELETE_URL;
			JSONObject json;	
			String response = null;
			
			try
			{ 
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				params.add(new BasicNameValuePair("username", username)); 
				params.add(new BasicNameValuePair("password", password_SHA));
		 		
		 		json =jsonParser.makeHttpRequest(network,"POST", params);
		 		// A success value of 1 means the account was deleted; any other value marks the
		 		// attempt failed, and a JSONException leaves response null.
		 		int success = json.getInt(TAG_SUCCESS);
		 		
		 		if (success == 1) 
				{ 
		 			finish();
					response = json.getString(TAG_MESSAGE);
		 			
				}
				else 
				{
					{
						fail=true;
						response = json.getString(TAG_MESSAGE);
					}
				}
			} 
			catch (JSONException e) 
			{ 
				fail=true;
				e.printStackTrace(); 
			}
			return response;
		}
		@Override 
		protected void onPostExecute(String file_url)
		{ 
			pDialog.dismiss();
			if (file_url!=null)
			Utility.toast(file_url, getApplicationContext());
			if (fail==false)
			{
				Utility.alert(DeleteAccount.this, file_url+"\nYou will be signed out now");
				// This blanks the local login row and removes the stored username; commit writes
				// synchronously, so the preference is already gone when signOUT opens Login.
				myDb.updateLogin(newID_login, "", "", 0);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DeleteAccount.this);
				sp.edit().remove("username").commit();
				signOUT();
			}
			else
				Utility.alert(DeleteAccount.this, file_url);
		}	
	}
}
