/*
 * Shows a static privacy screen that is secure unless the "protection" preference in "common_pref"
 * is false, with a missing key counting as true.
 */
package com.dorridor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.dorridor.utils.ClickEvent;

public class PrivacyActivity extends Activity implements ClickEvent {

	SharedPreferences commonPref;
	boolean isProtected = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonPref = getSharedPreferences("common_pref", Context.MODE_PRIVATE);
		isProtected = commonPref.getBoolean("protection", true);
		if (isProtected) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		getWindow().setWindowAnimations(-1);
        setContentView(R.layout.activity_privacy);
	}

	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Goes through onBackPressed, so the on-screen back button and the hardware back key
			// behave the same.
			onBackPressed();
			break;
		}
	}

}
