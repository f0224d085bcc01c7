/*
 * Android settings screen that loads one stored settings row into static default fields, shows it
 * in checkboxes, seek bars, text boxes and spinners, and writes the edited values back when saved.
 * onCreate opens the database and runs getDefault before inflating the layout, because the theme
 * and orientation come from that row. It then looks up the views, attaches listeners that keep
 * each seek bar and its text box in step, and pushes the defaults into the views. The checkCircle,
 * checkRealtime, checkUpdate and checkFilter methods show or hide dependent controls from the
 * enable flags and check states. updateSettings reads the views back, checks the radius and
 * interval, saves the row, then starts or stops UpdateService.
 */
package com.example.mapstest;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapstest.mapmec.R;

public class Settings extends Activity {
	CheckedTextView circle_checkText;
	CheckedTextView gps_checkText;
	CheckedTextView realtime_checkText;
	CheckedTextView update_checkText;
	CheckedTextView alive_checkText;
	CheckedTextView filter_checkText;
	CheckedTextView startup_checkText;
	CheckedTextView wifi_checkText;
	CheckedTextView theme_checkText;
	Spinner spinner_dropdown;
	Spinner spinner_orientation;
	public static EditText circle_max_value_text;
	public static TextView circle_maximum_tview;
	public static TextView circle_default_tview;
	public static SeekBar circle_seekBar_bar;
	public static EditText circle_seekBar_text;
	public static TextView refresh_tview;
	public static SeekBar refresh_seekBar_bar;
	public static EditText refresh_seekBar_text;
	public static TextView update_tview;
	public static SeekBar update_seekBar_bar;
	public static EditText update_seekBar_text;
	public static TextView service_status_tview;
	public static TextView friend_data_tview;
	public static TextView filter_day_tview;
	public static TextView filter_hour_tview;
	public static TextView filter_minute_tview;
	public static TextView filter_tview;
	public static EditText filter_day_value;
	public static EditText filter_hour_value;
	public static EditText filter_minute_value;
	DBAdapter myDb;
	/**
	 * Flag fields hold 0 for off and 1 for on; updateSettings fills most of them from the check
	 * states just before writing the row.
	 */
	public static int realtime_check = 0;
	public static int gps_check = 0;
	public static int max_radius;
	public static int radius;
	public static int refresh;
	public static int update;
	public static int update_check = 0;
	public static int circle_check = 0;
	public static int filter_check = 0;
	public static int filter = 0;
	public static int filter_day = 0;
	public static int filter_hour = 0;
	public static int filter_minute = 0;
	public static int theme_check = 0;
	public static int startup_check = 0;
	public static int wifi_check = 0;
	public static int alive_check = 0;
	/**
	 * Lower bound applied by the refresh and update text watchers: a bar found below this value is
	 * raised to it.
	 */
	public static int min_update = 1;
	public static String last_db_update;
	/**
	 * Row id read by getDefault and passed back to updateRow, so the save overwrites the same row.
	 */
	public static int newID;
	public static int dropdown;
	public static int orientation;
	/**
	 * Values read from the stored row by getDefault. def_max_radius and def_update also serve as
	 * enable flags: onCreate copies them into circle_check and update_check, where any nonzero
	 * value counts as enabled.
	 */
	public static int def_max_radius;
	public static int def_radius;
	public static int def_refresh;
	public static int def_update;
	public static int def_realtime;
	public static int def_gps_check;
	public static int def_dropdown;
	public static int def_orientation;
	public static int def_theme;
	public static int def_startup;
	public static int def_wifi;
	public static int def_alive;
	public static int def_filter;
	public static int def_filter_day;
	public static int def_filter_hour;
	public static int def_filter_minute;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		openDB();
		// Must run before setTheme and setContentView, since the theme and orientation flags come
		// from the row it reads.
		getDefault();		
		
