/*
 * Backs the list of pending friend requests. Each row shows a Friend_profile's username, display
 * name and number, with accept and deny buttons. A click stores that row's username in the static
 * friend_username and opens a confirmation dialog. On Yes it starts an Accept or Deny AsyncTask
 * and sets Friends.needToRefresh, so the Friends timer reloads both lists. Each task reads the
 * stored username from default shared preferences, POSTs both names through jsonParser, and on
 * completion dismisses the shared pDialog and shows the server's message. The Context must be an
 * Activity, because getView casts it to get a LayoutInflater.
 */
package com.example.mapstest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend_adapter_pending extends ArrayAdapter<Friend_profile> {
	Context context;
	int layoutResourceId;
	private static final String TAG_SUCCESS  = "success";
	private static final String TAG_MESSAGE  = "message";
	JSONParser jsonParser = new JSONParser();
	/**
	 * Static, so every instance of the adapter shares it. The last button clicked sets it, and the
	 * dialogs and tasks read whatever value it holds when they run.
	 */
	private static String friend_username;
	/**
	 * Shared by Accept and Deny. Each onPreExecute replaces it, so onPostExecute dismisses
	 * whichever dialog was created most recently.
	 */
	private  ProgressDialog pDialog;
	ArrayList<Friend_profile> data = new ArrayList<Friend_profile>();
	/**
	 * Keeps its own reference to the list passed to the superclass, so getView indexes the same
	 * items that ArrayAdapter counts.
	 */
	public Friend_adapter_pending(Context context, int layoutResourceId, ArrayList<Friend_profile> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		 
	}
 
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		UserHolder holder = null;
		
		// A new row is inflated and its views looked up only once. A recycled row reuses the
		// UserHolder stored in its tag.
		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
	 
			holder = new UserHolder();
			holder.text_username = (TextView) row
					.findViewById(R.id.friend_username);
			holder.text_display_name = (TextView) row
					.findViewById(R.id.friend_display_name);
			holder.text_number = (TextView) row
					.findViewById(R.id.friend_number);
			holder.text_button_accept = (Button) row
					.findViewById(R.id.friend_button_accept);
			holder.text_button_deny = (Button) row
					.findViewById(R.id.friend_button_deny);
			row.setTag(holder);
		} else {
			holder = (UserHolder) row.getTag();
	 
		}
	 
		Friend_profile user = data.get(position);
		holder.text_username.setText(user.getUsername());
		holder.text_display_name.setText(user.getDisplay_name());
		holder.text_number.setText(user.getNumber());
		
		// Listeners are reassigned on every call because a recycled row may now show a different
		// position. The captured position picks the username when the button is clicked.
		holder.text_button_accept.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				friend_username = data.get(position).getUsername().toString();
				buildAlertMessageAccept();
			}	
		}); 
		
		holder.text_button_deny.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				friend_username = data.get(position).getUsername().toString();
				buildAlertMessageDeny();
			}	
		}); 
		
		return row;
	}
	
	private void buildAlertMessageAccept() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The message uses friend_username as it is when the dialog opens. With
		// setCancelable(false), only Yes or No closes the dialog.
		builder.setMessage("Are you sure you want to accept \"" + friend_username + "\" as a friend?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		        	   new Accept().execute();
		        	   // The flag is set right after the task starts, not when it finishes, so the
		        	   // Friends timer may start a reload before the server has answered.
		        	   Friends.needToRefresh = true;
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void buildAlertMessageDeny() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Are you sure you want to deny \"" + friend_username + "\" your friendship?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		        	   new Deny().execute();
		        	   // As in the accept dialog, the flag is raised while Deny is still running
		        	   // in the background.
		        	   Friends.needToRefresh = true;
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
		                dialog.cancel();
		           }
		       });
		final AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Sends the accept request off the UI thread. onPreExecute and onPostExecute run on the UI
	 * thread before and after it.
	 */
	class Accept extends AsyncTask<String, String, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Accepting friendship..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Falls back to "anon" when no username has been stored.
			String username = sp.getString("username", "anon");
			// Reads the static field on the background thread, so it holds the username from the
			// most recent click.
			String friends_accepted = friend_username;
			int success;
			String file_url = null;
			JSONObject json;
			
			
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("friends_accepted", friends_accepted));

				json = jsonParser.makeHttpRequest(Utility.ACCEPT_FRIEND_URL, "POST", params);
				success = json.getInt(TAG_SUCCESS);
				// Both branches read the same message field, so a refusal reaches the user the
				// same way a success does.
				if (success == 1) {
					file_url = json.getString(TAG_MESSAGE);
					
				} else {
					file_url = json.getString(TAG_MESSAGE);
				}
			} catch (JSONException e) {
				// A reply missing success or message leaves file_url null, and onPostExecute then
				// shows nothing.
				e.printStackTrace();
				
			}
			
			return file_url;
		}
		protected void onPostExecute(String file_url) {
			
			// Dismisses whichever dialog pDialog holds now. That is this task's dialog unless
			// another task started in the meantime.
			pDialog.dismiss();

			if (file_url != null){
				// The server message is shown twice, first as a toast and then as an alert.
				Utility.toast(file_url, context);
				Utility.alert(context, file_url);
			}

		}

		
	}
	
	/**
	 * Works the same as Accept, but sends the name as friends_denied to DENY_FRIEND_URL.
	 */
	class Deny extends AsyncTask<String, String, String> {
		
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("Denying friendship..");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String username = sp.getString("username", "anon");
			String friends_denied = friend_username;
			int success;
			String file_url = null;
			JSONObject json;
			
			
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("friends_denied", friends_denied));

				
				json = jsonParser.makeHttpRequest(Utility.DENY_FRIEND_URL, "POST", params);
				success = json.getInt(TAG_SUCCESS);
				if (success == 1) {
					file_url = json.getString(TAG_MESSAGE);
					
				} else {
					file_url = json.getString(TAG_MESSAGE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
			}
			
			return file_url;
		}
		protected void onPostExecute(String file_url) {
			
			pDialog.dismiss();

			if (file_url != null){
				Utility.toast(file_url, context);
				Utility.alert(context, file_url);
			}



		}

		
	}
 
	/**
	 * Stored in each row's tag so that recycled rows skip findViewById.
	 */
	static class UserHolder {
		TextView text_username;
		TextView text_display_name;
		TextView text_number;
		Button text_button_accept;
		Button text_button_deny;
	}
  
}
