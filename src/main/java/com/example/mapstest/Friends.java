/*
 * Shows the user's accepted and pending friends in two ListViews, loading both from the server. A
 * java.util.Timer ticks every 100 ms and posts to the UI thread. On each tick it checks whether a
 * sync is due, starts both retrieval tasks when needToRefresh is set, and rebuilds the lists once
 * both tasks report finished. The accepted task writes profiles into the local database through
 * DBAdapter, while the pending task fills list_friends_pending in memory. refreshFriends then
 * builds the adapters from the database and that list. The database is opened in onCreate and
 * closed in onDestroy, or by the accepted sync if it outlives the screen.
 */
package com.example.mapstest;

import android.annotation.SuppressLint;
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
import android.widget.ListView;

import com.mapstest.mapmec.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friends extends Activity {
	
	DBAdapter myDb;
	private Timer refreshTimer;
	/** The sync that writes the friends table: if it still runs when the screen is destroyed, it closes the database */
	private AsyncTask<String, String, String> syncTask;
	private boolean destroyed;
	/**
	 * True once the user has chosen the accepted list; while true, anyPending leaves the list
	 * visibility alone.
	 */
	public boolean showAccepted = false;
	static Friend_adapter_accepted userAdapter_accepted;
	static Friend_adapter_pending userAdapter_pending;
	/**
	 * Static so the pending adapter's dialogs can request a reload. The timer clears it on the
	 * next tick and starts both tasks.
	 */
	public static boolean needToRefresh = false;
	/**
	 * Counts 100 ms ticks. When it reaches 300, about 30 seconds, refreshNeeded runs and the
	 * counter resets to 0.
	 */
	public static int counter = 3000;
	private ProgressDialog pDialog_accepted;
	private ProgressDialog pDialog_pending;
	/**
	 * Each task's onPostExecute sets its own flag. The timer rebuilds the lists only when both
	 * flags are true.
	 */
	private boolean finished_accepted;
	private boolean finished_pending = false;
	JSONParser jsonParser = new JSONParser();
	ListView userList_accepted;
	ListView userList_pending;
	private JSONArray profile_data = null;
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_PROFILE = "profile";
	private static final String TAG_USERNAME = "username";
	private static final String TAG_DISPLAY_NAME = "display_name";
	private static final String TAG_NUMBER = "number";
	private static final String TAG_LAT = "latitude";
	private static final String TAG_LNG = "longitude";
	private static final String TAG_UPDATE = "last_update";
	private static final String TAG_HIDE_ME = "hide_me";
	static ArrayList<Friend_profile> FriendArray_accepted = new ArrayList<Friend_profile>();
	static ArrayList<Friend_profile> FriendArray_pending = new ArrayList<Friend_profile>();
	String last_update;
	Button pendingButton;
	@SuppressLint("SimpleDateFormat")
	SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd'.'MM'.'yyyy");
	int def_refresh;
	public static int def_orientation;
	public static int def_theme; // 1 => onda tema
	int newID;
	/**
	 * Makes the first refreshNeeded call compare against a fixed old timestamp instead of the
	 * stored last_update.
	 */
	public boolean initailStart = true;
	/**
	 * Pending count from the last rebuild. It drives anyPending and the button label.
	 */
	static int pending_count = 0;
	/**
	 * Assigned in FriendsRetrival_pending's doInBackground before its request, and read by
	 * refreshFriends.
	 */
	private ArrayList<HashMap<String, String>> list_friends_pending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database must be open first because getDefault reads theme and orientation from it,
		// and setTheme has to run before setContentView.
		openDB();
		getDefault();
		if (def_theme == 1){
			setTheme(android.R.style.Theme_Holo_Light);
		}
		if (def_orientation == 1){
			setContentView(R.layout.activity_friends);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (def_orientation == 2){
			setContentView(R.layout.activity_friends);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else{
			setContentView(R.layout.activity_friends);
		}
		pendingButton = (Button) findViewById(R.id.button_pending);
		userList_accepted = (ListView) findViewById(R.id.friends_listView_accepted);
		userList_pending = (ListView) findViewById(R.id.friends_listView_pending);
		// Calls deleteAllFriends before any sync has run in this session.
		myDb.deleteAllFriends();
		initailStart = true;
		// With counter at 300, the first tick increments it to 301 and runs refreshNeeded
		// immediately instead of waiting about 30 seconds.
		counter = 300;
		startRefreshTimer();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// addNew cancels the timer before opening Friends_new, so returning here starts a new one.
		// A timer that is still running is left alone.
		if (refreshTimer == null) {
			startRefreshTimer();
		}
	}

	private void startRefreshTimer() {
		refreshTimer = new Timer();
		// No initial delay and a 100 ms period. All work is posted to the UI thread, where the
		// tasks' callbacks also change these fields.
		refreshTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						counter++;
						if (counter >= 300){
							counter = 0;
							refreshNeeded();
						}
						// Checked after the due-check, so a sync found due on this tick starts on
						// the same tick.
						if (needToRefresh){
							needToRefresh = false;
							retriveFriends();
						}
						// Both flags are cleared before the rebuild, so the lists are built once
						// for each pair of finished tasks.
						if (finished_accepted && finished_pending){
							finished_accepted = false;
							finished_pending = false;
							refreshFriends();
						}

					}
				});
			}

		}, 0, 100);
		
		
		
		
	}

	public void refreshNeeded() {
		// A null last_update is replaced by a fixed old timestamp; this happens when the settings
		// row has no value or no row was read.
		if (last_update == null) {
			last_update = "12:00:00 01.01.2000";
		}
		if (initailStart) {
			initailStart = false;
			last_update = "12:00:00 01.01.2000";
		}
		String now = df.format(Calendar.getInstance().getTime());
		// needToUpdate receives the current time, the last sync time and def_refresh. Only a true
		// result raises the flag, and the tick then starts retrieval.
		if (Utility.needToUpdate(now, last_update, def_refresh)) {
			needToRefresh = true;
		}
	}

	public void anyPending() {
		// Until the user picks a list, pending requests take priority. For example, pending_count
		// 2 shows the pending list, and 0 shows the accepted one.
		if (!showAccepted) {
			if (pending_count == 0) {
				userList_pending.setVisibility(View.GONE);
				userList_accepted.setVisibility(View.VISIBLE);
			} else {
				userList_pending.setVisibility(View.VISIBLE);
				userList_accepted.setVisibility(View.GONE);
			}
		}
	}

	private void getDefault() { // dohvat defaultnih vrijednosti
		// Reads settings row 1. If the cursor is empty, every setting keeps its default of 0 and
		// last_update stays null.
		Cursor cursor = myDb.getRow(1);
		if (cursor.moveToFirst()) {
			do {
				newID = cursor.getInt(DBAdapter.COL_ROWID);
				def_refresh = cursor.getInt(DBAdapter.COL_REFRESH);
				last_update = cursor.getString(DBAdapter.COL_LAST_DB_UPDATE);
				def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
				def_theme = cursor.getInt(DBAdapter.COL_THEME);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}
	public void showAccepted(View v) {
		showAccepted = true;
		userList_pending.setVisibility(View.GONE);
		userList_accepted.setVisibility(View.VISIBLE);
	}

	public void showPending(View v) {
		showAccepted = false;
		userList_pending.setVisibility(View.VISIBLE);
		userList_accepted.setVisibility(View.GONE);
	}

	public void addNew(View v) {
		// Stops the timer before leaving. onRestart starts a new one when the user comes back.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		Intent openFriends_new = new Intent(this, Friends_new.class);
		startActivity(openFriends_new);
	}

	public void refresh(View v) {
		// Starts both tasks at once, without waiting for the timer's due-check.
		retriveFriends();
	}

	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		// If the accepted sync is still running, closing is left to its onPostExecute, which
		// checks destroyed.
		if (syncTask == null || syncTask.getStatus() == AsyncTask.Status.FINISHED) {
			closeDB();
		}
	}

	private void openDB() {
		myDb = new DBAdapter(this);
		myDb.open();

	}

	private void closeDB() {
		myDb.close();
	}

	
	/** Zapocinje daemone za donosenja prijateljstava
	 */
	public void retriveFriends() {  
		// Only the accepted task is tracked in syncTask, because only it writes the database. Both
		// tasks run concurrently and report completion through their flags.
		syncTask = new FriendsRetrival_accepted().execute();
		new FriendsRetrival_pending().execute();
	}
	
	/** Osvjezava listu prijateljstava u ListView-u
	 */
	public void refreshFriends() {  
		// Rebuilds both adapters from scratch: the accepted list from the database rows, and the
		// pending list from the maps the pending task stored.
		Cursor cursor = myDb.getAllRowsFriends();
		FriendArray_accepted.clear();
		if (cursor.moveToFirst()) {
			do {
				String username;
				String display_name;
				String number;				
				username = cursor.getString(DBAdapter.COL_USERNAME);
				display_name = cursor.getString(DBAdapter.COL_DISPLAY_NAME);
				number = cursor.getString(DBAdapter.COL_NUMBER);
				Friend_profile temp = new Friend_profile(username, display_name,number );
				FriendArray_accepted.add(temp);
			
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		userAdapter_accepted = new Friend_adapter_accepted(Friends.this,
				R.layout.friend_profile_accepted, FriendArray_accepted);
		userList_accepted.setItemsCanFocus(false);
		userList_accepted.setAdapter(userAdapter_accepted);
		
		FriendArray_pending.clear();
		// Relies on the pending task having assigned list_friends_pending; the timer ensures this
		// by waiting for finished_pending.
		for (int i = 0; i < list_friends_pending.size(); i++){
			String username = list_friends_pending.get(i).get("username");
			String display_name = list_friends_pending.get(i).get("display_name");
			String number = list_friends_pending.get(i).get("number");
			Friend_profile temp = new Friend_profile(username, display_name,number );
			FriendArray_pending.add(temp);
			
 		}
		pending_count = list_friends_pending.size();
		// For example, three pending maps give the label "Pending: 3".
		pendingButton.setText("Pending: " + pending_count);
		userAdapter_pending = new Friend_adapter_pending(Friends.this,
				R.layout.friend_profile_pending, FriendArray_pending);
		userList_pending.setItemsCanFocus(false);
		userList_pending.setAdapter(userAdapter_pending);
		anyPending();
	}
	
	
	
	@Override
	public void onBackPressed() {
		// Opens MainMenu explicitly and finishes, so this screen is destroyed rather than left
		// underneath.
		if (refreshTimer != null) {
			refreshTimer.cancel();
			refreshTimer = null;
		}
		Intent main = new Intent(this, MainMenu.class);
		startActivity(main);
		finish();
	}
	
	/** Dohvat accepted prijateljstava sa servera
	 */
	class FriendsRetrival_accepted extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog_accepted = new ProgressDialog(Friends.this);
			pDialog_accepted.setMessage("Syncing accepted friends...");
			pDialog_accepted.setIndeterminate(false);
			pDialog_accepted.setCancelable(true);
			pDialog_accepted.show();
		}

		/**
		 * Runs off the UI thread. It posts the stored username and, on success, writes each
		 * returned profile as a database row.
		 */
		protected String doInBackground(String... args) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(Friends.this);
			String username = sp.getString("username", "anon");
			int success;
			JSONObject json;
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				

				json = jsonParser.makeHttpRequest(
						Utility.READ_FRIENDS_ACCEPTED_URL, "POST",
						params);
				success = json.getInt(TAG_SUCCESS);
				String befor_c = json.getString(TAG_MESSAGE);
				if (success == 1) {
					profile_data = json.getJSONArray(TAG_PROFILE);
					long seedID = 0;
					seedID = myDb.insertRowFriends("", "", 0, 0, 0, "", ""); // umetni
																			// seed,
																			// da
																			// odredi
																			// zadnju
																			// vrijednost
																			// ako
																			// postoji
																			// neka
																			// zastarjela

					if (seedID > 1000000000) {
						// obnovi tablicu jer se dogodio overflow
						myDb.refreshFriendsTable();
					} else {
						// obrisi sve jer je tvoj seed
						myDb.deleteAllFriends();
					}

					// Coordinates go through Utility.stringToFloat and hide_me through
					// Integer.parseInt. A non-numeric hide_me throws NumberFormatException, which
					// the JSONException catch does not handle.
					for (int i = 0; i < profile_data.length(); i++) {
						JSONObject c = profile_data.getJSONObject(i);

						String tmp_username = c.getString(TAG_USERNAME);
						String tmp_display_name = c.getString(TAG_DISPLAY_NAME);
						String tmp_lat = c.getString(TAG_LAT);
						String tmp_lng = c.getString(TAG_LNG);
						String tmp_number = c.getString(TAG_NUMBER);
						String tmp_update = c.getString(TAG_UPDATE);
						String tmp_hide_me = c.getString(TAG_HIDE_ME);

						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_USERNAME, tmp_username);
						map.put(TAG_DISPLAY_NAME, tmp_display_name);
						map.put(TAG_LAT, tmp_lat);
						map.put(TAG_LNG, tmp_lng);
						map.put(TAG_NUMBER, tmp_number);
						map.put(TAG_UPDATE, tmp_update);
						map.put(TAG_HIDE_ME, tmp_hide_me);
						Float tmp_lat_2 = Utility.stringToFloat(tmp_lat);
						Float tmp_lng_2 = Utility.stringToFloat(tmp_lng);
						int tmp_hide_me_2 = Integer.parseInt(tmp_hide_me);
						myDb.insertRowFriends(tmp_username, tmp_display_name,
								tmp_lat_2, tmp_lng_2, tmp_hide_me_2,
								tmp_update, tmp_number);
						// The time is re-stamped and saved after each inserted profile, so the
						// saved time matches the last stored row.
						last_update = df.format(Calendar.getInstance()
								.getTime());
						myDb.setLastUpdate(newID, last_update);

					}
					return json.getString(TAG_MESSAGE);
				} else if (success == 0
						&& befor_c.equals("No profiles available!")) {
					myDb.deleteAllFriends();
					last_update = df.format(Calendar.getInstance().getTime());
					myDb.setLastUpdate(newID, last_update);
					return json.getString(TAG_MESSAGE);
				} else {
					return json.getString(TAG_MESSAGE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return null;
		}

		protected void onPostExecute(String file_url) {
			// Set even when the reply failed or was unreadable, so the timer still rebuilds once
			// the pending task also finishes.
			finished_accepted = true;
			pDialog_accepted.dismiss();
			if (file_url != null) {
				Utility.toast_s(file_url, getApplicationContext());
			}
			// Closes the database only if the screen was destroyed while this task, the one in
			// syncTask, was running.
			if (destroyed && syncTask == this) {
				closeDB();
			}
		}
	}
	
	/** Dohvat pending prijateljstava sa servera
	 */
	class FriendsRetrival_pending extends AsyncTask<String, String, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog_pending = new ProgressDialog(Friends.this);
			pDialog_pending.setMessage("Syncing pending friends...");
			pDialog_pending.setIndeterminate(false);
			pDialog_pending.setCancelable(true);
			pDialog_pending.show();
		}

		protected String doInBackground(String... args) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(Friends.this);
			String username = sp.getString("username", "anon");
			int success;
			JSONObject json;
			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", username));
				// Replaced before the request is sent, so a failed or unreadable reply leaves it
				// empty, and the rebuild shows no pending requests.
				list_friends_pending = new ArrayList<HashMap<String, String>>();

				json = jsonParser.makeHttpRequest(
						Utility.READ_FRIENDS_PENDING_URL, "POST",
						params);
				success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					profile_data = json.getJSONArray(TAG_PROFILE);

					for (int i = 0; i < profile_data.length(); i++) {
						JSONObject c = profile_data.getJSONObject(i);

						String tmp_username = c.getString(TAG_USERNAME);
						String tmp_display_name = c.getString(TAG_DISPLAY_NAME);
						String tmp_number = c.getString(TAG_NUMBER);

						HashMap<String, String> map = new HashMap<String, String>();

						map.put(TAG_USERNAME, tmp_username);
						map.put(TAG_DISPLAY_NAME, tmp_display_name);
						map.put(TAG_NUMBER, tmp_number);
						list_friends_pending.add(map);

					}
					return json.getString(TAG_MESSAGE);
				} else {
					return json.getString(TAG_MESSAGE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			// Like the accepted task, it reports finished whatever the reply, and the next tick
			// rebuilds both lists.
			finished_pending = true;
			pDialog_pending.dismiss();
			if (file_url != null) {
				Utility.toast_s(file_url, getApplicationContext());
			}
		}

	}
	
}
