/*
 * An immutable pair of a day label and the drawable resource id drawn behind it.
 */
package net.milavio.pqms.maintday;

/**
 * A maintenance day and the drawable of its colour.
 */
public class MaintDay {
	public final int drawable;
	private final String day;

	public MaintDay(int drawable, String day) {
		this.drawable = drawable;
		this.day = day;
	}

	public String getDay() {
		return day;
	}
}
