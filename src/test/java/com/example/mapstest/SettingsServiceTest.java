/*
 * Covers the Settings screen, the settings row it saves, and UpdateService, which uploads the
 * device's fixes to the server. store writes row 1 directly and row reads it back. serviceRunning
 * fakes a running service, and runStartedService takes the next recorded service intent and runs
 * it through create and startCommand. Uploads are checked on the server side: uploads makes a new
 * friend of the user and reads the history that friend can see. The tests cover saving and
 * refusing values, theme and orientation on each screen, the GPS prompt, the service's upload
 * rules and when it stops itself, the forced upload from Profile, and starting at boot.
 */
package com.example.mapstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapstest.mapmec.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

public class SettingsServiceTest extends AppTest {

	static Application application() {
		return (Application) app();
	}

	/**
	 * Reads all 18 columns of row 1 as ints in column order. The COL_LAST_DB_UPDATE entry is left
	 * at 0, so expected arrays hold 0 there whatever the column stores.
	 */
	static int[] row() {
		DBAdapter db = new DBAdapter(app()).open();
		Cursor c = db.getRow(1);
		int[] values = new int[18];
		for (int i = 0; i < 18; i++)
			if (i != DBAdapter.COL_LAST_DB_UPDATE)
				values[i] = c.getInt(i);
		db.close();
		return values;
	}

	/**
	 * Writes row 1 with maximum 5000, radius 1500 and refresh 5. Only the update interval,
	 * realtime, start-at-boot and wifi-only arguments vary, and the argument after realtime is
	 * always 1.
	 */
	static void store(int update, int realtime, int startup, int wifi) {
		DBAdapter db = new DBAdapter(app()).open();
		db.updateRow(1, 5000, 1500, 5, update, realtime, 1, 0, 0, 0, 0, 0, 0, 0, startup, wifi, 0);
		db.close();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static Activity openSettings(String user) throws Exception {
		return openFromMenu(user, "Settings");
	}

	/**
	 * Puts UpdateService in the shadow ActivityManager's running-service list, which Settings
	 * reads to show the service as on.
	 */
	static void serviceRunning() {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app(), UpdateService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(info));
	}

	/** Runs the service that the screen started last, as Android would, and lets it connect. */
	static ServiceController<UpdateService> runStartedService() throws Exception {
		// getNextStartedService removes the intent from the shadow's queue, so each call uses up
		// one start; startCommand runs with no flags and start id 1.
		Intent intent = shadowOf(application()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class, intent).create()
				.startCommand(0, 1);
		settle();
		return service;
	}

	/**
	 * The list holds each history entry's latitude text in reply order, not times, and stays empty
	 * when the reply's success is not 1.
	 */
	static List<String> uploads(String user) throws Exception {
		List<String> times = new ArrayList<String>();
		String friend = newUser("Watcher", "900");
		befriend(user, friend);
		JSONObject reply = call("read_all_freinds_history.php", "username", friend);
		if (reply.getInt("success") == 1)
			for (int i = 0; i < reply.getJSONArray("history").length(); i++)
				times.add(reply.getJSONArray("history").getJSONObject(i).getString("latitude"));
		return times;
	}

