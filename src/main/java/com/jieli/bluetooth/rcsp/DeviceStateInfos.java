package com.jieli.bluetooth.rcsp;

import android.util.SparseIntArray;

import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.bean.ConfigInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备信息变量集合
 */

public class DeviceStateInfos {
    //RCSP_INFO
    public String firmwareVersion;  //固件版本信息
    /**
     * modeList and alarms start null, unlike channelList and eqValues. Readers must null-check
     * them.
     */
    public List<String> modeList;     //支持的功能模式

    //RCSP_HANDSHAKE
    public byte deviceStatus = 0 ;//设备状态
    /**
     * Created eagerly so configInfo is never null unless reassigned; it carries ConfigInfo's
     * defaults until overwritten.
     */
    public ConfigInfo configInfo = new ConfigInfo();//输出config信息

    //RCSP_FUNCTION_CONFIG
    public int maxVolume;
    public int enableConfig;

    //JL_BluetoothRCSPMusicManage
    public int playMode;//播放模式
    public int currentVolume;//当前音量
    public int currentFreq;//当前电台频率
    public int currentChannel;//当前通道
    public int currentEq;//音效索引
    public SparseIntArray channelList = new SparseIntArray();//通道列表
    public List<int[]> eqValues = new ArrayList<>();//系统音效列表
    public int currentPlayMode;//当前播放模式
    public int deviceIndex;//设备索引
    public int fileIndex;//文件索引
    /**
     * Starts as an empty string rather than null.
     */
    public String fileNmae = "";//文件名

    //JL_BluetoothRCSPAlarm
    public List<AlarmBean> alarms;

    //JL_BluetoothRcspSimpleV1
    public int EQSL;

    //JL_BluetoothRcspSimpleV2
    public int red;   // 红色值
    public int green; // 绿色值
    public int blu;   // 蓝色值
    public int lightMode;   // 彩灯模式
    public int cluster;     // 色温
    public int lightBright; // 彩灯灯光亮度
    public int lightEffects;//彩灯灯光效果
}
