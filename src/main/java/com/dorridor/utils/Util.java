/*
 * Instance helpers read the stored context only when they are called; the static ones (setEnabled,
 * setDisable, setShareDisable) need no instance. Enabling and disabling always change the enabled
 * state and the alpha together, so a disabled control also looks dimmed. The date helpers build a
 * new SimpleDateFormat on each call, in the default locale and time zone.
 */
package com.dorridor.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Helpers shared by the screens. The constructor only keeps the context, because screens build
 * this in a field initializer before the activity is attached.
 */
public class Util {

	Context context;

	public Util(Context context) {
		this.context = context;
	}

	/**
	 * A touch on any view under root that is not an EditText hides the soft keyboard.
	 */
	public void setupOutSideTouchHideKeyboard(View root) {
		if (root == null) {
			return;
		}
		// EditTexts get no listener, so touching a field still focuses it and leaves the keyboard
		// up.
		if (!(root instanceof EditText)) {
			root.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideKeyboard(v);
					// Returning false lets the touch go on to the view's own click handling.
					return false;
				}
			});
		}
		// Recurses into every child, so the whole tree under root is covered; views added later
		// get no listener.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				setupOutSideTouchHideKeyboard(group.getChildAt(i));
			}
		}
	}

	public void showKeyboard(View view) {
		// Focus comes first because showSoftInput acts only on the view that holds focus.
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window will do, since only its window token is used.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Dims the view briefly and back, as a press effect.
	 */
	public void ButtonClickEffect(View v) {
		AlphaAnimation anim = new AlphaAnimation(1f, 0.5f);
		anim.setDuration(100);
		// One reverse repeat brings the alpha back up: 100 ms down, 100 ms up, ending at full
		// opacity.
		anim.setRepeatCount(1);
		anim.setRepeatMode(Animation.REVERSE);
		v.startAnimation(anim);
	}

	public static void setEnabled(View v) {
		v.setEnabled(true);
		v.setAlpha(1f);
	}

	/**
	 * Disables the view and dims it to half.
	 */
	public static void setDisable(View v) {
		v.setEnabled(false);
		v.setAlpha(0.5f);
	}

	/**
	 * The gallery's upload and share controls are disabled the same way as any other.
	 */
	public static void setShareDisable(View v) {
		setDisable(v);
	}

	/**
	 * Now, in Constants.DATE_FORMAT.
	 */
	public String getTodayDate() {
		return new SimpleDateFormat(Constants.DATE_FORMAT).format(new Date());
	}

	/**
	 * Adds amount to the calendarField (a Calendar constant, e.g. 5 for DATE) of date, which is
	 * read and written in format.
	 */
	public String addToDate(String date, String format, int amount, int calendarField)
			throws ParseException {
		// The same pattern parses and formats, so the result has the input's shape; Calendar.add
		// carries over, so adding a day to a month's last day gives the next month's first day.
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		Calendar c = Calendar.getInstance();
		// A string that doesn't match format makes parse throw ParseException, which reaches the
		// caller.
		c.setTime(sdf.parse(date));
		c.add(calendarField, amount);
		return sdf.format(c.getTime());
	}

	/**
	 * The same URL over http, e.g. "https://host/a" gives "http://host/a".
	 */
	public String getURLWithHttp(String url) {
		return url.replaceFirst("^https://", "http://");
	}

	/**
	 * The first IPv4 address that is not a loopback, or "" when there is none.
	 */
	public String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					// IPv6 and loopback addresses are passed over, and the first match in the
					// system's interface order wins, so with several networks up the result
					// depends on that order.
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The device's ANDROID_ID, as the device gives it.
	 */
	public String getUUID() {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * The station identifier sent with uploads: maker and model, e.g. "Google Pixel 7".
	 */
	public String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	/**
	 * The manifest's versionName, or "" if it cannot be read.
	 */
	public String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * {width, height} of the screen in pixels.
	 */
	public int[] getScreenWidthHeight() {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// These are in the current orientation, so width and height swap when the screen rotates.
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public void deleteFile(String path) {
		// The result of delete is ignored, so a missing file or a failed delete raises nothing.
		new File(path).delete();
	}

	/**
	 * Starts the view blinking when start is true, and stops it otherwise.
	 */
	public void startFlashing(View v, boolean start) {
		if (start) {
			// Fades fully out and back every second, 500 ms each way, until clearAnimation is
			// called.
			AlphaAnimation anim = new AlphaAnimation(1f, 0f);
			anim.setDuration(500);
			anim.setRepeatCount(Animation.INFINITE);
			anim.setRepeatMode(Animation.REVERSE);
			v.startAnimation(anim);
		} else {
			v.clearAnimation();
		}
	}
}
