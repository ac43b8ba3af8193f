/*
 * Keeps one camera while the screen is shown: onResume opens it through startCamera, and onPause
 * stops any recording, releases the camera and sets the idle deadline. Taps reach clickEvent,
 * which lets only one capture run at a time by checking recordingType. Photos finish in
 * jpegCallback and recordings in stopRecording, and both end in insertMedia. That method stamps
 * every row with the patient and department that init fixed. On resume, a session whose saved
 * deadline has passed sends the user to the login screen.
 */
package com.dorridor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.FrameLayout;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.Constants;
import com.dorridor.utils.PrefUtil;
import com.dorridor.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Captures photos, videos and audio recordings for the current patient into the DIR_NAME folder
 * and stores one tbl_media_detail row for each. Opened with the extras fileName and fileId, it
 * records only an audio note for that image and then goes back.
 */
public class FullScreenCaptureActivity extends GlobalActivtiy implements ClickEvent {

	/**
	 * Holds the protection flag and the sessionTimeOut deadline; it is set in init, so
	 * checkTimeOut and setIdleTimer depend on onCreate having run.
	 */
	SharedPreferences commonPref;
	/**
	 * Set in checkTimeOut once the deadline has passed, and cleared before each deliberate exit
	 * (back, gallery, new patient, finished audio note).
	 */
	private boolean checkTimeOut = false;
	/**
	 * A missing preference counts as protected, so the window is kept out of screenshots unless
	 * protection was turned off.
	 */
	boolean isProtected = true;
	private Camera mCamera;
	private CameraPreview mPreview;
	/**
	 * Non-null only while a recording is being prepared or runs; releaseRecorder sets it back to
	 * null.
	 */
	private MediaRecorder mRecorder;
	View btn_capture, btn_video_rec, btn_audio;

	/** The media type being recorded, 0 while nothing records. */
	int recordingType = 0;
	/**
	 * The file the current recording writes to; stopRecording reads it to store the row and make
	 * the thumbnail.
	 */
	String recordingPath;
	/** The patient's t_id and dept that every row gets. */
	String pId, dept;
	/** Set only for an audio note: the image's file name and its tbl_media_detail id. */
	String fileName, fileId;