		/*  Default theme and orientation settings. */ 
		if (Settings.def_theme == 1) {
			this.setTheme(android.R.style.Theme_Holo_Light);
		}
		// Orientation 1 locks portrait and 2 locks landscape; any other value, such as 0, leaves
		// orientation unlocked. Every branch inflates the same layout.
		if (Settings.def_orientation == 1) {
			setContentView(R.layout.activity_settings);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (Settings.def_orientation == 2) {
			setContentView(R.layout.activity_settings);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setContentView(R.layout.activity_settings);
		}

		/* Circle Maximum Settings */
		circle_default_tview = (TextView)findViewById(R.id.circle_default_text);
		circle_maximum_tview = (TextView)findViewById(R.id.circle_maximum_text);
		service_status_tview = (TextView)findViewById(R.id.service_status_text);
		refresh_tview = (TextView)findViewById(R.id.refresh_text);
		update_tview = (TextView)findViewById(R.id.update_text);
		friend_data_tview = (TextView)findViewById(R.id.friend_data);
		circle_checkText = (CheckedTextView)findViewById(R.id.circle_enable);
		// Each click flips the check state by hand and mirrors it into circle_check. Turning it
		// off writes "0" to the maximum box, which through that box's watcher drops the bar's
		// progress and max to 0. Turning it on writes "5000" first so the bar's max is raised
		// before progress 2500 is applied.
		circle_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (circle_checkText.isChecked()) {
					circle_checkText.setChecked(false);
					circle_check = 0;
					circle_max_value_text.setText("0");
				}
				else {
					circle_checkText.setChecked(true);
					circle_check = 1;
					// Default values are set when a user starts circle menu again.
					circle_max_value_text.setText("5000");
					circle_seekBar_bar.setProgress(2500);
					circle_seekBar_text.setText("2500");
				}
				checkCircle();
			}
		});
		
		circle_max_value_text = (EditText)findViewById(R.id.circle_maximum_value);
		circle_max_value_text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			// checkCircleMax runs before setMax so progress is lowered first: with progress 2500,
			// typing "1000" moves progress to 1000, then max becomes 1000. Empty or non-numeric
			// text throws on parsing and is ignored, leaving the bar unchanged.
			public void afterTextChanged(Editable s) {
				/* Sets maximum progress of seekBar when max_text box is changed. */
				try {
					checkCircleMax(Integer.parseInt(s.toString()));
					circle_seekBar_bar.setMax(Integer.parseInt(s.toString()));
				} catch (Exception e) { }
			}
		});
		
		circle_seekBar_bar = (SeekBar)findViewById(R.id.circle_seekBar_bar);
		circle_seekBar_text = (EditText)findViewById(R.id.circle_seekBar_text);
		circle_seekBar_text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void afterTextChanged(Editable s) {
				/* Sets progress of seekBar when seekBar_text is changed. */
				try {
				// Setting progress from code reports fromUser as false, so the bar listener does
				// not write back into this box while the user types.
				circle_seekBar_bar.setProgress(Integer.parseInt(s.toString()));
				} catch (Exception e) { }
			}
		});
		circle_seekBar_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar_bar) { }
			public void onStartTrackingTouch(SeekBar seekBar_bar) { }
			public void onProgressChanged(SeekBar seekBar_bar, int progress, boolean fromUser) {
				/* Update text when seekBar progress is changed. */
				if (fromUser)
					circle_seekBar_text.setText("" + progress);
				// radius follows every progress change, including ones set from code, and
				// updateSettings compares it against max_radius.
				radius = progress;
			}
		});
		
		
		/* Last seen Settings */
		filter_tview = (TextView)findViewById(R.id.filter_older);
		filter_day_tview = (TextView)findViewById(R.id.filter_day_text);
		filter_day_value = (EditText)findViewById(R.id.filter_day_value);
		filter_hour_tview = (TextView)findViewById(R.id.filter_hour_text);
		filter_hour_value = (EditText)findViewById(R.id.filter_hour_value);
		filter_minute_tview = (TextView)findViewById(R.id.filter_minute_text);
		filter_minute_value = (EditText)findViewById(R.id.filter_minute_value);
		filter_checkText = (CheckedTextView)findViewById(R.id.filter_enable);
		filter_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (filter_checkText.isChecked()) {
					filter_checkText.setChecked(false);
					filter_check = 0;
				}
				else {
					filter_checkText.setChecked(true);
					filter_check = 1;
				}
				checkFilter();
			}
		});
		
		/* Refresh Rate settings */
		refresh_seekBar_bar = (SeekBar)findViewById(R.id.refresh_seekBar_bar);
		refresh_seekBar_text = (EditText)findViewById(R.id.refresh_seekBar_text);
		refresh_seekBar_text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void afterTextChanged(Editable s) {
				try {
					// Tests the bar's current progress, not the typed number. With the bar at 0,
					// typing "7" sets the bar to 1 and ignores the 7. The bar listener then writes
					// the progress back into this box, which runs this watcher again.
					if (refresh_seekBar_bar.getProgress() < min_update) {
						refresh_seekBar_bar.setProgress(min_update);
					}
					else
						refresh_seekBar_bar.setProgress(Integer.parseInt(s.toString()));
				} catch (Exception e) { }
			}
		});
		refresh_seekBar_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar_bar) { }
			public void onStartTrackingTouch(SeekBar seekBar_bar) { }
			// Unlike the circle bar, this rewrites the text on every change, so the box always
			// mirrors the bar.
			public void onProgressChanged(SeekBar seekBar_bar, int progress, boolean fromUser) {
				refresh_seekBar_text.setText("" + progress);
				refresh = progress;
			}
		});
		
		/* Background Update Settings */
		update_seekBar_bar = (SeekBar)findViewById(R.id.update_seekBar_bar);
		update_seekBar_text = (EditText)findViewById(R.id.update_seekBar_text);
		update_seekBar_text.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			public void afterTextChanged(Editable s) {
				try {
					if (update_seekBar_bar.getProgress() < min_update) {
						update_seekBar_bar.setProgress(min_update);
					}
					else
						update_seekBar_bar.setProgress(Integer.parseInt(s.toString()));
				} catch (Exception e) { }
			}
		});
		update_seekBar_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar_bar) { }
			public void onStartTrackingTouch(SeekBar seekBar_bar) { }
			public void onProgressChanged(SeekBar seekBar_bar, int progress, boolean fromUser) {
				// The text always mirrors the bar, and update holds its latest progress;
				// updateSettings reads the bar again when saving.
				update_seekBar_text.setText("" + progress);
				update = progress;
			}
		});
		
		
		// Toggling here only changes the view and what is shown; realtime_check is set from the
		// check state when saving.
		realtime_checkText = (CheckedTextView)findViewById(R.id.realtime_check);
		realtime_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (realtime_checkText.isChecked()) {
					realtime_checkText.setChecked(false);
				}
				else {
					realtime_checkText.setChecked(true);
				}
				checkRealtime();
			}
		});
		// This and the theme, startup, wifi and alive checkboxes only flip their state;
		// updateSettings reads isChecked from them.
		gps_checkText = (CheckedTextView)findViewById(R.id.gps_check);
		gps_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (gps_checkText.isChecked()) {
					gps_checkText.setChecked(false);
				}
				else {
					gps_checkText.setChecked(true);
				}
			}
		});
		update_checkText = (CheckedTextView)findViewById(R.id.update_enable);
		update_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (update_checkText.isChecked()) {
					update_checkText.setChecked(false);
					update_check = 0;
				}
				else {
					update_checkText.setChecked(true);
					update_check = 1;
					// Enabling resets the interval to 5. If the bar stayed at 0, updateSettings
					// would save update 0, the same value it saves when updates are disabled.
					update_seekBar_bar.setProgress(5);
				}
				checkUpdate();
			}
		});
		theme_checkText = (CheckedTextView)findViewById(R.id.theme_check);
		theme_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (theme_checkText.isChecked()) {
					theme_checkText.setChecked(false);
				}
				else {
					theme_checkText.setChecked(true);
				}
			}
		});
		startup_checkText = (CheckedTextView)findViewById(R.id.startup_enable);
		startup_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (startup_checkText.isChecked()) {
					startup_checkText.setChecked(false);
				}
				else {
					startup_checkText.setChecked(true);
				}
			}
		});
		wifi_checkText = (CheckedTextView)findViewById(R.id.wifi_check);
		wifi_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wifi_checkText.isChecked()) {
					wifi_checkText.setChecked(false);
				}
				else {
					wifi_checkText.setChecked(true);
				}
			}
		});
		alive_checkText = (CheckedTextView)findViewById(R.id.alive_check);
		alive_checkText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (alive_checkText.isChecked()) {
					alive_checkText.setChecked(false);
				}
				else {
					alive_checkText.setChecked(true);
				}
			}
		});

		// Show whether the update service is running.
		checkService();
		
		// Setting default settings fetched from database.
		circle_checkText.setChecked(Utility.intToBool(def_max_radius));
		circle_max_value_text.setText("" + def_max_radius);
		circle_seekBar_bar.setProgress(def_radius);
		circle_seekBar_text.setText("" + def_radius);
		circle_check = def_max_radius;
		checkCircle();
		update_seekBar_bar.setProgress(def_update);
		update_seekBar_text.setText("" + def_update);
		refresh_seekBar_bar.setProgress(def_refresh);
		refresh_seekBar_text.setText("" + def_refresh);
		gps_checkText.setChecked(Utility.intToBool(def_gps_check));
		realtime_checkText.setChecked(Utility.intToBool(def_realtime));
		// The stored interval doubles as the enable flag, so an interval of 0 loads as disabled.
		update_checkText.setChecked(Utility.intToBool(def_update));
		update_check = def_update;
		filter_checkText.setChecked(Utility.intToBool(def_filter));
		filter_check = def_filter;
		filter_day_value.setText(""+def_filter_day);
		filter_hour_value.setText(""+def_filter_hour);
		filter_minute_value.setText(""+def_filter_minute);
		// When the filter is off, checkFilter overwrites the three boxes just filled with "0".
		checkFilter();
		theme_checkText.setChecked(Utility.intToBool(def_theme));
		startup_checkText.setChecked(Utility.intToBool(def_startup));
		wifi_checkText.setChecked(Utility.intToBool(def_wifi));
		alive_checkText.setChecked(Utility.intToBool(def_alive));		
	
		// Here we check if the realtime checkbox is enabled or not
		// If enabled, we remove some options.
		checkRealtime();
		
		checkUpdate();
		checkFilter();
		
		// For spinners here.
		spinner_dropdown = (Spinner)findViewById(R.id.spinner_dropdown);
        // Spinner positions are stored as indexes, matching onCreate's orientation branches: 0
        // unlocked, 1 portrait, 2 landscape.
        spinner_dropdown.setSelection(def_dropdown);
        spinner_orientation = (Spinner)findViewById(R.id.spinner_orientation);
        spinner_orientation.setSelection(def_orientation);        
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The database stays open for the whole life of the activity, because updateSettings
		// writes through myDb.
		closeDB();
	}	
	private void openDB() {
		// Connect to database here.
		myDb = new DBAdapter(this);
		myDb.open();
	}
	
	private void closeDB() {
		myDb.close();
	}
	
	private void getDefault() {
		// Reads row 1. If the cursor has several rows the last one wins; if it has none, the
		// static def_ fields keep their earlier values, or 0 on a fresh process.
		Cursor c = myDb.getRow(1L);
		
		if (c.moveToFirst()) {
            do {
            	newID = c.getInt(DBAdapter.COL_ROWID);
            	def_max_radius = c.getInt(DBAdapter.COL_MAX_RADIUS);
            	def_radius = c.getInt(DBAdapter.COL_RADIUS);
            	def_refresh = c.getInt(DBAdapter.COL_REFRESH);
            	def_update = c.getInt(DBAdapter.COL_UPDATE);
            	def_realtime = c.getInt(DBAdapter.COL_REALTIME);
            	def_gps_check = c.getInt(DBAdapter.COL_GPS_CHECK);            	
            	def_dropdown = c.getInt(DBAdapter.COL_DROPDOWN);
            	def_filter = c.getInt(DBAdapter.COL_FILTER);
            	def_filter_day = c.getInt(DBAdapter.COL_FILTER_DAY);
            	def_filter_hour = c.getInt(DBAdapter.COL_FILTER_HOUR);
            	def_filter_minute = c.getInt(DBAdapter.COL_FILTER_MINUTE);
            	def_orientation = c.getInt(DBAdapter.COL_ORIENTATION);
            	def_theme = c.getInt(DBAdapter.COL_THEME);
            	def_startup = c.getInt(DBAdapter.COL_STARTUP);
            	def_wifi = c.getInt(DBAdapter.COL_WIFI);
            	def_alive = c.getInt(DBAdapter.COL_ALIVE);
            	
            } while (c.moveToNext());
		}		
		c.close();
	}

	/**
	 * Reads the views and flags into the static fields, stores 0 for disabled features, checks the
	 * result, writes the row, then starts or stops the service.
	 */
	public void updateSettings() {
		gps_check = Utility.boolToInt(gps_checkText.isChecked());
		realtime_check = Utility.boolToInt(realtime_checkText.isChecked());
		dropdown = spinner_dropdown.getSelectedItemPosition();
		orientation = spinner_orientation.getSelectedItemPosition();
		theme_check = Utility.boolToInt(theme_checkText.isChecked());
		wifi_check = Utility.boolToInt(wifi_checkText.isChecked());
		startup_check = Utility.boolToInt(startup_checkText.isChecked());
		alive_check = Utility.boolToInt(alive_checkText.isChecked());
		
		// A disabled update is stored as interval 0, which getDefault then reads back as disabled.
		if (update_check == 0) {
			update = 0;
		}
		else {
			update = update_seekBar_bar.getProgress();
		}
		// A disabled circle stores maximum 0; an enabled one with an empty box falls back to 5000.
		if (circle_check == 0) {
			max_radius = 0;
		}
		else {
			if (circle_max_value_text.getText().toString().isEmpty()) {
				max_radius = 5000;
			} else
				max_radius = Integer.valueOf(circle_max_value_text.getText().toString());
		}
		
		// Zeroed first so a disabled filter is saved as 0/0/0 and any empty box stays 0.
		filter_day = 0;
		filter_hour = 0;
		filter_minute = 0;
		if (filter_check != 0) {
			String tmp_value = filter_day_value.getText().toString();
			if (!tmp_value.equals(""))
				filter_day = Integer.valueOf(tmp_value);		
			
			tmp_value = filter_hour_value.getText().toString();
			if (!tmp_value.equals(""))
				filter_hour = Integer.valueOf(tmp_value);			
			
			tmp_value = filter_minute_value.getText().toString();
			if (!tmp_value.equals(""))
				filter_minute = Integer.valueOf(tmp_value);
		}
		
		// If radius of circles requested isn't larger than max_radius allowed and update is not above 15, update database.
		if (radius <= max_radius && update <= 15) { 
			// Failing the check shows an error toast and saves nothing; for example, update 20
			// fails. Turning the circle off writes "0" to the maximum box, which drops the bar and
			// radius to 0 through checkCircleMax, so radius 0 against maximum 0 passes.
			myDb.updateRow(newID, max_radius, radius, refresh, update, realtime_check, gps_check, dropdown, orientation, theme_check, filter_check, filter_day, filter_hour, filter_minute, startup_check, wifi_check, alive_check);
			
			// Start or stop the update service.
			if (update<=0 && realtime_check != 1) {
				// The service is stopped when there is no interval and realtime is off. Otherwise
				// it is started only if it is not already running; a running service is left as it
				// is.
				stopUpdateService();
				
			} else if (!Utility.isMyServiceRunning(UpdateService.class, this)) {
				startUpdateService();
			}
			// Theme and orientation are read only in onCreate, so they take effect the next time
			// this screen is created.
			Utility.toast_s("Database updated\nChanges to the theme color and orientation lock will take affect upon leaving this screen", getApplicationContext());
		} else {
			Utility.toast_s("Error with updating database", getApplicationContext());
		}
		
	}
	
	/**
	 * Brings the update checkbox in line with update_check. When it is 0, the interval, startup
	 * and wifi controls are disabled and hidden.
	 */
	public void checkUpdate() {
		if (update_check == 0) {
			update_checkText.setChecked(false);
			startup_checkText.setEnabled(false);
			wifi_checkText.setEnabled(false);
			update_seekBar_bar.setEnabled(false);
			update_seekBar_text.setEnabled(false);
			startup_checkText.setVisibility(View.GONE);
			wifi_checkText.setVisibility(View.GONE);
			update_seekBar_bar.setVisibility(View.GONE);
			update_seekBar_text.setVisibility(View.GONE);
			update_tview.setVisibility(View.GONE);
		}
		else {
			update_checkText.setChecked(true);
			update_seekBar_bar.setEnabled(true);
			update_seekBar_text.setEnabled(true);
			startup_checkText.setEnabled(true);
			startup_checkText.setVisibility(View.VISIBLE);
			wifi_checkText.setEnabled(true);
			wifi_checkText.setVisibility(View.VISIBLE);
			// While realtime is checked the interval controls stay hidden, as checkRealtime left
			// them, even though updates are enabled.
			if (!realtime_checkText.isChecked()) {
				update_seekBar_bar.setVisibility(View.VISIBLE);
				update_seekBar_text.setVisibility(View.VISIBLE);
				update_tview.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Disabled controls are also set to GONE, so they take no space in the layout.
	 */
	public void checkCircle() {
		if (circle_check == 0) {
			circle_default_tview.setEnabled(false);
			circle_maximum_tview.setEnabled(false);
			circle_seekBar_bar.setEnabled(false);
			circle_seekBar_text.setEnabled(false);
			circle_max_value_text.setEnabled(false);
			circle_maximum_tview.setVisibility(View.GONE);
			circle_max_value_text.setVisibility(View.GONE);
			circle_default_tview.setVisibility(View.GONE);
			circle_seekBar_bar.setVisibility(View.GONE);
			circle_seekBar_text.setVisibility(View.GONE);
		}
		else {
			circle_default_tview.setEnabled(true);
			circle_maximum_tview.setEnabled(true);
			circle_seekBar_bar.setEnabled(true);
			circle_seekBar_text.setEnabled(true);
			circle_max_value_text.setEnabled(true);
			circle_maximum_tview.setVisibility(View.VISIBLE);
			circle_max_value_text.setVisibility(View.VISIBLE);
			circle_default_tview.setVisibility(View.VISIBLE);
			circle_seekBar_bar.setVisibility(View.VISIBLE);
			circle_seekBar_text.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Only lowers progress and never raises it: progress 300 with a new max of 1000 is left alone.
	 */
	public void checkCircleMax(int newMax) {
		int oldProgress = circle_seekBar_bar.getProgress();
		if (oldProgress>newMax)
			circle_seekBar_bar.setProgress(newMax);
	}
	/**
	 * Turning the filter off writes "0" into all three boxes, so re-enabling it starts from zeros
	 * rather than the earlier values.
	 */
	public void checkFilter() {
		if (filter_check == 0) {
			filter_day_tview.setEnabled(false);
			filter_day_value.setEnabled(false);
			filter_day_value.setText("0");
			filter_hour_tview.setEnabled(false);
			filter_hour_value.setEnabled(false);
			filter_hour_value.setText("0");
			filter_minute_tview.setEnabled(false);
			filter_minute_value.setEnabled(false);
			filter_minute_value.setText("0");
			filter_tview.setEnabled(false);
			filter_day_tview.setVisibility(View.GONE);
			filter_day_value.setVisibility(View.GONE);
			filter_hour_tview.setVisibility(View.GONE);
			filter_hour_value.setVisibility(View.GONE);
			filter_minute_tview.setVisibility(View.GONE);
			filter_minute_value.setVisibility(View.GONE);
			filter_tview.setVisibility(View.GONE);
		}
		else {
			filter_day_tview.setEnabled(true);
			filter_day_value.setEnabled(true);
			filter_hour_tview.setEnabled(true);
			filter_hour_value.setEnabled(true);
			filter_minute_tview.setEnabled(true);
			filter_minute_value.setEnabled(true);
			filter_tview.setEnabled(true);
			filter_day_tview.setVisibility(View.VISIBLE);
			filter_day_value.setVisibility(View.VISIBLE);
			filter_hour_tview.setVisibility(View.VISIBLE);
			filter_hour_value.setVisibility(View.VISIBLE);
			filter_minute_tview.setVisibility(View.VISIBLE);
			filter_minute_value.setVisibility(View.VISIBLE);
			filter_tview.setVisibility(View.VISIBLE);
		}
			
	}
	/**
	 * Decides from the def_ values read at creation. If the service is running but those say no
	 * interval and no realtime, it stops the service and calls itself again to show the off
	 * status.
	 */
	public void checkService() { 
		if (Utility.isMyServiceRunning(UpdateService.class, this)) {
			if (Settings.def_update<=0 && Settings.def_realtime!=1) {
				stopUpdateService();
				checkService();
			} else {
				service_status_tview.setText(R.string.serviceStatus_on);
				service_status_tview.setTextColor(getResources().getColor(R.color.ForestGreen));
			}
		} else {
			service_status_tview.setText(R.string.serviceStatus_off);
			service_status_tview.setTextColor(getResources().getColor(R.color.Crimson));
		}		
	}
	
	/**
	 * Realtime hides the friend-data text, the refresh controls and the update section. It then
	 * calls checkUpdate, whose enabled branch shows the interval only while realtime is unchecked.
	 */
	public void checkRealtime() {
		if (realtime_checkText.isChecked()) {
			friend_data_tview.setVisibility(View.GONE);
			refresh_seekBar_bar.setEnabled(false);
			refresh_seekBar_text.setEnabled(false);
			refresh_tview.setEnabled(false);
			refresh_tview.setVisibility(View.GONE);
			refresh_seekBar_bar.setVisibility(View.GONE);
			refresh_seekBar_text.setVisibility(View.GONE);
			update_tview.setEnabled(false);
			update_checkText.setEnabled(false);
			update_tview.setVisibility(View.GONE);
			update_checkText.setVisibility(View.GONE);
			update_seekBar_bar.setVisibility(View.GONE);
			update_seekBar_text.setVisibility(View.GONE);
		} else {
			friend_data_tview.setVisibility(View.VISIBLE);
			refresh_seekBar_bar.setEnabled(true);
			refresh_seekBar_text.setEnabled(true);
			refresh_tview.setEnabled(true);
			refresh_tview.setVisibility(View.VISIBLE);
			refresh_seekBar_bar.setVisibility(View.VISIBLE);
			refresh_seekBar_text.setVisibility(View.VISIBLE);
			update_tview.setEnabled(true);
			update_checkText.setEnabled(true);
			update_tview.setVisibility(View.VISIBLE);
			update_checkText.setVisibility(View.VISIBLE);
		}
		checkUpdate();
	}
	
	/**
	 * checkService is called after starting so the status label is refreshed.
	 */
	public void startUpdateService() {
		Intent service = new Intent(this, UpdateService.class);
		startService(service);
		checkService();
	}
	
	public void stopUpdateService() {
		// stopService is sent again for as long as the service is reported running; the loop ends
		// only when Utility.isMyServiceRunning returns false.
		while (Utility.isMyServiceRunning(UpdateService.class, this)) {
			Intent service = new Intent(this, UpdateService.class);
			stopService(service);
		}
		checkService();
	}
	/**
	 * Resets the views to the DBAdapter constants without touching the database; nothing is stored
	 * until save runs. The View parameter is not read. Each flag is set before its check method so
	 * the shown controls match the new values.
	 */
	public void setDefault(View view) {
		// Default view settings
		int default_max_radius = DBAdapter.DEFAULT_MAX_RADIUS;
		int default_radius = DBAdapter.DEFAULT_RADIUS;
		int default_update = DBAdapter.DEFAULT_UPDATE;
		int default_refresh = DBAdapter.DEFAULT_REFRESH;
		int default_realtime = DBAdapter.DEFAULT_REALTIME;
		int default_gps = DBAdapter.DEFAULT_GPS_CHECK;
		int default_dropdown = DBAdapter.DEFAULT_DROPDOWN;
		int default_orientation = DBAdapter.DEFAULT_ORIENTATION;
		int default_theme = DBAdapter.DEFAULT_THEME;
		int default_startup = DBAdapter.DEFAULT_STARTUP;
		int default_wifi = DBAdapter.DEFAULT_WIFI;
		int default_alive = DBAdapter.DEFAULT_ALIVE;
		int default_filter = DBAdapter.DEFAULT_FILTER;
		int default_filter_day = DBAdapter.DEFAULT_FILTER_DAY;
		int default_filter_hour = DBAdapter.DEFAULT_FILTER_HOUR;
		int default_filter_minute = DBAdapter.DEFAULT_FILTER_MINUTE;
		circle_checkText.setChecked(Utility.intToBool(default_max_radius));
		circle_max_value_text.setText("" + default_max_radius);
		circle_seekBar_bar.setProgress(default_radius);
		circle_seekBar_text.setText("" + default_radius);
		circle_check = default_max_radius;
		checkCircle();
		startup_checkText.setChecked(Utility.intToBool(default_startup));
		update_seekBar_bar.setProgress(default_update);
		update_seekBar_text.setText("" + default_update);
		refresh_seekBar_bar.setProgress(default_refresh);
		refresh_seekBar_text.setText("" + default_refresh);
		gps_checkText.setChecked(Utility.intToBool(default_gps));
		realtime_checkText.setChecked(Utility.intToBool(default_realtime));
		update_checkText.setChecked(Utility.intToBool(default_update));
		update_check = default_update;
		theme_checkText.setChecked(Utility.intToBool(default_theme));
		wifi_checkText.setChecked(Utility.intToBool(default_wifi));
		alive_checkText.setChecked(Utility.intToBool(default_alive));
		filter_checkText.setChecked(Utility.intToBool(default_filter));
		filter_day_value.setText(""+default_filter_day);
		filter_hour_value.setText(""+default_filter_hour);
		filter_minute_value.setText(""+default_filter_minute);
		filter_check = default_filter;
		checkRealtime();
		checkUpdate();
		checkFilter();
		spinner_dropdown.setSelection(default_dropdown);
        spinner_orientation.setSelection(default_orientation);
        
	}
	/**
	 * The View parameter is not read; all work is in updateSettings.
	 */
	public void save(View view) {
		updateSettings();		
	}
	
	// If the users presses the "Back" button, we return to the main menu page.
	@Override
	public void onBackPressed() {	
		// Starts the main menu and finishes this activity, so the next visit runs onCreate again
		// and applies any saved theme and orientation.
		Intent main = new Intent(this, MainMenu.class);
		startActivity(main);
		finish();
	}
}
