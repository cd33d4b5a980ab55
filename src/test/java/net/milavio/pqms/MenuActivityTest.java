/*
 * Drives the menu screen against the server replacement and small fake HTTP servers. It covers the
 * entry sync of reference tables and its failures, and the version checks that skip unchanged
 * tables. It also covers the manual sync that uploads pending inspections and removes old uploaded
 * ones, the type popups that start the inspection and work-list screens, and logout. Pending
 * inspections are written straight through DBHelper's insert methods. The uploads are then checked
 * in the requests the server recorded and in the SAVE_YN and UPLOAD_DATE columns.
 */
package net.milavio.pqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import net.milavio.common.DBHelper;
import net.milavio.common.MobizUtils;
import net.milavio.pqms.aged.R;
import net.milavio.pqms.worklist.WorkListActivity;

public class MenuActivityTest extends AppTestBase {

	private String text(MenuActivity menu, int id) {
		return ((TextView) menu.findViewById(id)).getText().toString();
	}

	/**
	 * The entry sync loads 5 VIN rows, 2 battery VIN rows and 3 ports, and sets ENC_UPDATE_YN to
	 * Y. It shows the sync day, storage figures and zero work counts, with no dialog.
	 */
	@Test
	public void J1_entrySyncFillsReferenceTablesAndShowsStorageAndCounts() {
		MenuActivity menu = startMenu();
		for (int button : new int[] { R.id.btnInpection, R.id.btnLogView, R.id.btnSync, R.id.btnLogout })
			assertTrue(menu.findViewById(button).isShown());
		assertEquals(5, DBHelper.getTBLcount("TBL_VIN", "", ctx));
		assertEquals(2, DBHelper.getTBLcount("TBL_VIN_BATTERY", "", ctx));
		assertEquals(3, DBHelper.getTBLcount("TBL_PORT", "", ctx));
		assertTrue(DBHelper.getTBLcount("TBL_DEFECT", "", ctx) > 0);
		assertTrue(DBHelper.getTBLcount(DBHelper.TBL_AGED_SHEET, "", ctx) > 0);
		assertTrue(DBHelper.getTBLcount(DBHelper.TBL_BATTERY_SHEET, "", ctx) > 0);
		assertEquals("Y", prefs.getString("ENC_UPDATE_YN", ""));
		assertEquals("Last sync : " + MobizUtils.getToday(), text(menu, R.id.btnSync));
		assertTrue(text(menu, R.id.lb_total).endsWith("GB"));
		assertTrue(text(menu, R.id.lb_able).endsWith("%)"));
		assertEquals("Total Work :0", text(menu, R.id.tbx_total_work));
		assertEquals("Not Upload :0", text(menu, R.id.tbx_nup_work));
		assertNull(dialog());
	}

	@Test
	public void J2_entrySyncFailureShowsErrorAndOkClosesTheScreen() {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored for the second half.
		NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MenuActivity menu = startMenu();
		// With no active network the entry sync shows the wifi message, and OK closes the menu.
		assertEquals(ctx.getString(R.string.msg_error_wifi_status), dialogText());
		pressYes();
		assertTrue(menu.isFinishing());

		// connected, but the server gives an empty reply
		shadowOf(cm).setActiveNetworkInfo(network);
		// With the server stopped, the sync shows a message starting "Data NULL" and leaves
		// ENC_UPDATE_YN unset.
		server.stop();
		menu = startMenu();
		assertTrue(dialogText().startsWith("Data NULL"));
		assertNotEquals("Y", prefs.getString("ENC_UPDATE_YN", ""));
	}

