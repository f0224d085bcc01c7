/*
 * On any broadcast it receives, reads the startup setting from settings row 1 and starts the
 * update service when that value is above zero.
 */
package com.example.mapstest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class MyReciver extends BroadcastReceiver {
	
	DBAdapter myDb;
	
	/**
	 * Holds the context of the latest broadcast so openDB can build its adapter from it.
	 */
	static Context c;
	public static int def_startup;

	@Override
	public void onReceive(Context context, Intent intent) {
		c = context;
		openDB();
		getDefault();
		if(def_startup > 0) {
			Intent service = new Intent(context, UpdateService.class);
			context.startService(service);
		}
		// The database is opened and closed within each onReceive.
		closeDB();
	}
	
	private void openDB() {
		myDb = new DBAdapter(c);
		myDb.open();
	}
	private void closeDB() {
		myDb.close();
	}
	
	private void getDefault() {
		Cursor c = myDb.getRow(1);
		if(c.moveToFirst()) {
			do {
				def_startup = c.getInt(DBAdapter.COL_STARTUP);
			} while(c.moveToNext());
		}
		c.close();
	}
}
