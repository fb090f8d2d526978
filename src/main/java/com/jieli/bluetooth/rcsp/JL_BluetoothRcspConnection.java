/*
 * Drives one device connection at a time over Bluetooth LE or a serial (SPP) link and reports the
 * outcome through onDeviceConnection. LE and dual-mode devices connect, discover services, then
 * enable a chain of notifications. Classic devices pair or report an existing bond, then open SPP.
 * Both paths end in startCertifying, and a nonzero result from a step drops the link. Many steps
 * are posted to mHandler from the callback before them.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.UUID;

class JL_BluetoothRcspConnection extends JL_BluetoothRcspBase {

    /**
     * When true, LE discovery also requires the speex notify characteristic, and the notification
     * chain enables it before certifying.
     */
    boolean mSpeexModeEnabled = true;
    boolean isConnecting = false;

    /**
     * mCurrentDevice is the target of the connection in progress or already made. mConnectedDevice
     * is set only by a CONNECTION_OK serial-link report. A failed link report clears both.
     */
    BluetoothDevice mConnectedDevice, mCurrentDevice;

    public JL_BluetoothRcspConnection(@NonNull Context context) {
        super(context);
    }


    @Override
    protected void finalize() throws Throwable {
        super.finalize();

    }

    public BluetoothDevice getConnectedDevice() {
        return mConnectedDevice;
    }


    public int disconnectFromDevice(final @NonNull BluetoothDevice device) {
        // Returns 113 without acting unless device matches the current target; LE and dual-mode
        // devices take the BLE disconnect, all others the SPP one.
        int result;
        synchronized (this) {
            if (!deviceEquals(mCurrentDevice, device)) {
                result = 113;
            } else {
                synchronized (this) {
                    if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                        result = disconnectBLEDevice(device);
                    } else result = disconnectSPPDevice(device);
                }

            }

        }

        return result;
    }

    public boolean isConnecting() {
        return mCurrentDevice != null && isConnecting;
    }

    public BluetoothDevice getConnectingDevice() {
        return isConnecting ? mCurrentDevice : null;
    }

    public boolean isConnectingDevice(BluetoothDevice device) {
        // Compares by address, so a separate BluetoothDevice object for the same device still
        // matches.
        return device != null && mCurrentDevice != null && isConnecting() && device.getAddress().equals(mCurrentDevice.getAddress());
    }

    public int connectToDevice(final @NonNull BluetoothDevice device) {
        // Outcomes: 112 when the same address is already the target, 107 when a link is still
        // recorded, otherwise 0. The real connection result arrives later through callbacks.
        int result = 107;
        synchronized (this) {
            if (mCurrentDevice != null) {
                if (mCurrentDevice.getAddress().equals(device.getAddress())) {
                    result = 112;
                    return result;
                } else {
                    disconnectFromDevice(mCurrentDevice);
                }
            }
            // If mConnectedDevice is still set after disconnecting the old target, nothing new
            // starts and 107 is returned.
            if (mConnectedDevice != null) return result;

            isConnecting = true;
            mCurrentDevice = device;

            int ret;
            if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE || device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                ret = connectBLEDevice(device);
            } else {
                // Classic devices are paired first; an existing bond calls onBondStatus directly,
                // so both cases continue to connectSPPDevice there.
                if (!isPaired(device)) {
                    ret = pair(device);
                } else {
                    onBondStatus(device, BluetoothDevice.BOND_BONDED);
                    ret = 0;
                }
            }

            // A start failure clears the target, but a result of 107 keeps it; either way the
            // method returns 0.
            if (ret != 0 && 107 != ret) {
                mCurrentDevice = null;
            }
            // 连接结果通过回调通知
            result = 0;

        }
        return result;
    }

    @Override
    public void onBondStatus(BluetoothDevice device, int status) {
        super.onBondStatus(device, status);
        // Acts only when a bond completes for the device being connected; bonds for other devices
        // are ignored.
        if (BluetoothDevice.BOND_BONDED == status && isConnecting && deviceEquals(device, mCurrentDevice)) {
            int result = connectSPPDevice(device);
            if (result != 0 && 107 != result) {
                mCurrentDevice = null;
                onDeviceConnection(device, CONNECTION_FAILED);
            }
        }
    }

    @Override
    public void onSerialCommConnection(BluetoothDevice device, int status) {
        super.onSerialCommConnection(device, status);
        // CONNECTION_CONNECTING is passed to the superclass only. CONNECTION_OK marks the link
        // connected and starts certification. Any other status clears both devices and reports it.
        if (mCurrentDevice != null
                && deviceEquals(mCurrentDevice, device)
                && CONNECTION_CONNECTING != status) {
            if (status == CONNECTION_OK) {
                mConnectedDevice = device;
            } else {
                mConnectedDevice = null;
                mCurrentDevice = null;
            }

            // Certification starts only once the serial link is up; if it cannot start, the SPP
            // link is closed.
            if (status == CONNECTION_OK) {
                int result = startCertifying(device);
                if (result != 0) {
                    disconnectSPPDevice(device);
                }

            } else {
                onDeviceConnection(device, status);
            }
        }
    }

    @Override
    public void onBleConnection(BluetoothDevice device, int status) {
        super.onBleConnection(device, status);
        if (mCurrentDevice != null
                && deviceEquals(mCurrentDevice, device)
                && CONNECTION_CONNECTING != status) {
            // A final failure clears both devices and is reported. Success posts service discovery
            // to mHandler instead of running it inside this callback.
            if (status != CONNECTION_OK) {
                mConnectedDevice = null;
                mCurrentDevice = null;
                onDeviceConnection(device, status);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        discoverBLEDeviceServices(device);
                    }
                });
            }
        }
    }

    @Override
    public void onBleServiceDiscovery(BluetoothDevice device, int status, List<BluetoothGattService> services) {
        super.onBleServiceDiscovery(device, status, services);

        if (mCurrentDevice != null
                && deviceEquals(mCurrentDevice, device)) {
            // The link is kept only if UUID_SERVICE offers all four write and notify
            // characteristics, plus the speex one when mSpeexModeEnabled; the status argument is
            // not checked.
            boolean bServiceFound = false;
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(UUID_SERVICE)) {
                    if (service.getCharacteristic(UUID_WRITE) != null
                            && service.getCharacteristic(UUID_NOTIFICATION) != null
                            && service.getCharacteristic(UUID_WRITE_AUTH) != null
                            && service.getCharacteristic(UUID_NOTIFICATION_AUTH) != null) {
                        if (!mSpeexModeEnabled || service.getCharacteristic(UUID_NOTIFICATION_SPEEX) != null) {
                            bServiceFound = true;
                        }
                    }
                }
            }

            if (!bServiceFound) {
                disconnectBLEDevice(device);
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The retry counter restarts here, before the first enable of the chain,
                        // so the whole chain shares one retry budget.
                        mBleNotificationCount = 0;
                        int result = enableBLEDeviceNotification(device, UUID_SERVICE, UUID_NOTIFICATION);
                        log("rcsp  notify", " enable notify---" + result);
                        if (result != 0) {
                            disconnectBLEDevice(device);
                        }
                    }
                });

            }
        }
    }

    @Override
    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean bEnabled) {
        super.onBleNotificationStatus(device, serviceUuid, characteristicUuid, bEnabled);
        int result;
        // A late status after the connection ended finds no current device and is ignored.
        if (mCurrentDevice != null && device.getAddress().equals(mCurrentDevice.getAddress())) {
            // A refused enable is retried for the same characteristic while the counter is below
            // 5. Counts 0 to 4 retry and increment it, so five retries are allowed and the sixth
            // refusal anywhere in the chain drops the link.
            if (!bEnabled) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mBleNotificationCount++ < 5) {
                            int result = enableBLEDeviceNotification(device, serviceUuid, characteristicUuid);
                            if (result != 0) {
                                disconnectBLEDevice(device);
                            }
                        } else {
                            disconnectBLEDevice(device);
                        }
                    }
                });
            } else if (UUID_NOTIFICATION.equals(characteristicUuid)) {
                // Each confirmed enable starts the next one: UUID_NOTIFICATION, then
                // UUID_NOTIFICATION_AUTH, then UUID_NOTIFICATION_SPEEX when mSpeexModeEnabled.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int result = enableBLEDeviceNotification(device, UUID_SERVICE, UUID_NOTIFICATION_AUTH);
                        if (result != 0) {
                            disconnectBLEDevice(device);
                        }
                    }
                });
            } else if (UUID_NOTIFICATION_AUTH.equals(characteristicUuid) && mSpeexModeEnabled) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int result = enableBLEDeviceNotification(device, UUID_SERVICE, UUID_NOTIFICATION_SPEEX);
                        if (result != 0) {
                            disconnectBLEDevice(device);
                        }
                    }
                });
            } else if (!mSpeexModeEnabled || UUID_NOTIFICATION_SPEEX.equals(characteristicUuid)) {
                // With speex off, the AUTH confirmation reaches this branch, so certification
                // starts without the speex step.
                result = startCertifying(device);

                if (result != 0) {
                    disconnectBLEDevice(device);
                }

            }
        }
    }

    /**
     * Returns 109 here; every caller in this class treats a nonzero result as failure and
     * disconnects the link.
     */
    int startCertifying(BluetoothDevice device) {
        return 109;
    }

    /**
     * Counts retried notification enables; it is reset and incremented only inside runnables
     * posted to mHandler.
     */
    private int mBleNotificationCount;

}
