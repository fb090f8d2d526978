package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * BLE连接与传输：GATT connection, service discovery, notifications and writes. GATT runs one
 * operation at a time, so descriptor and characteristic writes wait in one queue and the next
 * starts when the previous one is reported.
 */
class JL_BluetoothBleConnect extends JL_BluetoothPair {
    private static final String TAG = JL_BluetoothBleConnect.class.getSimpleName();
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * The MTU asked for after connecting; the device may grant less.
     */
    private static final int REQUEST_MTU = 512;
    /**
     * ATT takes 3 bytes of each packet, so the default MTU of 23 carries 20 data bytes.
     */
    private static final int ATT_HEADER = 3;

    private BluetoothGatt mBluetoothGatt;
    private BluetoothDevice mBleDevice;
    private boolean mBleConnected;
    private int mBlockSize = 23 - ATT_HEADER;
    private final LinkedList<GattOperation> mOperations = new LinkedList<>();
    private boolean mOperationRunning;

    /**
     * One GATT write: a slice of a characteristic write, or the 0x2902 descriptor of a
     * notification. The last slice carries the whole data, which is what the write reports.
     */
    private static class GattOperation {
        UUID service;
        UUID characteristic;
        byte[] value;
        byte[] wholeData;
        boolean descriptor;
    }

    JL_BluetoothBleConnect(Context context) {
        super(context);
    }

    /**
     * Returns 101 for a null device, 112 while a BLE link is up or opening, 1 when the connection
     * can't be started, and 0 when it is opening; the result comes through onBleConnection.
     */
    public synchronized int connectBLEDevice(BluetoothDevice device) {
        if (device == null) {
            return 101;
        }
        if (mBluetoothGatt != null) {
            return 112;
        }
        if (isBleScanning()) {
            stopBLEScan();
        }
        mBleDevice = device;
        mBleConnected = false;
        mBlockSize = 23 - ATT_HEADER;
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        if (mBluetoothGatt == null) {
            mBleDevice = null;
            return 1;
        }
        onBleConnection(device, CONNECTION_CONNECTING);
        return 0;
    }

    /**
     * Returns 113 for a device that has no BLE link here. The link is closed at once and
     * CONNECTION_DISCONNECT reported, so a disconnect always ends in it.
     */
    public int disconnectBLEDevice(BluetoothDevice device) {
        BluetoothDevice closed;
        synchronized (this) {
            if (mBluetoothGatt == null || !deviceEquals(device, mBleDevice)) {
                return 113;
            }
            closed = mBleDevice;
            closeGatt();
        }
        onBleConnection(closed, CONNECTION_DISCONNECT);
        return 0;
    }


    public synchronized int discoverBLEDeviceServices(BluetoothDevice device) {
        if (mBluetoothGatt == null || !deviceEquals(device, mBleDevice)) {
            return 113;
        }
        return mBluetoothGatt.discoverServices() ? 0 : 1;
    }

