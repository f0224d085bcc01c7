/*
 * Shows a list of Friend_history entries as one checkbox per row, labelled with the username and
 * ticked by the selected flag. getView reuses a recycled row when it gets one and inflates the
 * layout otherwise.
 */
package com.example.mapstest;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.mapstest.mapmec.R;

import java.util.ArrayList;

public class History_adapter extends ArrayAdapter<Friend_history> {
	Context context;
	int layoutResourceId;
	ArrayList<Friend_history> data = new ArrayList<Friend_history>();

	public History_adapter(Context context, int layoutResourceId, ArrayList<Friend_history> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// The cast fails unless the context passed in is an Activity; a null row means there is no
		// recycled view to reuse.
		if (row == null)
			row = ((Activity) context).getLayoutInflater().inflate(layoutResourceId, parent, false);

		Friend_history friend = data.get(position);
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.friend_checkBox);
		checkBox.setText(friend.getUsername());
		// The tick is set on every call, so a recycled row never keeps the state of the entry it
		// showed before.
		checkBox.setChecked(friend.getSelected());
		return row;
	}
}
