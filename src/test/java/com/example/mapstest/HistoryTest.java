/*
 * Drives the friends' history screens end to end. openHistory seeds four users, makes three of
 * them friends of the logged-in user, uploads timed fixes to the server and opens the History list
 * from the main menu. The first test checks the local history table and the list built from it,
 * including the refusal to go on with nobody chosen. The second opens HistoryMap for both listed
 * friends and steps through each path with Start, Previous, Next, End and the friend spinner. The
 * fields me, b and c are set by openHistory, so they can be read only after it has run.
 */
package com.example.mapstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.maps.model.Polyline;
import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends AppTest {
	String me, b, c;

	/** b and c are friends with uploaded paths, d a friend who hides their history. */
	private Activity openHistory() throws Exception {
		me = newUser("Me", "100");
		b = newUser("Bo", "200");
		c = newUser("Cy", "300");
		String d = newUser("Di", "400");
		for (String f : new String[] { b, c, d })
			befriend(f, me);
		// d keeps its location visible but sets hide_history to 1, so its fix is left out of the
		// counts the first test expects.
		call("update_profile.php", "username", d, "display_name", "Di", "number", "400", "hide_me", "0", "hide_history", "1");
		MapTest.upload(d, 45.0, 15.0, "09:00:00 01.12.2026");
		// The fixes interleave b and c in time. b's path is the latitudes 45.80, 45.81 and 45.82,
		// and c's is 45.70 and 45.71, so every b latitude lies above 45.75 and every c latitude
		// below it.
		MapTest.upload(b, 45.80, 15.90, "10:00:00 01.12.2026");
		MapTest.upload(c, 45.70, 15.80, "10:05:00 01.12.2026");
		MapTest.upload(b, 45.81, 15.91, "10:10:00 01.12.2026");
		MapTest.upload(c, 45.71, 15.81, "10:15:00 01.12.2026");
		MapTest.upload(b, 45.82, 15.92, "10:20:00 01.12.2026");
		Activity menu = logIn(me, "secret1");
		click(menu, "History");
		return next(menu);
	}

	/**
	 * Builds the row's view with no recycled view and passes it to performItemClick, with the
	 * position also used as the id, so the list's item-click listener runs as it would for a tap.
	 */
	private static void choose(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	private HistoryMap openHistoryMap() throws Exception {
		Activity history = openHistory();
		ListView list = (ListView) history.findViewById(R.id.friends_historyView);
		// Rows 0 and 1 are the only rows, so both friends end up selected; this code does not fix
		// their order in HistoryMap.selected.
		choose(list, 0);
		choose(list, 1);
		click(history, "Show history");
		return (HistoryMap) next(history);
	}

	@Test
	public void historyListsEachFriendOnceAndOpensTheChosen() throws Exception {
		Activity history = openHistory();
		DBAdapter db = new DBAdapter(app()).open();
		Cursor rows = db.getAllRowsHistory();
		// Five rows: b's three and c's two, with d's hidden fix absent.
		assertEquals(5, rows.getCount());
		db.close();
		ListView list = (ListView) history.findViewById(R.id.friends_historyView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Friend_history) list.getAdapter().getItem(i)).getUsername());
		assertEquals(2, names.size());
		assertTrue(names.contains(b) && names.contains(c));

		// Nothing is ticked yet, so Show history must stay on this screen and only show the toast.
		click(history, "Show history");
		assertEquals("You must select at least one person to proceed", toast());

		choose(list, names.indexOf(c));
		// A fresh row view is built from the adapter's data, so its ticked box shows that the
		// click was stored there.
		View row = list.getAdapter().getView(names.indexOf(c), null, list);
		assertTrue(((CheckBox) row.findViewById(R.id.friend_checkBox)).isChecked());
		click(history, "Show history");
		Activity map = next(history);
		// Only c was ticked, so the selected extra holds exactly c's username.
		assertEquals(Arrays.asList(c), map.getIntent().getStringArrayListExtra("selected"));
	}

	@Test
	public void historyMapStepsThroughAFriendsPath() throws Exception {
		HistoryMap map = openHistoryMap();
		assertEquals(5, HistoryMap.markerArray.size());
		// Three polylines is one per pair of consecutive fixes: two for b's three points and one
		// for c's two.
		assertEquals(3, map.googleMap.polylines.size());
		int[] colors = map.getResources().getIntArray(R.array.lineColors);
		List<Integer> palette = new ArrayList<Integer>();
		for (int color : colors)
			palette.add(color);
		int bColor = -1, cColor = -1;
		for (Polyline line : map.googleMap.polylines) {
			assertTrue(palette.contains(line.color));
			// A line's first point tells whose line it is, because all of b's latitudes exceed
			// 45.75.
			if (line.points.get(0).latitude > 45.75)
				bColor = line.color;
			else
				cColor = line.color;
		}
		assertNotEquals(bColor, cColor);

		String first = map.selected.get(0);
		// HistoryMap starts on the first selected friend's oldest fix, so the expected latitudes
		// follow whichever of b or c that is.
		double[] path = first.equals(b) ? new double[] { 45.80, 45.81, 45.82 } : new double[] { 45.70, 45.71 };
		assertEquals(path[0], map.googleMap.getCameraPosition().target.latitude, 1e-4);
		// At the oldest fix only the forward buttons are enabled; End later reverses this.
		assertFalse(map.button_start.isEnabled() || map.button_previous.isEnabled());
		assertTrue(map.button_next.isEnabled() && map.button_end.isEnabled());

		click(map, "Previous");
		assertTrue(ShadowToast.showedToast("The oldest location of the selected friend is already shown"));
		click(map, "Next");
		assertEquals(path[1], map.googleMap.getCameraPosition().target.latitude, 1e-4);
		click(map, "End");
		assertEquals(path[path.length - 1], map.googleMap.getCameraPosition().target.latitude, 1e-4);
		assertFalse(map.button_next.isEnabled() || map.button_end.isEnabled());
		assertTrue(map.button_start.isEnabled() && map.button_previous.isEnabled());
		click(map, "Next");
		assertTrue(ShadowToast.showedToast("The most recent location of the selected friend is already shown"));
		click(map, "Start");
		assertEquals(path[0], map.googleMap.getCameraPosition().target.latitude, 1e-4);

		// Switching the spinner to the second selected friend recentres on that friend's oldest
		// fix, 45.70 for c or 45.80 for b. target_position then indexes that friend's marker in
		// the static markerArray.
		map.friend_spinner.setSelection(1);
		settle();
		double other = first.equals(b) ? 45.70 : 45.80;
		assertEquals(other, map.googleMap.getCameraPosition().target.latitude, 1e-4);
		assertEquals(map.selected.get(1), HistoryMap.markerArray.get(map.target_position).getTitle());

		// a friend without history rows: no marker to show, and no other friend's
		Activity none = open(new android.content.Intent(app(), HistoryMap.class).putStringArrayListExtra("selected",
				new ArrayList<String>(Arrays.asList("nobody"))));
		// Both End and Start must cope with an empty path without throwing.
		click(none, "End");
		click(none, "Start");
		assertTrue(((HistoryMap) none).oldMarker == null);
	}
}
