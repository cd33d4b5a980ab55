/*
 * Converts strings to and from Base64 of their UTF-8 bytes. decode rejects input that is not
 * Base64, and decode2 catches that rejection so such values pass through unchanged.
 */
package net.milavio.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 over UTF-8, the encoding of the local database's columns.
 */
public class Base64Util {

	public static String encode(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Throws IllegalArgumentException when the value is not Base64, e.g. a value stored plain.
	 */
	public static String decode(String value) {
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}

	/**
	 * Like decode, but a value that is not Base64 comes back as it is.
	 */
	public static String decode2(String value) {
		try {
			return decode(value);
		} catch (IllegalArgumentException e) {
			// A plain value that happens to be valid Base64 is still decoded by the try above, so
			// only invalid input reaches this line.
			return value;
		}
	}
}