	@Test
	public void settingsShowSaveRefuseAndDefault() throws Exception {
		String me = newUser("Me", "100");
		DBAdapter db = new DBAdapter(app()).open();
		db.updateRow(1, 3000, 1000, 7, 9, 0, 1, 2, 0, 0, 1, 2, 3, 4, 1, 1, 1);
		db.close();
		Activity settings = openSettings(me);
		assertEquals("3000", text(settings, R.id.circle_maximum_value));
		assertEquals("1000", text(settings, R.id.circle_seekBar_text));
		assertEquals("7", text(settings, R.id.refresh_seekBar_text));
		assertEquals("9", text(settings, R.id.update_seekBar_text));
		assertEquals("2", text(settings, R.id.filter_day_value));
		assertEquals("4", text(settings, R.id.filter_minute_value));
		assertEquals(2, ((Spinner) settings.findViewById(R.id.spinner_dropdown)).getSelectedItemPosition());
		for (int id : new int[] { R.id.gps_check, R.id.filter_enable, R.id.startup_enable, R.id.wifi_check, R.id.alive_check })
			assertTrue(((CheckedTextView) settings.findViewById(id)).isChecked());
		// No running UpdateService is listed yet, so the status reads off in crimson.
		assertEquals("Update service: off", text(settings, R.id.service_status_text));
		assertEquals(settings.getResources().getColor(R.color.Crimson), ((TextView) settings.findViewById(R.id.service_status_text)).getCurrentTextColor());

		type(settings, R.id.update_seekBar_text, "12");
		type(settings, R.id.refresh_seekBar_text, "10");
		((Spinner) settings.findViewById(R.id.spinner_dropdown)).setSelection(1);
		click(settings, "Light theme");
		// Clears earlier start intents, so the check below sees only a start caused by this Save.
		shadowOf(application()).clearStartedServices();
		click(settings, "Save");
		assertTrue(toast().startsWith("Database updated"));
		// Compared with the stored row, refresh goes from 7 to 10, update from 9 to 12 and
		// dropdown from 2 to 1. The column after the two zeros that follow the dropdown goes from
		// 0 to 1 after Light theme. The skipped COL_LAST_DB_UPDATE entry reads 0.
		assertEquals(Arrays.toString(new int[] { 1, 3000, 1000, 10, 12, 0, 1, 1, 0, 0, 1, 1, 2, 3, 4, 1, 1, 1 }), Arrays.toString(row()));
		assertNotNull(shadowOf(application()).getNextStartedService());

		// An update interval of 20 is refused: Save shows the error toast and row 1 keeps 12.
		type(settings, R.id.update_seekBar_text, "20");
		click(settings, "Save");
		assertEquals("Error with updating database", toast());
		assertEquals(12, row()[DBAdapter.COL_UPDATE]);
		type(settings, R.id.update_seekBar_text, "12");
		// Settings.radius is set through the class to 3001, one above the stored maximum of 3000,
		// so Save refuses again and keeps radius 1000.
		Settings.radius = 3001;
		click(settings, "Save");
		assertEquals("Error with updating database", toast());
		assertEquals(1000, row()[DBAdapter.COL_RADIUS]);

		// Default resets only the screen's fields; the stored update interval stays 12 until Save.
		click(settings, "Default");
		assertEquals("5000", text(settings, R.id.circle_maximum_value));
		assertEquals("1500", text(settings, R.id.circle_seekBar_text));
		assertEquals("5", text(settings, R.id.update_seekBar_text));
		assertFalse(((CheckedTextView) settings.findViewById(R.id.theme_check)).isChecked());
		assertEquals(0, ((Spinner) settings.findViewById(R.id.spinner_dropdown)).getSelectedItemPosition());
		assertEquals(12, row()[DBAdapter.COL_UPDATE]);

		// Turning background upload off saves an update interval of 0, and that Save starts no
		// service.
		click(settings, "Background location upload");
		shadowOf(application()).clearStartedServices();
		click(settings, "Save");
		assertEquals(0, row()[DBAdapter.COL_UPDATE]);
		assertNull(shadowOf(application()).getNextStartedService());

		store(5, 0, 0, 0); // with no interval and no realtime, a running service would be stopped
		serviceRunning();
		// A fresh Settings instance reads the faked running-service list, so the status shows on
		// in forest green.
		Activity again = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("Update service: on", text(again, R.id.service_status_text));
		assertEquals(again.getResources().getColor(R.color.ForestGreen), ((TextView) again.findViewById(R.id.service_status_text)).getCurrentTextColor());
	}

