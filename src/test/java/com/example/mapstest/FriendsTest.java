/*
 * Tests the friend screens against the backend that AppTest starts. It covers the pending notice
 * on the main menu, the Friends screen's two lists and their local copy in DBAdapter, accepting,
 * denying and removing friends, searching and requesting in Add new, and inviting by mail.
 * Friendships are set up straight on the backend through call and befriend, then the screen is
 * opened and its list adapters are read. Results are checked again through the backend's read
 * pages. Some steps drive the lifecycle by hand, leaving or destroying a screen while its sync or
 * timer is pending.
 */
package com.example.mapstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mapstest.mapmec.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends AppTest {

	/** Usernames that the backend lists for the page, or none. */
	static List<String> listed(String page, String user) throws Exception {
		List<String> names = new ArrayList<String>();
		JSONObject reply = call(page, "username", user);
		// A reply whose success is not 1 gives an empty list, so a user with no rows looks the
		// same as a failed call.
		if (reply.getInt("success") == 1) {
			JSONArray rows = reply.getJSONArray("profile");
			for (int i = 0; i < rows.length(); i++)
				names.add(rows.getJSONObject(i).getString("username"));
		}
		return names;
	}

	static List<String> friendsOf(String user) throws Exception {
		return listed("read_all_friends_accepted.php", user);
	}

	/**
	 * Reads the adapter rather than the visible children, so rows scrolled out of view count too.
	 * Each item must be a Friend_profile or the cast fails.
	 */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((Friend_profile) list.getAdapter().getItem(i)).getUsername());
		return names;
	}

	/** Presses a button in the list's row of that user, then confirms. */
	static void pressInRow(ListView list, String user, int button) throws Exception {
		int i = rows(list).indexOf(user);
		// getView with a null row builds a fresh row for the user's position; its button opens a
		// confirmation, which answer accepts.
		View row = list.getAdapter().getView(i, null, list);
		row.findViewById(button).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
	}

	static Activity openFriends(String user) throws Exception {
		return openFromMenu(user, "Friends");
	}

	@Test
	public void mainMenuShowsAWaitingRequest() throws Exception {
		// A fresh user has no waiting request, so the notice is hidden.
		String me = newUser("Me", "111111");
		View notice = logIn(me, "secret1").findViewById(R.id.text_friends_pending);
		assertEquals(View.GONE, notice.getVisibility());

		// The request goes straight to the backend, so a new login is needed before the main menu
		// can show it.
		call("friend_request.php", "username", newUser("Other", "222222"), "friends_pending", me);
		notice = logIn(me, "secret1").findViewById(R.id.text_friends_pending);
		assertEquals(View.VISIBLE, notice.getVisibility());
	}

	@Test
	public void friendsSyncsAndListsBothKinds() throws Exception {
		// me ends up with two accepted friends, one from each direction of befriend, plus one
		// request waiting from d.
		String me = newUser("Me", "111111"), b = newUser("Bo", "222222"), c = newUser("Cy", "333333");
		String d = newUser("Di", "444444");
		befriend(b, me);
		befriend(me, c);
		call("friend_request.php", "username", d, "friends_pending", me);

		Activity friends = openFriends(me);
		ListView accepted = (ListView) friends.findViewById(R.id.friends_listView_accepted);
		ListView pending = (ListView) friends.findViewById(R.id.friends_listView_pending);
		assertEquals(2, rows(accepted).size());
		assertTrue(rows(accepted).contains(b) && rows(accepted).contains(c));
		assertEquals(d, rows(pending).get(0));
		// The pending button's label carries the number of waiting requests.
		assertEquals("Pending: 1", ((Button) friends.findViewById(R.id.button_pending)).getText().toString());
		// Two stored rows match the accepted friends alone, so the waiting request is not in this
		// table.
		DBAdapter db = new DBAdapter(app()).open();
		Cursor stored = db.getAllRowsFriends();
		assertEquals(2, stored.getCount());
		db.close();

		// The pending list shows at first; the Friends and Pending buttons switch which list is
		// visible.
		assertEquals(View.VISIBLE, pending.getVisibility());
		click(friends, "Friends");
		assertEquals(View.VISIBLE, accepted.getVisibility());
		assertEquals(View.GONE, pending.getVisibility());
		click(friends, "Pending: 1");
		assertEquals(View.VISIBLE, pending.getVisibility());
		assertEquals(View.GONE, accepted.getVisibility());

		String e = newUser("Ed", "555555");
		befriend(e, me);
		// Refresh fetches again and rebuilds the list, so a friendship made on the backend after
		// the screen opened shows up.
		click(friends, "Refresh");
		assertEquals(3, rows((ListView) friends.findViewById(R.id.friends_listView_accepted)).size());

		// back while a sync still runs: the sync ends on an open database
		List<Runnable> queued = new ArrayList<Runnable>();
		// Tasks are queued instead of run inline, so back and destroy happen after the sync starts
		// but before its work runs.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		click(friends, "Refresh");
		friends.onBackPressed();
		lifecycle().callActivityOnDestroy(friends);
		// Running the queued work after destroy, then settling, must throw nothing.
		for (Runnable task : queued)
			task.run();
		settle();
	}

	/** Goes to Add new and comes back with the back key, as the screens' lifecycle runs. */
	static void visitAddNew(Activity friends) throws Exception {
		click(friends, "Add new");
		Activity search = next(friends);
		// The covered Friends screen is paused and stopped by hand, in Android's order, before
		// back leaves the search screen.
		lifecycle().callActivityOnPause(friends);
		lifecycle().callActivityOnStop(friends);
		search.onBackPressed();
		lifecycle().callActivityOnDestroy(search);
		// Back and destroy must have cleared the search screen's refreshTimer field, which is read
		// by reflection.
		java.lang.reflect.Field timer = Friends_new.class.getDeclaredField("refreshTimer");
		timer.setAccessible(true);
		assertNull(timer.get(search));
		// Restart, start and resume bring Friends back as a return from Add new does; the later
		// steps then need its lists to still work.
		lifecycle().callActivityOnRestart(friends);
		lifecycle().callActivityOnStart(friends);
		lifecycle().callActivityOnResume(friends);
		settle();
	}

	@Test
	public void acceptAndDenyWaitingRequestsAfterAVisitToAddNew() throws Exception {
		String me = newUser("Me", "111111"), b = newUser("Bo", "222222"), c = newUser("Cy", "333333");
		// b and c each send me a request, so both wait in my pending list.
		call("friend_request.php", "username", b, "friends_pending", me);
		call("friend_request.php", "username", c, "friends_pending", me);
		Activity friends = openFriends(me);
		visitAddNew(friends);

		// Accepting must make the friendship visible from both sides on the backend.
		pressInRow((ListView) friends.findViewById(R.id.friends_listView_pending), b, R.id.friend_button_accept);
		assertEquals("Friend request accepted!", dialogMessage());
		assertTrue(friendsOf(me).contains(b) && friendsOf(b).contains(me));

		pressInRow((ListView) friends.findViewById(R.id.friends_listView_pending), c, R.id.friend_button_deny);
		assertEquals("Friend request denied!", dialogMessage());
		// Denying leaves no friendship on either side and removes the request from the backend.
		assertFalse(friendsOf(me).contains(c) || friendsOf(c).contains(me));
		assertTrue(listed("read_all_friends_pending.php", me).isEmpty());

		// After the two answers, with no Refresh click, both lists and the pending count already
		// reflect the change.
		assertEquals(b, rows((ListView) friends.findViewById(R.id.friends_listView_accepted)).get(0));
		assertEquals(0, rows((ListView) friends.findViewById(R.id.friends_listView_pending)).size());
		assertEquals("Pending: 0", ((Button) friends.findViewById(R.id.button_pending)).getText().toString());
	}

	@Test
	public void unfriendEndsTheFriendshipOnBothSides() throws Exception {
		String me = newUser("Me", "111111"), b = newUser("Bo", "222222");
		befriend(b, me);
		Activity friends = openFriends(me);

		pressInRow((ListView) friends.findViewById(R.id.friends_listView_accepted), b, R.id.friend_button_delete);
		assertEquals("Friend removed!", dialogMessage());
		assertFalse(friendsOf(me).contains(b) || friendsOf(b).contains(me));
		assertTrue(rows((ListView) friends.findViewById(R.id.friends_listView_accepted)).isEmpty());
		// The removed friend is also gone from the local database.
		DBAdapter db = new DBAdapter(app()).open();
		assertEquals(0, db.getAllRowsFriends().getCount());
		db.close();

		// Refresh just before a rotation destroys the screen without back: its timer stops with it
		((Friends) friends).refresh(null);
		// Settling after the destroy runs anything still scheduled; the test passes if nothing
		// fails.
		lifecycle().callActivityOnDestroy(friends);
		settle();
	}

	@Test
	public void addNewSearchesLeavesOutFriendsAndSendsARequest() throws Exception {
		// A unique tag in both display names makes the search match just these two users among
		// everyone earlier tests created.
		String tag = "T" + System.nanoTime();
		String me = newUser("Me", "111111"), b = newUser("Bo " + tag, "222222"), c = newUser("Cy " + tag, "333333");
		befriend(b, me);
		Activity friends = openFriends(me);
		click(friends, "Add new");
		Activity search = next(friends);

		type(search, R.id.searchFor_person, tag);
		click(search, "Search");
		// b is already a friend, so the search leaves b out with a toast and lists only c; the
		// toast text is matched exactly as the app writes it.
		assertTrue(ShadowToast.showedToast(b + " is already a friend you yours and will not be displayed"));
		ListView results = (ListView) search.findViewById(R.id.friends_listView_lookup);
		assertEquals(1, rows(results).size());
		assertEquals(c, rows(results).get(0));

		// The request must show up on the backend as pending for c, sent by me.
		pressInRow(results, c, R.id.friend_button_request);
		assertEquals("Friend request sent!", dialogMessage());
		assertEquals(me, listed("read_all_friends_pending.php", c).get(0));
	}

	@Test
	public void inviteMailsTheFriendWithThePersonalMessage() throws Exception {
		String me = newUser("Me", "111111");
		Activity friends = openFriends(me);
		click(friends, "Add new");
		Activity search = next(friends);
		click(search, "Invite a friend by e-mail");
		Activity invite = next(search);

		// Empty and malformed addresses are refused with toasts, matched to the app's exact
		// wording.
		click(invite, "Send invitation");
		assertEquals("Freinds email address missing!", toast());
		type(invite, R.id.editText_friend_email, "no-address");
		click(invite, "Send invitation");
		assertEquals("Freinds email address is not in email format!", toast());

		// Prefixing a fresh username gives a new, well-formed address.
		String friend = "friend." + newUsername();
		type(invite, R.id.editText_friend_email, friend);
		type(invite, R.id.editText_pm, "Join me on the map");
		click(invite, "Send invitation");
		// The backend writes each mail, with To and Subject lines, to the file that mails reads;
		// the subject names the sender's username.
		assertTrue(mails().contains("To: " + friend + "\nSubject: Invitation from " + me));
		assertTrue(mails().contains("Join me on the map"));
		assertTrue(dialogMessage().endsWith("Invite was sent succesfuly"));
		// The address field keeps its text after the invitation is sent.
		assertTrue(((TextView) invite.findViewById(R.id.editText_friend_email)).getText().length() > 0);
	}
}
