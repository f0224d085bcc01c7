/*
 * Registers a lifecycle handler for every activity when the application starts.
 */
package com.example.mapstest;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		registerActivityLifecycleCallbacks(new MyLifecycleHandler());
	}
}
