/*
 * Plays one audio or video item described by a JSON string in the "jObj" intent extra. onCreate
 * picks a phone or tablet layout from the "isTab" preference and secures the window unless
 * "protection" is false. It shows an audio image for audio items, then hands media_path to
 * playvideo. playvideo shows a cancelable buffering dialog and wires the VideoView so the dialog
 * closes on prepare, error or completion, with playback starting only once the player is prepared.
 */
package com.dorridor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.Constants;

import org.json.JSONObject;

public class VideoActivity extends GlobalActivtiy implements ClickEvent {

	JSONObject jObj;
	SharedPreferences commonPref;
	SharedPreferences savedInfo;
	boolean isTab = false;
	boolean isProtected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedInfo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// isTab is read from the default shared preferences, not from "common_pref" like
		// protection; a missing key picks the phone layout.
		isTab = savedInfo.getBoolean("isTab", false);
		commonPref = getSharedPreferences("common_pref", Context.MODE_PRIVATE);
		isProtected = commonPref.getBoolean("protection", true);
		if (isProtected) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		if (!isTab)
			setContentView(R.layout.activity_video);
		else
			setContentView(R.layout.activity_video_tab);
		try {
			Bundle bundle = getIntent().getExtras();
			// Without extras nothing plays. A missing or malformed jObj, media_type or media_path
			// throws before playvideo and is only logged.
			if (bundle != null) {
				jObj = new JSONObject(bundle.getString("jObj"));
				ImageView img_audio = (ImageView) findViewById(R.id.img_audio);
				if (jObj.getInt("media_type") == Constants.MEDIA_AUDIO) {
					img_audio.setVisibility(View.VISIBLE);
				} else {
					img_audio.setVisibility(View.GONE);
				}
				playvideo(jObj.getString("media_path"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {
		}
	}

	public void playvideo(String videopath) 
	{
		Log.e("entered", "playvideo");
		Log.e("path is", "" + videopath);
		final VideoView videoview = (VideoView) findViewById(R.id.videoview);

		videoview.setVisibility(videoview.VISIBLE);
		// The dialog is cancelable, so the user can dismiss it if buffering stalls; each listener
		// below also dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(VideoActivity.this, "", "Buffering video...", false);
		progressDialog.setCancelable(true);
		
		try 
		{
			// translucent window format behind the video surface
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
			MediaController mediaController = new MediaController(VideoActivity.this);
			Uri video = Uri.parse(videopath);
			videoview.setMediaController(mediaController);
			videoview.setVideoURI(video);
			
			videoview.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.e("Error", "Error While playing video what: " + what + " extra: " + extra);
					progressDialog.dismiss();
					// Returning false leaves the error unhandled, so the player goes on to its
					// completion listener, which dismisses the dialog again.
					return false;
				}
			});

			// Listen for when the video is ready to play
			videoview.setOnPreparedListener(new OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					progressDialog.dismiss();
					// start is called only here, after preparation, so playback never begins on an
					// unready player.
					videoview.start();
				}
			});
			
			// Listen for when the video is complete
			videoview.setOnCompletionListener(new OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					progressDialog.dismiss();
				}
			});

		} 
		catch (Exception e)
		{
			progressDialog.dismiss();
			System.out.println("Video Play Error :" + e.getMessage());
		}
	}
}
