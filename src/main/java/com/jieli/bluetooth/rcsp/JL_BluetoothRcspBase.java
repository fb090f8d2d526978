/*
 * Holds the identifiers of the device link and fans link events out to registered callbacks. It
 * stores the GATT service and characteristic UUIDs and builds four-character attribute codes into
 * ints with ATTR. It also defines the one-byte command opcodes and EQ sub-commands that subclasses
 * put at the head of frames. mCallbackList mirrors the registrations made in the superclass, and
 * each dispatch method walks a copy of it, either right away on the calling thread or later
 * through mHandler. Some dispatches stop at the first callback that returns true, so registration
 * order decides which callback can consume an event.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class JL_BluetoothRcspBase extends JL_BluetoothRcspError {
    /**
     * Uses the runtime class, so subclasses log under their own name.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Not final: setUuid replaces the service, write and notification UUIDs, while the other UUIDs
     * here change only through these package-private fields.
     */
    UUID UUID_SERVICE = UUID.fromString("0000AE00-0000-1000-8000-00805F9B34FB");
    UUID UUID_WRITE = UUID.fromString("0000AE01-0000-1000-8000-00805F9B34FB");
    UUID UUID_NOTIFICATION = UUID.fromString("0000AE02-0000-1000-8000-00805F9B34FB");
    UUID UUID_WRITE_AUTH = UUID.fromString("0000AE03-0000-1000-8000-00805F9B34FB");
    UUID UUID_NOTIFICATION_AUTH = UUID.fromString("0000AE04-0000-1000-8000-00805F9B34FB");
    UUID UUID_NOTIFICATION_SPEEX = UUID.fromString("0000AE06-0000-1000-8000-00805F9B34FB");

    UUID UUID_SERVICE_UPDATE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    UUID UUID_SERVICE_NOTIFICATION_UPDATE = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    UUID UUID_WRITE_UPDATE = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");

    public static final String ATTR_DEVICE_INFO = "PFCF";
    public static final String ATTR_DEVICE_VERS = "VERS";
    public static final String ATTR_DEVICE_ENABLE = "ALCF";

    /**
     * Holds the same four characters that ATTR_USER is built from.
     */
    public static final String USER_FRAME = "USER";

    /**
     * new Handler() binds to the Looper of the thread that constructs this object and throws if
     * that thread has none; every posted dispatch below runs on that thread.
     */
    Handler mHandler = new Handler();
    /**
     * Kept in step with the superclass registration: entries are added and removed together with
     * super.registerBluetoothCallback and super.unregisterBluetoothCallback.
     */
    List<JL_BluetoothRcspCallback> mCallbackList = new ArrayList<>();

    BluetoothDevice mConnectedDevice;
    /**
     * Starts at -1, so getCurrentDeviceMode returns -1 until the field is assigned.
     */
    byte mCurrentDeviceMode = -1;


    public JL_BluetoothRcspBase(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // 转换成'具体的int类型'
    public static int ATTR(String fourChar) {
        // Packs the four bytes big-endian, with the first character in the top byte. Example: MODN
        // gives 0x4D, 0x4F, 0x44, 0x4E, so 0x4D4F444E. A string whose length is not 4 returns 0.
        int ret = 0;
        if (4 != fourChar.length()) {
            //位数不对
        } else {
            // The length check counts chars, while the bytes come from the default charset; for
            // ASCII letters, as in every code here, each char is one byte.
            byte[] bytes = fourChar.getBytes();
            ret |= bytes[0] << 24;
            ret |= bytes[1] << 16;
            ret |= bytes[2] << 8;
            ret |= bytes[3] << 0;
        }
        return ret;
    }

    public byte getCurrentDeviceMode() {
        return mCurrentDeviceMode;
    }

    /**
     * 修改UUID
     *
     * @param service
     * @param characteristicWrite
     * @param characteristicNotification
     */
    public void setUuid(@NonNull UUID service, @NonNull UUID characteristicWrite, @NonNull UUID characteristicNotification) {
        // Only the three main UUIDs change; the auth, speex and update UUIDs keep their values.
        UUID_SERVICE = service;
        UUID_WRITE = characteristicWrite;
        UUID_NOTIFICATION = characteristicNotification;
    }

    public boolean registerBluetoothCallback(JL_BluetoothRcspCallback callback) {
        boolean ret = false;
        Log.e(TAG, "registerBluetoothCallback: " + callback);
        // Rejects null and duplicates and returns true only for a newly added callback, so the
        // superclass never gets the same callback twice from here.
        if (null != callback && !mCallbackList.contains(callback)) {
            mCallbackList.add(callback);
            super.registerBluetoothCallback(callback);
            ret = true;
        }
        return ret;
    }

    public boolean unregisterBluetoothCallback(JL_BluetoothRcspCallback callback) {
        log(TAG, "unregisterBluetoothCallback: " + callback);
        boolean ret = false;
        // Returns false and leaves the superclass alone when the callback was never registered
        // here.
        if (!mCallbackList.contains(callback)) {
            ret = false;
        } else {
            mCallbackList.remove(callback);
            super.unregisterBluetoothCallback(callback);
            ret = true;
        }
        return ret;
    }

    /**
     * 连接状态的监听
     *
     * @param device
     * @param status
     */
    void onDeviceConnection(final BluetoothDevice device, final int status) {
        // Posted to the handler thread. Each run works on a copy of the list, so a callback may
        // register or unregister during delivery without disturbing the loop.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onConnection(device, status);
                }
            }
        });
    }

    boolean onDeviceNotificationData(byte[] data) {
        boolean ret = false;

        // Runs on the caller's thread, not the handler. The first callback returning true consumes
        // the data, later callbacks do not see it, and the method returns true; with no taker it
        // returns false.
        List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
        for (JL_BluetoothRcspCallback callback : callbacks) {
            if (callback.onDeviceDataNotification(data)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    void onDeviceDataWriteStatus(final BluetoothDevice device, final byte[] data, final int status) {
        // Delivered to every callback on the handler thread; none can stop the others.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    callback.onDeviceDataWriteStatus(device, data, status);
                }

            }
        });
    }

    boolean onDeviceCommandNotify(final byte[] command, final byte[] data) {
        // Delivery is posted, so the outcome is not known when the method returns, and it always
        // returns false whatever the callbacks do. Inside the posted task, the first callback
        // returning true stops the rest.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                for (JL_BluetoothRcspCallback callback : callbacks) {
                    if (callback.onDeviceCommand(command, data))
                        break;
                }
            }
        });
        return false;
    }


    boolean onUpwrapDataNotify(final byte[] command, final byte[] data) {
        // Two posts deep: the outer task splits the command and the inner one delivers it, so
        // delivery comes after any tasks already queued when the split ran.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The first byte is the op and the rest is the extension: {0x01, 0x02, 0x03} gives
                // op 0x01 and extension {0x02, 0x03}, while a one-byte command leaves extension
                // null. command must hold at least one byte, or this throws on the handler thread.
                final byte op = command[0];
                byte[] extension = null;
                if (command.length > 1) {
                    extension = new byte[command.length - 1];
                    System.arraycopy(command, 1, extension, 0, extension.length);
                }
                final byte[] finalExtension = extension;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
                        for (JL_BluetoothRcspCallback callback : callbacks) {
                            if (callback.onDeviceCommandWhitUpwrap(op, finalExtension, data)) {
                                break;
                            }
                        }
                    }
                });
            }
        });
        return false;
    }


    /**
     * 接收语音数据
     *
     * @param data
     */
    void onDeviceVoiceCallback(byte[] data) {
        // Synchronous on the caller's thread and delivered to every callback, unlike the posted
        // dispatches above.
        List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>(mCallbackList);
        for (JL_BluetoothRcspCallback callback : callbacks) {
            callback.onDeviceVoiceCallback(data);
        }
    }

    // ********************************** 定义属性类型 ****************************************************

    public static final int ATTR_MODE_NUMBER = ATTR("MODN");
    /**
     * Attribute codes are built once at class initialisation through ATTR. ATTR_CURRENT_TIME and
     * ATTR_CURRENT_PLAY_TIME come from the same four characters, so they are equal and either one
     * matches the same attribute.
     */
    public static final int ATTR_MODE_NAMES = ATTR("MODI");
    public static final int ATTR_TOTAL_FILES = ATTR("TOTF");
    public static final int ATTR_CURRENT_FILE_INDEX = ATTR("CURF");
    public static final int ATTR_FILE_NAME = ATTR("FILN");
    public static final int ATTR_TOTAL_TIME = ATTR("TOTT");
    public static final int ATTR_START_TIME = ATTR("SATT");
    public static final int ATTR_CURRENT_TIME = ATTR("CURT");
    public static final int ATTR_SAMPLING_RATE = ATTR("SART");
    public static final int ATTR_BIT_RATE = ATTR("BTRT");
    public static final int ATTR_CHANNEL = ATTR("CHAL");
    public static final int ATTR_MAX_VOLUME = ATTR("MVOL");
    public static final int ATTR_CURRENT_VOLUME = ATTR("CVOL");
    public static final int ATTR_DEVICE_TOTAL_NUMBER = ATTR("MDEV");
    public static final int ATTR_CURRENT_DEVICE = ATTR("CDEV");
    public static final int ATTR_DEVICE_NAME = ATTR("DEVN");
    public static final int ATTR_EQ_SL = ATTR("EQSL");
    public static final int ATTR_EQ_VALUE = ATTR("EQVL");
    public static final int ATTR_CURRENT_EQ = ATTR("EQCU");
    public static final int ATTR_FM_TOTAL_CHANNEL = ATTR("FMTF");
    public static final int ATTR_FM_CURRENT_CHANNEL = ATTR("FMCF");
    public static final int ATTR_FM_CURRENT_FREQ_POINT = ATTR("FMCP");
    public static final int ATTR_PATH = ATTR("PATH");
    public static final int ATTR_FILE_TYPE = ATTR("FITP");
    public static final int ATTR_REQUEST_JLID = ATTR("JLID");

    public static final int ATTR_LIGHT_MODE = ATTR("LMOD");
    public static final int ATTR_LIGHT_BRIGHTNESS = ATTR("LBRI");
    public static final int ATTR_LIGHT_EFFECTS = ATTR("LEFF");
    public static final int ATTR_LIGHT_WHITE = ATTR("LWHI");
    public static final int ATTR_LIGHT_RED = ATTR("LRED");
    public static final int ATTR_LIGHT_GREEN = ATTR("LGRR");
    public static final int ATTR_LIGHT_BLUE = ATTR("LBLU");
    public static final int ATTR_LIGHT_SCENE_MODE = ATTR("LSCE");
    public static final int ATTR_LIGHT_BLINK = ATTR("LBLK");

    public static final int ATTR_CURRENT_PLAY_TIME = ATTR("CURT");
    public static final int ATTR_CURRENT_PLAY_STAT = ATTR("PLST");

    public static final int ATTR_FILE_CLUSTER_NUM = ATTR("CLUS");
    public static final int ATTR_PLAY_MODE = ATTR("PLMD");
    public static final int ATTR_PLAY_CURRENT_MODE = ATTR("PLCU");
    /**
     * Built from the same characters as USER_FRAME.
     */
    public static final int ATTR_USER = ATTR("USER");

    public static final int ATTR_FIRMWARE_VERSION = ATTR("VERN");

    // ******************************* 定义命令 *********************************
    public static final byte JL_COMMAND_VERSION_GET = (byte) 0x80;
    /**
     * Command opcodes all have the high bit set; the (byte) casts are needed because the values
     * exceed 127 and would not otherwise fit a byte.
     */
    public static final byte JL_COMMAND_VOLUME_ADD = (byte) 0x81;
    public static final byte JL_COMMAND_VOLUME_SUB = (byte) 0x82;
    public static final byte JL_COMMAND_VOLUME_SET = (byte) 0x83;

    public static final byte JL_COMMAND_MODE_SET = (byte) 0x84;
    public static final byte JL_COMMAND_MODE_GET = (byte) 0x85;
    public static final byte JL_COMMAND_APP_NOT_MATCH = (byte) 0x86;
    public static final byte JL_COMMAND_TIME_OUT = (byte) 0x87;

    public static final byte JL_COMMAND_EQ_CONTROL = (byte) 0x88;
    public static final byte JL_COMMAND_LIGHT_POINT_SET = (byte) 0x89;

    public static final byte JL_COMMAND_ALARM_MANAGER = (byte) 0x92;
    public static final byte JL_COMMAND_CALL_PHONE = (byte) 0x99;
    public static final byte JL_COMMAND_SYN_APP_PLATFORM = (byte) 0xa8;
    public static final byte JL_COMMAND_FIRMWARE_UPDATE = (byte) 0x8A;

    public static final byte JL_COMMAND_FILE_BROWSE = (byte) 0x98;
    public static final byte JL_COMMAND_DEVICE_INQUIRE = (byte) 0x90;

    /**
     * Shares the value 0x95 with JL_COMMAND_ENTER_UPDATE_MODE, so the two constants are equal.
     */
    public static final byte JL_COMMAND_REQUEST_DEVICE_INDETIFINE = (byte) 0x95;
    public static final byte JL_COMMAND_REQUEST_FIRMWARE_VERSION = (byte) 0x94;

    public static final byte JL_COMMAND_REQUEST_FUN_INFO_CONFIG = (byte) 0x96;
    public static final byte JL_COMMAND_REQUEST_FUN_ENABLE_CONFIG = (byte) 0x97;
    public static final byte JL_COMMAND_ENTER_UPDATE_MODE = (byte) 0x95;

    // 获取设备的lic
    static final byte JL_COMMAND_GET_DEVICE_LICE = (byte) 0x93;

    // EQ command sub mod
    public static final byte JL_COMMAND_EQ_SELECT = (byte) (0x00);
    /**
     * EQ sub-commands go in the second byte of a frame whose first byte is JL_COMMAND_EQ_CONTROL.
     */
    public static final byte JL_COMMAND_EQ_SET = (byte) 0x01;
    public static final byte JL_COMMAND_EQ_SAVE = (byte) 0x02;
    public static final byte JL_COMMAND_EQ_RESET = (byte) 0x03;
    public static final byte JL_COMMAND_EQ_NEXT = (byte) 0x04;

    // 对命令进行子分类
    public static final byte JL_COMMAND_SUB_MOD = (byte) 1;

}
