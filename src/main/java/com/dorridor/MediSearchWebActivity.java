/*
 * Loads the address passed in the mediserch_path extra into a WebView, with the same
 * screen-capture protection used at login. onPause renews the stored session timeout from the
 * saved settings, and onResume compares the current time with the stored sessionTimeOut, sending
 * the user to LoginActivity with a cleared task once it has passed. The checkTimeOut flag is
 * raised only by checkTimeOut, and every navigation handler lowers it before leaving. The bottom
 * buttons switch to the barcode, gallery or more screens.
 */
package com.dorridor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.PrefUtil;

import java.util.Calendar;

import org.json.JSONObject;

public class MediSearchWebActivity extends GlobalActivtiy implements ClickEvent {

	WebView webview;
	SharedPreferences commonPref;
	String mediserch_path;
	/**
	 * checkTimeOut never resets the flag itself, so once set it stays true until a navigation
	 * handler clears it.
	 */
	boolean isProtected, checkTimeOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);
		setContentView(R.layout.activity_medisearch_web);

		init();
		// init must run first, because it finds webview and reads mediserch_path.
		showWebView(mediserch_path);
	}

	public void init() {

		commonPref = getSharedPreferences("common_pref",
				Context.MODE_PRIVATE);

		/* Block screen capture when protection is on */

		isProtected = commonPref.getBoolean("protection", true);

		if (isProtected) {
			getWindow().setFlags(LayoutParams.FLAG_SECURE,
					LayoutParams.FLAG_SECURE);
		}

		webview = (WebView) findViewById(R.id.webView1);

		try {

			// Without extras, mediserch_path stays null and that null is what showWebView loads.
			Bundle bundle = getIntent().getExtras();

			if (bundle != null) {
				mediserch_path = bundle.getString("mediserch_path");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Method is for showing data in webview
	 * 
	 */
	public void showWebView(String path) {

		// Turns on JavaScript, default caching, plugins and file access. Setting a plain
		// WebViewClient keeps link navigation inside this WebView instead of handing it to a
		// browser.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		webview.getSettings().setPluginState(WebSettings.PluginState.ON);
		webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.getSettings().setAllowFileAccess(true);
		webview.clearFormData();

		webview.setBackgroundColor(0); // transparent
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(path);
	}

	/**
	 * Unlike showWebView, this version fits the page to a wide viewport and handles every link
	 * itself by loading it into the same view.
	 */
	public void show(String path) {

		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setLoadWithOverviewMode(true);
		webview.getSettings().setUseWideViewPort(true);

		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		webview.loadUrl(path);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The check must run before the flag is tested, because only checkTimeOut can raise it.
		checkTimeOut();
		if (checkTimeOut) {
			timeOutLogin();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Renewing the timeout on pause measures the session from the moment the user leaves the
		// screen.
		setIdleTimer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		checkTimeOut = false;
		Intent intent = new Intent(getApplicationContext(),
				ThumbnailsScreenActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {

		case R.id.lin_newpatient:
			util.ButtonClickEffect(v);

			Intent intent1 = new Intent(this, BarcodeActivity.class);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				// FLAG_ACTIVITY_CLEAR_TASK exists from API 11, so older versions fall back to
				// CLEAR_TOP to clear the activities above the target.
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {

				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			checkTimeOut = false;
			startActivity(intent1);
			finish();
			break;

		case R.id.lin_gallery:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intent = new Intent(this, ThumbnailsScreenActivity.class);
			startActivity(intent);
			finish();
			break;

		case R.id.lin_more:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intentMore = new Intent(this, MoreActivity.class);
			startActivity(intentMore);
			finish();
			break;

		default:
			break;
		}

	}

	/*
	 * * check time out session
	 */
	public void checkTimeOut() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// The timeout defaults to 0 when it was never stored, so any current time is later and the
		// session counts as expired.
		long session = commonPref.getLong("sessionTimeOut", 0);

		if (now > session) {
			checkTimeOut = true;
		}
	}

	/*
	 * * When the session has timed out, go back to the login screen
	 */
	public void timeOutLogin() {
		Intent intent1 = new Intent(this, LoginActivity.class);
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

	/**
	 * Restarts the session timeout from the saved settings.
	 */
	public void setIdleTimer() {

		// Any failure reading the saved settings is caught and only printed, leaving the
		// previously stored timeout unchanged.
		JSONObject getSettingDetail = PrefUtil.getGetSettingDetail(commonPref);

		try {
			PrefUtil.setSessionTimeOut(getSettingDetail.getString(
					"SessionExpieredSeconds").toString(), commonPref);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
