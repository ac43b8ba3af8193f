/*
 * Reads a patient ID, either from a barcode seen by the camera or typed by hand, and opens
 * PatientActivity with it under the patentId extra. Camera 0 is shown through a CameraPreview, and
 * each preview frame goes to a ZBar ImageScanner. The first decoded symbol stops the preview,
 * fills the field, beeps and starts PatientActivity two seconds later. onPause releases the
 * camera, and onResume rebuilds it in startScanning, alongside the session deadline check also
 * used by AnnotationNoteActivity and AudioPlayerActivity. Saved settings decide whether typing is
 * allowed, whether scanning is skipped, and the title.
 */
package com.dorridor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.PrefUtil;
import com.dorridor.utils.Util;

import java.util.Calendar;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import org.json.JSONObject;

public class BarcodeActivity extends GlobalActivtiy implements ClickEvent {

	static {
		// Loaded once with the class, before any ZBar scanner is built here.
		System.loadLibrary("iconv");
	}

	EditText selItem;
	EditText edt_patientid;
	TextView txt_title;
	Button btn_next;
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;
	private boolean checkTimeOut = false;
	boolean isProtected = true;
	SharedPreferences commonPref;
	/**
	 * Counts taps on the new-patient area for this instance only; it starts at 0 whenever the
	 * activity is created.
	 */
	int realeseProtection = 0;
	View view_redline;

	private boolean barcodeScanned = false;
	/**
	 * Cleared on a successful scan and on camera release; doAutoFocus checks it, which ends the
	 * focus loop.
	 */
	private boolean previewing = true;
	boolean isTab =false;

	ImageScanner scanner;
	SharedPreferences savedInfo;
	private boolean isCamAllowed;

