/*
 * Drives a firmware update over the BLE update service. enterUpdateMode loads a .buf file into
 * memory and, one second later, sends the enter-update command. After that the device leads: each
 * 12-byte notification reaches parseData, which answers an open request with the packet-buffer
 * size, answers read requests with slices of the file, and ends the update on a key-error or stop
 * packet. The updating, isUpdate and updateData fields are shared by these steps, and listener
 * callbacks are posted to mHandler.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.Log;

import com.jieli.bluetooth.CHexConver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

public class JL_BluetoothUpdateMode extends JL_BluetoothRcspCommunication {

    private static final String tag = "JL_BluetoothUpdateMode";

    /**
     * Values of the first byte of an update notification, which parseData switches on; 0x01 is
     * also the first byte of the reply handleBeginUpdate sends.
     */
    private static final byte CMD_RECEIVE_UPDATE_STOP = (byte) 0x00;
    private static final byte CMD_RECEIVE_UPDATE_OPEN = (byte) 0x01;
    private static final byte CMD_RECEIVE_UPDATE_READ_OFFEST = (byte) 0x04;
    private static final byte CMD_RECEIVE_UPDATE_KEY_ERR = (byte) 0x05;

    /**
     * Codes passed to onFirmwareUpdateError; enterUpdateMode also returns ERR_UPDATING or
     * ERR_FILE_NOT_EXISTS directly.
     */
    public static final int ERR_FILE_NOT_EXISTS = 2;//文件不存在
    public static final int ERR_FILE_IS_DIRECTION = 3;//文件路径是一个目录
    public static final int ERR_FILE_FORMAT = 4;//文件格式错误
    public static final int ERR_FILE_IS_EMPTY = 5;//文件为空
    public static final int ERR_FILE_READ_FAILED = 6;//文件读取失败
    public static final int ERR_KEY_NOT_MATCH = 7;//升级的key不匹配
    public static final int ERR_SEND_DADA_FAILED = 8;//发送失败
    public static final int ERR_OPEN_UPDATE = 9;//开启升级失败
    public static final int ERR_CONNECTION = 10;//升级过程连接状态变化
    public static final int ERR_TIME_OUT = 11;//更新指令发送失败
    public static final int ERR_FILE_NOT_MATCH = 12;//升级的文件和固件不匹配
    public static final int ERR_DEVICE_FILE_CREATE_FAILED = 13;//下载时设备无法创建文件
    public static final int ERR_UPDATING = 14;//正在升级

    /**
     * True from a successful open reply until handleError or handleFinish.
     */
    private boolean isUpdate=false;
    /**
     * Whole firmware image, sliced by offset when the device asks for data; null until
     * enterUpdateMode reads a file.
     */
    private byte[] updateData;
    private File firmware;
    /**
     * Set by enterUpdateMode to block a second start, and cleared by handleError, handleFinish or
     * a failed enter-update respond; while it is true a connection change counts as an error.
     */
    private boolean updating;

    JL_BluetoothUpdateMode(@NonNull Context mContext) {
        super(mContext);
    }


    /**
     * Returns a fixed 0; the setter below ignores its argument.
     */
    @Override
    public byte getDeviceMusicModeIndex() {
        return 0;
    }

    @Override
    void setDeviceMusicDeviceIndex(byte mByte) {

    }

    @Override
    public void onBleDataNotification(BluetoothDevice device,
                                      UUID serviceUuid,
                                      UUID characteristicsUuid,
                                      byte[] data) {
        super.onBleDataNotification(device, serviceUuid, characteristicsUuid, data);
        // Only notifications from the update service's notify characteristic reach parseData; all
        // others go to the superclass alone.
        if (UUID_SERVICE_UPDATE.equals(serviceUuid)) {
            if (UUID_SERVICE_NOTIFICATION_UPDATE.equals(characteristicsUuid)) {
                log(tag,"update data-----------------"+CHexConver.byte2HexStr(data,data.length));
                parseData(data);
            }
        }
    }

    public boolean isUpdate() {
        return isUpdate;
    }

    public void setUpdating(boolean updating) {
        this.updating = updating;
    }

    /**
     * @description update mode开启升级
     */
    private void handleBeginUpdate() {
        // The inquiry interval is set to 0 and the command cache is emptied before the device
        // starts pulling file data.
        setDeviceInquireTimeInterval(0);
        cleanCommandCache();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                int packageBufLen;
                // Packet buffer is 8 KiB (8192) on Lollipop and later, otherwise 2 KiB (2048).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    packageBufLen = 8*0x400;
                } else {
                    packageBufLen = 2*0x400;
                }
                // Reply layout: byte 0 is the open command, bytes 1-3 are zero, bytes 4-5 hold the
                // buffer size little-endian, and the rest are zero; for 8192 = 0x2000, byte 4 is
                // 0x00 and byte 5 is 0x20.
                byte[] cmd = new byte[12];
                int index = 0;
                cmd[index++] = (byte) CMD_RECEIVE_UPDATE_OPEN;
                index += 3;
                cmd[index++] = (byte) (packageBufLen & 0xFF);
                cmd[index++] = (byte) (packageBufLen >> 8 & 0xFF);
                cleanCommandCache();
                int code = writeUpateDataToDevice(cmd);
                if (code != 0) {
                    handleError(ERR_OPEN_UPDATE, "启动更新失败");
                } else {
                    // isUpdate is set, and onFirmwareUpdateStart is called, only when the write
                    // returns 0.
                    isUpdate = true;
                    for (JL_BluetoothRcspCallback callback : mCallbackList) {
                        callback.onFirmwareUpdateStart();
                    }
                }
            }
        });
    }

    /**
     * Returns the BLE write result, with 0 meaning success for the callers; with no connected
     * device nothing is written and 108 is returned.
     */
    private int writeUpateDataToDevice(byte[] data) {
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            return 108;
        }
        return writeDataToBLEDevice(device, UUID_SERVICE_UPDATE, UUID_WRITE_UPDATE, data);
    }


    /**
     * Checks run in this order: exists, not a directory, name ends in .buf, length at least 1. The
     * first failing check reports its own code through handleError and returns null; the File is
     * also kept in the firmware field.
     */
    private byte[] readData(String firmwarePath) {
        firmware = new File(firmwarePath);
        byte[] data = null;
        if (firmware == null) {
            handleError(ERR_FILE_NOT_EXISTS, "文件不存在->");
            return null;
        } else if (!firmware.exists()) {
            handleError(ERR_FILE_NOT_EXISTS, "文件不存在->" + firmware.getAbsolutePath());
            return null;
        } else if (firmware.isDirectory()) {
            handleError(ERR_FILE_IS_DIRECTION, "文件路径为目录文件->" + firmware.getAbsolutePath());
            return null;
        } else if (!firmware.getName().endsWith(".buf")) {
            handleError(ERR_FILE_FORMAT, "文件格式不对，不是.buf文件->" + firmware.getAbsolutePath());
            return null;
        } else if (firmware.length() < 1) {
            handleError(ERR_FILE_IS_EMPTY, "更新文件不能为空文件->" + firmware.getAbsolutePath());
            return null;
        }
        FileInputStream fis = null;
        BufferedInputStream in = null;
        try {
            fis = new FileInputStream(firmware);
            in = new BufferedInputStream(fis);
            // The array is sized from available(), and the loop copies the stream into it in
            // 1024-byte chunks.
            int len = in.available();
            data = new byte[len];
            byte[] b = new byte[1024];
            int or;
            int pos = 0;
            while ((or = in.read(b)) != -1) {
                System.arraycopy(b, 0, data, pos, or);
                pos += or;
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            data = null;
            handleError(ERR_FILE_NOT_EXISTS, "文件不存在->" + firmware.getAbsolutePath());
        } catch (IOException ex) {
            ex.printStackTrace();
            data = null;
            handleError(ERR_FILE_READ_FAILED, "文件读取失败");
        } finally {
            // Both streams are closed; a failure while closing is only printed.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return data;
    }

    private void handleError(final int code, final String msg) {
        // Clearing the flags lets enterUpdateMode start again. Listeners are notified on mHandler,
        // not on the caller's thread.
        updating = false;
        isUpdate = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onFirmwareUpdateError(code, msg);
                }
            }
        });
    }

    private int parseData(byte[] data) {
        int code = -1;
        // Anything other than exactly 12 bytes is ignored. The method returns -1 on every path.
        if (data == null||data.length!=12) {
            return code;
        }
        byte cmdType = data[0];
        switch (cmdType) {
            case CMD_RECEIVE_UPDATE_OPEN:
                handleBeginUpdate();
                break;
            case CMD_RECEIVE_UPDATE_READ_OFFEST:
                // Offset is taken from bytes 8-11 and length from bytes 4-7, both little-endian;
                // bytes 4-7 = 00 02 00 00 give 512 and bytes 8-11 = 00 10 00 00 give 4096.
                int offest = (data[11] & 0xFF) << 24 |
                        (data[10] & 0xFF) << 16 |
                        (data[9] & 0xFF) << 8 |
                        (data[8] & 0xFF);
                int readLen = (data[7] & 0xFF) << 24 |
                        (data[6] & 0xFF) << 16 |
                        (data[5] & 0xFF) << 8 |
                        (data[4] & 0xFF);
                handleDeviceRequestBufData(offest, readLen);
                break;
            case CMD_RECEIVE_UPDATE_KEY_ERR:
                // data[1] chooses the listener code: 1 file/chip mismatch, 2 device could not
                // create the file, 3 key mismatch; any other value reports nothing. In every case
                // the packet is then written back to the device unchanged.
                if (data[1] == (byte) 0x01) {
                    handleError(ERR_FILE_NOT_MATCH, "buf文件和芯片不对应");
                } else if (data[1] == (byte) 0x03) {
                    handleError(ERR_KEY_NOT_MATCH, "关键信息错误");
                } else if (data[1] == (byte) 0x02) {
                    handleError(ERR_DEVICE_FILE_CREATE_FAILED, "设备端创建文件失败");
                }
                writeUpateDataToDevice(data);
                break;
            case CMD_RECEIVE_UPDATE_STOP:
                handleFinish(data);
                break;
        }
        return code;
    }


    private void handleDeviceRequestBufData(int offest, int len) {
        // Requests that arrive before a file is loaded are dropped without any error.
        if (updateData == null) {
            return;
        }
        // The offset must lie in [0, length) and len must not be negative; len 0 passes and sends
        // an empty array.
        if (offest >= updateData.length || offest < 0) {
            handleError(ERR_SEND_DADA_FAILED, "数据偏移量超过文件长度");
            return;
        }
        if (len < 0) {
            handleError(ERR_SEND_DADA_FAILED, "数据长度错误");
            return;
        }
        int readLen;
        // The slice is clamped to the bytes that remain: with length 10000, offset 9000 and len
        // 2048, readLen is 1000.
        if (len > updateData.length - offest) {
            readLen = updateData.length - offest;
        } else {
            readLen = len;
        }
        byte[] buf = new byte[readLen];
        System.arraycopy(updateData, offest, buf, 0, buf.length);
        int code = writeUpateDataToDevice(buf);
        Log.e(tag,"handleDeviceRequestBufData:--------"+"offest："+offest+"\t"+"updateData.length"+updateData.length);
        // Progress is the share sent before this slice (0.9 in the example above), so it stays
        // below 1.0.
        float precent= offest*1.0f/updateData.length;
        Log.e(tag,"handleDeviceRequestBufData:--------"+"precent："+precent);
        Log.e(tag,"handleDeviceRequestBufData:--------"+CHexConver.byte2HexStr(buf,buf.length<=20?buf.length:20));
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The write result is checked on mHandler; a failure is reported instead of
                // progress.
                if (code != 0) {
                    handleError(ERR_SEND_DADA_FAILED, "数据发送失败");
                    return;
                }
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onFirmwareUpdateProgress(offest, updateData.length, precent);
                }
            }
        });
    }

    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        super.onDeviceConnection(device, status);
        // Any connection callback during an update ends it with ERR_CONNECTION, which also clears
        // both flags.
        if(updating){
            handleError(ERR_CONNECTION,"升级过程连接状态变化");
        }
    }

    private void handleFinish(byte[] data) {
        // Both flags are cleared first, then the stop packet is written back to the device, then
        // listeners get onFirmwareUpdateFinish on mHandler.
        updating = false;
        isUpdate = false;
        writeUpateDataToDevice(data);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (JL_BluetoothRcspCallback callback : mCallbackList) {
                    callback.onFirmwareUpdateFinish();
                }
            }
        });
    }


    /**
     * @description 读取设备端的版本号
     */
    public int requestFirmwareVersion(JL_BluetoothRcspRespond respond) {
        // One-byte command; the reply reaches respond through sendCommandToDevice, and the send
        // result is returned.
        byte[] cmd = new byte[]{JL_COMMAND_REQUEST_FIRMWARE_VERSION};
        int code = sendCommandToDevice(cmd, respond);
        return code;
    }


    @Override
    public void onBleNotificationStatus(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean bEnabled) {
        super.onBleNotificationStatus(device, serviceUuid, characteristicUuid, bEnabled);
        // A notification-status change on the update service empties the command cache.
        if (serviceUuid.equals(UUID_SERVICE_UPDATE)) {
            cleanCommandCache();
        }
    }

    /**
     * Returns ERR_UPDATING while an update is running. Any read failure, including directory,
     * format or empty file, returns ERR_FILE_NOT_EXISTS, while listeners get the specific code. A
     * return of 0 only means the enter-update command is scheduled on mHandler for 1000 ms later.
     */
    public int enterUpdateMode(final String firmwarePath, final JL_BluetoothRcspRespond respond) {
        int code;
        if(updating) {
            code=ERR_UPDATING;
        }else {
            updating = true;
            updateData = readData(firmwarePath);
            // readData has already reported its error to the listeners.
            if (updateData == null) {
               code = ERR_FILE_NOT_EXISTS;
            }else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        byte[] cmd = new byte[]{JL_COMMAND_ENTER_UPDATE_MODE};
                        int code = sendCommandToDevice(cmd, new JL_BluetoothRcspRespond() {
                            @Override
                            public void onRespond(int code, int data) {
                                if(respond!=null){
                                    respond.onRespond(code,data);
                                }
                                // A respond code of 6 is reported to listeners as ERR_TIME_OUT,
                                // after the caller's own respond has been called. Any other
                                // failure ends the update too.
                                if (code==6) {
                                    handleError(ERR_TIME_OUT, "更新指令发送失败");
                                } else if (code != 0) {
                                    updating = false;
                                }
                            }
                        });
                        // When the send succeeds, the inquiry interval is set to 0; when it fails
                        // at once, listeners get ERR_TIME_OUT without waiting for the respond.
                        if (code == 0) {
                            setDeviceInquireTimeInterval(0);
                        }else {
                            handleError(ERR_TIME_OUT, "更新指令发送失败");
                        }
                    }
                }, 1000);
                code=0;
            }
        }
        return code;
    }
}
