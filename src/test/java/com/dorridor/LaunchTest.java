/*
 * Tests of the launch flow. Each test takes a launch Intent from Start.host() and adjusts
 * location, session or database state. It then passes the intent to Start.run and checks the
 * Activity returned, the location saved in preferences, or the rows and files purged. OneCity is a
 * shadow geocoder that makes the city lookup predictable for negative coordinates. patient()
 * builds tbl_patient rows with a chosen expiry so that the start-up purge can be observed.
 */
package com.dorridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dorridor.utils.DatabaseHelper;
import com.dorridor.utils.PrefUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

/** Launching the manifest's launcher activity, as the README's start does. */
@RunWith(HostRunner.class)
public class LaunchTest {

	/**
	 * The same common_pref file that Records.loggedIn and the app write; the location and session
	 * checks read it.
	 */
	SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("common_pref",
			Context.MODE_PRIVATE);

	@Test
	public void firstStartOpensLoginAndSavesTheLocation() throws Exception {
		// With no stored login, the launch ends on the login screen and the location from
		// Start.fix is saved.
		Activity screen = Start.run(Start.host());
		assertEquals(LoginActivity.class, screen.getClass());
		JSONObject location = PrefUtil.getCurrentLocation(pref);
		// loclat and loclng hold String.valueOf of the fix's doubles, so -33.45 is stored as
		// "-33.45".
		assertEquals(String.valueOf(Start.fix.getLatitude()), location.getString("loclat"));
		assertEquals(String.valueOf(Start.fix.getLongitude()), location.getString("loclng"));
	}

	/** A geocoder that places every fix in one city. */
	@Implements(Geocoder.class)
	public static class OneCity {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.US);
			address.setCountryName("Chile");
			address.setLocality("Santiago");
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return Collections.singletonList(address);
		}
	}

	@Test
	@Config(shadows = OneCity.class)
	public void southernAndWesternFixIsPlaced() throws Exception {
		// host() is called before the fix is changed; the changed fix is then set as last known
		// for both GPS and network, so either provider gives the same coordinates.
		Intent launch = Start.host();
		Start.fix.setLatitude(-33.45);
		Start.fix.setLongitude(-70.66);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Start.fix);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Start.fix);
		Start.run(launch);
		JSONObject location = PrefUtil.getCurrentLocation(pref);
		// The city comes from the shadow geocoder, and both negative signs must be kept in the
		// saved strings.
		assertEquals("Santiago", location.getString("loccity"));
		assertEquals("-33.45", location.getString("loclat"));
		assertEquals("-70.66", location.getString("loclng"));
	}

	@Test
	public void savedSessionOpensBarcode() throws Exception {
		// A stored login with an 1800 s session skips the login screen and opens the barcode
		// screen.
		PrefUtil.setIsLogin(pref, true);
		PrefUtil.setSessionTimeOut("1800", pref);
		assertEquals(BarcodeActivity.class, Start.run(Start.host()).getClass());
	}

	@Test
	public void locationOffShowsAlertAndIgnoreGoesOn() throws Exception {
		Intent launch = Start.host();
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// With both providers off, the splash screen stays and shows its location alert instead of
		// going on.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Activity splash = Start.run(launch);
		assertEquals(SplashActivity.class, splash.getClass());
		Dialog alert = ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals(splash.getString(R.string.enabled_loc_service),
				((TextView) alert.findViewById(R.id.txt_msg)).getText().toString());

		// btn_no dismisses the alert; idling the looper for 2 s lets the pending step run, which
		// then starts login.
		alert.findViewById(R.id.btn_no).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(LoginActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void expiredPatientsArePurgedAtStart() throws Exception {
		Intent launch = Start.host();
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// createDatabase runs before the inserts so the tables exist.
		db.createDatabase();
		// One patient expired in 2020 and one expires in 2999; only the first should be purged.
		long expired = db.insertRecord(patient("2001", "20200101T000000", 0), "tbl_patient");
		long current = db.insertRecord(patient("2002", "29991231T000000", 1), "tbl_patient");
		// The photo is a real file so its deletion by the purge can be seen; the nanoTime suffix
		// keeps the name unique.
		File photo = new File(Environment.getExternalStorageDirectory(), "t1-expired-" + System.nanoTime() + ".jpg");
		Files.write(photo.toPath(), new byte[] { 1 });
		ContentValues media = new ContentValues();
		// The media row's p_id is the patient's row id (t_id), as the capture screen stores it.
		media.put("p_id", expired);
		media.put("media_type", 3);
		media.put("media_path", photo.getPath());
		media.put("thumb_path", "");
		media.put("media_note", "");
		media.put("is_upload", 0);
		media.put("is_uploaded", 0);
		media.put("is_uploading", 0);
		long mediaId = db.insertRecord(media, "tbl_media_detail");

		Start.run(launch);
		assertFalse(photo.exists());
		// An empty result from getData here means no patient row with that t_id remains.
		assertEquals("", db.getData("tbl_patient", "p_id", "t_id", String.valueOf(expired)));
		assertEquals(0, db.getDataOfMedia("tbl_media_detail", "id", String.valueOf(mediaId)).length());
		// The patient that has not expired is kept, with its p_id intact.
		assertEquals("2002", db.getData("tbl_patient", "p_id", "t_id", String.valueOf(current)));
	}

	/**
	 * Builds a tbl_patient row with fixed names and a study id derived from pId, so "2001" gives
	 * "SC-2001"; isCurrent goes into is_current.
	 */
	static ContentValues patient(String pId, String expDate, int isCurrent) {
		ContentValues values = new ContentValues();
		values.put("p_id", pId);
		values.put("p_fname", "Old");
		values.put("p_lname", "Case");
		values.put("study_case_uid", "SC-" + pId);
		values.put("is_current", isCurrent);
		values.put("date_patient", "20200101T000000");
		values.put("exp_date", expDate);
		return values;
	}
}
