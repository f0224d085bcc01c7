/*
 * Shows the stored location history of the friends picked on the previous screen as map markers,
 * joins each friend's points with a coloured line, and lets the user step through one friend's
 * points. onCreate reads settings row 1 (theme, orientation, name column, keep-awake), sets up the
 * map, spinner and marker clicks, takes the "selected" names from the intent, and then calls
 * retriveHistory to fill markerArray in cursor order. The friend name in target and the
 * markerArray index in target_position are shared state. The spinner, the marker clicks and the
 * four buttons move that state, and locateFriend animates the camera to the result.
 */
package com.example.mapstest;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.mapstest.mapmec.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class HistoryMap extends Activity {
	public GoogleMap googleMap;
	/**
	 * Friend names kept parallel to markerArray, index for index; static, so both lists are
	 * cleared at the start of every retriveHistory.
	 */
	static ArrayList<String> friendsArray = new ArrayList<String>();
	/**
	 * Markers in history-row order; target_position indexes this list, and previous/next treat a
	 * lower index as an older location.
	 */
	static ArrayList<Marker> markerArray = new ArrayList<Marker>();
	/**
	 * Names passed in the intent; they fill the spinner, filter history rows and drive the loop in
	 * connectMarkers.
	 */
	public ArrayList<String> selected;
	public Spinner friend_spinner;
	/**
	 * Last marker the camera moved to; its info window is hidden before the next move.
	 */
	public Marker oldMarker;
	public String target;
	public int target_position;
	/**
	 * False until the first locateFriend call, which zooms to 13; later calls keep whatever zoom
	 * the user has set.
	 */
	public boolean initCamera = false;
	/**
	 * False only between a marker click that changes the spinner and the selection event that
	 * follows, so that event does not reset target_position to the friend's first point.
	 */
	public boolean manual = true;
	Button button_start;
	Button button_previous;
	Button button_next;
	Button button_end;
	DBAdapter myDb;
	/**
	 * Settings read from row 1; being static, they keep earlier values if that row is missing.
	 */
	public static int def_theme, def_orientation, def_dropdown, def_alive;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The database must be open before getDefault reads through it, and the theme must be set
		// before setContentView for it to apply.
		openDB();
		getDefault();

		if (def_theme == 1) {
			setTheme(android.R.style.Theme_Holo_Light);
		}

		// 1 locks portrait, 2 locks landscape; any other value picks the layout that matches the
		// current configuration without locking it.
		if (def_orientation == 1) {
			setContentView(R.layout.activity_history_map);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (def_orientation == 2) {
			setContentView(R.layout.activity_history_map_landscape);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			int orientation_current = getResources().getConfiguration().orientation;
			if (orientation_current == Configuration.ORIENTATION_LANDSCAPE) {
				setContentView(R.layout.activity_history_map_landscape);
			} else {
				setContentView(R.layout.activity_history_map);
			}
		}

		if (def_alive == 1) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		googleMap = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.map)).getMap();
		googleMap.setMyLocationEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setScrollGesturesEnabled(true);
        googleMap.getUiSettings().setAllGesturesEnabled(true);
		
		googleMap.setInfoWindowAdapter(new InfoWindowAdapter() {
		    
			@Override
		    public View getInfoWindow(Marker marker) {
		        // Return null here, so that getInfoContents() is called next.
		        return null;
		    }

			@SuppressLint({ "InflateParams", "DefaultLocale" })
			@Override
		    public View getInfoContents(Marker marker) {
		        // Inflate the layouts for the info window, title and snippet.
		        View v = getLayoutInflater().inflate(R.layout.info_window_history_layout, null);
		        // Markers carry the history time as the snippet and the friend name as the title,
		        // as set in retriveHistory.
		        String time = marker.getSnippet();
		        String username = marker.getTitle().toString();
		        
		        TextView tvName = (TextView) v.findViewById(R.id.user_name);
		        tvName.setText(username);
		        
		        TextView tvTime = (TextView) v.findViewById(R.id.user_time);
		        tvTime.setText(time);
		        
		        TextView tvAdress = (TextView) v.findViewById(R.id.user_address);
		        
				
				// Reverse lookup of the marker's position runs each time the window is built; on
				// IOException or a null address, the address view keeps its layout text.
				Address tmp_adress = null;
		        Location tmp_location = new Location("target");
		        tmp_location.setLatitude(marker.getPosition().latitude);
		        tmp_location.setLongitude(marker.getPosition().longitude);

				try {
					tmp_adress = Utility.getAddressForLocation(HistoryMap.this, tmp_location);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(tmp_adress!=null){
					tvAdress.setText(""+tmp_adress.getAddressLine(0));
				}
		        
		        return v;
		    }
		});

		button_start = (Button) findViewById(R.id.button_start);
		button_previous = (Button) findViewById(R.id.button_previous);
		button_next = (Button) findViewById(R.id.button_next);
		button_end = (Button) findViewById(R.id.button_end);
		friend_spinner = (Spinner) findViewById(R.id.spinner_friend);
		friend_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// On selecting a spinner item
						target = parent.getItemAtPosition(position)
								.toString();
						// A user pick restarts at index 0 so showFirst finds that friend's
						// earliest marker.
						if (manual == true) {
							target_position = 0;
							showFirst();
						} else {
							manual = true;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
		    public boolean onMarkerClick(Marker marker) {
		    	String username = marker.getTitle().toString();
		    	target = username;
		    	// A clicked point can be anywhere in the history, so all four buttons are enabled.
		    	checkButtons("other");
		    	// selecting the friend already shown fires no selection event to set manual back
		    	manual = friend_spinner.getSelectedItemPosition() == selected.indexOf(target);
				friend_spinner.setSelection(selected.indexOf(target));
				
				// The marker's own index becomes the position that previous/next step from;
				// returning false keeps the map's default centering and info window.
				int tmp_index = markerArray.indexOf(marker);
				target_position = tmp_index;
		        return false;
		    }
		});

		Intent intent = getIntent();
		// The spinner adapter and the filter in retriveHistory both use this list, so it must be
		// set before retriveHistory runs.
		selected = intent.getExtras().getStringArrayList("selected");
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, selected);
		friend_spinner.setAdapter(spinnerAdapter);
		retriveHistory();
		// Gives the button handlers a friend and start position before any spinner event arrives.
		target = selected.get(0);
		target_position = 0;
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
	 * Only the last row the cursor returns is kept; with no rows, the static fields are left
	 * unchanged.
	 */
	private void getDefault() {
		Cursor cursor = myDb.getRow(1);
		if (cursor.moveToFirst()) {
			do {
				def_dropdown = cursor.getInt(DBAdapter.COL_DROPDOWN);
				def_orientation = cursor.getInt(DBAdapter.COL_ORIENTATION);
				def_theme = cursor.getInt(DBAdapter.COL_THEME);
				def_alive = cursor.getInt(DBAdapter.COL_ALIVE);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	@Override
	public void onBackPressed() {
		// Opens History anew and finishes, rather than returning to whatever is under this
		// activity.
		Intent history = new Intent(this, History.class);
		startActivity(history);
		finish();
	}
	
	/**
	 * "first" disables start/previous, "last" disables next/end, and any other string enables all
	 * four.
	 */
	public void checkButtons(String location) {
		if (location.equals("first")) {
			button_previous.setEnabled(false);
			button_start.setEnabled(false);
			button_next.setEnabled(true);
			button_end.setEnabled(true);
		} else if (location.equals("last")) {
			button_start.setEnabled(true);
			button_previous.setEnabled(true);
			button_next.setEnabled(false);
			button_end.setEnabled(false);
		} else {
			button_start.setEnabled(true);
			button_previous.setEnabled(true);
			button_next.setEnabled(true);
			button_end.setEnabled(true);
		}
	}

	public void start(View v) {
		showStart();
	}

	/**
	 * Scans backward from the index just before the current one for the same friend. For example,
	 * with titles [A,B,A,B], target A and position 2, the scan reaches index 0. At 0 the loop is
	 * empty, the position is unchanged, and the toast is shown.
	 */
	public void previous(View v) {
		int old_target = target_position;
		String tmp = "other";
		for (int i = target_position - 1; i >= 0; i--) {
			String tmp_username = markerArray.get(i).getTitle();
			if (target.equals(tmp_username)) {
				target_position = i;
				break;
			}
		}
		if (old_target == target_position) {
			Utility.toast(
					"The oldest location of the selected friend is already shown",
					HistoryMap.this);
			tmp = "first";
		} else {
			Marker tmp_marker = markerArray.get(target_position);
			locateFriend(tmp_marker);
		}
		checkButtons(tmp);
	}

	/**
	 * Mirror of previous: scans forward for the friend's next marker. If none is found, the
	 * position stays put, and next and end are disabled.
	 */
	public void next(View v) {
		int old_target = target_position;
		String tmp = "other";
		for (int i = target_position + 1; i < markerArray.size(); i++) {
			String tmp_username = markerArray.get(i).getTitle();
			if (target.equals(tmp_username)) {
				target_position = i;
				break;
			}
		}
		if (old_target == target_position) {
			Utility.toast(
					"The most recent location of the selected friend is already shown",
					HistoryMap.this);
			tmp = "last";
		} else {
			Marker tmp_marker = markerArray.get(target_position);
			locateFriend(tmp_marker);
		}
		checkButtons(tmp);
	}

	public void end(View v) {
		showLast();
	}

	/**
	 * def_dropdown chooses the name column: 0 username, 1 display name, any other value the number
	 * column. Only rows whose name is in selected become markers, so the names must match what the
	 * previous screen passed.
	 */
	public void retriveHistory() {
		Cursor cursor = myDb.getAllRowsHistory();
		markerArray.clear();
		friendsArray.clear();
		if (cursor.moveToFirst()) {
			do {
				String username;
				if (def_dropdown == 0) {
					username = cursor.getString(DBAdapter.COL_USERNAME);
				} else if (def_dropdown == 1) {
					username = cursor.getString(DBAdapter.COL_DISPLAY_NAME);
				} else {
					username = cursor.getString(DBAdapter.COL_NUMBER_2);
				}

				float lat = cursor.getFloat(DBAdapter.COL_LAT);
				float lng = cursor.getFloat(DBAdapter.COL_LNG);
		
				String time = cursor.getString(DBAdapter.COL_TIME);

				if (selected.contains(username)) {
						Marker tmp = googleMap.addMarker(new MarkerOptions().position(
							new LatLng(lat, lng)).title(username).snippet(time));
						markerArray.add(tmp);
						friendsArray.add(username);
				}
			} while (cursor.moveToNext());
			// Lines are drawn only when the cursor returned at least one row.
			connectMarkers();
		}
		cursor.close();
	}

	/**
	 * Scans from the current position, not from 0; the spinner listener zeroes it first. If the
	 * friend has no markers, locateTarget does nothing, but the buttons are still set to "first".
	 */
	public void showFirst() {
		for (int i = target_position; i < markerArray.size(); i++) {
			String tmp_username = markerArray.get(i).getTitle();
			if (target.equals(tmp_username)) {
				target_position = i;
				break;
			}
		}
		locateTarget();
		checkButtons("first");
	}

	/**
	 * Always scans from index 0, so it works whatever the current position is.
	 */
	public void showStart() {
		for (int i = 0; i < markerArray.size(); i++) {
			String tmp_username = markerArray.get(i).getTitle();
			if (target.equals(tmp_username)) {
				target_position = i;
				break;
			}
		}
		locateTarget();
		checkButtons("first");
	}

	/**
	 * Scans from the end, so it finds the friend's newest marker.
	 */
	public void showLast() {
		for (int i = markerArray.size() - 1; i >= 0; i--) {
			String tmp_username = markerArray.get(i).getTitle();
			if (target.equals(tmp_username)) {
				target_position = i;
				break;
			}
		}
		locateTarget();
		checkButtons("last");
	}

	/** Shows the marker at target_position if it is the chosen friend's: a friend without history rows has none */
	private void locateTarget() {
		// The size check also covers an empty markerArray, where index 0 does not exist.
		if (target_position < markerArray.size() && target.equals(markerArray.get(target_position).getTitle())) {
			Marker tmp_marker = markerArray.get(target_position);
			locateFriend(tmp_marker);
		}
	}

	/**
	 * oldMarker is updated at once, not when the animation ends. If the animation is cancelled,
	 * for example by a user gesture, onFinish is skipped and no info window opens.
	 */
	public void locateFriend(final Marker tmp_marker) {
		if (oldMarker != null) {
			oldMarker.hideInfoWindow();
		}

		float def_zoom = 13;
		float zoom;
		float current_zoom = googleMap.getCameraPosition().zoom;
		if (initCamera == true) {
			zoom = current_zoom;
		} else {
			zoom = def_zoom;
			initCamera = true;
		}

		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(tmp_marker.getPosition()).zoom(zoom) // Sets the zoom
				.build();
		googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition), new CancelableCallback() {
			@Override
			public void onFinish() {
				tmp_marker.showInfoWindow();
			}

			@Override
			public void onCancel() {
			}
		});
		oldMarker = tmp_marker;
	}
	
	public void connectMarkers() {
		int[] colors = getResources().getIntArray(R.array.lineColors);
		ArrayList<Integer> taken = new ArrayList<Integer>();
		int randomColor;
		
		randomColor = colors[new Random().nextInt(colors.length)];
		
		for (int index=0; index<selected.size(); index++) {
			String tmp_user = selected.get(index);
			Marker tmp_marker_old = null;
			
			
			randomColor = colors[new Random().nextInt(colors.length)];
			// Retries until the colour is unused; once every colour is taken, the loop breaks and
			// colours repeat.
			while (taken.contains(randomColor)) {
				randomColor = colors[new Random().nextInt(colors.length)];
				if(taken.size()==colors.length)
					break;
			}
			taken.add(randomColor);
			for (int j=0; j<markerArray.size(); j++) {
				if (tmp_user.equals(markerArray.get(j).getTitle())) {
					if (tmp_marker_old == null) {
						tmp_marker_old = markerArray.get(j);
					} else {

						PolylineOptions line = new PolylineOptions().add(tmp_marker_old.getPosition(), markerArray.get(j).getPosition()).width(5).color(randomColor);
						googleMap.addPolyline(line);	
						tmp_marker_old = markerArray.get(j);
					}
				}
			}
		}
	}
}
