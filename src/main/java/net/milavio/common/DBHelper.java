/*
 * Creates and queries the app's SQLite database. Instance methods write inspection rows on the
 * connection opened by open(), and the static updateQuery shares that connection. The static
 * readers open their own connection for each query through select and close it afterwards. Aged
 * and battery work each have identically shaped tables, chosen by a workType of "AGED" or anything
 * else. A column must be read back in the form it was written, encoded or plain, and the insert
 * calls need open() first.
 */
package net.milavio.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import net.milavio.pqms.ChildDTO;
import net.milavio.pqms.GroupDTO;

/**
 * The local database: reference tables filled by the sync, and the inspections saved on this device
 * until they are uploaded. Values are stored Base64-encoded (ENC_YN='Y') but for the columns named
 * where they are written.
 */
public class DBHelper extends SQLiteOpenHelper {
	public static final String TBL_AGED_SHEET = "TBL_AGED_SHEET";
	public static final String TBL_BATTERY_SHEET = "TBL_BATTERY_SHEET";
	public static final String TBL_AGED_INSP_MASTER = "TBL_AGED_INSPECTION_MASTER";
	public static final String TBL_AGED_INSP_DTL = "TBL_AGED_INSPECTION_DTL";
	public static final String TBL_AGED_INSP_PHOTO = "TBL_AGED_INSPECTION_PHOTO";
	public static final String TBL_BATTERY_INSP_MASTER = "TBL_BATTERY_INSPECTION_MASTER";
	public static final String TBL_BATTERY_INSP_DTL = "TBL_BATTERY_INSPECTION_DTL";
	public static final String TBL_BATTERY_INSP_PHOTO = "TBL_BATTERY_INSPECTION_PHOTO";

	/**
	 * The columns have no declared types, so SQLite stores each value as passed. Only the master
	 * ID is an INTEGER AUTOINCREMENT key; detail and photo rows take their ID from the caller.
	 */
	private static final String VIN_COLUMNS = "VIN_MODEL, MODEL_ID, MODEL_CD, MODEL_NM, COMP_CD, SHEET_CD, PIO_YN, MAINTENANCE_DAY";
	private static final String SHEET_COLUMNS = "MODEL_ID, ITEM_CD, ITEM_NM, CHECK_CD, CHECK_NM, VIEW_TYPE, CHECK_TYPE, PHOTO_YN, REQ_YN, FOLD_YN, DELAER, SHEET_CD, COMP_CD, MODEL_YEAR, ODR, MAINTENANCE_DAY";
	private static final String MASTER_COLUMNS = "ID INTEGER PRIMARY KEY AUTOINCREMENT, VIN_NO, WORK_DATE, MODEL_ID, MODEL_NM, COMP_CD, WORK_PORT, DELAER, SHEET_CD, WORK_START_TM, WORK_END_TM, NOTE, LOGIN_USER, REPAIR, MILEAGE, LATITUDE, LONGITUDE, WORK_TYPE, COMPLETE_YN, SAVE_YN, ENC_YN, UPLOAD_DATE";
	private static final String DTL_COLUMNS = "ID, VIN, WORK_DATE, ITEM_CODE, COMP_CD, WORK_PORT, MODEL_ID, DELAER, SHEET_CD, SECTION_CODE, CATEGORY, ISSUE, PROBLEM, LOCATION, DEFECT_YN, PREE_TEXT, LOGIN_USER, SAVE_YN";
	private static final String PHOTO_COLUMNS = "ID, GROUP_ID, ITEM_ID, IMG_PATH, SAVE_YN";

	/**
	 * This field is static, so every instance and updateQuery use the connection of the most
	 * recent open(). Before any open() it is null, and the transaction, insert and updateQuery
	 * calls throw NullPointerException.
	 */
	private static SQLiteDatabase mDB;

