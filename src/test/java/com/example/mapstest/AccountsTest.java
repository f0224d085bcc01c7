/*
 * Drives the account screens end to end under Robolectric against the backend that AppTest starts:
 * registering, logging in with the remember and automatic options, mailing a new password, editing
 * the profile, changing the password, deleting the account and signing out. Each test makes fresh
 * users and mostly acts through button labels and typed fields. It reads toasts and alert
 * messages, then checks the outcome on the backend through call, in the default shared
 * preferences, or in the login row that DBAdapter keeps.
 */
package com.example.mapstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.mapstest.mapmec.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;

public class AccountsTest extends AppTest {

	/**
	 * The cast fails if the id names a view that is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null when no username is stored, as after a sign-out that forgets the login.
	 */
	private static String storedUsername() {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("username", null);
	}

	/**
	 * Reads login row 1 and returns columns 1 to 3 as strings; the tests compare them with the
	 * username, the password hash and the automatic-login flag, and expect an empty username once
	 * the login is forgotten.
	 */
	private static String[] savedLogin() {
		DBAdapter db = new DBAdapter(app()).open();
		Cursor c = db.getLogin(1);
		String[] row = { c.getString(1), c.getString(2), String.valueOf(c.getInt(3)) };
		db.close();
		return row;
	}

	/**
	 * Every call types all five fields, so each case overwrites whatever the previous case left.
	 */
	private static void fillRegister(Activity r, String user, String pass, String repeat, String name, String phone) {
		type(r, R.id.username, user);
		type(r, R.id.password, pass);
		type(r, R.id.password_repeat, repeat);
		type(r, R.id.display_name, name);
		type(r, R.id.phone_number, phone);
	}

	/**
	 * The first registration must finish its screen and leave an account that login.php accepts. A
	 * second registration with the same username must keep its screen open behind an alert.
	 */
	@Test
	public void registerCreatesAnAccountAndRefusesATakenUsername() throws Exception {
		Activity login = launch();
		click(login, "Register");
		Activity register = next(login);
		String user = newUsername();
		fillRegister(register, user, "secret1", "secret1", "Ana", "+385911234567");
		click(register, "Register");
		assertEquals("User successfully created!", toast());
		assertTrue(register.isFinishing());
		// Success 1 with the hash of secret1 shows that the account was stored with that hash as
		// its password.
		assertEquals(1, call("login.php", "username", user, "password", Utility.computeSHAHash("secret1")).getInt("success"));

		// This needs a fresh launch, since the first register screen has finished.
		login = launch();
		click(login, "Register");
		Activity again = next(login);
		fillRegister(again, user, "secret2", "secret2", "Other", "+385911234568");
		click(again, "Register");
		assertEquals("Username already exists!", dialogMessage());
		// The refused screen stays open so the user can choose another name.
		assertFalse(again.isFinishing());
	}

	@Test
	public void registerChecksEachField() throws Exception {
		Activity login = launch();
		click(login, "Register");
		Activity r = next(login);
		// Each row holds the username, password, repeated password, display name and phone, then
		// the expected toast. Each row breaks one rule and keeps the other fields valid; row
		// three, for example, differs from a valid form only in the repeat.
		String[][] cases = {
				{ "", "secret1", "secret1", "Ana", "123456", "All fields must be filled" },
				{ "not-an-email", "secret1", "secret1", "Ana", "123456", "Email is not in email format" },
				{ "a@mail.example", "secret1", "secret2", "Ana", "123456", "Passwords do NOT match" },
				{ "a@mail.example", "short", "short", "Ana", "123456", "Password is too short" },
				{ "a@mail.example", "secret1", "secret1", "Ana", "12-ab-phone", "Not a valid phone number format" } };
		// One screen serves every case because a failed check leaves it open; the latest toast
		// must be the one for this row.
		for (String[] c : cases) {
			fillRegister(r, c[0], c[1], c[2], c[3], c[4]);
			click(r, "Register");
			assertEquals(c[5], toast());
		}
	}