	/** A server whose version reply is the one given and whose every other reply is a bare "100". */
	private HttpServer serveVersions(String versions) throws Exception {
		// Bound to loopback on port 0 so the system picks a free port, which is read back through
		// getAddress.
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		fake.createContext("/", ex -> {
			// The content length is the UTF-8 byte count, not the char count, since each separator
			// character takes three bytes.
			byte[] reply = (ex.getRequestURI().getPath().endsWith("CommonDataSync.jsp") ? versions : "100").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		fake.start();
		prefs.putString("SERVER_URL", "http://localhost:" + fake.getAddress().getPort());
		return fake;
	}

	@Test
	public void J2_malformedVersionOrCodeReplyFailsTheSyncWithADialog() throws Exception {
		// Two malformed version replies are tried: four fields of 1.0, and seven fields led by x.
		// Each ends the sync with an alert whose message is empty. OK closes the menu, and the
		// fake server is stopped before the next pass.
		for (String versions : new String[] { "100|1.0\u25cf1.0\u25cf1.0\u25cf1.0\n", "100|x\u25cf1\u25cf1\u25cf1\u25cf1\u25cf1\u25cf1\n" }) {
			HttpServer fake = serveVersions(versions);
			MenuActivity menu = startMenu();
			assertEquals("", dialogText());
			pressYes();
			assertTrue(menu.isFinishing());
			fake.stop(0);
		}
		// the versions are read, then the code table's reply is too short to hold data
		HttpServer fake = serveVersions("100|1\u25cf1\u25cf1\u25cf1\u25cf1\u25cf1\u25cf1\n");
		startMenu();
		assertEquals("CODE data sync Fail. Please log in.", dialogText());
		fake.stop(0);
	}

	/** A pending inspection as the inspection screen saves it, with one detail and one photo. */
	private String savePending(boolean battery, String vin, String completeYN, File photo) {
		DBHelper db = new DBHelper(ctx);
		db.open();
		db.beginTran();
		// Eighteen master values passed in order; only the VIN and the complete flag vary between
		// calls.
		String[] m = { "AS001", "HMC", "AM001", "Sonata 2.0", vin, "20261215090000", "20261215091000", "", "U1", "R",
				"HU", "20261215", "N", "", "30", "", "", completeYN };
		// Both insert methods return the new master ID, which the detail row takes as its first
		// value.
		String id = battery ? db.InsertInspectionMaster_Battery(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], m[10],
				m[11], m[12], m[13], m[14], m[15], m[16], m[17])
				: db.InsertInspectionMaseter(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], m[10], m[11], m[12],
						m[13], m[14], m[15], m[16], m[17]);
		// Seventeen detail values, among them the master ID, the VIN, S10, item A101 and the codes
		// C101, I101, P101 and L101.
		String[] d = { id, vin, "S10", "A101", "C101", "I101", "P101", "L101", "", "U1", "R", "HU", "20261215", "AM001", "HMC", "Y", "AS001" };
		if (battery) {
			db.InsertInspectionDetail_Battery(d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], d[11], d[12], d[13], d[14], d[15], d[16]);
			// The photo row keeps the raw file path, keyed by master ID, S10 and A101.
			db.InsertInspectionPhoto_Battery(id, "S10", "A101", photo.getPath());
		} else {
			db.InsertInspectionDetail(d[0], d[1], d[2], d[3], d[4], d[5], d[6], d[7], d[8], d[9], d[10], d[11], d[12], d[13], d[14], d[15], d[16]);
			db.InsertInspectionPhoto(id, "S10", "A101", photo.getPath());
		}
		db.endTran();
		db.close();
		return id;
	}

	private File photo(String vin) throws Exception {
		File file = new File(Files.createTempDirectory("shots").toFile(), vin + "_A101_JP_1.jpg");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return file;
	}

	/**
	 * Manual sync uploads each pending master by its complete flag: the aged partial to _Partial
	 * and the battery complete to _Cmple. It then marks master, detail and photo rows saved with
	 * today's upload date and reports one block per type, aged first.
	 */
	@Test
	public void J3_manualSyncUploadsEveryPendingInspectionByItsCompleteFlag() throws Exception {
		MenuActivity menu = startMenu();
		savePending(false, "KMHD141AAPU000001", "N", photo("KMHD141AAPU000001"));
		savePending(true, "KMHL841EEPU000005", "Y", photo("KMHL841EEPU000005"));
		menu.findViewById(R.id.btnSync).performClick();
		waitForTasks();

		assertEquals("Not upload work count : 1\n Upload success count : 1\n Upload    fail count : 0\n"
				+ "Not upload work count : 1\n Upload success count : 1\n Upload    fail count : 0", dialogText());
		Map<String, String> aged = server.received("SaveAgedInspectSheetPhoto_Partial").get(0);
		assertTrue(aged.get("ms_string").startsWith("KMHD141AAPU000001\u25cf20261215\u25cfAM001\u25cfHMC\u25cfHU"));
		// The master string ends with the day 30, two empty fields and the complete flag N.
		assertTrue(aged.get("ms_string").endsWith("\u25cf30\u25cf\u25cf\u25cfN"));
		assertTrue(aged.get("de_string").endsWith("C101\u25cfI101\u25cfP101\u25cfL101\u25cfY\u25cf\u25cfU1\u25cf"));
		// Only the photo's file name is sent, not its path.
		assertEquals("KMHD141AAPU000001_A101_JP_1.jpg", aged.get("files"));
		assertEquals(1, server.received("SaveBatteryInspectSheetPhoto_Cmple").size());
		assertTrue(server.received("SaveBatteryInspectSheetPhoto_Partial").isEmpty());
		String today = MobizUtils.getTodayYYYYMMDD();
		for (String kind : new String[] { "AGED", "BATTERY" }) {
			assertArrayEquals(new String[] { "Y", today }, query("SELECT SAVE_YN, UPLOAD_DATE FROM TBL_" + kind + "_INSPECTION_MASTER").get(0));
			assertEquals("Y", query("SELECT SAVE_YN FROM TBL_" + kind + "_INSPECTION_DTL").get(0)[0]);
			assertEquals("Y", query("SELECT SAVE_YN FROM TBL_" + kind + "_INSPECTION_PHOTO").get(0)[0]);
		}
		assertEquals("Not Upload :0", text(menu, R.id.tbx_nup_work));
	}

	@Test
	public void J3_uploadReplyOtherThan100LeavesTheRowPending() throws Exception {
		MenuActivity menu = startMenu();
		savePending(false, "KMHD141AAPU000001", "N", photo("KMHD141AAPU000001"));
		// every request now reaches an endpoint that answers with the bare server time
		prefs.putString("SERVER_URL", "http://localhost:" + server.port() + "/jsp/tablet/ServerTime.jsp?to=");
		menu.findViewById(R.id.btnSync).performClick();
		waitForTasks();
		assertEquals("Not upload work count : 1\n Upload success count : 0\n Upload    fail count : 1", dialogText());
		assertArrayEquals(new String[] { "N", null }, query("SELECT SAVE_YN, UPLOAD_DATE FROM TBL_AGED_INSPECTION_MASTER").get(0));
		assertEquals("Total Work :1", text(menu, R.id.tbx_total_work));
		assertEquals("Not Upload :1", text(menu, R.id.tbx_nup_work));
	}

	/**
	 * With the server stopped every post fails, yet each pending row is still tried. Two aged
	 * failures and one battery failure are reported, and all three rows stay pending.
	 */
	@Test
	public void J3_failedPostsAreCountedAndTheOtherUploadsStillRun() throws Exception {
		MenuActivity menu = startMenu();
		savePending(false, "KMHD141AAPU000001", "N", photo("KMHD141AAPU000001"));
		savePending(false, "KMHD141AAPU000002", "N", photo("KMHD141AAPU000002"));
		savePending(true, "KMHL841EEPU000005", "Y", photo("KMHL841EEPU000005"));
		server.stop();
		menu.findViewById(R.id.btnSync).performClick();
		waitForTasks();
		assertEquals("Not upload work count : 2\n Upload success count : 0\n Upload    fail count : 2\n"
				+ "Not upload work count : 1\n Upload success count : 0\n Upload    fail count : 1", dialogText());
		assertEquals("Not Upload :3", text(menu, R.id.tbx_nup_work));
	}

	/**
	 * Cleanup during the sync deletes an uploaded master from three days back, with its detail and
	 * photo rows and photo file. It keeps the one from two days back, and with nothing pending no
	 * report dialog shows.
	 */
	@Test
	public void J3_cleanupRemovesOnlyUploadedRowsOlderThanTheCutoffWithTheirPhotos() throws Exception {
		MenuActivity menu = startMenu();
		File oldPhoto = photo("KMHD141AAPU000001");
		File youngPhoto = photo("KMHD141AAPU000002");
		String old = savePending(false, "KMHD141AAPU000001", "N", oldPhoto);
		String young = savePending(false, "KMHD141AAPU000002", "N", youngPhoto);
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		// Both rows are marked uploaded by hand, the old one three days back and the young one
		// two.
		db.execSQL("UPDATE TBL_AGED_INSPECTION_MASTER SET SAVE_YN='Y', UPLOAD_DATE=? WHERE ID=?", new Object[] { MobizUtils.getTodayYYYYMMDD2(-3), old });
		db.execSQL("UPDATE TBL_AGED_INSPECTION_MASTER SET SAVE_YN='Y', UPLOAD_DATE=? WHERE ID=?", new Object[] { MobizUtils.getTodayYYYYMMDD2(-2), young });
		db.execSQL("UPDATE TBL_AGED_INSPECTION_PHOTO SET SAVE_YN='Y'");
		db.execSQL("UPDATE TBL_AGED_INSPECTION_DTL SET SAVE_YN='Y'");
		db.close();

		menu.findViewById(R.id.btnSync).performClick();
		waitForTasks();
		assertFalse(oldPhoto.exists());
		assertTrue(youngPhoto.exists());
		for (String table : new String[] { "MASTER", "DTL", "PHOTO" })
			assertEquals(young, query("SELECT ID FROM TBL_AGED_INSPECTION_" + table).get(0)[0]);
		assertEquals(1, DBHelper.getTBLcount(DBHelper.TBL_AGED_INSP_PHOTO, "", ctx));
		assertNull(dialog());
	}

	/**
	 * The second entry sync reloads a table only when the served version is newer than the stored
	 * one. Lowering VIN_DYNC_DATE to 0.5 brings the 5 VIN rows back. The emptied port table, whose
	 * stored version is unchanged, stays empty.
	 */
	@Test
	public void J1_syncSkipsTablesWhoseVersionIsNotNewer() {
		startMenu();
		SQLiteDatabase db = new DBHelper(ctx).getWritableDatabase();
		db.execSQL("DELETE FROM TBL_PORT");
		db.execSQL("DELETE FROM TBL_VIN");
		db.close();
		prefs.putString("VIN_DYNC_DATE", "0.5");
		startMenu();
		assertEquals(5, DBHelper.getTBLcount("TBL_VIN", "", ctx));
		assertEquals(0, DBHelper.getTBLcount("TBL_PORT", "", ctx));
	}

	/**
	 * The battery entry of the inspection popup starts MainActivity with Type WORK_TYPE_BATTERY.
	 */
	@Test
	public void J4_inspectionButtonOpensTheInspectionOfTheChosenType() {
		MenuActivity menu = startMenu();
		Intent started = choose(menu, R.id.btnInpection, R.id.itemBatteryMaint);
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(MenuActivity.WORK_TYPE_BATTERY, started.getStringExtra("Type"));
	}

	/**
	 * The aged work list shows the saved inspection as VIN plus model, then work date, Partial and
	 * Not uploaded. The battery list has no saved rows and is empty.
	 */
	@Test
	public void J5_workListShowsTheSavedInspectionsOfTheChosenType() throws Exception {
		MenuActivity menu = startMenu();
		savePending(false, "KMHD141AAPU000001", "N", photo("KMHD141AAPU000001"));
		Intent started = choose(menu, R.id.btnLogView, R.id.itemAgedMaint);
		assertEquals("AGED", started.getStringExtra("Type"));
		WorkListActivity list = Robolectric.buildActivity(WorkListActivity.class, started).setup().get();
		assertEquals(1, list.getListAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) list.getListAdapter().getItem(0);
		assertEquals("KMHD141AAPU000001  Sonata 2.0", row.get("TITLE"));
		assertEquals("20261215  Partial  Not uploaded", row.get("STATE"));

		started = choose(menu, R.id.btnLogView, R.id.itemBatteryMaint);
		list = Robolectric.buildActivity(WorkListActivity.class, started).setup().get();
		assertEquals(0, list.getListAdapter().getCount());
	}

	/**
	 * Logout asks first, and No keeps the menu. Once a row is not uploaded, back press asks with a
	 * different message, and Yes closes the menu.
	 */
	@Test
	public void J6_logoutAsksFirstWithOtherTextWhileRowsAreNotUploaded() throws Exception {
		MenuActivity menu = startMenu();
		menu.findViewById(R.id.btnLogout).performClick();
		assertEquals(ctx.getString(R.string.msg_logout_question), dialogText());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());

		savePending(true, "KMHL841EEPU000005", "N", photo("KMHL841EEPU000005"));
		menu.onBackPressed();
		assertEquals(ctx.getString(R.string.msg_logout_exist_data), dialogText());
		pressYes();
		assertTrue(menu.isFinishing());
	}
}
