/*
 * Keeps a list of JL_BluetoothCallback listeners and fans Bluetooth events out to each of them.
 * The events cover adapter state, scanning, bonding, SDP results, HFP/A2DP state, serial and BLE
 * connections, GATT service discovery, notification state, MTU, incoming BLE data and write
 * results. Most event methods post a Runnable to the Handler built in the constructor, so
 * listeners run on that Handler's thread in posting order. onBleDataNotification and
 * onBleWriteStatus instead call listeners directly on the caller's thread. Every dispatch loops
 * over a copy of the list, so a listener may register or unregister from inside a callback without
 * disturbing the loop.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class JL_BluetoothBase extends JL_BluetoothError {

    public static final int CONNECTION_OK = 0;
    public static final int CONNECTION_FAILED = 1;
    public static final int CONNECTION_DISCONNECT = 2;
    public static final int CONNECTION_CONNECTING = 3;

    private final static String TAG = JL_BluetoothBase.class.getSimpleName();

    Context mContext;
    Handler mHandler;

    /**
     * Any nonzero value turns on output from log; the default 0 keeps it silent.
     */
    int mLogStatus = 0;

    /**
     * Holds each listener at most once, because registerBluetoothCallback rejects duplicates and
     * null. Registration order is the order in which listeners are called.
     */
    private List<JL_BluetoothCallback> mCallbackList;

    /**
     * 类初始化
     *
     * @param context 上下文
     */
    JL_BluetoothBase(Context context) {
        // A Handler built without arguments binds to the Looper of the thread running this
        // constructor. Every posted callback below therefore runs on that thread, and constructing
        // this object on a thread without a Looper throws.
        mHandler = new Handler();
        mCallbackList = new ArrayList<>();
        mContext = context;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Stored as given; only zero versus nonzero matters to log.
     */
    public void setLogStatus(int status){
        mLogStatus = status;
    }

    /**
     * The TAG parameter shadows the class field, so callers choose the tag. Every enabled message
     * is written at error level through Log.e, whatever its severity.
     */
    public void log(String TAG, String msg){
        if(mLogStatus != 0)
            Log.e(TAG, msg);
    }


    /**
     * Dual-mode devices count as BLE-capable. For example, DEVICE_TYPE_DUAL returns true, while
     * DEVICE_TYPE_CLASSIC and DEVICE_TYPE_UNKNOWN return false.
     */
    public static boolean isBleDevice(@NonNull BluetoothDevice device) {
        int type = device.getType();
        return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
    }

    /**
     * Devices are matched by MAC address string, so two distinct BluetoothDevice objects for the
     * same address compare equal. If either argument is null the result is false, even when both
     * are null.
     */
    public static boolean deviceEquals(BluetoothDevice dev1, BluetoothDevice dev2) {
        return dev1 != null && dev2 != null && dev1.getAddress().equals(dev2.getAddress());
    }

    /**
     * 注册蓝牙操作回调函数
     *
     * @param callback 操作回调函数
     * @return true 注册成功 false 注册失败
     */
    public boolean registerBluetoothCallback(JL_BluetoothCallback callback) {
        log(TAG, "registerBluetoothCallback: " + callback);
        // Returns false and leaves the list unchanged for null or for a listener already present
        // by equals. Only a genuinely new listener is appended.
        if (callback != null && !mCallbackList.contains(callback)) {
            mCallbackList.add(callback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * 反注册蓝牙操作回调函数
     *
     * @param callback 操作回调函数
     * @return true 反注册成功
     * 　　　　　　false　反注册失败
     */
    public boolean unregisterBluetoothCallback(JL_BluetoothCallback callback) {
        log(TAG, "unregisterBluetoothCallback: " + callback);
        // A listener that was never registered, including null since null is never added, just
        // yields false with no change to the list.
        if (!mCallbackList.contains(callback)) {
            return false;
        } else {
            mCallbackList.remove(callback);
            return true;
        }
    }

    /**
     * 蓝牙适配器打开状态回调
     *
     * @param bEnabled true 正常打开蓝牙, false 关闭蓝牙
     * @param bHasBle  是否支持BLE  true 支持 false不支持
     */
    public void onAdapterStatus(final boolean bEnabled, final boolean bHasBle) {
        // Returns immediately after posting; listeners see the adapter state later on the
        // Handler's thread, not during this call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onAdapterStatus: " + bEnabled + " has BLE: " + bHasBle);
                // Iterating a snapshot instead of mCallbackList keeps a listener that unregisters
                // itself, or registers another, from causing a ConcurrentModificationException in
                // this loop. The same copy step appears in every dispatch method below.
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onAdapterStatus(bEnabled, bHasBle);
                }
            }
        });
    }

    /**
     * 扫描状态改变回调
     *
     * @param bBle    是否为低功耗蓝牙搜索
     * @param bStart true 扫描正常开始 false 扫描已经停止
     */
    public void onDiscoveryStatus(final boolean bBle, final boolean bStart) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDiscoveryStatus: " + bStart);
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onDiscoveryStatus(bBle, bStart);
                }
            }
        });
    }

    /**
     * 扫描到设备回调
     *
     * @param device 扫描到的蓝牙设备
     */
    public void onDiscovery(final BluetoothDevice device, final byte [] scanRecord) {
        // The scanRecord array is handed to every listener as the same reference, so a listener
        // that changes it affects the listeners called after it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDiscovery: " + (device != null ? device.getAddress() : "") + " scanRecord: " + scanRecord);
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onDiscovery(device, scanRecord);
                }
            }
        });
    }

    /**
     * 配对状态回调
     *
     * @param device 蓝牙设备
     * @param status   配对状态  {@link BluetoothDevice#BOND_BONDED} 配对成功
     *          {@link BluetoothDevice#BOND_BONDING} 正在配对
     *          {@link BluetoothDevice#BOND_NONE} 配对失败或取消配对
     */
    public void onBondStatus(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBondStatus: " + ((device!=null)? device.getAddress():"") + " status: " + status);
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onBondStatus(device, status);
                }
            }
        });
    }

    /**
     * SDP查询回调
     *
     * @param device 蓝牙设备
     * @param uuids   设备的服务UUIDs
     */
    public void onDeviceUuidsDiscovery(final BluetoothDevice device, final ParcelUuid[] uuids) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onDeviceUuidsDiscovery: " + (device != null ? device.getAddress() : "null"));
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onDeviceUuidsDiscovery(device, uuids);
                }
            }
        });
    }

    /**
     * HFP模式状态回调
     *
     * @param device 蓝牙设备
     * @param status   状态 { {@link STATE_CONNECTED} ,	{@link STATE_CONNECTING}, {@link STATE_DISCONNECTED}...}
     */
    public void onHfpStatus(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onHfpStatus: " + (device != null ? device.getAddress() : "null") + " status: " + status);
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onHfpStatus(device, status);
                }
            }
        });
    }

    /**
     * A2DP模式操作回调
     *
     * @param device 蓝牙设备
     * @param status  状态 { {@link STATE_CONNECTED} ,	{@link STATE_CONNECTING}, {@link STATE_DISCONNECTED}...}
     */
    public void onA2dpStatus(final BluetoothDevice device, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onA2dpStatus: " + (device != null ? device.getAddress() : "null") + " status: " + status);
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onA2dpStatus(device, status);
                }
            }
        });
    }

    /**
     * SPP(RCSP)通讯数据回调
     *
     * @param device 蓝牙设备
     * @param data    设备回调数据
     */
    public void onSerialCommDataNotification(final BluetoothDevice device, final byte[] data) {
        // Unlike the other posted events, this one logs on the caller's thread before posting
        // rather than inside the Runnable.
        log(TAG, "onSppDataNotification: " + (device != null ? device.getAddress() : "null"));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    // Each listener receives the same data array reference passed in, delivered
                    // later on the Handler's thread.
                    callback.onSppDataNotification(device, data);
                }
            }
        });
    }

    /**
     * SPP（RCSP)断开/连接设备回调
     *
     * @param device 蓝牙设备
     * @param status   连接状态   {@link CONNECTED} 连接成功 {@link CONNECTING} 正在连接 {@link DISCONNECTED} 连接断开
     */
    public void onSerialCommConnection(final BluetoothDevice device, final int status) {
        // Serial connection changes reach listeners through their onSppConnection method, with the
        // status passed through unchanged.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onSppConnection: " + (device != null ? device.getAddress() : "null"));
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onSppConnection(device, status);
                }
            }
        });
    }

    /**
     * BLE断开/连接设备回调
     *
     * @param device 蓝牙设备
     * @param status   连接状态   {@link CONNECTED} 连接成功
     *             {@link CONNECTING} 正在连接 {@link DISCONNECTED} 连接断开
     */
    public void onBleConnection(final BluetoothDevice device, final int status) {
        // Posts without logging; the status value is forwarded unchanged.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onBleConnection(device, status);
                }
            }
        });
    }

    /**
     * BLE设备服务扫描结束回调
     *
     * @param device      蓝牙设备
     * @param status     状态 {@link BluetoothGatt#GATT_SUCCESS} 可用
     *               {@link BluetoothGatt#GATT_FAILURE} 不可用
     * @param services 服务列表
     */
    public void onBleServiceDiscovery(final BluetoothDevice device, final int status, final List<BluetoothGattService> services) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Characteristic UUIDs are logged only when discovery succeeded; a failing status
                // skips straight to dispatch.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    for (BluetoothGattService service : services) {
                        List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            log(TAG,"onBleServiceDiscovery: " + "\t" + " characteristic UUID:" + characteristic.getUuid().toString());
                        }
                    }
                }
                // Listeners are notified whatever the status, so each must check for GATT_SUCCESS
                // itself before using the services list.
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onBleServiceDiscovery(device, status, services);
                }
            }
        });
    }

    /**
     * BLE 通讯属性的Notification 操作回调
     *
     * @param device         蓝牙设备
     * @param serviceUuid         服务UUID
     * @param characteristic 通讯属性
     * @param bEnabled    Notification 打开状态 true 打开 false 关闭
     */
    public void onBleNotificationStatus(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristic, final boolean bEnabled) {
        // The service and characteristic UUIDs are passed through untouched so listeners can tell
        // which characteristic's notification state changed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBleNotificationStatus: " + (device != null ? device.getAddress() : "null") + " status: " + bEnabled);
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onBleNotificationStatus(device, serviceUuid, characteristic, bEnabled);
                }
            }
        });
    }

    /**
     * 设置BLE通讯数据块大小回调函数
     *
     * @param device 蓝牙设备
     * @param mtu 最大数据块
     * @param status 状态
     */
    public void onBleDataBlockChanged(final BluetoothDevice device, final int mtu,  final int status) {
        // The mtu and status values are forwarded as received; no range check is applied here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                log(TAG, "onBleNotificationStatus: " + (device != null ? device.getAddress() : "null") + " mtu: " + mtu);
                List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
                for (JL_BluetoothCallback callback : mTempCallbackList) {
                    callback.onBleDataBlockChanged(device, mtu, status);
                }
            }
        });
    }

    /**
     * Runs synchronously on the calling thread with no Handler post, so listeners run wherever the
     * caller runs and a slow listener delays the caller. Data delivered here can reach listeners
     * before events still queued on the Handler.
     */
    public void onBleDataNotification(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristic, final byte[] data) {
        List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
        for (JL_BluetoothCallback callback : mTempCallbackList) {
            callback.onBleDataNotification(device, serviceUuid, characteristic, data);
        }
    }

    public void onBleWriteStatus(final BluetoothDevice device, final UUID serviceUuid, final UUID characteristic,
                                        final byte[] data, final int status) {
        // Only writes that did not succeed are logged, which keeps the log quiet during normal
        // transfers. Printing the array with toString shows its identity, not its bytes.
        if(status!= BluetoothGatt.GATT_SUCCESS){
            log(TAG, "onBleWriteStatus: " + (device != null ? device.getAddress() : "null") + " data: " + data.toString() + " status: " + status );
        }
        // Like onBleDataNotification, this dispatch is synchronous on the caller's thread, and
        // both success and failure statuses reach every listener.
        List<JL_BluetoothCallback> mTempCallbackList = new ArrayList<>(mCallbackList);
        for (JL_BluetoothCallback callback : mTempCallbackList) {
            callback.onBleWriteStatus(device, serviceUuid, characteristic, data, status);
        }
    }
}
