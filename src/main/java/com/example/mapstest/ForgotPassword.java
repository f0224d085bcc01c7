/*
 * Asks the server to recover an account from the text in the email field. onCreate loads theme and
 * orientation from settings row 1 before it sets the layout. recoverAccount starts RecoverUser,
 * which posts that text as "username" to Utility.RECOVER_URL. It records the success code in
 * success_2 and the mail flag in mail_sent. onPostExecute builds its message from those two fields
 * and the server's message string.
 */
package com.example.mapstest;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword extends Activity 
{
	JSONParser jsonParser = new JSONParser(); 
	
	DBAdapter myDb;
	private ProgressDialog pDialog;
	
	/**
	 * This holds the "email_sent" array from a successful reply; only its first object's "mail"
	 * boolean is read.
	 */
	private JSONArray mail_data = null;
	
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	
	private static final String TAG_EMAIL_SENT = "email_sent";
	private static final String TAG_EMAIL = "mail";
	
	private EditText email_text;
	
	public static int def_orientation, def_theme, newID_settings;
	
	/**
	 * mail_sent and success_2 are written on the background thread and read in onPostExecute,
	 * which runs after doInBackground returns.
	 */
	public boolean mail_sent=false;
	public int success_2=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		openDB();
		getDefault();
		if(ForgotPassword.def_theme==1)
		{		
			setTheme(android.R.style.Theme_Holo_Light);
		}
		if(def_orientation==1)
		{
			setContentView(R.layout.activity_forgot_password);
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(def_orientation==2)
		{
			setContentView(R.layout.activity_forgot_password);
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else
			setContentView(R.layout.activity_forgot_password);
		
		email_text = (EditText) findViewById(R.id.email);
	}
	
	@Override
	protected void onDestroy() 
	{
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
		
		// Each returned row overwrites the statics, so the last row wins; with no row they keep
		// their earlier values.
		Cursor cursor = myDb.getRow(1);
        if (cursor.moveToFirst())
        do {
        	newID_settings = cursor.getInt(DBAdapter.COL_ROWID);
        	def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
        	def_theme = cursor.getInt(DBAdapter.COL_THEME);
			}while (cursor.moveToNext());		   
        cursor.close();
	}
	
	public void recoverAccount(View view)
	{
		// Only an empty field is rejected; any other text is sent to the server unchanged.
		if (email_text.getText().toString().isEmpty()) 
		{
			Utility.toast("All fields must be filled", getApplicationContext());
		}
		else
			new RecoverUser().execute();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back just finishes this activity, which returns to whatever activity started it.
		finish();
	}
	
	class RecoverUser extends AsyncTask<String, String, String> 
	{ 
		@Override 
		protected void onPreExecute() 
		{ 
			super.onPreExecute(); 
			pDialog = new ProgressDialog(ForgotPassword.this); 
			pDialog.setMessage("Recovering account data..."); 
			pDialog.setIndeterminate(false); 
			pDialog.setCancelable(true); 
			pDialog.show(); 
		} 
		@Override 
		protected String doInBackground(String... args) 
		{ 
			// This is reset on every run, so a reply without the mail flag is not reported as a
			// sent email.
			mail_sent=false;
			String username = email_text.getText().toString();
			String network = Utility.RECOVER_URL;
			JSONObject json;	
			String response = null;
			
			try
			{ 
				List<NameValuePair> params = new ArrayList<NameValuePair>(); 
				params.add(new BasicNameValuePair("username", username)); 
		 		
		 		json =jsonParser.makeHttpRequest(network,"POST", params);
		 		int success = json.getInt(TAG_SUCCESS);
		 		success_2 = success;
		 		
		 		// On success the reply must hold a non-empty "email_sent" array; otherwise
		 		// getJSONObject throws, the catch is taken and response stays null.
		 		if (success == 1) 
				{ 
					mail_data = json.getJSONArray(TAG_EMAIL_SENT);
					JSONObject c = mail_data.getJSONObject(0);
					mail_sent=c.getBoolean(TAG_EMAIL);
					response = json.getString(TAG_MESSAGE);
		 			
				}
				else 
				{
					response = json.getString(TAG_MESSAGE);
				}
			} 
			catch (JSONException e) 
			{ 
				e.printStackTrace(); 
			}
			return response;
		}
		@Override 
		protected void onPostExecute(String file_url) 
		{ 
			pDialog.dismiss();
			String info = "";
			// mail_sent only matters when the server reported success; otherwise info stays empty.
			if(success_2==1)
			{
				if(mail_sent==true)	
					info = " A new password has been sent to that email address.";
				else
					info = "Email was not sent succesfuly, please contact the developer";
			}
			// The exact server text picks the branch. For example, success 1, mail true and the
			// message "The user found in the database." give a toast of that message plus an alert
			// of it followed by the sent-password line. Any other message, including null, is
			// shown alone and info is dropped.
			if (!"The user found in the database.".equals(file_url))
			{
				Utility.alert(ForgotPassword.this, file_url);
			}
			
			else
			{
				info = "The user found in the database."+"\n"+info;
				Utility.toast(file_url, getApplicationContext());
				Utility.alert(ForgotPassword.this, info);
			}
		}	
	}
}
