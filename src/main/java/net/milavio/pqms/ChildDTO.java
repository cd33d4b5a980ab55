/*
 * Pairs the fixed definition of a sheet item, built by DBHelper.getSheetChild, with the
 * inspector's entries. Those entries change through setters, while the definition fields stay
 * final. The four defect picks share two arrays indexed by defect type minus one, and the photo
 * list can be replaced, even by null.
 */
package net.milavio.pqms;

import java.util.ArrayList;

import net.milavio.common.photo;

/**
 * An item of the check sheet and what the inspector entered for it: the check, the four picked
 * defects (category, issue, problem, location), the note and the photos.
 */
public class ChildDTO {
	/**
	 * The item's position across the whole sheet, as counted by getSheetChild.
	 */
	private final long id;
	private final String itemCode;
	private final String itemName;
	private final String checkText;
	private final int viewType;
	/**
	 * Holds the sheet's CHECK_TYPE value.
	 */
	private final int defectType;
	private final boolean photoYN;
	private final boolean reqYN;
	private final boolean foldYN;

	private boolean checkboxSelected = false;
	private boolean fold = false;
	/**
	 * Index 0 is category, 1 issue, 2 problem and 3 location. Empty strings mean nothing is
	 * picked, so the getters return "" rather than null until a null is set.
	 */
	private final String[] defectIDs = { "", "", "", "" };
	private final String[] defectNames = { "", "", "", "" };
	private String note = "";
	private ArrayList<photo> defectPhotoList = new ArrayList<photo>();

	public ChildDTO(long id, String itemCode, String itemName, String checkText, int viewType, int defectType,
			boolean photoYN, boolean reqYN, boolean foldYN) {
		this.id = id;
		this.itemCode = itemCode;
		this.itemName = itemName;
		this.checkText = checkText;
		this.viewType = viewType;
		this.defectType = defectType;
		this.photoYN = photoYN;
		this.reqYN = reqYN;
		this.foldYN = foldYN;
	}

	public long getId() { return id; }
	public String getItemCode() { return itemCode; }
	public String getItemName() { return itemName; }
	public String getCheckText() { return checkText; }
	public int getViewType() { return viewType; }
	public int getDefectType() { return defectType; }
	public boolean getPhotoYN() { return photoYN; }
	public boolean getReqYN() { return reqYN; }
	public boolean getfoldYN() { return foldYN; }

	public boolean isCheckboxSelected() { return checkboxSelected; }
	public void setCheckboxSelected(boolean selected) { checkboxSelected = selected; }
	public boolean isFold() { return fold; }
	public void setFold(boolean fold) { this.fold = fold; }
	public String getNote() { return note; }
	public void setNote(String note) { this.note = note; }

	/**
	 * Sets the picked defect of the given type: 1 category, 2 issue, 3 problem, 4 location.
	 */
	public void setDefct(String code, String name, int type) {
		// A type outside 1 to 4 throws ArrayIndexOutOfBoundsException; for example, 0 indexes -1.
		defectIDs[type - 1] = code;
		defectNames[type - 1] = name;
	}

	public void setCategory(String code, String name) { setDefct(code, name, 1); }
	public void setIssue(String code, String name) { setDefct(code, name, 2); }
	public void setProblem(String code, String name) { setDefct(code, name, 3); }
	public void setLocation(String code, String name) { setDefct(code, name, 4); }
	public String getCategoryID() { return defectIDs[0]; }
	public String getIssueID() { return defectIDs[1]; }
	public String getProblemID() { return defectIDs[2]; }
	public String getLocationID() { return defectIDs[3]; }
	public String getCategoryName() { return defectNames[0]; }
	public String getIssueName() { return defectNames[1]; }
	public String getProblemName() { return defectNames[2]; }
	public String getLocationName() { return defectNames[3]; }

	/**
	 * Returns the live list, so the caller's changes show here.
	 */
	public ArrayList<photo> getDefectPhotoList() { return defectPhotoList; }

	public void setDefectPhotoList(ArrayList<photo> list) { defectPhotoList = list; }

	public int getPhotoCount() {
		return defectPhotoList == null ? 0 : defectPhotoList.size();
	}

	public void addDefectPhotoList(photo p) {
		// Recreates the list when setDefectPhotoList left it null.
		if (defectPhotoList == null)
			defectPhotoList = new ArrayList<photo>();
		defectPhotoList.add(p);
	}

	public void removeDefectPhoto(int index) {
		// Unlike the methods above, this throws NullPointerException on a null list and
		// IndexOutOfBoundsException on a bad index.
		defectPhotoList.remove(index);
	}
}
