/*
 * A named HandlerThread that also acts as a Handler.Callback; its handleMessage returns false, so
 * every message falls through to the Handler's own handling.
 */
package com.jieli.bluetooth.utils.update;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 *固件升级任务
 */
public class FirmwareUpdateTask extends HandlerThread implements Handler.Callback {
    public FirmwareUpdateTask(String name) {
        super(name);
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
}
