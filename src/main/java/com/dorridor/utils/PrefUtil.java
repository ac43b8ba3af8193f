/*
 * Reads and writes app state in a SharedPreferences that the caller supplies. That state covers
 * location fields, login, settings and department JSON, the last chosen department, several
 * boolean flags, the server name, the URL type and a session deadline. JSON values are stored as
 * their toString text under fixed keys and parsed back on read. The JSON getters return null when
 * the stored text is missing, cleared or unparsable. Each clear method writes an empty string
 * instead of removing the key, so a later get parses that empty text, fails and returns null.
 * Writers use commit(), which writes synchronously, and the class keeps no state of its own.
 */
package com.dorridor.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefUtil {
	/**
	 * Absent keys read as empty strings, so the result holds all four location keys whether or not
	 * a location was ever saved.
	 */
	public static JSONObject getCurrentLocation(SharedPreferences pref)
	{
		JSONObject mJsnObj = null;
		try {
			mJsnObj = new JSONObject();
			mJsnObj.put(Constants.DORRIDOR_LOCATIONCOUNTRY, pref.getString(Constants.DORRIDOR_LOCATIONCOUNTRY, ""));
			mJsnObj.put(Constants.DORRIDOR_LOCATIONCITY, pref.getString(Constants.DORRIDOR_LOCATIONCITY, ""));
			mJsnObj.put(Constants.DORRIDOR_LOCATIONLAT, pref.getString(Constants.DORRIDOR_LOCATIONLAT, ""));
			mJsnObj.put(Constants.DORRIDOR_LOCATIONLNG, pref.getString(Constants.DORRIDOR_LOCATIONLNG, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mJsnObj;
	}

	/**
	 * Only keys present in locationDetail are written; stored values for absent keys are kept. If a
	 * read throws, commit is skipped and nothing is saved.
	 */
	public static void saveCurrentLocation(SharedPreferences pref, JSONObject locationDetail) {
		SharedPreferences.Editor e = pref.edit();
		try {
			if (locationDetail.has(Constants.DORRIDOR_LOCATIONCOUNTRY)) {
				e.putString(Constants.DORRIDOR_LOCATIONCOUNTRY, locationDetail.getString(Constants.DORRIDOR_LOCATIONCOUNTRY));
			}
			if (locationDetail.has(Constants.DORRIDOR_LOCATIONCITY)) {
				e.putString(Constants.DORRIDOR_LOCATIONCITY, locationDetail.getString(Constants.DORRIDOR_LOCATIONCITY));
			}
			if (locationDetail.has(Constants.DORRIDOR_LOCATIONLAT)) {
				e.putString(Constants.DORRIDOR_LOCATIONLAT, locationDetail.getString(Constants.DORRIDOR_LOCATIONLAT));
			}
			if (locationDetail.has(Constants.DORRIDOR_LOCATIONLNG)) {
				e.putString(Constants.DORRIDOR_LOCATIONLNG, locationDetail.getString(Constants.DORRIDOR_LOCATIONLNG));
			}
			e.commit();
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Blanks the four location values rather than removing them, so getCurrentLocation afterwards
	 * returns four empty strings.
	 */
	public static void clearCurrentLocation(SharedPreferences sPrefLogin) {
		SharedPreferences.Editor e = sPrefLogin.edit();
		e.putString(Constants.DORRIDOR_LOCATIONCOUNTRY, "");
		e.putString(Constants.DORRIDOR_LOCATIONCITY, "");
		e.putString(Constants.DORRIDOR_LOCATIONLAT, "");
		e.putString(Constants.DORRIDOR_LOCATIONLNG, "");
		e.commit();
	}

	public static void saveLoginDetail(SharedPreferences pref, JSONObject loginDetail) {
		SharedPreferences.Editor e = pref.edit();
		try {
			// toString stores the JSON text; getLoginDetail parses it back.
			e.putString("loginDetail", loginDetail.toString());
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns null when nothing valid is stored: the missing-key default and the cleared value are
	 * both empty text, which JSONObject cannot parse. The exception is only printed.
	 */
	public static JSONObject getLoginDetail(SharedPreferences pref) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(pref.getString("loginDetail", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}

	public static void clearLoginDetail(SharedPreferences sPrefLogin) {
		SharedPreferences.Editor e = sPrefLogin.edit();
		e.putString("loginDetail", "");
		e.commit();
	}

	public static void saveGetSettingDetail(SharedPreferences pref, JSONObject settingDetail) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putString("GetSettingDetail", settingDetail.toString());
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		pref.getString("GetSettingDetail", "");
	}

	/**
	 * Same parse-or-null rule as getLoginDetail, applied to the stored settings text.
	 */
	public static JSONObject getGetSettingDetail(SharedPreferences pref) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(pref.getString("GetSettingDetail", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}

	public static void clearGetSettingDetail(SharedPreferences sPrefLogin) {
		SharedPreferences.Editor e = sPrefLogin.edit();
		e.putString("GetSettingDetail", "");
		e.commit();
	}

	/**
	 * Keeps a JSONArray rather than an object; getDepartmentDetail parses it back as an array.
	 */
	public static void saveDepartmentDetail(SharedPreferences pref, JSONArray departmentDetail) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putString("departmentDetail", departmentDetail.toString());
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * An empty or non-array value yields a printed JSONException and a null return.
	 */
	public static JSONArray getDepartmentDetail(SharedPreferences pref) {
		JSONArray departmentDetail = null;
		try {
			departmentDetail = new JSONArray(pref.getString("departmentDetail", ""));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return departmentDetail;
	}

	public static void clearDepartmentDetail(SharedPreferences sPrefLogin) {
		SharedPreferences.Editor e = sPrefLogin.edit();
		e.putString("departmentDetail", "");
		e.commit();
	}

	/**
	 * Catches any Exception rather than only JSONException, so every parse failure ends in null.
	 */
	public static JSONObject getLastDept(SharedPreferences pref) {
		JSONObject dept = null;
		try {
			dept = new JSONObject(pref.getString("last_dept", ""));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return dept;
	}

	/**
	 * No try block, unlike the other savers, so a null jObj throws NullPointerException to the
	 * caller.
	 */
	public static void saveLastDept(SharedPreferences pref, JSONObject jObj) {
		SharedPreferences.Editor e = pref.edit();
		e.putString("last_dept", jObj.toString());
		e.commit();
	}

	public static void clearLastDept(SharedPreferences sPrefLogin) {
		SharedPreferences.Editor e = sPrefLogin.edit();
		e.putString("last_dept", "");
		e.commit();
	}

	/**
	 * Writes the flag first, then a separate "isTabSet" marker, each with its own commit. If the
	 * second commit is not reached, the flag is saved without the marker.
	 */
	public static void setIsTab(SharedPreferences pref, boolean isTab) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putBoolean("isTab", isTab);
			e.commit();
			e.putString("isTabSet", "true");
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static void setIsCamAllowed(SharedPreferences pref, boolean isCamAllowed) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putBoolean("isCamAllowed", isCamAllowed);
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static void setGeoPreferenses(SharedPreferences pref, boolean getGeo) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putBoolean("geoPreferenses", getGeo);
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * On a parse failure the raw stored text is logged under the tag "jason" before null is
	 * returned.
	 */
	public static JSONObject getPacsPreferences(SharedPreferences pref) {
		JSONObject jobj = null;
		try {
			jobj = new JSONObject(pref.getString("getPacsPreferences", ""));
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("jason",pref.getString("getPacsPreferences", pref.getString("getPacsPreferences", "")));
		}
		return jobj;
	}

	public static void clearPacsPreferences(SharedPreferences sPrefLogin) {
		SharedPreferences.Editor e = sPrefLogin.edit();
		e.putString("getPacsPreferences", "");
		e.commit();
	}

	/**
	 * Stores an absolute deadline in epoch milliseconds, not a duration. A non-numeric string
	 * throws NumberFormatException, which this method does not catch. The multiplication runs in
	 * long, so large second counts do not overflow int.
	 */
	public static void setSessionTimeOut(String sessionExpiered,
			SharedPreferences mSharedSessionTimeOue) {

		long session_max_seconds = Integer.parseInt(sessionExpiered.toString());
		Calendar c = Calendar.getInstance();
		long t = c.getTimeInMillis();
		// Example: "300" with the clock at t gives t + 300000, five minutes ahead.
		long when_to_stop_session = t + session_max_seconds * 1000;
		SharedPreferences.Editor l = mSharedSessionTimeOue.edit();
		l.putLong("sessionTimeOut", when_to_stop_session);
		l.commit();
	}
	public static void setIsProtected(SharedPreferences pref, boolean isProtected) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putBoolean("protection", isProtected);
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Only stores the name; the URLs in Constants are rebuilt by Constants.setServerName.
	 */
	public static void setServer(SharedPreferences pref, String ServerName) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putString("serverName", ServerName);
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static void setURLtype(SharedPreferences pref, int URLType) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putInt("URLType", URLType);
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public static void setIsLogin(SharedPreferences pref, boolean isLogin) {
		SharedPreferences.Editor e = pref.edit();
		try {
			e.putBoolean("isLogin", isLogin);
			e.commit();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Returns false when the flag has never been written.
	 */
	public static boolean getIsLogin(SharedPreferences pref) {
		boolean isLogin;
		isLogin = pref.getBoolean("isLogin",false);
		return isLogin;
	}
}
