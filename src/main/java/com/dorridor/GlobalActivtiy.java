/*
 * Base activity for the app's screens. It builds shared helpers (the loader dialog, Util,
 * GraphicsUtil and DatabaseHelper) when the activity is constructed, and in onCreate it opens two
 * preference stores and installs a crash handler. Subclasses call super.onCreate first and then
 * use util, cm and savedInfo. It also offers a logout confirmation dialog, which
 * alertBoxClickEvent handles.
 */
package com.dorridor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorridor.utils.DatabaseHelper;
import com.dorridor.utils.ExceptionHandler;
import com.dorridor.utils.GraphicsUtil;
import com.dorridor.utils.PrefUtil;
import com.dorridor.utils.Util;
import com.dorridor.utils.customLoaderDialog;
import com.dorridor.utils.globalfunction;

public class GlobalActivtiy extends Activity {

	int flgViewFilter = 0;
	Point p;
	public static String DIR_NAME=".DorriDor";
	public static int HTTPS=1,HTTP=2;
	public globalfunction globalfunction;
	/**
	 * savedInfo is the app-wide default preference store, while prefs ("restapp") holds the login
	 * flag.
	 */
	SharedPreferences savedInfo;

	DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * These helpers are created with this activity as context when the object is constructed,
	 * before onCreate has run.
	 */
	customLoaderDialog cm = new customLoaderDialog(this);
	Util util = new Util(this);
	GraphicsUtil gUtil = new GraphicsUtil(this);
	DatabaseHelper dbHelper = new DatabaseHelper(this);
	Button btnslideopen = null;
	private SharedPreferences prefs;
	boolean isLogin=false;
	boolean isTab=false;
	String urlfacebook = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences("restapp", Context.MODE_PRIVATE);
		savedInfo = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		isTab=savedInfo.getBoolean("isTab", false);
		 globalfunction=new globalfunction(this);  
		if (!isTab) {
			// The default handler is process-wide, so each non-tablet activity that is created
			// replaces it with a new ExceptionHandler bound to itself.
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(
					this));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Empty hook that subclasses override to receive a result string and its id.
	 */
	public void setBackApiResponse(String result, int APIID) {

	}

	public void alertBoxClickEvent(View v) {

		switch (v.getId()) {
		case R.id.btn_no_logout:
			cm.hide();
			break;
		case R.id.btn_yes_logout:
			cm.hide();
			// The yes button clears the stored login flag in restapp and then opens LoginActivity
			// in a cleared task; this activity is not finished here.
			PrefUtil.setIsLogin(prefs, false);
			Intent intent = new Intent(GlobalActivtiy.this, LoginActivity.class);
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	public void showLogoutAlert() {

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View alertView = vi.inflate(R.layout.alert_logout_dialog_layout, null);
		TextView txtMessage = (TextView) alertView.findViewById(R.id.txt_msg);
		// getDimension returns pixels, and dividing by density gives the dp value, which
		// setTextSize treats as sp. For example, a 48px dimension at density 3.0 gives 16.
		int textSize = (int) (getResources()
				.getDimension(R.dimen.text_size_msg) / getResources().getDisplayMetrics().density);
		txtMessage.setTextSize(textSize);
		txtMessage.setText(getString(R.string.logout));
		if (alertView != null) {
			// The alert is shown through the shared loader dialog, which alertBoxClickEvent hides
			// again for either button.
			cm.showAlert(alertView, true);
		}

	}

	ActivityManager am = null;


}