	@Test
	public void savedThemeAndPortraitLockApplyToEachScreen() throws Exception {
		String me = newUser("Me", "100");
		Activity settings = openSettings(me);
		click(settings, "Light theme");
		((Spinner) settings.findViewById(R.id.spinner_orientation)).setSelection(1);
		click(settings, "Save");

		Class<?>[] screens = { Login.class, Register.class, ForgotPassword.class, MainMenu.class, MapActivity.class,
				Friends.class, Friends_new.class, Friends_invite.class, Profile.class, ChangePassword.class,
				DeleteAccount.class, Settings.class, History.class, HistoryMap.class };
		// History clears the history table, so its row is stored just before HistoryMap opens
		for (Class<?> screen : screens) {
			if (screen == HistoryMap.class) {
				DBAdapter db = new DBAdapter(app()).open();
				db.insertRowHistory("x", "X", 45f, 15f, "10:00:00 01.12.2026", "1");
				db.close();
			}
			// The selected extra is attached to every screen so that HistoryMap finds x, whose
			// history row was just inserted.
			Intent intent = new Intent(app(), screen).putStringArrayListExtra("selected", new ArrayList<String>(Arrays.asList("x")));
			Activity activity = open(intent);
			// The screen's simple name is the assertion message, so a failure names the screen
			// that lacks the saved light theme or portrait lock.
			assertEquals(screen.getSimpleName(), android.R.style.Theme_Holo_Light, activity.getThemeResId());
			assertEquals(screen.getSimpleName(), ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		}
	}

	@Test
	public void mainMenuOffersGpsSettingsAndStartsTheService() throws Exception {
		String me = newUser("Me", "100");
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider off, logging in shows the enable-GPS question and still starts
		// UpdateService.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Activity menu = logIn(me, "secret1");
		assertEquals("Your GPS seems to be disabled, do you want to enable it?", dialogMessage());
		assertEquals(UpdateService.class.getName(), shadowOf(application()).getNextStartedService().getComponent().getClassName());
		// The positive answer opens the system's location-source settings.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(menu).getNextStartedActivity().getAction());

		store(5, 0, 0, 0); // and the GPS check setting on: no question
		dialog().dismiss();
		logIn(me, "secret1");
		assertFalse(dialog() != null && dialog().isShowing());
	}

	@Test
	public void serviceUploadsEveryFixInRealtime() throws Exception {
		String me = newUser("Me", "100");
		// The first fix exists before the service starts. Only the fixes delivered while it runs,
		// 45.2 and 45.3, appear in the history.
		MapTest.deviceAt(45.1, 15.1);
		store(5, 1, 0, 0);
		logIn(me, "secret1");
		ServiceController<UpdateService> service = runStartedService();
		MapTest.deviceAt(45.2, 15.2);
		settle();
		// Thirty seconds of main-looper time pass between the two fixes, and with realtime on each
		// fix is uploaded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		MapTest.deviceAt(45.3, 15.3);
		settle();
		assertEquals(Arrays.asList("45.2", "45.3"), uploads(me));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void serviceUploadsWhenTheIntervalHasPassedAndOnWifiOnlyIfAsked() throws Exception {
		String me = newUser("Me", "100");
		MapTest.deviceAt(45.1, 15.1);
		store(5, 0, 0, 1);
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-fi is reported as disconnected while the wifi-only flag is 1, so the first run
		// uploads nothing.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		logIn(me, "secret1");
		runStartedService().destroy();
		assertTrue(uploads(me).isEmpty());

		store(5, 0, 0, 0);
		// With wifi-only off, a new service uploads the current fix 45.1. The 45.2 fix that
		// arrives 30 s later is not sent under an interval of 5.
		ServiceController<UpdateService> service = Robolectric.buildService(UpdateService.class).create().startCommand(0, 2);
		settle();
		assertEquals(Arrays.asList("45.1"), uploads(me));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		MapTest.deviceAt(45.2, 15.2);
		settle();
		assertEquals(Arrays.asList("45.1"), uploads(me));
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		// started again while it runs: one client and one set of the app's lifecycle callbacks stay
		java.lang.reflect.Field registered = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
		registered.setAccessible(true);
		int callbacks = ((List<?>) registered.get(application())).size();
		Object client = service.get().mGoogleApiClient;
		service.startCommand(0, 3).startCommand(0, 4);
		settle();
		assertTrue(((List<?>) registered.get(application())).size() <= callbacks + 1);
		assertTrue(client == service.get().mGoogleApiClient);

		Activity profile = openFromMenu(me, "Profile");
		assertTrue(text(profile, R.id.textView_update_date).length() > 0);
		String friend = newUser("Fo", "800");
		befriend(me, friend);
		// The friend's view of the profile holds the uploaded latitude, and its last_update text
		// equals the date shown on the Profile screen.
		JSONObject data = call("read_all_friends_accepted.php", "username", friend).getJSONArray("profile").getJSONObject(0);
		assertEquals("45.1", data.getString("latitude"));
		assertEquals(text(profile, R.id.textView_update_date), data.getString("last_update"));
	}

	@Test
	public void serviceStopsItselfWithNothingToDo() throws Exception {
		String me = newUser("Me", "100");
		MapTest.deviceAt(45.1, 15.1);
		// started at boot with nobody logged in
		store(5, 0, 1, 0);
		ServiceController<UpdateService> nobody = Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		settle();
		assertTrue(shadowOf(nobody.get()).isStoppedBySelf());

		// With neither an interval nor realtime, the service started by login stops itself.
		store(0, 0, 0, 0);
		logIn(me, "secret1");
		assertTrue(shadowOf(runStartedService().get()).isStoppedBySelf());

		// an interval, but the app in the background: stops unless it starts at boot
		for (int startup = 0; startup <= 1; startup++) {
			store(5, 0, startup, 0);
			logIn(me, "secret1");
			// toBackground leaves MyLifecycleHandler reporting the app as not running. The service
			// then stops when start-at-boot is 0 and stays when it is 1.
			toBackground();
			assertFalse(MyLifecycleHandler.isAppRunning());
			assertEquals(startup == 0, shadowOf(runStartedService().get()).isStoppedBySelf());
		}
	}

	@Test
	public void forceUpdateUploadsNowAndPutsTheIntervalBack() throws Exception {
		String me = newUser("Me", "100");
		MapTest.deviceAt(45.1, 15.1);
		store(7, 0, 0, 0);
		Activity profile = openFromMenu(me, "Profile");
		assertEquals("", text(profile, R.id.textView_update_date));
		shadowOf(application()).clearStartedServices();

		// Two clicks in a row still leave a single interval of 1 in the row. The saved 7 returns
		// after the service runs and 5 s pass.
		click(profile, "Upload my location now");
		click(profile, "Upload my location now");
		assertEquals(1, row()[DBAdapter.COL_UPDATE]);
		runStartedService();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		settle();
		assertTrue(text(profile, R.id.textView_update_date).length() > 0);
		assertEquals(7, row()[DBAdapter.COL_UPDATE]);

		// Stop and Start on Profile send a stop intent and a start intent for UpdateService.
		click(profile, "Stop update service");
		assertEquals(UpdateService.class.getName(), shadowOf(application()).getNextStoppedService().getComponent().getClassName());
		click(profile, "Start update service");
		assertEquals(UpdateService.class.getName(), shadowOf(application()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void bootStartsTheServiceOnlyWhenStartAtBootIsOn() throws Exception {
		for (int startup = 0; startup <= 1; startup++) {
			store(5, 0, startup, 0);
			shadowOf(application()).clearStartedServices();
			// The BOOT_COMPLETED broadcast starts UpdateService only when the stored start-at-boot
			// flag is 1; with 0, no UpdateService start is recorded.
			app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			settle();
			Intent started = shadowOf(application()).getNextStartedService();
			assertEquals(startup == 1, started != null && started.getComponent().getClassName().equals(UpdateService.class.getName()));
		}
	}
}
