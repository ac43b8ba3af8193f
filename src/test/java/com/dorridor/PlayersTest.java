/*
 * Tests the audio, video and full-image players that AnnotationActivity opens. Media is stored
 * through Records and opened with AnnotationTest.open. Each audio file's duration is registered
 * with ShadowMediaPlayer.addMediaInfo before any player uses it. playCycle is shared by the audio
 * player screen and the annotation screen's inline player. It takes a Supplier because the screens
 * replace their MediaPlayer, so each read returns the current one. touch and pinch build
 * multi-touch MotionEvents to drive TouchImageView's zoom.
 */
package com.dorridor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.dorridor.utils.Constants;
import com.dorridor.utils.TouchImageView;

import java.io.File;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/** The players that the annotation screen opens: audio note, video and full image. */
@RunWith(HostRunner.class)
public class PlayersTest {

	@Test
	public void audioPlayerPlaysTheNoteAndPausesOnTap() throws Exception {
		Records.loggedIn();
		Records.patient("1001", "General", false);
		// The .3gp file holds only a few bytes; playback is simulated by the shadow using the
		// registered duration.
		File image = Records.file(".jpg"), audio = Records.file(".3gp");
		int a = Records.media(null, Constants.MEDIA_IMAGE, image, "");
		// MediaInfo(5000, 0) gives a 5000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		ActivityController<AnnotationActivity> controller = AnnotationTest.open(a);
		AnnotationActivity annotation = controller.get();
		annotation.findViewById(R.id.img_audio).performClick();
		// The audio is stored through the capture intent the annotation screen started, so the row
		// is linked to the image.
		Records.media(shadowOf(annotation).getNextStartedActivity(), Constants.MEDIA_AUDIO, audio, "");
		// Resuming makes the screen read the new note and show it.
		controller.pause().resume();
		assertEquals("Audio Note: " + image.getName(), annotation.txt_audio_note.getText().toString());
		// Tapping the note text starts the audio player, whose intent builds the screen below.
		annotation.txt_audio_note.performClick();
		ActivityController<AudioPlayerActivity> screen = Robolectric
				.buildActivity(AudioPlayerActivity.class, shadowOf(annotation).getNextStartedActivity())
				.setup();
		AudioPlayerActivity player = screen.get();
		assertEquals(audio.getName(), player.txt_filename.getText().toString());
		ShadowMediaPlayer media = Shadow.extract(player.player);
		assertEquals(DataSource.toDataSource(audio.getAbsolutePath()), media.getDataSource());
		// The player starts by itself once set up, and the seek bar's maximum is the file's
		// duration in milliseconds.
		assertTrue(player.player.isPlaying());
		assertEquals(5000, player.seek_bar.getMax());

		// img_play_pause pauses and then resumes the same player.
		player.img_play_pause.performClick();
		assertFalse(player.player.isPlaying());
		assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
		player.img_play_pause.performClick();
		assertTrue(player.player.isPlaying());
		playCycle(screen, () -> player.player, player.img_play_pause, player.seek_bar);
	}

	@Test
	public void annotationScreenPlaysAnAudioFile() throws Exception {
		Records.loggedIn();
		Records.patient("1001", "General", false);
		File audio = Records.file(".3gp");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		ActivityController<AnnotationActivity> screen = AnnotationTest
				.open(Records.media(null, Constants.MEDIA_AUDIO, audio, ""));
		AnnotationActivity annotation = screen.get();
		// imgPlay starts the annotation screen's own player.
		annotation.imgPlay.performClick();
		assertTrue(annotation.player.isPlaying());
		playCycle(screen, () -> annotation.player, annotation.imgPlay, annotation.seek_bar);
	}

	/**
	 * Idles the looper first so the bar has been given a size, then presses at a quarter of its
	 * width and drags to half, with all three events sharing the down time t.
	 */
	static void drag(SeekBar bar) {
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		float y = bar.getHeight() / 2f;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
	}

