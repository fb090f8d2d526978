package com.jieli.bluetooth.rcsp;

/**
 * Answer to a command: a status (ret 0 success, 5 busy, 6 timeout) or the reply's data. Both
 * default to doing nothing, so callers override what they wait for.
 */
public class JL_BluetoothRcspRespond {

    public void onRespond(int ret, int data) {
    }

    public void onRespond(byte[] data) {
    }
}
