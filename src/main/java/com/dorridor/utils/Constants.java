/*
 * Holds app-wide names and settings: database and table names, request ids, endpoint URLs,
 * preference file and key names, directory names, messages, a date format, media type codes,
 * content types and view attribute indices. Most endpoint URLs are mutable statics built from
 * SERVER_NAME. Static initialization builds them for the default host, and setServerName rebuilds
 * them for a new one. Code that reads a URL before setServerName runs gets the default-host value,
 * and both MEDISEARCH URLs stay null until that call.
 */
package com.dorridor.utils;

public class Constants {
	/* DATABASE FIELDS */
	public static final String DATABASENAME = "dorridor.sqlite";
	public static final String TABLE_PATIENT = "tbl_patient";
	public static final String TABLE_MEDIA_DETAIL = "tbl_media_detail";

	/**
	 * Distinct integer request ids, 100 to 105 here and 500 below; no two share a value.
	 */
	public static final int LoginListId = 100;
	public static final int GetSettingsId = 101;
	public static final int GetDepartmentsId = 102;
	public static final int PATIENT_INFO_URL_ID = 103;
	public static final int UPLOAD_URL_ID = 104;
	public static final int AUDITLOG_URL_ID = 105;

	public static final int EXCEPTION_HANDLER_URL_ID = 500;
	/**
	 * Non-final so setServerName can replace it. The URL fields below copy its value when the
	 * class loads, so changing it directly does not update them.
	 */
	public static String SERVER_NAME = "server.example";
	public static String BASEPATH = "https://" + Constants.SERVER_NAME
			+ "/mobile/GW.asmx/";
	// set by setServerName
	public static String MEDISEARCH_URL;
	/**
	 * Built with http rather than https by setServerName, the only host-based URL that uses http.
	 */
	public static String MEDISEARCH_URL_EXEPTION;
	/**
	 * Final and on a fixed host, so setServerName never changes it.
	 */
	public static final String ADD_URL = "https://www.server.example/en/mobilenews.aspx";
	public static String UPLOAD_URL = "https://" + Constants.SERVER_NAME + "/mobile/UploadPost.aspx";

	public static String LoginListURL = BASEPATH + "Login";
	public static final String POLICY_VALUE = "Capture Images From Online Procedures";
	public static String GetSettingsURL = BASEPATH + "GetSettings";
	public static String GetDepartmentsURL = BASEPATH + "GetDepartmentsPolicy";
	public static String PATIENT_INFO_URL = BASEPATH + "PatientInfo";
	public static String AUDITLOG_URL = BASEPATH + "AuditLog";

	/**
	 * Final and on its own host, so it is not rebuilt when the server name changes.
	 */
	public static final String EXCEPTION_HANDLER_URL = "http://crash-report.example/RestaurantAPI.asmx/addCrashReport";

	/* shared perf FIELDS */
	public static final String LOGIN_PREF = "login_pref";
	public static final String COMMON_PREF = "common_pref";
	public static final String RESTAPP_PREF = "restapp";
	public static final String DEPARTMENT_PREF = "department_pref";
	public static final String SETTING_PREF = "get_setting_pref";
	public static final String DORRIDOR_LOCATIONCOUNTRY = "loccountry";
	public static final String DORRIDOR_LOCATIONCITY = "loccity";
	public static final String DORRIDOR_LOCATIONLAT = "loclat";
	public static final String DORRIDOR_LOCATIONLNG = "loclng";
	public static final String DEPT_LAST_SEL_POS = "dept_last_sel_pos";
	public static String DIR_ERROR_REPORT = "DorriDor Error Report";
	public static String DIR_REQUEST = "DorriDor Request and Response";
	public static String DIR_RESPONSE = "DorriDor Response";
	public static String DIR_CAMERA = "Camera Tracking";

	/* CHECK VALUES */
	public static final String UNKNOWNHOST_EXCEPTION = "UHE";

	/* PATH FIELDS */
	public static final String DATABASEPATH = "/data/data/com.dorridor/databases/";

	/* INTERNET PROPS */
	public static final String Message_NoInternet = "Internet connection is not available.";
	public static final String Message_ServerError = "It seems that there is some problem with request. Please try again.";

	/* DATE FORMAT */
	public static final String DATE_FORMAT = "yyyyMMdd'T'HHmmss";

	/* ORIENTATION VALUES */
	public static final String ORIENTATION_LAND = "landscape";
	public static final String ORIENTATION_PORT = "portrait";

	/* MEDIA TYPE */
	public static final int MEDIA_AUDIO = 1;
	public static final int MEDIA_VIDEO = 2;
	public static final int MEDIA_IMAGE = 3;

	/* CONTENT TYPE */
	public static final String CONTENT_TYPE_AUDIO = "audio/mpeg";
	public static final String CONTENT_TYPE_VIDEO = "video/mp4";
	public static final String CONTENT_TYPE_IMAGE = "image/jpg";

	/* ROUNDED IMAGE VIEW ATTRB */
	public static final int RoundedImageView_android_scaleType = 0;
	public static final int RoundedImageView_corner_radius = 1;
	public static final int RoundedImageView_border_width = 2;
	public static final int RoundedImageView_bordser_color = 3;
	public static final int RoundedImageView_round_background = 4;
	public static final int RoundedImageView_is_oval = 5;

	public static void setServerName(String ServerName) {
		if (ServerName != null && ServerName.length() > 0) {
			SERVER_NAME = ServerName;
		} else {
			SERVER_NAME = "server.example";
		}
		BASEPATH = "https://" + Constants.SERVER_NAME + "/mobile/GW.asmx/";
		UPLOAD_URL = "https://" + Constants.SERVER_NAME + "/mobile/UploadPost.aspx";
		LoginListURL = BASEPATH + "Login";
		GetSettingsURL = BASEPATH + "GetSettings";
		GetDepartmentsURL = BASEPATH + "GetDepartmentsPolicy";
		PATIENT_INFO_URL = BASEPATH + "PatientInfo";
		AUDITLOG_URL = BASEPATH + "AuditLog";
		MEDISEARCH_URL = "https://" + Constants.SERVER_NAME
				+ "/desktop/mobile/mresultwindow.aspx?";
		MEDISEARCH_URL_EXEPTION = "http://" + Constants.SERVER_NAME
				+ "/desktop/mobile/mresultwindow.aspx?";
	}
}
