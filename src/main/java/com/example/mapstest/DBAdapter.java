/*
 * Wraps one SQLite database with four tables: a settings row, a login table, a friends list and a
 * location history. Callers build it with a Context and call open before any other method, then
 * close when done. open goes through DatabaseHelper, which creates the tables and seeds the
 * settings and login rows on first use, and rebuilds everything when DATABASE_VERSION changes.
 * Each table has insert, delete and get-by-id methods, and most have get-all; getters return
 * cursors already moved to their first row. The COL_ constants give column positions within the
 * matching key arrays.
 */
package com.example.mapstest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBAdapter
{
	/**
	 * Column positions are per projection, not global, so several constants share a value. Index 3
	 * is refresh in ALL_KEYS, login in ALL_KEYS_LOGIN and latitude in the friends and history
	 * arrays. Reordering any key array shifts these positions and changes what cursor.getInt
	 * returns.
	 */
	public static final int COL_ROWID = 0;
	public static final int COL_MAX_RADIUS = 1;
	public static final int COL_RADIUS = 2;
	public static final int COL_LOGIN = 3;
	public static final int COL_REFRESH = 3;
	public static final int COL_LAT = 3;
	/**
	 * Both are 2: password in the login projection, and display name in the friends and history
	 * projections.
	 */
	public static final int COL_PASSWORD = 2;
	public static final int COL_DISPLAY_NAME = 2;
	public static final int COL_LNG = 4;
	public static final int COL_UPDATE = 4;
	public static final int COL_HIDE_ME = 5;
	public static final int COL_REALTIME = 5;
	/**
	 * Position 5 is hide_me in friends and time in history, because history has a time column
	 * where friends has hide_me.
	 */
	public static final int COL_TIME = 5;
	public static final int COL_LAST_UPDATE = 6;
	/**
	 * Number sits at 6 in history but at 7 in friends (COL_NUMBER), because friends has both
	 * hide_me and last_update before it. Position 6 is also gps_check in settings and last_update
	 * in friends.
	 */
	public static final int COL_NUMBER_2 = 6;
	public static final int COL_GPS_CHECK = 6;
	public static final int COL_NUMBER = 7;
	public static final int COL_USERNAME = 1;
	public static final int COL_DROPDOWN = 7;
	/**
	 * From here on the settings indices follow ALL_KEYS exactly; for example, ChangePassword reads
	 * orientation at 9 and theme at 10.
	 */
	public static final int COL_LAST_DB_UPDATE = 8;
	public static final int COL_ORIENTATION = 9;
	public static final int COL_THEME = 10;
	public static final int COL_FILTER = 11;
	public static final int COL_FILTER_DAY = 12;
	public static final int COL_FILTER_HOUR = 13;
	public static final int COL_FILTER_MINUTE = 14;
	public static final int COL_STARTUP = 15;
	public static final int COL_WIFI = 16;
	public static final int COL_ALIVE = 17;
	
	
	// The index (key) column name for use as a particular activity ID
	public static final String KEY_ROWID = "_id";
	
	//---- DEFAULTS -----
	// settings
	public static final String KEY_MAX_RADIUS = "default_max_radius";
	public static final String KEY_RADIUS = "default_radius";
	public static final String KEY_REFRESH = "default_refresh";
	public static final String KEY_UPDATE = "default_update";
	public static final String KEY_REALTIME = "default_realtime";
	public static final String KEY_GPS_CHECK = "default_gps_check";
	public static final String KEY_DROPDOWN = "default_dropdown";
	public static final String KEY_LAST_DB_UPDATE = "last_db_update";
	public static final String KEY_ORIENTATION = "default_orientation";
	public static final String KEY_THEME = "default_theme";
	public static final String KEY_FILTER = "default_filter";
	public static final String KEY_FILTER_DAY = "default_filter_day";
	public static final String KEY_FILTER_HOUR = "default_filter_hour";
	public static final String KEY_FILTER_MINUTE = "default_filter_minute";
	public static final String KEY_STARTUP = "default_sturtup";
	public static final String KEY_WIFI = "default_wifi";
	public static final String KEY_ALIVE = "default_alive";
	// login
	public static final String KEY_USERNAME = "username";
	public static final String KEY_PASSWORD = "password";
	public static final String KEY_LOGIN = "login";
	// friends and history
	public static final String KEY_DISPLAY_NAME = "display_name";
	public static final String KEY_LAT = "latitude";
	public static final String KEY_LNG = "longitude";
	public static final String KEY_HIDE_ME = "hide_me";
	public static final String KEY_LAST_UPDATE = "last_update";
	// history
	public static final String KEY_TIME = "time";
	public static final String KEY_NUMBER = "number";
	
	
	//----------------------------------------------------------------------------------------

	// TAG for logcat messages
	private static final String TAG = "DBAdapter";

	// DB columns orders
	public static final String[] ALL_KEYS = new String[] {KEY_ROWID, KEY_MAX_RADIUS, KEY_RADIUS, KEY_REFRESH, KEY_UPDATE, KEY_REALTIME, KEY_GPS_CHECK, KEY_DROPDOWN, KEY_LAST_DB_UPDATE, KEY_ORIENTATION, KEY_THEME, KEY_FILTER, KEY_FILTER_DAY, KEY_FILTER_HOUR, KEY_FILTER_MINUTE, KEY_STARTUP, KEY_WIFI, KEY_ALIVE};
	/**
	 * Each array's order sets the cursor positions the COL_ constants assume. ALL_KEYS matches the
	 * settings create order column for column, and this array and the next two match their own
	 * tables.
	 */
	public static final String[] ALL_KEYS_LOGIN = new String[] {KEY_ROWID, KEY_USERNAME, KEY_PASSWORD, KEY_LOGIN};
	public static final String[] ALL_KEYS_FRIENDS = new String[] {KEY_ROWID, KEY_USERNAME, KEY_DISPLAY_NAME, KEY_LAT, KEY_LNG, KEY_HIDE_ME, KEY_LAST_UPDATE, KEY_NUMBER};
	public static final String[] ALL_KEYS_HISTORY = new String[] {KEY_ROWID, KEY_USERNAME, KEY_DISPLAY_NAME, KEY_LAT, KEY_LNG, KEY_TIME, KEY_NUMBER};

	// The name and version of the database that we will use in this case
	// changing the database version means destroying the old DB
	public static final String DATABASE_NAME = "MyDb";
	/**
	 * Raising this makes onUpgrade run on the next open, which drops all four tables and recreates
	 * them with default data.
	 */
	public static final int DATABASE_VERSION = 18;
	
	// The database tables
	public static final String DATABASE_TABLE_SETTINGS = "settings";
	public static final String DATABASE_TABLE_LOGIN = "login";
	public static final String DATABASE_TABLE_FRIENDS = "friends";
	public static final String DATABASE_TABLE_HISTORY = "history";
	
	// SQL Statement to create a new database tables
	private static final String DATABASE_CREATE_SQL = 
			"create table " + DATABASE_TABLE_SETTINGS
			+ " (" + KEY_ROWID + " integer primary key autoincrement, " 
			// settings
			+ KEY_MAX_RADIUS + " integer not null, " 
			+ KEY_RADIUS + " integer not null, " 
			+ KEY_REFRESH + " integer not null, " 
			+ KEY_UPDATE + " integer not null, " 
			+ KEY_REALTIME + " integer not null, " 
			+ KEY_GPS_CHECK + " int not null, "
			+ KEY_DROPDOWN + " int not null, "
			+ KEY_LAST_DB_UPDATE + " text, "
			+ KEY_ORIENTATION + " int not null, "
			+ KEY_THEME + " int not null, "
			+ KEY_FILTER + " int not null, "
			+ KEY_FILTER_DAY + " int not null, "
			+ KEY_FILTER_HOUR + " int not null, "
			+ KEY_FILTER_MINUTE + " int not null, "
			+ KEY_STARTUP + " int not null, "
			+ KEY_WIFI + " int not null, "
			+ KEY_ALIVE + " int not null " 
			+ ");";
	
	private static final String DATABASE_CREATE_SQL_LOGIN =
			"create table " + DATABASE_TABLE_LOGIN
			+ " (" + KEY_ROWID + " integer primary key autoincrement, "
			// login
			+ KEY_USERNAME + " text not null, " 
			+ KEY_PASSWORD + " text not null, " 
			+ KEY_LOGIN + " int not null"
			+ ");";
	
	private static final String DATABASE_CREATE_SQL_FRIENDS = 
			"create table " + DATABASE_TABLE_FRIENDS
			+ " (" + KEY_ROWID + " integer primary key autoincrement, "
			//friends and history
			+ KEY_USERNAME + " text not null, "	
			+ KEY_DISPLAY_NAME + " text not null, "
			+ KEY_LAT + " real not null, " 
			+ KEY_LNG + " real not null, " 
			+ KEY_HIDE_ME + " int not null, "
			+ KEY_LAST_UPDATE + " text not null, "
			+ KEY_NUMBER + " text not null "
			+ ");";
	
	private static final String DATABASE_CREATE_SQL_HISTORY = 
			"create table " + DATABASE_TABLE_HISTORY
			+ " (" + KEY_ROWID + " integer primary key autoincrement, "
			//friends and history
			+ KEY_USERNAME + " text not null, "
			+ KEY_DISPLAY_NAME + " text not null, "
			+ KEY_LAT + " real not null, " 
			+ KEY_LNG + " real not null, " 
			+ KEY_TIME + " text not null, "
			+ KEY_NUMBER + " text not null "
			+ ");";
	
	// Variable to hold the database instance
	private SQLiteDatabase db;
	// Context of the application using the database
	private final Context context;
	// Database open/upgrade helper
	private DatabaseHelper myDBHelper;
	
	/**
	 * Only builds the helper; the database file is not touched until open.
	 */
	public DBAdapter(Context ctx)
	{
		this.context = ctx;
		myDBHelper = new DatabaseHelper(context);
	}

	// Open the database connection.
	public DBAdapter open()
	{	
		// The first call may run DatabaseHelper.onCreate or onUpgrade before it returns. Returning
		// this allows new DBAdapter(ctx).open() in one expression.
		db = myDBHelper.getWritableDatabase();
		return this;
	}

	// Close the database connection.
	public void close()
	{
		myDBHelper.close();
	}

	// Add a new row to the database and return row ID.
	public long insertRow(int max_radius, int radius, int refresh, int update, int realtime, int gps_check, int dropdown, int orientation, int theme, int filter, int f_day, int f_hour, int f_min, int startup, int wifi, int alive)
	{
		// Create row's data
		ContentValues initialValues = new ContentValues();
		// last_db_update is left out, which the schema allows because it is the only settings
		// column without not null. Every other setting must be passed, and db.insert returns the
		// new row id, or -1 if the insert fails.
		initialValues.put(KEY_MAX_RADIUS, max_radius);
		initialValues.put(KEY_RADIUS, radius);
		initialValues.put(KEY_REFRESH, refresh);
		initialValues.put(KEY_UPDATE, update);
		initialValues.put(KEY_REALTIME, realtime);
		initialValues.put(KEY_GPS_CHECK, gps_check);
		initialValues.put(KEY_DROPDOWN, dropdown);
		initialValues.put(KEY_ORIENTATION, orientation);
		initialValues.put(KEY_THEME, theme);
		initialValues.put(KEY_FILTER, filter);
		initialValues.put(KEY_FILTER_DAY, f_day);
		initialValues.put(KEY_FILTER_HOUR, f_hour);
		initialValues.put(KEY_FILTER_MINUTE, f_min);
		initialValues.put(KEY_STARTUP, startup);
		initialValues.put(KEY_WIFI, wifi);
		initialValues.put(KEY_ALIVE, alive);

		// Insert row
		return db.insert(DATABASE_TABLE_SETTINGS, null, initialValues);
	}

	// Delete a row from the database, by rowId (primary key)
	public boolean deleteRow(long rowId)
	{
		String where = KEY_ROWID + "=" + rowId;
		// delete returns the number of rows removed, so false means no row had that id.
		return db.delete(DATABASE_TABLE_SETTINGS, where, null) != 0;
	}

	public void deleteAll()
	{
		// getAllRowsUsers reads the settings table, so this clears settings rows with one delete
		// per row. On an empty table moveToFirst is false and nothing is deleted.
		Cursor c = getAllRowsUsers();
		// Cursor position of _id, which is 0 with ALL_KEYS; it is held as a long and cast back for
		// getLong.
		long rowId = c.getColumnIndexOrThrow(KEY_ROWID);
		if (c.moveToFirst())
		{
			do {
				deleteRow(c.getLong((int) rowId));
			} while (c.moveToNext());
		}
		c.close();
	}

	// Return all data in the database.
	public Cursor getAllRowsUsers()
	{
		String where = null;
		// distinct is true, but every key list includes the unique _id, so no rows are merged.
		Cursor c = 	db.query(true, DATABASE_TABLE_SETTINGS, ALL_KEYS, 
				where, null, null, null, null, null);
		if (c != null) {
			// The cursor is pre-positioned so callers can read at once. On an empty result
			// moveToFirst returns false and the cursor stays before the first row.
			c.moveToFirst();
		}
		return c;
	}

	// Get a specific row (by rowId)
	public Cursor getRow(long rowId)
	{
		// ChangePassword calls this with id 1, the settings row that onCreate seeds.
		String where = KEY_ROWID + "=" + rowId;
		Cursor c = 	db.query(true, DATABASE_TABLE_SETTINGS, ALL_KEYS, 
				where, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}

	// Change an existing row to be equal to new data.
	public boolean updateRow(long rowId, int max_radius, int radius, int refresh, int update, int realtime, int gps_check, int dropdown, int orientation, int theme, int filter, int f_day, int f_hour, int f_min, int startup, int wifi, int alive)
	{
		// Rewrites every setting except last_db_update; false means no row had that id.
		String where = KEY_ROWID + "=" + rowId;
		// Create row's data
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_MAX_RADIUS, max_radius);
		newValues.put(KEY_RADIUS, radius);
		newValues.put(KEY_REFRESH, refresh);
		newValues.put(KEY_UPDATE, update);
		newValues.put(KEY_REALTIME, realtime);
		newValues.put(KEY_GPS_CHECK, gps_check);
		newValues.put(KEY_DROPDOWN, dropdown);
		newValues.put(KEY_ORIENTATION, orientation);
		newValues.put(KEY_THEME, theme);
		newValues.put(KEY_FILTER, filter);
		newValues.put(KEY_FILTER_DAY, f_day);
		newValues.put(KEY_FILTER_HOUR, f_hour);
		newValues.put(KEY_FILTER_MINUTE, f_min);
		newValues.put(KEY_STARTUP, startup);
		newValues.put(KEY_WIFI, wifi);
		newValues.put(KEY_ALIVE, alive);
		
		// Update it in the database.
		return db.update(DATABASE_TABLE_SETTINGS, newValues, where, null) != 0;
	}
	
	// Set last DB update
	public boolean setLastUpdate(long rowId, String update)
	{
		// Changes only last_db_update, storing the string as passed.
		String where = KEY_ROWID + "=" + rowId;
		// Create row's data
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_LAST_DB_UPDATE, update);

		// Update it in the database.
		return db.update(DATABASE_TABLE_SETTINGS, newValues, where, null) != 0;
	}
	
	// Set update
	public boolean setUpdate(long rowId, String update)
	{
		String where = KEY_ROWID + "=" + rowId;
		// Create row's data
		ContentValues newValues = new ContentValues();
		// Changes only the update column and leaves the other settings untouched.
		newValues.put(KEY_UPDATE, update);

		// Update it in the database.
		return db.update(DATABASE_TABLE_SETTINGS, newValues, where, null) != 0;
	}
	
	//---------- table LOGIN -------------------------------------------------------------------------------------------------
	
	// insert
	// Add a new row to the database and return row ID.
	public long insertLogin(String username, String password, int login)
	{
		// Create row's data
		ContentValues initialValues = new ContentValues();
		// Username and password are stored exactly as passed; login is the int read back at
		// COL_LOGIN.
		initialValues.put(KEY_USERNAME, username);
		initialValues.put(KEY_PASSWORD, password);
		initialValues.put(KEY_LOGIN, login);

		// Insert row
		return db.insert(DATABASE_TABLE_LOGIN, null, initialValues);
	}
	
	// delete
	// Delete a row from the database, by rowId (primary key)
	public boolean deleteLogin(long rowId)
	{
		String where = KEY_ROWID + "=" + rowId;
		return db.delete(DATABASE_TABLE_LOGIN, where, null) != 0;
	}
	
	// get
	// Get login (by rowId)
	public Cursor getLogin(long rowId)
	{
		// onCreate seeds one login row, which gets id 1 in a new table.
		String where = KEY_ROWID + "=" + rowId;
		Cursor c = 	db.query(true, DATABASE_TABLE_LOGIN, ALL_KEYS_LOGIN, 
				where, null, null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		return c;
	}
	
	// update
	// Change an existing row to be equal to new data.
	public boolean updateLogin(long rowId, String username, String password, int login)
	{
		String where = KEY_ROWID + "=" + rowId;
		// Create row's data
		ContentValues newValues = new ContentValues();
		newValues.put(KEY_USERNAME, username);
		newValues.put(KEY_PASSWORD, password);
		newValues.put(KEY_LOGIN, login);
		
		// Update it in the database.
		return db.update(DATABASE_TABLE_LOGIN, newValues, where, null) != 0;
	}
	
	
	//----------- table FRIENDS -----------------------------------------------------------------------------------------------
	
	// insert
	// Add a new row to the database and return row ID.
		public long insertRowFriends(String username, String display_name, float lat, float lng, int hide_me, String last_update, String number)
		{
			// Create row's data
			ContentValues initialValues = new ContentValues();
			// Latitude and longitude are floats stored in real columns; last_update and number are
			// text.
			initialValues.put(KEY_USERNAME, username);
			initialValues.put(KEY_DISPLAY_NAME, display_name);
			initialValues.put(KEY_LAT, lat);
			initialValues.put(KEY_LNG, lng);
			initialValues.put(KEY_HIDE_ME, hide_me);
			initialValues.put(KEY_LAST_UPDATE, last_update);
			initialValues.put(KEY_NUMBER, number);

			// Insert row
			return db.insert(DATABASE_TABLE_FRIENDS, null, initialValues);
		}
		
	// delete
	// Delete a row from the database, by rowId (primary key)
		public boolean deleteRowFriends(long rowId)
		{
			String where = KEY_ROWID + "=" + rowId;
			return db.delete(DATABASE_TABLE_FRIENDS, where, null) != 0;
		}
		
	// get
	// Return all data in the database.
		public Cursor getAllRowsFriends()
		{
			String where = null;
			Cursor c = 	db.query(true, DATABASE_TABLE_FRIENDS, ALL_KEYS_FRIENDS, 
					where, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;
		}
		
	// clear table
		public void deleteAllFriends()
		{
			Cursor c = getAllRowsFriends();
			// Same row-by-row pattern as deleteAll, here over the friends table.
			long rowId = c.getColumnIndexOrThrow(KEY_ROWID);
			if (c.moveToFirst())
			{
				do {
					deleteRowFriends(c.getLong((int) rowId));
				} while (c.moveToNext());
			}
			c.close();
		}
		
	// get row	
	// Get a specific row (by rowId)
		public Cursor getRowFriends(long rowId)
		{
			String where = KEY_ROWID + "=" + rowId;
			Cursor c = 	db.query(true, DATABASE_TABLE_FRIENDS, ALL_KEYS_FRIENDS, 
					where, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;
		}
		
	// Drop table
		public void refreshFriendsTable() {
			// Empties friends in one step by dropping and recreating it. The literal must match
			// DATABASE_CREATE_SQL_FRIENDS, or a refreshed table would differ from one built by
			// onCreate. Plain DROP TABLE throws if the table does not exist.
			db.execSQL("DROP TABLE friends");
			db.execSQL("create table friends (_id integer primary key autoincrement, username text not null, display_name text not null, latitude real not null, longitude real not null, hide_me int not null, last_update text not null, number text not null );");
		}
		
		
	//--------- table HISTORY ----------------------------------------------------------------------------------------------------
	// insert
	// Add a new row to the database and return row ID.
		public long insertRowHistory(String username, String display_name, float lat, float lng, String time, String number)
		{
			// Create row's data
			ContentValues initialValues = new ContentValues();
			// Time and number are stored as text, matching the history schema.
			initialValues.put(KEY_USERNAME, username);
			initialValues.put(KEY_DISPLAY_NAME, display_name);
			initialValues.put(KEY_LAT, lat);
			initialValues.put(KEY_LNG, lng);
			initialValues.put(KEY_TIME, time);
			initialValues.put(KEY_NUMBER, number);

			// Insert row
			return db.insert(DATABASE_TABLE_HISTORY, null, initialValues);
		}
		
	// delete	
	// Delete a row from the database, by rowId (primary key)
		public boolean deleteRowHistory(long rowId)
		{
			String where = KEY_ROWID + "=" + rowId;
			return db.delete(DATABASE_TABLE_HISTORY, where, null) != 0;
		}
		
	// get
	// Return all data in the database.
		public Cursor getAllRowsHistory()
		{
			String where = null;
			Cursor c = 	db.query(true, DATABASE_TABLE_HISTORY, ALL_KEYS_HISTORY, 
					where, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;
		}
		
	// Get unique users row
		public Cursor getUniqueRowsHistory()
		{
			String where = null;
			// Grouping by username gives one row per user. SQLite fills the other columns from one
			// row of each group, not necessarily the newest one.
			Cursor c = 	db.query(true, DATABASE_TABLE_HISTORY, ALL_KEYS_HISTORY,
					where, null, KEY_USERNAME, null, null, null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;
		}
		
	// delete all	
		public void deleteAllHistory()
		{
			Cursor c = getAllRowsHistory();
			long rowId = c.getColumnIndexOrThrow(KEY_ROWID);
			// Deletes history rows one at a time by id; an empty table skips the loop.
			if (c.moveToFirst())
			{
				do {
					deleteRowHistory(c.getLong((int) rowId));
				} while (c.moveToNext());
			}
			c.close();
		}
	
	// get one row
	// Get a specific row (by rowId)
		public Cursor getRowHistory(long rowId)
		{
			String where = KEY_ROWID + "=" + rowId;
			Cursor c = 	db.query(true, DATABASE_TABLE_HISTORY, ALL_KEYS_HISTORY, 
					where, null, null, null, null, null);
			if (c != null) {
				c.moveToFirst();
			}
			return c;
		}
		
		
	// Drop
		public void refreshHistoryTable() {
			// Same drop-and-recreate as refreshFriendsTable; the literal must match
			// DATABASE_CREATE_SQL_HISTORY.
			db.execSQL("DROP TABLE history");
			db.execSQL("create table history (_id integer primary key autoincrement, username text not null, display_name text not null, latitude real not null, longitude real not null, time text not null, number text not null );");
		}
	
//----------------------------------------------------------------------------------------------------------------------------
	
	
	// Private Helper class
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			// SQLiteOpenHelper uses the name to find the file and compares the version to decide
			// between onCreate, onUpgrade or neither.
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db)
		{
			// Each create runs before its seed insert, since an insert needs its table to exist.
			_db.execSQL(DATABASE_CREATE_SQL);
			// Seeds the one settings row from the DEFAULT_ constants. As the first row of a new
			// autoincrement table it gets _id 1, the id ChangePassword passes to getRow.
			// last_db_update is omitted and stays null.
			_db.execSQL("insert into " + DATABASE_TABLE_SETTINGS + "(" + KEY_MAX_RADIUS + "," + KEY_RADIUS + "," + KEY_REFRESH + "," + KEY_UPDATE + "," + KEY_REALTIME + "," + KEY_GPS_CHECK + "," + KEY_DROPDOWN + "," + KEY_ORIENTATION + "," + KEY_THEME + "," + KEY_FILTER + "," + KEY_FILTER_DAY + "," + KEY_FILTER_HOUR + "," + KEY_FILTER_MINUTE + "," + KEY_STARTUP + "," + KEY_WIFI + "," + KEY_ALIVE +") values (" + DEFAULT_MAX_RADIUS + "," + DEFAULT_RADIUS + "," + DEFAULT_REFRESH + "," + DEFAULT_UPDATE + "," + DEFAULT_REALTIME + "," + DEFAULT_GPS_CHECK + "," + DEFAULT_DROPDOWN + "," + DEFAULT_ORIENTATION + "," + DEFAULT_THEME + "," + DEFAULT_FILTER + "," + DEFAULT_FILTER_DAY + "," + DEFAULT_FILTER_HOUR + "," + DEFAULT_FILTER_MINUTE + "," + DEFAULT_STARTUP + "," + DEFAULT_WIFI + "," + DEFAULT_ALIVE +")");
			_db.execSQL(DATABASE_CREATE_SQL_LOGIN);
			// Seeds one login row with login set to 0, so the login table starts with a row at id
			// 1.
			_db.execSQL("insert into " + DATABASE_TABLE_LOGIN + "(" + KEY_USERNAME + "," + KEY_PASSWORD + "," + KEY_LOGIN + ") values (\"\", \"\", 0)");
			_db.execSQL(DATABASE_CREATE_SQL_FRIENDS);
			_db.execSQL(DATABASE_CREATE_SQL_HISTORY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion,
				int newVersion)
		{
			Log.w(TAG, "Upgrading application's database from version " +
					oldVersion + " to " + newVersion +
					", which will destroy all old data!");
			// Every upgrade, from any old version, drops all four tables and rebuilds them through
			// onCreate. This loses stored settings, login, friends and history.
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SETTINGS);
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_LOGIN);
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_FRIENDS);
			_db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_HISTORY);
			onCreate(_db);
		}
	}    

	
	
	// DEFAULT settings
	public static final int DEFAULT_MAX_RADIUS = 5000;
	/**
	 * These values are concatenated into the seed insert, so changing them affects only databases
	 * created or upgraded afterwards. For example, radius starts at 1500 and max radius at 5000.
	 */
	public static final int DEFAULT_RADIUS = 1500;
	public static final int DEFAULT_REFRESH = 5;
	public static final int DEFAULT_UPDATE = 5;
	public static final int DEFAULT_REALTIME = 0;
	public static final int DEFAULT_GPS_CHECK = 0;
	public static final int DEFAULT_DROPDOWN = 0;
	/**
	 * ChangePassword treats orientation 0 as no fixed orientation and theme 0 as not applying the
	 * light theme.
	 */
	public static final int DEFAULT_ORIENTATION = 0;
	public static final int DEFAULT_THEME = 0;
	public static final int DEFAULT_FILTER = 0;
	public static final int DEFAULT_FILTER_DAY = 0;
	public static final int DEFAULT_FILTER_HOUR = 0;
	public static final int DEFAULT_FILTER_MINUTE = 0;
	public static final int DEFAULT_STARTUP = 0;
	public static final int DEFAULT_WIFI = 0;
	public static final int DEFAULT_ALIVE = 0;

}