	@Test
	public void loginRemembersAndLogsInAutomatically() throws Exception {
		// newUser registers straight on the backend with password secret1, so this login screen is
		// the first one the account sees.
		String user = newUser("Ana", "123456");
		Activity login = launch();
		type(login, R.id.username, user);
		type(login, R.id.password, "wrong-one");
		click(login, "Log in");
		// A wrong password keeps the login screen open and reports through an alert, not a toast.
		assertEquals("Invalid credentials!", dialogMessage());
		assertFalse(login.isFinishing());

		// Only the password is retyped; the username field keeps its text.
		type(login, R.id.password, "secret1");
		// With both options ticked, the login stores the username in the preferences and stores
		// the username and password hash in DBAdapter row 1.
		click(login, "Remember me");
		click(login, "Automatic login");
		click(login, "Log in");
		assertTrue(next(login) instanceof MainMenu);
		assertEquals(user, storedUsername());
		assertEquals(user, savedLogin()[0]);
		assertEquals(Utility.computeSHAHash("secret1"), savedLogin()[1]);

		// next start: the fields are filled in and the login runs by itself
		Activity second = launch();
		assertEquals(user, text(second, R.id.username));
		assertTrue(((CheckedTextView) second.findViewById(R.id.automatic_login)).isChecked());
		// next finds the screen that the new login activity started by itself during setup, with
		// no click.
		assertTrue(next(second) instanceof MainMenu);
	}

	@Test
	public void forgotPasswordMailsANewOneThatLogsIn() throws Exception {
		Activity login = launch();
		click(login, "Forgot password");
		Activity forgot = next(login);
		click(forgot, "Send a new password");
		assertEquals("All fields must be filled", toast());

		// Uses an address that was never registered, made unique by newUsername, so the backend
		// finds no user.
		type(forgot, R.id.email, "nobody." + newUsername());
		click(forgot, "Send a new password");
		assertEquals("The user was not found in the database.", dialogMessage());

		String user = newUser("Ana", "123456");
		type(forgot, R.id.email, user);
		click(forgot, "Send a new password");
		// dialogMessage reads the latest alert each time, so both checks look at the same message.
		assertTrue(dialogMessage().startsWith("The user found in the database.\n"));
		assertTrue(dialogMessage().contains("A new password has been sent"));
		// The backend writes each mail to the file that mails reads. Group 1 takes the new
		// password from the mail addressed to this user, and the last step logs in with it.
		Matcher m = Pattern.compile("To: " + Pattern.quote(user) + "\nSubject: .*\n\nYour new password is: (\\S+)").matcher(mails());
		assertTrue(m.find());
		assertTrue(logIn(user, m.group(1)) instanceof MainMenu);
	}

	@Test
	public void profileShowsUpdatesAndCancels() throws Exception {
		String user = newUser("Ana", "123456");
		Activity profile = openFromMenu(user, "Profile");
		assertEquals(user, text(profile, R.id.textView_username_email));
		assertEquals("Ana", text(profile, R.id.editText_displayname));
		assertEquals("123456", text(profile, R.id.editText_number));

		type(profile, R.id.editText_displayname, "Ana B");
		type(profile, R.id.editText_number, "654321");
		// Each click toggles an option; the backend reads below expect both options to end at 1.
		click(profile, "Hide me");
		click(profile, "Hide my history");
		click(profile, "Update");
		assertEquals("Profile updated!", toast());
		// read_my_profile returns a profile array whose first element is this user, with the flags
		// as strings.
		org.json.JSONObject p = call("read_my_profile.php", "username", user).getJSONArray("profile").getJSONObject(0);
		assertEquals("Ana B", p.getString("display_name"));
		assertEquals("654321", p.getString("number"));
		assertEquals("1", p.getString("hide_me"));
		assertEquals("1", p.getString("hide_history"));

		// These changes follow the Update and are dropped by Cancel. The fields return to the last
		// saved profile, so the name goes back to Ana B and hide_me stays ticked.
		type(profile, R.id.editText_displayname, "Changed");
		click(profile, "Hide me");
		click(profile, "Cancel");
		assertEquals("Ana B", text(profile, R.id.editText_displayname));
		assertTrue(((CheckedTextView) profile.findViewById(R.id.hide_me)).isChecked());
	}