	/** Writes the JPEG to a file, stores its row and restarts the preview that the capture stopped. */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				File file = getMediaFile(".jpg");
				FileOutputStream out = new FileOutputStream(file);
				out.write(data);
				// If writing fails, no row is stored and the preview is not restarted, because
				// both steps follow the write in the same try.
				out.close();
				insertMedia(Constants.MEDIA_IMAGE, file.getAbsolutePath(), "");
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);
		setContentView(R.layout.activity_full_screen_capture);
		init();
	}

	public void init() {
		commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);
		isProtected = commonPref.getBoolean("protection", true);
		if (isProtected) {
			getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		}
		btn_capture = findViewById(R.id.btn_capture);
		btn_video_rec = findViewById(R.id.btn_video_rec);
		btn_audio = findViewById(R.id.btn_audio);

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				fileName = bundle.getString("fileName");
				fileId = bundle.getString("fileId");
			}
			if (fileId != null) {
				// An audio note belongs to the image's patient, who need not be the current one.
				btn_capture.setVisibility(View.GONE);
				btn_video_rec.setVisibility(View.GONE);
				// If the image row can't be read, the exception is printed and pId and dept stay
				// null, and insertMedia then stores those nulls.
				JSONObject jObjImage = dbHelper.getDataOfMedia(Constants.TABLE_MEDIA_DETAIL, "id", fileId);
				pId = jObjImage.getString("p_id");
				dept = jObjImage.getString("department");
			} else {
				JSONObject jObjPatient = dbHelper.getCurrentPatientDetail();
				pId = jObjPatient.getString("t_id");
				dept = jObjPatient.getString("dept");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Must run before releaseCamera: releaseRecorder locks the camera again only while mCamera
		// is still set, and stopping here also stores the recording's row.
		if (recordingType != 0) {
			stopRecording();
		}
		releaseCamera();
		setIdleTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The deadline is checked before the camera opens, so an expired session goes to login
		// first.
		checkTimeOut();
		if (checkTimeOut) {
			timeOutLogin();
		}
		// An audio note needs no camera.
		if (fileId == null) {
			startCamera();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		checkTimeOut = false;
		this.finish();
	}

	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_capture:
			try {
				// No photo while anything records, because during a video the camera is unlocked
				// and in use by MediaRecorder.
				if (mCamera != null && recordingType == 0) {
					mCamera.takePicture(null, null, jpegCallback);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case R.id.btn_video_rec:
			// The same button toggles: a running video stops, and a new one starts only when
			// nothing records and the camera is open.
			if (recordingType == Constants.MEDIA_VIDEO) {
				stopRecording();
			} else if (recordingType == 0 && mCamera != null) {
				startRecording(Constants.MEDIA_VIDEO, v);
			}
			break;

		case R.id.btn_audio:
			if (recordingType == Constants.MEDIA_AUDIO) {
				stopRecording();
			} else if (recordingType == 0) {
				startRecording(Constants.MEDIA_AUDIO, v);
			}
			break;

		case R.id.lin_gallery:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intentGallery = new Intent(this, ThumbnailsScreenActivity.class);
			startActivity(intentGallery);
			break;

		case R.id.lin_newpatient:
			util.ButtonClickEffect(v);
			Intent intent = new Intent(this, BarcodeActivity.class);
			// NEW_TASK with CLEAR_TASK drops this screen and every screen under it, so the barcode
			// scan starts a fresh stack.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			checkTimeOut = false;
			startActivity(intent);
			break;
		}
	}

	/**
	 * Opens the camera and shows it through CameraPreview, as the barcode screen does. The camera
	 * is released in onPause and opened again here.
	 */
	private void startCamera() {
		if (mCamera == null) {
			try {
				// Camera id 0 is the first camera the device lists; if opening throws, mCamera
				// stays null and no preview is shown.
				mCamera = Camera.open(0);
				// Null callbacks, because this screen wants only the live picture, not frames or
				// focus results.
				mPreview = new CameraPreview(this, mCamera, null, null, this);
				FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
				// Clears out the previous CameraPreview, whose camera onPause released, before the
				// new one is added.
				preview.removeAllViews();
				preview.addView(mPreview);
				// Runs before the new view's surface exists; CameraPreview runs it again once the
				// surface is created.
				mPreview.initCamera();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * A video records through the unlocked camera, an audio recording from the microphone. The
	 * other capture buttons are disabled until the recording stops.
	 */
	private void startRecording(int mediaType, View v) {
		// Set before anything can fail, so releaseRecorder in the catch still knows whether the
		// camera must be locked again, and then resets it to 0.
		recordingType = mediaType;
		try {
			recordingPath = getMediaFile(mediaType == Constants.MEDIA_VIDEO ? ".mp4" : ".m4a").getAbsolutePath();
			mRecorder = new MediaRecorder();
			if (mediaType == Constants.MEDIA_VIDEO) {
				// MediaRecorder can use the camera only while it is unlocked; releaseRecorder
				// locks it back for photos and the preview.
				mCamera.unlock();
				mRecorder.setCamera(mCamera);
				mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			} else {
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			// MediaRecorder requires sources before the output format and encoders after it, and
			// it throws if this order changes.
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			if (mediaType == Constants.MEDIA_VIDEO) {
				mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				// The recording draws onto the same preview surface, so the picture stays live
				// while video records.
				mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
			}
			mRecorder.setOutputFile(recordingPath);
			mRecorder.prepare();
			mRecorder.start();
			// The tapped button stays enabled so it can stop the recording.
			setOtherButtons(v, false);
		} catch (Exception e) {
			e.printStackTrace();
			// A failed start frees the recorder and resets recordingType; the buttons were never
			// disabled, so a new attempt can be made.
			releaseRecorder();
		}
	}

	/**
	 * Stops the recording and stores its row, with a thumbnail for a video. An audio note then goes
	 * back to the annotation screen.
	 */
	private void stopRecording() {
		// Copied first because releaseRecorder resets recordingType to 0.
		int mediaType = recordingType;
		try {
			// MediaRecorder.stop throws when no data was recorded; the catch then frees the
			// recorder and no row is stored.
			mRecorder.stop();
			releaseRecorder();
			String thumbPath = "";
			if (mediaType == Constants.MEDIA_VIDEO) {
				// Made after releaseRecorder, so the video file is closed before it is read.
				thumbPath = saveVideoThumbnail(recordingPath);
			}
			insertMedia(mediaType, recordingPath, thumbPath);
		} catch (Exception e) {
			e.printStackTrace();
			releaseRecorder();
		}
		// Reached whether or not the row was stored, so the audio-note screen closes even after a
		// failed stop.
		if (fileId != null) {
			checkTimeOut = false;
			finish();
		} else {
			// Passing null re-enables all three buttons, since none of them equals null.
			setOtherButtons(null, true);
		}
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
		// Only a video unlocked the camera, so only then is it locked again; this relies on
		// recordingType still holding the type here.
		if (recordingType == Constants.MEDIA_VIDEO && mCamera != null) {
			mCamera.lock();
		}
		recordingType = 0;
	}

	private void setOtherButtons(View recording, boolean enable) {
		for (View v : new View[] { btn_capture, btn_video_rec, btn_audio }) {
			// Compared by identity: every button except the one recording changes state.
			if (v != recording) {
				if (enable) {
					Util.setEnabled(v);
				} else {
					Util.setDisable(v);
				}
			}
		}
	}

	/** Returns the video's thumbnail saved beside it as a JPEG, or "" when none can be made. */
	private String saveVideoThumbnail(String videoPath) {
		try {
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath,
					MediaStore.Images.Thumbnails.MINI_KIND);
			if (thumb != null) {
				// The thumbnail takes the video's name without its extension, for example
				// /dir/123.mp4 gives /dir/123_thumb.jpg.
				File file = new File(videoPath.substring(0, videoPath.lastIndexOf('.')) + "_thumb.jpg");
				FileOutputStream out = new FileOutputStream(file);
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
				return file.getAbsolutePath();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/** A new file in the DIR_NAME folder on external storage, named by the time. */
	private File getMediaFile(String extension) {
		File dir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
		// mkdirs returns false when the folder already exists, and the result isn't needed.
		dir.mkdirs();
		// The name is the current time in milliseconds plus the extension, for example 123456.m4a.
		return new File(dir, System.currentTimeMillis() + extension);
	}

	/**
	 * Stores one tbl_media_detail row, marked for upload. An audio note replaces the image's earlier
	 * note and names the image, which keeps it out of the gallery list.
	 */
	public void insertMedia(int mediaType, String mediaPath, String thumbPath) {
		ContentValues values = new ContentValues();
		values.put("p_id", pId);
		values.put("media_type", mediaType);
		values.put("media_path", mediaPath);
		values.put("thumb_path", thumbPath);
		// Starts empty; the annotation note screen fills media_note later.
		values.put("media_note", "");
		values.put("is_upload", 1);
		values.put("is_uploaded", 0);
		values.put("is_uploading", 0);
		values.put("date_media", util.getTodayDate());
		// Stored as the string "false"; the annotation screen switches it between "true" and
		// "false".
		values.put("send_to_pacs", "false");
		values.put("department", dept);
		// The uploads read annotaion_to of every file, so a file that is no audio note gets "".
		values.put("annotaion_to", "");
		if (fileId != null) {
			values.put("annotation_id", fileId);
			values.put("annotaion_to", fileName);
			dbHelper.deleteAudioNote(fileId);
		}
		dbHelper.insertRecord(values, Constants.TABLE_MEDIA_DETAIL);
	}

	public void checkTimeOut() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// A missing deadline reads as 0, which any current time exceeds, so a session with no
		// stored deadline counts as expired.
		long session = commonPref.getLong("sessionTimeOut", 0);
		// This only ever sets the flag, never clears it, so once expired it stays set until a
		// deliberate exit resets it.
		if (now > session) {
			checkTimeOut = true;
		}
	}

	public void timeOutLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TASK only exists from HONEYCOMB on, so older devices use CLEAR_TOP to drop the
		// screens above login.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		this.finish();
	}

	public void setIdleTimer() {
		JSONObject getSettingDetail = PrefUtil.getGetSettingDetail(commonPref);
		try {
			// Passes SessionExpieredSeconds from the saved settings to PrefUtil; a missing key is
			// only printed and leaves the stored deadline as it was.
			PrefUtil.setSessionTimeOut(getSettingDetail.getString("SessionExpieredSeconds").toString(), commonPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
