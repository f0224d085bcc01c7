package com.example.mapstest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.BackendServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app under Robolectric against the backend stand-in, which it starts once on this
 * machine before any app class reads Utility.SERVER_URL. Each test makes its own users.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final File MAIL = new File("target/mail.txt").getAbsoluteFile();
	private static final AtomicInteger users = new AtomicInteger();

	static {
		if (System.getProperty("backend.url") == null) {
			try {
				System.setProperty("backend.mail", MAIL.getPath());
				int port = BackendServer.start(0).getAddress().getPort();
				System.setProperty("backend.url", "http://127.0.0.1:" + port + "/mapme/");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Before
	public void runTasksInLine() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the app's foreground count starts anew with each test's screens
		for (String count : new String[] { "resumed", "paused" }) {
			java.lang.reflect.Field field = MyLifecycleHandler.class.getDeclaredField(count);
			field.setAccessible(true);
			field.setInt(null, 0);
		}
	}

	private static final List<Activity> opened = new ArrayList<Activity>();

	/** Screens with a refresh timer keep it until they are left by back; a test's screens go with it. */
	@After
	public void stopTimers() throws Exception {
		for (Activity activity : opened)
			for (java.lang.reflect.Field field : activity.getClass().getDeclaredFields())
				if (field.getType() == java.util.Timer.class) {
					field.setAccessible(true);
					java.util.Timer timer = (java.util.Timer) field.get(activity);
					if (timer != null)
						timer.cancel();
				}
		opened.clear();
		paused.clear();
	}

	/** Sends the app to the background: each of the test's screens is paused, once. */
	static void toBackground() {
		for (Activity activity : opened)
			if (paused.add(activity))
				lifecycle().callActivityOnPause(activity);
	}

	/** The app's Instrumentation, which runs the screens' lifecycle calls. */
	static android.app.Instrumentation lifecycle() {
		return ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
	}

	private static final java.util.Set<Activity> paused = new java.util.HashSet<Activity>();

	static String newUsername() {
		return "user" + users.incrementAndGet() + "." + System.nanoTime() + "@mail.example";
	}

	static JSONObject call(String page, String... fields) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2)
			params.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		return new JSONParser().makeHttpRequest(Utility.SERVER_URL + page, "POST", params);
	}

	/** A user on the backend, with password "secret1". */
	static String newUser(String displayName, String number) {
		String name = newUsername();
		call("register.php", "username", name, "password", Utility.computeSHAHash("secret1"), "display_name",
				displayName, "number", number);
		return name;
	}

	static void befriend(String a, String b) {
		call("friend_request.php", "username", a, "friends_pending", b);
		call("friend_accept.php", "username", b, "friends_accepted", a);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the activity that the launcher opens. */
	static Activity launch() throws Exception {
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return open(launch);
	}

	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		opened.add(activity);
		settle();
		return activity;
	}

	/** Opens the activity that the given one started last. */
	static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
		return open(intent);
	}

	/** Lets the timers fire and runs what they and the tasks posted to the main looper. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(120);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, String text) throws InterruptedException {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null)
			throw new AssertionError("no button " + text);
		view.performClick();
		settle();
	}

	private static View find(View view, String text) {
		if ((view instanceof Button || view instanceof CheckedTextView) && view.getVisibility() == View.VISIBLE
				&& text.equals(((android.widget.TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The latest alert shown, leaving out the progress dialogs of the background tasks. */
	static AlertDialog dialog() {
		List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof android.app.ProgressDialog))
				return (AlertDialog) shown.get(i);
		return null;
	}

	static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void answer(int button) throws InterruptedException {
		dialog().getButton(button).performClick();
		settle();
	}

	/** Logs in from the app's start, ticking the given options first, and returns the main menu. */
	static Activity logIn(String username, String password, String... options) throws Exception {
		Activity login = launch();
		type(login, com.mapstest.mapmec.R.id.username, username);
		type(login, com.mapstest.mapmec.R.id.password, password);
		for (String option : options)
			click(login, option);
		click(login, "Log in");
		return next(login);
	}

	/** Logs in, presses the main menu's button and returns the screen it opens. */
	static Activity openFromMenu(String username, String button) throws Exception {
		Activity menu = logIn(username, "secret1");
		click(menu, button);
		return next(menu);
	}

	static String mails() throws Exception {
		return MAIL.exists() ? new String(Files.readAllBytes(MAIL.toPath()), StandardCharsets.UTF_8) : "";
	}
}
