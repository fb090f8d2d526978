/*
 * Base callback for the Bluetooth layer, with one overridable method per event: adapter state,
 * scanning, bonding, SDP UUIDs, BLE connection, services, notifications and writes, SPP, and
 * HFP/A2DP state. Every default only builds a log message and passes it to log, whose body is
 * empty, so the defaults have no visible effect. Subclasses override just the events they care
 * about.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.ParcelUuid;

import java.util.List;
import java.util.UUID;

public abstract class JL_BluetoothCallback {

    private final static String TAG = JL_BluetoothCallback.class.getSimpleName();

    /**
     * Package-private and empty: all default callbacks route here, so overriding it is how a
     * subclass in this package sees their messages.
     */
    void log(String TAG, String msg) {
    }

    public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
        log(TAG, "onAdapterStatus: " + bEnabled + " has ble: " + bHasBle);
    }

    public void onDiscoveryStatus(boolean bBle, boolean bStart) {
        log(TAG, "onDiscoveryStatus: " + bStart);
    }

    public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
        log(TAG, "onDiscovery: " + (device != null ? device.toString() : ""));
    }

    public void onBondStatus(BluetoothDevice device, int status) {
        log(TAG, "onBondStatus: " + (device != null ? device.getAddress() : "") + " status: " + status);
    }

    /**
     * uuids can be null, as when an ACTION_UUID broadcast carries no UUID extra.
     */
    public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
        log(TAG, "onDeviceUuidsDiscovery: " + (device != null ? device.getAddress() : ""));
    }

    public void onBleConnection(BluetoothDevice device, int status) {

        log(TAG, "onBleConnection: " + (device != null ? device.getAddress() : "") + " status: " + status);
    }

    /**
     * status may be a BluetoothProfile STATE_* value or -1 when a state broadcast lacked its
     * extra.
     */
    public void onHfpStatus(BluetoothDevice device, int status) {
        log(TAG, "onHfpStatus: " + (device != null ? device.getAddress() : "") + " status: " + status);
    }

    public void onA2dpStatus(BluetoothDevice device, int status) {
        log(TAG, "onA2dpStatus: " + (device != null ? device.getAddress() : "") + " status: " + status);
    }

    public void onSppDataNotification(BluetoothDevice device, byte[] data) {
        log(TAG, "onSppDataNotification: " + (device != null ? device.getAddress() : ""));
    }


    public void onSppConnection(BluetoothDevice device, int status) {
        log(TAG, "onSppConnection: " + (device != null ? device.getAddress() : "") + " status: " + status);
    }

    /**
     * services is walked only when status equals GATT_SUCCESS, so it must be non-null in that
     * case; on any other status it is not read.
     */
    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
        log(TAG, "onBleServiceDiscovery: " + (device != null ? device.getAddress() : "") + " status: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService service : services) {
                log(TAG, "onBleServiceDiscovery: service UUID:" + service.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for (BluetoothGattCharacteristic characteristic : characteristics) {
                    log(TAG, "onBleServiceDiscovery: \t characteristic UUID:" + characteristic.getUuid().toString());
                }
            }
        }
    }

    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean bEnabled) {
        log(TAG, "onBleNotificationStatus: " + (device != null ? device.getAddress() : "") + " status: " + bEnabled);
    }

    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
        log(TAG, "onBleNotificationStatus: " + (device != null ? device.getAddress() : "") + " block: " + block);
    }

    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data) {
        log(TAG, "onBleDataNotification: " + serviceUuid + ":" + characteristicsUuid + ":" + (device != null ? device.getAddress() : ""));
    }

    /**
     * data is only null-checked and passed to string concatenation, so a null array logs an empty
     * string.
     */
    public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data, int status) {
        log(TAG, "onBleWriteStatus: " + (device != null ? device.getAddress() : "") + " data: " + (data != null ? data.toString() : "") + " status: " + status);
    }
}
