package com.jieli.bluetooth.rcsp;

/**
 * One step of a light scene: from a start value to an end value over a time.
 */
public class JL_BluetoothRcspLightSceneValue {
    public int mStartValue;
    public int mEndValue;
    public int mTime;
}
