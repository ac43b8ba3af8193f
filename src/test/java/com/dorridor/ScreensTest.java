/*
 * Checks the More screen, the session check on resume, the crash report writer and the login
 * screen's network alerts, each run under Robolectric from a logged-in state. The text helper
 * reads a TextView's content. login fills the login fields, taps Next and waits until an alert
 * appears, returning its text so each network test compares a single message.
 */
package com.dorridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.dorridor.utils.Constants;
import com.dorridor.utils.PrefUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** More, the session time-out, the crash report, and the server answers as the login screen sees them. */
@RunWith(HostRunner.class)
public class ScreensTest {

	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void moreShowsVersionsAndOpensPrivacyHelpAndLogout() throws Exception {
		SharedPreferences pref = Records.loggedIn();
		JSONObject settings = PrefUtil.getGetSettingDetail(pref);
		// The versions are read from VersionInfo in the stored settings, so they are written
		// before MoreActivity is built.
		settings.put("VersionInfo", new JSONObject().put("WebServiceVersion", "2.4").put("JsonWrapper", "3.1"));
		PrefUtil.saveGetSettingDetail(pref, settings);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals("2.4", text(more, R.id.txt_version_server));
		assertEquals("3.1", text(more, R.id.txt_version_mobile));
		assertEquals("1.0", text(more, R.id.txt_version_app));

		more.findViewById(R.id.lin_privacy).performClick();
		assertEquals(PrivacyActivity.class.getName(),
				shadowOf(more).getNextStartedActivity().getComponent().getClassName());
		more.findViewById(R.id.lin_help).performClick();
		Intent help = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		// Help opens the HelpURL from the same settings as a view intent.
		assertEquals(settings.getString("HelpURL"), help.getDataString());

		more.findViewById(R.id.lin_logout).performClick();
		// Logout asks for confirmation first; only the dialog's yes button starts the login
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes_logout).performClick();
		Intent login = shadowOf(more).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TASK drops the rest of the task, so back cannot return to the
		// logged-in screens.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// The login flag is checked only after the login screen has been built from that intent,
		// so either logout or the login screen may clear it.
		Robolectric.buildActivity(LoginActivity.class, login).setup();
		assertFalse(PrefUtil.getIsLogin(pref));
	}

	@Test
	public void screenResumedAfterTheSessionEndsOpensLogin() throws Exception {
		SharedPreferences pref = Records.loggedIn();
		ActivityController<ThumbnailsScreenActivity> controller = Robolectric
				.buildActivity(ThumbnailsScreenActivity.class).setup();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.pause();
		// The session stored on leaving the screen ran out while it was away.
		PrefUtil.setSessionTimeOut("-1", pref);
		// Resuming runs the session check; a stored time-out already past starts LoginActivity and
		// finishes the screen.
		controller.resume();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void uncaughtExceptionLeavesItsReport() throws Exception {
		Records.loggedIn();
		// Building a screen installs the app's handler, so the runner's handler is saved here and
		// put back in finally for the tests that follow.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		MoreActivity screen = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// nanoTime makes the message unique, so a report left by an earlier run cannot match.
		String message = "crash " + System.nanoTime();
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException(message));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		File[] reports = new File(screen.getExternalFilesDir(null), Constants.DIR_ERROR_REPORT).listFiles();
		boolean found = false;
		for (File report : reports) {
			String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
			if (text.contains(message)) {
				// A matching report must also name the exception class and this test method, which
				// come from the recorded stack trace.
				found = text.contains(IllegalStateException.class.getName())
						&& text.contains("uncaughtExceptionLeavesItsReport");
				// The report is deleted so reports do not pile up across runs.
				report.delete();
			}
		}
		assertTrue(found);
	}

	/** Logs in with the server field given; gives the alert that the login screen shows. */
	static String login(String server) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.edtServer.setText(server);
		login.edtUname.setText("doctor");
		login.edtPassword.setText("doctor123");
		login.findViewById(R.id.btn_next).performClick();
		// The login answer arrives asynchronously, so the helper waits until an alert is showing.
		Records.until(() -> Records.alert() != null);
		return Records.alert();
	}

	@Test
	public void offlineLoginShowsNoInternet() throws Exception {
		Records.loggedIn();
		Context context = RuntimeEnvironment.getApplication();
		// With no active network, the alert is the no-internet message rather than a server error.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals(context.getString(R.string.internet_not_available), login("127.0.0.1:1"));
	}

	@Test
	public void unknownServerShowsServerError() throws Exception {
		Records.loggedIn();
		// A name under .invalid never resolves, which the login screen reports as a server error.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_msg_server), login("no-such-host.invalid"));
	}
}
