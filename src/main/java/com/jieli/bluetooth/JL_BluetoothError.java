package com.jieli.bluetooth;

/**
 * Base of the Bluetooth class chain. The layer's calls return bare int codes, 0 for success.
 */
class JL_BluetoothError {

    JL_BluetoothError() {
    }
}
