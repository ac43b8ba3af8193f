/*
 * Lets the user pick one phone contact and returns it to the calling screen, together with the
 * patient object this screen was started with. onCreate runs init to find the views and attach the
 * list click listener and search watcher, then bindContacts copies every phone row from the
 * contacts provider into listContact. Typing in the search box rebuilds the shown list from
 * listContact. Tapping a row puts its tag on the OK button, and the OK click sends that tag back
 * as the result. onPause and onResume share a session deadline in common_pref: leaving the screen
 * stores a new timeout, and returning after the deadline has passed sends the user to
 * LoginActivity.
 */
package com.dorridor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorridor.adapter.AdpContact;
import com.dorridor.classes.ClassContact;
import com.dorridor.classes.ClassPatient;
import com.dorridor.utils.ClickEvent;
import com.dorridor.utils.PrefUtil;
import com.dorridor.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class ContactActivity extends GlobalActivtiy implements ClickEvent {

	ListView listiew_contact;
	ArrayList<ClassContact> listContact;
	Button btn_ok;
	EditText edt_search;
	ImageView img_clear_search;
	LinearLayout lin_clear_search, lin_searchpanel;
	ClassPatient clsPatient;
	SharedPreferences commonPref;
	/**
	 * isProtected mirrors the protection preference. checkTimeOut becomes true once the stored
	 * deadline has passed, and is cleared before the screen closes through back or OK.
	 */
	boolean isProtected = true,checkTimeOut=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		util.setupOutSideTouchHideKeyboard(findViewById(R.id.parent));
		init();
		// init must run before bindContacts, which fills listContact and the list view that init
		// sets up; the patient extra is only echoed back in the result.
		clsPatient = (ClassPatient) getIntent().getSerializableExtra("patient");
		bindContacts();
	}

	private void init() {
		try {
			commonPref = getSharedPreferences("common_pref", MODE_PRIVATE);
			listContact = new ArrayList<ClassContact>();
			isProtected = commonPref.getBoolean("protection", true);
			// When protection is on, which is also the default when the key is absent, FLAG_SECURE
			// keeps the window out of screenshots and non-secure displays.
			if (isProtected) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}
			listiew_contact = (ListView) findViewById(R.id.listiew_contact);
			img_clear_search = (ImageView) findViewById(R.id.img_clear_search);
			edt_search = (EditText) findViewById(R.id.edt_search);
			lin_clear_search = (LinearLayout) findViewById(R.id.lin_clear_search);
			lin_searchpanel = (LinearLayout) findViewById(R.id.lin_searchpanel);
			btn_ok = (Button) findViewById(R.id.btn_ok);

			listiew_contact
					.setOnItemClickListener(mOnItemClickListener);

			edt_search.addTextChangedListener(textWatcher);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// The adapter is whichever one was set last, full or filtered, so position indexes
			// into the list currently on screen.
			AdpContact adapter = (AdpContact) listiew_contact
					.getAdapter();

			adapter.setSelectedPosition(position);
			util.hideKeyboard(edt_search);
			TextView txt_name = (TextView) v.findViewById(R.id.txt_name);
			// The row's name view carries the tag that clickEvent later casts to ClassContact and
			// returns; OK is enabled only after a row is picked.
			btn_ok.setTag(txt_name.getTag());
			Util.setEnabled(btn_ok);

		}
	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			TextView txt_no_record = (TextView) findViewById(R.id.txt_no_record);
			String searchStr = s.toString();
			if (searchStr != null && searchStr.length() > 0) {
				lin_clear_search.setVisibility(View.VISIBLE);
				img_clear_search
						.setImageResource(R.drawable.icon_search_clear);
			} else {
				lin_clear_search.setVisibility(View.INVISIBLE);
			}
			// Match contacts whose name or digits-only phone number starts with the search text
			ArrayList<ClassContact> list = new ArrayList<>();
			// An empty search matches every contact, since any string starts with an empty prefix.
			// For the phone "+1 (555) 234", phoneNo becomes "1555234", so a search for "155"
			// matches it.
			for (int i = 0; i < listContact.size(); i++) {
				ClassContact clsContact = listContact.get(i);
				String phoneNo = clsContact.phone.replaceAll("[^0-9]", "");
				if (clsContact.name.toLowerCase().startsWith(
						searchStr.toLowerCase().trim())
						|| phoneNo.startsWith(searchStr.toLowerCase().trim())) {
					list.add(clsContact);
				}

			}
			if (list.size() > 0) {
				listiew_contact.setVisibility(View.VISIBLE);
				txt_no_record.setVisibility(View.GONE);
				AdpContact adapter = new AdpContact(ContactActivity.this,
						list);
				listiew_contact.setAdapter(adapter);
			} else {
				listiew_contact.setVisibility(View.GONE);
				txt_no_record.setVisibility(View.VISIBLE);
			}
			// Rebuilding the list invalidates any earlier selection, so OK loses its tag and stays
			// disabled until a row is tapped again.
			btn_ok.setTag(null);
			Util.setDisable(btn_ok);

		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		setIdleTimer();
	}
	@Override
	protected void onResume() {
		super.onResume();
		checkTimeOut();
		// An expired session replaces this screen with LoginActivity.
		if (checkTimeOut == true) {
			timeOutLogin();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		checkTimeOut = false;
		finish();
	}
	@Override
	public void clickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.lin_clear_search:
			edt_search.setText("");
			break;
		case R.id.btn_ok:
			// With no row selected the tag is null and the click does nothing.
			if (v.getTag() != null) {
				ClassContact clsContact = (ClassContact) v.getTag();
				checkTimeOut=false;
				Intent intent = new Intent();
				intent.putExtra("contact", clsContact);
				intent.putExtra("patient", clsPatient);
				// ThumbnailsScreenActivity.REQ_CODE_CONTACT is sent as the result code, so the
				// caller has to test the result code against that constant.
				setResult(ThumbnailsScreenActivity.REQ_CODE_CONTACT, intent);
				finish();
			}
			break;

		default:
			break;
		}
	}

	public void MessageBoxClick(View v) {
		// The shared dialog is hidden for whatever button was pressed.
		cm.hide();
		switch (v.getId()) {
		default:
			break;
		}
	}

	public void bindContacts() {
		TextView txt_no_record = (TextView) findViewById(R.id.txt_no_record);
		// The query returns phone-number rows rather than contacts, sorted by display name, so a
		// contact with two numbers appears as two entries.
		Cursor phones = getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		// A null cursor, or one with no rows, hides both the list and the search panel and shows
		// the no-record text instead.
		if (phones != null && phones.moveToFirst()) {
			listiew_contact.setVisibility(View.VISIBLE);
			lin_searchpanel.setVisibility(View.VISIBLE);
			txt_no_record.setVisibility(View.GONE);
			do {
				ClassContact clsContact = new ClassContact();
				clsContact.name = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				clsContact.phone = phones.getString(phones
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

				listContact.add(clsContact);
			} while (phones.moveToNext());
			listiew_contact.setVisibility(View.VISIBLE);
			lin_searchpanel.setVisibility(View.VISIBLE);
			txt_no_record.setVisibility(View.GONE);
			AdpContact adapter = new AdpContact(ContactActivity.this, listContact);
			listiew_contact.setAdapter(adapter);
		} else {
			listiew_contact.setVisibility(View.GONE);
			lin_searchpanel.setVisibility(View.GONE);
			txt_no_record.setVisibility(View.VISIBLE);
		}
		// The cursor is closed on both branches, after all of its rows have been copied into
		// ClassContact objects.
		if (phones != null) {
			phones.close();
		}
		// OK starts disabled; onItemClick enables it.
		Util.setDisable(btn_ok);
	}
	public void checkTimeOut() {
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		// With no stored deadline, the default 0 is earlier than any current time, so the session
		// counts as expired.
		long session = commonPref.getLong("sessionTimeOut", 0);
		if (now > session) {
			checkTimeOut = true;
		}
	}
	public void timeOutLogin() {
		Intent intent = new Intent(ContactActivity.this, LoginActivity.class);
		// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, so older versions use CLEAR_TOP.
		// In both cases the login screen starts in a new task and this screen finishes.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		finish();
	}
	public void setIdleTimer() {
		// Passes the SessionExpieredSeconds setting to PrefUtil.setSessionTimeOut. If reading the
		// setting throws, the error is printed and this call stores no new timeout.
		JSONObject getSettingDetail = PrefUtil.getGetSettingDetail(commonPref);
		try {
			PrefUtil.setSessionTimeOut(getSettingDetail.getString(
					"SessionExpieredSeconds").toString(), commonPref);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
