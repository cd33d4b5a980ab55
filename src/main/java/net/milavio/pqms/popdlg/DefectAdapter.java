/*
 * Adapts a list of defect maps, such as those from DBHelper.getDefectList, to one-line rows
 * showing the value under nameKey. setData swaps in a new list and redraws.
 */
package net.milavio.pqms.popdlg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of a defect picker; each row shows its DEFECT_NM.
 */
public class DefectAdapter extends BaseAdapter {
	private ArrayList<HashMap<String, String>> data;
	private final Context context;
	private final String nameKey;

	public DefectAdapter(ArrayList<HashMap<String, String>> data, Context context) {
		this(data, context, "DEFECT_NM");
	}

	/**
	 * A package-private constructor that shows another key of each map. A row whose map lacks that
	 * key shows empty text.
	 */
	DefectAdapter(ArrayList<HashMap<String, String>> data, Context context, String nameKey) {
		this.data = data;
		this.context = context;
		this.nameKey = nameKey;
	}

	public void setData(ArrayList<HashMap<String, String>> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HashMap<String, String> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids shift whenever setData replaces the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused. The root of simple_list_item_1 is a TextView, so the cast
		// holds.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) convertView).setText(getItem(position).get(nameKey));
		return convertView;
	}
}
