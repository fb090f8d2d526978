package com.jieli.bluetooth.rcsp;

import android.content.Context;

import com.jieli.bluetooth.JL_BluetoothSpp;

/**
 * Base of the RCSP layer, over the Bluetooth base layer. The layer's calls return bare int codes,
 * 0 for success.
 */
class JL_BluetoothRcspError extends JL_BluetoothSpp {

    JL_BluetoothRcspError(Context context) {
        super(context);
    }
}
