/*
 * Robolectric tests that press FullScreenCaptureActivity's buttons and then read tbl_media_detail
 * straight from the app's SQLite file to check what each capture stored. setUp logs in through
 * Records and makes patient 1001 current. It keeps that patient's t_id, which every stored row
 * must carry as p_id. media() and gallery() are the two ways of reading results: the raw table
 * oldest first, and the JSON tags that ThumbnailsScreenActivity puts on its grid images. The
 * audio-note test chains the thumbnails, annotation and capture screens by passing each started
 * intent into the next activity build, so the extras each screen hands on are exercised.
 */
package com.dorridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorridor.utils.Constants;
import com.dorridor.utils.DatabaseHelper;
import com.dorridor.utils.PrefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The capture screen: photo, video, audio and an image's audio note, each stored for the current patient. */
@RunWith(HostRunner.class)
public class CaptureTest {

	/**
	 * The login preferences returned by Records.loggedIn; tests rewrite the session timeout in
	 * them to force an expired session.
	 */
	SharedPreferences pref;
	/**
	 * The t_id of the current patient, read after patient() stores it; media rows must hold this
	 * value in p_id, not the patient number 1001.
	 */
	String tId;

	@Before
	public void setUp() throws Exception {
		pref = Records.loggedIn();
		Records.patient("1001", "General", false);
		// getCurrentPatientDetail only finds a patient because patient() above marked 1001 as the
		// current one.
		tId = new DatabaseHelper(RuntimeEnvironment.getApplication()).getCurrentPatientDetail().getString("t_id");
	}

