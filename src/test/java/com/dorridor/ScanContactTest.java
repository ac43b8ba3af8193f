/*
 * Drives the patient-ID scan screen and the contact picker under Robolectric, with setUp logging
 * the user in before each test. The barcode path builds a preview frame with frame and hands it to
 * the camera's preview callback. The typed path sets the ID field and taps Next or Done. Both
 * paths end in assertOpensPatient, which consumes the next started intent. The contact tests
 * register a contacts provider under the platform authority, add rows with addContact, and walk
 * from the gallery's share dialog to ContactActivity and back with its result.
 */
package com.dorridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dorridor.utils.Constants;
import com.dorridor.utils.DatabaseHelper;
import com.dorridor.utils.PrefUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import contactsprovider.ContactsStandInProvider;

/** The scan screen's patient ID (camera barcode, typed) and picking a contact for the SMS share. */
@RunWith(HostRunner.class)
public class ScanContactTest {

	SharedPreferences pref;

	@Before
	public void setUp() throws Exception {
		// Each test starts from a fresh logged-in preference set; manualIdOffWhenSettingsForbidIt
		// edits the settings stored in it.
		pref = Records.loggedIn();
	}

	/** A Y800/NV21 preview frame with a CODE_128 barcode of the text standing upright in the stripe BarcodeActivity crops. */
	static byte[] frame(String text, int width, int height) {
		// Y800/NV21 holds a full-size luminance plane followed by a half-size chroma plane, so a
		// 640x480 frame needs 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[width * height * 3 / 2];
		// Every byte starts at 255, which is white; only luminance rows are darkened below, so the
		// chroma bytes stay at 255.
		Arrays.fill(frame, (byte) 255);
		// With the requested width equal to the frame height and a height of 1, the writer gives
		// one row at least height modules wide, so module y can map to image row y and the bars
		// run across the frame.
		BitMatrix bars = new Code128Writer().encode(text, BarcodeFormat.CODE_128, height, 1);
		// The stripe is measured in tenths of the height: for height 480, segment is 48 and the
		// dark run covers columns 384 up to 446, which is 8 segments in and 1.3 segments wide.
		int segment = height / 10;
		for (int y = 0; y < height; y++) {
			// get takes x first, so this reads module y of the matrix's only row; a dark module
			// blackens the stripe on image row y.
			if (bars.get(y, 0)) {
				Arrays.fill(frame, y * width + segment * 8, y * width + segment * 8 + segment * 13 / 10, (byte) 0);
			}
		}
		return frame;
	}