	public DBHelper(Context context) {
		// The database file is pqms.db at schema version 1. onCreate runs only when that file does
		// not yet exist, so existing installs keep the tables they were created with.
		super(context, "pqms.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE TBL_DEFECT (DEFECT_CD, DEFECT_NM, P_DEFECT_CD, SECT, REF_TXT, REF_DEF_CD)");
		db.execSQL("CREATE TABLE TBL_VIN (" + VIN_COLUMNS + ")");
		db.execSQL("CREATE TABLE TBL_VIN_BATTERY (" + VIN_COLUMNS + ")");
		db.execSQL("CREATE TABLE TBL_PORT (PORT_ID, PORT_NM)");
		db.execSQL("CREATE TABLE " + TBL_AGED_SHEET + " (" + SHEET_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + TBL_BATTERY_SHEET + " (" + SHEET_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + TBL_AGED_INSP_MASTER + " (" + MASTER_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + TBL_AGED_INSP_DTL + " (" + DTL_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + TBL_AGED_INSP_PHOTO + " (" + PHOTO_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + TBL_BATTERY_INSP_MASTER + " (" + MASTER_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + TBL_BATTERY_INSP_DTL + " (" + DTL_COLUMNS + ")");
		db.execSQL("CREATE TABLE " + TBL_BATTERY_INSP_PHOTO + " (" + PHOTO_COLUMNS + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void open() {
		mDB = getWritableDatabase();
	}

	public void beginTran() {
		mDB.beginTransaction();
	}

	public void endTran() {
		// Marking the transaction successful before ending it commits every write since beginTran.
		mDB.setTransactionSuccessful();
		mDB.endTransaction();
	}

	public void rollBack() {
		// Ending the transaction without setTransactionSuccessful makes SQLiteDatabase discard
		// every write since beginTran.
		mDB.endTransaction();
	}

	/**
	 * Runs the statement on the database of the last open().
	 */
	public static void updateQuery(String sql) {
		// Values in the statement must appear as their column stores them, for example Base64 for
		// encoded columns and plain text for SAVE_YN.
		mDB.execSQL(sql);
	}

	public String InsertInspectionMaseter(String sheet_cd, String comp_cd, String model_id, String model_nm, String vin,
			String start_tm, String end_tm, String note, String user_id, String delaer, String port, String work_date,
			String repair, String mileage, String latitude, String longitude, String work_type, String complete_yn) {
		// The aged and battery variants differ only in the target table, and both return the new
		// master ID as text.
		return insertMaster(TBL_AGED_INSP_MASTER, sheet_cd, comp_cd, model_id, model_nm, vin, start_tm, end_tm, note, user_id,
				delaer, port, work_date, repair, mileage, latitude, longitude, work_type, complete_yn);
	}

	public String InsertInspectionMaster_Battery(String sheet_cd, String comp_cd, String model_id, String model_nm, String vin,
			String start_tm, String end_tm, String note, String user_id, String delaer, String port, String work_date,
			String repair, String mileage, String latitude, String longitude, String work_type, String complete_yn) {
		return insertMaster(TBL_BATTERY_INSP_MASTER, sheet_cd, comp_cd, model_id, model_nm, vin, start_tm, end_tm, note, user_id,
				delaer, port, work_date, repair, mileage, latitude, longitude, work_type, complete_yn);
	}

	/**
	 * COMPLETE_YN is stored plain, as MenuActivity's upload reads it.
	 */
	private String insertMaster(String table, String sheet_cd, String comp_cd, String model_id, String model_nm, String vin,
			String start_tm, String end_tm, String note, String user_id, String delaer, String port, String work_date,
			String repair, String mileage, String latitude, String longitude, String work_type, String complete_yn) {
		// Every value must be non-null, since encoding a null throws NullPointerException before
		// anything is written.
		ContentValues values = encoded(new String[] { "SHEET_CD", sheet_cd, "COMP_CD", comp_cd, "MODEL_ID", model_id,
				"MODEL_NM", model_nm, "VIN_NO", vin, "WORK_START_TM", start_tm, "WORK_END_TM", end_tm, "NOTE", note,
				"LOGIN_USER", user_id, "DELAER", delaer, "WORK_PORT", port, "WORK_DATE", work_date, "REPAIR", repair,
				"MILEAGE", mileage, "LATITUDE", latitude, "LONGITUDE", longitude, "WORK_TYPE", work_type });
		values.put("COMPLETE_YN", complete_yn);
		// SAVE_YN starts as "N", and ENC_YN "Y" marks the row's values as encoded; both flags are
		// stored plain.
		values.put("SAVE_YN", "N");
		values.put("ENC_YN", "Y");
		// insertOrThrow throws SQLException instead of returning -1. The returned rowid is the new
		// ID, for example "1" for the first row, and AUTOINCREMENT never reuses IDs of deleted
		// rows.
		return String.valueOf(mDB.insertOrThrow(table, null, values));
	}

	public void InsertInspectionDetail(String id, String vin, String section_cd, String item_cd, String cate, String issu,
			String prbl, String loca, String note, String user_id, String delaer, String port, String work_date,
			String model_id, String comp_cd, String defect_yn, String sheet_cd) {
		insertDetail(TBL_AGED_INSP_DTL, id, vin, section_cd, item_cd, cate, issu, prbl, loca, note, user_id, delaer, port,
				work_date, model_id, comp_cd, defect_yn, sheet_cd);
	}

	public void InsertInspectionDetail_Battery(String id, String vin, String section_cd, String item_cd, String cate, String issu,
			String prbl, String loca, String note, String user_id, String delaer, String port, String work_date,
			String model_id, String comp_cd, String defect_yn, String sheet_cd) {
		insertDetail(TBL_BATTERY_INSP_DTL, id, vin, section_cd, item_cd, cate, issu, prbl, loca, note, user_id, delaer, port,
				work_date, model_id, comp_cd, defect_yn, sheet_cd);
	}

	/**
	 * DEFECT_YN is stored plain, as MenuActivity's upload reads it.
	 */
	private void insertDetail(String table, String id, String vin, String section_cd, String item_cd, String cate, String issu,
			String prbl, String loca, String note, String user_id, String delaer, String port, String work_date,
			String model_id, String comp_cd, String defect_yn, String sheet_cd) {
		ContentValues values = encoded(new String[] { "VIN", vin, "SECTION_CODE", section_cd, "ITEM_CODE", item_cd,
				"CATEGORY", cate, "ISSUE", issu, "PROBLEM", prbl, "LOCATION", loca, "PREE_TEXT", note, "LOGIN_USER", user_id,
				"DELAER", delaer, "WORK_PORT", port, "WORK_DATE", work_date, "MODEL_ID", model_id, "COMP_CD", comp_cd,
				"SHEET_CD", sheet_cd });
		// ID is kept plain, unlike the fields above. The detail table has no ENC_YN column to
		// record which of its values are encoded.
		values.put("ID", id);
		values.put("DEFECT_YN", defect_yn);
		values.put("SAVE_YN", "N");
		mDB.insertOrThrow(table, null, values);
	}

	public void InsertInspectionPhoto(String id, String group_id, String item_id, String img_path) {
		insertPhoto(TBL_AGED_INSP_PHOTO, id, group_id, item_id, img_path);
	}

	public void InsertInspectionPhoto_Battery(String id, String group_id, String item_id, String img_path) {
		insertPhoto(TBL_BATTERY_INSP_PHOTO, id, group_id, item_id, img_path);
	}

	private void insertPhoto(String table, String id, String group_id, String item_id, String img_path) {
		ContentValues values = encoded(new String[] { "GROUP_ID", group_id, "ITEM_ID", item_id, "IMG_PATH", img_path });
		// Photo rows encode the group, item and path, but keep ID and SAVE_YN plain, as detail
		// rows do.
		values.put("ID", id);
		values.put("SAVE_YN", "N");
		mDB.insertOrThrow(table, null, values);
	}

	/**
	 * The array is read as column and value pairs, so {"VIN", "X"} puts VIN = encode("X"). An odd
	 * length throws ArrayIndexOutOfBoundsException on the last name.
	 */
	private static ContentValues encoded(String[] columnValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnValues.length; i += 2)
			values.put(columnValues[i], Base64Util.encode(columnValues[i + 1]));
		return values;
	}

	/**
	 * Row count of a table; where is a condition, or "" for all rows.
	 */
	public static int getTBLcount(String table, String where, Context context) {
		// A blank where adds no WHERE clause, so ("TBL_PORT", " ") runs SELECT COUNT(*) FROM
		// TBL_PORT. COUNT(*) always yields one row, so get(0) holds, and a null where throws
		// NullPointerException.
		return Integer.parseInt(select(context, "SELECT COUNT(*) FROM " + table + (where.trim().isEmpty() ? "" : " WHERE " + where)).get(0)[0]);
	}

	/** The rows of a query, each column read as a string. */
	public static ArrayList<String[]> select(Context context, String sql, String... args) {
		// Opens its own helper and closes it before returning, so it works without open() and
		// never touches mDB. The args are bound to the ? placeholders as strings.
		SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
		Cursor c = db.rawQuery(sql, args);
		ArrayList<String[]> rows = new ArrayList<String[]>();
		while (c.moveToNext()) {
			String[] row = new String[c.getColumnCount()];
			for (int i = 0; i < row.length; i++)
				row[i] = c.getString(i);
			rows.add(row);
		}
		c.close();
		db.close();
		return rows;
	}

	private static String sheetTable(String workType) {
		// Any workType other than "AGED", null included, selects the battery sheet.
		return "AGED".equals(workType) ? TBL_AGED_SHEET : TBL_BATTERY_SHEET;
	}

	/**
	 * The defects a picker offers (searchType 1 category, 2 issue, 3 problem, 4 location), as rows
	 * of DEFECT_CD (decoded) and DEFECT_NM. In TBL_DEFECT a section's rows carry its code in SECT;
	 * a category has no parent (P_DEFECT_CD ''), a location has the section as its parent, an issue
	 * has a category and a problem an issue. Issues and problems are narrowed to the category and
	 * issue already chosen, when one is; the search text narrows the names.
	 */
	public static ArrayList<HashMap<String, String>> getDefectList(int searchType, String search, Context context,
			String sect, String category, String issue) {
		// sect is matched as stored, which is the decoded form GroupDTO.getSect holds. DEFECT_CD
		// goes through decode, so a non-Base64 code throws IllegalArgumentException, and a NULL
		// P_DEFECT_CD throws NullPointerException at isEmpty.
		ArrayList<String[]> rows = select(context, "SELECT DEFECT_CD, DEFECT_NM, P_DEFECT_CD FROM TBL_DEFECT WHERE SECT = ?", sect);
		HashSet<String> categories = new HashSet<String>();
		HashSet<String> issues = new HashSet<String>();
		for (String[] row : rows) {
			row[0] = Base64Util.decode(row[0]);
			if (row[2].isEmpty())
				categories.add(row[0]);
		}
		// This second pass runs after all categories are known, so row order does not matter. An
		// issue is any row whose parent is a category, and a non-empty category keeps only the
		// issues under it.
		for (String[] row : rows) {
			if (categories.contains(row[2]) && (category.isEmpty() || category.equals(row[2])))
				issues.add(row[0]);
		}
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String[] row : rows) {
			boolean wanted;
			// Take category A (parent ""), issue B (parent A), problem C (parent B) and location L
			// (parent sect). Type 1 keeps A, 2 keeps B, 3 keeps C when issue is "" or B, and 4
			// keeps L; any type above 3 takes the location branch.
			if (searchType == 1)
				wanted = row[2].isEmpty();
			else if (searchType == 2)
				wanted = issues.contains(row[0]);
			else if (searchType == 3)
				wanted = issues.contains(row[2]) && (issue.isEmpty() || issue.equals(row[2]));
			else
				wanted = row[2].equals(sect);
			// DEFECT_NM is matched as stored, case-insensitively, with Locale.US so results do not
			// depend on the device language. An empty search keeps every wanted row.
			if (wanted && row[1].toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US))) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("DEFECT_CD", row[0]);
				item.put("DEFECT_NM", row[1]);
				list.add(item);
			}
		}
		return list;
	}

	/**
	 * The VIN models of a work type, of one VIN_MODEL when given, whose name contains the search
	 * text. COMP_CD and SHEET_CD stay encoded, as the model search from the network gives them.
	 */
	public static ArrayList<HashMap<String, String>> getMaintenanceVinModelList(String vinModel, String search,
			Context context, String workType) {
		// Row indices follow VIN_COLUMNS: 0 VIN_MODEL, 1 MODEL_ID, 2 MODEL_CD, 3 MODEL_NM, 4
		// COMP_CD, 5 SHEET_CD, 6 PIO_YN and 7 MAINTENANCE_DAY.
		String sql = "SELECT " + VIN_COLUMNS + " FROM " + ("AGED".equals(workType) ? "TBL_VIN" : "TBL_VIN_BATTERY");
		// An empty vinModel returns every model. Otherwise vinModel is compared as passed, and
		// VIN_MODEL stays undecoded in the result.
		ArrayList<String[]> rows = vinModel.isEmpty() ? select(context, sql) : select(context, sql + " WHERE VIN_MODEL = ?", vinModel);
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String[] row : rows) {
			// The name is decoded before the search text is compared, so the match works on the
			// readable name.
			String name = Base64Util.decode(row[3]);
			if (!name.toLowerCase(Locale.US).contains(search.toLowerCase(Locale.US)))
				continue;
			HashMap<String, String> model = new HashMap<String, String>();
			model.put("VIN_MODEL", row[0]);
			model.put("MODEL_ID", Base64Util.decode(row[1]));
			model.put("MODEL_CD", row[2]);
			model.put("MODEL_NM", name);
			model.put("COMP_CD", row[4]);
			model.put("SHEET_CD", row[5]);
			model.put("PIO_YN", Base64Util.decode(row[6]));
			model.put("MAINTENANCE_DAY", Base64Util.decode(row[7]));
			model.put("FREE_TEXT", "");
			list.add(model);
		}
		return list;
	}

	/**
	 * The encoded SHEET_CD of a model for a company (compCd encoded) and dealer; "" when none.
	 */
	public static String getSheetCD(String compCd, String modelId, String dealer, Context context, String workType) {
		// modelId and dealer are encoded here to match the stored columns, while compCd is used as
		// passed. Only the first matching row counts.
		ArrayList<String[]> rows = select(context, "SELECT SHEET_CD FROM " + sheetTable(workType)
				+ " WHERE COMP_CD = ? AND MODEL_ID = ? AND DELAER = ?", compCd, Base64Util.encode(modelId), Base64Util.encode(dealer));
		return rows.isEmpty() ? "" : rows.get(0)[0];
	}

	/**
	 * The encoded SHEET_CD of a model for a company (compCd plain) and maintenance day; "" when none.
	 */
	public static String getMaintenanceSheet(Context context, String modelId, String maintenanceDay, String compCd, String workType) {
		// Unlike getSheetCD, all three arguments are encoded here.
		ArrayList<String[]> rows = select(context, "SELECT SHEET_CD FROM " + sheetTable(workType)
				+ " WHERE MODEL_ID = ? AND MAINTENANCE_DAY = ? AND COMP_CD = ?",
				Base64Util.encode(modelId), Base64Util.encode(maintenanceDay), Base64Util.encode(compCd));
		return rows.isEmpty() ? "" : rows.get(0)[0];
	}

	/**
	 * The sections of a sheet (its CHECK_CD and CHECK_NM) in ODR order; ids stay encoded.
	 */
	public static ArrayList<GroupDTO> getSheetGroup(String sheetCd, Context context, String pioYn, String workType) {
		ArrayList<GroupDTO> groups = new ArrayList<GroupDTO>();
		// GROUP BY collapses the item rows to one per section, ordered by the lowest ODR among its
		// items. The integer cast makes "10" sort after "9" rather than before it.
		for (String[] row : select(context, "SELECT CHECK_CD, CHECK_NM FROM " + sheetTable(workType)
				+ " WHERE SHEET_CD = ? GROUP BY CHECK_CD ORDER BY MIN(CAST(ODR AS INTEGER))", sheetCd)) {
			// The encoded code becomes the id, which getSheetChild matches against CHECK_CD. The
			// decoded code becomes sect, which getDefectList matches against SECT.
			groups.add(new GroupDTO(row[0], Base64Util.decode(row[1]), Base64Util.decode(row[0])));
		}
		return groups;
	}

	/**
	 * The items of each section in ODR order.
	 */
	public static ArrayList<ArrayList<ChildDTO>> getSheetChild(String sheetCd, ArrayList<GroupDTO> groups, Context context,
			String pioYn, String workType) {
		ArrayList<ArrayList<ChildDTO>> children = new ArrayList<ArrayList<ChildDTO>>();
		// Item ids run on across sections, so they are unique within the sheet; sections of 3 and
		// 2 items give ids 0 to 2 and 3 to 4.
		int id = 0;
		for (GroupDTO group : groups) {
			ArrayList<ChildDTO> items = new ArrayList<ChildDTO>();
			// DISTINCT drops repeated item rows. ODR is selected as the ninth column, and the loop
			// below leaves it undecoded.
			for (String[] row : select(context, "SELECT DISTINCT ITEM_CD, ITEM_NM, CHECK_NM, VIEW_TYPE, CHECK_TYPE, PHOTO_YN, REQ_YN, FOLD_YN, ODR FROM "
					+ sheetTable(workType) + " WHERE SHEET_CD = ? AND CHECK_CD = ? ORDER BY CAST(ODR AS INTEGER)",
					sheetCd, group.getId())) {
				for (int i = 0; i < 8; i++)
					row[i] = Base64Util.decode(row[i]);
				// VIEW_TYPE and CHECK_TYPE must decode to integers, or parseInt throws
				// NumberFormatException. Each flag is true only for exactly "Y", and CHECK_TYPE
				// becomes the item's defect type.
				items.add(new ChildDTO(id++, row[0], row[1], row[2], Integer.parseInt(row[3]), Integer.parseInt(row[4]),
						"Y".equals(row[5]), "Y".equals(row[6]), "Y".equals(row[7])));
			}
			children.add(items);
		}
		return children;
	}
}
