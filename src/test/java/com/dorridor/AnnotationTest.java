/*
 * Each test first calls the Records helpers for a session, a patient and one media row, then opens
 * the gallery. It taps that row's thumbnail and builds AnnotationActivity from the intent the
 * gallery started, so the screen is reached the way a user reaches it. Assertions read the stored
 * row back through Records.column and check the files on disk, not just the views. Dialog buttons
 * are clicked through ShadowDialog.getLatestDialog, so every delete tap needs its own dialog
 * click.
 */
package com.dorridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.dorridor.utils.Constants;
import com.dorridor.utils.PrefUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The annotation screen opened from the gallery: note, PACS mark, delete and the viewers it opens. */
@RunWith(HostRunner.class)
public class AnnotationTest {

	/** Taps the file's thumbnail in the gallery; gives the intent that opens its annotation screen. */
	static Intent tap(ThumbnailsScreenActivity gallery, int mediaId) {
		// Rows are found by their tag, which is the media id; clicking rel_img starts the
		// annotation screen, and Robolectric records that intent instead of launching it.
		gallery.lin_list.findViewWithTag(mediaId).findViewById(R.id.rel_img).performClick();
		return shadowOf(gallery).getNextStartedActivity();
	}

	static ActivityController<AnnotationActivity> open(int mediaId) {
		ThumbnailsScreenActivity gallery = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		// Builds a fresh gallery each time, so open also runs the gallery's own setup.
		return Robolectric.buildActivity(AnnotationActivity.class, tap(gallery, mediaId)).setup();
	}

	@Test
	public void noteSavedWithDoneShowsAgainAndIsStored() throws Exception {
		SharedPreferences pref = Records.loggedIn();
		Records.patient("1001", "Ears_Nose_Throat", true);
		int a = Records.media(null, Constants.MEDIA_IMAGE, Records.file(".jpg"), "");
		ThumbnailsScreenActivity gallery = Robolectric.buildActivity(ThumbnailsScreenActivity.class).setup().get();
		View cross = gallery.lin_list.findViewWithTag(a).findViewById(R.id.img_cross);
		// Visible before any note exists; the end of the test expects it hidden once the
		// annotation screen's result reaches the gallery.
		assertEquals(View.VISIBLE, cross.getVisibility());

		Intent toAnnotation = tap(gallery, a);
		ActivityController<AnnotationActivity> controller = Robolectric
				.buildActivity(AnnotationActivity.class, toAnnotation).setup();
		AnnotationActivity annotation = controller.get();
		assertEquals("John Smith", annotation.txt_username.getText().toString());
		annotation.txt_note.performClick();
		Intent toNote = shadowOf(annotation).getNextStartedActivity();
		AnnotationNoteActivity note = Robolectric.buildActivity(AnnotationNoteActivity.class, toNote).setup().get();
		// The surrounding spaces check that the stored note is trimmed.
		note.edt_note.setText(" Left ear, day 3 ");
		note.findViewById(R.id.btn_done).performClick();
		// Done both stores the note and closes the note screen.
		assertTrue(note.isFinishing());
		assertEquals("Left ear, day 3", Records.column(a, "media_note"));
		// Leaving the note screen with no settings stored keeps the old deadline.
		PrefUtil.clearGetSettingDetail(pref);
		long deadline = pref.getLong("sessionTimeOut", 0);
		Robolectric.buildActivity(AnnotationNoteActivity.class, toNote).setup().pause();
		assertEquals(deadline, pref.getLong("sessionTimeOut", 0));
		// Put back so the rest of the test runs with settings stored again.
		PrefUtil.saveGetSettingDetail(pref, Records.data.getJSONObject("settings"));

		// Pausing and resuming makes the annotation screen show the note that another activity
		// saved.
		controller.pause().resume();
		assertEquals("Left ear, day 3", annotation.txt_note.getText().toString());
		annotation.findViewById(R.id.btn_back).performClick();
		ShadowActivity result = shadowOf(annotation);
		// Robolectric doesn't pass results between activities, so the annotation screen's result
		// is handed to the gallery by hand.
		shadowOf(gallery).receiveResult(toAnnotation, result.getResultCode(), result.getResultIntent());
		assertEquals(View.INVISIBLE, cross.getVisibility());
	}

	@Test
	public void sendToPacsRowTogglesTheStoredFlag() throws Exception {
		Records.loggedIn();
		Records.patient("1001", "General", false);
		int a = Records.media(null, Constants.MEDIA_IMAGE, Records.file(".jpg"), "");
		AnnotationActivity annotation = open(a).get();
		View row = annotation.findViewById(R.id.lin_packs);
		assertEquals(View.INVISIBLE, annotation.img_mark_packs.getVisibility());
		// Each tap flips both the mark and the stored string.
		row.performClick();
		assertEquals(View.VISIBLE, annotation.img_mark_packs.getVisibility());
		assertEquals("true", Records.column(a, "send_to_pacs"));
		row.performClick();
		assertEquals(View.INVISIBLE, annotation.img_mark_packs.getVisibility());
		assertEquals("false", Records.column(a, "send_to_pacs"));
	}

	@Test
	public void deleteRemovesTheRowAndItsFilesOnlyAfterYes() throws Exception {
		Records.loggedIn();
		Records.patient("1001", "General", false);
		File video = Records.file(".mp4"), thumb = Records.file(".jpg");
		int v = Records.media(null, Constants.MEDIA_VIDEO, video, thumb.getAbsolutePath());
		AnnotationActivity annotation = open(v).get();

		annotation.txt_delete.performClick();
		// No leaves the row, both files and the screen as they were.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		assertEquals(String.valueOf(v), Records.column(v, "id"));
		assertTrue(video.exists() && thumb.exists());
		assertFalse(annotation.isFinishing());

		annotation.txt_delete.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		// An empty id means the row is gone.
		assertEquals("", Records.column(v, "id"));
		assertFalse(video.exists() || thumb.exists());
		assertTrue(annotation.isFinishing());
		// Delete finishes with the request code as the result code and no data intent.
		assertEquals(AnnotationActivity.REQ_CODE_ANOTATION, shadowOf(annotation).getResultCode());
		assertNull(shadowOf(annotation).getResultIntent());
	}
}