	static void assertOpensPatient(BarcodeActivity scan, String patientId) {
		// getNextStartedActivity removes the intent it returns, so two calls in one test check two
		// launches in order.
		Intent next = shadowOf(scan).getNextStartedActivity();
		assertEquals(PatientActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(patientId, next.getStringExtra("patentId"));
	}

	@Test
	public void scannedBarcodeFillsIdAndOpensPatient() {
		BarcodeActivity scan = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		// The camera comes from the screen's private field so the frame matches the preview size
		// the screen set.
		Camera camera = ReflectionHelpers.getField(scan, "mCamera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		shadowOf(camera).invokePreviewCallback(frame("1001", size.width, size.height));

		assertEquals("1001", ((EditText) scan.findViewById(R.id.edt_patientid)).getText().toString());
		// The start of PatientActivity follows the scan after a delay; advancing the main looper
		// two seconds runs it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertOpensPatient(scan, "1001");
	}

	@Test
	public void typedIdOpensPatientWithNextOrDone() {
		BarcodeActivity scan = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		EditText id = scan.findViewById(R.id.edt_patientid);
		// The surrounding spaces are trimmed: the started intent carries 1002.
		id.setText(" 1002 ");
		scan.findViewById(R.id.btn_next).performClick();
		assertOpensPatient(scan, "1002");

		id.setText("1001");
		id.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertOpensPatient(scan, "1001");
	}

	/** The camera taken by another app or refused. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera {
		@Implementation
		protected static Camera open(int cameraId) {
			// Open fails the way a refused camera service does, so the screen must start without a
			// camera.
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void busyCameraLeavesTheTypedId() {
		BarcodeActivity scan = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		((EditText) scan.findViewById(R.id.edt_patientid)).setText("1002");
		scan.findViewById(R.id.btn_next).performClick();
		assertOpensPatient(scan, "1002");
	}

	@Test
	public void emptyIdShowsAlert() {
		BarcodeActivity scan = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		scan.findViewById(R.id.btn_next).performClick();
		// Next with an empty field shows the enter_patientId message and starts nothing.
		assertEquals(scan.getString(R.string.enter_patientId), Records.alert());
		assertNull(shadowOf(scan).getNextStartedActivity());
	}

	@Test
	public void manualIdOffWhenSettingsForbidIt() throws Exception {
		JSONObject settings = PrefUtil.getGetSettingDetail(pref);
		settings.put("AllowManualPID", false);
		PrefUtil.saveGetSettingDetail(pref, settings);
		BarcodeActivity scan = Robolectric.buildActivity(BarcodeActivity.class).setup().get();
		assertFalse(scan.findViewById(R.id.edt_patientid).isEnabled());
		assertEquals(View.INVISIBLE, scan.findViewById(R.id.btn_next).getVisibility());
	}

	@Test
	public void pickedContactFillsShareNumber() throws Exception {
		Records.patient("1001", "General", false);
		// The gallery's share needs a photo, which is marked uploaded directly in
		// tbl_media_detail.
		int image = Records.media(null, Constants.MEDIA_IMAGE, Records.file(".jpg"), "");
		ContentValues uploaded = new ContentValues();
		uploaded.put("is_uploaded", 1);
		new DatabaseHelper(RuntimeEnvironment.getApplication()).updateRecord(uploaded, "tbl_media_detail", "id",
				String.valueOf(image));
		// Registering under ContactsContract.AUTHORITY routes the Phone queries and inserts to
		// ContactsStandInProvider.
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		addContact("Alice Brown", "+1 (555) 010-2233");
		addContact("Bob Green", "555 777 8888");

		ThumbnailsScreenActivity thumbs = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		thumbs.findViewById(R.id.txt_share).performClick();
		// Item 0 of the share choices opens the SMS dialog that has the contact button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.img_contact).performClick();
		// The picker is started for a result, so it is built from that intent and its result is
		// fed back later.
		IntentForResult toContacts = shadowOf(thumbs).getNextStartedActivityForResult();
		assertEquals(ContactActivity.class.getName(), toContacts.intent.getComponent().getClassName());

		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, toContacts.intent).setup().get();
		ListView list = contacts.findViewById(R.id.listiew_contact);
		assertEquals(2, list.getAdapter().getCount());
		((EditText) contacts.findViewById(R.id.edt_search)).setText("bo");
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		contacts.findViewById(R.id.btn_ok).performClick();
		assertTrue(contacts.isFinishing());

		// receiveResult delivers the picker's result code and intent to the gallery as
		// onActivityResult would.
		shadowOf(thumbs).receiveResult(toContacts.intent, shadowOf(contacts).getResultCode(),
				shadowOf(contacts).getResultIntent());
		EditText number = ShadowDialog.getLatestDialog().findViewById(R.id.edt_mobile);
		// The picked 555 777 8888 arrives with its spaces removed.
		assertEquals("5557778888", number.getText().toString());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_send).isEnabled());
	}

	@Test
	public void searchWithoutMatchShowsNoRecordAndOkReturnsNothing() {
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		addContact("Alice Brown", "5550102233");
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		((EditText) contacts.findViewById(R.id.edt_search)).setText("zz");
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.txt_no_record).getVisibility());
		assertEquals(View.GONE, contacts.findViewById(R.id.listiew_contact).getVisibility());
		contacts.findViewById(R.id.btn_ok).performClick();
		// OK with nothing selected keeps the picker open.
		assertFalse(contacts.isFinishing());
	}

	static void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(Phone.DISPLAY_NAME, name);
		values.put(Phone.NUMBER, number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
	}
}
