/*
 * Lets ArrayAdapter inflate and recycle rows, then sets each row's text and background from its
 * MaintDay.
 */
package net.milavio.pqms.maintday;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the maintenance-day dialog: the day on its colour.
 */
public class MaintDayAdapter extends ArrayAdapter<MaintDay> {

	public MaintDayAdapter(Context context, int resource, MaintDay[] days) {
		super(context, resource, days);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The resource must be a layout whose root is a TextView, or this cast throws
		// ClassCastException.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getDay());
		row.setBackgroundResource(getItem(position).drawable);
		return row;
	}
}
