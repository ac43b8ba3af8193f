/*
 * Shows a splash screen with a heartbeat sound and a fade animation, finds the device location,
 * stores it as JSON in the "common_pref" preferences, and then opens either the barcode screen or
 * the login screen. onCreate decides phone or tablet and schedules init two seconds later.
 * onResume connects a Play services location client, waiting two more seconds on tablets, and
 * onConnected either saves the last known fix, requests updates, or after four seconds offers the
 * location settings. Pending media uploads start from init and again after getAddress saves a
 * location, and the normal flow ends in startNextActivity, which reads the session timeout and
 * login flag.
 */
package com.dorridor;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.dorridor.classes.ClassAsync;
import com.dorridor.utils.Constants;
import com.dorridor.utils.PrefUtil;
import com.dorridor.utils.UploadFileMultipart;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both the Android and the Play services LocationListener; their
 * onLocationChanged(Location) signatures match, so the single method below serves both interfaces.
 */
public class SplashActivity extends GlobalActivtiy implements
		GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
		com.google.android.gms.location.LocationListener {
	boolean statusOfGPS;
	LatLng currentLatLng;
	/**
	 * Chooses the provider check in onConnected, whether onResume waits before connecting, and
	 * whether uploadFiles builds latLng once per batch or once per file.
	 */
	boolean isTab = false;
	/**
	 * The "common_pref" file: server name, geo prompt preference, current location JSON, session
	 * timeout and login flag are all read from here.
	 */
	SharedPreferences commonPref;

	/**
	 * Created anew on each onResume; getAddress calls removeLocationUpdates on it, so it must
	 * exist before any location callback reaches that method.
	 */
	private LocationClient locationClient;
	private LocationRequest loactionRequest;
	private String serverName;
	private SoundPool soundPool;
	/**
	 * Sample id returned by load(); loading is asynchronous, and init plays it about two seconds
	 * after onCreate starts the load.
	 */
	private int heartBeatSound;
	private Animation fadeInAnimation, fadeOutAnimation;

	LocationManager locationManager = null;
	/**
	 * Defaults to true and is reread in init; when false the four-second fallback in onConnected
	 * skips the settings prompt and goes straight on.
	 */
	boolean isGeoAlload = true;
	/**
	 * Holds the "don't show again" box state at the moment Ignore is pressed.
	 */
	boolean isGeoCheckBox = false;
	PrefUtil pref;
	SharedPreferences savedInfo;
	/**
	 * "lat,lng" text sent as GEOLatLong with each upload, built from the saved loclat and loclng
	 * values.
	 */
	String latLng;
	Location mCurrentLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		savedInfo = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		commonPref = getSharedPreferences("common_pref", Context.MODE_PRIVATE);
		// Known before the first onResume, which picks the tablet's location path.
		isTab=checkIfTab(savedInfo);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// A pool with room for one stream, so only one sound can play at a time.
		soundPool=new SoundPool(1,AudioManager.STREAM_MUSIC,0);
		
		heartBeatSound=soundPool.load(this,R.raw.heart, 1);
		
		
		setContentView(R.layout.activity_splash);

		// Defers init so the splash layout is drawn before the animation, sound and database work
		// begin.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				init();
			}
		}, 2000);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		soundPool.release();
	}

	/**
	 * Left empty so Back cannot leave the splash; the screen only closes through
	 * startNextActivity.
	 */
	@Override
	public void onBackPressed()
	{
		
	}
	public void init(){
		commonPref = getSharedPreferences("common_pref", Context.MODE_PRIVATE);
		
	
		// onCreate() already set isTab; the stored answer is read again here.
		isTab=checkIfTab(savedInfo);
		
		
	

		serverName = commonPref.getString("serverName",
				"");
		
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		// The fade runs once and then repeats up to 600 more times, keeping the splash pulsing
		// while the location work continues.
		fadeInAnimation.setRepeatCount(600);
		fadeOutAnimation=AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeOutAnimation.setRepeatCount(600);
		LinearLayout linAnim=(LinearLayout)findViewById(R.id.lin_anim_splash);
		linAnim.setVisibility(View.VISIBLE);
		soundPool.play(heartBeatSound, 1, 1, 1, 0, 1);
				
		linAnim.startAnimation(fadeInAnimation);
		
		
		isGeoAlload = commonPref.getBoolean("geoPreferenses", true);
		
		
		
		
		
		// createDatabase runs before the emptiness check; any failure is only printed and the
		// splash carries on.
		try {
			dbHelper.createDatabase();
			if (!dbHelper.isDatabaseBalnk()) {
				uploadFiles();
				dbHelper.deleteExpiredFiles();
			}
		} catch (Exception err) {
			err.printStackTrace();

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// After returning from the location settings screen opened by showAlertGps, onResume runs
		// again, so a new client connects and onConnected checks the providers once more.
		if(!isTab){
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (status != ConnectionResult.SUCCESS) {
			// Without Play services no client is created; the prompt's buttons are handled in
			// MessageBoxClick.
			GetGooglePlayServicePrompt(getString(R.string.googleplayservicemsg));
		} else {

			try {

				locationClient = new LocationClient(this, this, this);

				locationClient.connect();
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		}
		else {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(SplashActivity.this);
					if (status != ConnectionResult.SUCCESS) {
						
						GetGooglePlayServicePrompt(getString(R.string.googleplayservicemsg));
					} else {

						try {

							


							locationClient = new LocationClient(SplashActivity.this, SplashActivity.this, SplashActivity.this);

							locationClient.connect();
						} catch (Exception e) {

							e.printStackTrace();
						}
					}
					
				}
			},2000);
		
			
		}
			
	}
	
	/**
	 * Handles the two buttons of the Play services prompt: Pass closes it and moves on, Get opens
	 * the store page.
	 */
	public void MessageBoxClick(View v) {
		switch (v.getId()) {
		case R.id.btnPassGPSL:
			cm.hide();
			startNextActivity();
	
			break;
		case R.id.btnGetGPSL:
			cm.hide();
			try {
				// The market: scheme needs a store app; if no activity handles it,
				// ActivityNotFoundException falls through to the web page for the same package.
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.google.android.gms")));
			} catch (ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms")));
			}
			break;
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {

	}

	/**
	 * Phones need both the network and GPS providers enabled; tablets need only the network
	 * provider.
	 */
	@Override
	public void onConnected(Bundle arg0) {
		Log.v("onConnected", "location service connected");

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!isTab) {
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
					&& locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				// On phones a saved fix does not end the flow: updates are still requested below,
				// and the move onward comes from onLocationChanged through getAddress.
				mCurrentLocation = locationClient.getLastLocation();
				// Any coordinates but 0,0 count as a fix, in every hemisphere.
				if (mCurrentLocation != null
						&& (mCurrentLocation.getLatitude() != 0
						|| mCurrentLocation.getLongitude() != 0)) {

					Log.d("System out", "onConnected: Location: "
							+ mCurrentLocation.getLatitude() + " : "
							+ mCurrentLocation.getLongitude());
					currentLatLng = new LatLng(
							mCurrentLocation.getLatitude(),
							mCurrentLocation.getLongitude());
					

					try {

						

						JSONObject locdtls = new JSONObject();
						locdtls.put("loccountry", "");
						locdtls.put("loccity", "");
						locdtls.put("loclat", String.valueOf(currentLatLng.latitude));
						locdtls.put("loclng", String.valueOf(currentLatLng.longitude));

						PrefUtil.saveCurrentLocation(commonPref, locdtls);
					} catch (Exception e) {

						e.printStackTrace();
						// If building or saving the JSON fails, move on after four seconds and
						// skip the update request.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								startNextActivity();
							}
						}, 4000);

						return;
					}

				}

				// High accuracy with a 100 ms interval; getAddress removes the updates after
				// handling the first one.
				loactionRequest = LocationRequest.create();
				loactionRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				loactionRequest.setInterval(100);
				locationClient.requestLocationUpdates(loactionRequest, this);

			} else {
				// Providers off: wait four seconds, then prompt for settings or skip, according to
				// isGeoAlload.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isGeoAlload) {
							showAlertGps();
						} else {
							startNextActivity();
						}
					}
				}, 4000);

			}

		} else {

			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Falls back to the LocationManager's last network fix when the client has none.
				mCurrentLocation = locationClient.getLastLocation();
				if (mCurrentLocation == null) {
					mCurrentLocation = locationManager
							.getLastKnownLocation("network");
				}
				if (mCurrentLocation != null
						&& (mCurrentLocation.getLatitude() != 0
						|| mCurrentLocation.getLongitude() != 0)) {

					Log.d("System out", "onConnected: Location: "
							+ mCurrentLocation.getLatitude() + " : "
							+ mCurrentLocation.getLongitude());
					currentLatLng = new LatLng(
							mCurrentLocation.getLatitude(),
							mCurrentLocation.getLongitude());

					try {

						
						JSONObject locdtls = new JSONObject();
						locdtls.put("loccountry", "");
						locdtls.put("loccity", "");
						locdtls.put("loclat", String.valueOf(currentLatLng.latitude));
						locdtls.put("loclng", String.valueOf(currentLatLng.longitude));

						PrefUtil.saveCurrentLocation(commonPref, locdtls);
					} catch (Exception e) {

						e.printStackTrace();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								startNextActivity();
							}
						}, 4000);

						return;
					}
					// With a fix in hand, tablets geocode straight away instead of waiting for
					// updates.
					getAddress(currentLatLng);
				} else {
					// No usable fix on a tablet: request updates and let onLocationChanged reach
					// getAddress.
					loactionRequest = LocationRequest.create();
					loactionRequest
							.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					loactionRequest.setInterval(100);
					locationClient
							.requestLocationUpdates(loactionRequest, this);
				}
			} else {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (isGeoAlload) {
							showAlertGps();
						} else {
							startNextActivity();
						}
					}
				}, 4000);

			}

		}

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onLocationChanged(Location location) {

		// Each update, from either listener interface, is passed to getAddress, which geocodes it
		// and moves the splash onward.
		LatLng latlng = new LatLng(location.getLatitude(),
				location.getLongitude());

		getAddress(latlng);

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	/**
	 * Geocodes the position, saves country, city and coordinates, uploads pending media and opens
	 * the next screen after two seconds.
	 */
	void getAddress(LatLng latLng) {
		List<Address> addresses = null;

		try {
			Geocoder gcd = new Geocoder(this, Locale.getDefault());
			if (gcd != null) {
				if (latLng != null && (latLng.latitude != 0 || latLng.longitude != 0)) {
					// Up to 100 results may come back, but only the first is read. Coordinates
					// 0,0 skip the lookup, leaving addresses null.
					addresses = gcd.getFromLocation(latLng.latitude,latLng.longitude, 100);
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();

		} finally {
			// Runs even when geocoding throws IOException, so the coordinates are still saved and
			// the splash still moves on.
			locationClient.removeLocationUpdates(this);

			try {
				// With no address, only the raw coordinates are saved with empty country and city;
				// a null latLng throws here and is caught below, which still moves on after two
				// seconds.
				if (addresses != null && addresses.size() > 0) {
					Address fetchedAddress = addresses.get(0);
					

					
					JSONObject locdtls = new JSONObject();
					locdtls.put("loccountry", fetchedAddress.getCountryName());
					locdtls.put("loccity", fetchedAddress.getLocality());
					locdtls.put("loclat", String.valueOf(fetchedAddress.getLatitude()));
					locdtls.put("loclng", String.valueOf(fetchedAddress.getLongitude()));

					PrefUtil.saveCurrentLocation(commonPref, locdtls);

				} else {
					
					JSONObject locdtls = new JSONObject();
					locdtls.put("loccountry", "");
					locdtls.put("loccity", "");
					locdtls.put("loclat", String.valueOf(latLng.latitude));
					locdtls.put("loclng", String.valueOf(latLng.longitude));

					PrefUtil.saveCurrentLocation(commonPref, locdtls);

				}

				// Runs the uploads again now that the saved location is current, since uploadFiles
				// reads it for GEOLatLong.
				if (!dbHelper.isDatabaseBalnk()) {
					uploadFiles();
					dbHelper.deleteExpiredFiles();
				}
				
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						startNextActivity();
					}
				}, 2000);

			} catch (Exception e) {
				e.printStackTrace();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						startNextActivity();
					}
				}, 2000);

			}

		}

	}

	public void GetGooglePlayServicePrompt(String msg) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// Hides any alert already showing before this prompt replaces it.
		cm.hide();
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View promptView = layoutInflater.inflate(
				R.layout.checkgoogleplayservicelayout, null);
		promptView.setLayoutParams(lp);
		TextView txtMessage = (TextView) promptView.findViewById(R.id.txtMessage);
		txtMessage.setGravity(Gravity.CENTER_HORIZONTAL);
		txtMessage.setLayoutParams(lp);

		txtMessage.setText(msg);
		cm.showAlert(promptView, true);

	}
	/**
	 * Yes opens the system location settings and returning triggers onResume; No saves an empty
	 * location, may turn the prompt off, and moves on after two seconds.
	 */
	public void showAlertGps(){
		if(isGeoAlload){
		
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			View alertView = layoutInflater.inflate(R.layout.alert_confirm_dialog_layout,null);

			TextView txtMessage=(TextView)alertView.findViewById(R.id.txt_msg);
			
			Button btn_no=(Button)alertView.findViewById(R.id.btn_no);
			Button btn_yes=(Button)alertView.findViewById(R.id.btn_yes);
			TableRow tableRowCheckBox=(TableRow)alertView.findViewById(R.id.CheckBoxTableRow);
			tableRowCheckBox.setVisibility(View.VISIBLE);
			final CheckBox checkBox=(CheckBox)alertView.findViewById(R.id.checkBox1);
			checkBox.setText(getString(R.string.dont_show_again));
		    btn_no.setText(getString(R.string.ignore));
			btn_yes.setText(getString(R.string.settings));
			txtMessage.setText(getString(R.string.enabled_loc_service));
			
			
			
			
			
			btn_yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				
					cm.hide();
					
					 startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),0);
					
				}
			});
			
			btn_no.setOnClickListener(new View.OnClickListener() {
				
				
				@Override
				public void onClick(View v) {
					
					cm.hide();
					isGeoCheckBox=checkBox.isChecked();
					
					try {
						
						// Saved without loclat and loclng keys, holding only empty country and
						// city.
						JSONObject locdtls = new JSONObject();
						locdtls.put("loccountry", "");
						locdtls.put("loccity", "");

						// A ticked box stores false through PrefUtil.setGeoPreferenses, which init
						// reads on a later launch as isGeoAlload.
						if(isGeoCheckBox){
							PrefUtil.setGeoPreferenses(commonPref, false);
						}
						PrefUtil.saveCurrentLocation(commonPref, locdtls);
					} catch (Exception e) {

						e.printStackTrace();
					}

					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							startNextActivity();
						}
					}, 2000);

				}
			});
			if(alertView!=null){
			cm.showAlert(alertView, false);
			
		}
		}else
		{
				// With the prompt turned off, an empty location is saved and the splash moves on
				// after two seconds.
				try {
				
				JSONObject locdtls = new JSONObject();
				locdtls.put("loccountry", "");
				locdtls.put("loccity", "");

				PrefUtil.saveCurrentLocation(commonPref, locdtls);
					} catch (Exception e) {

						e.printStackTrace();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {

								startNextActivity();

							}
						}, 2000);

					}
			
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {

					
					startNextActivity();
					
				}
			}, 2000);
			
			
		}
	}

	/**
	 * A session counts as live when the current time in epoch milliseconds is below the stored
	 * "sessionTimeOut" and the login flag is set. Example: timeout 1,000,000, now 999,000 and
	 * logged in opens BarcodeActivity; a missing timeout reads as 0, so any real clock time goes
	 * to login.
	 */
	public void startNextActivity() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		long sessionTime = commonPref.getLong("sessionTimeOut", 0);
		if (now < sessionTime && PrefUtil.getIsLogin(commonPref)) {
			// The server name read in init is handed to Constants before BarcodeActivity opens.
			Constants.setServerName(serverName);
			Intent intent = new Intent(SplashActivity.this,
					BarcodeActivity.class);		
			
			startActivity(intent);
			// finish() removes the splash so Back from the next screen does not return here.
			finish();

		} else {
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			startActivity(intent);
			finish();

		}

	}

	
	/**
	 * Fetches a batch of pending media keyed from MyApplication.LAST_MEDIA_ID, builds the form
	 * fields for each file and starts one upload task per file. Any exception stops the loop, so
	 * later files in the batch are not started, while tasks already started keep running.
	 */
	public void uploadFiles() {

		try {
			JSONArray jArrayFiles = dbHelper.getFilesForUpload(
					MyApplication.LAST_MEDIA_ID, 3);
			if (jArrayFiles != null && jArrayFiles.length() > 0) {

				JSONObject jObjDep = PrefUtil.getLastDept(commonPref);
				JSONObject jObjLoginDetail = PrefUtil
						.getLoginDetail(commonPref);

				JSONObject jObjLoc = PrefUtil.getCurrentLocation(commonPref);
				// On tablets the coordinates are read once for the batch; phones read the same
				// saved values again for each file.
				if (isTab) {

					latLng = jObjLoc.getString("loclat") + ","
							+ jObjLoc.getString("loclng");

				}

				JSONObject jObjSetting = PrefUtil
						.getGetSettingDetail(commonPref);
				String uploadURL = jObjSetting.getString("UploadPOSTURL");
				// A null or empty upload URL skips the whole batch.
				if (uploadURL != null && uploadURL.length() > 0) {
					for (int i = 0; i < jArrayFiles.length(); i++) {

						JSONObject jObjFiles = jArrayFiles.getJSONObject(i);
						if (!isTab) {

							latLng = jObjLoc.getString("loclat") + ","
									+ jObjLoc.getString("loclng");

						}
						File fileToUpload = new File(
								jObjFiles.getString("media_path"));
						int mediaType = jObjFiles.getInt("media_type");
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("PatientID",
								jObjFiles.getString("p_id")));
						nameValuePairs.add(new BasicNameValuePair(
								"PatientFirstName", jObjFiles
										.getString("p_fname")));
						nameValuePairs.add(new BasicNameValuePair(
								"PatientLastName", jObjFiles
										.getString("p_lname")));
						nameValuePairs.add(new BasicNameValuePair("Department",
								jObjDep.getString("dpt_name")));
						nameValuePairs
								.add(new BasicNameValuePair(
										"StudyCase", jObjFiles
												.getString("study_case_uid")));
						nameValuePairs.add(new BasicNameValuePair(
								"StationIdentifier", util.getDeviceInfo()));
						nameValuePairs.add(new BasicNameValuePair("UserName",
								jObjLoginDetail.getString("user")));
						nameValuePairs.add(new BasicNameValuePair(
								"DeviceUDID", util.getUUID()));
						nameValuePairs.add(new BasicNameValuePair(
								"Orientation", "portrait"));
						nameValuePairs.add(new BasicNameValuePair("TimeTaken",
								jObjFiles.getString("date_media")));
						nameValuePairs.add(new BasicNameValuePair(
								"AnnotationText", jObjFiles
										.getString("media_note")));
						nameValuePairs.add(new BasicNameValuePair(
								"SendToPACS", jObjFiles
										.getString("send_to_pacs")));
						nameValuePairs.add(new BasicNameValuePair("department",
								jObjFiles.getString("department")));
						nameValuePairs.add(new BasicNameValuePair(
								"GEOLatLong", latLng));

						nameValuePairs.add(new BasicNameValuePair(
								"fileToUpload", fileToUpload.getName()));
						nameValuePairs.add(new BasicNameValuePair(
								"fileLength", String.valueOf(fileToUpload
										.length())));

						nameValuePairs.add(new BasicNameValuePair("StripHeader",
								"true"));
						nameValuePairs.add(new BasicNameValuePair("AnnotationTo",
								jObjFiles.getString("annotaion_to")));
						// An unknown media type adds no contentType field; the case labels must be
						// compile-time constants for this switch to compile.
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
						default:
							break;
						}

						final String mediaId = jObjFiles.getString("id");
						final String studyCase = jObjFiles
								.getString("study_case_uid");

						// The record is marked is_uploading before its task starts.
						ContentValues cv = new ContentValues();
						cv.put("is_uploading", 1);
						dbHelper.updateRecord(cv, "tbl_media_detail", "id",
								mediaId);
						UploadFileMultipart uploadFileMultipart = new UploadFileMultipart(
								this, nameValuePairs, mediaId, studyCase, null);
						// The thread pool executor lets the uploads in a batch run in parallel
						// rather than one after another.
						uploadFileMultipart.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, uploadURL,
								fileToUpload.getAbsolutePath());
						// Advances the shared cursor to this record's id, and the task is kept in
						// LIST_ASYNC under its media id.
						MyApplication.LAST_MEDIA_ID = jObjFiles.getInt("id");
						ClassAsync clsAsync = new ClassAsync();
						clsAsync.mediaId = mediaId;
						clsAsync.asyncTask = uploadFileMultipart;

						MyApplication.LIST_ASYNC.add(clsAsync);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps the default display rotation to a label; ROTATION_270 and any other value fall to
	 * "reverse landscape".
	 */
	public String getRotation(Context context) {
		final int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
		switch (rotation) {
			case Surface.ROTATION_0:
				return "portrait";
			case Surface.ROTATION_90:
				return "landscape";
			case Surface.ROTATION_180:
				return "reverse portrait";
			default:
				return "reverse landscape";
		}
	}
	/**
	 * Returns the stored answer when "isTabSet" holds a string; otherwise measures the screen
	 * diagonal, where above 6.0 inches counts as a tablet, and stores the result.
	 */
	public boolean checkIfTab(SharedPreferences prefs) {
		boolean tabFlag = false;
		if (prefs.getString("isTabSet", null) != null) {
			tabFlag = prefs.getBoolean("isTab", false);
		} else {

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			// Diagonal screen size in inches, rounded to one decimal.
			double dms = Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2);
			// Example: 1080x1920 px at 480 dpi gives 2.25 and 4.0 inches, sqrt(21.06) ≈ 4.59, so a
			// phone; 1200x1920 at 213 dpi gives about 10.63, so a tablet.
			double screenInches = Math.sqrt(dms);
			Log.d("debug", "Screen inches : " + screenInches);
			// The cast keeps the division from being done on the long that Math.round returns;
			// 6.04 rounds to 6.0 and stays a phone, while 6.05 rounds to 6.1 and counts as a
			// tablet.
			double roundOff = (double) Math.round(screenInches * 10) / 10;
			Log.d("debug", "Screen size : " + roundOff);
			if (roundOff <= 6) {
				tabFlag = false;
			} else {
				tabFlag = true;
			}

			PrefUtil.setIsTab(prefs, tabFlag);


		}
		return tabFlag;
	}

}