	/** The tbl_media_detail rows, oldest first. */
	static List<ContentValues> media() {
		// Opens the app's database file by path, read-only, so the assertions see the rows as
		// stored rather than through DatabaseHelper's own queries.
		String path = RuntimeEnvironment.getApplication().getDatabasePath("dorridor.sqlite").getPath();
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// The cursor and the database are both closed when the loop ends or throws; ordering by id
		// makes index 0 the earliest insert.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select * from tbl_media_detail order by id", null)) {
			while (c.moveToNext()) {
				ContentValues row = new ContentValues();
				// Copies every column of the current row; getAsInteger converts the copied values
				// back to numbers for the checks.
				DatabaseUtils.cursorRowToContentValues(c, row);
				rows.add(row);
			}
		}
		return rows;
	}

	/** The gallery item tags (one JSON object per listed file) that ThumbnailsScreenActivity shows. */
	static List<JSONObject> gallery(ThumbnailsScreenActivity gallery) throws Exception {
		List<JSONObject> items = new ArrayList<JSONObject>();
		// The walk starts at lin_list, the container that holds the gallery's patient rows.
		collect(gallery.findViewById(R.id.lin_list), items);
		return items;
	}

	/**
	 * Depth-first walk in child order, so items come out in layout order; only img_grid views that
	 * carry a tag are kept, and a tag that is not valid JSON throws.
	 */
	private static void collect(View v, List<JSONObject> items) throws Exception {
		if (v.getId() == R.id.img_grid && v.getTag() != null) {
			items.add(new JSONObject(v.getTag().toString()));
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), items);
			}
		}
	}

	@Test
	public void photoIsSavedStoredAndListedInGallery() throws Exception {
		// setup() runs create, start and resume, so the capture screen is fully shown before the
		// click.
		FullScreenCaptureActivity capture = Robolectric.buildActivity(FullScreenCaptureActivity.class).setup().get();
		// A single click takes and stores a photo; unlike video and audio, there is no second tap.
		capture.findViewById(R.id.btn_capture).performClick();

		List<ContentValues> rows = media();
		assertEquals(1, rows.size());
		ContentValues row = rows.get(0);
		assertEquals(tId, row.getAsString("p_id"));
		// In these tests a photo is stored as media_type 3, a video as 2 and audio as 1.
		assertEquals(3, (int) row.getAsInteger("media_type"));
		assertEquals("General", row.getAsString("department"));
		// A new capture is marked for upload (is_upload 1) but not yet uploaded, and send_to_pacs
		// holds the text "false".
		assertEquals(1, (int) row.getAsInteger("is_upload"));
		assertEquals(0, (int) row.getAsInteger("is_uploaded"));
		assertEquals("false", row.getAsString("send_to_pacs"));
		File photo = new File(row.getAsString("media_path"));
		assertTrue(photo.getName().endsWith(".jpg"));
		assertTrue(photo.isFile());
		// Photos are written directly into the .DorriDor folder under external storage, not into a
		// subfolder.
		assertEquals(new File(Environment.getExternalStorageDirectory(), ".DorriDor"), photo.getParentFile());

		// A gallery built after the capture must list the new file, which it reads back from the
		// database.
		ThumbnailsScreenActivity thumbs = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		List<JSONObject> items = gallery(thumbs);
		assertEquals(1, items.size());
		assertEquals(photo.getPath(), items.get(0).getString("media_path"));
		// The item's tag carries the patient's display name in its username field.
		assertEquals("John Smith", items.get(0).getString("username"));
	}

	@Test
	public void videoRecordsFromTapToTap() throws Exception {
		FullScreenCaptureActivity capture = Robolectric.buildActivity(FullScreenCaptureActivity.class).setup().get();
		// The same button both starts and stops a recording.
		View video = capture.findViewById(R.id.btn_video_rec);
		video.performClick();
		// While recording, the photo button is disabled and no row exists yet; the row is written
		// only on the second tap.
		assertFalse(capture.findViewById(R.id.btn_capture).isEnabled());
		assertTrue(media().isEmpty());

		video.performClick();
		List<ContentValues> rows = media();
		assertEquals(1, rows.size());
		assertEquals(2, (int) rows.get(0).getAsInteger("media_type"));
		assertEquals(tId, rows.get(0).getAsString("p_id"));
		assertTrue(rows.get(0).getAsString("media_path").endsWith(".mp4"));
		// Stopping the recording enables the photo button again.
		assertTrue(capture.findViewById(R.id.btn_capture).isEnabled());
	}

	@Test
	public void pausingStopsAnAudioRecordingAndRenewsTheSession() throws Exception {
		ActivityController<FullScreenCaptureActivity> controller = Robolectric
				.buildActivity(FullScreenCaptureActivity.class).setup();
		// This starts an audio recording and leaves it running.
		controller.get().findViewById(R.id.btn_audio).performClick();
		// Passing "-1" leaves the session expired, so the later check can only pass if the pause
		// wrote a new deadline.
		PrefUtil.setSessionTimeOut("-1", pref);
		// Pausing the screen must stop and store the running recording, as well as renew the
		// session.
		controller.pause();

		List<ContentValues> rows = media();
		assertEquals(1, rows.size());
		assertEquals(1, (int) rows.get(0).getAsInteger("media_type"));
		assertTrue(rows.get(0).getAsString("media_path").endsWith(".m4a"));
		// A deadline more than 1700 s ahead rules out the expired value set above.
		assertTrue(pref.getLong("sessionTimeOut", 0) > System.currentTimeMillis() + 1700 * 1000L);
	}

	@Test
	public void expiredSessionGoesToLogin() throws Exception {
		// The session expires before the screen is created, so creation itself must redirect to
		// login.
		PrefUtil.setSessionTimeOut("-1", pref);
		FullScreenCaptureActivity capture = Robolectric.buildActivity(FullScreenCaptureActivity.class).setup().get();
		// The next started activity must be the login screen, and the capture screen must finish
		// itself.
		Intent next = shadowOf(capture).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(capture.isFinishing());
	}

	@Test
	public void audioNoteIsStoredForTheImageAndShownOnAnnotation() throws Exception {
		// Stores an image for the current patient, to which the audio note will be attached.
		File image = Records.file(".jpg");
		String imageId = String.valueOf(Records.media(null, Constants.MEDIA_IMAGE, image, ""));

		ThumbnailsScreenActivity thumbs = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		// Tapping rel_img opens the annotation screen; the intent it starts is passed into a real
		// AnnotationActivity.
		thumbs.findViewById(R.id.rel_img).performClick();
		Intent toAnnotation = shadowOf(thumbs).getNextStartedActivity();
		ActivityController<AnnotationActivity> annotation = Robolectric.buildActivity(AnnotationActivity.class,
				toAnnotation).setup();
		annotation.get().findViewById(R.id.img_audio).performClick();
		// The audio button starts the capture screen and passes the image's row id as the fileId
		// extra.
		Intent toCapture = shadowOf(annotation.get()).getNextStartedActivity();
		assertEquals(imageId, toCapture.getStringExtra("fileId"));

		FullScreenCaptureActivity capture = Robolectric.buildActivity(FullScreenCaptureActivity.class, toCapture)
				.setup().get();
		// When opened to record a note, the capture screen hides photo capture.
		assertEquals(View.GONE, capture.findViewById(R.id.btn_capture).getVisibility());
		View audio = capture.findViewById(R.id.btn_audio);
		// The first tap starts recording and the second stops and stores it, after which the
		// screen finishes.
		audio.performClick();
		audio.performClick();
		assertTrue(capture.isFinishing());

		List<ContentValues> rows = media();
		// There are two rows: the image first and the note second.
		assertEquals(2, rows.size());
		ContentValues note = rows.get(1);
		assertEquals(1, (int) note.getAsInteger("media_type"));
		assertEquals(imageId, note.getAsString("annotation_id"));
		// The note links back through annotation_id (the image's row id) and annotaion_to (the
		// image file name), spelt as the columns are.
		assertEquals(image.getName(), note.getAsString("annotaion_to"));
		assertEquals(tId, note.getAsString("p_id"));

		// Pausing and resuming makes the annotation screen read its note again, which it shows as
		// "Audio Note: " followed by the image file name.
		annotation.pause().resume();
		TextView shown = annotation.get().findViewById(R.id.txt_audio_note);
		assertEquals(View.VISIBLE, shown.getVisibility());
		assertEquals("Audio Note: " + image.getName(), shown.getText().toString());
		ThumbnailsScreenActivity again = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		// The gallery still lists only one item, so the audio note is not shown as a file of its
		// own.
		assertEquals(1, gallery(again).size());
	}
}
