package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

/**
 * 蓝牙适配器：开关状态与地址
 */
class JL_BluetoothAdapter extends JL_BluetoothBase {

    BluetoothAdapter mBluetoothAdapter;
    private JL_BluetoothAdapterReceiver mBluetoothAdapterReceiver;

    JL_BluetoothAdapter(Context context) {
        super(context);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        registerReceiver();
    }

    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    public boolean isEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Returns null for an address the adapter can't take.
     */
    public BluetoothDevice getRemoteDevice(String address) {
        if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return mBluetoothAdapter.getRemoteDevice(address);
    }

    /**
     * The device's BLE address and its classic address differ only in the two top bits of the
     * first octet, which are flipped, so the same call turns either into the other. For example
     * "00:11:22:33:44:55" and "C0:11:22:33:44:55". Returns null for an address it can't take.
     */
    public String exchangeBluetoothAddress(String address) {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        int first = Integer.parseInt(address.substring(0, 2), 16) ^ 0xC0;
        return String.format("%02X", first) + address.substring(2);
    }

    private void registerReceiver() {
        if (null == mBluetoothAdapterReceiver) {
            mBluetoothAdapterReceiver = new JL_BluetoothAdapterReceiver();
            mContext.registerReceiver(mBluetoothAdapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    private void unregisterReceiver() {
        if (null != mBluetoothAdapterReceiver) {
            mContext.unregisterReceiver(mBluetoothAdapterReceiver);
            mBluetoothAdapterReceiver = null;
        }
    }

    /**
     * Reports the adapter coming on or going off; the turning states are not reported.
     */
    private class JL_BluetoothAdapterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            boolean hasBle = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (state == BluetoothAdapter.STATE_ON) {
                onAdapterStatus(true, hasBle);
            } else if (state == BluetoothAdapter.STATE_OFF) {
                onAdapterStatus(false, hasBle);
            }
        }
    }
}
