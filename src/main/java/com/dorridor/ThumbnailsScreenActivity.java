/*
 * Shows each patient's captured media as rows of thumbnails, four per line, and drives marking,
 * uploading, annotating and sharing of those files. getNBindData reads patients from dbHelper, and
 * bindData inflates one row per patient with a grid item per file. Row indexes and ids go into
 * view tags, which click handlers and upload callbacks parse later to find the views again.
 * Marking a file or a whole patient updates the database and recomputes the upload button;
 * uploadFiles starts background tasks kept in MyApplication.LIST_ASYNC, and setProgressbars
 * reattaches them to the visible items on each resume. Sharing sends the ShareURL setting plus the
 * study case uid by SMS, email or clipboard, and a session end stored on pause is checked on
 * resume to return to login.
 */
package com.dorridor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorridor.classes.ClassAsync;
import com.dorridor.classes.ClassContact;
import com.dorridor.classes.ClassPatient;
import com.dorridor.classes.ClassThumb;
import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.Constants;
import com.dorridor.utils.HttpHelper;
import com.dorridor.utils.PrefUtil;
import com.dorridor.utils.UploadFileMultipart;
import com.dorridor.utils.Util;
import com.dorridor.utils.globalfunction;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives view clicks through ClickEvent.clickEvent and HTTP results through setBackApiResponse;
 * dbHelper, cm, util and HTTPS are not declared here and come from the superclass.
 */
