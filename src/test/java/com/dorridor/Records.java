/*
 * Test data is stored by calling the app's own activities and helpers instead of writing tables by
 * hand. loggedIn must run first. It fills the shared data field that patient() reads patients
 * from, stores the login preferences and creates the database. media() needs a current patient
 * stored by patient(), and it reads back the id by file path. until and alert help tests wait on
 * the main looper and read the dialog that is showing.
 */
package com.dorridor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorridor.utils.DatabaseHelper;
import com.dorridor.utils.PrefUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test data put in through the app's own paths: what LoginActivity stores after a login, patients as
 * PatientActivity stores them, media rows as FullScreenCaptureActivity stores them, with small real
 * files under the host's external storage.
 */
final class Records {

	/**
	 * The parsed stub data, set by loggedIn and read by patient; it is null until loggedIn has
	 * run.
	 */
	static JSONObject data;

	/** The host set up, the database made, and the login's settings and session stored. */
	static SharedPreferences loggedIn() throws Exception {
		Start.host();
		Context context = RuntimeEnvironment.getApplication();
		// The path is relative to the directory the tests run from.
		data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/hospitalserver/data.json")),
				StandardCharsets.UTF_8));
		SharedPreferences pref = context.getSharedPreferences("common_pref", Context.MODE_PRIVATE);
		// Stores fixed credentials and a loopback server address, in the shape the login screen
		// saves.
		PrefUtil.saveLoginDetail(pref, new JSONObject().put("user", "doctor").put("password", "doctor123")
				.put("accesscode", "").put("server", "127.0.0.1"));
		PrefUtil.setIsLogin(pref, true);
		JSONObject settings = data.getJSONObject("settings");
		PrefUtil.saveGetSettingDetail(pref, settings);
		// The session length is the settings' SessionExpieredSeconds string, spelt as the data
		// spells it.
		PrefUtil.setSessionTimeOut(settings.getString("SessionExpieredSeconds"), pref);
		new DatabaseHelper(context).createDatabase();
		return pref;
	}

	/** A patient of data.json in a department, made the current one, as PatientActivity stores it. */
	static void patient(String id, String dept, boolean forceAnnotation) throws Exception {
		JSONObject p = data.getJSONObject("patients").getJSONObject(id);
		// Only create() runs, so the activity is never shown; insertRecord is called on it
		// directly with the patient's JSON.
		Robolectric.buildActivity(PatientActivity.class).create().get()
				.insertRecord(id, p.getString("FirstName"), p.getString("LastName"), dept, forceAnnotation, p);
	}

	/** A media row stored by the capture screen that the intent opens (null: for the current patient); returns its id. */
	static int media(Intent intent, int type, File file, String thumb) {
		// With a null intent the capture screen stores the file for the current patient; with an
		// intent started by an annotation screen, it stores it for that image.
		Robolectric.buildActivity(FullScreenCaptureActivity.class, intent).create().get()
				.insertMedia(type, file.getAbsolutePath(), thumb);
		// The id is found by absolute path, so each file should be stored once; parseInt throws if
		// no row matches.
		return Integer.parseInt(new DatabaseHelper(RuntimeEnvironment.getApplication())
				.getData("tbl_media_detail", "id", "media_path", file.getAbsolutePath()));
	}

	/** A small real JPEG (or, for another extension, a few bytes) in the app's folder. */
	static File file(String extension) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), GlobalActivtiy.DIR_NAME);
		dir.mkdirs();
		// createTempFile picks a unique name starting with t2_, so repeated calls never collide.
		File file = File.createTempFile("t2_", extension, dir);
		if (extension.equals(".jpg")) {
			// A black 40x30 image is written as a real JPEG, so thumbnails and image views get a
			// decodable bitmap.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
		} else {
			// Other extensions get only four bytes, which nothing here decodes.
			Files.write(file.toPath(), new byte[] { 0, 0, 0, 24 });
		}
		// The file is deleted when the JVM exits.
		file.deleteOnExit();
		return file;
	}

	/**
	 * Returns one column of the media row with that id, as the string getData gives.
	 */
	static String column(int mediaId, String column) {
		return new DatabaseHelper(RuntimeEnvironment.getApplication())
				.getData("tbl_media_detail", column, "id", String.valueOf(mediaId));
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// 200 rounds of idling plus 50 ms of sleep make the 10 s bound; the sleep gives other
		// threads time to post their results.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The test fails if the condition never held within the bound.
		assertTrue(condition.getAsBoolean());
	}

	/** The message of the alert customLoaderDialog shows, or null while none shows. */
	static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The result is null when there is no dialog or the latest one is dismissed; otherwise the
		// first child of laymsgbox is read as the message.
		ViewGroup box = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.laymsgbox);
		return box == null || box.getChildCount() == 0 ? null : ((TextView) box.getChildAt(0)).getText().toString();
	}
}
