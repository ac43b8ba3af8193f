/*
 * Plays one audio file whose path comes in the media_path field of the media JSON extra, starting
 * as soon as the screen opens. audioPlayer builds a single MediaPlayer, and the play/pause button
 * drives it. seekUpdation copies the player's position into the seek bar once a second, and a
 * user's drag on the bar seeks the player. isAudioPlaying records whether a live player exists,
 * not whether it is sounding: a paused player keeps it true, while completion and onPause set it
 * false so the next tap builds a fresh player.
 */
package com.dorridor;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;

public class AudioPlayerActivity extends GlobalActivtiy {

	SeekBar seek_bar;
	ImageView img_play_pause;
	TextView txt_filename;
	JSONObject jObj;
	boolean isProtected = true;
	SharedPreferences commonPref;
	MediaPlayer player;
	Handler seekHandler = new Handler();
	/**
	 * True from a player's creation until it completes or onPause stops it; pausing leaves it
	 * true.
	 */
	boolean isAudioPlaying = false;

	/**
	 * Keeps itself alive through seekUpdation, which re-posts it every 1000 ms. It is removed on
	 * completion, on pause and on destroy.
	 */
	Runnable run = new Runnable() {
		@Override
		public void run() {
			seekUpdation();
		}
	};

	MediaPlayer.OnCompletionListener mCompleteListener = new MediaPlayer.OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			seekHandler.removeCallbacks(run);
			isAudioPlaying = false;
			img_play_pause.setImageResource(R.drawable.play_video_icon);
			// After completion the bar returns to 0 and isAudioPlaying is false, so the next tap
			// replays from the start.
			seek_bar.setProgress(0);
		}

	};

	SeekBar.OnSeekBarChangeListener mSeekbarchangeListener = new SeekBar.OnSeekBarChangeListener() {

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
			// Also fires for seekUpdation's own setProgress calls; only the user's moves seek.
			if (fromUser)
				player.seekTo(progress);
			seek_bar.setProgress(progress);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_player);

		// Full width, but only as tall as its content.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		init();

		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				jObj = new JSONObject(bundle.getString("media"));
				// Only the file's name, not its full path, is shown.
				File file = new File(jObj.getString("media_path"));
				txt_filename.setText(file.getName());
				isAudioPlaying = true;
				Uri uri = Uri.parse(jObj.getString("media_path"));
				audioPlayer(uri);
				img_play_pause.setImageResource(R.drawable.icon_pause);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void init() {
		commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);
		isProtected = commonPref.getBoolean("protection", true);
		if (isProtected) {
			getWindow().setFlags(LayoutParams.FLAG_SECURE,
					LayoutParams.FLAG_SECURE);
		}

		img_play_pause = (ImageView) findViewById(R.id.img_play_pause);
		txt_filename = (TextView) findViewById(R.id.txt_filename);
		seek_bar = (SeekBar) findViewById(R.id.seek_bar);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only a playing player is stopped and released here. isAudioPlaying false then makes the
		// next tap build a new one, which sets the seek bar's listener again.
		if (player != null && player.isPlaying()) {
			seekHandler.removeCallbacks(run);
			player.stop();
			player.release();
			seek_bar.setOnSeekBarChangeListener(null);
			isAudioPlaying = false;
			img_play_pause.setImageResource(R.drawable.play_video_icon);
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

	public void clickEvent(View v) {

		switch (v.getId()) {

		case R.id.img_play_pause:
			try {

				// Three states: with no live player a new one is built and started, a playing
				// player is paused, and a paused one resumes where it stopped.
				if (!isAudioPlaying) {
					isAudioPlaying = true;
					Uri uri = Uri.parse(jObj.getString("media_path"));
					audioPlayer(uri);
					img_play_pause.setImageResource(R.drawable.icon_pause);
				} else if (player.isPlaying()) {
					player.pause();
					img_play_pause.setImageResource(R.drawable.play_video_icon);
				} else {
					img_play_pause.setImageResource(R.drawable.icon_pause);
					player.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	public void audioPlayer(Uri path) {

		seek_bar.setVisibility(View.VISIBLE);
		// Any earlier player is released before the new one replaces it.
		if (player != null)
			player.release();
		player = MediaPlayer.create(AudioPlayerActivity.this, path);
		player.setOnCompletionListener(mCompleteListener);
		seek_bar.setOnSeekBarChangeListener(mSeekbarchangeListener);
		// The bar's range is the duration in milliseconds, so progress values are positions: for a
		// 90 s file the max is 90000 and halfway is 45000.
		seek_bar.setMax(player.getDuration());
		try {
			player.start();
			// Starts the once-a-second refresh loop that run keeps going.
			seekUpdation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void seekUpdation() {
		// Called by run every 1000 ms; each call posts the next, so the loop ends only when
		// removeCallbacks drops the pending post.
		seek_bar.setProgress(player.getCurrentPosition());
		seekHandler.postDelayed(run, 1000);
	}
}
