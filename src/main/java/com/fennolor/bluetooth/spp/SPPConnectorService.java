/*
 * Carries the lamp's frames over a Bluetooth serial socket. connect() drops any earlier socket and
 * opens the new one on a worker thread; that thread then reads until the stream ends or fails and
 * calls stop(). write() sends only while connected, under the same lock that guards the socket.
 */
package com.fennolor.bluetooth.spp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.fennolor.bluetooth.ble.service.BleService;
import com.fennolor.cloudcrafter.BytesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * The lamp link over SPP for phones without BLE: an RFCOMM socket on the serial port UUID. Each
 * 55 AA frame the lamp sends is broadcast as BleService.ACTION_DATA_AVAILABLE, as over BLE.
 */
public class SPPConnectorService {
	private static final String TAG = "SPPConnectorService";
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context context;
	/**
	 * Volatile so getState() sees the worker thread's changes without the lock.
	 */
	private volatile int state = STATE_NONE;
	private BluetoothSocket socket;
	private OutputStream out;

	public SPPConnectorService(Context context) {
		// The application context outlives the activity that may create this.
		this.context = context.getApplicationContext();
	}

	public int getState() {
		return state;
	}

	/**
	 * Connects on its own thread, since the socket's connect blocks.
	 */
	public synchronized void connect(final BluetoothDevice device) {
		stop();
		state = STATE_CONNECTING;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
					s.connect();
					// The socket and stream are published under the lock so write() and stop() see
					// them together.
					synchronized (SPPConnectorService.this) {
						socket = s;
						out = s.getOutputStream();
						state = STATE_CONNECTED;
					}
					// Blocks until the stream ends or fails.
					read(s.getInputStream());
				} catch (IOException e) {
					Log.e(TAG, "connect: " + e.getMessage());
				}
				// Reached on end of stream and on failure alike, so the state returns to
				// STATE_NONE.
				stop();
			}
		}, "spp-lamp").start();
	}

	public synchronized void write(byte[] bytes) {
		if (state != STATE_CONNECTED) {
			return;
		}
		try {
			out.write(bytes);
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "write: " + e.getMessage());
		}
	}

	public synchronized void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
			socket = null;
		}
		state = STATE_NONE;
	}

	private void read(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		byte[] pending = new byte[0];
		int n;
		// Leftover bytes of a split frame carry over to the next read.
		while ((n = in.read(buffer)) >= 0) {
			pending = BleService.broadcastFrames(context, BytesUtils.appendToByteArray(pending, Arrays.copyOf(buffer, n)));
		}
	}
}
