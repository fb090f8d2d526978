/*
 * Finds nearby Bluetooth devices in two ways and lists bonded ones. Classic discovery is started
 * through the adapter, but its running flag and its results come only from the system broadcasts
 * handled by the inner receiver. LE scanning is flagged directly and ends through stopBLEScan or a
 * delayed Runnable, whichever runs first. Both paths put found devices into one shared list and
 * report through onDiscovery and onDiscoveryStatus, whose first argument is true in the LE paths
 * and false in the classic ones. The constructor sets the scan-record filter data and registers
 * the receiver, and finalize unregisters it.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 可用于开启/取消查找蓝牙设备，以及获取配对设备
 */
class JL_BluetoothDiscovery extends JL_BluetoothAdapter {
    private static final String TAG = JL_BluetoothDiscovery.class.getSimpleName();
    /**
     * Default LE scan length, 8000 ms, used when startBLEScan gets zero or a negative timeout.
     */
    private static final long DISCOVERY_TIMEOUT = 8*1000;

    private JL_BluetoothDiscoveryReceiver mBluetoothDiscoveryReceiver;
    private boolean mIsBleScanning = false;
    /**
     * Set true and false only by the discovery receiver on the system's started and finished
     * broadcasts, so it stays false between startDeviceScan and the started broadcast.
     */
    private boolean mIsBreScanning = false;
    private List<BluetoothDevice> mPairedDevices = new ArrayList<>();
    /**
     * Shared by the LE callback and the classic receiver and cleared only when an LE scan starts
     * successfully, so classic results pile up across classic scans until then.
     */
    private List<BluetoothDevice> mDiscoveredDevices = new ArrayList<>();
    /**
     * Holds the timeout Runnable of the latest LE scan; each Runnable compares itself with this
     * field to tell whether it is still current.
     */
    private Runnable mBleScanTimeout;
    /**
     * Every LE result with a device is logged, but only scan records accepted by
     * isJieLiDeviceRecord reach onDiscovery and the discovered list, once per device.
     */
    private BluetoothAdapter.LeScanCallback    leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(null != device){
                log("zzc", "-onLeScan-  >> " + device.toString());
            }
            if(isJieLiDeviceRecord(scanRecord)){
                if (!mDiscoveredDevices.contains(device)) mDiscoveredDevices.add(device);
                onDiscovery(device, scanRecord);
            }
        }
    };

    JL_BluetoothDiscovery(Context context) {
        super(context);
        // The filter data goes to the native side before any scan can start, through
        // setBleDeviceScanFilterData.
        byte[] filterData = new byte[]{'J','L','S','M','A','R','T','\0'};
        setBleDeviceScanFilterData(filterData);
        /**
         * register outside broadcast receiver
         */
        registerReceiver();
    }
    @Override
    protected void finalize() throws Throwable {
        /**
         * unregister outside broadcast receiver
         */
        unregisterReceiver();
        super.finalize();
    }

    /**
     * 开启扫描蓝牙设备
     */
    public int startDeviceScan() {
        int iRet = 0;
        // Returns 106 while discovery is flagged as running, 1 if the adapter refuses to start,
        // else 0.
        if (mIsBreScanning) {
            //scanning
            iRet = 106;
        } else {
            // A discovery the adapter reports while the flag is still false is cancelled first, so
            // startDiscovery begins a fresh one.
            if(mBluetoothAdapter.isDiscovering()) {
                mBluetoothAdapter.cancelDiscovery();
            }
            boolean bRet = mBluetoothAdapter.startDiscovery();
            if(!bRet) {
                iRet = 1;
            }
        }

        return iRet;
    }

    /**
     * 取消扫描蓝牙设备
     */
    public int stopDeviceScan() {
        int iRet = 0;
        // Cancels only once the started broadcast has set the flag; before that it returns 0
        // without touching the adapter.
        if (mIsBreScanning) {
            boolean bRet = mBluetoothAdapter.cancelDiscovery();
            if(!bRet) {
                iRet = 1;
            }
        }

        return iRet;
    }


    /**
     * 注册SDK外的广播接收器，接收感兴趣的消息
     */
    private int registerReceiver() {
        // Registers at most once per instance, so a second call does nothing.
        if(null == mBluetoothDiscoveryReceiver) {
            mBluetoothDiscoveryReceiver = new JL_BluetoothDiscoveryReceiver();
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
            mContext.registerReceiver(mBluetoothDiscoveryReceiver, intentFilter);
        }

        return 0;
    }

    /**
     * 注销SDK外的广播接收器
     */
    private int unregisterReceiver() {
        if(null != mBluetoothDiscoveryReceiver) {
            mContext.unregisterReceiver(mBluetoothDiscoveryReceiver);
            mBluetoothDiscoveryReceiver = null;
        }

        return 0;
    }

    public int startBLEScan () {
        return startBLEScan(0);
    }
    /**
     * 开启扫描低功耗蓝牙设备
     */
    public int startBLEScan(long timeout) {
        // Starts at 1 so that a failed postDelayed or a failed startLeScan returns 1; 105 means
        // isEnabled() was false and 106 that an LE scan is already running.
        int iRet = 1;

        if(!isEnabled()) {
            iRet = 105;
        } else if (mIsBleScanning) {
            //scanning
            iRet = 106;
        } else {
            // Classic discovery is stopped first so the two kinds of scan don't run together.
            if(mIsBreScanning) {
                stopDeviceScan();
            }

            if(timeout <= 0) {
                /**
                 * 如未设置扫描超时时间，默认设置为DISCOVERY_TIMEOUT
                 */
                timeout = DISCOVERY_TIMEOUT;
            }

            // new Handler() binds to the calling thread's Looper, so this method must be called
            // from a thread that has one, such as the main thread.
            Handler handler = new Handler();
            boolean bRet = handler.postDelayed(mBleScanTimeout = new Runnable() {
                @Override
                public void run() {
                    // The timer and stopBLEScan both clear the flag before reporting. Whichever
                    // runs first reports "finished", and the other does nothing. A timer left from
                    // an earlier scan does not stop a later one.
                    if(mIsBleScanning && mBleScanTimeout == this) {
                        //stop scan
                        mBluetoothAdapter.stopLeScan(leScanCallback);
                        mIsBleScanning = false;

                        //finish the scanning status
                        onDiscoveryStatus(true, false);
                    }
                }
            }, timeout);
            //set timeout(delay = timeout) to stop calling
            if(bRet) {
                //start scan
                onDiscoveryStatus(true, true);
                // If startLeScan fails, the timer stays posted but later finds the flag false and
                // does nothing; the caller still sees a started status followed by a finished one.
                if (!mBluetoothAdapter.startLeScan(leScanCallback)) {
                    //finish the scanning status
                    onDiscoveryStatus(true, false);
                } else {
                    // The shared found list is reset only here, after the scan has really started.
                    mDiscoveredDevices.clear();
                    mIsBleScanning = true;
                    iRet = 0;
                }
            }
        }

        return iRet;
    }

    /**
     * 取消扫描低功耗蓝牙设备
     */
    public int stopBLEScan() {
        if(mIsBleScanning) {//如果不是扫描状态，不回调外部广播
            mIsBleScanning = false;
            mBluetoothAdapter.stopLeScan(leScanCallback);
            //finish the scanning status
            onDiscoveryStatus(true, false);
        }
        return 0;
    }

    /**
     * 是否正在扫描低功耗蓝牙设备
     */
    public boolean isBleScanning() {
        return mIsBleScanning;
    }

    /**
     * 是否正在扫描蓝牙设备
     */
    public boolean isDeviceScanning() {
        return mIsBreScanning;
    }

    /**
     * 是否正在扫描蓝牙设备或低功耗蓝牙设备
     */
    public boolean isScanning () {
        return mIsBreScanning || mIsBleScanning;
    }

    /**
     * 获取系统配对蓝牙设备
     */
    public List<BluetoothDevice> getPairedDevices() {
        // Rebuilds and returns the same list object on every call, so a list returned earlier,
        // also by getPairedBLEDevices, changes when either method runs again.
        mPairedDevices.clear();
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            mPairedDevices.add(device);
        }

        return mPairedDevices;
    }

    /**
     * 获取系统配对蓝牙低功耗设备
     */
    public List<BluetoothDevice> getPairedBLEDevices() {
        mPairedDevices.clear();
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            int type = device.getType();
            // Dual-mode devices count as LE here, so they appear in both paired lists.
            if (type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL) {
                mPairedDevices.add(device);
            }
        }

        return mPairedDevices;
    }

    /**
     * 获取扫描到的蓝牙设备
     */
    public List<BluetoothDevice> getDiscoveredDevices() {
        // Returns a copy, so callers can keep or change it without affecting the shared list.
        return new ArrayList<>(mDiscoveredDevices);
    }

    /**
     * 设置低功耗蓝牙扫描过滤
     */
    public int setBleDeviceScanFilterData(byte[] filterData) {
        int ret = 0;
        // The result of the native call is passed back unchanged.
        ret = setJieLiDeviceSpecialData(filterData);

        return ret;
    }

    native int setJieLiDeviceSpecialData(byte[] filterData);
    native boolean isJieLiDeviceRecord(byte[] scanRecord);



    /**
     * SDK外部接收器，接收蓝牙系统广播
     */
    private class JL_BluetoothDiscoveryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                //start the scanning status
                mIsBreScanning = true;
                onDiscoveryStatus(false, true);
            } else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mIsBreScanning = false;
                //finish the scanning status
                onDiscoveryStatus(false, false);
            } else if(BluetoothDevice.ACTION_FOUND.equals(action)){
                //find one device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices whose type is not LE-only pass, so classic and dual-mode devices
                // are added; broadcasts carry no scan record, hence the null.
                if(device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    //filter Bluetooth low energy devices
                    if (!mDiscoveredDevices.contains(device)) mDiscoveredDevices.add(device);
                    onDiscovery(device, null);
                }
            }
        }
    }
}
