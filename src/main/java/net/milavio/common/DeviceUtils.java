/*
 * Returns Build.MODEL for DEVICE_MODEL and an empty string for any other type.
 */
package net.milavio.common;

import android.os.Build;

public class DeviceUtils {
	public static final int DEVICE_MODEL = 1010;

	public static String getDeviceInfo(int type) {
		return type == DEVICE_MODEL ? Build.MODEL : "";
	}
}
