/*
 * Rows of the model chooser, built by DefectAdapter with each row showing its MODEL_NM column.
 */
package net.milavio.pqms.popdlg;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The rows of the model chooser; each row shows its MODEL_NM.
 */
public class GridAdapter extends DefectAdapter {

	public GridAdapter(ArrayList<HashMap<String, String>> data, Context context) {
		super(data, context, "MODEL_NM");
	}
}
