/*
 * Drives the inspection screen through the server replacement and the local database. It covers
 * VIN lookup and model choice, the maintenance-day list, the defect pickers on each sheet row,
 * photos, partial and complete saves, and the checks that refuse a save. It also covers clearing
 * and leaving the screen, the Bluetooth scanner and rotation. Each test opens the screen from the
 * menu, so the menu's entry sync has already filled the reference tables. Outcomes are read from
 * widgets, adapter items, the dialogs shown, database rows and the requests the server recorded.
 */
package net.milavio.pqms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;

import net.milavio.common.Base64Util;
import net.milavio.common.MobizUtils;
import net.milavio.common.photo;
import net.milavio.pqms.aged.R;

public class MainActivityTest extends AppTestBase {
	/**
	 * A VIN the server knows; it resolves to a known model and drives the aged-type tests.
	 */
	static final String SONATA_VIN = "KMHD141AAPU000001";
	/**
	 * A VIN used with the battery type in J13.
	 */
	static final String IONIQ_VIN = "KMHL841EEPU000005";

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * Counts the rows the current dialog's list holds, after any search text has filtered it.
	 */
	private static int listCount() {
		return dialog().getListView().getAdapter().getCount();
	}

	/**
	 * Writes three bytes into a new temp directory, so the file exists until the screen deletes
	 * it.
	 */
	private static File photoFile(String name) throws Exception {
		File file = new File(Files.createTempDirectory("shots").toFile(), name);
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		return file;
	}

	/**
	 * Entering a known VIN fills the model and opens a four-entry day chooser. Choosing 30 shows
	 * the day and draws three sections: the first row is A101, and the last section ends with the
	 * complete row.
	 */
	@Test
	public void J7_vinLookupShowsModelAndDrawsTheSheetOfTheChosenDay() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		enterVin(a, SONATA_VIN);
		assertEquals("Sonata 2.0", text(a, R.id.etModelName));
		assertEquals("Please choose one maintenance date", String.valueOf(shadowOf(dialog()).getTitle()));
		assertEquals(4, listCount());

