/*
 * Rows are recycled: getView reuses convertView and rewrites both texts, the tag and the
 * background for every position. That way a reused row never keeps another contact's data or tint.
 * selectedPosition starts at -1, which matches no row, and only setSelectedPosition changes it.
 * The list is held by reference, so a caller that changes it must call notifyDataSetChanged
 * itself.
 */
package com.dorridor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorridor.R;
import com.dorridor.classes.ClassContact;

import java.util.ArrayList;

/**
 * List adapter over contacts. Each row shows the name in txt_name, which also carries the
 * ClassContact as its tag, and the phone in txt_phone. The selected row is tinted.
 */
public class AdpContact extends BaseAdapter {

	Context context;
	ArrayList<ClassContact> listContact;
	int selectedPosition = -1;

	public AdpContact(Context context, ArrayList<ClassContact> listContact) {
		this.context = context;
		this.listContact = listContact;
	}

	@Override
	public int getCount() {
		return listContact.size();
	}

	@Override
	public Object getItem(int position) {
		return listContact.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list is reordered.
		return position;
	}

	/**
	 * Marks the row at position as chosen and redraws the list.
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.list_item_contact, parent, false);
		}
		ClassContact clsContact = listContact.get(position);
		TextView txt_name = (TextView) convertView.findViewById(R.id.txt_name);
		TextView txt_phone = (TextView) convertView.findViewById(R.id.txt_phone);
		txt_name.setText(clsContact.name);
		// The tag lets a click handler read the contact from the name view without knowing the
		// position.
		txt_name.setTag(clsContact);
		txt_phone.setText(clsContact.phone);
		// Unselected rows are set to transparent, which clears a tint left on a recycled view.
		convertView.setBackgroundColor(position == selectedPosition ? Color
				.parseColor("#CCE5FF") : Color.TRANSPARENT);
		return convertView;
	}
}