    /**
     * Turns on notification of the characteristic and writes its 0x2902 descriptor. Returns 113
     * without a link, 102 when the service, characteristic or descriptor is missing, 1 when
     * notification can't be set; onBleNotificationStatus reports the descriptor write.
     */
    public synchronized int enableBLEDeviceNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        if (mBluetoothGatt == null || !deviceEquals(device, mBleDevice)) {
            return 113;
        }
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUuid, characteristicUuid);
        if (characteristic == null || characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) == null) {
            return 102;
        }
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            return 1;
        }
        GattOperation operation = new GattOperation();
        operation.service = serviceUuid;
        operation.characteristic = characteristicUuid;
        operation.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        operation.descriptor = true;
        mOperations.add(operation);
        startNextOperation();
        return 0;
    }

    /**
     * Splits the data to the link's block size and queues the pieces. Returns 111 for a device
     * without a link, 102 when the characteristic is missing, 101 for empty data, else 0;
     * onBleWriteStatus reports the whole write once, or its first failed piece.
     */
    public synchronized int writeDataToBLEDevice(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        if (mBluetoothGatt == null || !deviceEquals(device, mBleDevice)) {
            return 111;
        }
        if (getCharacteristic(serviceUuid, characteristicUuid) == null) {
            return 102;
        }
        if (data == null || data.length == 0) {
            return 101;
        }
        for (int offset = 0; offset < data.length; offset += mBlockSize) {
            GattOperation operation = new GattOperation();
            operation.service = serviceUuid;
            operation.characteristic = characteristicUuid;
            operation.value = new byte[Math.min(mBlockSize, data.length - offset)];
            System.arraycopy(data, offset, operation.value, 0, operation.value.length);
            if (offset + operation.value.length == data.length) {
                operation.wholeData = data;
            }
            mOperations.add(operation);
        }
        startNextOperation();
        return 0;
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
        return service == null ? null : service.getCharacteristic(characteristicUuid);
    }

    private void closeGatt() {
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mBleDevice = null;
        mBleConnected = false;
        mOperations.clear();
        mOperationRunning = false;
    }

    private synchronized void startNextOperation() {
        while (!mOperationRunning && mBluetoothGatt != null && !mOperations.isEmpty()) {
            GattOperation operation = mOperations.peek();
            BluetoothGattCharacteristic characteristic = getCharacteristic(operation.service, operation.characteristic);
            boolean started = false;
            if (characteristic != null) {
                if (operation.descriptor) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    descriptor.setValue(operation.value);
                    started = mBluetoothGatt.writeDescriptor(descriptor);
                } else {
                    characteristic.setValue(operation.value);
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    started = mBluetoothGatt.writeCharacteristic(characteristic);
                }
            }
            if (started) {
                mOperationRunning = true;
            } else {
                finishOperation(BluetoothGatt.GATT_FAILURE);
            }
        }
    }

    /**
     * Reports the head operation and drops it. A failed piece drops the rest of its write.
     */
    private void finishOperation(int status) {
        GattOperation operation;
        BluetoothDevice device;
        synchronized (this) {
            operation = mOperations.poll();
            device = mBleDevice;
            mOperationRunning = false;
            if (operation != null && !operation.descriptor && status != BluetoothGatt.GATT_SUCCESS) {
                while (operation.wholeData == null && !mOperations.isEmpty()) {
                    operation = mOperations.poll();
                }
            }
        }
        if (operation != null) {
            if (operation.descriptor) {
                onBleNotificationStatus(device, operation.service, operation.characteristic, status == BluetoothGatt.GATT_SUCCESS);
            } else if (operation.wholeData != null) {
                onBleWriteStatus(device, operation.service, operation.characteristic, operation.wholeData, status);
            }
        }
        startNextOperation();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice device = gatt.getDevice();
            log(TAG, "onConnectionStateChange: " + device.getAddress() + " status: " + status + " state: " + newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.requestMtu(REQUEST_MTU)) {
                    connected(gatt);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean wasConnected;
                synchronized (JL_BluetoothBleConnect.this) {
                    if (gatt != mBluetoothGatt) {
                        return;
                    }
                    wasConnected = mBleConnected;
                    closeGatt();
                }
                onBleConnection(device, wasConnected ? CONNECTION_DISCONNECT : CONNECTION_FAILED);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (JL_BluetoothBleConnect.this) {
                    mBlockSize = mtu - ATT_HEADER;
                }
                onBleDataBlockChanged(gatt.getDevice(), mtu, status);
            }
            connected(gatt);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> services = gatt.getServices();
            onBleServiceDiscovery(gatt.getDevice(), status, services != null ? services : new ArrayList<BluetoothGattService>());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            finishOperation(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            finishOperation(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onBleDataNotification(gatt.getDevice(), characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
        }
    };

    private void connected(BluetoothGatt gatt) {
        synchronized (this) {
            if (gatt != mBluetoothGatt || mBleConnected) {
                return;
            }
            mBleConnected = true;
        }
        onBleConnection(gatt.getDevice(), CONNECTION_OK);
    }
}
