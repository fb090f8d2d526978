package com.fennolor.bluetooth.ble.service;

import android.bluetooth.BluetoothAdapter;

/**
 * LE scan for systems before API 21: the adapter's scan with the given callback.
 */
public class BleScanner {
	private final BluetoothAdapter adapter;
	private final BluetoothAdapter.LeScanCallback callback;
	private boolean scanning;

	public BleScanner(BluetoothAdapter adapter, BluetoothAdapter.LeScanCallback callback) {
		this.adapter = adapter;
		this.callback = callback;
	}

	public void startScanning() {
		scanning = adapter.startLeScan(callback);
	}

	public void stopScanning() {
		adapter.stopLeScan(callback);
		scanning = false;
	}

	public boolean isScanning() {
		return scanning;
	}
}
