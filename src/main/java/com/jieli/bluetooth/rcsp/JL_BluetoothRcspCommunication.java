/*
 * Bridges the Bluetooth transport inherited from JL_BluetoothRcspConnection and a native protocol
 * module: incoming SPP and BLE bytes are checked or routed, outgoing commands are framed and
 * written, and decoded results are fanned out to listeners. Protocol work runs on
 * mProfileWorkThread, voice data on mSpeexDataWorkThread, and listener delivery is posted through
 * mHandler, so posts to one thread keep their order. A challenge/response handshake
 * (startCertifying, then onAuthChannelData for SPP or onBleDataNotification for BLE) must succeed
 * before a connection is reported as CONNECTION_OK. After that, a self-rescheduling timeout check
 * and an optional device-inquire chain run on the profile thread, and a license is fetched from
 * the device and checked against a server through HttpClient. Each decoded state value is written
 * into mStateInfos before listeners are notified.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.bean.ConfigInfo;
import com.jieli.bluetooth.bean.JLError;
import com.jieli.jl_http.HttpClient;
import com.jieli.jl_http.bean.LicenseResponse;
import com.jieli.jl_http.interfaces.IActionListener;
import com.jieli.jl_http.util.HttpCode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Abstract; subclasses supply getDeviceMusicModeIndex and setDeviceMusicDeviceIndex. Several of
 * its methods share the instance monitor with the synchronized native calls declared below.
 */
abstract class JL_BluetoothRcspCommunication extends JL_BluetoothRcspConnection {

    private final String TAG = JL_BluetoothRcspCommunication.class.getSimpleName();

    /**
     * Expected answer to the random challenge sent by startCertifying. The device proves itself by
     * sending exactly these bytes back.
     */
    byte[] authData;
    /**
     * True only while a handshake is under way after the device answered the first challenge
     * correctly. Reset to false on completion, on any failure and at each startCertifying.
     */
    boolean mIsJieLiDevice;

    /**
     * Looper thread for all protocol work: native parsing, command sending, cache cleanup, timeout
     * checks and inquire polling.
     */
    ReceiveDataThread mProfileWorkThread = new ReceiveDataThread();
    /**
     * Separate Looper thread for voice data, so a long voice callback can't delay command traffic
     * on the profile thread.
     */
    SpeexDataThread mSpeexDataWorkThread = new SpeexDataThread();
    /**
     * Gate for sendCommandToDevice: while false, commands are refused with 0xc and nothing is
     * queued.
     */
    boolean mRcspState = true;
    int mLogStatus = 1;

    /**
     * Snapshot of the last values decoded from the device, updated on the calling thread before
     * each listener notification is posted.
     */
    DeviceStateInfos mStateInfos;

    /**
     * Period in ms of CommandTimeoutCheckingRunnable, also used as its first delay after
     * connecting. Changing it affects only later reschedules.
     */
    private int DEVICE_COMMAND_TIMEOUT_INTERVAL = 600;

    /**
     * Repeats every DEVICE_COMMAND_TIMEOUT_INTERVAL ms on the profile thread for as long as
     * mConnectedDevice is non-null. When it finds null it does not repost, which ends the loop.
     */
    private Runnable CommandTimeoutCheckingRunnable = new Runnable() {
        @Override
        public void run() {
            // A nonzero result from the native timeout check restarts the inquire chain, but only
            // if polling is enabled (interval nonzero).
            if(0 != commandListTimeoutCheck()) {
                if(0 != mDeviceInquireTimeInterval) {
                    postInquire(mDeviceInquireTimeInterval);
                }
            }

            // The loop is first posted by onDeviceConnection. Posting it again while a copy is
            // pending would run two loops, because no removeCallbacks is done here.
            if(null != mConnectedDevice) {
                mProfileWorkThread.handler().postDelayed(CommandTimeoutCheckingRunnable, DEVICE_COMMAND_TIMEOUT_INTERVAL);
            }
        }
    };

    /**
     * Static, so the inquire interval is shared by every instance of this class. Zero means
     * polling is off.
     */
    static int mDeviceInquireTimeInterval = 0;
    /**
     * Each run sends one inquire command. The response callback schedules the next run, so there
     * is never more than one inquire in flight from this chain.
     */
    private Runnable DeviceInquireCommandRunnable = new Runnable() {
        @Override
        public void run() {
            if(0 != mDeviceInquireTimeInterval) {
                sendCommandToDevice(new byte[]{JL_COMMAND_DEVICE_INQUIRE},
                        new JL_BluetoothRcspRespond() {
                            @Override
                            public void onRespond(int ret, int state) {
                                // A CSW-style reply re-arms the chain only when the link is still
                                // up and state is 0. Any other state ends polling until something
                                // calls postInquire again.
                                if((null != mConnectedDevice) && (state == 0)) {
                                    if(0 != mDeviceInquireTimeInterval) {
                                        postInquire(mDeviceInquireTimeInterval);
                                    }
                                }
                            }

                            @Override
                            public void onRespond(byte[] data) {
                                if(0 != mDeviceInquireTimeInterval) {
                                    postInquire(mDeviceInquireTimeInterval);
                                }
                            }
                        });
            }
        }
    };

    /**
     * One inquire chain at a time: a pending inquire is replaced, not joined by a second one.
     */
    private void postInquire(int delay) {
        mProfileWorkThread.handler().removeCallbacks(DeviceInquireCommandRunnable);
        mProfileWorkThread.handler().postDelayed(DeviceInquireCommandRunnable, delay);
    }

