/*
 * Collects a patient id, first and last name and a department, then writes a patient row to the
 * local database and opens the capture screen. A patient id can arrive in the launching intent or
 * be typed and validated. Either way getPatientInfo posts it to the server, and setBackApiResponse
 * fills and locks the name fields from the reply, which it keeps in jObjPatient for insertRecord.
 * The chosen department is saved in shared preferences as a small JSON object (pos, dpt_display,
 * dpt_name, force_annotaion) that init, the dialogs and the Next step all read. Session expiry
 * uses the checkTimeOut flag: onPause hands the configured seconds to PrefUtil, onResume compares
 * the stored sessionTimeOut against the current time in milliseconds, and navigation handlers
 * clear the flag before leaving.
 */
package com.dorridor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.Constants;
import com.dorridor.utils.DepartmentPolicy;
import com.dorridor.utils.HttpHelper;
import com.dorridor.utils.PrefUtil;
import com.dorridor.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Clicks arrive through the ClickEvent interface's clickEvent, and server replies through
 * setBackApiResponse. cm, util, dbHelper and HTTPS are not declared here, so they come from
 * GlobalActivtiy.
 */
public class PatientActivity extends GlobalActivtiy implements ClickEvent{
	
	SharedPreferences commonPref;
	/**
	 * Holds the last patient reply. getPatientInfo replaces it with an empty object on every
	 * request, so insertRecord's optString calls yield empty strings for any detail the server has
	 * not sent.
	 */
	JSONObject jObjPatient = new JSONObject();
	/**
	 * The field that gets focus and the keyboard once the user presses OK on a validation alert.
	 */
	EditText edt_patientid,edt_fname,edt_lname,selItem;
	TextView txt_dept,txt_title;		
	/**
	 * Set to false when a no-connection reply arrives. Nothing in this class sets it back to true,
	 * so after that MessageBoxClick ignores OK presses.
	 */
	boolean isConnected = true;
	/**
	 * 0 means OK on the alert refocuses selItem; any other value means OK reopens the department
	 * dialog instead.
	 */
	int showDialogOnOk=0;
	boolean  flagSuccess=false;
	/**
	 * True once the stored session deadline has passed. Deliberate navigation clears it before
	 * leaving this screen.
	 */
	private boolean checkTimeOut = false;
	/**
	 * Mirrors the "protection" preference, which defaults to true when unset.
	 */
	boolean isProtected = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setWindowAnimations(-1); 
		setContentView(R.layout.activity_patient);
		init();	
		
		// Set up touch listener for non-text box views to hide keyboard.
		util.setupOutSideTouchHideKeyboard(findViewById(R.id.parent));
		
