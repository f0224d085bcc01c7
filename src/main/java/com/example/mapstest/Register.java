/*
 * Registers a new account. onCreate first reads settings row 1 through DBAdapter, so a stored
 * theme can be applied before the layout is set and a stored orientation right after. register
 * checks the form fields in a fixed order and starts CreateUser only when every check passes and a
 * network is available. CreateUser shows pDialog, posts the hashed password and the other fields
 * to Utility.REGISTER_URL through JSONParser, then reports the server's message. The success
 * field, written in the background step, decides in onPostExecute whether an alert is shown as
 * well.
 */
package com.example.mapstest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.EditText;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity
{
JSONParser jsonParser = new JSONParser();
private ProgressDialog pDialog;
DBAdapter myDb;
/**
 * Static, so the values from the last getDefault call are shared by every instance; they stay 0
 * until a settings row has been read.
 */
public static int newID_settings;
public static int def_orientation;
public static int def_theme;
private static final String TAG_SUCCESS = "success";
private static final String TAG_MESSAGE = "message";
private EditText user, pass, disp_name, phone, pass_repeat;
/**
 * register needs a password longer than this, so with 5 at least 6 characters are required.
 */
private static int minLength = 5;


@Override
protected void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    
    openDB();
    // getDefault must run after openDB because it queries myDb, and before setTheme because a
    // theme only takes effect if it is set before setContentView.
    getDefault();

	// 1 selects Holo Light; any other value keeps the activity's default theme.
	if (def_theme == 1)
	{
		this.setTheme(android.R.style.Theme_Holo_Light);
	}
	
 	// 1 locks portrait and 2 locks landscape; any other value leaves the orientation to the
 	// system.
 	if (def_orientation == 1)
 	{
	setContentView(R.layout.activity_register);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
 	}
 	else if (def_orientation == 2)
 	{
	setContentView(R.layout.activity_register);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
 	}
 	else
   {
	setContentView(R.layout.activity_register);
   }

    user = (EditText) findViewById(R.id.username);
    pass = (EditText) findViewById(R.id.password);
	pass_repeat = (EditText) findViewById(R.id.password_repeat);
    disp_name = (EditText) findViewById(R.id.display_name);
    phone = (EditText) findViewById(R.id.phone_number);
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
    Cursor c = myDb.getRow(1);
    // An empty cursor leaves the static settings unchanged.
    if (c.moveToFirst()) {
        do {
        	newID_settings = c.getInt(DBAdapter.COL_ROWID);
        	def_orientation = c.getInt(DBAdapter.COL_ORIENTATION);
			def_theme = c.getInt(DBAdapter.COL_THEME);		
        } while (c.moveToNext());
    }
    c.close();
}

// validates the input and creates the user
public void register (View view) {
	
	// Checks run in order: any empty field, email format, password match, length, phone format,
	// then network. The first one that fails shows its toast and nothing is sent.
	if (user.getText().toString().isEmpty() || pass.getText().toString().isEmpty() || pass_repeat.getText().toString().isEmpty() || disp_name.getText().toString().isEmpty() || phone.getText().toString().isEmpty())
	{
		Utility.toast("All fields must be filled", getApplicationContext());
	}
	else
	{
		// check if the email is correctly written
		if (Utility.isEmailValid(user.getText().toString()))
		{
			if (pass.getText().toString().equals(pass_repeat.getText().toString()))
			{	
				// For example, "abcde" (5 characters) is rejected and "abcdef" (6 characters)
				// passes.
				if (pass.getText().toString().length() > minLength)
				{								
					if (PhoneNumberUtils.isGlobalPhoneNumber(phone.getText().toString()))
					{
					if(Utility.isNetworkAvailable(this))
					{	
						// The task reads the EditTexts itself, so nothing is passed to execute.
						new CreateUser().execute();
					}
					else
					{
						Utility.toast("No internet access", getApplicationContext());
					}
					}
					else
					{
						Utility.toast("Not a valid phone number format", getApplicationContext());
					}
				}
				else
				{
					Utility.toast("Password is too short", getApplicationContext());
				}

			}
			else
			{
				Utility.toast("Passwords do NOT match", getApplicationContext());
			}
		}
		else
		{ 
			Utility.toast("Email is not in email format", getApplicationContext());
		}
	}
}



class CreateUser extends AsyncTask<String, String, String> {
	    /**
	     * Written in doInBackground and read in onPostExecute to decide whether an alert is shown.
	     */
	    int success;
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog = new ProgressDialog(Register.this);
	        pDialog.setMessage("Creating User...");
	        pDialog.setIndeterminate(false);
	        pDialog.setCancelable(true);
	        pDialog.show();
	    }

	    @Override
	    protected String doInBackground(String... args) {
	        String username = user.getText().toString();
	        String password = pass.getText().toString();
	        String display_name = disp_name.getText().toString();
	        String number = phone.getText().toString();
	        
	        // Only the SHA-512 hex digest of the password leaves the device.
	        String password_SHA = Utility.computeSHAHash(password);

	        try {
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            params.add(new BasicNameValuePair("username", username));
	            params.add(new BasicNameValuePair("password", password_SHA));
	            params.add(new BasicNameValuePair("display_name", display_name));
	            params.add(new BasicNameValuePair("number", number));

	            JSONObject json = jsonParser.makeHttpRequest(Utility.REGISTER_URL, "POST", params);

	            // A missing key throws JSONException, which is caught below, and the task then
	            // returns null.
	            success = json.getInt(TAG_SUCCESS);
	            if (success == 1) {
	                // On success the activity closes, and the server message is still returned for
	                // the toast.
	                finish();
	                return json.getString(TAG_MESSAGE);
	            }
	            else
	            {
	                return json.getString(TAG_MESSAGE);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    	
			return null;

	    }

	    @Override
	    protected void onPostExecute(String file_url) {
	    	
	        pDialog.dismiss();
	        // A null result means the reply could not be read, so only the progress dialog is
	        // dismissed.
	        if (file_url != null)
	        {
	    		Utility.toast(file_url, getApplicationContext());
	        	
	        	// A failed registration shows the message twice, as a toast and as a modal alert
	        	// that must be acknowledged.
	        	if (success != 1)
	    	   	{
	    			Utility.alert(Register.this, file_url);
	    	   	}
	        }

	    }

	}
 }
