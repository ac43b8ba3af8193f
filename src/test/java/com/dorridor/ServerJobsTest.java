/*
 * Runs the app's server jobs end to end against HospitalServer. Each test starts the server on a
 * free port from stubs/hospitalserver/data.json, and tearDown stops it. setUp also opens the
 * database and resets the statics kept in MyApplication, so jobs or counters from one test cannot
 * reach the next. Most tests log in through the real login screen with loggedIn, make a patient
 * current with currentPatient and add photos with capture. They then act on a screen and wait with
 * Records.until for the asynchronous job. Finally they check the server's recorded uploads or
 * audit log and the rows in tbl_media_detail.
 */
package com.dorridor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.dorridor.classes.ClassPatient;
import com.dorridor.utils.Constants;
import com.dorridor.utils.DatabaseHelper;
import com.dorridor.utils.PrefUtil;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import hospitalserver.HospitalServer;

/** The jobs that talk to the hospital server (the replacement runs in-process), each from its screen. */
@RunWith(HostRunner.class)
public class ServerJobsTest {

	HospitalServer server;
	Context app;
	SharedPreferences pref;
	DatabaseHelper db;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server pick a free port; server.port() gives it back for the login field
		// and the expected URLs.
		server = HospitalServer.start(0, Paths.get("stubs/hospitalserver/data.json"));
		Start.host();
		app = RuntimeEnvironment.getApplication();
		// common_pref is the file that holds the login, settings and session values the assertions
		// read.
		pref = app.getSharedPreferences("common_pref", Context.MODE_PRIVATE);
		db = new DatabaseHelper(app);
		db.createDatabase();
		// Process-wide state the app keeps in statics.
		MyApplication.URL_TYPE = GlobalActivtiy.HTTPS;
		MyApplication.LAST_MEDIA_ID = 0;
		// LIST_ASYNC holds the running upload jobs and tests wait for it to drain, so it must
		// start empty.
		MyApplication.LIST_ASYNC.clear();
	}

	@After
	public void tearDown() {
		// Stopping releases the port and the server's threads before the next test starts another
		// server.
		server.stop();
	}

	@Test
	public void loginStoresSessionAndOpensBarcode() throws Exception {
		loggedIn();
		assertTrue(PrefUtil.getIsLogin(pref));
		JSONObject login = PrefUtil.getLoginDetail(pref);
		assertEquals("doctor", login.getString("user"));
		// The server is stored exactly as typed, host and port without a scheme.
		assertEquals("127.0.0.1:" + server.port(), login.getString("server"));
		// URLs in the received settings are built from the login's host and port over https.
		assertEquals("https://127.0.0.1:" + server.port() + "/mobile/UploadPost.aspx",
				PrefUtil.getGetSettingDetail(pref).getString("UploadPOSTURL"));
		// Departments are stored under their internal names with underscores; index 1 is the
		// second entry.
		assertEquals("Ears_Nose_Throat", PrefUtil.getDepartmentDetail(pref).getJSONObject(1).getString("Name"));
		long left = pref.getLong("sessionTimeOut", 0) - System.currentTimeMillis();
		// A 30-minute session (1,800,000 ms) is stored as an absolute time; the lower bound allows
		// up to 100 seconds between storing it and this check.
		assertTrue(left > 1700_000 && left <= 1800_000);
	}

	@Test
	public void loginAlertsOnWrongOrMissingCredentials() throws Exception {
		LoginActivity login = login("doctor", "wrong");
		// The server rejects the wrong password, so its alert comes only after the request
		// finishes.
		Records.until(() -> login.getString(R.string.invalid_username_pass).equals(Records.alert()));
		assertFalse(PrefUtil.getIsLogin(pref));

		((EditText) login.findViewById(R.id.edtUname)).setText("");
		login.findViewById(R.id.btn_next).performClick();
		// Empty fields are caught on the click itself, with no wait and no request.
		assertEquals(login.getString(R.string.enter_username), Records.alert());

		((EditText) login.findViewById(R.id.edtUname)).setText("doctor");
		((EditText) login.findViewById(R.id.edtPassword)).setText("");
		login.findViewById(R.id.btn_next).performClick();
		assertEquals(login.getString(R.string.enter_pass), Records.alert());
		// None of the three attempts started another screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** Trusts no certificate from here on; gives the trust store to put back. */
	static String untrust() throws Exception {
		// A keystore with no entries, written to a temp file, makes every server certificate fail
		// validation.
		Path empty = Files.createTempFile("untrusted", ".jks");
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		try (OutputStream out = Files.newOutputStream(empty)) {
			store.store(out, "dorridor".toCharArray());
		}
		String trusted = System.getProperty("javax.net.ssl.trustStore");
		System.setProperty("javax.net.ssl.trustStore", empty.toString());
		// The previous value is returned so the caller can restore it in finally.
		return trusted;
	}

	/** Without Conscrypt, whose default trust manager is kept from the first TLS use, the trust store is read anew. */
	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void untrustedHttpsShowsServerErrorWithoutRetryOverHttp() throws Exception {
		String trusted = untrust();
		try {
			LoginActivity login = login("doctor", "doctor123");
			Records.until(() -> login.getString(R.string.error_msg_server).equals(Records.alert()));
			// URLType stays HTTPS, so the failed login did not fall back to plain HTTP.
			assertEquals(GlobalActivtiy.HTTPS, pref.getInt("URLType", 0));
			assertFalse(PrefUtil.getIsLogin(pref));
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trusted);
		}
	}

	@Test
	public void knownPatientIsLockedAndNextStoresItWithTheChosenDepartment() throws Exception {
		loggedIn();
		PatientActivity screen = patientScreen("1001");
		EditText fname = screen.findViewById(R.id.edt_fname), lname = screen.findViewById(R.id.edt_lname);
		// The names come from the server lookup asynchronously; waiting for John confirms the
		// lookup finished.
		Records.until(() -> "John".equals(fname.getText().toString()));
		assertEquals("Smith", lname.getText().toString());
		// The patient's address from the server must not appear in the log output.
		assertFalse(ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains("12 Park Road")));
		// A patient known to the server has both name fields disabled.
		assertFalse(fname.isEnabled() || lname.isEnabled());

		screen.findViewById(R.id.lin_dep).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog lists display names with spaces, while the stored names use underscores.
		assertArrayEquals(new CharSequence[] { "General", "Ears Nose Throat", "Gastroenterology", "Orthopedic",
				"Urology" }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the positive button, so the label updates
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Ears Nose Throat", ((TextView) screen.findViewById(R.id.txt_dept)).getText().toString());
		screen.findViewById(R.id.lin_next).performClick();

		assertEquals(FullScreenCaptureActivity.class.getName(), next(screen));
		JSONObject patient = db.getCurrentPatientDetail();
		assertEquals("1001", patient.getString("p_id"));
		assertEquals("Smith", patient.getString("p_lname"));
		// The department is stored by its internal name, and the study case UID is the server's
		// for 1001.
		assertEquals("Ears_Nose_Throat", patient.getString("dept"));
		assertEquals("SC-1001-1", patient.getString("study_case_uid"));
	}

	@Test
	public void unknownPatientLeavesNamesOpenForTyping() throws Exception {
		loggedIn();
		generalDepartmentChosen();
		PatientActivity screen = patientScreen("4711");
		// The progress dialog closing marks the end of the lookup that found no patient.
		Records.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		EditText fname = screen.findViewById(R.id.edt_fname), lname = screen.findViewById(R.id.edt_lname);
		assertEquals("", fname.getText().toString());
		assertTrue(fname.isEnabled() && lname.isEnabled());

		fname.setText("Ann");
		lname.setText("Lee");
		screen.findViewById(R.id.lin_next).performClick();
		assertEquals(FullScreenCaptureActivity.class.getName(), next(screen));
		JSONObject patient = db.getCurrentPatientDetail();
		assertEquals("4711", patient.getString("p_id"));
		assertEquals("Ann", patient.getString("p_fname"));
		// An unknown patient still gets a non-empty study case UID.
		assertNotEquals("", patient.getString("study_case_uid"));
	}

	@Test
	public void typedPatientWithoutValidationIsStored() throws Exception {
		loggedIn();
		generalDepartmentChosen();
		// Built without a patentId extra, the screen takes the ID and names as typed.
		PatientActivity screen = Robolectric.buildActivity(PatientActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.edt_patientid)).setText("5150");
		((EditText) screen.findViewById(R.id.edt_fname)).setText("Ann");
		((EditText) screen.findViewById(R.id.edt_lname)).setText("Lee");
		screen.findViewById(R.id.lin_next).performClick();
		assertEquals(FullScreenCaptureActivity.class.getName(), next(screen));
		JSONObject patient = db.getCurrentPatientDetail();
		assertEquals("5150", patient.getString("p_id"));
		assertEquals("Lee", patient.getString("p_lname"));
	}

	@Test
	public void uploadSendsEachMarkedFileAndChainsToTheNext() throws Exception {
		loggedIn();
		currentPatient("1001", "SC-1001-1");
		String[] ids = new String[4];
		// The first photo's note mixes & and +, so the test can check that the query reaches the
		// server unchanged.
		for (int i = 0; i < ids.length; i++) {
			// Four marked files: the button sends three, the chain the last (the first made).
			ids[i] = capture(i == 0 ? "Ear & nose +2 cm" : "");
		}
		ThumbnailsScreenActivity screen = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		assertTrue(screen.findViewById(R.id.btn_upload).isEnabled());
		screen.findViewById(R.id.btn_upload).performClick();
		// All jobs, including the chained one, have finished once LIST_ASYNC is empty.
		Records.until(() -> MyApplication.LIST_ASYNC.isEmpty());

		List<String> received = new ArrayList<String>();
		for (Map<String, String> query : server.uploads) {
			received.add(query.get("fileToUpload"));
			// Every upload carries the patient ID and the logged-in user.
			assertEquals("1001", query.get("PatientID"));
			assertEquals("doctor", query.get("UserName"));
		}
		for (String id : ids) {
			JSONObject media = db.getDataOfMedia("tbl_media_detail", "id", id);
			File file = new File(media.getString("media_path"));
			// Each file is received exactly once and stored byte for byte under the study case's
			// folder.
			assertEquals(1, Collections.frequency(received, file.getName()));
			assertArrayEquals(Files.readAllBytes(file.toPath()),
					Files.readAllBytes(server.uploadDir().resolve("SC-1001-1").resolve(file.getName())));
			assertEquals(1, media.getInt("is_uploaded"));
			// After success each row is marked uploaded and no longer uploading.
			assertEquals(0, media.getInt("is_uploading"));
		}
		// Four received names in total rules out any extra uploads.
		assertEquals(ids.length, received.size());
		assertTrue(server.uploads.stream().anyMatch(query -> "Ear & nose +2 cm".equals(query.get("AnnotationText"))));
		// Gallery items are tagged with their media id as an Integer; the uploaded photo shows the
		// green mark.
		View item = screen.findViewById(R.id.lin_list).findViewWithTag(Integer.valueOf(ids[0]));
		assertEquals(R.drawable.icon_mark_green,
				shadowOf(((ImageView) item.findViewById(R.id.img_mark)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void splashSendsPendingFiles() throws Exception {
		loggedIn();
		generalDepartmentChosen();
		currentPatient("1002", "SC-1002-1");
		String id = capture("");
		Start.run(Start.host());
		// The start-up run must send the one unsent photo, so the wait needs both an empty job
		// list and one recorded upload.
		Records.until(() -> MyApplication.LIST_ASYNC.isEmpty() && server.uploads.size() == 1);
		Map<String, String> query = server.uploads.get(0);
		assertEquals("SC-1002-1", query.get("StudyCase"));
		// The department comes from the last one chosen, General.
		assertEquals("General", query.get("Department"));
		assertEquals("51.5,0.12", query.get("GEOLatLong"));
		assertEquals(1, db.getDataOfMedia("tbl_media_detail", "id", id).getInt("is_uploaded"));
	}

	@Test
	public void uploadAnsweredFalseShowsTheFailure() throws Exception {
		loggedIn();
		// Without a study case the server refuses to store the file.
		currentPatient("1002", "");
		String id = capture("");
		ThumbnailsScreenActivity screen = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		screen.findViewById(R.id.btn_upload).performClick();
		// One job is queued right after the click.
		assertEquals(1, MyApplication.LIST_ASYNC.size());
		Records.until(() -> MyApplication.LIST_ASYNC.isEmpty());
		// The server recorded no file, and the app reports file_upload_fail as a toast.
		assertTrue(server.uploads.isEmpty());
		assertEquals(screen.getString(R.string.file_upload_fail), ShadowToast.getTextOfLatestToast());
		// Not stored as sent, so the next upload tries it again.
		assertEquals(0, db.getDataOfMedia("tbl_media_detail", "id", id).getInt("is_uploaded"));
	}

	/** Types the number in the share dialog and taps Send. */
	static void sendSms(ThumbnailsScreenActivity screen) {
		// The phone's SMS service, which SmsManager.divideMessage asks for the subscription.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) ->
						method.getName().equals("asBinder") ? new Binder() : method.getReturnType() == int.class ? 0
								: method.getReturnType() == boolean.class ? false : null));
		// The share dialog is the latest dialog shown; the number is typed into it and Send is
		// tapped.
		Dialog share = ShadowDialog.getLatestDialog();
		((EditText) share.findViewById(R.id.edt_mobile)).setText("5550199");
		share.findViewById(R.id.btn_send).performClick();
	}

	static List<BroadcastReceiver> sentReceivers() {
		// Lists the receivers still registered for SMS_SENT, the action the share listens on for
		// the send result.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SMS_SENT"));
	}

	@Test
	public void smsShareReachesTheAuditLog() throws Exception {
		ThumbnailsScreenActivity screen = galleryWithUploadedFile();
		screen.findViewById(R.id.txt_share).performClick();
		// Context item 0 of the share menu is the SMS share.
		screen.onContextItemSelected(new RoboMenuItem(0));
		sendSms(screen);
		String link = "https://127.0.0.1:" + server.port() + "/desktop/mobile/mresultwindow.aspx?studycase=SC-1001-1";
		// The SMS text is the study case page link on the logged-in server.
		assertEquals(link, shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// An ordered SMS_SENT broadcast with RESULT_OK reports the send as successful, which leads
		// to the audit call.
		screen.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		Records.until(() -> !server.auditLog.isEmpty());
		// The audit entry starts with the user name and ends with the sent link.
		assertTrue(server.auditLog.get(0), server.auditLog.get(0).startsWith("doctor "));
		assertTrue(server.auditLog.get(0), server.auditLog.get(0).endsWith(": " + link));
		// The send's report is taken once; a later send's report finds no receiver of this one.
		assertTrue(sentReceivers().isEmpty());
	}

	@Test
	public void smsShareOnATabletSendsOnce() throws Exception {
		// isTab in the default preferences puts the app in tablet mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isTab", true).commit();
		ThumbnailsScreenActivity screen = galleryWithUploadedFile();
		// On a tablet the share alert is opened directly, with the patient taken from the share
		// view's tag.
		screen.showShareAlert((ClassPatient) screen.findViewById(R.id.txt_share).getTag(), null);
		sendSms(screen);
		// A single SMS_SENT receiver shows the message went out once.
		assertEquals(1, sentReceivers().size());
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF)
	public void auditLogOverUntrustedHttpsIsNotRetriedOverHttp() throws Exception {
		ThumbnailsScreenActivity screen = galleryWithUploadedFile();
		screen.findViewById(R.id.txt_share).performClick();
		screen.onContextItemSelected(new RoboMenuItem(0));
		sendSms(screen);
		// Trust is removed after the SMS is sent, so only the audit call that follows meets the
		// empty trust store.
		String trusted = untrust();
		try {
			screen.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
			Records.until(() -> screen.getString(R.string.error_msg_server).equals(Records.alert()));
			// URL_TYPE stays HTTPS, so there was no retry over HTTP, and the server logged
			// nothing.
			assertEquals(GlobalActivtiy.HTTPS, MyApplication.URL_TYPE);
			assertTrue(server.auditLog.isEmpty());
		} finally {
			System.setProperty("javax.net.ssl.trustStore", trusted);
		}
	}

	@Test
	public void viewInMediSearchLoadsTheStudyCasePage() throws Exception {
		ThumbnailsScreenActivity screen = galleryWithUploadedFile();
		Files.createDirectories(server.uploadDir().resolve("SC-1001-1"));
		// A file in the study case folder gives the page something to list.
		Files.write(server.uploadDir().resolve("SC-1001-1").resolve("t1-shown.jpg"), new byte[] { 1, 2, 3 });
		screen.findViewById(R.id.txt_share).performClick();
		// Context item 2 opens the study case in MediSearchWebActivity.
		screen.onContextItemSelected(new RoboMenuItem(2));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		MediSearchWebActivity web = Robolectric.buildActivity(MediSearchWebActivity.class, intent).setup().get();
		String url = shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://127.0.0.1:" + server.port()
				+ "/desktop/mobile/mresultwindow.aspx?studycase=SC-1001-1&username=doctor&profile="));
		// Fetching the loaded URL directly checks that the server page lists the stored file.
		String page = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
		assertTrue(page, page.contains("t1-shown.jpg"));
	}

	/** Fills the login screen and taps Next. */
	LoginActivity login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edtServer)).setText("127.0.0.1:" + server.port());
		((EditText) login.findViewById(R.id.edtUname)).setText(user);
		((EditText) login.findViewById(R.id.edtPassword)).setText(password);
		// Only starts the login; callers wait for its outcome.
		login.findViewById(R.id.btn_next).performClick();
		return login;
	}

	/** Logs in as doctor and checks that the login goes on to the barcode screen. */
	void loggedIn() throws Exception {
		LoginActivity login = login("doctor", "doctor123");
		// peek leaves the intent in place so that next can consume and check it.
		Records.until(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(BarcodeActivity.class.getName(), next(login));
	}

	/** General stored as the last department, as the department dialog stores it. */
	void generalDepartmentChosen() throws Exception {
		// The keys match what the department dialog saves, including the spelling force_annotaion.
		PrefUtil.saveLastDept(pref, new JSONObject().put("pos", 0).put("dpt_display", "General")
				.put("dpt_name", "General").put("force_annotaion", false));
	}

	PatientActivity patientScreen(String patientId) {
		// The ID goes under the extra key patentId, the same key BarcodeActivity's start carries.
		return Robolectric.buildActivity(PatientActivity.class,
				new Intent(app, PatientActivity.class).putExtra("patentId", patientId)).setup().get();
	}

	/** Makes the patient current through PatientActivity.insertRecord, as its Next does. */
	void currentPatient(String pId, String studyCase) throws Exception {
		// Only create runs before insertRecord; the JSON holds the server-style patient fields,
		// and StudyCaseUID may be empty.
		Robolectric.buildActivity(PatientActivity.class).create().get().insertRecord(pId, "Pat", "Case", "General",
				false, new JSONObject().put("PhoneNumber", "").put("Address", "").put("DateOfBirth", "")
						.put("StudyCaseUID", studyCase));
	}

	/** A photo of the current patient stored by the capture screen, with its note; gives its media id. */
	String capture(String note) throws Exception {
		// Records.media stores an image row pointing to a fresh .jpg file and returns its id.
		String id = String.valueOf(Records.media(null, Constants.MEDIA_IMAGE, Records.file(".jpg"), ""));
		ContentValues values = new ContentValues();
		values.put("media_note", note);
		// The note is written afterwards into the same row.
		db.updateRecord(values, "tbl_media_detail", "id", id);
		return id;
	}

	/** The gallery after a login, with one uploaded photo of patient 1001. */
	ThumbnailsScreenActivity galleryWithUploadedFile() throws Exception {
		loggedIn();
		currentPatient("1001", "SC-1001-1");
		ContentValues values = new ContentValues();
		values.put("is_uploaded", 1);
		// The photo is marked uploaded before the gallery is built, so the gallery shows it as
		// sent.
		db.updateRecord(values, "tbl_media_detail", "id", capture(""));
		return Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
	}

	static String next(Activity activity) {
		// Consumes the next started intent and gives its target class name.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}
}
