/*
 * Downloads the user's friends' location history from a server, saves it in the local history
 * table, and lists the people it covers as checkable rows so the user can choose whose history to
 * map. onCreate loads the stored settings, clears the history table and starts HistoryRetrival,
 * which inserts each returned record from its background thread. Its onPostExecute then calls
 * retriveUnique, which reads getUniqueRowsHistory and builds the list. showHistory gathers the
 * checked rows and passes their values to HistoryMap. def_dropdown chooses whether rows show a
 * username, a display name or a number.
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
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History extends Activity {
	DBAdapter myDb;	
	/**
	 * 0 shows usernames, 1 shows display names, and any other value shows numbers. This one is an
	 * instance field, unlike the two below.
	 */
	public int def_dropdown;	
	public static int def_theme;
	public static int def_orientation;
	
	JSONParser jsonParser = new JSONParser();
	private JSONArray history_data = null;
	ListView historyList;
	/**
	 * Static backing list for historyAdapter; it is cleared and refilled by retriveUnique.
	 */
	static ArrayList<Friend_history> historyArray = new ArrayList<Friend_history>();
	static History_adapter historyAdapter;
	Button showButton;
	ArrayList<String> chosen = new ArrayList<String>();
	private ProgressDialog pDialog;

	private static final String TAG_SUCCESS = "success";
	private static final String TAG_HISTORY = "history";
	private static final String TAG_MESSAGE = "message";
	private static final String TAG_USERNAME = "username";
	private static final String TAG_DISPLAY_NAME = "display_name";
	private static final String TAG_NUMBER = "number";
	private static final String TAG_TIME = "time";
	private static final String TAG_LAT = "latitude";
	private static final String TAG_LNG = "longitude";

	@Override
	/** called when this activity is first created */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		openDB();
		getDefault();
		
		if(def_theme==1)//holo light theme set
			setTheme(android.R.style.Theme_Holo_Light);

		if(def_orientation==1)//portrait
		{
			setContentView(R.layout.activity_history);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if(def_orientation==2)//landscape
		{
			setContentView(R.layout.activity_history);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else//auto-rotation
			setContentView(R.layout.activity_history);			
			
		showButton = (Button) findViewById(R.id.button_select);
		historyList = (ListView) findViewById(R.id.friends_historyView);

		// Toggles the item's own selected flag and mirrors it on the row's checkbox. showHistory
		// reads the ListView's checked positions instead of this flag.
		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View item,
					int position, long id) {
				CheckBox chk = (CheckBox) item
						.findViewById(R.id.friend_checkBox);

				historyAdapter.getItem(position).toggleSelected();
				chk.setChecked(historyAdapter.getItem(position).getSelected());
			}
		});

		// The table is cleared before the download starts, so it holds only the records from this
		// retrieval; the order matters because the task inserts into it.
		myDb.deleteAllHistory();
		retriveHistory();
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

	private void getDefault() {
		Cursor cursor = myDb.getRow(1);
		if (cursor.moveToFirst()) {
			do {
				def_dropdown = cursor.getInt(DBAdapter.COL_DROPDOWN);

				def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
				def_theme = cursor.getInt(DBAdapter.COL_THEME);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * Back always opens MainMenu and finishes this screen, rather than returning to whatever was
	 * below it.
	 */
	public void onBackPressed() {
		Intent main = new Intent(this, MainMenu.class);
		startActivity(main);
		finish();
	}

	public void retriveHistory() {
		new HistoryRetrival().execute();
	}

	public void retriveUnique() {
		Cursor cursor = myDb.getUniqueRowsHistory();
		historyArray.clear();

		if (cursor.moveToFirst()) {
			do {
			
				String username = cursor.getString(DBAdapter.COL_USERNAME);
			    String display_name = cursor.getString(DBAdapter.COL_DISPLAY_NAME);
			    String number = cursor.getString(DBAdapter.COL_NUMBER_2);				

				// Example: with def_dropdown 1, a row stored as alice, Alice B and 555 is listed
				// as Alice B.
				if (def_dropdown == 0) // username
					historyArray.add(new Friend_history(username, false));
				else if (def_dropdown == 1) // display_name
					historyArray.add(new Friend_history(display_name, false));
				else
					historyArray.add(new Friend_history(number, false));
			} while (cursor.moveToNext());
		}
		cursor.close();
		historyAdapter = new History_adapter(this,
				R.layout.friend_history, historyArray);
		historyList.setItemsCanFocus(false);
		historyList.setAdapter(historyAdapter);
		
		// With no rows the show button is disabled; nothing here enables it again.
		if (historyArray.size() < 1)
			showButton.setEnabled(false);		
	}

	public void showHistory(View v) {
		
		ArrayList<String> selected = new ArrayList<String>();
		SparseBooleanArray checked = historyList.getCheckedItemPositions();

		// Walks every list position and keeps the value from getUsername for each one marked
		// checked.
		for (int i = 0; i < historyList.getCount(); i++) {
			if (checked.get(i))
			{
				selected.add(historyAdapter.getItem(i).getUsername());
			}
		}
			
		// The chosen values go to HistoryMap under the extra "selected", and this screen is
		// finished. With no selection, a toast asks for at least one person.
		if (selected.size() > 0) {

			Intent historyMap = new Intent(this, HistoryMap.class);

			historyMap.putStringArrayListExtra("selected", selected);
					
			startActivity(historyMap);
			finish();
		} else
			Utility.toast("You must select at least one person to proceed", this);

	}

	class HistoryRetrival extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(History.this);
			pDialog.setMessage("Acquiring history...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {

			SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(History.this);
			// Falls back to "anon" when no username is stored in the default preferences.
			String username = sharedPrefs.getString("username", "anon");

			int success;
			String message = null;

			try {
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				params.add(new BasicNameValuePair("username", username));

				JSONObject json2 = jsonParser.makeHttpRequest(Utility.READ_FRIEND_HISTORY_URL,
						"POST", params);

				// A missing success key throws and is caught below, so nothing is inserted and the
				// message stays null.
				success = json2.getInt(TAG_SUCCESS);

				if (success == 1) {

					history_data = json2.getJSONArray(TAG_HISTORY);

					for (int i = 0; i < history_data.length(); i++) {

						JSONObject c = history_data.getJSONObject(i);

						// Each record must have all six keys. A missing one throws and stops the
						// loop, and rows inserted before it remain in the table.
						String tmp_username = c.getString(TAG_USERNAME);
						String tmp_display_name = c.getString(TAG_DISPLAY_NAME);
						String tmp_lat = c.getString(TAG_LAT);
						String tmp_lng = c.getString(TAG_LNG);
						String tmp_number = c.getString(TAG_NUMBER);
						String tmp_time = c.getString(TAG_TIME);

						// This map is filled but not stored anywhere; only the insert below keeps
						// the record.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_USERNAME, tmp_username);
						map.put(TAG_DISPLAY_NAME, tmp_display_name);
						map.put(TAG_LAT, tmp_lat);
						map.put(TAG_LNG, tmp_lng);
						map.put(TAG_NUMBER, tmp_number);
						map.put(TAG_TIME, tmp_time);

						// Latitude and longitude arrive as strings and are converted by
						// Utility.stringToFloat before they are stored.
						Float tmp_lat_2 = Utility.stringToFloat(tmp_lat);
						Float tmp_lng_2 = Utility.stringToFloat(tmp_lng);
						
						// One history row is inserted per record, from the background thread.
						myDb.insertRowHistory(tmp_username, tmp_display_name, tmp_lat_2,
								tmp_lng_2, tmp_time, tmp_number);
						
					}
					message = json2.getString(TAG_MESSAGE);
				}

				else
					message = json2.getString(TAG_MESSAGE);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return message;

		}

		protected void onPostExecute(String file_url) {
			// The list is rebuilt from the table even when the request failed, so it shows only
			// the rows inserted before any error, or none.
			retriveUnique();
			pDialog.dismiss();
			if (file_url != null) {
				Utility.toast_s(file_url, getApplicationContext());
			}
		}
	}	
}