    private Context mContext;

    /**
     * Both worker threads are started here, and the constructor waits until each has prepared
     * its Looper, so their handler() can take posts from the first Bluetooth event on.
     */
    JL_BluetoothRcspCommunication(@NonNull Context context) {
        super(context);
        mContext = context;
        // Pushes the initial log level (1) to both the superclass and the native module before the
        // native module is initialised.
        setLogStatus(mLogStatus);
        jniModuleInitialize();
        mProfileWorkThread.start();
        mSpeexDataWorkThread.start();
        while (mProfileWorkThread.handler() == null || mSpeexDataWorkThread.handler() == null) {
            Thread.yield();
        }

        mStateInfos = new DeviceStateInfos();
    }

    public DeviceStateInfos getStateInfos() {
        return mStateInfos;
    }

    /**
     * Releases the native module when the object is collected. Nothing else in this class calls
     * jniModuleFinalize.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        jniModuleFinalize();
    }

    @Override
    public void setLogStatus(int status) {
        super.setLogStatus(status);
        jniSetLogStatus(status);
    }

    /**
     * Setting false also queues a protocol cache cleanup and stops inquire polling. Setting true
     * only reopens the command gate and leaves polling off.
     */
    public void setState(boolean state) {
        mRcspState = state;
        if (!state) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    JL_bluetoothProtocolCleanupCache();
                }
            });
            // Written on the calling thread, not the profile thread. A pending inquire run will
            // see zero and do nothing.
            mDeviceInquireTimeInterval=0;
        }
    }

    @Override
    public void onSerialCommDataNotification(BluetoothDevice device, byte[] data) {
        super.onSerialCommDataNotification(device, data);
        // Data from any device other than the connected one is ignored. For the connected one,
        // mCurrentDevice is updated and the raw bytes go straight to native SPP parsing on the
        // calling thread.
        if (deviceEquals(mConnectedDevice, device)) {
            mCurrentDevice = device;
            handleSppData(data);
        }
    }

    /**
     * Runs on the profile thread. The data goes to the native parser only when
     * onDeviceNotificationData returns false, that is, when no handler took it first.
     */
    void onDeviceRcspData(byte[] data) {
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                if (!onDeviceNotificationData(data)) {
                    handleReceivedData(data);
                }
            }
        });
    }

    /**
     * SPP side of the handshake, run as a small state machine. Step 1: the device echoes authData,
     * and the fixed reply bytes are sent back. Step 2: a 17-byte challenge starting with 0x00 gets
     * its encrypted answer. Step 3: the device sends the same fixed bytes, and the connection is
     * reported OK. Any other input leaves ret at 0x65 and disconnects.
     */
    void onAuthChannelData(byte[] data) {
        byte[] res = new byte[]{0x02, 0x70, 0x61, 0x73, 0x73};
        int ret = 0x65; //101
        // authData is null until startCertifying has run. Arrays.equals(null, data) is false for
        // non-null data, so data arriving before that point falls through to disconnect.
        if (Arrays.equals(authData, data)) {
            mIsJieLiDevice = true;
            byte[] resSppData = getSppData(1, res);
            ret = writeDataToSppDevice(mCurrentDevice, resSppData);
        } else if (mIsJieLiDevice && ((data.length == 17) && (data[0] == 0x00))) {
            res = getEncryptedAuthData(data);
            byte[] resSppData = getSppData(1, res);
            ret = writeDataToSppDevice(mCurrentDevice, resSppData);
        } else if (mIsJieLiDevice && Arrays.equals(res, data)){
            mIsJieLiDevice = false; ret = 0;
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    onDeviceConnection(mCurrentDevice, CONNECTION_OK);
                }
            });
        }

        // A failed SPP write in step 1 or 2 also lands here, because ret then carries the write
        // result.
        if (ret != 0) {
            mIsJieLiDevice = false;
            disconnectFromDevice(mCurrentDevice);
        }
    }

    /**
     * Voice frames are handed to onDeviceVoiceCallback on the speex thread, in arrival order.
     */
    void onDeviceVoiceData(byte[] data) {
        mSpeexDataWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                onDeviceVoiceCallback(data);
            }
        });
    }

    void onUserData(byte[] data) {
        mSpeexDataWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    @Override
    public void onBleDataNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data) {
        super.onBleDataNotification(device, serviceUuid, characteristicsUuid, data);

        // Notifications from a device that is not yet mConnectedDevice are treated as handshake
        // traffic, but only if that device is mCurrentDevice. Notifications from any other device
        // are dropped by the return below.
        if (!deviceEquals(mConnectedDevice, device)) {
            if (deviceEquals(mCurrentDevice, device)) {
                byte[] res = new byte[]{0x02, 0x70, 0x61, 0x73, 0x73};
                int ret = 0x65;// 101
                // The same three steps as onAuthChannelData, but replies go to the auth write
                // characteristic, with no SPP framing.
                if (Arrays.equals(authData, data)) {
                    mIsJieLiDevice = true;
                    ret = writeDataToBLEDevice(device, UUID_SERVICE, UUID_WRITE_AUTH, res);
                } else if (mIsJieLiDevice && ((data.length == 17) && (data[0] == 0x00))) {
                    res = getEncryptedAuthData(data);
                    ret = writeDataToBLEDevice(device, UUID_SERVICE, UUID_WRITE_AUTH, res);
                } else if (mIsJieLiDevice && Arrays.equals(res, data)) {
                    mIsJieLiDevice = false; ret = 0;
                    // mConnectedDevice is set here, before the delayed CONNECTION_OK. Later
                    // notifications from this device therefore skip the handshake branch.
                    mConnectedDevice = device;
                    // Update-service notifications are enabled right away. The connection report
                    // is delayed by 1000 ms on the profile thread, and it reads mConnectedDevice
                    // when it runs, not when it was posted.
                    enableBLEDeviceNotification(getConnectedDevice(), UUID_SERVICE_UPDATE, UUID_SERVICE_NOTIFICATION_UPDATE);
                    mProfileWorkThread.handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onDeviceConnection(mConnectedDevice, CONNECTION_OK);
                        }
                    }, 1000);
                }
                // A write failure or unexpected data during the handshake resets the flag and
                // disconnects this device.
                if (ret != 0) {
                    mIsJieLiDevice = false;
                    disconnectFromDevice(device);
                }
            }
            return;
        }

        // Protocol notifications are parsed on the profile thread. A notification on the speex
        // characteristic goes to the speex thread instead, and a UUID matching neither is ignored.
        if (UUID_NOTIFICATION.equals(characteristicsUuid)) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    if (!onDeviceNotificationData(data)) {
                        handleReceivedData(data);
                    }
                }
            });

        }

        if (UUID_NOTIFICATION_SPEEX.equals(characteristicsUuid)) {
            mSpeexDataWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    onDeviceVoiceCallback(data);
                }
            });
        }
    }

    /**
     * Returns 0x6f at once if device is not the connected one. Otherwise it returns 0 after
     * queueing. The real write result reaches onDeviceDataWriteStatus later.
     */
    public synchronized int writeDataToDevice(final BluetoothDevice device, final byte[] data) {
        if (!deviceEquals(mConnectedDevice, device)) {
            return 0x6f;
        }

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                int deviceType = device.getType();
                // LE and dual-mode devices go over GATT. Everything else goes over SPP.
                if ((deviceType == BluetoothDevice.DEVICE_TYPE_LE) || (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                    int ret = writeDataToBLEDevice(device, UUID_SERVICE, UUID_WRITE, data);
                    // Only a failed BLE write is reported here. A successful one is reported when
                    // onBleWriteStatus arrives for the connected device.
                    if (ret != 0) {
                        onDeviceDataWriteStatus(device, data, ret);
                    }
                } else {
                    //SPP
                    byte[] sppData = getSppData(0, data);
                    int ret = writeDataToSppDevice(device, sppData);
                    onDeviceDataWriteStatus(device, data, ret);
                }
            }
        });

        return 0;
    }

    /**
     * Forwards GATT write completions, for the connected device only, into the shared write-status
     * path.
     */
    @Override
    public void onBleWriteStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicsUuid, byte[] data, int status) {
        super.onBleWriteStatus(device, serviceUuid, characteristicsUuid, data, status);
        if (deviceEquals(mConnectedDevice, device)) {
            onDeviceDataWriteStatus(device, data, status);
        }
    }

    /**
     * Shortcut for a command with no payload.
     */
    public synchronized int sendCommandToDevice(byte[] command, JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(command, null, respond);
    }

    /**
     * The cleanup is queued behind any protocol work already posted, rather than run at once.
     */
    public synchronized void cleanCommandCache(){
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                JL_bluetoothProtocolCleanupCache();
            }
        });
    }

    /**
     * Sent with no respond object, so only the native side sees the reply. The return is the
     * immediate queue status (0 or 0xc).
     */
    int requestDeviceLicense(){
        return sendCommandToDevice(new byte[]{JL_COMMAND_GET_DEVICE_LICE}, null);
    }

    void sendAppPlatform(){
        sendCommandToDevice(new byte[]{JL_COMMAND_SYN_APP_PLATFORM, (byte) 2}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int isSuccess, int status) {
                super.onRespond(isSuccess, status);
                // A reply of 5 resends the announcement. There is no retry limit, so each 5 causes
                // one more send.
                if (isSuccess == 5) sendAppPlatform();
            }
        });
    }

    /**
     * Returns 0xc when the gate is closed. Otherwise it returns 0 once the command is queued, and
     * the native send happens later on the profile thread.
     */
    public synchronized int sendCommandToDevice(final byte[] command, final byte[] data, final JL_BluetoothRcspRespond respond) {
        if (!mRcspState) {
            return 0xc;
        }

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // A mode-change command first clears the native protocol cache, so pending entries
                // are dropped before the new command is queued.
                if (JL_COMMAND_MODE_SET == command[0]) {
                    JL_bluetoothProtocolCleanupCache();
                }

                int ret = sendCommandToDevice(respond, false, command, data);

                // Only a native result of 5 is reported here, as onRespond(5, 0). Other nonzero
                // results are not passed to respond by this method.
                if (5 == ret) {
                    if (null != respond) {
                        respond.onRespond(ret, 0);
                    }
                }
            }
        });

        return 0;
    }

    /**
     * Builds the command as op followed by the extension bytes, and frames the payload with
     * wrapData. Example: op 0x01 with extension {0x02, 0x03} gives {0x01, 0x02, 0x03}, and a
     * 3-byte payload becomes 11 bytes. A null extension gives {op}, and null data stays null.
     */
    public synchronized int sendCommandToDeviceWhitWarp(byte op, byte[] extension, byte[] data, JL_BluetoothRcspRespond respond) {
        byte[] command;
        if (null != extension) {
            command = new byte[extension.length + 1];
            command[0] = op;
            System.arraycopy(extension, 0, command, 1, extension.length);
        } else {
            command = new byte[]{op};
        }
        return sendCommandToDevice(command, wrapData(data), respond);
    }

    int sendDataToDevice(final byte[] data) throws IOException {
        // Precondition: the caller must already be on the profile thread. Any other thread gets an
        // IOException and nothing is sent.
        if (Thread.currentThread().getId() != mProfileWorkThread.getId()) {
            log(TAG, "sendDataToDevice: wrong g_pThread");
            throw new IOException("Thread error: please use mProfileWorkThread to do work!");
        }
        // 0x71 means nothing is connected at call time. The posted write rechecks, because the
        // device may disconnect before the queued write runs.
        if (null == mConnectedDevice) {
            return 0x71;
        }

        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                // The write result is dropped here, and no write-status callback is made from this
                // path.
                if (null != mConnectedDevice) {
                    int deviceType = mConnectedDevice.getType();
                    if ((deviceType == BluetoothDevice.DEVICE_TYPE_LE) || (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL)){
                        writeDataToBLEDevice(mConnectedDevice, UUID_SERVICE, UUID_WRITE, data);
                    } else {
                        //SPP
                        byte[] sppData = getSppData(0, data);
                        writeDataToSppDevice(mConnectedDevice, sppData);
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Delivers a status reply through mHandler. A null object, or one that is not a
     * JL_BluetoothRcspRespond, is ignored. Always returns 0.
     */
    int onCommandCswRespond(final Object object, final int ret, final int state) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (object instanceof JL_BluetoothRcspRespond) {
                    JL_BluetoothRcspRespond respond = (JL_BluetoothRcspRespond) object;
                    respond.onRespond(ret, state);
                }
            }
        });

        return 0;
    }

    /**
     * Same as onCommandCswRespond, but for replies that carry data bytes.
     */
    int onCommandDataRespond(final Object object, final byte[] data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (object instanceof JL_BluetoothRcspRespond) {
                    JL_BluetoothRcspRespond respond = (JL_BluetoothRcspRespond) object;
                    respond.onRespond(data);
                }
            }
        });

        return 0;
    }

    /**
     * Frame layout: 4 ASCII bytes "USER", then the 4 bytes produced by CHexConver.intToBigBytes
     * for the length, then the payload. Example: a 3-byte payload gives an 11-byte frame with the
     * payload at offsets 8 to 10.
     */
    private byte[] wrapData(byte[] data) {
        if (null != data) {
            byte[] frame = "USER".getBytes();
            byte[] len = CHexConver.intToBigBytes(data.length);
            byte[] frameData = new byte[data.length + 8];
            System.arraycopy(frame, 0, frameData, 0, 4);
            System.arraycopy(len, 0, frameData, 4, 4);
            System.arraycopy(data, 0, frameData, 8, data.length);
            data = frameData;
        }
        return data;
    }

    /**
     * Walks a sequence of 8-byte headers, each followed by its body, and returns the body of the
     * first frame whose id is "USER". It returns null for null input, input shorter than 8 bytes,
     * a bad length or no USER frame.
     */
    private byte[] upwrapData(byte[] data) {
        byte[] frameData = null;
        if (null != data && data.length >= 8) {
            int index = 0;
            while (index <= data.length - 8) {
                // The body length is read from header bytes 6 and 7 only; bytes 4 and 5 are not
                // read here.
                int len = CHexConver.bytesToInt(data[index + 6], data[index + 7]);
                String frameId = new String(data, index, 4);
                log(TAG, "frame---" + frameId);

                index += 8;

                // A length that runs past the end of the buffer stops the scan. Example: in a
                // 12-byte buffer, after the first header index is 8, so any length above 4 ends
                // the loop.
                if (len < 0 || len > data.length - index) {
                    break;
                }

                if (frameId.equals("USER")) {
                    frameData = new byte[len];
                    System.arraycopy(data, index, frameData, 0, frameData.length);
                    break;
                }

                // Skips a non-USER body. Example: header "ABCD" with length 4 at offset 0 moves
                // index to 12, and the next header is read there if 12 <= length - 8.
                index += len;
            }
        }

        return frameData;
    }

    /**
     * Records a mode change, notifies the raw command, then any USER payload, and schedules an
     * inquire 100 ms later. That inquire sends nothing unless the polling interval is nonzero.
     */
    int onDeviceCommand(byte[] command, byte[] data) {

        if (command[0] == JL_COMMAND_MODE_SET) {
            Log.e(TAG, "----------------------mode change------------" + CHexConver.byte2HexStr(command, command.length));
            // command must hold at least 2 bytes for a mode-set command. Byte 1 is taken as the
            // new mode.
            mCurrentDeviceMode = command[1];
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    JL_bluetoothProtocolCleanupCache();
                }
            });
        }

        onDeviceCommandNotify(command, data);

        byte[] unwrapData = upwrapData(data);
        if (null != unwrapData) {
            onUpwrapDataNotify(command, unwrapData);
        }
        postInquire(100);
        return 0;
    }

    /**
     * This and the following value callbacks share one pattern: store the value in mStateInfos on
     * the calling thread, then post the listener loop to mHandler. A reader of getStateInfos can
     * therefore see a new value before listeners are told of it.
     */
    void onDeviceMaxVolumeCallback(final int iMax) {
        mStateInfos.maxVolume = iMax;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onMaxVolumeCallback(iMax);
                }
            }
        });
    }

    void onDeviceCurrentVolumeCallback(final int iCurrent) {
        log("sen", "onDeviceCurrentVolumeCallback--------iCurrent=" + iCurrent);
        mStateInfos.currentVolume = iCurrent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentVolumeCallback(iCurrent);
                }
            }
        });
    }

    void onDeviceCurrentEQCallback(final int iCurrent) {
        mStateInfos.currentEq = iCurrent;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentEQCallback(iCurrent);
                }
            }
        });
    }

    void onDeviceEQValuesCallback(final int iEQSL, final List<int[]> eqValues) {
        log("sen", "onDeviceEQValuesCallback--------iEQSL=" + iEQSL);
        mStateInfos.EQSL = iEQSL;
        mStateInfos.eqValues = eqValues;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onEQSLCallback(iEQSL, eqValues);
                }
            }
        });
    }

    void onDeviceCurrentChannelCallback(final int iCurrentChannel) {
        mStateInfos.currentChannel = iCurrentChannel;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentChannelCallback(iCurrentChannel);
                }
            }
        });
    }

    void onDeviceCurrentFreqCallback(final int iCurrentFreq) {
        mStateInfos.currentFreq = iCurrentFreq;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onCurrentFreqCallback(iCurrentFreq);
                }
            }
        });
    }

    void onDeviceChannelListCallback(final SparseIntArray channelList) {
        mStateInfos.channelList = channelList;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onChannelListCallback(channelList);
                }
            }
        });
    }

    void onDeviceLightModeCallback(final int iMode) {
        mStateInfos.lightMode = iMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeCallback(iMode);
                }
            }
        });
    }

    void onDeviceLightModeBrightCallback(final int iBright) {
        mStateInfos.lightBright = iBright;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeBrightCallback(iBright);
                }
            }
        });
    }

    void onDeviceLightModeEffectsCallback(final int iEffects) {
        mStateInfos.lightEffects = iEffects;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightModeEffectsCallback(iEffects);
                }
            }
        });
    }

    void onDeviceLightColorRedCallback(final int iRed) {
        mStateInfos.red = iRed;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorRedCallback(iRed);
                }
            }
        });
    }

    void onDeviceLightColorGreenCallback(final int iGreen) {
        mStateInfos.green = iGreen;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorGreenCallback(iGreen);
                }
            }
        });
    }

    void onDeviceLightColorBlueCallback(final int iBlue) {
        mStateInfos.blu = iBlue;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceLightColorBlueCallback(iBlue);
                }
            }
        });
    }

    /**
     * The list is copied before posting, so later changes to the caller's list do not reach
     * listeners. A null list throws from the ArrayList constructor.
     */
    void onDeviceMusicDirInfoCallback(final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems) {
        final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> files = new ArrayList<>(fileInfoItems);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceDirInfoCallback(files);
                }
            }
        });
    }

    void onDeviceMusicDirInfoCallback(final JL_BluetoothRcspDeviceMusic.JL_DevicePath parent,
                                      final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems,
                                      final byte deviceIndex, final boolean isEnd) {
        final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> files = new ArrayList<>(fileInfoItems);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceDirInfoCallback(parent, files, deviceIndex, isEnd);
                }
            }
        });
    }

    /**
     * Iterates a copy of mCallbackList, so listeners added or removed during delivery do not
     * affect this pass.
     */
    void notifyDeviceOnlineStatusChange(final byte deviceIndex, final boolean isOnline) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceOnlineStateChange(deviceIndex, isOnline);
                }
            }
        });
    }

    void onCurrentReadDeviceIndexChange(final byte deviceIndex) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : new ArrayList<JL_BluetoothRcspCallback>(mCallbackList)) {
                    callback.onCurrentReadDeviceIndexChange(deviceIndex);
                }
            }
        });
    }

    /**
     * Posts a failure result to respond. A null respond is a no-op.
     */
    void handlerJL_BluetoothRcspRespondFailed(final JL_BluetoothRcspRespond respond, final int ret, final int state) {
        if (null != respond) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    respond.onRespond(ret, state);
                }
            });
        }
    }

    void onDeviceMusicCurrentFileClusterNumberCallback(final int iCluster) {
        mStateInfos.cluster = iCluster;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentFileClusterNumberCallback(iCluster);
                }
            }
        });
    }

    /**
     * Passes straight through to listener delivery, with no server check.
     */
    void onDeviceLicenseCallback(String license) {
        notifyDeviceLicense(license);
    }

    /**
     * Starts the server check in handlerJLLicense.
     */
    void onDeviceJLLicenseCallback(String jlLicense) {
        handlerJLLicense(jlLicense);
    }

    void onDeviceMusicPlayFileNameCallback(final String fileName) {
        mStateInfos.fileNmae = fileName;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayFileNameCallback(fileName);
                }
            }
        });
    }

    /**
     * Truncates to a byte for the subclass. Example: 300 becomes 44, while mStateInfos and
     * listeners still receive 300.
     */
    void onDeviceMusicDeviceIndexNumCallback(final int iDeviceIndex) {
        setDeviceMusicDeviceIndex((byte) iDeviceIndex);
        mStateInfos.deviceIndex = iDeviceIndex;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceMusicDeviceIndexNumCallback(iDeviceIndex);
                }
            }
        });
    }

    void onDeviceMusicPlayFileIndexNumCallback(final int iFileIndex) {
        mStateInfos.fileIndex = iFileIndex;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicPlayFileIndexNumCallback(iFileIndex);
                }
            }
        });
    }

    /**
     * Total-file, play-time and start-time values are only forwarded to listeners. They are not
     * kept in mStateInfos.
     */
    void onDeviceMusicFileTotalNumCallback(final int iTotalFile) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicFileTotalNumCallback(iTotalFile);
                }
            }
        });
    }

    void onDeviceMusicCurrentPlayTimeCallback(final int iCurrentTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicCurrentPlayTimeCallback(iCurrentTime);
                }
            }
        });
    }

    void onDeviceMusicStartTimeCallback(final int iStartTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onDeviceMusicStartTimeCallback(iStartTime);
                }
            }
        });
    }

    void onDeviceMusicTotalTimeCallback(final int intiTotalTime) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceMusicTotalTimeCallback(intiTotalTime);
                }
            }
        });
    }

    void onDeviceMusicPlayModeCallback(final int iPlayMode) {
        mStateInfos.playMode = iPlayMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceMusicPlayModeCallback(iPlayMode);
                }
            }
        });
    }

    void onDeviceMusicCurrentPlayModeCallback(final int iCurrentPlayMode) {
        mStateInfos.currentPlayMode = iCurrentPlayMode;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceMusicCurrentPlayModeCallback(iCurrentPlayMode);
                }
            }
        });
    }

    void onDeviceModeListCallback(final List<String> modeLists) {
        mStateInfos.modeList = modeLists;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceModeListCallback(modeLists);
                }
            }
        });
    }

    void onFirmwareVersionCallball(final String version) {
        mStateInfos.firmwareVersion = version;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onFirmwareVersionCallball(version);
                }
            }
        });
    }

    void onConfigInfoCallback(final ConfigInfo info) {
        mStateInfos.configInfo = info;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onConfigInfoCallback(info);
                }
            }
        });
    }

    void onFunEnableConfigCallback(final int ret) {
        mStateInfos.enableConfig = ret;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> list = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : list) {
                    callback.onFunEnableConfigCallback(ret);
                }
            }
        });
    }

    /*=========================public===========================*/
    public void setDeviceCommandTimeout(int time) {
        // Takes effect at the next reschedule of the timeout loop, not for a run already queued.
        DEVICE_COMMAND_TIMEOUT_INTERVAL = time;
    }

    /**
     * Resets per-connection state. CONNECTION_FAILED and CONNECTION_DISCONNECT stop polling and
     * clear the protocol cache. CONNECTION_OK queues the app-platform announcement.
     */
    @Override
    public void onDeviceConnection(BluetoothDevice device, int state) {
        // Resets the enable-config snapshot and the connecting flag for every state before any
        // branch runs.
        mStateInfos.enableConfig = 0;
        isConnecting = false;
        // On disconnect or failure, polling is stopped and the cache cleared on the profile
        // thread, in order with other queued protocol work.
        if ((CONNECTION_DISCONNECT == state) || (CONNECTION_FAILED == state)) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    mDeviceInquireTimeInterval = 0;
                    JL_bluetoothProtocolCleanupCache();
                }
            });
        } else if (state == CONNECTION_OK) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    sendAppPlatform();
                }
            });
        }
        // The superclass is told after this class has queued its own work, so the posts above are
        // already in the profile queue.
        super.onDeviceConnection(device, state);
        // Trace for a device equal to mCurrentDevice: the queue holds A (sendAppPlatform) and then
        // B (cleanup plus license request). A posts its command as A', which lands behind B. The
        // cleanup therefore runs before the platform command is actually sent.
        if ((state == CONNECTION_OK) && deviceEquals(device, mCurrentDevice)) {
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    mDeviceInquireTimeInterval = 0;
                    JL_bluetoothProtocolCleanupCache();
                    requestDeviceLicense();
                }
            });
            // Starts the timeout loop. It continues until a run finds mConnectedDevice null.
            mProfileWorkThread.handler().postDelayed(CommandTimeoutCheckingRunnable, DEVICE_COMMAND_TIMEOUT_INTERVAL);
        }
    }

    public abstract byte getDeviceMusicModeIndex();

    native int sendGetModeAttrsCommand(JL_BluetoothRcspRespond callback, byte modeIndex, int[] attrs);

    abstract void setDeviceMusicDeviceIndex(byte deviceIndex);

    /**
     * Zero stops the chain at its next run. A nonzero value replaces any pending inquire and
     * starts one after that delay.
     */
    public void setDeviceInquireTimeInterval(int time) {
        mDeviceInquireTimeInterval = time;
        if(0 != time) {
            postInquire(mDeviceInquireTimeInterval);
        }
    }

    /**
     * Always returns 0. A nonzero native result is passed to callback as onRespond(ret, 0) on the
     * profile thread.
     */
    public int getModeAttributeValue(final int[] attrs, final byte modeIndex, final JL_BluetoothRcspRespond callback) {
        mProfileWorkThread.handler().post(new Runnable() {
            @Override
            public void run() {
                int ret;
                // An empty array is passed to native as null. A null array also reaches native as
                // null, through the else branch.
                if (null != attrs && attrs.length == 0) {
                    ret = sendGetModeAttrsCommand(callback, modeIndex, null);
                } else {
                    ret = sendGetModeAttrsCommand(callback, modeIndex, attrs);
                }
                if (null != callback) {
                    if (0 != ret) {
                        callback.onRespond(ret, 0);
                    }
                }
            }
        });
        return 0;
    }

    public int setDeviceConnectionLinkKey(byte[] key) {
        return setLinkKey(key);
    }

    @Override
    int startCertifying(BluetoothDevice device) {
        // Sends a fresh random challenge, and keeps its encrypted form so the device's echo can be
        // matched in step 1 of the handshake.
        byte[] data = getRandomAuthData();
        authData = getEncryptedAuthData(data);
        mIsJieLiDevice = false;
        int ret;
        int deviceType = device.getType();
        // Transport choice matches writeDataToDevice: LE or dual-mode goes over GATT, anything
        // else over SPP with framing type 1, the same type used for handshake replies.
        if ((deviceType == BluetoothDevice.DEVICE_TYPE_LE) || (deviceType == BluetoothDevice.DEVICE_TYPE_DUAL)){
            ret = writeDataToBLEDevice(device, UUID_SERVICE, UUID_WRITE_AUTH, data);
        } else {
            byte[] sppData = getSppData(1, data);
            ret = writeDataToSppDevice(device, sppData);
        }
        return ret;
    }

    /**
     * After the superclass handles the block change, the command cache is cleared on the profile
     * thread.
     */
    @Override
    public void onBleDataBlockChanged(BluetoothDevice device, int block, int status){
        super.onBleDataBlockChanged(device, block, status);
        cleanCommandCache();
    }

    /*=========================callback===========================*/

    /**
     * 回调上层License
     *
     * @param license 设备或APP License
     */
    private void notifyDeviceLicense(final String license) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Iterates a copy of mCallbackList, so changes to the list during delivery do not
                // affect this pass.
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceLicenseCallback(license);
                }
            }
        });
    }


    /*=========================native===========================*/

    private native int jniModuleInitialize();

    private native int jniModuleFinalize();

    private native int jniSetLogStatus(int logstatus);

    /**
     * Synchronized natives share the instance monitor with the synchronized Java methods in this
     * class, so they never run at the same time as each other.
     */
    synchronized native int JL_bluetoothProtocolCleanupCache();

    private native byte[] getRandomAuthData();

    private native byte[] getEncryptedAuthData(byte[] data);

    /**
     * type 0 frames ordinary data, and type 1 frames handshake data.
     */
    private synchronized native byte[] getSppData(int type, byte[] raw);

    /**
     * Called only from profile-thread runnables in this class.
     */
    private synchronized native int handleReceivedData(byte[] data);

    /**
     * Called directly on the notifying thread by onSerialCommDataNotification, not posted.
     */
    private synchronized native int handleSppData(byte[] rawData);

    /**
     * Native send used from the posted runnable in the public overload. A return of 5 is passed to
     * respond by that overload.
     */
    private synchronized native int sendCommandToDevice(JL_BluetoothRcspRespond respond, boolean isCheck, byte[] command, byte[] data);

    /**
     * Polled by CommandTimeoutCheckingRunnable. A nonzero result restarts the inquire chain.
     */
    private synchronized native int commandListTimeoutCheck();

    private native int setLinkKey(byte[] key);


    /*=========================thread===========================*/
    class SpeexDataThread extends Thread {
        /**
         * volatile so the constructor's spin loop sees the handler written by this thread. It
         * stays null until run() has prepared the Looper.
         */
        volatile SpeexDataHandler mHandler;

        @Override
        public void run() {
            // The Looper must be prepared before the Handler is created, because the Handler binds
            // to the current thread's Looper.
            Looper.prepare();
            mHandler = new SpeexDataHandler(this);
            Looper.loop();
            // Reached only after the Looper quits.
            log(ReceiveDataHandler.class.getSimpleName(), "loop: ");
        }

        SpeexDataHandler handler() {
            return mHandler;
        }
    }

    class ReceiveDataThread extends Thread {
        /**
         * volatile for the same reason as the speex thread's handler. Null until run() creates it,
         * which is what the constructor waits for.
         */
        volatile ReceiveDataHandler mHandler;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new ReceiveDataHandler(this);
            Looper.loop();
            log(ReceiveDataHandler.class.getSimpleName(), "loop: ");
        }

        ReceiveDataHandler handler() {
            return mHandler;
        }
    }

    /**
     * Posted Runnables run through Handler dispatch, so handleMessage only needs the default
     * behaviour.
     */
    static class SpeexDataHandler extends Handler {
        private final WeakReference<SpeexDataThread> myClassWeakReference;

        SpeexDataHandler(SpeexDataThread t) {
            myClassWeakReference = new WeakReference<>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    static class ReceiveDataHandler extends Handler {
        private final WeakReference<ReceiveDataThread> myClassWeakReference;

        ReceiveDataHandler(ReceiveDataThread t) {
            myClassWeakReference = new WeakReference<>(t);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * State for one license check, cleared by clearLicenseVaule after success, mismatch or error.
     */
    private String deviceLicense;
    private String mJlLicense;
    private String licenseToken;
    private String serverLicense;

    /**
     * 通知上层devicelicense有异常发生
     */
    private void notifyDeviceLicenseErrorEvent(final int code, final String error) {
        // A license already reported by the device is still delivered to listeners before the
        // error itself.
        if(deviceLicense != null && deviceLicense.length() > 0) notifyDeviceLicense(deviceLicense);
        final JLError err = new JLError();
        err.setCode(code); err.setMessage(error);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceLicenseErrorCallback(err);
                }
            }
        });
        // The posted error holds its own JLError, so clearing the fields right after posting does
        // not affect what listeners receive.
        clearLicenseVaule();
    }

    /**
     * Returns the first non-empty value of the three response getters, in the order they are read.
     * If all are empty it returns the literal "NULL", and for a null response an empty string.
     */
    private String getRealLicense(LicenseResponse response) {
        String ret = "";
        if(response != null) {
            String ol = response.getOldTreeLicense();
            String nt = response.getTuringLicense();
            String db = response.getDeepBrainLicense();
            if(ol != null && ol.length() > 0){
                ret = ol;
            } else if(nt != null && nt.length() > 0) {
                ret = nt;
            } else if (db != null && db.length() > 0){
                ret = db;
            } else {
                ret = "NULL";
            }
        }
        return ret;
    }

    /**
     * Input of the form "a&&b" is split at the first "&&" into mJlLicense "a" and deviceLicense
     * "b". Without "&&", the whole string is mJlLicense and deviceLicense keeps its previous
     * value.
     */
    private void handlerJLLicense(String license) {
        if (null != license) {
            mJlLicense = license;
            if (license.contains("&&")) {
                String[] args = license.split("&&", 2);
                mJlLicense = args[0];
                deviceLicense = args[1];
            }

            // Empty mJlLicense, as from "&&xyz", skips the server and reports error 1001.
            // Otherwise the token request and then the license request chain asynchronously.
            if (mJlLicense != null && mJlLicense.length() > 0) {
                HttpClient.getInstance(mContext).checkDeviceLicense(mJlLicense, new IActionListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        licenseToken = token;
                        HttpClient.getInstance(mContext).gainRealLicense(mJlLicense, token, new IActionListener<LicenseResponse>() {
                            @Override
                            public void onSuccess(LicenseResponse response) {
                                serverLicense = getRealLicense(response);
                                // When the device gave its own license, it must equal the
                                // server's. If they match, the license is sent to the device,
                                // shown to listeners, and the state cleared.
                                if(deviceLicense != null && deviceLicense.length() > 0){
                                    if(deviceLicense.equals(serverLicense)){ //一致接受
                                        sendLicenseToDevice(serverLicense);    //1.发送给固件
                                        notifyDeviceLicense(serverLicense); //2.上层显示
                                        clearLicenseVaule();
                                    } else {
                                        // On mismatch the server is told, its reply is ignored,
                                        // and error 1006 goes to listeners.
                                        HttpClient.getInstance(mContext).notifyServerLicenseNotMatch(mJlLicense, licenseToken, deviceLicense, serverLicense, new IActionListener<String>() {
                                            @Override
                                            public void onSuccess(String response) {

                                            }

                                            @Override
                                            public void onError(int code, String message) {

                                            }
                                        });
                                        notifyDeviceLicenseErrorEvent(1006, HttpCode.translateErrorMsg(1006));
                                    }
                                } else {
                                    // Without a device-side license, the server's value is
                                    // accepted as is, even the "NULL" placeholder from
                                    // getRealLicense.
                                    sendLicenseToDevice(serverLicense);    //1.发送给固件
                                    notifyDeviceLicense(serverLicense); //2.上层显示
                                    clearLicenseVaule();
                                }
                            }

                            @Override
                            public void onError(int code, String message) {
                                notifyDeviceLicenseErrorEvent(code, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String message) {
                        notifyDeviceLicenseErrorEvent(code, message);
                    }
                });
            } else {
                // An empty license after splitting and a null input both give error 1001.
                notifyDeviceLicenseErrorEvent(1001, HttpCode.translateErrorMsg(1001));
            }
        } else {
            notifyDeviceLicenseErrorEvent(1001, HttpCode.translateErrorMsg(1001));
        }
    }

    /**
     * Sends the license as command 0x9a inside a "LICE" frame. Empty or null input sends nothing.
     */
    private void sendLicenseToDevice(final String license) {
        if(license != null && license.length() > 0){
            // The command is 3 bytes. Bytes 1 and 2 stay zero.
            byte[] command = new byte[3];
            command[0] = (byte) 0x9a;
            int length = license.length();
            byte[] frameFlag = "LICE".getBytes();
            byte[] lenBuff = CHexConver.int2byte2(length);
            byte[] dataBuf = new byte[length + 8];
            System.arraycopy(frameFlag, 0, dataBuf, 0, 4);
            // Bytes 4 and 5 stay zero. The 2-byte length from int2byte2 goes in bytes 6 and 7, the
            // position upwrapData reads. Example: a 10-character license gives an 18-byte buffer
            // with the text at offsets 8 to 17.
            System.arraycopy(lenBuff, 0, dataBuf, 6, 2);
            System.arraycopy(license.getBytes(), 0, dataBuf, 8, length); //存入License
            sendCommandToDevice(command, dataBuf, new JL_BluetoothRcspRespond(){
                @Override
                public void onRespond(int isSuccess, int status) {
                    super.onRespond(isSuccess, status);
                    // A reply of 5 resends the same license, with no retry limit.
                    if (isSuccess == 5) sendLicenseToDevice(license);
                }
            });
        }
    }

    /**
     * Resets all four license fields, so the next check starts fresh.
     */
    private void clearLicenseVaule() {
        mJlLicense = null;
        deviceLicense = null;
        licenseToken = null;
        serverLicense = null;
    }
}
