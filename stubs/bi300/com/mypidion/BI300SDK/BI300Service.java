/*
 * Stand-in for the BI-300 Bluetooth barcode scanner's vendor SDK, which can't be had: it keeps the
 * handler the app gives it, to which the device's scans (MainActivity.MESSAGE_READ) would go, and
 * talks to no device.
 */
package com.mypidion.BI300SDK;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

public class BI300Service {
	private Handler handler;
	private BluetoothDevice device;

	public BI300Service(Context context, Handler handler) {
		this.handler = handler;
	}

	public void connect(BluetoothDevice device) {
		this.device = device;
	}

	public void SetHandler(Handler handler) {
		this.handler = handler;
	}

	public Handler getHandler() {
		return handler;
	}

	public void biSetScanDataLengthDefault() {
	}

	public void stop() {
		device = null;
	}
}