		try
		{
			Bundle bundle = getIntent().getExtras();	
			// The extra key is read as "patentId". A non-empty id is locked into the field and
			// looked up over HTTPS straight away.
			if(bundle!=null){
				String patientId = bundle.getString("patentId");
				if(patientId!=null && patientId.length()>0){
					edt_patientid.setText(patientId);
					edt_patientid.setEnabled(false);
					getPatientInfo(patientId , HTTPS);
				}
			}			
			// The gallery entry is disabled while isDatabaseBalnk reports true.
			if(dbHelper.isDatabaseBalnk()){
				LinearLayout lin_gallery = (LinearLayout) findViewById(R.id.lin_gallery);
				Util.setDisable(lin_gallery);
			}		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void init()
	{
		//global objects		
		commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);	//get common data
		// FLAG_SECURE keeps the window out of screenshots and hides its content in the recent-apps
		// view.
		isProtected = commonPref.getBoolean("protection",true);
		if(isProtected){
			getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
		}
		edt_patientid = (EditText) findViewById(R.id.edt_patientid);
		edt_fname = (EditText) findViewById(R.id.edt_fname);
		edt_lname = (EditText) findViewById(R.id.edt_lname);
		txt_dept = (TextView) findViewById(R.id.txt_dept);
		txt_title = (TextView) findViewById(R.id.txt_title);
	
		try
		{
			// ForceTitle is shown only when saved settings exist. A missing key throws and is
			// caught below, which also skips the department setup.
			JSONObject jObjSetting = PrefUtil.getGetSettingDetail(commonPref);
			if(jObjSetting!=null && jObjSetting.length()>0){
				txt_title.setText(jObjSetting.getString("ForceTitle"));
			}
			// txt_dept's tag serves as a 0/1 flag that lin_next parses: 1 means a department was
			// saved earlier, 0 means none has been chosen.
			JSONObject jObj = PrefUtil.getLastDept(commonPref);
			if(jObj!=null && jObj.length()>0){
				txt_dept.setText(jObj.getString("dpt_display"));
				txt_dept.setTag(1);
			}else{
				txt_dept.setTag(0);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		
		setIdleTimer(); // This is for finding out time out and logout automatically from app.
		
	}

	@Override
	protected void onResume() {		
		super.onResume();
	
		checkTimeOut(); // check for session time out.
			
		if(checkTimeOut)
		{
			/* login again */
			timeOutLogin();			
		}
		
	}
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		// Cleared so the timeout flag does not carry over as this screen closes.
		checkTimeOut=false;
		this.finish();
	}
	@Override
	public void clickEvent(View v){
		switch (v.getId()) {
		case R.id.btn_back:
			checkTimeOut=false;
			util.ButtonClickEffect(v);
			this.finish();					
			break;
			
		case R.id.lin_gallery:
			util.ButtonClickEffect(v);
			String pId = edt_patientid.getText().toString();
			String pFName = edt_fname.getText().toString();
			String pLName = edt_lname.getText().toString();
			
			// The camera flag is set only when all three fields are filled, but the gallery opens
			// either way.
			if(pId.length()!=0 && pFName.length()!=0 && pLName.length()!=0)
			{			
				PrefUtil.setIsCamAllowed(commonPref, true);
			}
			
				checkTimeOut = false;		
				Intent intentGallery = new Intent(this, ThumbnailsScreenActivity.class);
				startActivity(intentGallery);				
								
			break;

		case R.id.lin_more:
			util.ButtonClickEffect(v);
				checkTimeOut = false;					
				Intent intentMore = new Intent(this, MoreActivity.class);
				startActivity(intentMore);	
			break;
			
		case R.id.lin_next:
			util.ButtonClickEffect(v);
			String patientId = edt_patientid.getText().toString();
			String fname = edt_fname.getText().toString();
			String lname = edt_lname.getText().toString();
			// The tag is an Integer set by init or the department dialog. Turning it into a string
			// and parsing it yields 0 or 1.
			int depTag = Integer.parseInt(txt_dept.getTag().toString());
			
			// Checks run in order and the first empty field wins. For example, with an id but no
			// first name, the enter_fname alert appears and edt_fname becomes selItem.
			if(patientId.length()==0){
				cm.showAlert(getString(R.string.enter_patientId));					
				edt_patientid.requestFocus();
				selItem = edt_patientid;
				showDialogOnOk = 0;	
			}
			else if(fname.length()==0){
				cm.showAlert(getString(R.string.enter_fname));
				edt_fname.requestFocus();
				selItem = edt_fname;
			}
			else if(lname.length()==0){
				cm.showAlert(getString(R.string.enter_lname));
				edt_lname.requestFocus();
				selItem = edt_lname;
			}
						
			else if(depTag==0){				
				// Makes OK on this alert open the department dialog rather than refocus a field.
				showDialogOnOk = 1;
				cm.showAlert(getString(R.string.select_dept));
			}
			else{
				PrefUtil.setIsCamAllowed(commonPref, true);
				
				try{
					
				// The insert and the screen change happen only when a department is saved.
				// dpt_name and force_annotaion come from the object written by the department
				// dialog.
				JSONObject jObj = PrefUtil.getLastDept(commonPref);
				if(jObj!=null && jObj.length()>0){
					insertRecord(patientId,fname,lname,jObj.getString("dpt_name"), jObj.getBoolean("force_annotaion"), jObjPatient);
					Intent intent = new Intent(this, FullScreenCaptureActivity.class);	
					// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, so older releases
					// fall back to CLEAR_TOP. Both forms start capture in a fresh stack, so Back
					// cannot return here.
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}else{
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					}
					checkTimeOut = false;
					startActivity(intent);
					finish();	
					
				}
				
				}catch(Exception e){
					e.printStackTrace();
				}												
				
			}
			
			
			break;
		case R.id.lin_dep:
			util.ButtonClickEffect(v);
			showDepDialogEX();
			break;
			
		case R.id.lin_validate:
			String patientID = edt_patientid.getText().toString();
			Integer.parseInt(txt_dept.getTag().toString());
			if(patientID==null || patientID.length()<1)
			{
				edt_patientid.requestFocus();
				selItem = edt_patientid;
				cm.showAlert(getString(R.string.enter_patientId));	
			}
			else
			{				
				getPatientInfo(patientID,HTTPS); // request patient info; the response arrives in setBackApiResponse.				
			}
			break;
		}
	}

