/*
 * Lets the user email an invite to a friend, with an optional personal message, through a server
 * endpoint, and reports how it went. onCreate opens the database and reads the stored theme and
 * orientation before inflating the layout. sendInvite, wired to a view's click, checks the address
 * and network access and then starts an InviteFriend task. That task posts the request off the UI
 * thread and leaves its result in success_2 and mail_sent, which onPostExecute reads on the UI
 * thread to build the toast and alert. The database stays open from onCreate until onDestroy.
 */
package com.example.mapstest;

import android.app.Activity;
import android.app.ProgressDialog;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends_invite extends Activity {
	/**
	 * Opened in onCreate and closed in onDestroy; getDefault needs it open.
	 */
	DBAdapter myDb;
	EditText friendEmail;
	EditText personal_message;	
	
	/**
	 * Filled by getDefault; static, so every instance of this activity sees the same values.
	 */
	public static int newID_settings;
	public static int def_orientation;
	public static int def_theme;	
	
	JSONParser jsonParser = new JSONParser(); 
    private ProgressDialog pDialog;
    
    /**
     * Keys expected in the server reply: the success flag, an email_sent array whose first object
     * carries the mail boolean, and a message text.
     */
    private static final String TAG_SUCCESS = "success";
	private static final String TAG_EMAIL_SENT = "email_sent";
	private static final String TAG_EMAIL = "mail";
	private static final String TAG_MESSAGE = "message";
	
	private JSONArray mail_data = null;
	
	/**
	 * Written by the background task and read afterwards in onPostExecute; both are reset at the
	 * start of each invite.
	 */
	public boolean mail_sent = false;
	public int success_2=0;

	@Override
	/** called when this activity is first created */
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);	
		
		// openDB must come before getDefault, which queries myDb.
		openDB();
		getDefault();
		
		// The theme is set before setContentView so the layout is inflated with it.
		if(def_theme==1)//holo light theme set
			setTheme(android.R.style.Theme_Holo_Light);
				
		
		
		// Orientation codes: 1 is portrait, 2 is landscape, and any other value, including 0 when
		// no settings row was read, leaves rotation to the device.
		if(def_orientation==1)//portrait
		{
			setContentView(R.layout.activity_friends_invite);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(def_orientation==2)//landscape
		{
			setContentView(R.layout.activity_friends_invite);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else//auto-rotation
			setContentView(R.layout.activity_friends_invite);
		
		friendEmail = (EditText) findViewById(R.id.editText_friend_email);
		personal_message = (EditText) findViewById(R.id.editText_pm);
	}
	
	protected void onDestroy(){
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
	
	private void getDefault()
	{
		// If row 1 yields no rows, the static fields keep their earlier values, which are 0 on a
		// first start: default theme and auto-rotation.
		Cursor cursor = myDb.getRow(1);	
		if (cursor.moveToFirst()) {
			do{
				newID_settings=cursor.getInt(DBAdapter.COL_ROWID);
				def_orientation=cursor.getInt(DBAdapter.COL_ORIENTATION);
				def_theme=cursor.getInt(DBAdapter.COL_THEME);
				
			}while(cursor.moveToNext());
		}
		cursor.close();
	}
	
	public void sendInvite(View v) {
		
		// Checks run in order: empty address, then format through Utility.isEmailValid, then
		// network access. A task starts only when all three pass, and each failure gives its own
		// toast.
		if (friendEmail.getText().toString().isEmpty())
			Utility.toast("Freinds email address missing!",getApplicationContext());
		else if(Utility.isEmailValid(friendEmail.getText().toString())==true)
		{
			if (Utility.isNetworkAvailable(this)) {
				new InviteFriend().execute();
			}
			else {
				Utility.toast("No internet access",getApplicationContext());
			}
		}
		else
			Utility.toast("Freinds email address is not in email format!",getApplicationContext());
	}	

	class InviteFriend extends AsyncTask<String, String, String> {
		
		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Friends_invite.this);
			pDialog.setMessage("Sending invite...");
			pDialog.setIndeterminate(false);
			// Cancelling only closes the dialog. No listener stops the task, so onPostExecute
			// still runs and calls dismiss.
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			String email_friend = friendEmail.getText().toString();
			String pm = personal_message.getText().toString();
			// The regex \n matches each newline, so "Hi\nJoin us" is sent as "Hi<br />Join us" and
			// the line breaks survive as HTML.
			String the_pm = pm.replaceAll("\\n", "<br />");
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Friends_invite.this);
			// Falls back to "anon" when no username is stored in the default preferences.
			String username = sharedPrefs.getString("username", "anon");
			
			int success;
			// Stays null if any expected key is missing, because the JSONException is caught
			// below; onPostExecute then shows no alert.
			String message = null;
			// an earlier invite's result must not show for this one
			success_2 = 0;
			mail_sent = false;
			
			try {
		        List<NameValuePair> params = new ArrayList<NameValuePair>();
		        
		        params.add(new BasicNameValuePair("username", username));
		        params.add(new BasicNameValuePair("email_friend", email_friend));
		        params.add(new BasicNameValuePair("personal_message", the_pm));	       
		        
			    JSONObject json = jsonParser.makeHttpRequest(Utility.INVITE_FRIEND_URL, 
			    		"POST", params);

			    // A missing success key throws here, so success_2 stays 0 and no mail result is
			    // reported.
			    success = json.getInt(TAG_SUCCESS); 
			    success_2=success;
			    if (success==1) {
			    	
			    	// Only the first element of email_sent is inspected.
			    	mail_data = json.getJSONArray(TAG_EMAIL_SENT); 
			    	JSONObject c = mail_data.getJSONObject(0);
			    	// mail_sent is set before the message is read. If message is then missing, the
			    	// user gets the success toast but no alert.
			    	mail_sent = c.getBoolean(TAG_EMAIL);		    			    			    		    
			    	message = json.getString(TAG_MESSAGE);
			    }
			    else			    	 
			    	message = json.getString(TAG_MESSAGE);
			  			    
			}catch (JSONException e) {
			            e.printStackTrace();
			}
			
			return message;
			
		}
		
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		
		protected void onPostExecute(String file_url) {
			
			
			 pDialog.dismiss();
	    	 String message_total="";
	    	 
	    		 // The mail result is reported only when success was 1; otherwise message_total
	    		 // stays empty.
	    		 if(success_2==1)
	    		 {
	    			 if(mail_sent)
	    			 {
	    				 message_total="Invite was sent succesfuly";
	    				 Utility.toast("Invite was sent succesfuly",getApplicationContext());	    				 
	    			 }
	    			 else
	    			 {
	    				 message_total="Invite was not sent succesfuly, please contact the developer";
	    				 Utility.toast("Invite was not sent succesfuly, please contact the developer",getApplicationContext());
	    			 }
	    		 }	    		 	
	    		 
	    	 // Example: success 1, mail true and message "OK" toasts "OK" and alerts "OK" followed
	    	 // by a newline and the sent confirmation.
	    	 if(file_url!=null)
	    	 {
	    		 message_total=file_url+"\n"+message_total;
	    		 Utility.toast(file_url, getApplicationContext());
	    		 Utility.alert(Friends_invite.this, message_total);
	    	 }
			
		}
	}	
	
	

}
