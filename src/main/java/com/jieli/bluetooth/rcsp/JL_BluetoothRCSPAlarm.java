/*
 * Manages alarms on a connected device through the command-sending methods inherited from the
 * parent class. Each write (add, modify, toggle, delete, time sync) builds a byte command under
 * JL_COMMAND_ALARM_MANAGER and, when the device answers 0, calls readAlarmList. That call parses
 * the reply's tagged frames into AlarmBean objects, replaces mStateInfos.alarms and notifies every
 * registered callback through mHandler. The cached list, alarmMaxCount and alarmCount drive the
 * local checks made before a command is sent; both counts start at -1 and reset to -1 on
 * connection changes.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.bean.AlarmBean;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * V1闹钟
 */

public class JL_BluetoothRCSPAlarm extends JL_BluetoothRcspUsbDisk {

    private static final String tag = "alarm";
    /**
     * Sub-command codes sent as the second byte after JL_COMMAND_ALARM_MANAGER; a delete adds a
     * third byte holding the alarm index.
     */
    public static final int JL_ALARM_MANAGER_SYNC_TIME          = 0x00;     // 同步时间
    public static final int JL_ALARM_MANAGER_READ_ALARM_LIST    = 0x01;     // 读取闹钟列表
    public static final int JL_ALARM_MANAGER_ADD_OR_MODIFY      = 0x02;     // 添加或修改闹钟
    public static final int JL_ALARM_MANAGER_DELETE             = 0x03;     // 删除闹钟

    /**
     * Four-byte tag that starts every packet built by warpAlarmData; the parser matches the same
     * letters as the string "ALMI".
     */
    public final static byte[] FRAME_ALARM_INFO = {'A', 'L', 'M', 'I',};//闹钟
    public final static byte[] FRAME_ALARM_COUNT = {'A', 'L', 'M', 'N',};//闹钟数量
    /**
     * Both counts stay -1 until a list reply carries an ALMM or ALMN frame.
     */
    private int alarmMaxCount = -1;//闹钟最大数量
    private int alarmCount = -1;   //闹钟数量

    JL_BluetoothRCSPAlarm(Context context) {
        super(context);
    }

