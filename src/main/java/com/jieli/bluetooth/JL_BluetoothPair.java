/*
 * Bonds and unbonds Bluetooth devices, building on discovery so that scans flagged as running are
 * stopped before a bond is created. Bonding and unbonding call the device's createBond and
 * removeBond methods by reflection. Their boolean says only whether the request was accepted; the
 * outcome arrives later through the ACTION_BOND_STATE_CHANGED broadcast, which the inner receiver
 * forwards to onBondStatus. The constructor registers that receiver after the superclass has
 * registered its own, and finalize unregisters it before the superclass unregisters its own.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙配对
 */
class JL_BluetoothPair extends JL_BluetoothDiscovery {
    private static final String TAG = JL_BluetoothPair.class.getSimpleName();

    private JL_BluetoothPairReceiver m_BluetoothPairReceiver = null;
    /**
     * Callbacks kept with their device by the private pair and unPair overloads, only when a
     * callback is given and the bond request was accepted; the public overloads pass null.
     */
    private List<PairItem> onPairCallbackList = new ArrayList<>();

    private class PairItem{
        BluetoothDevice device;
        onPairCallback callback;
        PairItem(BluetoothDevice device, onPairCallback callback){
            this.device = device;
            this.callback = callback;
        }
    }
    public  interface  onPairCallback {
        void onPairStatus(int status);
    }
    /**
     * constructor
     */
    JL_BluetoothPair(Context context){
        super(context);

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
     * Return codes come from the private overload: 0 when accepted, 101 for a null device, 1 when
     * the request is refused.
     */
    public int pair(BluetoothDevice device) {
        return pair(device, null);
    }

    /**
     * 对传入的蓝牙设备进行配对
     */
    private int pair(BluetoothDevice device, onPairCallback callback) {
        int iRet = 0;

        if(null == device) {
            iRet = 101;
        } else {
            //先停止扫描
            if(isBleScanning()) {
                stopBLEScan();
            }
            if(isDeviceScanning()) {
                stopDeviceScan();
            }
            // A false result, including any reflection failure caught inside createBond, gives 1.
            boolean bRet = createBond(device);
            if (!bRet) {
                iRet = 1;
            } else {
                if(null != callback){
                    onPairCallbackList.add(new PairItem(device, callback));
                }
            }
        }
        return iRet;
    }


    public int unPair(BluetoothDevice device) {
        return unPair(device, null);
    }

    /**
     * 对传入的蓝牙设备取消配对
     */
    private int unPair(BluetoothDevice device, onPairCallback callback) {
        int iRet = 0;

        if(null == device) {
            iRet = 101;
        } else {
            // Unlike pair, scans are left running here.
            boolean bRet = removeBond(device);
            if (!bRet) {
                iRet = 1;
            } else {
                if(null != callback){
                    onPairCallbackList.add(new PairItem(device, callback));
                }
            }
        }
        return iRet;
    }


    public boolean isPaired(BluetoothDevice device){
        // All three state checks return false for null; a device has one bond state at a time, so
        // at most one of them is true.
        return device != null && BluetoothDevice.BOND_BONDED == device.getBondState();
    }


    public boolean isUnPaired(BluetoothDevice device){
        return device != null && BluetoothDevice.BOND_NONE == device.getBondState();
    }


    public boolean isPairing(BluetoothDevice device){
        return device != null && BluetoothDevice.BOND_BONDING == device.getBondState();
    }

    /**
     * 对传入的蓝牙设备地址进行配对
     */
    public int pair(String address) {
        // getRemoteDevice throws IllegalArgumentException for a malformed address, and it reaches
        // the caller uncaught.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        return pair(device);
    }

    /**
     * 对传入的蓝牙设备地址取消配对
     */
    public int unPair(String address) {
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        return unPair(device);
    }

    /**
     * 注册SDK外的广播接收器，接收感兴趣的消息
     */
    private int registerReceiver() {
        // This method and unregisterReceiver are private, so they hide rather than override the
        // superclass's methods of the same name; each constructor and finalize handles only its
        // own receiver.
        if(null == m_BluetoothPairReceiver) {
            m_BluetoothPairReceiver = new JL_BluetoothPairReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            mContext.registerReceiver(m_BluetoothPairReceiver, intentFilter);
        }

        return 0;
    }

    /**
     * 注销SDK外的广播接收器
     */
    private int unregisterReceiver() {
        if(null != m_BluetoothPairReceiver) {
            mContext.unregisterReceiver(m_BluetoothPairReceiver);
            m_BluetoothPairReceiver = null;
        }

        return 0;
    }

    /**
     * definite pair
     */
    private boolean createBond(BluetoothDevice device) {
        boolean bRet = false;
        Class btClass = device.getClass();

        try {
            // getMethod finds only public methods; a missing method or a failed invoke is caught
            // and leaves bRet false.
            Method createBondMethod = btClass.getMethod("createBond");
            bRet = (Boolean) createBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //result boolean value can be used to judge if the API is called successfully
        //。The result of the calling is also shown in BluetoothDevice.ACTION_BOND_STATE_CHANGED
        return bRet;
    }

    /**
     * definite unpair
     */
    private boolean removeBond(BluetoothDevice device) {
        boolean bRet = false;

        Class btClass = device.getClass();
        try {
            Method removeBondMethod = btClass.getMethod("removeBond");
            bRet = (Boolean) removeBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //result boolean value can be used to judge if the API is called successfully
        //。The result of the calling is also shown in BluetoothDevice.ACTION_BOND_STATE_CHANGED
        return bRet;
    }

    /**
     * SDK外部接收器，接收蓝牙系统广播
     */
    private class JL_BluetoothPairReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
               //pair status changed
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The bond state is read from the device object when the broadcast arrives, not
                // from the intent's extras.
                onBondStatus(device, device.getBondState());
            }
        }
    }
}