	@Test
	public void changePasswordChecksThenChanges() throws Exception {
		String user = newUser("Ana", "123456");
		Activity profile = openFromMenu(user, "Profile");
		click(profile, "Change password");
		Activity change = next(profile);
		// Each row holds the current password, the new password and the repeat, then the expected
		// toast. Row two fails on the current password's length alone.
		String[][] cases = { { "", "newpass1", "newpass1", "All fields must be filled" },
				{ "short", "newpass1", "newpass1", "Current password is too short" },
				{ "secret1", "newpass1", "newpass2", "New passwords do NOT match" },
				{ "secret1", "new", "new", "New password is too short" } };
		for (String[] c : cases) {
			type(change, R.id.old_password, c[0]);
			type(change, R.id.password, c[1]);
			type(change, R.id.password_repeat, c[2]);
			click(change, "Change password");
			assertEquals(c[3], toast());
		}
		// This passes the screen's own checks, but the backend rejects the current password, so
		// the message comes in an alert.
		type(change, R.id.old_password, "wrong-old");
		type(change, R.id.password, "newpass1");
		type(change, R.id.password_repeat, "newpass1");
		click(change, "Change password");
		assertEquals("Wrong current password!", dialogMessage());

		// The new and repeat fields still hold newpass1 from the step before.
		type(change, R.id.old_password, "secret1");
		click(change, "Change password");
		assertEquals("Password changed!", dialogMessage());
		assertTrue(logIn(user, "newpass1") instanceof MainMenu);
		// Success 0 for the old hash shows that the backend replaced the password.
		assertEquals(0, call("login.php", "username", user, "password", Utility.computeSHAHash("secret1")).getInt("success"));
	}

	@Test
	public void deleteAccountNeedsTheRightPassword() throws Exception {
		String user = newUser("Ana", "123456");
		// Remember me stores the login in DBAdapter; a successful delete must clear it and a
		// failed one must keep it.
		Activity menu = logIn(user, "secret1", "Remember me");
		click(menu, "Profile");
		Activity profile = next(menu);
		click(profile, "Delete account");
		Activity delete = next(profile);

		// A too-short password is refused with a toast, and there is no confirmation to answer.
		type(delete, R.id.password, "short");
		click(delete, "Delete account");
		assertEquals("Password is too short", toast());

		type(delete, R.id.password, "wrong-pass");
		click(delete, "Delete account");
		// Deleting asks for confirmation first; the positive button sends the request.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong password!", dialogMessage());
		// Success 1 from read_my_profile shows that the account still exists.
		assertEquals(1, call("read_my_profile.php", "username", user).getInt("success"));

		// a reply that is no JSON is a failure: the account and the saved login stay
		((DeleteAccount) delete).jsonParser = new JSONParser() {
			@Override
			public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
				// Only the page name in the URL changes, so the request reaches a page the backend
				// lacks. JSONParser then returns an empty JSONObject, whether the reply fails or
				// is not JSON.
				return super.makeHttpRequest(url.replace("delete_account", "no_such_page"), method, params);
			}
		};
		click(delete, "Delete account");
		answer(AlertDialog.BUTTON_POSITIVE);
		// With the empty reply, the screen neither finishes nor clears the saved login.
		assertFalse(delete.isFinishing());
		assertEquals(user, savedLogin()[0]);
		((DeleteAccount) delete).jsonParser = new JSONParser();

		// The normal parser is back in place, so this request reaches delete_account again.
		type(delete, R.id.password, "secret1");
		click(delete, "Delete account");
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogMessage().startsWith("Account deleted!"));
		assertEquals(0, call("read_my_profile.php", "username", user).getInt("success"));
		// The saved row remains but its username is emptied, and the preferences lose the
		// username.
		assertEquals("", savedLogin()[0]);
		assertEquals(null, storedUsername());
		assertTrue(next(delete) instanceof Login);
	}

	@Test
	public void signOutKeepsOrForgetsTheLogin() throws Exception {
		String user = newUser("Ana", "123456");
		Activity menu = logIn(user, "secret1", "Remember me", "Automatic login");

		click(menu, "Sign out");
		// The positive answer signs out but keeps the remembered username and sets only the
		// automatic flag to 0. The next login screen is therefore filled in but waits for a click.
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(user, savedLogin()[0]);
		assertEquals("0", savedLogin()[2]);
		Activity login = next(menu);
		assertTrue(login instanceof Login);
		assertEquals(user, ((EditText) login.findViewById(R.id.username)).getText().toString());

		// Log in succeeds without typing anything, so the remembered login supplies the password
		// as well.
		click(login, "Log in");
		menu = next(login);
		click(menu, "Sign out");
		// The neutral answer signs out and forgets the login: the row's username is emptied and
		// the preference is removed.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("", savedLogin()[0]);
		assertEquals(null, storedUsername());
		assertTrue(next(menu) instanceof Login);
	}
}
