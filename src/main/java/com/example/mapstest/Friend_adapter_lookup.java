/*
 * A list adapter for user lookup results: each row shows username, display name and number, plus a
 * friend-request button. Tapping the button stores that row's username in the static
 * friend_username and asks for confirmation. On "Yes", it starts Request and sets
 * Friends_new.needToRefresh. Request posts the stored username and the chosen name as
 * "friends_pending" to Utility.FRIEND_REQUEST_URL. It then shows the server message as a toast and
 * an alert. The context must be an Activity, because getView casts it to get a LayoutInflater.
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

public class Friend_adapter_lookup extends ArrayAdapter<Friend_profile>
{
	Context context;
	int layoutResourceId;
	/**
	 * This caches a row's views in the row's tag, so recycled rows skip findViewById.
	 */
	static class UserHolder
	{
		TextView text_username;
		TextView text_display_name;
		TextView text_number;
		Button text_button_request;
		
	}
	/**
	 * The constructor replaces this with the caller's list, so changes made by either side are
	 * seen by both.
	 */
	ArrayList<Friend_profile> data = new ArrayList<Friend_profile>();
	
	JSONParser jsonParser = new JSONParser();
	
	private ProgressDialog pDialog;
	
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	
	public Friend_adapter_lookup(Context context, int layoutResourceId, ArrayList<Friend_profile> data)
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) 
	{
		View row = convertView;
		UserHolder holder = null;
		
		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent,false);
			holder = new UserHolder();
			holder.text_username = (TextView)row.findViewById(R.id.friend_username);
			holder.text_display_name = (TextView)row.findViewById(R.id.friend_display_name);
			holder.text_number = (TextView)row.findViewById(R.id.friend_number);
			holder.text_button_request = (Button) row.findViewById(R.id.friend_button_request);
			
			row.setTag(holder);
		}
		else
		{
			holder = (UserHolder)row.getTag();
		}
				
		Friend_profile friend = data.get(position);
		holder.text_username.setText(friend.getUsername());
		holder.text_display_name.setText(friend.getDisplay_name());
		holder.text_number.setText(friend.getNumber());
				
		// The listener is replaced on every bind because a recycled row can represent another
		// position; the username is taken from data when the click happens.
		holder.text_button_request.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) {
            	friend_username=data.get(position).getUsername().toString();
                buildAlertMessageRequest();
            }
        });
		
		return row;
	}
	
	/**
	 * Being static, this is shared by all instances of this adapter; the dialog text and Request
	 * both use the row clicked last.
	 */
	private static String friend_username;

	private void buildAlertMessageRequest() 
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setMessage("Are you sure you want to send \""+friend_username+"\" a friend request?")
	           .setCancelable(false)
	           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   new Request().execute();
	            	   // The refresh flag is set right after the task starts, without waiting for
	            	   // the server's reply.
	            	   Friends_new.needToRefresh = true;
	               }
	           })
	           .setNegativeButton("No", new DialogInterface.OnClickListener() 
	           {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	class Request extends AsyncTask<String, String, String>
	{
		@Override 
		protected void onPreExecute() 
		{ 
			super.onPreExecute(); 
			// Cancelling hides this dialog only; the request is not stopped.
			pDialog = new ProgressDialog(context); 
			pDialog.setMessage("Sending friendship request.."); 
			pDialog.setIndeterminate(false); 
			pDialog.setCancelable(true); 
			pDialog.show(); 
		}
		@Override 
		protected String doInBackground(String... args)
		{ 
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// The username falls back to "anon" when none is stored in the default preferences.
			String username = sp.getString("username", "anon");
			String friends_pending = friend_username;
			String network = Utility.FRIEND_REQUEST_URL;
			JSONObject json;	
			String response = null;
			
			try
			{ 
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				params.add(new BasicNameValuePair("friends_pending", friends_pending));
				
		 		json =jsonParser.makeHttpRequest(network,"POST", params);
		 		int success = json.getInt(TAG_SUCCESS);
		 		
		 		// Both branches keep the server message, so acceptance and refusal are reported
		 		// the same way; a JSONException leaves response null.
		 		if (success == 1) 
				{ 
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
			// When the response is null, no toast or alert is shown, only the progress dialog is
			// dismissed.
			if (file_url!=null)
			{
				Utility.toast(file_url, context);
				Utility.alert(context, file_url);
			}
		}
	}
}
