/*
 * An immutable section of a check sheet as built by DBHelper.getSheetGroup, with the display name
 * already decoded.
 */
package net.milavio.pqms;

/**
 * A section of the check sheet.
 */
public class GroupDTO {
	private final String id;
	private final String name;
	private final String sect;

	/**
	 * @param id   the section code, Base64-encoded as stored
	 * @param sect the section code as TBL_DEFECT's SECT holds it
	 */
	public GroupDTO(String id, String name, String sect) {
		this.id = id;
		this.name = name;
		this.sect = sect;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSect() {
		return sect;
	}
}
