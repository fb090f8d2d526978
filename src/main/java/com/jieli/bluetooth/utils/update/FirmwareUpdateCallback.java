/*
 * Declares the events a firmware update reports: start, progress with type and speed, error with
 * code and message, cancel and finish.
 */
package com.jieli.bluetooth.utils.update;

/**
 * 固件升级回调
 */
public interface FirmwareUpdateCallback {
    void onFirmwareUpdateStart();
    void onFirmwareUpdateProgress(int type, int progress, float speed);
    void onFirmwareUpdateError(int errorCode, String msg);
    void onFirmwareUpdateCancel();
    void onFirmwareUpdateFinish();

}