		chooseInDialog("30");
		InspactionAdapter sheet = sheet(a);
		assertEquals(3, sheet.getGroupCount());
		assertEquals("Exterior", sheet.getGroup(0));
		assertEquals("Engine room", sheet.getGroup(2));
		assertEquals("A101", sheet.getChild(0, 0).getItemCode());
		// the complete row, with the vehicle's remark, ends the last section
		assertEquals("Check tyre pressure", sheet.getChild(2, 2).getItemName());
		assertEquals("30", text(a, R.id.tvAgedDay));
	}

	/**
	 * Grey and white day entries are refused, each with its own message, and no sheet is drawn.
	 * Every refusal closes the chooser, so the VIN is entered again to reopen it before 60 is
	 * accepted.
	 */
	@Test
	public void J7_maintenanceDayRefusesGreyAndWhiteEntries() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		enterVin(a, SONATA_VIN);
		chooseInDialog("90");
		assertEquals(ctx.getString(R.string.msg_selection_err_grey), dialogText());
		enterVin(a, SONATA_VIN);
		chooseInDialog("120");
		assertEquals(ctx.getString(R.string.msg_selection_err_white), dialogText());
		// No adapter is set on the list until a day is accepted, so sheet() is null here.
		assertNull(sheet(a));
		enterVin(a, SONATA_VIN);
		chooseInDialog("60");
		assertEquals(3, sheet(a).getGroupCount());
	}

	/**
	 * A VIN the server does not know falls back to the local models sharing its prefix. One match
	 * is taken without asking and the day chooser follows; two matches open a searchable chooser.
	 */
	@Test
	public void J8_unknownVinFallsBackToTheLocalModelsOfItsPrefix() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		// one model for the prefix: taken at once
		enterVin(a, "5NPE141ZZPU000009");
		assertEquals("Tucson 2.0", text(a, R.id.etModelName));
		// Closes the day chooser that followed the automatic choice, so the next lookup starts
		// with no dialog open.
		dialog().dismiss();

		// two: a chooser with a search field
		enterVin(a, "KMHC999ZZPU000009");
		assertEquals("Please choose one vehicle", String.valueOf(shadowOf(dialog()).getTitle()));
		assertEquals(2, listCount());
		((EditText) dialog().findViewById(R.id.etSearchText)).setText("acc");
		assertEquals(1, listCount());
		chooseInDialog("Accent 1.4");
		assertEquals("Accent 1.4", text(a, R.id.etModelName));
		// After the model is chosen the day chooser opens, as for a known VIN.
		chooseInDialog("60");
		assertEquals(3, sheet(a).getGroupCount());
	}

	/**
	 * A seven-character entry and a seventeen-character one holding a slash are refused with
	 * different messages and leave the model empty. A new VIN after a drawn sheet first asks
	 * whether to change, and the old model stays until Yes starts the new lookup.
	 */
	@Test
	public void J9_vinOfWrongLengthOrWithSlashIsRefusedAndANewVinAsksFirst() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		EditText vin = a.findViewById(R.id.etVinNo);
		vin.setText("KMHD141");
		// The IME search action is the second way a lookup starts, besides the ENTER key of
		// enterVin.
		vin.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Not available barcode", dialogText());
		vin.setText("KMHD141AAPU/00001");
		vin.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(ctx.getString(R.string.msg_invalid_vin), dialogText());
		assertEquals("", text(a, R.id.etModelName));

		drawSheet(a, SONATA_VIN, "30");
		enterVin(a, "KNAD141DDPU000004");
		assertEquals(ctx.getString(R.string.msg_change_inspection), dialogText());
		assertEquals("Sonata 2.0", text(a, R.id.etModelName));
		// Yes starts the lookup for the new VIN on a background task, hence the wait.
		pressYes();
		waitForTasks();
		assertEquals("Rio 1.4", text(a, R.id.etModelName));
		chooseInDialog("30");
		// the KMA company's sheet asks for the mileage
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_mileage).getVisibility());
	}

	/**
	 * A ticked row unfolds its defect pickers. Each picker offers only the choices under the one
	 * picked before it, and a search field narrows the issue list. The chosen IDs land on the
	 * row's item, and the complete row marks the sheet complete.
	 */
	@Test
	public void J10_tickingOpensTheRowAndThePickersNarrowTheDefects() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		drawSheet(a, SONATA_VIN, "30");
		assertEquals(View.GONE, row(a, 0, 0).findViewById(R.id.expandedDefectView).getVisibility());
		tick(a, 0, 0);
		ChildDTO item = sheet(a).getChild(0, 0);
		assertTrue(item.isCheckboxSelected() && item.isFold());
		assertEquals(View.VISIBLE, row(a, 0, 0).findViewById(R.id.expandedDefectView).getVisibility());

		// row() is called afresh for every click, since each call builds a new view from the
		// item's current state.
		row(a, 0, 0).findViewById(R.id.etComboInspectionCode).performClick();
		assertEquals(2, listCount());
		chooseInDialog("Body");
		row(a, 0, 0).findViewById(R.id.etComboIssue).performClick();
		assertEquals(2, listCount());
		((EditText) dialog().findViewById(R.id.etSearchText)).setText("scr");
		assertEquals(1, listCount());
		chooseInDialog("Scratch");
		row(a, 0, 0).findViewById(R.id.etComboProblem).performClick();
		assertEquals(1, listCount());
		chooseInDialog("Through paint");
		row(a, 0, 0).findViewById(R.id.etComboLocation).performClick();
		assertEquals(3, listCount());
		chooseInDialog("Front bumper");
		// Body, Scratch and Through paint resolve to C101, I102 and P103. The location is checked
		// through the shown text rather than an ID.
		assertEquals("C101", item.getCategoryID());
		assertEquals("I102", item.getIssueID());
		assertEquals("P103", item.getProblemID());
		assertEquals("Front bumper", ((TextView) row(a, 0, 0).findViewById(R.id.etComboLocation)).getText().toString());

		// a note row keeps what is typed
		tick(a, 0, 1);
		((EditText) row(a, 0, 1).findViewById(R.id.etNote)).setText("scuff");
		assertEquals("scuff", sheet(a).getChild(0, 1).getNote());
		// another row's category does not narrow this row's issues; the list draws its rows in order
		pickDefect(a, 0, 1, R.id.etComboInspectionCode, "Glass");
		// The first row's view is kept while the second row is drawn after it. Its issue picker
		// still offers both issues, so the Glass picked on the second row does not carry over.
		View first = row(a, 0, 0);
		row(a, 0, 1);
		first.findViewById(R.id.etComboIssue).performClick();
		assertEquals(2, listCount());
		dialog().dismiss();

		// The complete row is the last child of the last section and is built with isLastChild
		// true. After one click the adapter reports complete, and a redrawn button is disabled.
		View complete = sheet(a).getChildView(2, 2, true, null, null).findViewById(R.id.complete);
		complete.performClick();
		assertTrue(sheet(a).getIsComplete());
		assertFalse(sheet(a).getChildView(2, 2, true, null, null).findViewById(R.id.complete).isEnabled());
	}

	/**
	 * Unticking a ticked row folds it again, clears its defect IDs and names, empties its photo
	 * list and deletes the photo files from storage.
	 */
	@Test
	public void J10_untickingAFoldableRowClearsItsDefectsAndDeletesItsPhotos() throws Exception {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		drawSheet(a, SONATA_VIN, "30");
		tick(a, 0, 0);
		pickDefect(a, 0, 0, R.id.etComboInspectionCode, "Glass");
		ChildDTO item = sheet(a).getChild(0, 0);
		// Named the way the camera flow names photos: VIN, item code, then the captured file's
		// name.
		File shot = photoFile(SONATA_VIN + "_A101_JP_1.jpg");
		item.addDefectPhotoList(new photo(shot.getPath(), null));

		tick(a, 0, 0);
		row(a, 0, 0); // a redraw keeps them cleared
		assertFalse(item.isCheckboxSelected() || item.isFold());
		assertEquals("", item.getCategoryID());
		assertEquals("", item.getCategoryName());
		assertEquals(0, item.getPhotoCount());
		assertFalse(shot.exists());
	}

	/**
	 * The camera takes at most two photos per row, each renamed with the VIN and item code, and
	 * one can be deleted after a confirm. The kept photo is uploaded by file name and stored
	 * Base64-encoded. On the next lookup the server's stored photo opens in a viewer.
	 */
	@Test
	public void J11_cameraAddsTheRenamedPhotoDeleteRemovesItAndStoredLinksOpen() throws Exception {
		ShadowBuild.setModel("BP30");
		MainActivity a = openInspection(R.id.itemAgedMaint);
		drawSheet(a, SONATA_VIN, "30");
		tick(a, 0, 0);
		ChildDTO item = sheet(a).getChild(0, 0);
		for (int i = 0; i < 2; i++) {
			row(a, 0, 0).findViewById(R.id.btnCamera).performClick();
			// The capture intent carries the target file as its output Uri, and the test writes
			// the picture there itself before returning RESULT_OK.
			Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
			File shot = new File(((Uri) capture.getParcelableExtra("output")).getPath());
			Files.write(shot.toPath(), new byte[] { 1, 2, 3 });
			shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent());
			// A shot named X.jpg is expected beside it as SONATA_VIN_A101_X.jpg, and it becomes
			// photo i of the item.
			File renamed = new File(shot.getParentFile(), SONATA_VIN + "_A101_" + shot.getName());
			assertTrue(renamed.exists());
			assertEquals(renamed.getPath(), item.getDefectPhotoList().get(i).photoUri);
		}
		// at most two
		shadowOf(a).clearNextStartedActivities();
		// A third click starts no capture and shows an alert instead.
		row(a, 0, 0).findViewById(R.id.btnCamera).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertNotNull(dialog());
		dialog().dismiss();

		View row = row(a, 0, 0);
		// Selects the second picture so Delete acts on it; the first photo is kept.
		row.findViewById(R.id.img_view_2).performClick();
		row.findViewById(R.id.btnDelete).performClick();
		assertEquals(ctx.getString(R.string.msg_image_delete_question), dialogText());
		pressYes();
		assertEquals(1, item.getPhotoCount());
		String kept = item.getDefectPhotoList().get(0).photoUri;

		pickDefect(a, 0, 0, R.id.etComboInspectionCode, "Glass");
		pickDefect(a, 0, 0, R.id.etComboIssue, "Crack");
		pickDefect(a, 0, 0, R.id.etComboProblem, "Spreading");
		pickDefect(a, 0, 0, R.id.etComboLocation, "Windshield");
		click(a, R.id.btnSave);
		pressYes();
		waitForTasks();
		// The upload names only the file, while the local photo table keeps the whole path,
		// Base64-encoded.
		assertEquals(new File(kept).getName(), server.received("SaveAgedInspectSheetPhoto_Partial").get(0).get("files"));
		assertEquals(Base64Util.encode(kept), query("SELECT IMG_PATH FROM " + "TBL_AGED_INSPECTION_PHOTO").get(0)[0]);

		// the server's link to the stored photo opens a viewer
		drawSheet(a, SONATA_VIN, "30");
		// After the save the server holds the photo, so the img_view_3 slot shows it and opens it
		// with ACTION_VIEW.
		row(a, 0, 0).findViewById(R.id.img_view_3).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertTrue(view.getDataString().endsWith("/photos/" + new File(kept).getName()));
	}

	/**
	 * A partial save of one defect row and one plain ticked row is confirmed, uploaded to the
	 * _Partial endpoint and stored encoded with SAVE_YN Y. Looking the VIN up again rebuilds the
	 * sheet from the server's partial sheet, with no further redraw.
	 */
	@Test
	public void J12_partialSaveStoresEncodedUploadsAndRestoresOnTheNextLookup() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		drawSheet(a, SONATA_VIN, "30");
		tick(a, 0, 0);
		pickDefect(a, 0, 0, R.id.etComboInspectionCode, "Body");
		pickDefect(a, 0, 0, R.id.etComboIssue, "Dent");
		pickDefect(a, 0, 0, R.id.etComboProblem, "Under 2 cm");
		pickDefect(a, 0, 0, R.id.etComboLocation, "Front bumper");
		tick(a, 0, 2);
		click(a, R.id.btnSave);
		assertEquals(ctx.getString(R.string.msg_save_partial), dialogText());
		pressYes();
		waitForTasks();
		assertTrue(dialogText().startsWith("Saved. Defects: 1, work time: 0:0"));
		// A successful save clears the VIN field for the next vehicle.
		assertEquals("", text(a, R.id.etVinNo));

		String[] master = query("SELECT VIN_NO, LATITUDE, ENC_YN, COMPLETE_YN, SAVE_YN, UPLOAD_DATE FROM TBL_AGED_INSPECTION_MASTER").get(0);
		// The VIN and the day, which sits in LATITUDE, are both Base64 with ENC_YN Y, and
		// UPLOAD_DATE holds today's date.
		assertArrayEquals(new String[] { Base64Util.encode(SONATA_VIN), Base64Util.encode("30"), "Y", "N", "Y",
				MobizUtils.getTodayYYYYMMDD() }, master);
		assertEquals(2, query("SELECT ID FROM TBL_AGED_INSPECTION_DTL WHERE SAVE_YN = 'Y'").size());
		Map<String, String> sent = server.received("SaveAgedInspectSheetPhoto_Partial").get(0);
		// Split with limit -1 so empty trailing fields are kept and field 14 still lines up. Field
		// 0 is the VIN and field 14 the day.
		String[] ms = sent.get("ms_string").split("\u25cf", -1);
		assertEquals(SONATA_VIN, ms[0]);
		assertEquals("30", ms[14]);
		assertEquals("HU", sent.get("port_cd"));
		assertEquals("2", sent.get("de_cnt"));
		assertTrue(sent.get("de_string").contains("A101\u25cfHMC\u25cfHU\u25cfAM001\u25cfR\u25cfAS001\u25cfS10\u25cfC101\u25cfI101\u25cfP101\u25cfL101\u25cfY"));

		// the server's partial sheet comes back: box ticked, defects named
		drawSheet(a, SONATA_VIN, "30");
		View row = row(a, 0, 0);
		ChildDTO item = sheet(a).getChild(0, 0);
		assertTrue(item.isCheckboxSelected());
		assertEquals("Dent", item.getIssueName());
		assertEquals("Body | Dent | Under 2 cm | Front bumper", ((TextView) row.findViewById(R.id.cat_iss_pro_loc)).getText().toString());
		// restored once: drawing the row again asks for no further redraw
		int[] redraws = { 0 };
		// Counts notifyDataSetChanged calls. Drawing the restored row again must trigger none, so
		// a restore happens once rather than looping into redraws.
		sheet(a).registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		row(a, 0, 0);
		assertEquals(0, redraws[0]);
	}

	/**
	 * Ticking all four rows of the battery sheet and pressing complete asks with a photo count of
	 * 0. It then posts once to the _Cmple endpoint with ichk_cnt 4 and marks the master complete
	 * and saved. The same VIN and day are then refused, and no sheet is drawn.
	 */
	@Test
	public void J13_completeSaveUploadsToCmpleAndTheSheetIsThenRefused() {
		MainActivity a = openInspection(R.id.itemBatteryMaint);
		drawSheet(a, IONIQ_VIN, "30");
		tick(a, 0, 0);
		tick(a, 0, 1);
		tick(a, 1, 0);
		tick(a, 1, 1);
		click(a, R.id.btnSaveComplete);
		assertEquals(String.format(ctx.getString(R.string.msg_save_complete), "0"), dialogText());
		pressYes();
		waitForTasks();
		assertEquals(1, server.received("SaveBatteryInspectSheetPhoto_Cmple").size());
		assertEquals("4", server.received("SaveBatteryInspectSheetPhoto_Cmple").get(0).get("ichk_cnt"));
		assertArrayEquals(new String[] { "Y", "Y" }, query("SELECT COMPLETE_YN, SAVE_YN FROM TBL_BATTERY_INSPECTION_MASTER").get(0));

		drawSheet(a, IONIQ_VIN, "30");
		assertEquals(ctx.getString(R.string.msg_complete_exist), dialogText());
		assertEquals(0, sheet(a).getGroupCount());
	}

	/**
	 * The save checks run in this order, and each blocks the upload: no sheet, a defect row
	 * missing pickers, a ticked free-text row with no note, and complete while rows stay unticked.
	 * Once every row is ticked, partial is refused, and complete is refused without photos.
	 */
	@Test
	public void J12_J13_saveRefusesUntickedPartialDefectsMissingTextAndMissingPhotos() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		click(a, R.id.btnSave);
		assertEquals(ctx.getString(R.string.msg_not_found_checksheet), dialogText());
		drawSheet(a, SONATA_VIN, "30");
		tick(a, 0, 0);
		pickDefect(a, 0, 0, R.id.etComboInspectionCode, "Body");
		click(a, R.id.btnSave);
		assertEquals(ctx.getString(R.string.msg_expand_defect_all_check), dialogText());
		pickDefect(a, 0, 0, R.id.etComboIssue, "Dent");
		pickDefect(a, 0, 0, R.id.etComboProblem, "Under 2 cm");
		pickDefect(a, 0, 0, R.id.etComboLocation, "Front bumper");
		// Row 1,2 is a free-text row: once ticked, it needs a note before either save.
		tick(a, 1, 2);
		click(a, R.id.btnSave);
		assertEquals(ctx.getString(R.string.msg_free_text_check), dialogText());
		click(a, R.id.btnSaveComplete);
		assertEquals(ctx.getString(R.string.msg_save_not_complete), dialogText());

		((EditText) row(a, 1, 2).findViewById(R.id.etNote)).setText("engine light on");
		tick(a, 0, 1);
		tick(a, 0, 2);
		tick(a, 1, 1);
		tick(a, 2, 0);
		click(a, R.id.btnSave);
		// With every row ticked, the partial button refuses and points to the complete one.
		assertEquals(ctx.getString(R.string.msg_save_btn_complete), dialogText());
		click(a, R.id.btnSaveComplete);
		assertEquals(ctx.getString(R.string.msg_photo_check), dialogText());
		assertTrue(server.received("SaveAgedInspectSheetPhoto_Cmple").isEmpty());
	}

	/**
	 * Logout asks first, and No keeps the screen. Init asks, then deletes the rows' photo files
	 * and clears the VIN, day and sheet. With nothing on the screen, logout leaves without a
	 * dialog.
	 */
	@Test
	public void J14_initClearsTheScreenAndItsPhotosAndLogoutLeaves() throws Exception {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		drawSheet(a, SONATA_VIN, "30");
		tick(a, 0, 0);
		File shot = photoFile(SONATA_VIN + "_A101_JP_1.jpg");
		sheet(a).getChild(0, 0).addDefectPhotoList(new photo(shot.getPath(), null));

		click(a, R.id.btnLogout);
		assertEquals(ctx.getString(R.string.msg_exit_inspection), dialogText());
		press(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());

		click(a, R.id.btnInit);
		assertEquals(ctx.getString(R.string.msg_init_inspection), dialogText());
		pressYes();
		assertFalse(shot.exists());
		assertEquals("", text(a, R.id.etVinNo));
		assertEquals("", text(a, R.id.tvAgedDay));
		assertEquals(0, sheet(a).getGroupCount());

		click(a, R.id.btnLogout);
		assertTrue(a.isFinishing());
	}

	/**
	 * With Bluetooth off, the screen asks to enable it. Once enabled with a bonded device whose
	 * name marks the scanner, mBI300Service is created, and a scan ending in a carriage return
	 * goes into the focused VIN field and is looked up. With no such device, the screen offers the
	 * Bluetooth settings and closes.
	 */
	@Test
	public void J15_bluetoothScannerIsEnabledConnectedAndItsScanLooksTheVinUp() {
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(false);
		MainActivity a = openInspection(R.id.itemAgedMaint);
		Intent enable = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());

		BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(scanner).setName("BI-300 0412");
		shadowOf(bt).setBondedDevices(Collections.singleton(scanner));
		shadowOf(bt).setEnabled(true);
		shadowOf(a).receiveResult(enable, Activity.RESULT_OK, null);
		assertNotNull(a.mBI300Service);

		a.findViewById(R.id.etVinNo).requestFocus();
		byte[] scan = (SONATA_VIN + "\r").getBytes();
		// Posts the scan to the service's handler as MESSAGE_READ, with arg1 holding the byte
		// count: 17 VIN characters plus the carriage return, 18 here.
		a.mBI300Service.getHandler().obtainMessage(MainActivity.MESSAGE_READ, scan.length, -1, scan).sendToTarget();
		waitFor(() -> "Sonata 2.0".equals(text(a, R.id.etModelName)));
		assertEquals(SONATA_VIN, text(a, R.id.etVinNo));

		// paired, but no scanner among the devices
		shadowOf(scanner).setName("Headset");
		// The shadow adapter stays enabled, so the second screen goes straight to the
		// paired-device check.
		MainActivity b = openInspection(R.id.itemAgedMaint);
		assertEquals("Scanner is not paired. Go to bluetooth setting page?", dialogText());
		pressYes();
		assertTrue(b.isFinishing());
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(b).getNextStartedActivity().getAction());
	}

	/**
	 * Recreating the activity hands the same adapter to the new instance with the tick intact, and
	 * the save flow still works on it.
	 */
	@Test
	public void J16_rotationKeepsTheDrawnSheet() {
		MainActivity a = openInspection(R.id.itemAgedMaint);
		drawSheet(a, SONATA_VIN, "30");
		tick(a, 0, 0);
		InspactionAdapter drawn = sheet(a);
		MainActivity b = inspection.recreate().get();
		assertNotSame(a, b);
		assertSame(drawn, sheet(b));
		assertTrue(sheet(b).getChild(0, 0).isCheckboxSelected());
		click(b, R.id.btnSave);
		assertEquals(ctx.getString(R.string.msg_save_partial), dialogText());
	}
}
