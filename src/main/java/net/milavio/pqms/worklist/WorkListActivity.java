/*
 * Lists the saved inspection masters of one work type as two-line rows, newest first. onCreate
 * picks the master table from the "Type" extra and reads six columns through a readable DBHelper
 * database. It turns each record into a TITLE and STATE map and hands the list to a SimpleAdapter.
 * value decodes a column only when that record's ENC_YN is "Y".
 */
package net.milavio.pqms.worklist;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.milavio.common.Base64Util;
import net.milavio.common.DBHelper;
import net.milavio.pqms.MenuActivity;

/**
 * The saved inspections of the work type in the "Type" extra, newest first.
 */
public class WorkListActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String type = getIntent().getStringExtra("Type");
		setTitle(type);
		// Any type other than WORK_TYPE_AGED, null included, reads the battery master table.
		String table = MenuActivity.WORK_TYPE_AGED.equals(type) ? DBHelper.TBL_AGED_INSP_MASTER : DBHelper.TBL_BATTERY_INSP_MASTER;

		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = new DBHelper(this).getReadableDatabase();
		// ID DESC puts the highest ID first, so the newest saved master heads the list.
		Cursor c = db.query(table, new String[] { "VIN_NO", "MODEL_NM", "WORK_DATE", "COMPLETE_YN", "SAVE_YN", "ENC_YN" },
				null, null, null, null, "ID DESC");
		while (c.moveToNext()) {
			boolean isEnc = "Y".equals(c.getString(5));
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("TITLE", value(c, 0, isEnc) + "  " + value(c, 1, isEnc));
			// WORK_DATE goes through value, but COMPLETE_YN and SAVE_YN are read raw. A record
			// with COMPLETE_YN "Y" and SAVE_YN "N" ends its STATE with "Complete  Not uploaded".
			row.put("STATE", value(c, 2, isEnc) + "  " + ("Y".equals(c.getString(3)) ? "Complete" : "Partial") + "  "
					+ ("Y".equals(c.getString(4)) ? "Uploaded" : "Not uploaded"));
			rows.add(row);
		}
		c.close();
		// The cursor is closed before the database, and every row is already copied into maps, so
		// the adapter needs neither.
		db.close();
		setListAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "TITLE", "STATE" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	private static String value(Cursor c, int column, boolean isEnc) {
		return isEnc ? Base64Util.decode(c.getString(column)) : c.getString(column);
	}
}
