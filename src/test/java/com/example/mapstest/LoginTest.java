/*
 * Checks that the app's launcher intent opens Login, with its title, two text fields, and the
 * remember-me and automatic-login toggles.
 */
package com.example.mapstest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.mapstest.mapmec.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

	@Test
	public void launcherOpensLoginWithItsFieldsAndButtons() throws Exception {
		android.content.Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest's launcher entry, so changing that entry makes
		// the class-name check below fail.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull(launch);
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());

		Activity login = Robolectric.buildActivity(Login.class, launch).setup().get();
		assertEquals("Log in", login.getTitle().toString());
		assertTrue(login.findViewById(R.id.username) instanceof EditText);
		assertTrue(login.findViewById(R.id.password) instanceof EditText);
		CheckedTextView remember = (CheckedTextView) login.findViewById(R.id.remember_me);
		CheckedTextView auto = (CheckedTextView) login.findViewById(R.id.automatic_login);
		// Automatic login starts disabled and becomes enabled only once remember-me is checked.
		assertTrue(!auto.isEnabled());
		remember.performClick();
		assertTrue(remember.isChecked() && auto.isEnabled());
	}
}
