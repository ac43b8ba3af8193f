/*
 * Edits the note stored with one media record. The launching intent supplies the record as a JSON
 * string along with its current note, and Done writes the edited text to the media_note column of
 * tbl_media_detail before closing. Screen capture is blocked while the protection preference is
 * on, and ForceTitle from the saved settings becomes the title. onPause stores a session deadline
 * and onResume compares the clock with it, sending the user to LoginActivity once it has passed.
 */
package com.dorridor;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.Constants;
import com.dorridor.utils.PrefUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class AnnotationNoteActivity extends GlobalActivtiy  implements ClickEvent {

	TextView title;
	EditText edt_note;
	JSONObject jObj;
	/**
	 * Only checkTimeOut sets this true, and it never sets it back; each button that leaves the
	 * screen, and back, resets it to false.
	 */
	boolean checkTimeOut = false;
	SharedPreferences commonPref;
	boolean isProtected = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);
		setContentView(R.layout.activity_annotation_note);

		util.setupOutSideTouchHideKeyboard(findViewById(R.id.parent));
		init();

		try {
			TextView txt_username = (TextView) findViewById(R.id.txt_username);
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				jObj = new JSONObject(bundle.getString("jObj"));
				edt_note.setText(bundle.getString("note"));
				// Puts the cursor after the last character of the existing note.
				edt_note.setSelection(bundle.getString("note").length());
				txt_username.setText(jObj.getString("username"));
				
			}
			// Only image records get the image note hint; other media keep the layout's hint.
			if(jObj.optInt("media_type") == Constants.MEDIA_IMAGE)
				edt_note.setHint(R.string.note_hint);
			
			
			// The keyboard is requested 200 ms later, through the field's own queue, rather than
			// during onCreate.
			edt_note.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					util.showKeyboard(edt_note);
					
				}
			}, 200);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		try {

			commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);
			edt_note = (EditText) findViewById(R.id.edt_note);
			isProtected = commonPref.getBoolean("protection", true);
			if (isProtected) {
				// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview; a
				// missing protection key counts as on.
				getWindow().setFlags(LayoutParams.FLAG_SECURE,
						LayoutParams.FLAG_SECURE);
			}

			JSONObject jObjSetting = PrefUtil.getGetSettingDetail(commonPref);
			if (jObjSetting != null && jObjSetting.length() > 0) {
				TextView txt_title = (TextView) findViewById(R.id.txt_title);
				txt_title.setText(jObjSetting.getString("ForceTitle"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		setIdleTimer();

	}

	@Override
	protected void onResume() {
		super.onResume();
		checkTimeOut();
		if (checkTimeOut) {
			timeOutLogin();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		checkTimeOut = false;
		util.hideKeyboard(edt_note);
		finish();
	}

	@Override
	public void clickEvent(View v) {

		switch (v.getId()) {

		case R.id.btn_back:
			util.ButtonClickEffect(v);
			util.hideKeyboard(edt_note);
			checkTimeOut = false;
			finish();
			break;

		case R.id.btn_done:
			try {
				util.ButtonClickEffect(v);
				util.hideKeyboard(edt_note);
				ContentValues values = new ContentValues();
				// Trimmed, so a note of only spaces is saved as an empty string.
				values.put("media_note", edt_note.getText().toString().trim());
				// Updates the row whose id column equals the record's id; a failure here is logged
				// and the screen still closes.
				dbHelper.updateRecord(values, "tbl_media_detail", "id", jObj.getString("id"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			checkTimeOut = false;
			finish();
			break;

		case R.id.lin_close:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			// Clears the field but keeps the screen open; nothing is saved until Done.
			edt_note.setText("");
			break;

		}

	}

	public void checkTimeOut() {

		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();

		// A missing key reads as 0, so any current time is later and the session counts as
		// expired.
		long session = commonPref.getLong("sessionTimeOut", 0);

		if (now > session) {

			checkTimeOut = true;
		}

	}

	public void timeOutLogin() {

		Intent intent1 = new Intent(AnnotationNoteActivity.this, LoginActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb (API 11), so older systems fall back
		// to CLEAR_TOP; either way LoginActivity starts as a new task.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent1);
		finish();

	}

	public void setIdleTimer() {

		JSONObject getSettingDetail = PrefUtil.getGetSettingDetail(commonPref);
		try {
			// Hands the SessionExpieredSeconds setting, as text, to PrefUtil.setSessionTimeOut
			// with the same preferences that checkTimeOut reads.
			PrefUtil.setSessionTimeOut(getSettingDetail.getString("SessionExpieredSeconds").toString() , commonPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