public class ThumbnailsScreenActivity extends GlobalActivtiy implements
		ClickEvent {

	static final int HSCROLL_ID = 1;
	ImageLoader imageLoader;
	/**
	 * Patients last read by getNBindData, each with its listThumb files; index i here is also
	 * child i of lin_list, since rows are added in list order after clearing.
	 */
	ArrayList<ClassPatient> listPatient;
	TextView txt_no_record;
	LinearLayout lin_list, lin_camera;
	SharedPreferences commonPref;
	DisplayImageOptions options;
	SimpleImageLoadingListener imageLoaderListener;
	/**
	 * Constants for the annotation and contact screens, compared in onActivityResult against the
	 * code those screens return.
	 */
	public static final int REQ_CODE_ANOTATION = 10;
	public static final int REQ_CODE_CONTACT = 11;
	TextView txt_share;
	Button btn_upload;
	/**
	 * Set to true only by checkTimeOut() once the stored session end has passed; onBackPressed and
	 * the screen launches in this class set it back to false.
	 */
	boolean checkTimeOut = false;
	/**
	 * Read from the protection preference in init; when true the window gets FLAG_SECURE.
	 */
	boolean isProtected = true;
	/**
	 * isTab switches the share menu, SMS flow and image sampling to tablet behaviour; isCamAllowed
	 * hides the camera button when false.
	 */
	boolean isTab = false, isCamAllowed = true, isAnyUploadingIsRunning = false;
	SharedPreferences savedInfo;
	/**
	 * SMS manager and the split message; on phones sendSMS resets these before each send.
	 */
	SmsManager sms;
	ArrayList<String> parts = new ArrayList<String>();
	int mMessageSentTotalParts = 0;
	int mMessageSentParts = 0;
	/**
	 * On phones, blocks a second SMS from the send button until the first sent or delivered
	 * broadcast clears it.
	 */
	boolean isSendingMessage = false;
	/**
	 * Text of the last SMS reported as sent, stored just before the audit log call.
	 */
	String auditMsg = "";
	private boolean isPatient = false;
	/**
	 * Patient whose share link was tapped last; the context menu handlers use it because
	 * onContextItemSelected gets no patient.
	 */
	ClassPatient clsPatientGlobal = null;

	/**
	 * init must run first because it finds lin_list, txt_no_record and btn_upload, and
	 * initImageLoader must run before getNBindData because bindData calls display, which needs
	 * imageLoader and options.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);
		setContentView(R.layout.activity_thumbnails_screen);
		init();
		initImageLoader();
		getNBindData();

	}

	/**
	 * A passed session ends this screen through timeOutLogin; otherwise progress bars are
	 * reattached for uploads still listed in MyApplication.LIST_ASYNC, which may have started or
	 * advanced while this screen was away.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		checkTimeOut();
		if (checkTimeOut) {
			timeOutLogin();
		}
		setProgressbars();
	}

	/**
	 * Every pause calls setIdleTimer, which hands the configured session length to PrefUtil;
	 * onResume later compares the stored value with the current time.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		setIdleTimer();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		checkTimeOut = false;
	}

	/**
	 * Reads the two preference stores, applies screenshot protection, sets the title from
	 * ForceTitle and starts with the upload button disabled until setUploadButton finds a markable
	 * file. The camera check sits outside the try, so it still runs when reading the settings
	 * throws.
	 */
	public void init() {
		try {
			commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);
			savedInfo = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			isTab = savedInfo.getBoolean("isTab", false);
			isProtected = commonPref.getBoolean("protection", true);
			if (isProtected) { // Protect from the screenshot.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
			txt_no_record = (TextView) findViewById(R.id.txt_no_record);
			btn_upload = (Button) findViewById(R.id.btn_upload);
			Util.setShareDisable(btn_upload);
			TextView txt_title = (TextView) findViewById(R.id.txt_title);
			JSONObject jObjSetting = PrefUtil
					.getGetSettingDetail(commonPref);
			// When no settings are stored, as a null or empty object, the layout's own title
			// stays.
			if (jObjSetting != null && jObjSetting.length() > 0) {
				txt_title.setText(jObjSetting.getString("ForceTitle"));
			}
			lin_list = (LinearLayout) findViewById(R.id.lin_list);
			isAnyUploadingIsRunning = dbHelper.isAnyUploadingRunning();
		} catch (Exception e) {
			e.printStackTrace();
		}
		isCamAllowed = commonPref.getBoolean("isCamAllowed", true);
		// INVISIBLE keeps the camera button's space in the layout, and setEnabled(false) stops its
		// clicks.
		if (!isCamAllowed) {
			lin_camera = (LinearLayout) findViewById(R.id.lin_camera);
			lin_camera.setVisibility(View.INVISIBLE);
			lin_camera.setEnabled(false);
		}
	}

	/**
	 * Builds the display options shared by every thumbnail: memory and disk caching, RGB_565
	 * bitmaps, 6 px rounded corners and a post-processor that scales each bitmap to one grid cell.
	 */
	private void initImageLoader() {
		/**
		 * Reduce the original image width and height with sampleSize of 4 if it
		 * is tablet.
		 */
		BitmapFactory.Options bitOptions = new BitmapFactory.Options();
		if (isTab) {
			bitOptions.inSampleSize = 4;
		}
		// Each dimension is divided by the display density; a 240 px dimension at density 3.0
		// gives 80.
		final int imgHeight = (int) (getResources().getDimension(
				R.dimen.image_grid_item_height) / getResources()
				.getDisplayMetrics().density);
		final int blankSpaceSum = (int) (getResources().getDimension(
				R.dimen.blank_space_sum) / getResources().getDisplayMetrics().density);
		// wh[0] is the screen width: with a width of 1080 and blankSpaceSum 40, each bitmap
		// becomes (1080 - 40) / 4 = 260 wide, the same width bindData gives each item.
		final int wh[] = util.getScreenWidthHeight();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new RoundedBitmapDisplayer(6))
				.postProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bmp) {
						// The width and height are fixed and filtering is off, so every thumbnail
						// fills the same cell size whatever its aspect ratio.
						return Bitmap.createScaledBitmap(bmp,
								(wh[0] - blankSpaceSum) / 4, imgHeight, false);
					}
				}).build();
		// Uses the application-wide loader instance; only the options built here belong to this
		// screen.
		imageLoader = MyApplication.imageLoader;
	}

	/**
	 * Builds the share menu for clsPatientGlobal. Phones get four entries and tablets three,
	 * without the text option, so the item ids shift by one and onContextItemSelected must keep
	 * the same mapping for each case.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final int m0 = 0, m1 = 1, m2 = 2, m3 = 3;
		if (!isTab) {
			menu.clearHeader();
			menu.add(0, m0, 0, getString(R.string.share_via_text));
			menu.add(0, m1, 1, getString(R.string.share_via_email));
			menu.add(0, m2, 2, getString(R.string.view_in_medisearch));
			menu.add(0, m3, 3, getString(R.string.copyLink));
		} else {
			menu.clearHeader();
			menu.add(0, m0, 0, getString(R.string.share_via_email));
			menu.add(0, m1, 1, getString(R.string.view_in_medisearch));
			menu.add(0, m2, 2, getString(R.string.copyLink));
		}
	}

	/**
	 * Maps menu ids back to actions with the same phone and tablet split as onCreateContextMenu,
	 * and returns false for any other id so the framework can handle it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean isClicked = false;
		if (!isTab) {
			if (item.getItemId() == 0) {
				showShareAlert(clsPatientGlobal, null);
				isClicked = true;
			} else if (item.getItemId() == 1) {
				sendMail(clsPatientGlobal);
				isClicked = true;
			} else if (item.getItemId() == 2) {
				viewInMediserch(clsPatientGlobal);
				isClicked = true;
			} else if (item.getItemId() == 3) {
				copyToClipBoard(clsPatientGlobal);
				isClicked = true;
			}
		} else {
			if (item.getItemId() == 0) {
				sendMail(clsPatientGlobal);
				isClicked = true;
			} else if (item.getItemId() == 1) {
				viewInMediserch(clsPatientGlobal);
				isClicked = true;
			} else if (item.getItemId() == 2) {
				copyToClipBoard(clsPatientGlobal);
				isClicked = true;
			}
		}
		return isClicked;
	}

	/**
	 * Rebuilds the whole list from the database: it clears all rows, reloads the patients by date
	 * and either binds them or shows the empty message. With no patients, setUploadButton finds no
	 * rows and disables the upload button; with patients, bindData recomputes the button at its
	 * end.
	 */
	public void getNBindData() {
		lin_list.removeAllViews();
		listPatient = dbHelper.getFilesPatientDateWise();
		if (listPatient != null && listPatient.size() > 0) {
			lin_list.setVisibility(View.VISIBLE);
			txt_no_record.setVisibility(View.GONE);
			bindData(listPatient);
		} else {
			lin_list.setVisibility(View.GONE);
			txt_no_record.setVisibility(View.VISIBLE);
			setUploadButton();
		}
	}

	/**
	 * Handles results for the login and audit-log calls. The connectivity message and the UHE
	 * marker are checked first as plain strings; after that both calls only check that the body
	 * parses as JSON, and a parse failure shows the server error alert.
	 */
	@Override
	public void setBackApiResponse(String strResult, int APIID) {
		if (strResult.equals(getString(R.string.internet_not_available))) {
			cm.showAlert(getString(R.string.internet_not_available));
		} else if (strResult.equals("UHE")) {
			cm.showAlert(getString(R.string.error_msg_server));
		} else {
			switch (APIID) {
			case Constants.LoginListId:
			case Constants.AUDITLOG_URL_ID:
				try {
					JSONObject jObjResult = new JSONObject(strResult);
				} catch (Exception e) {
					e.printStackTrace();
					cm.showAlert(getString(R.string.error_msg_server));
				}
				break;
			}
		}

	}

	/**
	 * Dispatches clicks by view id; several branches read state from view tags that bindData
	 * wrote.
	 */
	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.lin_newpatient:
			Intent intent1 = new Intent(ThumbnailsScreenActivity.this,
					BarcodeActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK needs Honeycomb, so older versions use CLEAR_TOP with
			// NEW_TASK instead.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			else
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			checkTimeOut = false;
			startActivity(intent1);
			break;
		case R.id.lin_more:
			// checkTimeOut is set to false before leaving, as in every other navigation here.
			util.ButtonClickEffect(v);
			checkTimeOut = false;
			Intent intentMore = new Intent(this, MoreActivity.class);
			startActivity(intentMore);
			break;
		// Starts full-screen capture as a new task and finishes this screen, so the list is built
		// again by onCreate when it next opens.
		case R.id.lin_camera:
			util.ButtonClickEffect(v);
			Intent intent = new Intent(ThumbnailsScreenActivity.this,
					FullScreenCaptureActivity.class);
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			} catch (Exception e) {
				e.printStackTrace();
			}
			checkTimeOut = false;
			startActivity(intent);
			finish();
			break;
		// setProgressbars runs right after uploadFiles, so the entries just added to LIST_ASYNC
		// get their progress bars at once and their items are disabled.
		case R.id.btn_upload:
			util.ButtonClickEffect(v);
			uploadFiles();
			setProgressbars();
			break;
		// img_grid's tag is the file JSON built in bindData; an item without a tag opens nothing.
		// The annotation result comes back through onActivityResult.
		case R.id.rel_img:
			ImageView img_grid = (ImageView) v.findViewById(R.id.img_grid);
			if (img_grid.getTag() != null) {
				checkTimeOut = false;
				Intent intent2 = new Intent(ThumbnailsScreenActivity.this,
						AnnotationActivity.class);
				intent2.putExtra("jObj", img_grid.getTag().toString());
				startActivityForResult(intent2, REQ_CODE_ANOTATION);
			}
			break;
		// img_mark's tag is row||is_upload||mediaId||tId. A tap is ignored while the item shows
		// its uploading text, but the upload button is recomputed either way.
		case R.id.lin_mark: {
			ImageView img_mark = (ImageView) v.findViewById(R.id.img_mark);
			TextView txt_uploading = (TextView) v
					.findViewById(R.id.txt_uploading);
			if (img_mark.getTag() != null) {
				String strTag[] = img_mark.getTag().toString().split("\\|\\|");
				int position = Integer.parseInt(strTag[0]);
				String mediaId = strTag[2];
				final String pId = strTag[3];
				if (txt_uploading.getVisibility() == View.GONE
						|| txt_uploading.getVisibility() == View.INVISIBLE) {
					// Unmarking one file also sets the selection part of the patient-name tag to
					// 0, so the next tap on the name marks every file again; for example row 2 of
					// tId 15 becomes 2||0||15.
					if (img_mark.getVisibility() == View.VISIBLE) {
						img_mark.setVisibility(View.INVISIBLE);
						View viewRow = lin_list.getChildAt(position);
						LinearLayout lin_patient_name = (LinearLayout) viewRow
								.findViewById(R.id.lin_patient_name);
						lin_patient_name.setTag(position + "||" + 0 + "||"
								+ pId);
						dbHelper.updateRecordwithChecked(mediaId, 0);
					} else {
						img_mark.setVisibility(View.VISIBLE);
						dbHelper.updateRecordwithChecked(mediaId, 1);
					}
				}
				setUploadButton();
			}
			break;
		}
		// The tag is row||selection||tId. Selection 1 means the last tap marked every file, so
		// this tap unmarks them all and stores 0; selection 0 marks them all and stores 1. A row
		// showing txt_no_file is left unchanged.
		case R.id.lin_patient_name:
			if (v.getTag() != null) {
				String strTag[] = v.getTag().toString().split("\\|\\|");
				int position = Integer.parseInt(strTag[0]);
				int selection = Integer.parseInt(strTag[1]);
				String tId = strTag[2];
				if (selection == 1) {
					View viewRow = lin_list.getChildAt(position);
					LinearLayout lin_horizontal_main = (LinearLayout) viewRow
							.findViewById(R.id.lin_main_files);
					TextView txt_no_file = (TextView) viewRow
							.findViewById(R.id.txt_no_file);
					if (txt_no_file.getVisibility() == View.INVISIBLE
							|| txt_no_file.getVisibility() == View.GONE) {
						v.setTag(position + "||" + 0 + "||" + tId);
						// Grid lines start at child 1 of lin_main_files. Only items that are not
						// uploading and have an enabled mark change on screen, while
						// markUnMarkAllFiles receives only the tId and the new value.
						for (int i = 1; i < lin_horizontal_main.getChildCount(); i++) {
							LinearLayout lin_h = (LinearLayout) lin_horizontal_main
									.getChildAt(i);
							for (int j = 0; j < lin_h.getChildCount(); j++) {
								View viewH = lin_h.getChildAt(j);
								TextView txt_uploading = (TextView) viewH
										.findViewById(R.id.txt_uploading);
								LinearLayout lin_mark = (LinearLayout) viewH
										.findViewById(R.id.lin_mark);
								if ((txt_uploading.getVisibility() == View.INVISIBLE || txt_uploading
										.getVisibility() == View.GONE)
										&& lin_mark.isEnabled()) {
									ImageView img_mark = (ImageView) viewH
											.findViewById(R.id.img_mark);
									img_mark.setVisibility(View.INVISIBLE);
								}
							}
						}
						dbHelper.markUnMarkAllFiles(tId, 0);
					}
				} else {
					View viewRow = lin_list.getChildAt(position);
					LinearLayout lin_horizontal_main = (LinearLayout) viewRow
							.findViewById(R.id.lin_main_files);
					TextView txt_no_file = (TextView) viewRow
							.findViewById(R.id.txt_no_file);
					if (txt_no_file.getVisibility() == View.INVISIBLE
							|| txt_no_file.getVisibility() == View.GONE) {
						v.setTag(position + "||" + 1 + "||" + tId);
						for (int i = 1; i < lin_horizontal_main.getChildCount(); i++) {
							LinearLayout lin_h = (LinearLayout) lin_horizontal_main
									.getChildAt(i);
							for (int j = 0; j < lin_h.getChildCount(); j++) {
								View viewH = lin_h.getChildAt(j);
								TextView txt_uploading = (TextView) viewH
										.findViewById(R.id.txt_uploading);
								LinearLayout lin_mark = (LinearLayout) viewH
										.findViewById(R.id.lin_mark);
								if (txt_uploading.getVisibility() == View.INVISIBLE
										|| txt_uploading.getVisibility() == View.GONE
										&& lin_mark.isEnabled()) {
									ImageView img_mark = (ImageView) viewH
											.findViewById(R.id.img_mark);
									img_mark.setVisibility(View.VISIBLE);
								}
							}
						}
						dbHelper.markUnMarkAllFiles(tId, 1);
					}
				}
				setUploadButton();
			}
			break;
		// txt_share's tag is the ClassPatient set in bindData. With both share settings on, a
		// context menu offers the choices; with one on, that action runs directly; with both off,
		// nothing happens.
		case R.id.txt_share:
			try {
				util.ButtonClickEffect(v);
				if (v.getTag() != null) {
					ClassPatient clsPatient = (ClassPatient) v.getTag();
					clsPatientGlobal = clsPatient;
					JSONObject jObjSetting = PrefUtil
							.getGetSettingDetail(commonPref);
					if (jObjSetting.getBoolean("AllowShareMail")
							&& jObjSetting.getBoolean("AllowShareSMS")) {
						// registerForContextMenu has to come before openContextMenu, which then
						// shows the menu built in onCreateContextMenu straight away.
						registerForContextMenu(v);
						openContextMenu(v); // Context menu for email and SMS.
					} else if (!jObjSetting.getBoolean("AllowShareMail")
							&& jObjSetting.getBoolean("AllowShareSMS")) {
						showShareAlert(clsPatient, null);
					} else if (jObjSetting.getBoolean("AllowShareMail")
							&& !jObjSetting.getBoolean("AllowShareSMS")) {
						sendMail(clsPatient);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}
	}

	public void MessageBoxClick(View v) {
		/** Hide alert dialog always which is common for all. */
		cm.hide();
	}

	/**
	 * Switches on resultCode, comparing it with the request-code constants. For the annotation
	 * code, the returned jObj locates the grid item by its Integer id tag and reapplies the
	 * forced-annotation rule. When no extras come back, the whole list is rebuilt.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case REQ_CODE_ANOTATION:
			try {
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						JSONObject jObj = new JSONObject(bundle
								.getString("jObj"));
						View viewGridItem = lin_list.findViewWithTag(Integer
								.parseInt(jObj.getString("id")));
						ImageView img_cross = (ImageView) viewGridItem
								.findViewById(R.id.img_cross);
						LinearLayout lin_mark = (LinearLayout) viewGridItem
								.findViewById(R.id.lin_mark);
						// Only images under forced annotation are gated. A non-empty media_note
						// hides the cross and allows marking; an empty note shows
						// icon_annotation_no and disables lin_mark, which also makes
						// setUploadButton skip the item.
						if (jObj.getInt("force_annotatio_text") == 1
								&& jObj.getInt("media_type") == Constants.MEDIA_IMAGE) {
							if (jObj.getString("media_note") != null
									&& jObj.getString("media_note")
											.length() > 0) {
								img_cross.setVisibility(View.INVISIBLE); // hide cross
								lin_mark.setEnabled(true);
							} else {
								img_cross.setVisibility(View.VISIBLE);
								img_cross
										.setImageResource(R.drawable.icon_annotation_no);
								lin_mark.setEnabled(false);
							}
						}
					} else {
						getNBindData();
					}
				} else {
					getNBindData();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Phones only: the contact screen returns the patient and the chosen contact, and the
		// share dialog reopens with that contact's number filled in.
		case REQ_CODE_CONTACT:
			if (!isTab) {
				if (data != null) {
					ClassPatient clsPatient = (ClassPatient) data
							.getSerializableExtra("patient");
					ClassContact clsContact = (ClassContact) data
							.getSerializableExtra("contact");
					showShareAlert(clsPatient, clsContact);
				}
			}
			break;
		}
	}

	/**
	 * Inflates one row per patient into lin_list and one grid item per file, four to a line. The
	 * row index, file id, tId and study_case_uid are stored in view tags so that handlers can find
	 * rows with getChildAt and items with findViewWithTag. A date that fails to parse throws
	 * ParseException, which ends binding for that patient and every later one, and setUploadButton
	 * then does not run.
	 */
	public void bindData(ArrayList<ClassPatient> list) {
		try {
			final int wh[] = util.getScreenWidthHeight();
			JSONObject jObjSetting = PrefUtil
					.getGetSettingDetail(commonPref);
			if (list != null && list.size() > 0) {
				for (int i = 0; i < list.size(); i++) {
					final ClassPatient clspatient = list.get(i);
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View viewRow = inflater
							.inflate(R.layout.list_item_row, null);
					TextView txt_username = (TextView) viewRow
							.findViewById(R.id.txt_username);
					TextView txt_date = (TextView) viewRow
							.findViewById(R.id.txt_date);
					TextView txt_expdays = (TextView) viewRow
							.findViewById(R.id.txt_expdays);
					txt_share = (TextView) viewRow.findViewById(R.id.txt_share);
					LinearLayout lin_patient_name = (LinearLayout) viewRow
							.findViewById(R.id.lin_patient_name);
					TextView txt_no_file = (TextView) viewRow
							.findViewById(R.id.txt_no_file);
					// Becomes true when any of the patient's files has isUploaded 1; the share
					// link is shown only in that case.
					boolean isFileUploaded = false;
					lin_patient_name.setTag(i + "||" + 0 + "||"
							+ clspatient.tId);
					txt_share.setTag(clspatient);
					if (clspatient.listThumb != null
							&& clspatient.listThumb.size() > 0) {
						for (int j = 0; j < clspatient.listThumb.size(); j++) {
							if (clspatient.listThumb.get(j).isUploaded == 1) {
								isFileUploaded = true;
							}
						}
					}
					// The share link is hidden when neither mail nor SMS sharing is allowed or
					// nothing is uploaded yet. On tablets it is also hidden when mail is off,
					// since the tablet menu has no text option.
					try {
						if ((!jObjSetting.getBoolean("AllowShareMail") && !jObjSetting
								.getBoolean("AllowShareSMS")) || !isFileUploaded) {
							Util.setShareDisable(txt_share);
							txt_share.setVisibility(View.INVISIBLE);
						} else {
							if (isTab
									&& !jObjSetting.getBoolean("AllowShareMail")) {
								Util.setShareDisable(txt_share);
								txt_share.setVisibility(View.INVISIBLE);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					txt_username.setText(clspatient.pFName + " "
							+ clspatient.pLName);
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyyMMdd'T'HHmmss");
					Date expDate = sdf.parse(clspatient.expDate);
					Date date1 = sdf.parse(util.getTodayDate());
					// Seconds left until expiry, split into days, hours, minutes and seconds. For
					// example, 2 days 5 hours left is 190800 s: seconds 0, then 3180 minutes
					// giving 0, then 53 hours giving 5, then 2 days. The text shows Expires in 3
					// days, because one is added to the day count.
					long diff = (expDate.getTime() - date1.getTime()) / 1000;
					// diffArr holds days, hours, minutes, seconds
					long[] diffArr = new long[4];
					diffArr[3] = (diff >= 60 ? diff % 60 : diff);
					diff /= 60;
					diffArr[2] = (diff >= 60 ? diff % 60 : diff);
					diff /= 60;
					diffArr[1] = (diff >= 24 ? diff % 24 : diff);
					diff /= 24;
					diffArr[0] = diff;
					if (diffArr[0] > 0) {
						txt_expdays.setText(getString(R.string.Expires_in)
								+ " " + (diffArr[0] + 1) + " "
								+ getString(R.string.days));
					} else {
						// Under a day left, the text turns red and shows the whole hours plus one.
						// When the whole hours are 1 or fewer, it shows a fixed 1 hour; for
						// example, 30 minutes left gives diffArr[1] = 0.
						txt_expdays.setTextColor(Color.RED);
						txt_expdays.setText(getString(R.string.Expires_in) + " "
								+ (diffArr[1] + 1) + " "
								+ getString(R.string.hours));
						if (diffArr[1] <= 1) {
							txt_expdays.setTextColor(Color.RED);
							txt_expdays.setText(getString(R.string.Expires_in)
									+ " 1 " + getString(R.string.hour));
						}
					}
					// Target format for the row's date label; clspatient.date is parsed with the
					// same yyyyMMdd'T'HHmmss pattern as expDate.
					final SimpleDateFormat sdfTarget = new SimpleDateFormat(
							"dd.MM.yyyy HH:mm");
					String dateStr = sdfTarget.format(sdf.parse(clspatient.date));
					txt_date.setText(dateStr);
					final int marginRightTopOfItem = (int) (getResources()
							.getDimension(R.dimen.margin_right_item) / getResources()
							.getDisplayMetrics().density);
					LinearLayout lin_main_files = (LinearLayout) viewRow
							.findViewById(R.id.lin_main_files);
					LinearLayout lin_main_row = (LinearLayout) viewRow
							.findViewById(R.id.lin_main_row);
					LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) lin_main_row
							.getLayoutParams();
					lin_main_row.setLayoutParams(params1);
					// The row is added before its grid is filled, so its index in lin_list equals
					// i, the value stored in its tags.
					lin_list.addView(viewRow);
					if (clspatient.listThumb != null
							&& clspatient.listThumb.size() > 0) {
						// First grid line; after every four items a new line is appended to
						// lin_main_files.
						LinearLayout lin_hscroll_file = new LinearLayout(this);
						LinearLayout.LayoutParams linParams_file = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.MATCH_PARENT);
						lin_hscroll_file.setLayoutParams(linParams_file);
						lin_hscroll_file.setBackgroundColor(Color.WHITE);
						lin_main_files.addView(lin_hscroll_file);
						for (int j = 0; j < clspatient.listThumb.size(); j++) {
							ClassThumb clsthumb = clspatient.listThumb.get(j);
							SimpleDateFormat sdfS = new SimpleDateFormat(
									"yyyyMMdd'T'HHmmss");
							SimpleDateFormat sdfT = new SimpleDateFormat(
									"dd-MM-yyyy");
							// Parses each file's date; a malformed date throws here and ends the
							// whole bind through the outer catch.
							sdfT.parse(sdfT.format(sdfS.parse(clsthumb.date)));

							// start a new row after every 4 items
							if (lin_hscroll_file.getChildCount() == 4) {
								lin_hscroll_file = new LinearLayout(this);
								LinearLayout.LayoutParams linParams_file1 = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.MATCH_PARENT);
								lin_hscroll_file
										.setLayoutParams(linParams_file1);
								lin_hscroll_file.setBackgroundColor(Color.WHITE);
								lin_main_files.addView(lin_hscroll_file);
							}
							LayoutInflater inflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							View viewGridItem = inflater1.inflate(
									R.layout.list_grid_item, null);
							LinearLayout lin_main_grid_item = (LinearLayout) viewGridItem
									.findViewById(R.id.lin_main_grid_item);
							LinearLayout lin_mark = (LinearLayout) viewGridItem
									.findViewById(R.id.lin_mark);
							ImageView img_grid = (ImageView) viewGridItem
									.findViewById(R.id.img_grid);
							ImageView img_mark = (ImageView) viewGridItem
									.findViewById(R.id.img_mark);
							ProgressBar progressbar = (ProgressBar) viewGridItem
									.findViewById(R.id.progressbar);
							ImageView img_play = (ImageView) viewGridItem
									.findViewById(R.id.img_play);
							ImageView img_cross = (ImageView) viewGridItem
									.findViewById(R.id.img_cross);
							LinearLayout lin_audio = (LinearLayout) viewGridItem
									.findViewById(R.id.lin_audio);

							lin_mark.setTag(clspatient.pId);

							// This Integer file-id tag lets onActivityResult, setProgressbars and
							// setUploadedFileLayout find the item with findViewWithTag. Tags match
							// by equals, so it never matches the row's String study_case tag.
							viewGridItem.setTag(Integer.valueOf(clsthumb.id));

							// Audio shows a placeholder instead of an image, video loads its
							// thumb_path with a play icon, and images load the media file itself
							// under the annotation rules.
							if (clsthumb.media_type == Constants.MEDIA_AUDIO) {
								lin_audio.setVisibility(View.VISIBLE);
								img_grid.setVisibility(View.INVISIBLE);
							} else if (clsthumb.media_type == Constants.MEDIA_VIDEO) {
								img_play.setVisibility(View.VISIBLE);
								display(img_grid, clsthumb.thumb_path,
										progressbar);
							} else {
								try {
									// On tablets the cross stays visible in both forced cases;
									// only its icon and the mark's enabled state change.
									img_cross.setVisibility(View.VISIBLE);
									// 1 for yes and 0 for no
									if (clspatient.force_annotatio_text == 1) {
										if (clsthumb.media_note != null
												&& clsthumb.media_note.length() > 0) {
											if (!isTab) {
												img_cross
														.setVisibility(View.INVISIBLE); // hide cross
											}
											lin_mark.setEnabled(true);
										} else {
											if (!isTab) {
												img_cross
														.setVisibility(View.VISIBLE);
											}
											img_cross
													.setImageResource(R.drawable.icon_annotation_no);
											lin_mark.setEnabled(false);
										}
									} else { // annotation is optional
										img_cross.setVisibility(View.INVISIBLE); // hide cross
										lin_mark.setEnabled(true);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								display(img_grid, clsthumb.media_path,
										progressbar);
							}
							// With is_upload 1 and isUploaded 1 the mark is green and locked; with
							// is_upload 1 alone it is a normal mark that can still be toggled;
							// anything else starts unmarked.
							if (clsthumb.is_upload == 1
									&& clsthumb.isUploaded == 1) {
								img_mark.setVisibility(View.VISIBLE);
								img_mark.setImageResource(R.drawable.icon_mark_green);
								lin_mark.setBackground(getResources()
										.getDrawable(R.drawable.logintxtbg_green));
								lin_mark.setEnabled(false);
							} else if (clsthumb.is_upload == 1
									&& clsthumb.isUploaded == 0) {
								img_mark.setVisibility(View.VISIBLE);
								img_mark.setImageResource(R.drawable.icon_mark);
								lin_mark.setEnabled(true);
							} else {
								img_mark.setVisibility(View.INVISIBLE);
							}
							// Format row||is_upload||mediaId||tId, split on || by the lin_mark
							// click handler.
							img_mark.setTag((i) + "||" + clsthumb.is_upload
									+ "||" + clsthumb.id + "||" + clspatient.tId);
							// File snapshot passed to the annotation screen through img_grid's
							// tag; setUploadedFileLayout later rewrites its is_uploaded value.
							JSONObject jObj = new JSONObject();
							try {
								jObj.put("username", clspatient.pFName
										+ " " + clspatient.pLName);
								jObj.put("id", clsthumb.id);
								jObj.put("media_path", clsthumb.media_path);
								jObj.put("thumb_path", clsthumb.thumb_path);
								jObj.put("date_media", clsthumb.date);
								jObj.put("media_type", clsthumb.media_type);
								jObj.put("is_uploading",
										clsthumb.isUploading);
								jObj.put("is_uploaded", clsthumb.isUploaded);
								jObj.put("annotaion_to", clsthumb.annotation_to);
								jObj.put("media_note", clsthumb.media_note);
								jObj.put("send_to_pacs",
										clsthumb.send_to_pacs);
								jObj.put("department", clsthumb.department);
								jObj.put("force_annotatio_text",
										clspatient.force_annotatio_text);
								Log.v("click", "value " + jObj.toString());
							} catch (Exception e) {
								e.printStackTrace();
							}
							img_grid.setTag(jObj.toString());
							final LinearLayout.LayoutParams paramsItem = (LinearLayout.LayoutParams) lin_main_grid_item
									.getLayoutParams();
							final int blankSpaceSum = (int) (getResources()
									.getDimension(R.dimen.blank_space_sum) / getResources()
									.getDisplayMetrics().density);
							// Same quarter-width formula as the image post-processor, so the
							// scaled bitmap matches its cell.
							paramsItem.width = (wh[0] - blankSpaceSum) / 4;
							paramsItem.rightMargin = marginRightTopOfItem;
							viewGridItem.setLayoutParams(paramsItem);
							lin_hscroll_file.addView(viewGridItem);
						}
					} else {
						txt_no_file.setVisibility(View.VISIBLE);
					}
					// String study_case tag, used by setUploadedFileLayout to find this row and
					// its share link.
					viewRow.setTag(clspatient.study_case_uid);
				}
				setUploadButton();
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Loads a local file into img through the shared loader, and a spinner replaces the image
	 * while it loads. On failure the spinner is hidden but the image stays GONE, so the cell is
	 * left empty.
	 */
	public void display(ImageView img, String url, final ProgressBar progressbar) {
		Uri picUri = Uri.fromFile(new File(url));
		imageLoader.displayImage(picUri.toString(), img, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
						if (imageUri != null && imageUri.length() > 0) {
							progressbar.setVisibility(View.VISIBLE);
							img.setVisibility(View.GONE);
						} else {
							progressbar.setVisibility(View.GONE);
						}
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (imageUri != null && imageUri.length() > 0) {
							progressbar.setVisibility(View.GONE);
							img.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
						progressbar.setVisibility(View.GONE);
					}

				});
	}

	/**
	 * Enables btn_upload when at least one visible mark sits on an enabled lin_mark in a row that
	 * has files, and disables it otherwise. The break leaves only the innermost loop, so scanning
	 * goes on, but once the result is true it stays true.
	 */
	public void setUploadButton() {
		boolean enabled = false;
		for (int i = 0; i < lin_list.getChildCount(); i++) {
			View viewRow = lin_list.getChildAt(i);
			LinearLayout lin_horizontal_main = (LinearLayout) viewRow
					.findViewById(R.id.lin_main_files);
			TextView txt_no_file = (TextView) viewRow
					.findViewById(R.id.txt_no_file);
			if (txt_no_file.getVisibility() == View.INVISIBLE
					|| txt_no_file.getVisibility() == View.GONE) {
				// Starts at child 1 of lin_main_files, the same index the marking handlers use.
				for (int j = 1; j < lin_horizontal_main.getChildCount(); j++) {
					LinearLayout linearLayout = (LinearLayout) lin_horizontal_main
							.getChildAt(j);
					for (int k = 0; k < linearLayout.getChildCount(); k++) {
						View viewH = linearLayout.getChildAt(k);
						ImageView img_mark = (ImageView) viewH
								.findViewById(R.id.img_mark);
						LinearLayout lin_mark = (LinearLayout) viewH
								.findViewById(R.id.lin_mark);
						if (img_mark.getVisibility() == View.VISIBLE
								&& lin_mark.isEnabled()) {
							enabled = true;
							break;
						}
					}
				}
			}
		}
		if (enabled) {
			Util.setEnabled(btn_upload);
		} else {
			Util.setShareDisable(btn_upload);
		}
	}

	/**
	 * Shows the SMS share dialog through cm. With a contact, its phone digits fill the number
	 * field. The send button is enabled only while the field has text, and the contact icon opens
	 * ContactActivity, whose result reopens this dialog through onActivityResult.
	 */
	public void showShareAlert(final ClassPatient clsPatient,
			final ClassContact clsContact) {
		cm.hide();
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(
					R.layout.alert_share_dialog_layout, null);
			final EditText edt_mobile = (EditText) view
					.findViewById(R.id.edt_mobile);
			final Button btn_cancel = (Button) view
					.findViewById(R.id.btn_cancel);
			final Button btn_send = (Button) view.findViewById(R.id.btn_send);
			ImageView img_contact = (ImageView) 
					view.findViewById(R.id.img_contact);
			if (clsPatient != null && clsContact != null) {
				// For example, (12) 345-67 becomes 1234567.
				String phone = clsContact.phone.replaceAll("[^0-9]", ""); // remove all non-digit characters
				edt_mobile.setText(phone);
			} else {
				edt_mobile.setText("");
			}
			String str = edt_mobile.getText().toString();
			if (str.length() > 0) {
				Util.setEnabled(btn_send);
			} else {
				Util.setDisable(btn_send);
			}
			btn_cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cm.hide();
				}
			});
			btn_send.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					cm.hide();
					try {
						if (edt_mobile.getText().toString().length() > 0) {
							JSONObject jObjSetting = PrefUtil
									.getGetSettingDetail(commonPref);
							String message = jObjSetting.getString("ShareURL")
									+ clsPatient.study_case_uid;
							// On phones a send is refused while isSendingMessage is set, until a
							// broadcast from the previous message clears it. Tablets always send
							// here, because their receivers never clear the flag.
							if (!isSendingMessage) {
								isSendingMessage = true;
								sendSMS(edt_mobile.getText().toString(),
										message);
							} else if (isTab) {
								sendSMS(edt_mobile.getText().toString(),
										message);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			img_contact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					util.ButtonClickEffect(v);
					Intent intentContact = new Intent(
							ThumbnailsScreenActivity.this,
							ContactActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("patient", clsPatient);
					intentContact.putExtras(bundle);
					checkTimeOut = false;
					startActivityForResult(intentContact, REQ_CODE_CONTACT);
				}
			});
			edt_mobile.setImeActionLabel(getString(R.string.send),
					EditorInfo.IME_ACTION_DONE);
			// The keyboard's Send action sends directly, without the isSendingMessage check and
			// without closing the dialog.
			edt_mobile
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean handled = false;
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								try {
									JSONObject jObjSetting = PrefUtil
											.getGetSettingDetail(commonPref);
									String message = jObjSetting
											.getString("ShareURL")
											+ clsPatient.study_case_uid;
									sendSMS(edt_mobile.getText().toString(),
											message);
								} catch (Exception e) {
									e.printStackTrace();
								}
								handled = true;
							}
							return handled;
						}
					});
			edt_mobile.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String str = edt_mobile.getText().toString();
					if (str.length() > 0) {
						Util.setEnabled(btn_send);
					} else {
						Util.setDisable(btn_send);
					}
				}
			});
			if (view != null)
				cm.showAlert(view, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one text with sent and delivered PendingIntents. Each call registers a new receiver
	 * for each broadcast, and each receiver unregisters itself on the first broadcast it gets.
	 */
	private void sendSMS(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		if (!isTab) {
			sms = SmsManager.getDefault();
			// On phones the manager is fetched, and the split parts and the counters are reset
			// before each send.
			parts = sms.divideMessage(message);
			mMessageSentTotalParts = parts.size();
			mMessageSentParts = 0;
		}

		// Both PendingIntents use request code 0 but different actions, so each broadcast reaches
		// only its own receiver.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), 0);

		// ---when the SMS has been sent---
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				unregisterReceiver(this);
				if (!isTab)
					isSendingMessage = false;
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(),
							getString(R.string.sms_sent), Toast.LENGTH_SHORT)
							.show();
					// A confirmed send logs the message text to the audit API over HTTPS, and the
					// reply comes back to setBackApiResponse under AUDITLOG_URL_ID.
					auditMsg = message;
					callAuditLogAPI(message, HTTPS); // Sending call log to api
														// audit log
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					Toast.makeText(getBaseContext(),
							getString(R.string.sms_gen_failure),
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					Toast.makeText(getBaseContext(),
							getString(R.string.sms_radio_off),
							Toast.LENGTH_SHORT).show();
					break;
				case SmsManager.RESULT_ERROR_NULL_PDU:
					Toast.makeText(getBaseContext(),
							getString(R.string.sms_pdu), Toast.LENGTH_SHORT)
							.show();
					break;
				case SmsManager.RESULT_ERROR_NO_SERVICE:
					Toast.makeText(getBaseContext(),
							getString(R.string.sms_noservice),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(SENT));

		// ---when the SMS has been delivered---
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context arg0, Intent arg1) {
				unregisterReceiver(this);
				if (!isTab)
					isSendingMessage = false;
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					Toast.makeText(getBaseContext(),
							getString(R.string.sms_delivered),
							Toast.LENGTH_SHORT).show();
					break;
				case Activity.RESULT_CANCELED:
					Toast.makeText(getBaseContext(),
							getString(R.string.sms_not_delivered),
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}, new IntentFilter(DELIVERED));

		// Tablets fetch the manager here, so sms is set on both paths before sendTextMessage.
		if (isTab) {
			sms = SmsManager.getDefault();
		}
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
		if (!isTab)
			Toast.makeText(getBaseContext(), getString(R.string.sms_sending),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts one form field named json that holds the user, util.getLocalIpAddress(),
	 * util.getUUID() and the message. URLType is also written to the shared
	 * MyApplication.URL_TYPE. HTTPS uses AUDITLOG_URL as it is; any other type uses the
	 * util.getURLWithHttp form.
	 */
	public void callAuditLogAPI(String message, int URLType) {
		try {
			MyApplication.URL_TYPE = URLType;
			JSONObject jObj = PrefUtil.getLoginDetail(commonPref);
			JSONObject jObjParams = new JSONObject();
			jObjParams.put("user", jObj.getString("user"));
			jObjParams.put("hostip", util.getLocalIpAddress());
			jObjParams.put("hostapp", util.getUUID());
			jObjParams.put("message", message);
			List<NameValuePair> objvaluepair = new ArrayList<NameValuePair>();
			objvaluepair.add(new BasicNameValuePair("json", jObjParams
					.toString()));
			HttpHelper httpHelper = new HttpHelper(
					ThumbnailsScreenActivity.this, "Loading..", objvaluepair,
					Constants.AUDITLOG_URL_ID, false);
			if (URLType == HTTPS) {
				httpHelper.execute("POSTPAIR", Constants.AUDITLOG_URL);
			} else {
				httpHelper.execute("POSTPAIR",
						util.getURLWithHttp(Constants.AUDITLOG_URL));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Method for file uploading. */
	public void uploadFiles() {
		// Takes files from dbHelper.getFilesForUpload, passing the last started media id and 3,
		// and starts one UploadFileMultipart per file on the thread pool so they run in parallel.
		// Each file is first flagged is_uploading in tbl_media_detail and then recorded in
		// MyApplication.LIST_ASYNC, which setProgressbars reads.
		globalfunction objglb = new globalfunction(ThumbnailsScreenActivity.this);
		boolean isOnline = true;
		// Connectivity is checked only for one configured server name; for any other SERVER_NAME,
		// isOnline stays true and uploads start without a check.
		if (Constants.SERVER_NAME.equals("vendor-server.example"))
			isOnline = objglb.isOnline();
		if (isOnline) {
			try {
				JSONArray jArrayFiles = dbHelper.getFilesForUpload(
						MyApplication.LAST_MEDIA_ID, 3);
				if (jArrayFiles != null && jArrayFiles.length() > 0) {
					// The button is disabled as soon as there is something to upload;
					// setProgressbars then disables each started item's mark.
					Util.setShareDisable(btn_upload);
					JSONObject jObjLoginDetail = PrefUtil.getLoginDetail(commonPref);
					JSONObject jObjLoc = PrefUtil.getCurrentLocation(
							commonPref);
					JSONObject jObjSetting = PrefUtil.getGetSettingDetail(
							commonPref);
					String uploadURL = jObjSetting.getString("UploadPOSTURL");
					// An empty UploadPOSTURL shows an alert and starts nothing, and the button
					// stays disabled.
					if (uploadURL != null && uploadURL.length() > 0) {
						for (int i = 0; i < jArrayFiles.length(); i++) {
							JSONObject jObjFiles = jArrayFiles.getJSONObject(i);
							// Location is the stored loclat and loclng joined as lat,lng, for
							// example 10.5,20.25.
							String latLng = jObjLoc.getString("loclat") + ","
									+ jObjLoc.getString("loclng");
							File fileToUpload = new File(
									jObjFiles.getString("media_path"));
							int mediaType = jObjFiles.getInt("media_type");
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair(
									"PatientID", jObjFiles.getString("p_id")));
							nameValuePairs.add(new BasicNameValuePair(
									"PatientFirstName", jObjFiles
											.getString("p_fname")));
							nameValuePairs.add(new BasicNameValuePair(
									"PatientLastName", jObjFiles
											.getString("p_lname")));
							nameValuePairs
									.add(new BasicNameValuePair("department",
											jObjFiles.getString("department")));
							nameValuePairs.add(new BasicNameValuePair(
									"StudyCase", jObjFiles
											.getString("study_case_uid")));
							nameValuePairs.add(new BasicNameValuePair(
									"StationIdentifier", util.getDeviceInfo()));
							nameValuePairs.add(new BasicNameValuePair(
									"UserName", jObjLoginDetail
											.getString("user")));
							nameValuePairs.add(new BasicNameValuePair(
									"DeviceUDID", util.getUUID()));
							nameValuePairs.add(new BasicNameValuePair(
									"Orientation", "portrait"));
							nameValuePairs.add(new BasicNameValuePair(
									"TimeTaken", jObjFiles
											.getString("date_media")));
							nameValuePairs.add(new BasicNameValuePair(
									"AnnotationText", jObjFiles
											.getString("media_note")));
							nameValuePairs.add(new BasicNameValuePair(
									"SendToPACS", jObjFiles
											.getString("send_to_pacs")));
							nameValuePairs.add(new BasicNameValuePair(
									"GEOLatLong", latLng));
							nameValuePairs.add(new BasicNameValuePair(
									"fileToUpload", fileToUpload.getName()));
							nameValuePairs.add(new BasicNameValuePair(
									"fileLength", (fileToUpload.length() + "")));
							nameValuePairs.add(new BasicNameValuePair(
									"StripHeader", "true"));
							nameValuePairs.add(new BasicNameValuePair(
									"AnnotationTo", jObjFiles
											.getString("annotaion_to")));
							// The content type follows the media type; any other type sends no
							// contentType field.
							switch (mediaType) {
							case Constants.MEDIA_AUDIO:
								nameValuePairs.add(new BasicNameValuePair(
										"contentType", "audio/mpeg"));
								break;
							case Constants.MEDIA_VIDEO:
								nameValuePairs.add(new BasicNameValuePair(
										"contentType", "video/mp4"));
								break;
							case Constants.MEDIA_IMAGE:
								nameValuePairs.add(new BasicNameValuePair(
										"contentType", "image/jpg"));
								break;
							}

							String mediaId = jObjFiles.getString("id");
							String sCase = jObjFiles.getString("study_case_uid");
							ContentValues values = new ContentValues();
							values.put("is_uploading", 1);
							dbHelper.updateRecord(values,
									"tbl_media_detail", "id", mediaId);
							UploadFileMultipart file = new UploadFileMultipart(
									ThumbnailsScreenActivity.this, nameValuePairs,
									mediaId, sCase, null);
							file.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, uploadURL,
									fileToUpload.getAbsolutePath());
							// LAST_MEDIA_ID moves to each started file's id and is passed to the
							// next getFilesForUpload call.
							MyApplication.LAST_MEDIA_ID = jObjFiles.getInt("id");
							ClassAsync clsAsync = new ClassAsync();
							clsAsync.mediaId = mediaId;
							clsAsync.asyncTask = file;
							MyApplication.LIST_ASYNC.add(clsAsync);
						}
					} else {
						cm.showAlert(getResources().getString(
								R.string.upload_url_not_found));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			if (!isTab) {
				cm.showAlert(getResources().getString(
						R.string.internet_not_available));
			}
		}
	}

	/**
	 * Points every running upload in MyApplication.LIST_ASYNC at this activity instance and its
	 * item's pb_upload, restores the saved progress and disables the item's image and mark clicks.
	 * The tasks are kept in MyApplication, so this runs again on each resume to reach the current
	 * views. A task whose item is not in lin_list throws inside the try, which skips the remaining
	 * entries.
	 */
	public void setProgressbars() {
		try {
			if (MyApplication.LIST_ASYNC != null
					&& MyApplication.LIST_ASYNC.size() > 0) {
				if (lin_list != null) {
					for (int i = 0; i < MyApplication.LIST_ASYNC.size(); i++) {
						ClassAsync clsAsync = MyApplication.LIST_ASYNC
								.get(i);
						// mediaId is parsed to an Integer because grid items carry Integer tags;
						// the String form would match nothing.
						View view = lin_list.findViewWithTag(Integer
								.parseInt(clsAsync.mediaId));
						RelativeLayout rel_img = (RelativeLayout) view
								.findViewById(R.id.rel_img);
						LinearLayout lin_mark = (LinearLayout) view
								.findViewById(R.id.lin_mark);
						ProgressBar pb_upload = (ProgressBar) view
								.findViewById(R.id.pb_upload);
						pb_upload.setVisibility(View.VISIBLE);
						clsAsync.asyncTask.setThumbnailActivity(this);
						clsAsync.asyncTask.setProgressbar(pb_upload);
						pb_upload.setProgress(clsAsync.progress);
						rel_img.setEnabled(false);
						lin_mark.setEnabled(false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks a finished file's item green, found by its Integer media id, hides its progress bar
	 * and re-enables its image tap. It also shows and enables the share link of the row tagged
	 * with studyCase. lin_mark stays disabled, as setProgressbars left it, and is_uploaded in
	 * img_grid's JSON tag becomes 1 so the annotation screen sees the new state.
	 */
	public void setUploadedFileLayout(String mediaId, String studyCase) {
		try {
			View view = lin_list.findViewWithTag(Integer.parseInt(mediaId));
			View view2 = lin_list.findViewWithTag(studyCase);
			RelativeLayout rel_img = (RelativeLayout) view
					.findViewById(R.id.rel_img);
			LinearLayout lin_mark = (LinearLayout) view
					.findViewById(R.id.lin_mark);
			ImageView img_mark = (ImageView) view.findViewById(R.id.img_mark);
			ImageView img_grid = (ImageView) view.findViewById(R.id.img_grid);
			ProgressBar pb_upload = (ProgressBar) view
					.findViewById(R.id.pb_upload);
			txt_share = (TextView) view2.findViewById(R.id.txt_share);
			txt_share.setVisibility(View.VISIBLE);
			Util.setEnabled(txt_share);
			img_mark.setImageResource(R.drawable.icon_mark_green);
			lin_mark.setBackground(getResources().getDrawable(
					R.drawable.logintxtbg_green));
			pb_upload.setVisibility(View.GONE);
			rel_img.setEnabled(true);
			if (img_grid.getTag() != null) {
				JSONObject jObj = new JSONObject(img_grid.getTag().toString());
				jObj.put("is_uploaded", 1);
				img_grid.setTag(jObj.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies ShareURL plus the study case uid. Versions before Honeycomb use the older text
	 * clipboard, because ClipData is not available there.
	 */
	public void copyToClipBoard(ClassPatient clsPatient) {
		JSONObject jObjSetting = PrefUtil
				.getGetSettingDetail(commonPref);
		try {
			String content = jObjSetting.getString("ShareURL")
					+ clsPatient.study_case_uid;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(content);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				android.content.ClipData clip = android.content.ClipData
						.newPlainText("text label", content);
				clipboard.setPrimaryClip(clip);
			}
			Toast.makeText(this, getString(R.string.linkCopied),
					Toast.LENGTH_SHORT).show();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the web activity with a URL built from the base constant chosen by the stored URLType
	 * (HTTPS by default), the study case, the user name and the value from encryptPassword. When
	 * offline, an alert is shown instead.
	 */
	public void viewInMediserch(ClassPatient clsPatient) {
		JSONObject jObj = PrefUtil.getLoginDetail(commonPref);
		globalfunction objglb = new globalfunction(ThumbnailsScreenActivity.this);
		final int URLType = commonPref.getInt("URLType", HTTPS);
		if (objglb.isOnline()) {
			try {
				String content = "";
				if (URLType == HTTPS) {
					content = Constants.MEDISEARCH_URL + "studycase="
							+ clsPatient.study_case_uid + "&username="
							+ jObj.getString("user") + "&profile="
							+ encryptPassword();
				} else {
					content = Constants.MEDISEARCH_URL_EXEPTION + "studycase="
							+ clsPatient.study_case_uid + "&username="
							+ jObj.getString("user") + "&profile="
							+ encryptPassword();
				}
				Intent intent = new Intent(getApplicationContext(),
						MediSearchWebActivity.class);
				intent.putExtra("mediserch_path", content);
				startActivity(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			cm.showAlert(getResources().getString(
					R.string.internet_not_available));
		}
	}

	/**
	 * XORs each character of the stored password with k and appends the result in hex without
	 * padding. For example, 'a' (0x61) XOR 0x94 is 0xF5, written f5; a result below 0x10 gives a
	 * single digit, so the output length can vary. A missing password gives an empty string.
	 */
	private String encryptPassword() {
		JSONObject jObj = PrefUtil.getLoginDetail(commonPref);
		String encryptedPassword = "";
		try {
			int k = 0x94;
			String password = jObj.getString("password");
			for (int i = 0; i < password.length(); i++) {
				int t = password.charAt(i) ^ k;
				encryptedPassword += Integer.toString(t, 0x10);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return encryptedPassword;
	}

	/**
	 * Opens an email chooser with an empty recipient, a fixed subject and ShareURL plus the study
	 * case as the body. checkTimeOut is set to false because the chooser leaves this screen.
	 */
	public void sendMail(ClassPatient clsPatient) {
		try {
			String to = "";
			String subject = "DorriDor Study Case URL";
			JSONObject jObjSetting = PrefUtil
					.getGetSettingDetail(commonPref);
			String content = jObjSetting.getString("ShareURL")
					+ clsPatient.study_case_uid;
			final Intent email = new Intent(android.content.Intent.ACTION_SENDTO);
			email.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
			email.putExtra(Intent.EXTRA_TEXT, content);
			email.setType("message/rfc822");
			email.setData(Uri.parse("mailto:" + to));
			checkTimeOut = false;
			startActivity(Intent.createChooser(email,
					getString(R.string.emailClient) + " :"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the current time in milliseconds with the stored sessionTimeOut. A missing value
	 * reads as 0 and so counts as expired, and this method only ever sets the flag to true.
	 */
	public void checkTimeOut() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		long session = commonPref.getLong("sessionTimeOut", 0);
		if (now > session) {
			checkTimeOut = true;
		}
	}

	/**
	 * Starts login as a new task, using CLEAR_TOP before Honeycomb, and finishes this screen.
	 */
	public void timeOutLogin() {
		Intent intent = new Intent(ThumbnailsScreenActivity.this,
				LoginActivity.class);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		else
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Passes the SessionExpieredSeconds setting to PrefUtil.setSessionTimeOut. If the setting is
	 * missing, the exception is caught and the stored value is left unchanged.
	 */
	public void setIdleTimer() {
		JSONObject getSettingDetail = PrefUtil
				.getGetSettingDetail(commonPref);
		try {
			PrefUtil.setSessionTimeOut(getSettingDetail
					.getString("SessionExpieredSeconds").toString(),
					commonPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
