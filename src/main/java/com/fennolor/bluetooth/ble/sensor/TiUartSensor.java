package com.fennolor.bluetooth.ble.sensor;

import java.util.UUID;

/**
 * The lamp's UART over BLE: one service with one characteristic that takes the app's frames and
 * notifies the lamp's.
 */
public class TiUartSensor {
	public static final UUID UART_SERVICE = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	public static final UUID UART_DATA = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");

	private byte[] data;

	/**
	 * The bytes the next write sends.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
