/*
 * Fills title and version labels from the settings JSON in the "common_pref" preferences, and
 * routes taps through clickEvent to the barcode, gallery, privacy, help-URL and logout paths. An
 * idle timeout is kept across pauses: onPause stores a new timeout from the SessionExpieredSeconds
 * setting. On resume, once the current time is past the stored "sessionTimeOut" value, the task is
 * cleared and the login screen opens.
 */
package com.dorridor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.PrefUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class MoreActivity extends GlobalActivtiy implements ClickEvent {
	
	SharedPreferences commonPref;
	private boolean checkTimeOut = false;
	boolean isProtected = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);
        setContentView(R.layout.activity_more);
        init();
	}
	
	private void init()
	{
		try
		{
			commonPref = getSharedPreferences("common_pref", Context.MODE_PRIVATE);
			// A missing "protection" key counts as true, so the window is secure by default;
			// FLAG_SECURE keeps its content out of screenshots and non-secure displays.
			isProtected = commonPref.getBoolean("protection", true);
			if (isProtected) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
			TextView txt_title = (TextView) findViewById(R.id.txt_title);
			TextView txt_version_server = (TextView) findViewById(R.id.txt_version_server);
			TextView txt_version_mobile = (TextView) findViewById(R.id.txt_version_mobile);
			TextView txt_version_app = (TextView) findViewById(R.id.txt_version_app);
			// Labels are filled in order, so a missing key such as VersionInfo throws after the
			// title is set and leaves the remaining labels at their layout text; the catch below
			// absorbs it.
			JSONObject jObjSetting = PrefUtil.getGetSettingDetail(commonPref);
			if(jObjSetting != null && jObjSetting.length() > 0)
			{
				txt_title.setText(jObjSetting.getString("ForceTitle"));
				txt_version_server.setText(jObjSetting.getJSONObject("VersionInfo").getString("WebServiceVersion"));
				txt_version_mobile.setText(jObjSetting.getJSONObject("VersionInfo").getString("JsonWrapper"));
				txt_version_app.setText(util.getAppVersion());
			}
		}
		catch(Exception e)
		{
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
		finish();
	}

	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			finish();
			break;
		case R.id.lin_newpatient:
			checkTimeOut = false;
			Intent intent1 = new Intent(MoreActivity.this, BarcodeActivity.class);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				// On Honeycomb and later, NEW_TASK with CLEAR_TASK empties the current task so
				// BarcodeActivity becomes its only activity; CLEAR_TASK does not exist earlier,
				// hence CLEAR_TOP there.
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent1);
			finish();
			break;
		case R.id.lin_gallery:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intent = new Intent(MoreActivity.this, ThumbnailsScreenActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.lin_privacy:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intent2 = new Intent(MoreActivity.this, PrivacyActivity.class);
			startActivity(intent2);
			// Unlike the gallery path this does not finish, so going back from the privacy screen
			// returns here, and onResume rechecks the timeout.
			break;
		case R.id.lin_help:
			try
			{
				util.ButtonClickEffect(v);
				JSONObject jObjSetting = PrefUtil.getGetSettingDetail(commonPref);
				checkTimeOut = false;
				// A failure here, whether from missing settings or a missing or malformed HelpURL,
				// is caught below and the tap opens nothing.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(jObjSetting.getString("HelpURL")));
			    startActivity(browserIntent);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			break;
		case R.id.lin_logout:
			util.ButtonClickEffect(v);
			showLogoutAlert();
			break;
		}
	}

	/**
	 * The stored value is read as epoch milliseconds, and a missing key gives 0, so any current
	 * time counts as expired. Example: stored 1000 and now 1500 gives 1500 > 1000 and sets the
	 * flag; equal values do not.
	 */
	public void checkTimeOut() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		long session = commonPref.getLong("sessionTimeOut", 0);
		if (now > session) {
			checkTimeOut = true;
		}
	}

	public void timeOutLogin() {
		Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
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
