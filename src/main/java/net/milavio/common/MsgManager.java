/*
 * Builds and shows an alert dialog in one call and returns it so callers can dismiss it. A null
 * listener makes its button simply close the dialog, and a null title leaves the dialog untitled.
 */
package net.milavio.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MsgManager {

	public static AlertDialog showDialog(Context context, String msg, DialogInterface.OnClickListener ok) {
		return showDialog(context, null, msg, ok);
	}

	public static AlertDialog showDialog(Context context, String title, String msg, DialogInterface.OnClickListener ok) {
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, ok).show();
	}

	public static AlertDialog showDialog(Context context, String msg) {
		return showDialog(context, null, msg, null);
	}

	public static AlertDialog showDialogYesNo(Context context, String msg, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		// The Yes and No labels come from the platform's strings.
		return new AlertDialog.Builder(context).setMessage(msg)
				.setPositiveButton(android.R.string.yes, yes)
				.setNegativeButton(android.R.string.no, no).show();
	}
}
