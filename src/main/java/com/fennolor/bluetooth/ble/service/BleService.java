/*
 * Keeps one GATT link to a lamp at a time and passes its UART bytes both ways. Callers bind, call
 * initialize() and then connect(); the callbacks then ask for a larger MTU, discover services and
 * switch on UART notifications before the services discovered broadcast. Writes and reads join one
 * queue that next() starts one at a time, and each write or read callback frees it through
 * operationDone(). Bytes from reads and notifications gather in one buffer that broadcastFrames()
 * cuts into frames, and close() clears the link, the queue and that buffer.
 */
package com.fennolor.bluetooth.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.fennolor.bluetooth.ble.sensor.TiUartSensor;
import com.fennolor.cloudcrafter.BytesUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The GATT link to the lamp's UART. Broadcasts the link's state and, as ACTION_DATA_AVAILABLE,
 * each 55 AA frame the lamp sends. GATT takes one operation at a time, so writes and reads wait
 * in a queue.
 */
public class BleService extends Service {
	private static final String TAG = "BleService";
	public static final String ACTION_GATT_CONNECTED = "com.fennolor.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.fennolor.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.fennolor.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.fennolor.bluetooth.le.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.fennolor.bluetooth.le.EXTRA_DATA";

	/**
	 * The standard Client Characteristic Configuration descriptor; writing its enable value lets
	 * the lamp send notifications.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	private static final int REQUEST_MTU = 247;

	private final IBinder binder = new LocalBinder();
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothGatt bluetoothGatt;
	/** Writes (byte arrays) and reads (null) waiting for the link. */
	private final LinkedList<byte[]> operations = new LinkedList<>();
	/**
	 * True from a read or write that started until its callback calls operationDone(); next()
	 * starts nothing while it is set.
	 */
	private boolean operationRunning;
	/** Bytes of a lamp frame that came in pieces. */
	private byte[] received = new byte[0];

	/**
	 * Clients in the same process get the service object itself through this binder.
	 */
	public class LocalBinder extends Binder {
		public BleService getService() {
			return BleService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Once clients unbind, the link is closed.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		// The adapter is looked up once; later calls reuse it.
		if (bluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			bluetoothAdapter = manager == null ? null : manager.getAdapter();
		}
		return bluetoothAdapter != null;
	}

	/**
	 * Opens the link; the result comes as the connected, services discovered or disconnected
	 * broadcast.
	 */
	public synchronized boolean connect(String address) {
		if (bluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		// Any earlier link is dropped first, together with its queued operations and partial
		// frame, so bytes of two links never mix.
		close();
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		// autoConnect false: connects directly now instead of waiting for the lamp to show up.
		bluetoothGatt = device.connectGatt(this, false, gattCallback);
		return bluetoothGatt != null;
	}

	public synchronized void close() {
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
			bluetoothGatt = null;
		}
		operations.clear();
		operationRunning = false;
		received = new byte[0];
	}

	/**
	 * Writes the sensor's data to the lamp.
	 */
	public synchronized void updateSensor(TiUartSensor sensor) {
		// The queue holds its own copy, so later changes to the sensor's array do not change a
		// queued write.
		operations.add(sensor.getData().clone());
		next();
	}

	/**
	 * Reads the lamp's UART; what it holds comes as ACTION_DATA_AVAILABLE.
	 */
	public synchronized void readSensor(TiUartSensor sensor) {
		// A null entry in the queue stands for a read.
		operations.add(null);
		next();
	}

	private BluetoothGattCharacteristic uart() {
		BluetoothGattService service = bluetoothGatt == null ? null : bluetoothGatt.getService(TiUartSensor.UART_SERVICE);
		return service == null ? null : service.getCharacteristic(TiUartSensor.UART_DATA);
	}

	private synchronized void next() {
		// When a start call returns false, that operation is dropped and the loop tries the next
		// one.
		while (!operationRunning && !operations.isEmpty()) {
			BluetoothGattCharacteristic characteristic = uart();
			// Without the UART characteristic (no link, or services not yet discovered) every
			// queued operation is dropped.
			if (characteristic == null) {
				operations.clear();
				return;
			}
			byte[] data = operations.poll();
			if (data == null) {
				operationRunning = bluetoothGatt.readCharacteristic(characteristic);
			} else {
				characteristic.setValue(data);
				operationRunning = bluetoothGatt.writeCharacteristic(characteristic);
			}
		}
	}

	private synchronized void operationDone() {
		operationRunning = false;
		next();
	}

	private synchronized void onLampBytes(byte[] value) {
		// A notification can carry part of a frame, a whole one or several; the leftover is kept
		// for the next bytes.
		received = broadcastFrames(this, BytesUtils.appendToByteArray(received, value));
	}

	/**
	 * Broadcasts each whole lamp frame in the bytes (55 AA, the length byte, and length + 3 more
	 * bytes) as ACTION_DATA_AVAILABLE, and returns the bytes of a frame still to come.
	 */
	public static byte[] broadcastFrames(Context context, byte[] bytes) {
		int start = 0;
		// Three bytes are needed to see the 55 AA header and the length byte.
		while (bytes.length - start >= 3) {
			// Bytes before a header are skipped one at a time, so the parser finds its place again
			// after noise.
			if (bytes[start] != (byte) 0x55 || bytes[start + 1] != (byte) 0xAA) {
				start++;
				continue;
			}
			// The length is read as unsigned; e.g. a header at 0 with length byte 0x02 gives end
			// 8, an 8-byte frame.
			int end = start + (bytes[start + 2] & 0xFF) + 6;
			// A frame that is not complete yet stays in the returned bytes from its header on.
			if (end > bytes.length) {
				break;
			}
			context.sendBroadcast(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, Arrays.copyOfRange(bytes, start, end)));
			start = end;
		}
		// The rest may be empty; up to two trailing bytes are kept even without a header, as they
		// may start one.
		return Arrays.copyOfRange(bytes, start, bytes.length);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// The link may answer before connect() has kept it; the lock waits for that.
			synchronized (BleService.this) {
				// Callbacks of a closed or replaced link are ignored.
				if (gatt != bluetoothGatt) {
					return;
				}
			}
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
				// If the MTU request cannot be sent, discovery starts at once; otherwise
				// onMtuChanged starts it.
				if (!gatt.requestMtu(REQUEST_MTU)) {
					gatt.discoverServices();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The queue is cleared before listeners hear of the disconnect.
				close();
				sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
			// Discovery starts whatever the MTU request's status.
			gatt.discoverServices();
		}

		/**
		 * The link is ready once the lamp notifies its UART.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattCharacteristic characteristic = uart();
			BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
				Log.e(TAG, "no UART service: " + status);
				return;
			}
			gatt.setCharacteristicNotification(characteristic, true);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			// The lamp only notifies once this write lands; its result comes in onDescriptorWrite.
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Listeners hear services discovered only once notifications are on, so lamp frames
			// can reach them.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// The queue moves on whatever the write's status.
			operationDone();
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			byte[] value = characteristic.getValue();
			// A failed or empty read adds no bytes but still frees the queue.
			if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
				onLampBytes(value);
			}
			operationDone();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications come outside the queue and do not touch operationRunning.
			onLampBytes(characteristic.getValue());
		}
	};
}
