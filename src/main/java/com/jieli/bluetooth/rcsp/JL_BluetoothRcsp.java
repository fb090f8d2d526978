/*
 * Exposes one shared JL_BluetoothRcsp object and turns app-level actions into device command
 * frames sent through sendCommandToDevice from the config superclass. The instance comes either
 * from direct construction in instantiate(Context) or, in the listener variant, from
 * JL_BluetoothRcspService once its binder connects; until then, waiting listeners are held in a
 * static list. mScanType routes the start, stop and query of scanning to the BLE or the classic
 * methods. onStart/onStop keep a count of started screens that switches device polling on at 500
 * and off at 0. The native library is loaded when the class is first initialised.
 */
package com.jieli.bluetooth.rcsp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class JL_BluetoothRcsp extends JL_BluetoothRcspConfig {
    private static final String TAG = JL_BluetoothRcsp.class.getSimpleName();


    public static final int SCAN_TYPE_BLE = 0;
    public static final int SCAN_TYPE_CLASSIC = 1;
    /**
     * Starts at 0, so scans use BLE until setScanType picks classic.
     */
    private int mScanType;
    /**
     * Number of onStart calls not yet matched by onStop; it drives the polling interval.
     */
    private int mActivityStartCount;

    private static JL_BluetoothRcsp mJLBluetoothRcsp;
    /**
     * Listeners waiting for the bound service; instantiate(Context, listener) adds to it only when
     * bindService succeeds, and it is emptied after they are all notified.
     */
    private static List<OnBluetoothRcspInstListener> mBluetoothInstListeners = new ArrayList<>();
    private static ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //获取jl_bluetooth对象
            mJLBluetoothRcsp = ((JL_BluetoothRcspService.LocalBinder) service).getService();
            //通知监听
            for (OnBluetoothRcspInstListener listener : mBluetoothInstListeners) {
                // Every queued listener gets the instance the service holds, which has also just
                // become the shared static one, replacing any object stored before.
                listener.onInstantiated(mJLBluetoothRcsp);
            }
            //清除监听
            mBluetoothInstListeners.clear();
        }

        // Nothing is reset on disconnect, so the static instance stays in place and later
        // instantiate calls keep returning it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

    };

    static {
        // Runs once at class initialisation; loadLibrary throws UnsatisfiedLinkError if the native
        // library cannot be found, so the class then fails to load.
        System.loadLibrary("jlbluetooth");
    }

    public JL_BluetoothRcsp(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }


    /**
     * Creates the shared instance on the first call and returns the same object afterwards;
     * synchronized so two threads cannot both create one. The Context passed on later calls is
     * ignored.
     */
    public synchronized static JL_BluetoothRcsp instantiate(Context context) {
        if (null != mJLBluetoothRcsp)
            return mJLBluetoothRcsp;

        mJLBluetoothRcsp = new JL_BluetoothRcsp(context);
        Log.e(TAG, "----------------create rcsp" + mJLBluetoothRcsp);
        return mJLBluetoothRcsp;
    }

    /**
     * Returns 0 when the listener has been served or queued, and 1 when bindService refuses. With
     * an existing instance the listener runs at once on the calling thread; otherwise the service
     * is started and bound, and the listener waits for onServiceConnected. Each call made before
     * the connection arrives starts and binds again and queues one more listener.
     */
    public synchronized static int instantiate(Context context, OnBluetoothRcspInstListener listener) {
        int ret = 0;
        if (null != mJLBluetoothRcsp) {
            listener.onInstantiated(mJLBluetoothRcsp);
        } else {
            Intent mServiceIntent = new Intent(context, JL_BluetoothRcspService.class);
            context.startService(mServiceIntent);
            boolean rRet = context.bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            if (!rRet) {
                Log.e(TAG, "instantiate: " + String.valueOf(rRet) + " = bindService");
                ret = 1;
            } else {
                mBluetoothInstListeners.add(listener);
            }
        }
        return ret;
    }

    /**
     * 设置/获取当前Scan的类型
     */
    public int getScanType() {
        return mScanType;
    }

    /**
     * Only SCAN_TYPE_BLE and SCAN_TYPE_CLASSIC are stored; any other value, such as 2, returns 111
     * and keeps the current type.
     */
    public int setScanType(int type) {
        int ret = 0;
        if (type != JL_BluetoothRcsp.SCAN_TYPE_BLE && JL_BluetoothRcsp.SCAN_TYPE_CLASSIC != type) {
            ret = 111;
        } else {
            mScanType = type;
        }
        return ret;
    }

    /**
     * 开启/停止搜索
     */
    public int startScan() {
        // Returns the result of the chosen scan method, or 102 when mScanType is neither type.
        int ret;
        if (mScanType == SCAN_TYPE_BLE) {
            ret = startBLEScan();
        } else if (JL_BluetoothRcsp.SCAN_TYPE_CLASSIC == mScanType) {
            ret = startDeviceScan();
        } else {
            ret = 102;
        }
        return ret;
    }

    /**
     * Stops whichever scan matches the current type, so changing the type between startScan and
     * stopScan stops the other kind of scan.
     */
    public int stopScan() {
        int ret;
        if (mScanType == SCAN_TYPE_BLE) {
            ret = stopBLEScan();
        } else if (JL_BluetoothRcsp.SCAN_TYPE_CLASSIC == mScanType) {
            ret = stopDeviceScan();
        } else {
            ret = 102;
        }
        return ret;
    }

    @Override
    public boolean isScanning() {
        // Reports false for an unknown type instead of an error code.
        boolean ret = false;
        if (mScanType == SCAN_TYPE_BLE) {
            ret = isBleScanning();
        } else if (JL_BluetoothRcsp.SCAN_TYPE_CLASSIC == mScanType) {
            ret = isDeviceScanning();
        }

        return ret;
    }

    /**
     * 设备音乐信息的收集
     */
    public void onStart() {
        // Polling starts only when the count goes from 0 to 1, and only if a device is connected.
        // Example: screen A starts (count 1, interval 500), screen B starts (count 2, no call), A
        // stops (1), B stops (0, interval 0). If no device was connected at the first start, a
        // later connection does not turn polling on here.
        mActivityStartCount++;
        if (1 == mActivityStartCount && null != getConnectedDevice()) {
            setDeviceInquireTimeInterval(500);
        }
    }

    /**
     * Each onStop must match an onStart; the interval is cleared only when the count returns to
     * exactly 0.
     */
    public void onStop() {
        mActivityStartCount--;
        if (mActivityStartCount == 0) {
            setDeviceInquireTimeInterval(0);
        }
    }

    public int addVolume(JL_BluetoothRcspRespond callback) {
        // Two-byte frame: the opcode, then the fixed byte 1.
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_VOLUME_ADD, 1}, callback);
        return ret;
    }

    public int subVolume(JL_BluetoothRcspRespond callback) {
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_VOLUME_SUB, 1}, callback);
        return ret;
    }

    public int setVolume(int value, JL_BluetoothRcspRespond callback) {
        // The cast keeps only the low 8 bits: 200 is sent as the byte 0xC8 and 300 as 44.
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_VOLUME_SET, (byte) value}, callback);
        return ret;
    }

    /**
     * EQ 相关设置
     */
    public int selectEQ(byte index, JL_BluetoothRcspRespond respond) {
        // EQ frames are the control opcode, then a sub-command from JL_COMMAND_EQ_*, then an index
        // byte for select and reset.
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL, JL_COMMAND_EQ_SELECT, index}, respond);
        return ret;
    }

    public int setNextEQ(JL_BluetoothRcspRespond respond) {
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL, JL_COMMAND_EQ_NEXT}, respond);
        return ret;
    }

    public int resetEQ(byte index, JL_BluetoothRcspRespond respond) {
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL, JL_COMMAND_EQ_RESET, index}, respond);
        return ret;
    }

    public int saveEQ(JL_BluetoothRcspRespond respond) {
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_EQ_CONTROL, JL_COMMAND_EQ_SAVE}, respond);
        return ret;
    }

    public int setEQ(byte currentEQ, byte[] values, JL_BluetoothRcspRespond respond) {
        // Frame layout: control opcode, SET sub-command, EQ index, then every value in order; ten
        // values give a 13-byte array. values must not be null, because its length sizes the
        // array.
        byte[] commands = new byte[3 + values.length];
        commands[0] = JL_COMMAND_EQ_CONTROL;
        commands[1] = JL_COMMAND_EQ_SET;
        commands[2] = currentEQ;
        for (int i = 0; i < values.length; i++) {
            commands[3 + i] = values[i];
        }
        int ret = sendCommandToDevice(commands, respond);
        return ret;
    }

    @Override
    void onDeviceModeListCallback(List<String> modeLists) {
        super.onDeviceModeListCallback(modeLists);
        // Reads the mode list from getStateInfos() after the superclass handler has run, rather
        // than from modeLists, and records each known name's position as that mode's index, cast
        // to byte. Example: [bt_case.app, music.app] sets phone music to 0 and device music to 1.
        // Unknown names are skipped, and matches are case-sensitive.
        for (int i = 0; i < getStateInfos().modeList.size(); i++) {
            String mode = getStateInfos().modeList.get(i);
            if (mode.equals("music.app")) {  //本地音乐播放
                setDeviceMusicModeIndex((byte) i);
            } else if (mode.equals("udisk.app")) {   //u盘
                setUDiskModeIndex((byte) i);
            } else if (mode.equals("radio.app")) {  //收音机
                setRadioModeIndex((byte) i);
            } else if (mode.equals("linein.app")) {  //Lin_in
                setLineInModeIndex((byte) i);
            } else if (mode.equals("light.app")) {  //灯光
                setLightModeIndex((byte) i);
            } else if (mode.equals("bt_case.app")) {    //音箱
                setPhoneMusicModeIndex((byte) i);
            }
        }
    }

    public void callPhone(String phoneNum, JL_BluetoothRcspRespond respond) {
        // The phone number is sent as the data part after the one-byte opcode, encoded with the
        // platform default charset. A non-zero send result is also passed to respond as
        // onRespond(ret, -1), unless respond is null.
        int ret = sendCommandToDevice(new byte[]{JL_COMMAND_CALL_PHONE}, phoneNum.getBytes(), respond);
        if (ret != 0 && null != respond)
            respond.onRespond(ret, -1);
    }

    /**
     * Receives the shared instance, either at once or when the service connects.
     */
    public interface OnBluetoothRcspInstListener {
        void onInstantiated(JL_BluetoothRcsp bluetooth);
    }
}
