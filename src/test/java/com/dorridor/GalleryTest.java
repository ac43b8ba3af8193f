/*
 * Tests the gallery's per-patient rows, their expiry counts and the upload marks. Two patients are
 * stored and two images are attached to the current one. The other patient's expiry is moved to 36
 * hours ahead by writing exp_date in Constants.DATE_FORMAT. Every mark toggle is checked three
 * ways: the img_mark visibility, the is_upload column read through Records.column, and whether
 * btn_upload is enabled. The button stays enabled only while at least one file is marked. text and
 * marked are small readers of the item views.
 */
package com.dorridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorridor.utils.Constants;
import com.dorridor.utils.DatabaseHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The gallery: rows per patient, expiry, and marking files for upload. */
@RunWith(HostRunner.class)
public class GalleryTest {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean marked(View item) {
		return item.findViewById(R.id.img_mark).getVisibility() == View.VISIBLE;
	}

	@Test
	public void marksFilesAndPatientsForUpload() throws Exception {
		Records.loggedIn();
		Records.patient("1002", "General", false);
		// 1001 is stored last, so it becomes the current patient and both images below are
		// attached to it.
		Records.patient("1001", "General", false);
		int a = Records.media(null, Constants.MEDIA_IMAGE, Records.file(".jpg"), "");
		int b = Records.media(null, Constants.MEDIA_IMAGE, Records.file(".jpg"), "");
		ContentValues expiry = new ContentValues();
		// exp_date is written in the app's own date format, 36 hours after now.
		expiry.put("exp_date", new SimpleDateFormat(Constants.DATE_FORMAT)
				.format(new Date(System.currentTimeMillis() + 36 * 3600_000L)));
		new DatabaseHelper(RuntimeEnvironment.getApplication()).updateRecord(expiry, "tbl_patient", "p_id", "1002");
		ThumbnailsScreenActivity gallery = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();

		// There is one row per patient; the first holds both images and the second has no files.
		assertEquals(2, gallery.lin_list.getChildCount());
		View john = gallery.lin_list.getChildAt(0), mary = gallery.lin_list.getChildAt(1);
		assertEquals("John Smith", text(john, R.id.txt_username));
		// 7 days from storing, less the seconds since; the count rounds up, to 8 within the same second.
		assertTrue(text(john, R.id.txt_expdays).matches("Expires in [78] days"));
		assertEquals("Mary Jones", text(mary, R.id.txt_username));
		// A day and a half left counts as 2 days, as 7 days and some hours count as 8.
		assertEquals("Expires in 2 days", text(mary, R.id.txt_expdays));
		// A patient without files shows the txt_no_file label.
		assertEquals(View.VISIBLE, mary.findViewById(R.id.txt_no_file).getVisibility());
		// Items are found by their tag, the media row id boxed as an Integer; findViewWithTag
		// compares with equals, so the types must match.
		View itemA = john.findViewWithTag(a), itemB = john.findViewWithTag(b);
		// The thumbnails may not be set at once, so the test waits for both drawables before
		// tapping any mark.
		Records.until(() -> ((ImageView) itemA.findViewById(R.id.img_grid)).getDrawable() != null
				&& ((ImageView) itemB.findViewById(R.id.img_grid)).getDrawable() != null);
		// The second patient's row holds none of the first patient's files.
		assertNull(mary.findViewWithTag(a));

		// The capture marks each new file for upload.
		assertTrue(marked(itemA) && marked(itemB) && gallery.btn_upload.isEnabled());
		// Tapping lin_mark toggles a single file and writes its is_upload value at once.
		itemA.findViewById(R.id.lin_mark).performClick();
		assertFalse(marked(itemA));
		assertEquals("0", Records.column(a, "is_upload"));
		// Upload stays enabled because file b is still marked.
		assertTrue(gallery.btn_upload.isEnabled());
		itemB.findViewById(R.id.lin_mark).performClick();
		assertEquals("0", Records.column(b, "is_upload"));
		assertFalse(gallery.btn_upload.isEnabled());

		// Tapping the patient name marks all of that patient's files when none are marked; a
		// second tap, with all marked, clears them all.
		View name = john.findViewById(R.id.lin_patient_name);
		name.performClick();
		assertTrue(marked(itemA) && marked(itemB) && gallery.btn_upload.isEnabled());
		assertEquals("1", Records.column(a, "is_upload"));
		assertEquals("1", Records.column(b, "is_upload"));
		name.performClick();
		assertFalse(marked(itemA) || marked(itemB) || gallery.btn_upload.isEnabled());
		assertEquals("0", Records.column(a, "is_upload"));
		assertEquals("0", Records.column(b, "is_upload"));
		itemB.findViewById(R.id.lin_mark).performClick();
		assertTrue(marked(itemB) && gallery.btn_upload.isEnabled());
		assertEquals("1", Records.column(b, "is_upload"));
		// No marking or unmarking starts another activity.
		assertNull(shadowOf(gallery).getNextStartedActivity());
	}

}
