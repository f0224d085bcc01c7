/*
 * Plain JUnit tests, with no Android runtime, for Utility's haversine distance, the padding of
 * older timestamps, the refresh check and the last-seen filter.
 */
package com.example.mapstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the map, the service and the friends' sync rest on. */
public class UtilityTest {

	@Test
	public void haversineGivesKilometresOnTheEarth() {
		// One degree of latitude on a sphere of radius 6371 km is 6371·π/180, about 111.19 km. The
		// result is zero for equal points and the same in both directions.
		assertEquals(6371 * Math.PI / 180, Utility.haversine(0, 0, 1, 0), 1e-9);
		assertEquals(0, Utility.haversine(45.8, 15.9, 45.8, 15.9), 0);
		assertEquals(Utility.haversine(45.8150, 15.9819, 43.5081, 16.4402), Utility.haversine(43.5081, 16.4402, 45.8150, 15.9819), 1e-9);
		assertEquals(259, Utility.haversine(45.8150, 15.9819, 43.5081, 16.4402), 2);
	}

	@Test
	public void backwardsCompatibilityAddsSecondsAndAnOldDate() {
		// An empty time falls back to a fixed noon timestamp, and a time without seconds gets :00
		// appended.
		assertEquals("12:00:00 01.01.2000", Utility.backwardsCompatibility(""));
		assertEquals("12:30:00 01.02.2026", Utility.backwardsCompatibility("12:30 01.02.2026"));
		assertEquals("12:30:15 01.02.2026", Utility.backwardsCompatibility("12:30:15 01.02.2026"));
	}

	@Test
	public void needToUpdateWhenTheRefreshMinutesHavePassed() {
		// A null, empty or differently formatted previous time asks for an update, and so does a
		// previous time later than now. Otherwise the full refresh minutes must pass: 4 min 59 s
		// is too soon, and 23:59 to 00:01 across midnight counts as 2 minutes.
		assertTrue(Utility.needToUpdate("12:00:00 01.02.2026", null, 5));
		assertTrue(Utility.needToUpdate("12:00:00 01.02.2026", "", 5));
		assertTrue(Utility.needToUpdate("12:05:00 01.02.2026", "12:00:00 01.02.2026", 5));
		assertFalse(Utility.needToUpdate("12:04:59 01.02.2026", "12:00:00 01.02.2026", 5));
		assertTrue(Utility.needToUpdate("12:00:00 01.02.2026", "12:05:00 01.02.2026", 5));
		assertTrue(Utility.needToUpdate("12:10 01.02.2026", "12:00 01.02.2026", 10));
		assertTrue(Utility.needToUpdate("00:01:00 02.02.2026", "23:59:00 01.02.2026", 2));
		assertTrue(Utility.needToUpdate("12:00:00 01.02.2026", "2026-02-01 11:59:00", 5));
	}

	@Test
	public void timeHideFriendKeepsThoseSeenWithinTheSpan() {
		String now = "12:00:00 10.02.2026";
		// The span is days, hours and minutes. With 2 minutes, a friend seen 1 minute ago is kept
		// and one seen 2 minutes ago is not. With 1 day 23 h (47 h), 46 h ago is kept and 49 h ago
		// is not. An empty or differently formatted time is dropped even with a 365-day span.
		assertTrue(Utility.timeHideFriend(now, "11:59:00 10.02.2026", 0, 0, 2));
		assertFalse(Utility.timeHideFriend(now, "11:58:00 10.02.2026", 0, 0, 2));
		assertTrue(Utility.timeHideFriend(now, "14:00:00 08.02.2026", 1, 23, 0));
		assertFalse(Utility.timeHideFriend(now, "11:00:00 08.02.2026", 1, 23, 0));
		assertFalse(Utility.timeHideFriend(now, "", 365, 0, 0));
		assertFalse(Utility.timeHideFriend(now, "2026-02-10 11:59:00", 365, 0, 0));
	}
}