	/**
	 * From a 5 s file playing: only the user's drag seeks; playing it again after the end, leaving
	 * while it plays then dragging, and closing the screen while paused each leave no player
	 * unreleased and nothing thrown.
	 */
	static void playCycle(ActivityController<?> screen, Supplier<MediaPlayer> player, View play, SeekBar bar) {
		// A one-element array holds the count because the lambda can capture only effectively
		// final locals.
		int[] seeks = { 0 };
		// The listener is set on the player that is current at this point.
		player.get().setOnSeekCompleteListener(mp -> seeks[0]++);
		// Two seconds of plain playback must not seek; only the drag below may.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, seeks[0]);
		drag(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(seeks[0] > 0);

		MediaPlayer first = player.get();
		// Six seconds runs past the 5 s end, so the first player completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(first).getState());
		// Pressing play after completion releases the old player (END) and plays a new one, which
		// is why the supplier is read again.
		play.performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(player.get().isPlaying());

		// As on a phone, a call on a released player throws.
		shadowOf(player.get()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// A pause and resume while playing, followed by a drag, must not touch a player that has
		// already been released.
		screen.pause().resume();
		drag(bar);

		// Two taps from the state after resume leave the current player paused.
		play.performClick();
		play.performClick();
		MediaPlayer paused = player.get();
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(paused).getState());
		// Destroying the screen while paused must release that player (END).
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
	}

	@Test
	public void videoActivityPlaysTheVideo() throws Exception {
		Records.loggedIn();
		Records.patient("1001", "General", false);
		File video = Records.file(".mp4");
		// The thumb is the path of a separate jpg file.
		int v = Records.media(null, Constants.MEDIA_VIDEO, video, Records.file(".jpg").getAbsolutePath());
		AnnotationActivity annotation = AnnotationTest.open(v).get();
		// Tapping the main image of a video row opens VideoActivity.
		annotation.imgMain.performClick();

		VideoActivity screen = Robolectric
				.buildActivity(VideoActivity.class, shadowOf(annotation).getNextStartedActivity()).setup().get();
		ShadowVideoView view = shadowOf((VideoView) screen.findViewById(R.id.videoview));
		// The video view receives the file's absolute path as its URI string.
		assertEquals(video.getAbsolutePath(), view.getVideoURIString());
		// A dialog shows until the video is prepared; calling onPrepared by hand with a null
		// player starts playback and dismisses it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		view.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Builds one finger pointer per x,y pair, with ids 0, 1 and so on in order; an odd count of
	 * values drops the last one.
	 */
	static MotionEvent touch(long time, int action, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(time, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/** Two fingers from 200x300 px apart spread by the factor; gives the image's scale after. */
	static float pinch(TouchImageView view, float factor) {
		long t = SystemClock.uptimeMillis();
		float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
		// Pointer index 1 is shifted into the action, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.onTouchEvent(touch(t, MotionEvent.ACTION_DOWN, cx - 100, cy - 150));
		view.onTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | second, cx - 100, cy - 150, cx + 100, cy + 150));
		// f reaches the full factor on the tenth step; factor 2 gives 1.1, 1.2, up to 2.0, and the
		// lifting events reuse that final spread.
		float f = 1;
		for (int i = 1; i <= 10; i++) {
			f = 1 + (factor - 1) * i / 10;
			view.onTouchEvent(touch(t + 20 * i, MotionEvent.ACTION_MOVE, cx - 100 * f, cy - 150 * f, cx + 100 * f,
					cy + 150 * f));
		}
		view.onTouchEvent(touch(t + 220, MotionEvent.ACTION_POINTER_UP | second, cx - 100 * f, cy - 150 * f,
				cx + 100 * f, cy + 150 * f));
		view.onTouchEvent(touch(t + 240, MotionEvent.ACTION_UP, cx - 100 * f, cy - 150 * f));
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// Returns the x scale of the image matrix, which already includes the fit-to-view scale.
		return values[Matrix.MSCALE_X];
	}

	@Test
	public void fullImageViewShowsTheImageAndZooms() throws Exception {
		Records.loggedIn();
		Records.patient("1001", "General", false);
		int i = Records.media(null, Constants.MEDIA_IMAGE, Records.file(".jpg"), "");
		AnnotationActivity annotation = AnnotationTest.open(i).get();
		annotation.imgMain.performClick();
		Intent intent = shadowOf(annotation).getNextStartedActivity();

		Full_Image_View screen = Robolectric.buildActivity(Full_Image_View.class, intent).setup().get();
		TouchImageView image = screen.findViewById(R.id.touchimageview);
		// Waits until the image is both loaded and laid out, since the fit scale depends on both.
		Records.until(() -> image.getDrawable() != null && image.getWidth() > 0);
		// A pinch with factor 1 does not move the fingers, which gives the fit scale; factor 2
		// then zooms from there.
		float fit = pinch(image, 1), zoomed = pinch(image, 2);
		// Doubling the finger spread gives between 1.5 and 2 times the fit scale.
		assertTrue(zoomed > 1.5 * fit && zoomed < 2 * fit);
		// Spreading by 5 from there comes to rest at 4 times the fit scale, within 1% of fit.
		assertEquals(4 * fit, pinch(image, 5), fit / 100);
	}
}
