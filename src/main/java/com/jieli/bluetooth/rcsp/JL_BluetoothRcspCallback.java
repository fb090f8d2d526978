/*
 * Provides the adapter through which apps receive device events: every method has an empty or
 * false-returning default, so a subclass overrides only the events it needs and the rest are
 * dropped. Instances are registered with registerBluetoothCallback on the base class. That class
 * calls onConnection, onDeviceDataWriteStatus, onDeviceDataNotification, onDeviceCommand,
 * onDeviceCommandWhitUpwrap and onDeviceVoiceCallback. The boolean methods let a callback consume
 * an event: returning true stops delivery to callbacks registered after it, while the default
 * false passes the event on.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.util.SparseIntArray;

import com.jieli.bluetooth.JL_BluetoothCallback;
import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.bean.ConfigInfo;
import com.jieli.bluetooth.bean.JLError;

import java.util.List;

/**
 * Abstract without abstract methods, so it is used only through a subclass, even an empty
 * anonymous one.
 */
public abstract class JL_BluetoothRcspCallback extends JL_BluetoothCallback {
    /**
     * Holds the runtime subclass name.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Called on the base class's handler thread after a connection state change.
     */
    public void onConnection(BluetoothDevice device, int status) {
    }

    /**
     * Called on the handler thread for every registered callback; it cannot stop delivery.
     */
    public void onDeviceDataWriteStatus(BluetoothDevice device, byte[] data, int status) {
    }

    /**
     * Called on the thread that received the data, not the handler. Returning true makes the base
     * report the data as handled and hides it from later callbacks.
     */
    public boolean onDeviceDataNotification(byte[] data) {
        return false;
    }

    /**
     * Called on the handler thread; returning true stops later callbacks from seeing the command.
     */
    public boolean onDeviceCommand(byte[] command, byte[] data) {
        return false;
    }

    /**
     * Empty default; an unoverridden value event is simply ignored.
     */
    public void onMaxVolumeCallback(int iMax) {

    }

    public void onCurrentVolumeCallback(int iCurrent) {

    }

    public void onCurrentEQCallback(int iCurrent) {

    }

    public void onEQSLCallback(int iEQSL, List<int[]> eqValues) {

    }

    public void onCurrentChannelCallback(int iCurrentChannel) {

    }

    public void onCurrentFreqCallback(int iCurrentFreq) {

    }

    public void onChannelListCallback(SparseIntArray channelList) {

    }

    // 灯模式的回调
    public void onDeviceLightModeCallback(int iMode) {

    }

    // 调节亮度
    public void onDeviceLightModeBrightCallback(int iBright) {

    }

    public void onDeviceLightModeEffectsCallback(int iEffects) {

    }

    //红
    public void onDeviceLightColorRedCallback(int iRed) {

    }

    //绿
    public void onDeviceLightColorGreenCallback(int iGreen) {

    }

    //蓝
    public void onDeviceLightColorBlueCallback(int iBlue) {

    }

    // 获取设备文件夹下文件的信息的回调
    public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems) {

    }

    /**
     * @param parent
     * @param fileInfoItems
     * @param deviceIndex
     * @param isEnd         是否结束
     */
    public void onDeviceDirInfoCallback(JL_BluetoothRcspDeviceMusic.JL_DevicePath parent,
                                        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems,
                                        byte deviceIndex,
                                        boolean isEnd) {
    }

    // 获取系统进入时的信息
    public void onDeviceMusicCurrentFileClusterNumberCallback(int iCurrentFileCluster) {

    }

    public void onDeviceMusicPlayFileNameCallback(String fileName) {

    }

    // 获取当前的存储的索引 设备索引
    public void onDeviceMusicDeviceIndexNumCallback(int iDeviceIndex) {

    }

    // ********************************* 播放音乐之后的信息 *******************************************
    public void onDeviceMusicPlayFileIndexNumCallback(int iFileIndex) {

    }

    // 通知查看有多少个文件
    public void onDeviceMusicFileTotalNumCallback(int iTotalFile) {

    }

    // 当前播放的时间
    public void onDeviceMusicCurrentPlayTimeCallback(int iCurrentTime) {

    }

    public void onDeviceMusicStartTimeCallback(int iStartTime) {

    }

    // 总播放的时间
    public void onDeviceMusicTotalTimeCallback(int intiTotalTime) {

    }

    // 当前音乐文件的播放模式
    public void onDeviceMusicPlayModeCallback(int iPlayMode) {

    }

    // 当前音乐文件的播放状态
    public void onDeviceMusicCurrentPlayModeCallback(int iCurrentPlayMode) {

    }

    // 收到语音数据
    public void onDeviceVoiceCallback(byte[] data) {

    }

    public void onDeviceModeListCallback(List<String> modeList) {

    }

    /**
     * op is the first command byte, and extension holds the remaining bytes, or null when the
     * command had only one byte; returning true stops delivery to later callbacks.
     */
    public boolean onDeviceCommandWhitUpwrap(byte op, byte[] extension, byte[] data) {
        return false;
    }

    public void onDeviceLicenseCallback(String license) {

    }

    /**
     * 获取lic文件错误
     *
     * @param error
     */
    public void onDeviceLicenseErrorCallback(JLError error) {

    }

    /**
     * 获取闹钟列表
     *
     * @param list
     */
    public void onAlarmListCallback(List<AlarmBean> list) {

    }

    /**
     * 获取固件版本的回调
     *
     * @param version
     */
    public void onFirmwareVersionCallball(String version) {

    }

    /**
     * 开始更新固件
     */
    public void onFirmwareUpdateStart() {

    }

    /**
     * 更新固件结束
     */
    public void onFirmwareUpdateFinish() {

    }

    /**
     * 更新错误
     *
     * @param code
     * @param msg
     */
    public void onFirmwareUpdateError(int code, String msg) {

    }

    /**
     * 更新进度的通知
     *
     * @param offest 当前偏移
     * @param size   总大小
     * @param precent 百分比
     */
    public void onFirmwareUpdateProgress(int offest, int size, float precent) {

    }

    /**
     * 从当前的设备切换的通知
     *
     * @param deviceIndex
     */
    public void onCurrentReadDeviceIndexChange(byte deviceIndex) {

    }

    /**
     * 设备在线状态的变化
     *
     * @param deviceIndex 设备索引
     * @param isOnLine    是否在线
     */
    public void onDeviceOnlineStateChange(byte deviceIndex, boolean isOnLine) {

    }

    /**
     * 功能是否使能
     *
     * @param status 获取设备当前状态的返回值
     */
    public void onFunEnableConfigCallback(int status) {

    }

    /**
     * Like the other value callbacks, does nothing unless overridden.
     */
    public void onConfigInfoCallback(ConfigInfo info) {

    }
}
