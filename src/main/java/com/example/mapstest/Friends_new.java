/*
 * Searches a server for people matching a typed term and lists them, leaving out anyone already
 * stored locally as a friend; it also opens the invite screen. onCreate loads the stored settings,
 * fills friendsArray from the friends table, and starts a Timer that checks the public static
 * needToRefresh flag every 100 ms on the UI thread. search runs FriendsRetrival_lookup, which
 * fills list_friends_lookup from the response; its onPostExecute calls refreshFriends, which
 * filters the results against friendsArray and sets a new adapter. The timer is cancelled in
 * onDestroy, or earlier when sendInvite opens Friends_invite.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends_new extends Activity {
	DBAdapter myDb;
	
	public static int newID_settings;
	public static int def_orientation;
	public static int def_theme;

	EditText searchFor_text;
	ListView userList_lookup;
	/**
	 * Static, so the adapter and its backing list outlive a single instance of the activity.
	 * FriendArray_lookup is cleared and refilled by refreshFriends.
	 */
	static Friend_adapter_lookup userAdapter_lookup;
	Button inviteButton;
	static ArrayList<Friend_profile> FriendArray_lookup = new ArrayList<Friend_profile>();
	/**
	 * Usernames of stored friends, filled by retriveFriends and used as the filter in
	 * refreshFriends.
	 */
	static ArrayList<String> friendsArray = new ArrayList<String>();
	/**
	 * Other code can set this to true to make the timer rebuild the list once on its next tick.
	 */
	public static boolean needToRefresh = false;

	private ProgressDialog pDialog_lookup;
	/**
	 * Replaced by a new list at the start of each search, holding one map per returned profile
	 * keyed by the TAG names.
	 */
	private ArrayList<HashMap<String, String>> list_friends_lookup;
	JSONParser jsonParser = new JSONParser();
	private JSONArray profile_data = null;

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_PROFILE = "profile";
	private static final String TAG_MESSAGE = "message";

	private static final String TAG_USERNAME = "username";
	private static final String TAG_DISPLAY_NAME = "display_name";
	private static final String TAG_NUMBER = "number";

	private Timer refreshTimer;

	@Override
	/** called when this activity is first created */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openDB();
		getDefault();

		if (def_theme == 1)// holo light theme set
			setTheme(android.R.style.Theme_Holo_Light);

		if (def_orientation == 1)// portrait
		{
			setContentView(R.layout.activity_friends_new);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (def_orientation == 2)// landscape
		{
			setContentView(R.layout.activity_friends_new);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else
			// auto-rotation
			setContentView(R.layout.activity_friends_new);

		// Loads the local friends before any search, so the first result list is already filtered.
		retriveFriends();
		searchFor_text = (EditText) findViewById(R.id.searchFor_person);
		userList_lookup = (ListView) findViewById(R.id.friends_listView_lookup);
		inviteButton = (Button) findViewById(R.id.button_invite);

		// The TimerTask runs on the timer's own thread, so the work is posted through
		// runOnUiThread because refreshFriends touches views; it starts with no delay and then
		// runs every 100 ms.
		refreshTimer = new Timer();
		refreshTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (needToRefresh) {
							// The flag is cleared before the rebuild, so one request causes
							// exactly one refresh.
							needToRefresh = false;
							refreshFriends();
						}
					}
				});

			}

		}, 0, 100);
	}

	protected void onDestroy() {
		super.onDestroy();
		// The null check covers the case where sendInvite has already cancelled and cleared the
		// timer.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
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

	public void search(View v) {
		new FriendsRetrival_lookup().execute();
	}

	public void sendInvite(View v) {

		// Nothing here restarts the timer, so the flag is not polled again unless onCreate runs
		// again.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}

		Intent openInvite = new Intent(this, Friends_invite.class);
		startActivity(openInvite);
	}

	public void refreshFriends() {
		// list_friends_lookup must have been assigned by a search before this runs.
		FriendArray_lookup.clear();
		// Each result is checked by username against friendsArray. For example, with results alice
		// and bob and bob stored as a friend, the list shows alice and a toast names bob.
		for (int i = 0; i < list_friends_lookup.size(); i++) {
			String username = list_friends_lookup.get(i).get(TAG_USERNAME);
			String display_name = list_friends_lookup.get(i).get(TAG_DISPLAY_NAME);
			String number = list_friends_lookup.get(i).get(TAG_NUMBER);
			if(friendsArray.contains(username))
			{
				Utility.toast(username+" is already a friend you yours and will not be displayed",this);
			}
			else			
				FriendArray_lookup.add(new Friend_profile(username, display_name, number));
		}

		// A new adapter is built on each refresh, over the same static list.
		userAdapter_lookup = new Friend_adapter_lookup(Friends_new.this,
				R.layout.friend_profile_lookup, FriendArray_lookup);
		// Turning off item focus lets row clicks reach the ListView instead of focusable child
		// views.
		userList_lookup.setItemsCanFocus(false);
		userList_lookup.setAdapter(userAdapter_lookup);
	}

	public void retriveFriends() {
		Cursor cursor = myDb.getAllRowsFriends();

		// Cleared first, so calling this again does not pile up duplicates from earlier loads.
		friendsArray.clear();

		if (cursor.moveToFirst()) {
			do {

				String username = cursor.getString(DBAdapter.COL_USERNAME);
				friendsArray.add(username);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	class FriendsRetrival_lookup extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog_lookup = new ProgressDialog(Friends_new.this);
			pDialog_lookup.setMessage("Searching for person...");
			pDialog_lookup.setIndeterminate(false);
			pDialog_lookup.setCancelable(true);
			pDialog_lookup.show();
		}

		@Override
		protected String doInBackground(String... arg0) {

			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Friends_new.this);
			String username = sharedPrefs.getString("username", "anon");

			// The term is sent as typed, with no check for an empty string.
			String search_for = searchFor_text.getText().toString();
			
			int success;
			String message = null;

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("search_for", search_for));
				params.add(new BasicNameValuePair("username", username));

				// Created before the request, so a reply with success other than 1, or a parse
				// error, leaves an empty list and refreshFriends clears the display.
				list_friends_lookup = new ArrayList<HashMap<String, String>>();

				JSONObject json = jsonParser.makeHttpRequest(Utility.SEARCH_PERSON_URL, "POST", params);

				// A missing success key throws and is caught below, so the returned message stays
				// null.
				success = json.getInt(TAG_SUCCESS);

				if (success == 1) {

					profile_data = json.getJSONArray(TAG_PROFILE);

					for (int i = 0; i < profile_data.length(); i++) {

						JSONObject c = profile_data.getJSONObject(i);

						// All three keys are required. A missing one throws and ends the loop, and
						// profiles read before it stay in the list.
						String tmp_username = c.getString(TAG_USERNAME);
						String tmp_display_name = c.getString(TAG_DISPLAY_NAME);
						String tmp_number = c.getString(TAG_NUMBER);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_USERNAME, tmp_username);
						map.put(TAG_DISPLAY_NAME, tmp_display_name);
						map.put(TAG_NUMBER, tmp_number);

						list_friends_lookup.add(map);
					}

					message = json.getString(TAG_MESSAGE);
				}

				else
					message = json.getString(TAG_MESSAGE);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return message;

		}

		protected void onPostExecute(String file_url) {
			// The list is rebuilt even after a failed search; the toast appears only when the
			// server sent a message.
			refreshFriends();

			pDialog_lookup.dismiss();
			if (file_url != null) {
				Utility.toast_s(file_url, getApplicationContext());
			}
		}

	}
	
}
