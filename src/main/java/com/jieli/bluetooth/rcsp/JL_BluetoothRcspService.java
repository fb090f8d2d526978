package com.jieli.bluetooth.rcsp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Keeps the one JL_BluetoothRcsp alive and hands it to the clients that bind it.
 */
public class JL_BluetoothRcspService extends Service {
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public JL_BluetoothRcsp getService() {
            return JL_BluetoothRcsp.instantiate(JL_BluetoothRcspService.this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
