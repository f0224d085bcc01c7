/*
 * Exercises MapActivity against server uploads and a simulated GPS. Tests create users, make them
 * friends, upload fixes with upload, place the device with deviceAt and write settings row 1 with
 * settings before opening the map from the main menu. titles and spinner read the map's state from
 * the static MapActivity.markerArray and from the spinner's adapter. One test swaps in the
 * StreetGeocoder shadow so the Address button gets a predictable line. The last test drives the
 * activity lifecycle through an ActivityController to check that location updates resume and that
 * Refresh followed by destroy ends without error.
 */
package com.example.mapstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.mapstest.mapmec.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class MapTest extends AppTest {
	/**
	 * The device position used by most tests; every friend's fix is placed tens to hundreds of
	 * metres from it, except c in the first test.
	 */
	static final double LAT = 45.8150, LNG = 15.9819;

	/**
	 * Formats the moment agoMillis before now in the HH:mm:ss dd.MM.yyyy pattern the uploads use.
	 * time(60000) is one minute ago, and 3 * 24 * 3600000L is three days ago.
	 */
	static String time(long agoMillis) {
		return new SimpleDateFormat("HH:mm:ss dd.MM.yyyy").format(new Date(System.currentTimeMillis() - agoMillis));
	}

	/**
	 * Posts one fix through update_location.php, sending the coordinates as their String.valueOf
	 * text; for example 45.8 is sent as 45.8.
	 */
	static void upload(String user, double lat, double lng, String time) {
		call("update_location.php", "username", user, "latitude", String.valueOf(lat), "longitude",
				String.valueOf(lng), "last_update", time);
	}

	/** Puts the device at the given place, as its GPS would. */
	static void deviceAt(double lat, double lng) {
		// The fix is stamped with the current wall time and elapsed time. The GPS provider is
		// enabled before the fix is simulated, so the shadow LocationManager delivers it to
		// registered listeners.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lng);
		here.setTime(System.currentTimeMillis());
		here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(here);
	}

	/** Saves settings row 1 as the Settings screen does: radius, refresh, realtime, dropdown, filter (days). */
	static void settings(int radius, int refresh, int realtime, int dropdown, int filterDays) {
		DBAdapter db = new DBAdapter(app()).open();
		// Only the radius, refresh, realtime, dropdown and filter arguments vary. The filter
		// switch is 1 whenever filterDays is positive, so a final argument of 1 turns on a one-day
		// filter and 0 turns it off. The second argument, 5000, is the cap the radius field is
		// clamped to.
		db.updateRow(1, 5000, radius, refresh, 5, realtime, 1, dropdown, 0, 0, filterDays > 0 ? 1 : 0, filterDays, 0, 0,
				0, 0, 0);
		db.close();
	}

	static List<String> titles() {
		List<String> titles = new ArrayList<String>();
		// Markers flagged removed stay in the static array, so they are skipped and only what the
		// map shows is listed.
		for (Marker m : MapActivity.markerArray)
			if (!m.removed)
				titles.add(m.getTitle());
		return titles;
	}

	static List<String> spinner(Spinner spinner) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			items.add(spinner.getAdapter().getItem(i).toString());
		return items;
	}

	static MapActivity openMap(String me) throws Exception {
		return (MapActivity) openFromMenu(me, "Map");
	}

	@Test
	public void mapShowsFriendsWithinTheRadiusAndSeenLately() throws Exception {
		String me = newUser("Me", "100"), b = newUser("Bo", "200"), c = newUser("Cy", "300"), d = newUser("Di", "400");
		String e = newUser("Ed", "500");
		for (String f : new String[] { b, c, d, e })
			befriend(f, me);
		// b lies about 140 m from the device, inside the 1500 m radius, while c is roughly 13 km
		// away. d is close but sets hide_me, and e is close but was last seen three days ago,
		// beyond the one-day filter. So only b appears.
		upload(b, 45.8160, 15.9830, time(60000));
		upload(c, 45.9000, 16.1000, time(60000));
		upload(d, 45.8151, 15.9820, time(60000));
		call("update_profile.php", "username", d, "display_name", "Di", "number", "400", "hide_me", "1", "hide_history", "0");
		upload(e, 45.8152, 15.9821, time(3 * 24 * 3600000L));
		deviceAt(LAT, LNG);
		settings(1500, 5, 0, 1, 1);

		MapActivity map = openMap(me);
		assertEquals(Arrays.asList("Bo"), titles());
		assertEquals(Arrays.asList("Bo"), spinner(map.locate_spinner));

		// A radius of 0 lifts the distance limit, so c appears while d and e stay hidden by their
		// own rules; the circle is drawn with radius 0 around the device.
		type(map, R.id.seekBar_text, "0");
		settle();
		assertEquals(0, map.radius);
		assertEquals(Arrays.asList("Bo", "Cy"), titles());
		Circle circle = MapActivity.mapCircle;
		assertEquals(0, circle.radius, 0);
		assertEquals(LAT, circle.center.latitude, 1e-6);

		// A typed value above the maximum is clamped to 5000 in both the text field and the radius
		// field, which puts c back outside.
		type(map, R.id.seekBar_text, "99999");
		assertEquals("5000", ((TextView) map.findViewById(R.id.seekBar_text)).getText().toString());
		assertEquals(5000, map.radius);
		assertEquals(Arrays.asList("Bo"), titles());

		String f = newUser("Fa", "600");
		befriend(f, me);
		// f is added after the map opened, so it shows only once Refresh fetches the friends
		// again.
		upload(f, 45.8149, 15.9818, time(0));
		click(map, "Refresh");
		assertEquals(Arrays.asList("Bo", "Fa"), titles());

		// Once every friendship is removed, Refresh must also clear markers that are already on
		// the map.
		for (String friend : new String[] { b, c, d, e, f })
			call("friend_remove.php", "username", me, "friends_removed", friend);
		click(map, "Refresh");
		assertTrue(titles().isEmpty());
	}

	@Test
	public void timerSyncsAsTheRefreshSettingSays() throws Exception {
		// The loop runs once with realtime off and once with it on, with fresh users each time.
		deviceAt(LAT, LNG);
		for (int realtime = 0; realtime <= 1; realtime++) {
			String me = newUser("Me", "100"), b = newUser("Bo", "200");
			befriend(b, me);
			upload(b, 45.8160, 15.9830, time(0));
			settings(1500, 5, realtime, 0, 0);
			MapActivity map = openMap(me);
			assertEquals(Arrays.asList("Bo"), titles());

			String c = newUser("Cy", "300");
			befriend(c, me);
			upload(c, 45.8151, 15.9820, time(0));
			// c was uploaded after the map opened, so it appears on this tick only when realtime
			// is 1; with 0 the tick leaves the markers as they were.
			map.counter = 300; // as after 30 s
			settle();
			assertEquals(realtime == 1, titles().contains("Cy"));
			// Stops the timers this map started so they do not run on into the next iteration.
			stopTimers();
		}
	}

	/** A Geocoder that knows one street for every place. */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setAddressLine(0, String.format(Locale.ROOT, "Street at %.4f", latitude));
			return Arrays.asList(address);
		}
	}

	@Test
	@Config(shadows = StreetGeocoder.class)
	public void locateOpensTheFriendsInfoAndContactPanel() throws Exception {
		String me = newUser("Me", "100"), b = newUser("Bo", ""), c = newUser("Cy", "+385991234567");
		befriend(b, me);
		befriend(c, me);
		upload(b, 45.8160, 15.9830, time(0));
		upload(c, 45.8170, 15.9819, "10:00:00 01.02.2026");
		deviceAt(LAT, LNG);
		settings(1500, 5, 0, 0, 0);
		MapActivity map = openMap(me);

		// The same index is used for the spinner and for markerArray, which relies on both listing
		// the friends in the same order.
		int at = spinner(map.locate_spinner).indexOf(c);
		map.locate_spinner.setSelection(at);
		click(map, "Locate friend");
		Marker marker = MapActivity.markerArray.get(at);
		// The camera target must sit 90 / 2^13 degrees (about 0.0110) north of c's marker.
		assertEquals(45.8170, map.googleMap.getCameraPosition().target.latitude - 90 / Math.pow(2, 13), 1e-4);
		assertNotNull(marker.infoWindow);
		assertEquals(c, ((TextView) marker.infoWindow.findViewById(R.id.user_name)).getText().toString());
		assertEquals("Cy", ((TextView) marker.infoWindow.findViewById(R.id.user_display_name)).getText().toString());
		assertEquals("+385991234567", ((TextView) marker.infoWindow.findViewById(R.id.user_number)).getText().toString());
		assertEquals("10:00:00 01.02.2026", ((TextView) marker.infoWindow.findViewById(R.id.user_update_last)).getText().toString());
		// The distance text is haversine kilometres times 1000, rounded to whole metres. c is
		// 0.002 degrees due north of the device, about 0.2224 km, which is shown as 222 m.
		double metres = Utility.haversine(LAT, LNG, marker.getPosition().latitude, marker.getPosition().longitude) * 1000;
		assertEquals(String.format("%.0f", metres) + " m",
				((TextView) marker.infoWindow.findViewById(R.id.user_distance_calculated)).getText().toString());
		assertEquals(View.VISIBLE, map.findViewById(R.id.button_call).getVisibility());
		assertEquals("Cy", map.contact_name.getText().toString());

		click(map, "Call");
		Intent call = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, call.getAction());
		// The number is URI-encoded, so its leading plus appears as %2B in the tel: data.
		assertEquals("tel:" + android.net.Uri.encode("+385991234567"), call.getData().toString());
		click(map, "SMS");
		assertEquals("sms", shadowOf(map).getNextStartedActivity().getData().getScheme());

		click(map, "Address");
		assertEquals("Street at 45.8170", map.contact_address.getText().toString());

		// a friend without a number
		map.locate_spinner.setSelection(spinner(map.locate_spinner).indexOf(b));
		click(map, "Locate friend");
		assertEquals("", map.contact_number.getText().toString());
	}

	@Test
	public void fixateAndKeepScreenOnToggle() throws Exception {
		String me = newUser("Me", "100");
		deviceAt(LAT, LNG);
		MapActivity map = openMap(me);
		CheckedTextView friend = (CheckedTextView) map.findViewById(R.id.fixate);
		CheckedTextView mine = (CheckedTextView) map.findViewById(R.id.fixate_me);
		// The friend toggle is enabled by hand before it is clicked; the two fixate options then
		// exclude each other, whichever was clicked last.
		friend.setEnabled(true);
		click(map, "Fixate on the friend");
		assertTrue(friend.isChecked());
		click(map, "Fixate on me");
		assertTrue(mine.isChecked() && !friend.isChecked());
		click(map, "Fixate on the friend");
		assertTrue(friend.isChecked() && !mine.isChecked());

		// Each click on Keep the screen on flips FLAG_KEEP_SCREEN_ON in the window's attributes.
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		click(map, "Keep the screen on");
		assertTrue((map.getWindow().getAttributes().flags & flags) != 0);
		click(map, "Keep the screen on");
		assertFalse((map.getWindow().getAttributes().flags & flags) != 0);
	}

	@Test
	public void comingBackToTheConnectedMapResumesUpdates() throws Exception {
		String me = newUser("Me", "100");
		deviceAt(LAT, LNG);
		Activity menu = logIn(me, "secret1");
		click(menu, "Map");
		Intent intent = shadowOf(menu).getNextStartedActivity();
		// Built through a controller, not the click helper, so the test can pause, resume and
		// destroy the same instance.
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		settle();
		assertTrue(controller.get().mGoogleApiClient.isConnected());
		controller.pause().resume();
		// A fix sent after resume must reach the activity's location field, which shows that
		// location updates were requested again.
		deviceAt(LAT + 0.01, LNG);
		settle();
		assertEquals(LAT + 0.01, controller.get().location.getLatitude(), 1e-6);

		// Refresh pressed just before the screen goes, e.g. by a rotation: no sync runs on the closed database
		controller.get().refresh(null);
		controller.pause().stop().destroy();
		settle();
	}
}
