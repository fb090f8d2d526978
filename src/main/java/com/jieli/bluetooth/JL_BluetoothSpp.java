/*
 * Opens a Serial Port Profile link to one device over an RFCOMM socket and moves bytes both ways.
 * connectSPPDevice starts a ConnectionThread that connects, stores the socket and its streams,
 * records the device and starts a ReceiveDataThread. That thread forwards each read to
 * onSerialCommDataNotification until reading ends, then takes the link down through
 * disconnectSPPDevice. The socket, streams and connected device are shared by these threads and
 * the public methods; connect, disconnect and write run under the instance lock. A receiver for
 * ACL connect and disconnect broadcasts only logs them.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 用于SPP连接与传输
 */
public class JL_BluetoothSpp extends JL_BluetoothBreProfiles {
    private static final String TAG = JL_BluetoothSpp.class.getSimpleName();
    /**
     * The standard Serial Port Profile service UUID, so the socket reaches the device's serial
     * service.
     */
    private static final UUID serialUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private InputStream bluetoothInputStream;
    private OutputStream bluetoothOutputStream;
    private BluetoothSocket bluetoothSocket;

    public JL_BluetoothSpp(Context context) {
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
     * Set only after a successful connect and cleared by disconnect; write and disconnect compare
     * the device they are given against it.
     */
    private BluetoothDevice mConnectedDevice;

    /**
     * 连接SPP蓝牙设备
     */
    public synchronized int connectSPPDevice(@NonNull BluetoothDevice device) {
        //先停止扫描
        if(isDeviceScanning()) {
            stopDeviceScan();
        }

        // connect() blocks, so the connection runs on its own thread. The return value is always
        // 0, and the result is passed to onSerialCommConnection: CONNECTION_CONNECTING while
        // connecting, then CONNECTION_OK or CONNECTION_FAILED.
        ConnectionThread connectionThread = new ConnectionThread(device);
        connectionThread.start();

        return 0;
    }

    /**
     * 获取已连接上的SPP设备
     */
    public BluetoothDevice getConnectedSPPDevice () {
        return mConnectedDevice;
    }

    /**
     * 断开连接SPP蓝牙设备
     */
    public synchronized int disconnectSPPDevice(BluetoothDevice device) {
        int iRet = 0;

        // A null device means the current link, whichever it is; any other device that doesn't
        // match the connected one returns 113 and changes nothing.
        if(null != device && !deviceEquals(device, mConnectedDevice)){
            iRet = 113;
        }else {
            //先停止扫描
            if(isDeviceScanning()) {
                stopDeviceScan();
            }

            // Closing the socket first makes a blocked read in the receive thread throw, which
            // ends that thread.
            if(null != bluetoothSocket) {
                try {
                    bluetoothSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bluetoothSocket = null;
            }

            // Each close is tried on its own, so a failing close still lets the others run, and
            // every field is nulled regardless.
            if(null != bluetoothInputStream) {
                try {
                    bluetoothInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bluetoothInputStream = null;
            }

            if(null != bluetoothOutputStream) {
                try {
                    bluetoothOutputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                bluetoothOutputStream = null;
            }

            // CONNECTION_DISCONNECT is sent only when a device had been recorded as connected. A
            // failed connect has none, so it reports CONNECTION_FAILED instead.
            if(null != mConnectedDevice){
                onSerialCommConnection(mConnectedDevice, CONNECTION_DISCONNECT);
                mConnectedDevice = null;
            }
        }

        return iRet;
    }

    /**
     * 向已连接上的SPP设备发送数据
     * @param device 蓝牙设备对象
     * @param data 要发送的数据
     */
    public synchronized int writeDataToSppDevice(BluetoothDevice device, final byte[] data) {
        int iRet = 0;

        // Return codes: 111 when the device is not the connected one, 102 when no output stream is
        // open, 1 if write throws, else 0.
        if(!deviceEquals(device, mConnectedDevice)){
            iRet = 111;
        }else if(null == bluetoothOutputStream){
            iRet = 102;
        }else {
            try {
                bluetoothOutputStream.write(data);
            } catch (Exception e) {
                e.printStackTrace();
                return 1;
            }

            // Logs only when mLogStatus is nonzero, and the hex text is built later in a posted
            // Runnable rather than inside this locked call.
            if(mLogStatus != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String hexData = "";
                        byte[] showData = new byte[data.length];
                        System.arraycopy(data, 0, showData, 0, data.length);
                        for (int i = 0; i < showData.length; i++) {
                            // Each byte is masked to 0-255 and padded to two hex digits, e.g. 0x0A
                            // becomes "0a " and 0xFF becomes "ff ".
                            String strHex = Integer.toHexString((int) (showData[i] & 0XFF));
                            if (1 == strHex.length()) {
                                strHex = "0" + strHex;
                            }
                            hexData += strHex + " ";
                        }
                        log(TAG, "writeDataToSppDevice: " + hexData);
                    }
                });
            }
        }

        return iRet;
    }

    JL_BluetoothSerialReceiver mJLBluetoothPairReceiver;

    /**
     * Only logs ACL connect and disconnect; these broadcasts do not change any SPP state.
     */
    private class JL_BluetoothSerialReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                log(TAG, "JL_BluetoothSerialReceiver: " + "ACTION_ACL_CONNECTED");
            }else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                log(TAG, "JL_BluetoothSerialReceiver: " + "ACTION_ACL_DISCONNECTED");
            }
        }
    }

    private int registerReceiver() {
        // Registered once per instance; being private, it is separate from the superclass's
        // receivers.
        if(null == mJLBluetoothPairReceiver) {
            mJLBluetoothPairReceiver = new JL_BluetoothSerialReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mJLBluetoothPairReceiver, intentFilter);
        }

        return 0;
    }

    /**
     * 注销SDK外的广播接收器
     */
    private int unregisterReceiver() {
        if(null != mJLBluetoothPairReceiver) {
            mContext.unregisterReceiver(mJLBluetoothPairReceiver);
            mJLBluetoothPairReceiver = null;
        }

        return 0;
    }

    /**
     * Runs one connection attempt per connectSPPDevice call; its synchronized run locks the thread
     * object, not the outer instance, so disconnect and write are not blocked by it.
     */
    private class ConnectionThread extends Thread {
        BluetoothDevice mDevice;

        ConnectionThread (@NonNull  BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public synchronized void run() {
            boolean error = true;
            try {
                //send event and update connecting status
                onSerialCommConnection(mDevice, CONNECTION_CONNECTING);

                // The fields are written under the object's lock, which disconnectSPPDevice
                // holds, so a disconnect meanwhile closes this socket and ends the attempt.
                BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(serialUuid);
                synchronized (JL_BluetoothSpp.this) {
                    bluetoothSocket = socket;
                }
                // connect() throws IOException when the connection fails; the catch below leaves
                // error true.
                socket.connect();
                synchronized (JL_BluetoothSpp.this) {
                    // Reads the field rather than the local socket; if a disconnect nulled it
                    // after connect returned, this throws and the attempt counts as failed.
                    bluetoothInputStream = bluetoothSocket.getInputStream();
                    bluetoothOutputStream = bluetoothSocket.getOutputStream();
                }
                error = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

            if(error) {                 //是否异常
                // A partly opened socket is closed before CONNECTION_FAILED is sent.
                disconnectSPPDevice(null);
                onSerialCommConnection(mDevice, CONNECTION_FAILED);
            } else {
                // The device is recorded before the receive thread starts, so the first data
                // already names it.
                mConnectedDevice = mDevice;
                //开始接收数据线程
                mReceiveDataThread = new ReceiveDataThread();
                mReceiveDataThread.start();
                //send event and update connect status
                onSerialCommConnection(mDevice, CONNECTION_OK);
            }
        }
    }

    private ReceiveDataThread mReceiveDataThread;
    private class ReceiveDataThread extends Thread {
        @Override
        public void run() {
            int iByteReads;
            // Reads up to 4096 bytes at a time; each read that returns data is copied into an
            // array of its exact length before being passed on, because bData is reused.
            byte[] bData = new byte[4*1024];

            for(;;) {
                try {
                    iByteReads = bluetoothInputStream.read(bData);
                    // A read of 0 or -1 leads to a 100 ms sleep and another try rather than an
                    // exit; only an exception or a null stream field ends the loop.
                    if(iByteReads > 0) {
                        byte[] data = new byte[iByteReads];
                        System.arraycopy(bData, 0, data, 0, iByteReads);
                        onSerialCommDataNotification(mConnectedDevice, data);
                        if(mLogStatus != 0) {
                            final byte[] readData = data;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    String hexData = "";
                                    byte[] showData = new byte[readData.length];
                                    System.arraycopy(readData, 0, showData, 0, readData.length);
                                    for (int i = 0; i < showData.length; i++) {
                                        String strHex = Integer.toHexString((int) (showData[i] & 0XFF));
                                        if (1 == strHex.length()) {
                                            strHex = "0" + strHex;
                                        }
                                        hexData += strHex + " ";
                                    }
                                    log(TAG, "SppReceivedData: " + hexData);
                                }
                            });
                        }
                    } else {
                        Thread.sleep(100);//sleep 100ms
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                // Checked after each pass, so a disconnect that nulled the stream ends the loop
                // even without an exception.
                if(null == bluetoothInputStream) {
                    break;
                }
            }

            //断开连接; a newer connection has its own receive thread and stays open.
            if (mReceiveDataThread == this) {
                // When disconnect has already run, this repeat call finds every field null and
                // mConnectedDevice null, so it reports nothing more.
                disconnectSPPDevice(null);
            }
        }
    }


}