	/**
	 * Handler for the alert's OK button. It always hides the alert, but acts further only while
	 * isConnected is true.
	 */
	public void MessageBoxClick(View v) {
		cm.hide();
		if (v.getId() == R.id.btnOkPopup && isConnected) {				
			
			if(showDialogOnOk == 0){
				if(selItem!=null){
					// Waits 200 ms after hiding the alert before asking for the keyboard on the
					// remembered field.
					selItem.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							util.showKeyboard(selItem);
							
						}
					}, 200);
				}
			}
			else{
				showDepDialogEX();
			}
			
		}
	}
	
	/**
	 * Sends {"patientID": id, "fulldetails": true} as one form field named "json".
	 * PATIENT_INFO_URL_ID tags the request so the reply is routed to the matching case in
	 * setBackApiResponse. URL_TYPE is stored globally, and any type other than HTTPS passes the
	 * URL through util.getURLWithHttp.
	 */
	public void getPatientInfo(String patientId , int URLType){
		try{		
			MyApplication.URL_TYPE = URLType;
			 jObjPatient = new JSONObject();
			 JSONObject jObj = new JSONObject();
			 jObj.put("patientID", patientId);
			 jObj.put("fulldetails", true);
			 List<NameValuePair> objvaluepair = new ArrayList<NameValuePair>();
			 objvaluepair.add(new BasicNameValuePair("json", jObj.toString()));			
			 HttpHelper httpHelper = new HttpHelper(this, "Loading..", objvaluepair, Constants.PATIENT_INFO_URL_ID);
			 if(URLType==HTTPS){
				 // The thread pool executor lets this request run alongside other AsyncTasks
				 // instead of queuing behind them.
				 httpHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "POSTPAIR",Constants.PATIENT_INFO_URL);
			 }else{
				 httpHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "POSTPAIR",util.getURLWithHttp(Constants.PATIENT_INFO_URL));
			 }
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void setBackApiResponse(String strResult, int APIID) {
		Log.v("setBackApiResponse", "Response for API " + APIID);
		// Two results count as a lost connection: the localized internet_not_available text and
		// the literal "UHE". Both show the alert, which closes this screen.
		if(strResult.equals(getString(R.string.internet_not_available))){
			isConnected = false;
			showNoConnectionAlert();
		}
		else if(strResult.equals("UHE")){
			isConnected = false;
			showNoConnectionAlert();
		}
		else{
			switch (APIID) {
			case Constants.PATIENT_INFO_URL_ID:
				try{				
					jObjPatient = new JSONObject(strResult);
					// getString throws when "Error" is absent, so a reply without that key ends in
					// the catch below and shows the generic server error.
					String error = jObjPatient.getString("Error");
					if(error!=null && error.trim().length()!=0)
					{
						cm.showAlert(jObjPatient.getString("Error"));
					}
					else
					{
						edt_fname.setText(jObjPatient.getString("FirstName"));
						edt_lname.setText(jObjPatient.getString("LastName"));
						// A non-empty FirstName is taken as a known patient: names are locked and
						// Next is enabled. An empty one leaves both names editable and brings up
						// the keyboard on the first name.
						if(jObjPatient.getString("FirstName").length()>0){							
							edt_fname.setEnabled(false);
							edt_lname.setEnabled(false);
							LinearLayout lin_next = (LinearLayout) findViewById(R.id.lin_next);
								Util.setEnabled(lin_next);
								flagSuccess = true;							
						}
						else{							
							edt_fname.setEnabled(true);
							edt_lname.setEnabled(true);						
							edt_fname.requestFocus();
							
							edt_fname.postDelayed(new Runnable() {
								
								@Override
								public void run() {
									util.showKeyboard(edt_fname);
									
								}
							}, 200);
						}
						
					}

				}catch(Exception ex){
					ex.printStackTrace();
					
					cm.showAlert(getString(R.string.error_msg_server));
				}
			}		
		}
	
	}
	
	/**
	 * Builds its rows from the server departments, showing names from depGetDisplayByCode and
	 * preselecting the saved pos. On OK it saves pos and a dpt_name taken from depArray2 at the
	 * checked index.
	 */
	public void showDepDialog(){
		
		int selPos =0;
		
		Configuration conf = getResources().getConfiguration();
		String lang = conf.locale.getLanguage();
		conf.locale = new Locale("en");		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Resources resources = new Resources(getAssets(), metrics, conf);
		String[] depArray = getResources().getStringArray(R.array.dept_array);
	
	
		Configuration conf2 = getResources().getConfiguration();
		conf.locale = new Locale(lang);		
		DisplayMetrics metrics2 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics2);
		Resources resources2 = new Resources(getAssets(), metrics2, conf2);		
		String[] depArrayOrigin = getResources().getStringArray(R.array.dept_array);
		
		List<String> DepartmetsPoliscy = new ArrayList<String>();
		List<String> DepartmetsPoliscySendBack = new ArrayList<String>();
		List<DepartmentPolicy> DepartmetsPolicyEX = new ArrayList<DepartmentPolicy>();
		
		
		List<String> depArrayList = new ArrayList<String>(Arrays.asList(depArray));
		List<String> depArrayListOrigin = new ArrayList<String>(Arrays.asList(depArrayOrigin));	
		
		try {
			JSONArray DepJObj = PrefUtil.getDepartmentDetail(commonPref);
					for (int i = 0; i < DepJObj.length(); i++) {
						boolean isDepExist = false;
						JSONObject jObjDepName = DepJObj.getJSONObject(i);
						DepartmentPolicy dp = new DepartmentPolicy();
						dp.code = jObjDepName.getString("Name").trim(); 
						dp.annotate = jObjDepName.getBoolean("ForceAnnotationText");
						dp.display = depGetDisplayByCode(dp.code,getResources().getConfiguration().locale.getLanguage());
						DepartmetsPolicyEX.add(dp);
					DepartmetsPoliscy.add(jObjDepName.getString("Name").trim());	
					for (int j = 0; j <depArrayList.size();j++) {
						// Underscores in server names become spaces before comparing them with
						// dept_array entries, so "A_B" matches an entry "A B".
						if(DepartmetsPoliscy.get(i).replaceAll("_", " ").equals(depArrayList.get(j)) ){
							isDepExist = true;
							if(DepartmetsPoliscySendBack.get(j).equals("")){
								DepartmetsPoliscySendBack.remove(j);
							}
							DepartmetsPoliscySendBack.add(j, DepartmetsPoliscy.get(i));	
							
						}else{
							DepartmetsPoliscySendBack.add(0, "");
						}
					}
				if(!isDepExist){					
					depArrayListOrigin.add(DepartmetsPoliscy.get(i));
					depArrayList.add(DepartmetsPoliscy.get(i));
					DepartmetsPoliscySendBack.add(depArrayList.size(),DepartmetsPoliscy.get(i));					
				}				
			}
		
			// Strips the empty placeholders. The i-- makes the loop re-check the element that
			// shifted into slot i.
			for (int i = 0; i < DepartmetsPoliscySendBack.size(); i++) {
			 if(DepartmetsPoliscySendBack.get(i).equals("")){
				 DepartmetsPoliscySendBack.remove(i);
				 i--;
			 }
			}
			// Drops dept_array entries that match no server department. The same index is removed
			// from both lists to keep them aligned, and i-- re-checks the shifted element.
			for (int i = 0; i < depArrayList.size(); i++) {
				boolean isDepExist = false;
				for (int j = 0; j < DepartmetsPoliscy.size(); j++) {
					if(depArrayList.get(i).trim().equals(DepartmetsPoliscy.get(j).replaceAll("_", " "))){
						isDepExist = true;
					}
				}
				if(!isDepExist){
					depArrayListOrigin.remove(i);	
					depArrayList.remove(i);				
					i--;
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		
		String[] depArray2 = depArrayListOrigin.toArray(new String[depArrayListOrigin.size()]);
		
		String [] depArrayEX = new String[DepartmetsPolicyEX.size()];
		for (int j = 0; j < depArrayEX.length; j++) {
			depArrayEX[j] = DepartmetsPolicyEX.get(j).display;
		}
						
		 try {
			JSONObject jObj = PrefUtil.getLastDept(commonPref);								
			 if(jObj!=null && jObj.length()>0){							
				selPos = jObj.getInt("pos");    					
			 }
		} catch (Exception e1) {
			e1.printStackTrace();
		}    	
		
		AlertDialog.Builder bilder = new AlertDialog.Builder(this);
		bilder.setTitle(getString(R.string.dept_title));
		
		bilder.setSingleChoiceItems(depArrayEX, selPos, null);
		bilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				
				txt_dept.setText(depArray2[selectedPosition]);
				txt_dept.setTag(1);
				
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("pos", selectedPosition);
					String deptName =  depArray2[selectedPosition].trim();
					jObj.put("dpt_name", deptName);
					JSONArray jArrayDepPref = PrefUtil.getDepartmentDetail(commonPref);
					for (int i = 0; i < jArrayDepPref.length(); i++) {
						JSONObject jObjAnnotation = jArrayDepPref.getJSONObject(i);
						if(deptName.equals(jObjAnnotation.getString("Name").trim())){
							jObj.put("force_annotaion", jObjAnnotation.getBoolean("ForceAnnotationText"));
							break;
						}
					}
					
					// A department without a server match is saved with force_annotaion set to
					// false.
					if(!jObj.has("force_annotaion")){
						jObj.put("force_annotaion", false);
					}
					
					PrefUtil.saveLastDept(commonPref, jObj);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});	
		bilder.show();
	}
	
	/**
	 * Rows come only from the server department array in its own order, so a checked index maps
	 * straight back to its DepartmentPolicy. Underscores in each code become spaces before the
	 * name is mapped to its display form. If reading the array fails partway, the rows built so
	 * far are still offered.
	 */
	public void showDepDialogEX(){
		
		int selPos =0;
		List<DepartmentPolicy> DepartmetsPolicyEX = new ArrayList<DepartmentPolicy>();
		try {
			JSONArray DepJObj = PrefUtil.getDepartmentDetail(commonPref);
			for (int i = 0; i < DepJObj.length(); i++) {
				JSONObject jObjDepName = DepJObj.getJSONObject(i);
				DepartmentPolicy dp = new DepartmentPolicy();
				
				dp.code = jObjDepName.getString("Name").trim(); 
				dp.annotate = jObjDepName.getBoolean("ForceAnnotationText");
				dp.display = depGetDisplayByCode(dp.code.replaceAll("_", " "),getResources().getConfiguration().locale.getLanguage());			
				
				DepartmetsPolicyEX.add(dp);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		String  [] depDisplayArray = new String[DepartmetsPolicyEX.size()];
		for (int j = 0; j < depDisplayArray.length; j++) {
			depDisplayArray[j] = DepartmetsPolicyEX.get(j).display;
		}
						
		 try {
			JSONObject jObj = PrefUtil.getLastDept(commonPref);								
			 if(jObj!=null && jObj.length()>0){							
				// Preselects the row saved last time, or the first row when nothing is saved.
				selPos = jObj.getInt("pos");    					
			 }
		} catch (Exception e1) {
			e1.printStackTrace();
		}    	
				
		AlertDialog.Builder bilder = new AlertDialog.Builder(this);
		bilder.setTitle(getString(R.string.dept_title));
		bilder.setSingleChoiceItems(depDisplayArray, selPos, null);
		
		bilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();				
				// getCheckedItemPosition returns -1 when no row is checked. In that case neither
				// the label nor the preference changes.
				if (selectedPosition < 0) return;
				txt_dept.setText(depDisplayArray[selectedPosition]);
				txt_dept.setTag(1);
				JSONObject jObj = new JSONObject();
				try {
					// The saved object is what init reads for dpt_display and what lin_next reads
					// for dpt_name and force_annotaion.
					jObj.put("pos", selectedPosition);
					jObj.put("dpt_display", DepartmetsPolicyEX.get(selectedPosition).display);
					jObj.put("dpt_name", DepartmetsPolicyEX.get(selectedPosition).code);
					jObj.put("force_annotaion", DepartmetsPolicyEX.get(selectedPosition).annotate);
					PrefUtil.saveLastDept(commonPref, jObj);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});	
		
		bilder.show();
	}
	
	
	/**
	 * Shows dept_array from resources as the rows and label text. The saved dpt_name comes from
	 * MyApplication.DEP_ARRAY at the same index, and the annotation flag is looked up by that
	 * name, falling back to false.
	 */
	public void showDepDialog2(){
		int selPos =0;
		String[] depArray = getResources().getStringArray(R.array.dept_array);
		
		 try {
			JSONObject jObj = PrefUtil.getLastDept(commonPref);
								
			 if(jObj!=null && jObj.length()>0){							
				selPos = jObj.getInt("pos");    					
			 }
		} catch (Exception e1) {
			e1.printStackTrace();
		}    	
				
		AlertDialog.Builder bilder = new AlertDialog.Builder(this);
		bilder.setTitle(getString(R.string.dept_title));
		bilder.setSingleChoiceItems(R.array.dept_array, selPos, null);
		
		bilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				dialog.dismiss();
				int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
				
				txt_dept.setText(depArray[selectedPosition]);
				txt_dept.setTag(1);
				
				JSONObject jObj = new JSONObject();
				try {
					jObj.put("pos", selectedPosition);
					String deptName = MyApplication.DEP_ARRAY[selectedPosition].trim();
					jObj.put("dpt_name", deptName);					
					
					JSONArray jArrayDepPref = PrefUtil.getDepartmentDetail(commonPref);
					for (int i = 0; i < jArrayDepPref.length(); i++) {
						JSONObject jObjAnnotation = jArrayDepPref.getJSONObject(i);
						if(deptName.equals(jObjAnnotation.getString("Name").trim())){
							jObj.put("force_annotaion", jObjAnnotation.getBoolean("ForceAnnotationText"));
							break;
						}
					}
					
					if(!jObj.has("force_annotaion")){
						jObj.put("force_annotaion", false);
					}
					
					PrefUtil.saveLastDept(commonPref, jObj);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});	
		
		
		bilder.show();
	}
	
	/**
	 * Fills a tbl_patient row from the form values plus any details in jObjP. Any exception, such
	 * as missing settings, is caught and no row is written.
	 */
	public void insertRecord(String pId,String pFName,String pLName,String dept,boolean forceAnnotation, JSONObject jObjP){
		
		try{
			String pid = null ;
			JSONObject jObjSetting = PrefUtil.getGetSettingDetail(commonPref);
			
			String todayDate = util.getTodayDate();
			ContentValues values = new ContentValues();			
			values.put("p_id", pId);
			values.put("p_fname", pFName);
			values.put("p_lname", pLName);
			values.put("dept", dept);
			// Column names, including "force_annotatio_text", must match the table exactly.
			values.put("force_annotatio_text", forceAnnotation);
			// optString returns "" for a missing key, so detail columns are empty when no lookup
			// has succeeded.
			values.put("phone", jObjP.optString("PhoneNumber"));
			values.put("address", jObjP.optString("Address"));
			values.put("dob", jObjP.optString("DateOfBirth"));
			values.put("study_case_uid", jObjP.optString("StudyCaseUID"));
			values.put("is_current", 1);
			values.put("date_patient", todayDate);
			// Expiry is counted in calendar days from today. With OrphanAssetsExpireDays of 30,
			// exp_date is 30 days after todayDate, written in the yyyyMMdd'T'HHmmss pattern.
			int OrphanAssetsExpireDays = jObjSetting.getInt("OrphanAssetsExpireDays");
			String expDate = util.addToDate(todayDate, "yyyyMMdd'T'HHmmss", OrphanAssetsExpireDays, Calendar.DATE);
			values.put("exp_date", expDate);
			
			// setIsCurrentZero runs before the write, so the new row's is_current value of 1 is
			// set after it.
			dbHelper.setIsCurrentZero();			
			
			if(pid!=null && pid.length()>0){
				dbHelper.updateRecord(values, "tbl_patient", "p_id", pid);
			}else{
				dbHelper.insertRecord(values, "tbl_patient");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
	 * Treats the stored value as a millisecond deadline. A missing key reads as 0, so any current
	 * time exceeds it and counts as timed out. The flag is only ever set to true here.
	 */
	public void checkTimeOut() {
		Calendar c = Calendar.getInstance(); // Current Date
		long now = c.getTimeInMillis();
		long session = commonPref.getLong("sessionTimeOut", 0);
		if (now>session) {
			checkTimeOut = true;
		}
	}

	/**
	 * Sends the user to login in a fresh task and closes this screen, using the same pre-Honeycomb
	 * flag split as the Next step.
	 */
	public void timeOutLogin()
		{
		Intent intent = new Intent(this, LoginActivity.class);			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}else{
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}										
			startActivity(intent);			
			this.finish();

	}

	/**
	 * Passes the SessionExpieredSeconds setting, as a string, to PrefUtil. When no settings are
	 * saved, the null object throws inside the try and no timeout is stored.
	 */
	public void setIdleTimer(){
		JSONObject getSettingDetail =  PrefUtil.getGetSettingDetail(commonPref);
		try {
			PrefUtil.setSessionTimeOut(getSettingDetail.getString("SessionExpieredSeconds").toString(), commonPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Searches depArrayEN for code, ignoring case, and returns the entry at the same index of
	 * depArrayOrigin. If the two arrays differ in length or nothing matches, code comes back
	 * unchanged.
	 */
	public String depGetDisplayByCode(String code, String localDisplay){
		
		Configuration conf = getResources().getConfiguration();
		conf.locale = new Locale("en");		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Resources resources = new Resources(getAssets(), metrics, conf);
		String[] depArrayEN = getResources().getStringArray(R.array.dept_array);
	
		Configuration conf2 = getResources().getConfiguration();
		conf2.locale = new Locale(localDisplay);		
		DisplayMetrics metrics2 = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics2);
		Resources resources2 = new Resources(getAssets(), metrics2, conf2);		
		String[] depArrayOrigin = getResources().getStringArray(R.array.dept_array);
		
		if(depArrayEN.length==depArrayOrigin.length){
			for (int i = 0; i < depArrayEN.length; i++) {
				if(depArrayEN[i].equalsIgnoreCase(code)){
					code = depArrayOrigin[i];
					return code;
				}
			}
		}
		return code;
	}
	
	/**
	 * Builds a custom alert whose OK button hides it and finishes the activity, so a lost
	 * connection always ends this screen.
	 */
	public void showNoConnectionAlert(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.alert_no_connection_layout, null);
		TextView txtMessage = (TextView) view.findViewById(R.id.txt_msg);
		Button button_ok = (Button) view.findViewById(R.id.btnOkPopup2);
		button_ok.setText(getString(R.string.ok));
		txtMessage.setText(getString(R.string.internet_not_available));
		button_ok.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				util.ButtonClickEffect(v);
				cm.hide();
				finish();
			}
		});
		if(view!=null){
			cm.showAlert(view, true);
		}
	}

}
