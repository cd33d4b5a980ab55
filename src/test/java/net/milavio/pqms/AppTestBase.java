/*
 * Base for the app's Robolectric tests. Each test gets a fresh InspectionServer, the application
 * context and a MobizPrefUtils whose SERVER_URL points at that server, and the server is stopped
 * after the test. The helpers drive the screens as a person would: opening the menu, choosing
 * popup entries, typing a VIN, picking from list dialogs and ticking sheet rows. After each action
 * they idle the main looper, or poll it until background work ends. openInspection keeps the
 * inspection screen's controller so a test can recreate it.
 */
package net.milavio.pqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;

import java.util.List;
import java.util.function.BooleanSupplier;

import inspection.InspectionServer;
import net.milavio.common.DBHelper;
import net.milavio.common.MobizPrefUtils;
import net.milavio.pqms.aged.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * Starts the server replacement on a free port, points the app's server setting at it, and drives
 * the screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected InspectionServer server;
	protected Context ctx;
	protected MobizPrefUtils prefs;
	/**
	 * Set by openInspection and null until a test opens an inspection screen.
	 */
	protected ActivityController<MainActivity> inspection;

	@Before
	public void startServer() throws Exception {
		server = InspectionServer.start(0);
		ctx = RuntimeEnvironment.getApplication();
		prefs = new MobizPrefUtils(ctx);
		// The app reads its server address from this setting, so it must be written before any
		// screen starts.
		prefs.putString("SERVER_URL", "http://localhost:" + server.port());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; the app's AsyncTasks run on real threads. */
	protected static void waitFor(BooleanSupplier condition) {
		// Gives up after twenty seconds. The condition is checked before the deadline, so one that
		// turns true on the last poll still passes.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Runs posted main-thread work, such as an AsyncTask's result callback, before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until no progress dialog shows: the screen's background task has ended. */
	protected static void waitForTasks() {
		waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/** The alert shown last that still shows, progress dialogs aside; null when none. */
	protected static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Scans from the newest shown dialog back, so a stacked alert wins over one beneath it.
		// ProgressDialog is an AlertDialog subclass, so it has to be excluded by hand.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
				return (AlertDialog) d;
		}
		return null;
	}

	protected static String dialogText() {
		AlertDialog d = dialog();
		// A shown alert with no message yields the text "null" through String.valueOf.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	protected static void press(int button) {
		// Needs an alert showing; with none, dialog() is null and this throws. The idle lets work
		// posted by the button's listener run.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void pressYes() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	protected MenuActivity startMenu() {
		// Starts MenuActivity with the package's launcher intent. setup runs it to resumed, and
		// waitForTasks lets its entry sync finish.
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
		waitForTasks();
		return menu;
	}

	/** Chooses an entry of the popup that the button opened; returns the screen it started. */
	protected static Intent choose(Activity from, int button, int item) {
		from.findViewById(button).performClick();
		// Fires the menu item as if tapped. The next started activity is null when the item starts
		// none.
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
		return shadowOf(from).getNextStartedActivity();
	}

	/** Home screen (with its sync), then the inspection screen of the type, as the menu starts it. */
	protected MainActivity openInspection(int typeItem) {
		Intent intent = choose(startMenu(), R.id.btnInpection, typeItem);
		inspection = Robolectric.buildActivity(MainActivity.class, intent).setup();
		return inspection.get();
	}

	protected static void enterVin(MainActivity a, String vin) {
		EditText et = a.findViewById(R.id.etVinNo);
		et.setText(vin);
		// A key-down of ENTER starts the lookup here; the IME search action is the other route.
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitForTasks();
	}

	/** Chooses the entry of the open list dialog whose row shows the text. */
	protected static void chooseInDialog(String text) {
		AlertDialog d = dialog();
		ListAdapter list = d.getListView().getAdapter();
		for (int i = 0; i < list.getCount(); i++) {
			// A null convertView makes a fresh row each time, and only rows that are plain
			// TextViews can match.
			View row = list.getView(i, null, d.getListView());
			if (row instanceof android.widget.TextView && text.equals(((android.widget.TextView) row).getText().toString())) {
				shadowOf(d).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no entry " + text);
	}

	/** VIN, model search, and the maintenance day chosen: the sheet is drawn. */
	protected static void drawSheet(MainActivity a, String vin, String day) {
		enterVin(a, vin);
		chooseInDialog(day);
	}

	protected static InspactionAdapter sheet(MainActivity a) {
		ExpandableListView lv = a.findViewById(R.id.expandableListView1);
		return (InspactionAdapter) lv.getExpandableListAdapter();
	}

	/** The row the list would show for the item. */
	protected static View row(MainActivity a, int group, int child) {
		// A fresh view built from the adapter's current item state with no convertView, so it
		// reflects every earlier change.
		return sheet(a).getChildView(group, child, false, null, a.findViewById(R.id.expandableListView1));
	}

	protected static void tick(MainActivity a, int group, int child) {
		// The click lands on a row never attached to the list, yet J10 sees it change the
		// adapter's item.
		row(a, group, child).findViewById(R.id.inspectionCheck).performClick();
	}

	protected static void pickDefect(MainActivity a, int group, int child, int picker, String name) {
		row(a, group, child).findViewById(picker).performClick();
		chooseInDialog(name);
	}

	protected List<String[]> query(String sql) {
		return DBHelper.select(ctx, sql);
	}
}
