/*
 * Shows one saved media record (audio, video or image), passed in as the JSON string extra "jObj",
 * and lets the user add a note, toggle its PACS flag, delete it or open it in other screens.
 * onCreate parses the extra and sets up the image loader, then init fills the views from the JSON
 * and the database and locks the note and PACS rows once the record is uploaded or uploading.
 * onResume checks the session deadline in common_pref and reloads the note and first audio note
 * from the database into jObj, while onPause stores a fresh deadline. Audio plays in place through
 * a MediaPlayer whose position a Handler copies into the seek bar once a second. Leaving by back,
 * the back button or gallery hands the current jObj back with result code REQ_CODE_ANOTATION.
 */
package com.dorridor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.Constants;
import com.dorridor.utils.PrefUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnotationActivity extends GlobalActivtiy implements ClickEvent {
	TextView txt_username, txt_delete, txt_note_title, txt_note,txt_audio_note;
	ImageView imgMain, imgPlay, img_mark_packs;
	SeekBar seek_bar;
	MediaPlayer player, player_alert;
	VideoView videoView;
	int mediaType;
	/**
	 * Set in init when either upload flag is 1; it keeps the note title and hint from being reset
	 * and hides the full-screen capture icon for images.
	 */
	boolean isUpload = false;

	ImageLoader imageLoader;
	DisplayImageOptions options;

	SharedPreferences savedInfo;

	/**
	 * Only checkTimeOut() sets this to true and nothing there sets it back, so each handler that
	 * opens another screen clears it first; onResume then judges expiry only by the stored
	 * deadline.
	 */
	boolean checkTimeOut = false;
	/**
	 * Read from the "protection" preference, which defaults to true; when true the window gets
	 * FLAG_SECURE.
	 */
	boolean isProtected = true;

	/**
	 * The media record; the keys read are id, date_media, username, is_uploaded, is_uploading,
	 * media_type, thumb_path and media_path, and onResume adds media_note. It stays null if the
	 * intent has no extras.
	 */
	JSONObject jObj;
	SharedPreferences commonPref;
	/**
	 * Holds the stored send_to_pacs text; init shows the PACS mark for any value except "false",
	 * compared ignoring case.
	 */
	String sendToPacs;
	Handler seekHandler = new Handler();
	/**
	 * Passed to setResult as the result code on every exit that reports back, not used as a
	 * request code here.
	 */
	public static final int REQ_CODE_ANOTATION = 10;

	/**
	 * True from the first play tap until completion or onPause; while true, play taps pause or
	 * resume the existing player instead of creating a new one.
	 */
	boolean isAudioPlaying = false;
	/**
	 * Only ever set to true in the shown code, so the dialog's play button creates its player at
	 * most once.
	 */
	boolean isAudioPlayingAlert = false;

	/**
	 * Read from the default preferences; on tablets the delete alert message gets a computed text
	 * size.
	 */
	boolean isTab = false;

	/**
	 * Posted by seekUpdation, and calls it again, which makes the once-a-second seek loop.
	 */
	Runnable run = new Runnable() {

		@Override
		public void run() {
			seekUpdation();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);
		setContentView(R.layout.activity_annotation);

		// A missing or unparsable extra is only printed; init still runs, and its own catch
		// absorbs the failure that follows.
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				jObj = new JSONObject(bundle.getString("jObj"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must run before init, because init calls displayImage on the loader and options built
		// here.
		InitLoader();
		init();
	}

	private void init() {
		try {
			// commonPref holds the protection flag, the server settings JSON and the session
			// deadline; the default preferences hold only the tablet flag.
			commonPref = getSharedPreferences("common_pref",
					MODE_PRIVATE);
			savedInfo = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			isTab = savedInfo.getBoolean("isTab", false);

			isProtected = commonPref.getBoolean("protection", true);
			if(isProtected)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);

			imgMain = (ImageView) findViewById(R.id.imgMain);
			imgPlay = (ImageView) findViewById(R.id.imgPlay);
			txt_delete = (TextView) findViewById(R.id.txt_delete);
			txt_username = (TextView) findViewById(R.id.txt_username);
			txt_note_title = (TextView) findViewById(R.id.txt_note_title);
			txt_audio_note = (TextView) findViewById(R.id.txt_audio_note);
			txt_note = (TextView) findViewById(R.id.txt_note);
			seek_bar = (SeekBar) findViewById(R.id.seek_bar);
			TextView txtPacs = (TextView) findViewById(R.id.txtPacs);
			LinearLayout lin_packs = (LinearLayout) findViewById(R.id.lin_packs);
			ImageView img_audio = (ImageView) findViewById(R.id.img_audio);
			TextView txtDate = (TextView) findViewById(R.id.txtDate);

			// Turns the stored compact timestamp into day.month.year hour:minute, dropping the
			// seconds. If parsing fails, the jump to the catch skips everything after it in init,
			// including the visibility setup and image load.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			SimpleDateFormat sdfTarget = new SimpleDateFormat(
					"dd.MM.yyyy HH:mm");
			String dateStr = sdfTarget.format(sdf.parse(jObj
					.getString("date_media")));
			txtDate.setText(dateStr);
			txt_username.setText(jObj.getString("username"));
			img_mark_packs = (ImageView) findViewById(R.id.img_mark_packs);
			// The PACS flag comes from the database row rather than from jObj, so a toggle made
			// earlier shows here.
			sendToPacs = dbHelper.getData("tbl_media_detail", "send_to_pacs",
					"id", jObj.getString("id"));
			if (sendToPacs.equalsIgnoreCase("false"))
				img_mark_packs.setVisibility(View.INVISIBLE);
			else
				img_mark_packs.setVisibility(View.VISIBLE);

			// Either flag at 1 locks editing: disabled views receive no clicks, so the note and
			// PACS handlers in clickEvent stop firing.
			if (jObj.getInt("is_uploaded") == 1
					|| jObj.getInt("is_uploading") == 1) {
				LinearLayout lin_note = (LinearLayout) findViewById(R.id.lin_note);
				disable(lin_note);
				disable(lin_packs);
				txt_note_title.setText(R.string.file_upload_success);
				isUpload = true;
			}

			String imagePath = "";
			RelativeLayout lin_audio = (RelativeLayout) findViewById(R.id.lin_audio);

			// Audio hides the main image and plays in place; video loads its thumbnail and image
			// loads the media file itself. Any other type leaves the path unset and changes no
			// visibility.
			switch (jObj.getInt("media_type")) {
			case Constants.MEDIA_AUDIO:
				imgPlay.setVisibility(View.VISIBLE);
				img_audio.setVisibility(View.INVISIBLE);
				if (!isUpload)
					txt_note_title.setText(R.string.note);
				txt_note_title.setVisibility(View.VISIBLE);
				if (!isUpload)
					txt_note.setHint(R.string.note_hint);
				imgMain.setVisibility(View.GONE);
				break;
			case Constants.MEDIA_VIDEO:
				lin_audio.setVisibility(View.GONE);
				imgMain.setVisibility(View.VISIBLE);
				if (!isUpload)
					txt_note_title.setText(R.string.note);
				txt_note_title.setVisibility(View.VISIBLE);
				if (!isUpload)
					txt_note.setHint(R.string.note_hint);
				img_audio.setVisibility(View.INVISIBLE);
				imgPlay.setVisibility(View.VISIBLE);
				imagePath = jObj.getString("thumb_path");
				break;
			case Constants.MEDIA_IMAGE:
				lin_audio.setVisibility(View.GONE);
				imgMain.setVisibility(View.VISIBLE);
				if (!isUpload)
					txt_note_title.setText(R.string.note);
				txt_note_title.setVisibility(View.VISIBLE);
				if (!isUpload)
					txt_note.setHint(R.string.note_hint);
				if (isUpload)
					img_audio.setVisibility(View.INVISIBLE);
				else
					img_audio.setVisibility(View.VISIBLE);
				imgPlay.setVisibility(View.INVISIBLE);
				imagePath = jObj.getString("media_path");
				break;
			}

			// Server settings, when stored, set the screen title and hide the PACS row when
			// AllowPACS is false; a missing key throws and skips the image load below.
			JSONObject jObjSetting = PrefUtil.getGetSettingDetail(commonPref);
			if (jObjSetting != null && jObjSetting.length() > 0) {
				TextView txt_title = (TextView) findViewById(R.id.txt_title);
				txt_title.setText(jObjSetting.getString("ForceTitle"));
				if (jObjSetting.getBoolean("AllowPACS"))
					lin_packs.setVisibility(View.VISIBLE);
				else {
					lin_packs.setVisibility(View.INVISIBLE);
					txtPacs.setVisibility(View.GONE);
				}
			}
			// A File-based Uri gives the image loader a file scheme URI for the local path.
			Uri picUri = Uri.fromFile(new File(imagePath));

			imageLoader.displayImage(picUri.toString(), imgMain, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

						}
					});

		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	private void InitLoader() {
		BitmapFactory.Options bitOptions = new BitmapFactory.Options();
		bitOptions.inSampleSize = 1;

		// Divides the pixel dimension by density to get a dp count that is used as the corner
		// radius; for example 12 px at density 2.0 gives 6.
		int corner = (int) (getResources().getDimension(R.dimen.logintxtbg_radius) / getResources().getDisplayMetrics().density);

		// Caches in memory and on disc; RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888,
		// with no alpha.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(corner))
				.build();

		imageLoader = ImageLoader.getInstance();
		ImageLoaderConfiguration config = ImageLoaderConfiguration
				.createDefault(this);
		imageLoader.init(config);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored deadline is compared with now; a deadline never written reads as 0 and counts
		// as expired. timeOutLogin finishes the activity, but the reload below still runs.
		checkTimeOut();
		if (checkTimeOut)
			timeOutLogin();
		try{
			// Only the first audio note is shown; its JSON goes into the view tag, which the
			// txt_audio_note click turns into a string for AudioPlayerActivity.
			JSONArray jArray = dbHelper.getAudioNote(jObj.getString("id"));
			if(jArray != null && jArray.length() > 0){
				txt_audio_note.setVisibility(View.VISIBLE);
				txt_audio_note.setText("Audio Note: "+jArray.getJSONObject(0).getString("annotaion_to"));
				txt_audio_note.setTag(jArray.getJSONObject(0));
				
			}else
				txt_audio_note.setVisibility(View.GONE);
				
			// Reloaded on each resume, so a note saved in AnnotationNoteActivity appears on
			// return, and copying it into jObj makes the returned result carry it.
			String note = dbHelper.getData("tbl_media_detail", "media_note", "id", jObj.getString("id"));
			txt_note.setText(note);
			jObj.put("media_note",note);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		setIdleTimer();
		// Only a playing player is stopped and released here. A paused one is left as it is. The
		// seek bar lets go of the released player; the next player sets its listener again.
		if (player != null && player.isPlaying()) {
			seekHandler.removeCallbacks(run);
			player.stop();
			player.release();
			seek_bar.setOnSeekBarChangeListener(null);
			isAudioPlaying = false;
			imgPlay.setImageResource(R.drawable.play_video_icon);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A paused player is released here, and its seek updates stop.
		seekHandler.removeCallbacks(run);
		if (player != null)
			player.release();
	}

	/**
	 * Same result as btn_back: the current record, with its reloaded note, goes back to the
	 * caller.
	 */
	@Override
	public void onBackPressed() {
		checkTimeOut = false;
		Intent intentJobj = new Intent();
		if (jObj != null && jObj.length() > 0)
			intentJobj.putExtra("jObj", jObj.toString());
		setResult(REQ_CODE_ANOTATION, intentJobj);
		finish();
	}
	@Override
	public void clickEvent(View v) {
		// One dispatcher for every clickable view, chosen by id.
		switch (v.getId()) {
		case R.id.btn_back:
			util.ButtonClickEffect(v);
			Intent intentJobj = new Intent();
			if (jObj != null && jObj.length() > 0)
				intentJobj.putExtra("jObj", jObj.toString());
			setResult(REQ_CODE_ANOTATION, intentJobj);
			finish();
			break;
		// Both btn_next and txt_delete only show the confirmation; deletion happens in
		// MessageBoxClick on the yes button.
		case R.id.btn_next:
			util.ButtonClickEffect(v);
			showDeleteAlert();
			break;
		// Video opens VideoActivity with the whole record and image opens Full_Image_View with
		// just the path; audio has no action because imgMain is hidden for it.
		case R.id.imgMain:
			try {
				switch (jObj.getInt("media_type")) {
				case Constants.MEDIA_VIDEO:
					Uri.parse(jObj.getString("media_path"));
					checkTimeOut = false;
					Intent intent = new Intent(this, VideoActivity.class);
					intent.putExtra("jObj", jObj.toString());
					startActivity(intent);
					break;
				case Constants.MEDIA_IMAGE:
					String imgPath = jObj.getString("media_path");
					checkTimeOut = false;
					Intent intent1 = new Intent(this, Full_Image_View.class);
					intent1.putExtra("imageUrl", imgPath);
					startActivity(intent1);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.lin_audio:
			try {
				Uri.parse(jObj.getString("media_path"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.imgPlay:
			try {
				switch (jObj.getInt("media_type")) {
				case Constants.MEDIA_AUDIO:

					// The first tap builds and starts a player; later taps toggle pause and
					// resume. Pausing does not remove the seek callback, so the bar keeps being
					// refreshed at the paused position.
					if (!isAudioPlaying) {
						isAudioPlaying = true;
						Uri path = Uri.parse(jObj.getString("media_path"));
						audioPlayer(path);
						imgPlay.setImageResource(R.drawable.icon_pause);
					} else {
						if (player.isPlaying()) {
							player.pause();
							imgPlay.setImageResource(R.drawable.play_video_icon);
						} else {
							imgPlay.setImageResource(R.drawable.icon_pause);
							player.start();
						}
					}
					break;
				case Constants.MEDIA_VIDEO:
					checkTimeOut = false;
					Intent intent = new Intent(this, VideoActivity.class);
					intent.putExtra("jObj", jObj.toString());
					startActivity(intent);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Flips the visible mark and stores "true" or "false" in send_to_pacs for this record's
		// id.
		case R.id.lin_packs:
			try {
				if (img_mark_packs.getVisibility() == View.VISIBLE) {
					img_mark_packs.setVisibility(View.INVISIBLE);
					sendToPacs = "false";
				} else {
					img_mark_packs.setVisibility(View.VISIBLE);
					sendToPacs = "true";
				}
				ContentValues values = new ContentValues();
				values.put("send_to_pacs", sendToPacs);
				dbHelper.updateRecord(values, "tbl_media_detail", "id",
						jObj.getString("id"));
				sendToPacs = dbHelper.getData("tbl_media_detail",
						"send_to_pacs", "id", jObj.getString("id"));
				sendToPacs = "";
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.txt_delete:
			util.ButtonClickEffect(v);
			showDeleteAlert();
			break;
		// Opens the note editor with the record and the current note text; onResume reloads the
		// saved note from the database afterwards.
		case R.id.txt_note_title:

			checkTimeOut = false;
			Intent intent = new Intent(this, AnnotationNoteActivity.class);
			intent.putExtra("jObj", jObj.toString());
			intent.putExtra("note", txt_note.getText().toString());
			startActivity(intent);
			break;
		// Only the file name, not its full path, goes to the capture screen, together with the
		// record id.
		case R.id.img_audio:
			try {
				File file = new File(jObj.getString("media_path"));
				checkTimeOut = false;
				Intent intentFullScreen = new Intent(this,
						FullScreenCaptureActivity.class);
				intentFullScreen.putExtra("fileName", file.getName());
				intentFullScreen.putExtra("fileId", jObj.getString("id"));
				startActivity(intentFullScreen);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.txt_audio_note:
			// The tag is set only in onResume when an audio note exists, so without one the tap
			// does nothing.
			if(v.getTag() != null){
				checkTimeOut = false;
				Intent intentPlayer = new Intent(this, AudioPlayerActivity.class);
				intentPlayer.putExtra("media", v.getTag().toString());
				startActivity(intentPlayer);	
			}
			break;
		case R.id.txt_note:
			checkTimeOut = false;
			Intent intent1 = new Intent(this, AnnotationNoteActivity.class);
			intent1.putExtra("jObj", jObj.toString());
			intent1.putExtra("note", txt_note.getText().toString());
			startActivity(intent1);
			break;
		case R.id.lin_newpatient:
			Intent intent10 = new Intent(this, BarcodeActivity.class);
			// From Honeycomb on, NEW_TASK with CLEAR_TASK empties the task so back cannot return
			// here; older versions use CLEAR_TOP instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				intent10.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent10.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent10);
			finish();
			break;
		// Sets the result and finishes, then goToGallery opens the thumbnails screen and calls
		// finish once more.
		case R.id.lin_gallery:
			util.ButtonClickEffect(v);
			Intent intentJobj1 = new Intent();
			if (jObj != null && jObj.length() > 0)
				intentJobj1.putExtra("jObj", jObj.toString());
			setResult(REQ_CODE_ANOTATION, intentJobj1);
			finish();
			goToGallery();
			break;
		case R.id.lin_more:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intentMore = new Intent(this, MoreActivity.class);
			startActivity(intentMore);
			break;
		}
	}

	public void goToGallery() {
		checkTimeOut = false;
		Intent intentUpload = new Intent(this, ThumbnailsScreenActivity.class);
		startActivity(intentUpload);
		finish();
	}

	/**
	 * Reached from the confirm dialog; the dialog is hidden first and only the yes button acts.
	 */
	public void MessageBoxClick(View v) {
		cm.hide();
		switch (v.getId()) {
		case R.id.btn_yes:
			try {
				// The row and media file are removed before thumb_path is read, so a record
				// without that key loses both but throws before setResult and finish. The result
				// carries no data.
				dbHelper.deleteMedia(jObj.getString("id"));
				util.deleteFile(jObj.getString("media_path"));
				String thumbPath = jObj.getString("thumb_path");
				if (thumbPath != null && thumbPath.length() > 0)
					util.deleteFile(thumbPath);
				setResult(REQ_CODE_ANOTATION);
				finish();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			break;
		}

	}

	public void showDeleteAlert() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater
				.inflate(R.layout.alert_confirm_dialog_layout, null);
		TextView txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		// setTextSize takes sp, so the pixel dimension is divided by density; for example 36 px at
		// density 2.0 gives 18.
		if (isTab) {
			int textSize = (int) (getResources()
					.getDimension(R.dimen.text_size_msg) / getResources()
					.getDisplayMetrics().density);
			txtMessage.setTextSize(textSize);
		}
		txtMessage.setText(getString(R.string.delete_alert));
		if (view != null) {
			cm.showAlert(view, true);
		}
	}

	public void audioPlayer(Uri path) {
		seek_bar.setVisibility(View.VISIBLE);
		// Releases any earlier player before creating a new one, so replaying after completion
		// does not keep two players.
		if (player != null)
			player.release();
		// MediaPlayer.create returns null when it cannot prepare the source; the next call then
		// throws out of this method into clickEvent's catch.
		player = MediaPlayer.create(this, path);
		player.setOnCompletionListener(mCompleteListener);
		seek_bar.setOnSeekBarChangeListener(mSeekbarchangeListener);
		// The seek bar counts in milliseconds: max is the duration and progress is the current
		// position.
		seek_bar.setMax(player.getDuration());
		try {
			player.start();
			seekUpdation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reposts itself every 1000 ms. The loop ends only when removeCallbacks runs, on completion, in
	 * onPause or in onDestroy.
	 */
	public void seekUpdation() {
		seek_bar.setProgress(player.getCurrentPosition());
		seekHandler.postDelayed(run, 1000);
	}

	/**
	 * Shared by the inline and dialog players. It stops the seek loop and resets the button and
	 * bar, but keeps the player; the next play tap goes through audioPlayer, which releases it.
	 */
	OnCompletionListener mCompleteListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			seekHandler.removeCallbacks(run);
			isAudioPlaying = false;
			imgPlay.setImageResource(R.drawable.play_video_icon);
			seek_bar.setProgress(0);
		}
	};
	/**
	 * Only changes with fromUser true seek the player; the once-a-second updates from seekUpdation
	 * arrive with fromUser false and do not seek back.
	 */
	OnSeekBarChangeListener mSeekbarchangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.v("onStartTrackingTouch",
					"player progress: " + player.getCurrentPosition());

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser)
				player.seekTo(progress);
			seek_bar.setProgress(progress);
		}
	};

	private void scaleImage() {
		ImageView view = (ImageView) findViewById(R.id.imgMain);
		// Get current dimensions AND the desired bounding box
		Drawable drawing = view.getDrawable();
		if (drawing == null) {
			return;
		} // Check if image is loaded
		// Assumes the loaded drawable is a BitmapDrawable; any other drawable type makes this cast
		// throw.
		Bitmap bitmap = ((BitmapDrawable) drawing).getBitmap();

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int bounding = dpToPx(250);
		Log.i("Test", "original width = " + Integer.toString(width));
		Log.i("Test", "original height = " + Integer.toString(height));
		Log.i("Test", "bounding = " + Integer.toString(bounding));

		// Determine how much to scale: the dimension requiring less scaling is
		// closer to the its side. This way the image always stays inside your
		// bounding box AND either x/y axis touches it.
		float xScale = ((float) bounding) / width;
		float yScale = ((float) bounding) / height;
		// The smaller ratio wins; for a 1000x500 bitmap at density 2.0 the box is 500, giving
		// xScale 0.5 and yScale 1.0, so the result is 500x250.
		float scale = (xScale <= yScale) ? xScale : yScale;
		Log.i("Test", "xScale = " + Float.toString(xScale));
		Log.i("Test", "yScale = " + Float.toString(yScale));
		Log.i("Test", "scale = " + Float.toString(scale));

		// Create a matrix for the scaling and add the scaling data
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		// Create a new bitmap and convert it to a format understood by the
		// ImageView
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		width = scaledBitmap.getWidth(); // re-use
		height = scaledBitmap.getHeight(); // re-use
		BitmapDrawable result = new BitmapDrawable(scaledBitmap);
		Log.i("Test", "scaled width = " + Integer.toString(width));
		Log.i("Test", "scaled height = " + Integer.toString(height));

		// Apply the scaled bitmap
		view.setImageDrawable(result);

		// Now change ImageView's dimensions to match the scaled image
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view
				.getLayoutParams();
		params.width = width;
		params.height = height;
		view.setLayoutParams(params);

		Log.i("Test", "done");
	}

	private int dpToPx(int dp) {
		float density = getApplicationContext().getResources()
				.getDisplayMetrics().density;
		// Rounds to the nearest pixel; for example 250 dp at density 1.5 gives 375.
		return Math.round(dp * density);
	}

	/**
	 * Builds a dialog with its own player for the given path; its seek bar and completion use the
	 * same listeners as the inline player.
	 */
	public void showAudioPlayer(final Uri path) {

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.alert_audio_player, null);
		final ImageView imgPlay_alert = (ImageView) view
				.findViewById(R.id.imgPlay_alert);
		final SeekBar seek_bar_alert = (SeekBar) view
				.findViewById(R.id.seek_bar_alert);
		seek_bar_alert.setOnSeekBarChangeListener(mSeekbarchangeListener);
		imgPlay_alert.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isAudioPlayingAlert) {
					isAudioPlayingAlert = true;
					try {
						player_alert = MediaPlayer.create(AnnotationActivity.this,
								path);
						player_alert
								.setOnCompletionListener(mCompleteListener);
						seek_bar_alert.setMax(player_alert.getDuration());
						try {
							player_alert.start();
							seekUpdation();
						} catch (Exception e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					imgPlay.setImageResource(R.drawable.icon_pause);
				}
			}
		});
		if (view != null) {
			cm.showAlert(view, true);
		}
	}

	// Recursively disables a layout and all of its children
	private static void disable(ViewGroup layout) {
		layout.setEnabled(false);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				disable((ViewGroup) child);
			} else {
				child.setEnabled(false);
			}
		}
	}

	public void checkTimeOut() {
		// The stored deadline is in epoch milliseconds; only a time strictly past it marks the
		// session expired.
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		long session = commonPref.getLong("sessionTimeOut", 0);
		if (now > session)
			checkTimeOut = true;
	}

	public void timeOutLogin() {
		// The clearing flags drop this screen and its back stack, so after the login screen opens,
		// back cannot return to the record.
		Intent intent = new Intent(this, LoginActivity.class);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * Converts the configured SessionExpieredSeconds into a new stored deadline. If no settings
	 * are stored or they lack that key, the exception is caught and the old deadline stays.
	 */
	public void setIdleTimer() {
		JSONObject getSettingDetail = PrefUtil.getGetSettingDetail(commonPref);
		try {
			PrefUtil.setSessionTimeOut(
					getSettingDetail.getString("SessionExpieredSeconds")
							.toString(), commonPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
