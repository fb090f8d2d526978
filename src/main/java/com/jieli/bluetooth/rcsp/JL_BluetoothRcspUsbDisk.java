package com.jieli.bluetooth.rcsp;

import android.content.Context;

/*
 * USB disk, radio and line-in modes
 */
class JL_BluetoothRcspUsbDisk extends JL_BluetoothRcspLight {

    // Each stays 0xFF until the device's mode list names the mode.
    private byte mUDiskModeIndex = (byte) 0xFF;
    private byte mRadioModeIndex = (byte) 0xFF;
    private byte mLineInModeIndex = (byte) 0xFF;

    JL_BluetoothRcspUsbDisk(Context context) {
        super(context);
    }

    public int setUDiskModeIndex(byte modeIndex) {
        mUDiskModeIndex = modeIndex;
        return (0);
    }

    public int setRadioModeIndex(byte modeIndex) {
        mRadioModeIndex = modeIndex;
        return (0);
    }

    public int setLineInModeIndex(byte modeIndex) {
        mLineInModeIndex = modeIndex;
        return (0);
    }
}
