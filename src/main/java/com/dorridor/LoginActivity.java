/*
 * Collects server, user name, password and optional access code, then runs three HTTP requests
 * through HttpHelper in a fixed order: login, then settings, then departments. Each request
 * carries a Constants id, and its reply returns to setBackApiResponse, which branches on that id
 * and sends the next request only after the previous reply parses without error. Successful
 * replies are stored in the common_pref preferences for later screens, and the last step opens
 * BarcodeActivity. loginAPI sets uname, password and server, and the login reply handler reads
 * them again, so loginAPI must have run before that reply arrives.
 */
package com.dorridor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.Constants;
import com.dorridor.utils.HttpHelper;
import com.dorridor.utils.PrefUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the login Activity class where the login,password,access and server
 * textfields are available.
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class LoginActivity extends GlobalActivtiy implements ClickEvent {

	WebView webview;
	SharedPreferences commonPref;
	SharedPreferences savedInfo;
	LinearLayout loginAnim;
	private Animation fadeOutAnimation;
	private Animation fadeInAnimation;
	private SoundPool soundPool;
	private int heartBeatSound;
	String serverName;
	/**
	 * Holds the field that last failed the empty check in loginAPI, so MessageBoxClick can put the
	 * keyboard back on it once the alert is dismissed.
	 */
	EditText selItem;

	EditText edtServer, edtUname, edtPassword, edtAccesscode;
	/**
	 * Read in init from the default preferences; when false, the raw settings reply is written to
	 * the log.
	 */
	boolean isTab = false;
	/**
	 * Defaults to true when the protection preference was never written, so screen capture is
	 * blocked unless it is explicitly turned off.
	 */
	boolean isProtected = true;
	/**
	 * loginAPI fills these with trimmed copies of the inputs; the login reply handler saves uname,
	 * password and server from them, so they must still match the request that produced the reply.
	 */
	String server = "", uname = "", password = "", accessCode = "";
	ProgressBar progress;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1);// Window Animation
		setContentView(R.layout.activity_login);// Activity Layout
		setVolumeControlStream(AudioManager.STREAM_MUSIC);// This is the control
															// of music based
															// on sound.
		/******** Sound Effect ********/
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);// Settings of
																	// soundpool
		heartBeatSound = soundPool.load(this, R.raw.heart, 1);// Loading
																// heartBeatSound
																// File from Raw
		/******** End Sound Effect ********/
		init();// Initialization
		util.setupOutSideTouchHideKeyboard(findViewById(R.id.parent));
		// Prefills server, user and access code from the saved login detail, but never the
		// password. getString throws on a missing key, which the catch absorbs, so any fields
		// after the missing key stay empty.
		try {
			JSONObject jsonLogin = PrefUtil.getLoginDetail(commonPref);
			if (jsonLogin != null) {
				edtServer.setText(jsonLogin.getString("server"));
				edtUname.setText(jsonLogin.getString("user"));
				edtAccesscode.setText(jsonLogin.getString("accesscode"));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the pool created in onCreate; the heart sound loaded there is played once from
		// init.
		soundPool.release();
	}

	/**
	 * This Initialization method is for initialization all the objects.
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		// init must run after setContentView, because it looks up views, and after soundPool is
		// created, because it plays the loaded sound.
		commonPref = getSharedPreferences("common_pref",
				Context.MODE_PRIVATE);// Shared PRef of all Common Activities
		// Clears the login flag on every start of this screen; it is set back to true only when a
		// login reply reports success.
		savedInfo = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());// Default
																		// shared
																		// pref
		PrefUtil.setIsLogin(commonPref, false);// When starting the app, Login
												// Status set to false
		isTab = savedInfo.getBoolean("isTab", false); // Check app is running on
														// the tablet
		isProtected = commonPref.getBoolean("protection", true);// Screen
																// Capturing
																// attribute
																// needed
																// to
																// set
																// true
																// for
																// protection
		if (isProtected) {
			// FLAG_SECURE blocks screenshots and hides the window content in the recent-apps
			// preview.
			getWindow().setFlags(LayoutParams.FLAG_SECURE,
					LayoutParams.FLAG_SECURE);
		}

		/************** imgae anime **********************************/
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_long);
		// Both fades repeat 600 more times after their first run, but only the fade-in is started
		// here, on loginAnim.
		fadeInAnimation.setRepeatCount(600);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeOutAnimation.setRepeatCount(600);
		/************** end imgae anime ***********************************/

		/*************** Heart beat anime sound *****************************/
		soundPool.play(heartBeatSound, 1.0f, 1.0f, 1, 0, 1.0f);
		/*************** End Heart beat anime sound *****************************/

		loginAnim = (LinearLayout) findViewById(R.id.lin_login_anim);// Setting
																		// loginAnim
																		// LinearLayout
																		// attribute
																		// from
																		// Login
																		// XML
																		// file
		loginAnim.startAnimation(fadeInAnimation);// Starting loginAnim

		edtServer = (EditText) findViewById(R.id.edtServer);
		edtUname = (EditText) findViewById(R.id.edtUname);
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtAccesscode = (EditText) findViewById(R.id.edtAccesscode);
		// The hint marks the access code as optional, and loginAPI sends it without checking it.
		edtAccesscode.setHint(getString(R.string.access) + "("
				+ getString(R.string.optional) + ")");// putting hint text in
														// EdtAccessCode

	}

	/**
	 * This method is responsible to call method when clicking done button in
	 * Softkeymbord.
	 **/
	public void setSoftKeyboardClick() {

		// The DONE action on the access code field, the last input, submits the login the same way
		// as the Next button.
		edtAccesscode.setImeActionLabel("DONE", EditorInfo.IME_ACTION_DONE);
		edtAccesscode
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {

							loginAPI(HTTPS);

							handled = true;
						}
						return handled;
					}
				});

	}

	/******************* Message box click **********************/
	public void MessageBoxClick(View v) {
		// btn_yes comes from the exit confirmation built in showExitAlert and closes the screen.
		// btnOkPopup follows a validation alert and, after a 200 ms delay, shows the keyboard on
		// the field stored in selItem.
		cm.hide();
		switch (v.getId()) {
		case R.id.btn_yes:

			finish();

			break;
		case R.id.btnOkPopup:
			if (selItem != null) {
				selItem.postDelayed(new Runnable() {

					@Override
					public void run() {
						util.showKeyboard(selItem);
					}
				}, 200);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void clickEvent(View v) {

		// Only btn_next triggers an action here, and it always requests the HTTPS form of the
		// login URL.
		util.ButtonClickEffect(v);

		switch (v.getId()) {
		case R.id.btn_next:

			loginAPI(HTTPS);
			break;

		default:
			break;
		}

	}

	/**
	 * Checks the user name and then the password, so only the first empty one is reported and
	 * focused. It stores the server and URL type, wraps the JSON body in a single form field named
	 * json, and sends it on the thread-pool executor.
	 */
	private void loginAPI(int URLType) {

		server = edtServer.getText().toString().trim();
		uname = edtUname.getText().toString().trim();
		password = edtPassword.getText().toString().trim();
		accessCode = edtAccesscode.getText().toString().trim();

		util.hideKeyboard(edtPassword);

		// Inputs are trimmed first, so a value of only spaces, such as "   ", has length 0 and
		// triggers this alert.
		if (uname.length() == 0) {
			cm.showAlert(getString(R.string.enter_username));
			edtUname.requestFocus();
			selItem = edtUname;
		} else if (password.length() == 0) {
			cm.showAlert(getString(R.string.enter_pass));
			edtPassword.requestFocus();
			selItem = edtPassword;
		} else {
			try {

				// Server and URL type are stored before the request is built, so they are saved
				// even if the login later fails.
				PrefUtil.setServer(commonPref, server);
				Constants.setServerName(server);
				MyApplication.URL_TYPE = URLType;
				PrefUtil.setURLtype(commonPref, URLType);

				JSONObject jObjParams = new JSONObject();
				jObjParams.put("user", uname);
				jObjParams.put("password", password);
				jObjParams.put("accesscode", accessCode);
				// hostip and hostapp are sent only in this request; the detail saved after a
				// successful login stores them blank.
				jObjParams.put("hostip", util.getLocalIpAddress());
				jObjParams.put("hostapp", util.getUUID());
				jObjParams.put("server", server);

				List<NameValuePair> objvaluepair;
				objvaluepair = new ArrayList<NameValuePair>();
				objvaluepair
						.add(new BasicNameValuePair("json", jObjParams
								.toString()));

				HttpHelper httpHelper = new HttpHelper(this, "Loading..",
						objvaluepair, Constants.LoginListId);

				// HTTPS uses LoginListURL as it is; any other URL type sends it through
				// util.getURLWithHttp.
				if (URLType == HTTPS) {
					httpHelper.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, "POSTPAIR",
							Constants.LoginListURL);
				} else {
					httpHelper.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, "POSTPAIR",
							util.getURLWithHttp(Constants.LoginListURL));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a login request like loginAPI's but with blank access code, host ip and host app, no
	 * server field and no input checks. It runs with execute, which queues on AsyncTask's default
	 * serial executor instead of the thread pool, and always targets LoginListURL.
	 */
	private void callLoginApi() {
		JSONObject objLoginRequest = new JSONObject();

		try {
			objLoginRequest.put("user", uname);
			objLoginRequest.put("password", password);
			objLoginRequest.put("accesscode", "");
			objLoginRequest.put("hostip", "");
			objLoginRequest.put("hostapp", "");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		List<NameValuePair> objvaluepair;
		objvaluepair = new ArrayList<NameValuePair>();
		objvaluepair.add(new BasicNameValuePair("json", objLoginRequest
				.toString()));

		HttpHelper httpHelper = new HttpHelper(this, "Loading..", objvaluepair,
				Constants.LoginListId);
		httpHelper.execute("POSTPAIR", Constants.LoginListURL);

	}

	/* For Validate Ip address from EditText */

	public boolean validate(final String ip) {

		String regEx = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(ip);
		return matcher.matches();

	}

	@Override
	public void setBackApiResponse(String strResult, int APIID) {

		// Two reply texts count as failures before the id is examined: the internet-not-available
		// string and the marker UHE, which shows the server error message.
		if (strResult.equals(getString(R.string.internet_not_available))) {
			cm.showAlert(getString(R.string.internet_not_available));
		} else if (strResult.equals("UHE")) {
			cm.showAlert(getString(R.string.error_msg_server));
		} else {
			switch (APIID) {

			case Constants.LoginListId:

				try {
					JSONObject jsonLogin = new JSONObject(strResult);
					// Status is compared ignoring case, so "True" also passes. A missing Status
					// key makes getString throw, which leads to the server error alert.
					String status = jsonLogin.getString("Status");
					if (status.equalsIgnoreCase("true")) {

						// The saved detail keeps user, password and server but blanks the access
						// code, so on the next start onCreate fills the access code field with an
						// empty value.
						JSONObject jObjParams = new JSONObject();
						jObjParams.put("user", uname);
						jObjParams.put("password", password);
						jObjParams.put("accesscode", "");
						jObjParams.put("hostip", "");
						jObjParams.put("hostapp", "");
						jObjParams.put("server", server);

						PrefUtil.saveLoginDetail(commonPref, jObjParams);
						PrefUtil.setIsLogin(commonPref, true);

						// The settings request always uses HTTPS, whatever URL type the login
						// used, and it overwrites the stored URL type.
						callGetSettingApi(HTTPS);

					} else {
						cm.showAlert(getString(R.string.invalid_username_pass));

					}

				} catch (Exception e) {
					e.printStackTrace();

					cm.showAlert(getString(R.string.error_msg_server));

				}

				break;

			case Constants.GetSettingsId: // For GetSettings API

				try {
					JSONObject jsonGetSetting = new JSONObject(strResult);
					// The Error key must be present, or the catch shows the server error. An empty
					// or whitespace-only value means success, and any other text is shown as it
					// is.
					String error = jsonGetSetting.getString("Error");
					if (error != null && error.trim().length() != 0) {
						cm.showAlert(jsonGetSetting.getString("Error"));
					} else {

						PrefUtil.saveGetSettingDetail(commonPref,
								jsonGetSetting);

						// Stores the session length from this reply through PrefUtil;
						// MediSearchWebActivity.setIdleTimer repeats this step later from the
						// saved settings.
						PrefUtil.setSessionTimeOut(jsonGetSetting.getString(
								"SessionExpieredSeconds").toString(), commonPref);

						callGetDepartmentApi(HTTPS);
					}

				} catch (Exception e) {
					e.printStackTrace();

					cm.showAlert(getString(R.string.error_msg_server));
				}
				// Runs after either branch and after a parse failure, so the raw reply is logged
				// even when it could not be handled.
				if (!isTab) {
					Log.e("getSettings", strResult);
				}

				break;

			case Constants.GetDepartmentsId: // For Department API
				try {
					JSONObject jsonGetDepartment = new JSONObject(strResult);

					String error = jsonGetDepartment.getString("Error");
					if (error != null && error.trim().length() != 0) {

						cm.showAlert(jsonGetDepartment.getString("Error"));
					} else {

						// Departments is read with getString and parsed again as an array. This
						// works whether the reply holds a real array or a string containing one,
						// because org.json returns an array value's text.
						String department = jsonGetDepartment
								.getString("Departments");

						JSONArray jsonArray = new JSONArray(department);
						PrefUtil.saveDepartmentDetail(commonPref, jsonArray);

						// The last step of the chain; finish removes the login screen so Back from
						// BarcodeActivity does not return here.
						Intent intent = new Intent(getApplicationContext(),
								BarcodeActivity.class);
						startActivity(intent);
						finish();

					}
				} catch (Exception e) {
					e.printStackTrace();

					cm.showAlert(getString(R.string.error_msg_server));

				}

				break;

			default:
				break;
			}
		}
	}

	/*
	 * For Call GetSettings API pass username
	 */
	private void callGetSettingApi(int URLType) {
		// The user name is read again from the text field, not from uname, so an edit made after
		// submitting changes what this request sends.
		MyApplication.URL_TYPE = URLType;
		PrefUtil.setURLtype(commonPref, URLType);
		try {
			JSONObject objGetSettingRequest = new JSONObject();
			objGetSettingRequest.put("user", edtUname.getText().toString()
					.trim());

			List<NameValuePair> objvaluepair;
			objvaluepair = new ArrayList<NameValuePair>();
			objvaluepair.add(new BasicNameValuePair("json",
					objGetSettingRequest.toString()));

			HttpHelper httpHelper = new HttpHelper(this, "Loading..",
					objvaluepair, Constants.GetSettingsId);

			if (URLType == HTTPS) {
				httpHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"POSTPAIR", Constants.GetSettingsURL);
			} else {
				httpHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"POSTPAIR",
						util.getURLWithHttp(Constants.GetSettingsURL));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * For Call GetDepartment API pass username and Policy name
	 */
	private void callGetDepartmentApi(int URLType) {
		MyApplication.URL_TYPE = URLType;
		PrefUtil.setURLtype(commonPref, URLType);
		try {
			JSONObject objgetDepartmentRequest = new JSONObject();
			objgetDepartmentRequest.put("user", edtUname.getText().toString()
					.trim());
			// The policy is a fixed name, so department lookups are always made for that one
			// policy.
			objgetDepartmentRequest.put("policy",
					"Capture Images From Online Procedures");

			List<NameValuePair> objvaluepair;
			objvaluepair = new ArrayList<NameValuePair>();
			objvaluepair.add(new BasicNameValuePair("json",
					objgetDepartmentRequest.toString()));

			HttpHelper httpHelper = new HttpHelper(this, "Loading..",
					objvaluepair, Constants.GetDepartmentsId);
			if (URLType == HTTPS) {
				httpHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"POSTPAIR", Constants.GetDepartmentsURL);
			} else {
				httpHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"POSTPAIR",
						util.getURLWithHttp(Constants.GetDepartmentsURL));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Back never closes the screen directly; it opens the exit confirmation, whose btn_yes handler
	 * in MessageBoxClick calls finish.
	 */
	@Override
	public void onBackPressed() {
		// Call showExitAlert() when back is pressed

		showExitAlert();

	}

	/***********************************/
	/**
	 * This function is for showing finish alert
	 */
	public void showExitAlert() {
		// Inflates the confirmation layout, sets the exit text, and passes the whole view to
		// cm.showAlert.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(
				R.layout.alert_confirm_dialog_layout, null);
		TextView txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		txtMessage.setText(getString(R.string.exit));

		if (view != null) {
			cm.showAlert(view, true);

		}
	}

	/******** Check Intranet **********/
	public void checkIntranet() {
		// Runs one GET on a background task and shows the response body, or nothing if it fails,
		// once it finishes.
		AsyncTask<Void, Void, String> myTask = new AsyncTask<Void, Void, String>() {
			String strResult = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				cm.show();

			}

			@Override
			protected String doInBackground(Void... params) {
				try {

					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
								.permitAll().build();
						StrictMode.setThreadPolicy(policy);
					}

					HttpClient client = new DefaultHttpClient();

					client.getParams().setParameter("http.useragent", "android");

					HttpGet request = new HttpGet();
					request.setHeader("Content-Type",
							"text/plain; charset=utf-8");

					HttpParams httpParams = new BasicHttpParams();
					// The 60-second connect and read timeouts are attached to this request's
					// parameters, not to the client's.
					int timeoutConnection = 60 * 1000;
					HttpConnectionParams.setConnectionTimeout(httpParams,
							timeoutConnection);
					int timeoutSocket = 60 * 1000;
					HttpConnectionParams.setSoTimeout(httpParams,
							timeoutSocket);
					request.setParams(httpParams);
					request.setURI(new URI("https://192.168.192.50/sample/index.php"));

					HttpResponse response = client.execute(request);

					BufferedReader in = new BufferedReader(
							new InputStreamReader(response.getEntity()
									.getContent()));

					// Every line read is followed by the platform line separator, so the result
					// ends with a trailing separator.
					StringBuffer sb = new StringBuffer("");
					String line = "";
					String NL = System.getProperty("line.separator");
					while ((line = in.readLine()) != null) {
						sb.append(line + NL);
					}
					in.close();

					strResult = sb.toString();
					Log.v("checkIntranet", "Response: " + strResult);

				} catch (SSLException e) {
					e.printStackTrace();

				} catch (Exception e) {
					e.printStackTrace();
				}
				return strResult;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				cm.hide();

				// Shows the strResult field, which holds the same value that doInBackground
				// returned as result.
				cm.showAlert(strResult);
			}
		};

		myTask.execute();
	}

	/**
	 * Returns the time in milliseconds at which a session of the given
	 * length in seconds, starting now, expires.
	 */
	public long setSessionExpiered(String sessionExpiered) {

		// Converts seconds to an absolute time in milliseconds: "300" with now = t gives t +
		// 300000. The multiplication is done in long, so large second counts don't overflow int.
		// Non-numeric text makes parseInt throw NumberFormatException.
		long sessionMaxSeconds = Integer.parseInt(sessionExpiered.toString());
		Calendar c = Calendar.getInstance();
		long t = c.getTimeInMillis();
		long whenToStopSession = t + (1000 * sessionMaxSeconds);

		return whenToStopSession;

	}

}// End Login Activity Class