	private Runnable doAutoFocus = new Runnable() {
		public void run() {
			// Only autoFocusCB posts this again, so the loop ends at the first run that finds no
			// camera, no preview or no surface.
			if (mCamera != null && previewing && mPreview.mSurfaceCreated) {
				mCamera.autoFocus(autoFocusCB);
			}
		}

	};

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] data, Camera camera) {
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = parameters.getPreviewSize();
			// The preview height is split into tenths for the crop below.
			int sizeSegmets = size.height / 10;

			// Y800 makes ZBar read the buffer as 8-bit gray, one byte per pixel, over width by
			// height pixels.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);

			// For a 1280x720 preview, sizeSegmets is 72 and this becomes setCrop(576, 0, 93,
			// 1280), with 93 from (int) (72 * 1.3) = (int) 93.6.
			barcode.setCrop(sizeSegmets * 8, 0, (int) (sizeSegmets * 1.3),
					size.width);

			// A non-zero result means at least one symbol was decoded in the cropped area.
			int result = scanner.scanImage(barcode);

			if (result != 0) {
				// Clearing the callback and stopping the preview means no further frames reach
				// this callback after the hit.
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				// The first decoded symbol sets the field and schedules the PatientActivity launch.
				for (Symbol sym : syms) {

					final String scanText = sym.getData();
					edt_patientid.setText(scanText);
					barcodeScanned = true;
					try {
						// Volume 100 on the notification stream; a tone or flashing failure is
						// caught, so the launch below is still scheduled.
						ToneGenerator toneG = new ToneGenerator(
								AudioManager.STREAM_NOTIFICATION, 100);
						toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
						util.startFlashing(view_redline,false);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The two-second delay leaves the scanned ID visible in the field before
					// PatientActivity opens.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							util.hideKeyboard(edt_patientid);
							checkTimeOut = false;
							Intent intent = new Intent(
									BarcodeActivity.this,
									PatientActivity.class);
							intent.putExtra("patentId",
									scanText);
							startActivity(intent);

						}
					}, 2000);
					break;
				}
			}
		}
	};

	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			// Each focus result, success or not, schedules the next attempt a second later.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);
		setContentView(R.layout.activity_barcode);
		init();
		setSoftKeyboardClick();
		util.setupOutSideTouchHideKeyboard(findViewById(R.id.parent));

		try {
			JSONObject jObjSetting = PrefUtil
					.getGetSettingDetail(commonPref);
			if (jObjSetting != null && jObjSetting.length() > 0) {

				// A PrefferedScanCode of -1 opens PatientActivity at once with no patentId extra,
				// leaving this screen beneath it.
				if (jObjSetting.getInt("PrefferedScanCode") == -1) {
					checkTimeOut = false;
					Intent intent = new Intent(BarcodeActivity.this,
							PatientActivity.class);
					startActivity(intent);
				}

				// AllowManualPID shows the Next button and enables the ID field; without it the
				// camera is the only input.
				if (jObjSetting.getBoolean("AllowManualPID")) {
					btn_next.setVisibility(View.VISIBLE);
					edt_patientid.setEnabled(true);
				} else {
					btn_next.setVisibility(View.INVISIBLE);
					edt_patientid.setEnabled(false);
				}

				if (jObjSetting != null && jObjSetting.length() > 0) {
					txt_title.setText(jObjSetting.getString("ForceTitle"));
				}

			}

			// With an empty database the gallery entry is disabled.
			if (dbHelper.isDatabaseBalnk()) {
				LinearLayout lin_gallery = (LinearLayout) findViewById(R.id.lin_gallery);
				Util.setDisable(lin_gallery);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void init() {
		commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);
		savedInfo = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// isTab comes from the default preferences, not common_pref, and chooses the focus setup
		// in getCameraInstance.
		isTab = savedInfo
				.getBoolean("isTab", false);

		PrefUtil.setIsCamAllowed(commonPref, false);

		isProtected = commonPref.getBoolean("protection", true);
		if (isProtected) {
			getWindow().setFlags(LayoutParams.FLAG_SECURE,
					LayoutParams.FLAG_SECURE);
		} else {
			// With protection already off, the eight-tap area is made unclickable.
			LinearLayout lin_newPatient = (LinearLayout) findViewById(R.id.lin_newpatient);
			lin_newPatient.setClickable(false);
		}

		txt_title = (TextView) findViewById(R.id.txt_title);
		edt_patientid = (EditText) findViewById(R.id.edt_patientid);
		btn_next = (Button) findViewById(R.id.btn_next);
		view_redline = findViewById(R.id.view_redline);

		autoFocusHandler = new Handler();
		// This first camera and preview serve the first onResume, which then only restarts the
		// preview.
		mCamera = getCameraInstance();

		scanner = new ImageScanner();
		// A density of 1 makes ZBar scan every pixel row and column; the scanner rebuilt in
		// startScanning uses 10, checking every tenth.
		scanner.setConfig(3, Config.X_DENSITY, 1);
		scanner.setConfig(3, Config.Y_DENSITY, 1);

		Log.v("startScanning", "Before add Camera Preview");
		mPreview = new CameraPreview(BarcodeActivity.this, mCamera,
				previewCb, autoFocusCB, BarcodeActivity.this);
		FrameLayout preview = (FrameLayout) findViewById(R.id.frame_barcode);
		preview.addView(mPreview);
		Log.v("startScanning", "After add Camera Preview");

	}

	@Override
	public void onPause() {
		super.onPause();
		releaseCamera();
		setIdleTimer();

	}

	@Override
	protected void onResume() {
		super.onResume();
		checkTimeOut();
		if (checkTimeOut) {
			timeOutLogin();
		}
		// Runs even when timeOutLogin has just finished the screen; the field is emptied so a
		// returning user starts blank.
		edt_patientid.setText("");


		// onPause released the camera, so this reopens it.
		startScanning();

	}

	public void setSoftKeyboardClick() {

		// Labels the keyboard's action key DONE; only that action is handled, and others return
		// false for default handling.
		edt_patientid.setImeActionLabel("DONE", EditorInfo.IME_ACTION_DONE);
		edt_patientid.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					util.hideKeyboard(edt_patientid);

					String patientID = edt_patientid.getText().toString()
							.trim();
					// An empty or all-space entry raises an alert and remembers the field in
					// selItem so OK can reopen its keyboard.
					if (patientID != null && patientID.length() > 0) {

						checkTimeOut = false;
						Intent intent = new Intent(BarcodeActivity.this,
								PatientActivity.class);
						intent.putExtra("patentId", patientID);
						startActivity(intent);

					} else {
						selItem = edt_patientid;
						edt_patientid.requestFocus();
						cm.showAlert(getString(R.string.enter_patientId));
					}
					return true;
				}
				return false;
			}
		});

	}

	public void startScanning() {

		// mCamera is null only after releaseCamera or a failed open; then camera, scanner and
		// preview are all rebuilt.
		if (mCamera == null) {

			autoFocusHandler = new Handler();
			mCamera = getCameraInstance();
			// A camera that cannot be opened leaves the screen to the typed ID.
			if (mCamera == null) {
				return;
			}

			Camera.Parameters parameters = mCamera.getParameters();
			parameters.getPreviewSize();

			scanner = new ImageScanner();
			scanner.setConfig(Symbol.NONE, Config.X_DENSITY, 10);
			scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 10);

			mPreview = new CameraPreview(BarcodeActivity.this, mCamera,
					previewCb, autoFocusCB, BarcodeActivity.this);
			FrameLayout preview = (FrameLayout) findViewById(R.id.frame_barcode);
			// Removes the previous preview so the frame holds just the new one.
			preview.removeAllViews();
			preview.addView(mPreview);
			Log.v("startScanning", "After add Camera Preview");
			
			
			mPreview.setCamera(mCamera);
			mPreview.initCamera();

		}

		// Runs on every resume, restoring the callback that release or a successful scan set to
		// null.
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();

		previewing = true;

		// Restarts the flashing red line that a successful scan stopped.
		util.startFlashing(view_redline,true);

	}

	@Override
	public void clickEvent(View v) {

		switch (v.getId()) {

		case R.id.btn_back:
			showExitAlert();
			break;

		case R.id.btn_next:
			util.ButtonClickEffect(v);
			// Same check as the keyboard's Done action.
			String patientID = edt_patientid.getText().toString().trim();
			if (patientID != null && patientID.length() > 0) {
				checkTimeOut = false;
				Intent intent = new Intent(BarcodeActivity.this,
						PatientActivity.class);
				intent.putExtra("patentId", patientID);
				startActivity(intent);
			} else {
				selItem = edt_patientid;
				edt_patientid.requestFocus();
				cm.showAlert(getString(R.string.enter_patientId));
			}

			break;

		case R.id.lin_newpatient:
			// Eight taps release the screen capture protection
			LinearLayout lin_newPatient = (LinearLayout) findViewById(R.id.lin_newpatient);
			realeseProtection++;
			// Fires only on exactly the eighth tap; it writes the preference through
			// PrefUtil.setIsProtected but does not clear FLAG_SECURE on this open window.
			if (realeseProtection == 8) {
				Toast.makeText(getBaseContext(), "Privacy protection released",
						Toast.LENGTH_LONG).show();
				PrefUtil.setIsProtected(commonPref, false);
				lin_newPatient.setClickable(false);
			}

			break;

		case R.id.lin_gallery:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intent = new Intent(BarcodeActivity.this,
					ThumbnailsScreenActivity.class);
			startActivity(intent);

			break;

		case R.id.lin_more:
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intentMore = new Intent(BarcodeActivity.this,
					MoreActivity.class);
			startActivity(intentMore);
			break;

		}

	}

	public void MessageBoxClick(View v) {
		cm.hide();

		switch (v.getId()) {
		// Yes on the exit confirmation closes the screen.
		case R.id.btn_yes:
			finish();
			break;

		case R.id.btnOkPopup:
			// selItem is set only when an empty ID raised the alert; the keyboard comes back 200
			// ms later.
			if (selItem != null) {
				selItem.postDelayed(new Runnable() {

					@Override
					public void run() {
						util.showKeyboard(selItem);

					}
				}, 200);
			}

			break;

		}
	}

	public Camera getCameraInstance() {
		Camera c = null;
		try {
			// If opening throws, c stays null and null is returned; a failure in the focus setup
			// below still returns the opened camera.
			c = Camera.open(0);

			// Tablets use continuous-video focus only if the camera lists it; other devices switch
			// to it only when the system reports no autofocus feature.
			if (isTab) {
				Camera.Parameters parameters = c.getParameters();
				List<String> FocusModes = parameters.getSupportedFocusModes();
				if (FocusModes != null
						&& FocusModes
								.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					c.setParameters(parameters);
				}
			} else {
				if (!getPackageManager().hasSystemFeature(
						PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
					Camera.Parameters parameters = c.getParameters();
					parameters
							.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
					c.setParameters(parameters);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}

	private void releaseCamera() {
		if (mCamera != null) {
			previewing = false;
			// The callback is cleared before release so previewCb gets no frame from a released
			// camera; nulling mCamera tells startScanning to rebuild.
			mCamera.setPreviewCallback(null);
			mCamera.release(); 
			mCamera = null;
		}
	}

	@Override
	public void onBackPressed() {
		showExitAlert();

	}

	public void showExitAlert() {

		LayoutInflater li = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Back and the back button both ask for confirmation instead of closing; the dialog shows
		// the exit string.
		final View view = li.inflate(R.layout.alert_confirm_dialog_layout, null);
		TextView txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		txtMessage.setText(getString(R.string.exit));

		if (view != null) {
			cm.showAlert(view, true);

		}
	}

	public void checkTimeOut() {

		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();

		// A missing key reads as 0, so the session counts as expired.
		long session = commonPref.getLong("sessionTimeOut", 0);

		if (now > session) {

			checkTimeOut = true;
		}

	}

	public void timeOutLogin() {

		Intent intent1 = new Intent(BarcodeActivity.this, LoginActivity.class);
		// Before Honeycomb CLEAR_TASK is unavailable, so CLEAR_TOP is used.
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
			// Stores the SessionExpieredSeconds setting through PrefUtil, in the common_pref
			// preferences that checkTimeOut reads on the next resume.
			PrefUtil.setSessionTimeOut(getSettingDetail.getString("SessionExpieredSeconds").toString(), commonPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
