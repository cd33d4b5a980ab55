/*
 * A plain holder with public fields; isSeleted starts false for each new photo, and callers flip
 * it.
 */
package net.milavio.common;

import android.graphics.Bitmap;

/**
 * A photo taken for an inspection item: its file, its thumbnail and whether it is selected for
 * deletion.
 */
public class photo {
	public String photoUri;
	public Bitmap bitmap;
	public boolean isSeleted = false;

	public photo(String photoUri, Bitmap bitmap) {
		this.photoUri = photoUri;
		this.bitmap = bitmap;
	}
}