    /**
     * 读取闹钟列表
     * @param respond 读取闹钟的回调
     *
     */
    public int readAlarmList(final JL_BluetoothRcspRespond respond) {
        // A reply status of 5 resends the whole read with the same caller callback, for as long as
        // the device keeps answering 5; any other status goes straight to the caller.
        return sendCommandToDevice(new byte[]{JL_COMMAND_ALARM_MANAGER, JL_ALARM_MANAGER_READ_ALARM_LIST}, null, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                if (ret == 5){
                    readAlarmList(respond);
                } else if (respond != null) {
                    respond.onRespond(ret,data);
                }
            }

            @Override
            public void onRespond(final byte[] date) {
                super.onRespond(date);
                final List<AlarmBean> alarmBeans = praseAlarmData(date);
                mStateInfos.alarms = alarmBeans;
                log(tag,"----------------------" +  CHexConver.byte2HexStr(date,date.length));
                for (AlarmBean alarmBean: alarmBeans) {
                    Log.e(tag,"----------------------" +  alarmBean.toString());
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (JL_BluetoothRcspCallback callbackCmd : mCallbackList) {
                            callbackCmd.onAlarmListCallback(alarmBeans);
                        }
                    }
                });

            }
        });
    }

    /**
     * 获取设备的闹钟最大数量
     * @return 返回设备的闹钟最大数量，如果是-1，代表还未拿到该变量
     */
    public int getAlarmMaxCount() {
        return alarmMaxCount;
    }

    /**
     * 打开关闭闹钟
     * @param alarmBean 需要打开或关闭的alarmBean
     * @param respond
     * @return 返回执行此操作的结果错误码
     */
    public int openOrCloseAalarm(AlarmBean alarmBean, JL_BluetoothRcspRespond respond) {
        // Returns 1 without sending when the bean is null or no cached alarm has its index; the
        // cached entry is only checked for existence, so hour, minute, name and repeat mode come
        // from the passed bean.
        if (alarmBean == null) {
            return 1;
        }
        AlarmBean alarmBean1 = getAlarmByIndex(alarmBean.getIndex());
        if (alarmBean1 == null){
            return 1;
        }else {
            alarmBean = alarmBean.copy();
        }
        // Flips the flag before encoding: an open alarm at hour 7 goes out with hour byte 7
        // instead of 0x87.
        boolean open = alarmBean.isOpen();
        alarmBean.setOpen(!open);
        return addOrModifyAlarm(alarmBean,respond);
    }

    /**
     * 通过index删除某个闹钟
     * @param index 需要删除的闹钟index
     * @param respond
     * @return 返回执行此操作的结果错误码
     */
    public int deleteAlarm(byte index, final JL_BluetoothRcspRespond respond) {
        log(tag,"deleteAlarm index:" + index);
        // An index at or above alarmMaxCount is rejected, so while the count is still -1 every
        // non-negative index returns 1; with a maximum of 5, index 5 is rejected before the cache
        // lookup.
        if (index >= alarmMaxCount || getAlarmByIndex(index) == null){
            return 1;//要删除的闹钟不存在
        }
        return sendCommandToDevice(new byte[]{JL_COMMAND_ALARM_MANAGER, JL_ALARM_MANAGER_DELETE, index}, null, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                // Only status 0 refreshes the cache; the caller's respond receives every status.
                if (ret == 0) {
                    log(tag,"deleteAlarm index success:");
                    readAlarmList(null);
                }
                if (respond != null) {
                    respond.onRespond(ret,data);
                }
            }
        });
    }

    /**
     * 删除一个闹钟
     * @param alarmBean 需要删除的闹钟
     * @param respond
     * @return 返回执行此操作的结果错误码
     */
    public int deleteAlarm(final AlarmBean alarmBean, final JL_BluetoothRcspRespond respond) {
        // Unlike the byte overload this checks only the cache, not alarmMaxCount, so it can send a
        // delete before the maximum is known.
        if (alarmBean == null || getAlarmByIndex(alarmBean.getIndex()) == null){
            return 1;//要删除的闹钟不存在
        }
        byte index = alarmBean.getIndex();
        return sendCommandToDevice(new byte[]{JL_COMMAND_ALARM_MANAGER, JL_ALARM_MANAGER_DELETE, index}, null, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                if (ret == 0) {
                    log(tag,"deleteAlarm index success:");
                    readAlarmList(null);
                }
                if (respond != null) {
                    respond.onRespond(ret,data);
                }
            }
        });
    }

    /**
     * 添加or修改闹钟
     * @param alarmBean 新的闹钟内容，如果添加闹钟则index需要是空闲索引
     * @param respond
     * @return 返回执行此操作的结果错误码
     */
    public int addOrModifyAlarm(AlarmBean alarmBean, final JL_BluetoothRcspRespond respond) {
        if (alarmBean == null) {
            return 1;
        }
        log(tag,"addOrModifyAlarm:" + alarmBean.toString());
        // Adding and modifying share one sub-command; only the index inside the payload differs,
        // so per the method's doc a new alarm needs a free index such as getAvailableAddAlarm
        // gives.
        alarmBean = alarmBean.copy();
        byte[] alarmData = warpAlarmData(alarmBean);
        // A null payload means the name could not be GBK-encoded; 1 is returned and nothing is
        // sent.
        if (alarmData == null) {
            return 1;
        }
        return sendCommandToDevice(new byte[]{JL_COMMAND_ALARM_MANAGER, JL_ALARM_MANAGER_ADD_OR_MODIFY}, alarmData, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                if (ret == 0) {
                    readAlarmList(null);
                }
                if (respond != null) {
                    respond.onRespond(ret,data);
                }
            }
        });
    }
    /**
     * 同步时间
     * @param respond
     * @return 返回执行此操作的结果错误码
     */
    public int syncTime(final JL_BluetoothRcspRespond respond){
        // Nine bytes: command, sub-command, year as high then low byte, month, day, hour, minute,
        // second; the whole array goes out as the command with no payload.
        byte[] timeInfo = new byte[9];
        timeInfo[0] = JL_COMMAND_ALARM_MANAGER;
        timeInfo[1] = JL_ALARM_MANAGER_SYNC_TIME;

        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        timeInfo[2] = (byte) ((year >> 8) & 0xFF);
        timeInfo[3] = (byte) (year & 0xFF);
        // Calendar.MONTH counts from 0, so adding 1 sends the first month as 1 and the last as 12.
        timeInfo[4] = (byte) (calendar.get(Calendar.MONTH) + 1);
        timeInfo[5] = (byte) (calendar.get(Calendar.DAY_OF_MONTH));
        timeInfo[6] = (byte) (calendar.get(Calendar.HOUR_OF_DAY));
        timeInfo[7] = (byte) (calendar.get(Calendar.MINUTE));
        timeInfo[8] = (byte)(calendar.get(Calendar.SECOND));

        return sendCommandToDevice(timeInfo, null, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                if (ret == 0) {
                    readAlarmList(null);
                }
                if (respond != null) {
                    respond.onRespond(ret,data);
                }
            }
        });

    }

    /**
     * 根据闹钟内容生成需要传到设备的数据
     * @param alarmBean 新的闹钟内容
     * @return 返回可以下发的闹钟数据
     */
    private byte[] warpAlarmData(AlarmBean alarmBean) {
        // 44 bytes: 4-byte tag, 4-byte length, then a 36-byte body of index, hour, minute, repeat
        // mode and a 32-byte name area.
        byte[] alarmData = new byte[44];
        int index = 0;
        System.arraycopy(FRAME_ALARM_INFO, 0, alarmData, index, FRAME_ALARM_INFO.length);
        index += FRAME_ALARM_INFO.length;
        // The length takes four bytes with its value in the last one: 36 is the four single-byte
        // fields plus the 32-byte name area.
        alarmData[index++] = 0;
        alarmData[index++] = 0;
        alarmData[index++] = 0;
        alarmData[index++] = 36;//alarm info长度
        alarmData[index++] = alarmBean.getIndex();//闹钟索引
        // The top bit of the hour byte carries the open flag, so open at hour 7 becomes 0x87;
        // hours must stay below 0x80 or they collide with the flag.
        if (alarmBean.isOpen()) {//闹钟打开
            alarmData[index++] = ((byte) (0x80 | alarmBean.getHour()));//闹钟小时
        } else {//闹钟关闭
            alarmData[index++] = alarmBean.getHour();//闹钟小时
        }
        alarmData[index++] = alarmBean.getMin();//闹钟分钟
        alarmData[index++] = alarmBean.getRepeatMode();//闹钟重复模式
        byte[] valueName;
        try {
            valueName = alarmBean.getName().getBytes("GBK");//闹钟名称
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // The name gets the remaining 32 bytes; a longer GBK encoding is cut to them. Unused bytes
        // stay zero.
        System.arraycopy(valueName, 0, alarmData, index, Math.min(valueName.length, alarmData.length - index));//闹钟名称
        return alarmData;
    }

    /**
     * 设备连接状态监听
     * @param device 连接设备
     * @param status 连接状态
     */
    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {
        // Resets both counts on any status change so limits from an earlier link are not reused;
        // the cached list in mStateInfos is left as it was.
        super.onDeviceConnection(device, status);
        alarmCount = -1;
        alarmMaxCount = -1;
    }

    /**
     * 解析返回闹钟数据
     * @param date 返回的数据
     * @return 闹钟列表
     */
    private List<AlarmBean> praseAlarmData(byte[] date) {
        // Reads a chain of frames, each a 4-character tag, a 4-byte length of which only the last
        // two bytes are read, then that many payload bytes; unknown tags are skipped by their
        // length.
        List<AlarmBean> alarmBeans = new ArrayList<>();
        int offset = 0;
        while (offset < date.length) {
            // Fewer than 8 remaining bytes cannot hold a header, and a length running past the
            // buffer also stops parsing; alarms read before that point are still returned.
            if (date.length - offset < 8) {
                break;
            }
            String strFrameType = new String(date, offset, 4);
            offset += 4;
            int dataLen = CHexConver.bytesToInt(date[offset + 2], date[offset + 3]);
            offset += 4;
            if (dataLen < 0 || dataLen > date.length - offset) {
                break;
            }
            byte[] frameData = new byte[dataLen];
            System.arraycopy(date, offset, frameData, 0, frameData.length);
            if (strFrameType.equals("ALMI")) {//单个闹钟
                // ALMI payloads shorter than 4 bytes are skipped, since parseFrameData reads four
                // fixed bytes before the name.
                if (frameData.length >= 4) {
                    AlarmBean alarmBean = parseFrameData(frameData);
                    alarmBeans.add(alarmBean);
                }
            } else if (strFrameType.equals("ALMM")){//闹钟最大数量
                if (frameData.length > 0){
                    // The first payload byte is stored as a signed value: a one-byte ALMM payload
                    // of 5 sets alarmMaxCount to 5, and that frame ends 9 bytes after its start.
                    alarmMaxCount = frameData[0];
                }
            } else if (strFrameType.equals("ALMN")) {//闹钟个数
                if (frameData.length > 0){
                    alarmCount = frameData[0];
                }
            }
            offset += dataLen;//计算偏移量
        }
        return alarmBeans;
    }

    /**
     * 通过frameData数据生成
     * @param frameData 返回的闹钟数据
     * @return 生成的闹钟
     */
    private AlarmBean parseFrameData(byte[] frameData) {
        // Expects index, hour with flag, minute and repeat mode, then up to 24 name bytes and up
        // to 8 reserved bytes, both GBK text trimmed, which also drops zero padding.
        AlarmBean alarmBean = new AlarmBean();
        int index = 0;
        alarmBean.setIndex(frameData[index++]);//index
        byte hourByte = frameData[index++];
        // Masking with 0x7F removes the open flag: 0x87 gives hour 7 and open true, 0x07 gives
        // hour 7 and open false.
        alarmBean.setHour((byte) (hourByte & 0x7F));//hour
        alarmBean.setOpen(((hourByte >> 7) & 0x01) == 0x01);
        alarmBean.setMin(frameData[index++]);//min
        alarmBean.setRepeatMode(frameData[index++]);//repeatMode
        try {
            // The name length is clamped to 0..24 so a short frame yields a shorter or empty name
            // instead of an out-of-range read; of the up to 32 name bytes warpAlarmData writes,
            // only the first 24 come back as name.
            int nameLen = Math.max(0, Math.min(24, frameData.length - index));
            String alarmName = new String(frameData, index, nameLen, "gbk");//闹钟名称
            alarmBean.setName(alarmName.trim());
            // Advances by 24 even when fewer name bytes existed; the length check below then skips
            // the reserved field.
            index += 24;
            if (frameData.length > index) {
                int reservedLen = Math.min(8, frameData.length - index);
                String reserved = new String(frameData, index, reservedLen, "gbk");//reserved字段
                alarmBean.setReserved(reserved.trim());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return alarmBean;
    }

    /**
     * 通过闹钟索引获取一个闹钟
     * @param index
     * @return 返回查找到的闹钟，没有找到则返回null
     */
    public AlarmBean getAlarmByIndex(byte index) {
        // Linear search returning the copy() result of the first alarm with that index, or null
        // when the cache is null or has no match.
        AlarmBean alarmBeanToReturn = null;
        if (mStateInfos.alarms != null){
            for (AlarmBean alarmBean: mStateInfos.alarms) {
                if (alarmBean.getIndex() == index){
                    alarmBeanToReturn = alarmBean.copy();
                    break;
                }
            }
        }
        return alarmBeanToReturn;
    }

    /**
     * 判断闹钟是否已经添加满
     * @return 是否已添加满
     */
    public boolean isAlarmFilled(){
        List<AlarmBean> alarms = mStateInfos.alarms;
        boolean isFilled = false;

        // True only once the maximum is known and the cache holds at least that many: a maximum of
        // 5 with five alarms gives true, a maximum of -1 always false.
        if (alarms != null && alarmMaxCount <= alarms.size() && alarmMaxCount != -1) {
            isFilled = true;
        }
        return isFilled;
    }

    /**
     * 根据已有闹钟生成一个带有第一个空闲索引的闹钟
     * @return 返回下一个可用的alarmBean
     */
    public AlarmBean getAvailableAddAlarm(){
        List<AlarmBean> alarms = mStateInfos.alarms;
        AlarmBean alarmBeanToReturn = new AlarmBean();

        if (alarms == null || alarms.size() < 1) {
            alarmBeanToReturn.setIndex((byte) 0);
            log(tag,"getAvailableAddAlarm alarms num is 0:" + alarmBeanToReturn.toString());
        }else if (isAlarmFilled()){
            // When full this throws instead of returning, so callers can test isAlarmFilled first.
            throw new RuntimeException("\u95f9\u949f\u4e2a\u6570\u5df2\u7ecf\u4e3a\u6700\u5927\u503c");
        }else {
            // Finds the first gap, relying on the cache being in ascending index order: indices 0,
            // 1, 3 give 2 at i = 2, while gap-free 0, 1, 2 fall through to 3.
            for (int i = 0; i < alarms.size(); i++) {
                if (alarms.get(i).getIndex() != i){
                    alarmBeanToReturn.setIndex((byte) i);
                    alarmBeanToReturn = alarmBeanToReturn.copy();
                    return alarmBeanToReturn;
                }
            }
            alarmBeanToReturn.setIndex((byte) alarms.size());
            log(tag,"getAvailableAddAlarm:" + alarmBeanToReturn.toString());
        }
        return alarmBeanToReturn;
    }

    /**
     * 判断某个闹钟是否有修改
     * @param alarmBeanToCompare 与之对比的闹钟
     * @return true 有修改
     *         false 没有修改
     */
    public boolean isAlarmChange(AlarmBean alarmBeanToCompare){
        // Compares toString output with the cached alarm of the same index; a null cache or no
        // alarm with that index counts as changed.
        if (mStateInfos.alarms != null){
            for (AlarmBean alarmBean: mStateInfos.alarms) {
                if (alarmBean.getIndex() == alarmBeanToCompare.getIndex()){
                    if (alarmBean.toString().equals(alarmBeanToCompare.toString())){
                        return false;
                    }
                    return true;
                }
            }
        }
        return true;
    }


    /**
     * LIst<alarmBean>根据时间早晚排序
     * @param alarmBeans 需要排序的闹钟列表
     * @return 排序好的alarms列表
     */
    public static List<AlarmBean> sortAlarmByTime(List<AlarmBean> alarmBeans){
        // Sorts a new list, leaving the argument's order untouched; a null argument is returned as
        // null.
        if (alarmBeans != null) {
            List<AlarmBean> sortBean = new ArrayList<>(alarmBeans);
            Collections.sort(sortBean, new Comparator<AlarmBean>() {
                @Override
                public int compare(AlarmBean o1, AlarmBean o2) {
                    if (o1 != null && o2 != null) {
                        // Minutes since midnight, e.g. 7:30 is 450; equal times compare as 0.
                        int time1 = o1.getHour() * 60 + o1.getMin();
                        int time2 = o2.getHour() * 60 + o2.getMin();
                        return Integer.compare(time1, time2);
                    }
                    // Any comparison involving a null element returns -1.
                    return -1;
                }
            });
            return sortBean;
        }
        return alarmBeans;
    }

}
