/*
 * Formats the current date, optionally shifted by a number of days. Also flattens lists, maps and
 * photo rows into the separator-joined strings and file lists that are sent to the server.
 */
package net.milavio.common;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Dates, and the record strings sent to the server: fields joined by U+25CF, records by U+25C8.
 */
public class MobizUtils {
	public static final String COLOR_GRAY = "gray";
	public static final String COLOR_RED = "red";
	public static final String COLOR_GREEN = "green";

	static final String FIELD_SEP = "\u25cf";
	static final String RECORD_SEP = "\u25c8";

	public static String getToday() {
		// SimpleDateFormat uses the device's default time zone and locale.
		return new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
	}

	public static String getTodayYYYYMMDD() {
		return getTodayYYYYMMDD2(0);
	}

	/**
	 * Today plus the given number of days, as yyyyMMdd.
	 */
	public static String getTodayYYYYMMDD2(int days) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries over month and year ends, and a negative count goes back in time.
		cal.add(Calendar.DATE, days);
		return new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
	}

	public static int getStringCount(String value, char c) {
		int count = 0;
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == c)
				count++;
		}
		return count;
	}

	public static String getMakeMasterParams(ArrayList<String> fields) {
		// Fields A and B give A, FIELD_SEP, B. A null element is written as "null", and an empty
		// list gives "".
		return String.join(FIELD_SEP, fields);
	}

	public static String getMakeMastersParams(ArrayList<ArrayList<String>> rows) {
		ArrayList<String> records = new ArrayList<String>();
		for (ArrayList<String> row : rows)
			records.add(getMakeMasterParams(row));
		return String.join(RECORD_SEP, records);
	}

	/**
	 * One record per checked item: its code and the time it was checked.
	 */
	public static String getMakeCheckedItemParams(HashMap<String, String> checked) {
		ArrayList<String> records = new ArrayList<String>();
		// HashMap iteration order is unspecified, so the records do not follow the order in which
		// items were checked.
		for (Map.Entry<String, String> e : checked.entrySet())
			records.add(e.getKey() + FIELD_SEP + e.getValue());
		return String.join(RECORD_SEP, records);
	}

	/**
	 * The photo files named by each row's IMG_URI.
	 */
	public static ArrayList<File> getMakePhotoParams(ArrayList<ArrayList<HashMap<String, String>>> photos) {
		ArrayList<File> files = new ArrayList<File>();
		for (ArrayList<HashMap<String, String>> rows : photos)
			for (HashMap<String, String> row : rows)
				files.add(new File(row.get("IMG_URI")));
		return files;
	}
}
