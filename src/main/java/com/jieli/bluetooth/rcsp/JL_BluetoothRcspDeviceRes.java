/*
 * Keeps track of which of up to eight storage devices are online, and serves paged directory
 * listings from them while caching each device's folder tree. Device presence is a bit mask in
 * mStateInfos.deviceStatus. readDeviceStatus fills it from an ADEV reply, and online/offline
 * notifications update it and also clear that device's cache. Listing requests from getFileDirs go
 * into a FIFO queue and only the head is worked on: first from the cached tree, then from the
 * device for whatever is missing. Each finish removes the head and starts the next request.
 * Listings are served only for the device last confirmed by switchReadDevice, and a disconnect
 * resets the mask, that index and the queue.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.jieli.bluetooth.CHexConver;
import com.jieli.bluetooth.bean.DeviceResRequest;
import com.jieli.bluetooth.utils.res.DeviceRes;
import com.jieli.bluetooth.utils.res.DeviceResFile;
import com.jieli.bluetooth.utils.res.DeviceResFloder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/*
 * 设备资源管理
 */
class JL_BluetoothRcspDeviceRes extends JL_BluetoothRcspDeviceMusic{

    /**
     * When true, device reads are spaced at least 300 ms apart, counted from begin.
     */
    private boolean readDelayEnable = true;
    /**
     * Time in milliseconds of the last successful listing, updated only while read delay is on;
     * notifyLoadDeviceRes measures the gap from it.
     */
    private long begin;

    /**
     * One resource tree per device index 0..7, matching the bits of the status mask; entries stay
     * null until initDeviceCache runs from the mode list callback.
     */
    private DeviceRes[] cache = new DeviceRes[8];
    /**
     * Device the device has confirmed as the read target; -1 means none, and listings for any
     * other index fail with -3.
     */
    private byte currentDeviceIndex = -1;

    /**
     * Pending listing requests in arrival order; the head stays queued while it is served and is
     * removed only when it succeeds or fails.
     */
    private Queue<DeviceResRequest> cachePaths = new LinkedBlockingQueue<>();
    /**
     * True while the head request is being served, so addPathToCache does not start a second read
     * alongside it.
     */
    private boolean isloading = false;

    JL_BluetoothRcspDeviceRes(Context context) {
        super(context);
    }

    /**
     * A new mode list rebuilds every per-device tree at its root path, then asks the device for
     * the online mask.
     */
    void onDeviceModeListCallback(List<String> deviceName){
        super.onDeviceModeListCallback(deviceName);
        initDeviceCache();
        readDeviceStatus(null);
    }

    @Override
    public void onDeviceConnection(BluetoothDevice device, int status) {

        // Only a disconnect clears state, and it is cleared before the parent sees the event.
        if (status == CONNECTION_DISCONNECT) {
            cleanDeviceState();
        }

        super.onDeviceConnection(device, status);
    }



    /**
     * 获取当前正在读取的设备索引
     * @return
     */
    public byte getCurrentReadDeviceIndex() {
        return currentDeviceIndex;
    }

    /**
     * 清除设备缓存状态
     * 蓝牙断开时， 恢复到未读取设备的状态
     */
    private void cleanDeviceState() {

        // A zero mask makes checkDeviceOnline false for every index, so new requests fail as
        // offline until the status is read again.
        mStateInfos.deviceStatus = 0;
        currentDeviceIndex = -1;
        for(int i = 0; i < cache.length; i++) {
            if (cache[i] != null) {
                cache[i].clear();
            }
        }

        // Pending requests are dropped without their callbacks being called.
        cachePaths.clear();
    }


    /**
     * Each old tree is cleared before it is replaced, so every index starts with an empty folder
     * at getDeviceRootPath(i).
     */
    private void initDeviceCache() {
        for(int i = 0; i < cache.length; i++) {
            if (cache[i] != null) {
                cache[i].clear();

            }

            cache[i] = new DeviceResFloder(getDeviceRootPath(i));
        }

    }

    /**
     * Handles the online/offline notification: first byte JL_COMMAND_FILE_BROWSE, third byte 1,
     * fourth byte 1 for online, fifth byte the device index, which must be within 0..7.
     */
    boolean onDeviceCommandNotify(byte []command, byte[] data) {

        //设备发生上下线变化，则清除掉缓存
        if(command[0] == JL_COMMAND_FILE_BROWSE &&
                command[2] == 1 &&
                command.length > 4 &&
                command[4] >= 0 && command[4] < cache.length){       //有设备上下线

            boolean online = false;
            if(command[3] == 1) {

                online = true;
            }

            // Any presence change empties this device's cached tree, so later listings must fetch
            // from the device again.
            byte deviceIndex = command[4];
            if (cache[deviceIndex] != null) {
                cache[deviceIndex].clear();

            }

            // Only this device's bit is cleared, then set again if it came online; e.g. mask
            // 0b0101 with index 1 coming online gives 0b0111, and with index 2 going offline gives
            // 0b0001.
            int temp = mStateInfos.deviceStatus;
            temp &= ~(1 << (deviceIndex));
            if (online) {
                temp |= 1 << deviceIndex;
            }

            mStateInfos.deviceStatus = (byte)temp;

            // Any presence change drops the current read device, so switchReadDevice must succeed
            // again before listings work.
            currentDeviceIndex = -1;
            notifyDeviceOnlineStatusChange(deviceIndex, online);
        }

        // The parent always gets the notification too, whether or not it was a presence change.
        return super.onDeviceCommandNotify(command, data);
    }

    /**
     * 查询各个设备的状态,在线或者离线
     * @param respond
     */
    public void readDeviceStatus(final JL_BluetoothRcspRespond respond) {
        // The status reply arrives in onRespond(byte[]) and goes to setDeviceState; the caller's
        // respond gets no data on success, so the result shows only in the mask and the online
        // notifications.
        byte []command = new byte[]{-104, 0, 4};
        int ret = sendCommandToDevice(command, new JL_BluetoothRcspRespond(){

            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);

                Log.e("sen readDeviceStatus", "ret="+ret + "\tdata="+data);
                // Result code 5 resends the same query with the same caller callback; any other
                // non-zero code goes to the failure handler.
                if (ret == 5) {
                    readDeviceStatus(respond);
                } else if (ret != 0) {

                    handlerJL_BluetoothRcspRespondFailed(respond, ret, data);
                }
            }

            @Override
            public void onRespond(byte[] data) {
                Log.e("sen readDeviceStatus", CHexConver.byte2HexStr(data, data.length));
                super.onRespond(data);

                setDeviceState(data);
            }
        });

        // A non-zero return means the command was not sent, and this is reported to respond as
        // code 1.
        if(ret != 0) {
            handlerJL_BluetoothRcspRespondFailed(respond, 1, -1);
        }

    }

    /**
     * 读取下一个在线设备
     * @param respond
     */
    public void switchNextReadDevice(final JL_BluetoothRcspRespond respond) {

        // Failure code reported when no other device is online.
        int ret = 1;

        // Scans upward from the index after the current one, then wraps to the indices below it.
        // With current 5 and bits 2 and 6 set it picks 6, and with only bit 2 set it wraps to 2.
        // The current device itself is never picked, and with current -1 the first loop covers
        // 0..7.
        for(byte i = (byte)(currentDeviceIndex + 1); i < 8; i++) {//从当前设备开始往后查询
            if (checkDeviceOnline(i)) {
                switchReadDevice(i, respond);
                return;
            }
        }

        for(byte i = 0; i < currentDeviceIndex; i++) {//从头开始查询
            if (checkDeviceOnline(i)) {
                switchReadDevice(i, respond);
                return;
            }
        }

        handlerJL_BluetoothRcspRespondFailed(respond, ret, -1);

    }

    /**
     * 改为读取指定设备
     * @param deviceIndex
     * @param respond
     */
    public void switchReadDevice(final byte deviceIndex, final JL_BluetoothRcspRespond respond) {
        // Fails with code 1 without sending anything when the device's bit is clear.
        if (!checkDeviceOnline(deviceIndex)) {

            handlerJL_BluetoothRcspRespondFailed(respond, 1, -1);
        } else {//设备在线，则发送命令

            byte []command = new byte[]{-104, 0, 5, deviceIndex};
            int ret = sendCommandToDevice(command, new JL_BluetoothRcspRespond(){

                @Override
                public void onRespond(int ret, int data) {
                    super.onRespond(ret, data);
                    Log.e("sen", "switchDeviceReadStatus   \tdeviceIndex="+deviceIndex + "\tret="+ret+"\tdata=" + data);
                    // Code 5 resends the same switch command; any other code is passed to respond
                    // unchanged.
                    if (ret == 5) {
                        switchReadDevice(deviceIndex, respond);
                    }  else {

                        // Only a zero result makes this index current and announces the change.
                        if (ret == 0) {
                            currentDeviceIndex = deviceIndex;
                            onCurrentReadDeviceIndexChange(currentDeviceIndex);

                        }

                        if (respond != null){//响应

                            respond.onRespond(ret, data);
                        }

                    }
                }
            });


            // A non-zero send result is reported with data -1.
            if (ret != 0) {
                handlerJL_BluetoothRcspRespondFailed(respond, ret, -1);

            }

        }
    }


    /**
     * 判断各个设备是否在线
     * @param deviceIndex
     * @return true在线,false 离线
     */
    public boolean checkDeviceOnline(final byte deviceIndex) {

        int temp = mStateInfos.deviceStatus;

        // Bit n of the mask is device n; e.g. mask 0x05 marks indices 0 and 2 online.
        return (temp >> deviceIndex & 0x01) == 0x01;
    }


    /**
     * 获取设备文件(文件夹)数据
     * @param path 设备路径
     * @param deviceIndex 设备id
     * @param recPageSize 请求数据大小
     * @param respond 回调
     */
    public void getFileDirs(final JL_DevicePath path, final byte deviceIndex, int recPageSize, final JL_BluetoothRcspRespond respond) {
        // Offline devices fail at once with code 1. Online ones are only queued, and the outcome
        // comes later through the request's respond or onDeviceMusicDirInfoCallback.
        if (!checkDeviceOnline(deviceIndex)) {//设备离线

            handlerJL_BluetoothRcspRespondFailed(respond, 1, -1);
        } else {//设备在线

            Log.i("getFileDirs", "deviceIndex="+deviceIndex + "\t"+path.getPathString() + "\tmStart="+path.mStartIndex);
            DeviceResRequest recRequest = new DeviceResRequest(path, deviceIndex, recPageSize, respond);
            addPathToCache(recRequest);
        }

    }


    private void setDeviceState(byte[] data) {
        // The reply must be at least nine bytes and start with the four-byte tag ADEV in any case;
        // byte 8 then replaces the whole online mask.
        if (data.length < 9) {//长度不对
            return;
        }

        String frameId = new String(data, 0, 4);
        if("ADEV".equalsIgnoreCase(frameId) == false) {//帧头不对
            return;
        }

        byte value = data[8];
        mStateInfos.deviceStatus = value;

        log("tfstate", " --------------"+mStateInfos.deviceStatus + "------------");

        // Only online devices are announced; devices whose bit is clear get no offline
        // notification here.
        for(int i = 0; i < 8; i++) {
            if (checkDeviceOnline((byte)i)) {
                notifyDeviceOnlineStatusChange((byte)i, true);
            }
        }
    }


    public void enableReadDelay(boolean delay) {
        // Turning the delay off also stops begin from being updated.
        this.readDelayEnable = delay;
    }


    /****************************************************************************************************************************************************/
    /****************************************************************************************************************************************************/
    /****************************************************************************************************************************************************/
    /****************************************************************************************************************************************************/

    /**
     * 请求设备消息队列中第一个请求
     */
    private synchronized void notifyLoadDeviceRes() {
        // Peeks rather than polls, because the request must stay at the head until a success or
        // failure handler removes it.
        final DeviceResRequest recRequest = cachePaths.peek();
        if (recRequest != null) {//获取路径

            isloading = true;
            // A page size of zero is treated as 10000 items.
            if (recRequest.getPageSize() == 0) {//大小为0
                recRequest.setPageSize(10000);
            }

            long delay = 0;
            long nowtime = new Date().getTime();
            long space = nowtime - begin;
            // E.g. with delay on and the last listing 120 ms ago, the read waits 180 ms; after
            // more than 300 ms it runs at once.
            if(readDelayEnable && space <= 300) {//距上次读取完成不足300ms, 则延迟补足300ms间隔
                delay = 300 - space;
            }
            // The read is posted to mHandler, so it runs after this synchronized method has
            // returned.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDirFilesByDeviceIndex(recRequest);
                }
            }, delay);

        }


    }

    private synchronized void addPathToCache(DeviceResRequest request) {

        cachePaths.add(request);
        // When a read is already running, the new request waits until the handlers finish the head
        // and move on.
        if (isloading == false) {//没有进行中的请求， 则请求此条消息

            notifyLoadDeviceRes();
        }
    }

    /**
     * Error codes passed here: -1 offline, -2 path not in the tree, -3 not the current read
     * device, -4 command not sent, -5 device replied with a result code.
     */
    private void handlerReadDeviceResFailed(int errCode) {
        // Removes the head, which is the request that failed, reports code 1 with errCode as data,
        // then clears the busy flag and starts the next request.
        DeviceResRequest request = cachePaths.poll();
        Log.e("Sen", "------------handlerReadDeviceResFailed--------"+(request != null ? request.getPath() : "request is null=")+
                "\t\terrCode"+errCode);
        if (request != null && request.getRespond() != null) {
            request.getRespond().onRespond(1 , errCode);
        }

        isloading = false;
        notifyLoadDeviceRes();
    }


    private void handlerReadDeviceResSuccessed(final List<JL_FileInfoItem> list, boolean read) {
        // Removes the finished head and hands its path, items, device index and end flag to
        // onDeviceMusicDirInfoCallback.
        DeviceResRequest request = cachePaths.poll();

        Log.i("Sen", "handlerReadDeviceResSuccessed request is "+ ((request == null) ? "null" : " not null")+"\tlist list size="+list.size() + "\tisEnd="+read);
        if (request != null) {
            onDeviceMusicDirInfoCallback(request.getPath(), list, request.getDeviceIndex(), read);
            isloading = false;

            if (readDelayEnable) {
                begin = new Date().getTime();
            }
            // The next request starts only if one is waiting.
            if (cachePaths.size() > 0) {

                notifyLoadDeviceRes();
            }
        }

    }

    private void getDirFilesByDeviceIndex(final DeviceResRequest request) {//从设备获取数据


        if (!checkDeviceOnline(request.getDeviceIndex())) {//设备离线


            handlerReadDeviceResFailed(-1);
            return;
        }


        /************** 从缓存中获取数据start  **************/
        final DeviceRes deviceRes = cache[request.getDeviceIndex()].getDeviceRes(request.getPath());
        // Paths with no node in the tree fail with -2 instead of being fetched; nodes exist only
        // for the roots made by initDeviceCache and for children of listed folders.
        if (deviceRes == null){//未读取过此路径的数据

            handlerReadDeviceResFailed(-2);
            return;
        }


        Log.e("sen", "------------getDirFilesByDeviceIndex--------------" + deviceRes.getJl_devicePath()+"\tdeviceRes.toItemList() size="+deviceRes.toItemList(true, false).size());


        Log.e("sen", "------------getDirFilesByDeviceIndex path--------------" + request.getPath()+"\tcurrentDeviceIndex="+currentDeviceIndex+"\t"+ request.getDeviceIndex());

        /************** 从缓存中获取数据end  **************/

        final List<JL_FileInfoItem> cacheList = new ArrayList<>();
        // Serves what the cache holds first. If that is not enough, the page size shrinks by the
        // cached count and only the rest is read from the device; e.g. a page of 20 with 8 cached
        // reads 12 more, starting after them because mStartIndex was already advanced.
        if (request.getDeviceIndex() == currentDeviceIndex) {//设备是当前在读取中的设备
            boolean completed = readFromCacheAndHandle(request, cacheList);
            if (completed == false) {//从缓存中读取不成功

                request.setPageSize(request.getPageSize() - cacheList.size());
                getDirFilesByDeviceIndex(request, cacheList);
            }

        } else {//不是当前在读取中的设备

            handlerReadDeviceResFailed(-3);
        }

    }

    /**
     * 从缓存中读取数据并处理
     * @param request
     * @param cacheList 缓存数据，返回值
     * @return 数据是否已经读取完成并做了处理, true 数据从缓存中读取完成，  false 还需要访问设备
     */
    private boolean readFromCacheAndHandle(final DeviceResRequest request, List<JL_FileInfoItem> cacheList) {
        boolean result = true;
        final DeviceRes deviceRes = cache[request.getDeviceIndex()].getDeviceRes(request.getPath());
        boolean assertConplete = deviceRes.isLoadComplete(false);
        List<JL_FileInfoItem> fileInfoItems = deviceRes.toItemList(true, false);
        // mStartIndex is 1-based, so start 1 copies from item 0; at most pageSize cached items are
        // copied.
        for(int i = request.getPath().mStartIndex - 1, index = 0; i < fileInfoItems.size() && index < request.getPageSize(); i++, index++) {
            cacheList.add(fileInfoItems.get(i));

        }

        // Moves the start past the items taken, so a device read continues right after them.
        request.getPath().mStartIndex += cacheList.size();
        // E.g. with a page of 20 and the folder fully loaded, 7 remaining items are sent as the
        // end and exactly 20 are sent with more to follow. If the folder is not fully loaded, a
        // full page is still sent, but a short one returns false so the device is read.
        if (assertConplete && cacheList.size() < request.getPageSize()) {//列表底部

            handlerReadDeviceResSuccessed(cacheList, true);
        } else if(assertConplete && cacheList.size() == request.getPageSize()) {//刚刚好够

            handlerReadDeviceResSuccessed(cacheList, false);
        } else {//不够

            if (cacheList.size() == request.getPageSize()) {
                handlerReadDeviceResSuccessed(cacheList, false);
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * 从设备读取数据
     * @param request
     * @param list
     */
    private void getDirFilesByDeviceIndex(final DeviceResRequest request, final List<JL_FileInfoItem> list) {

        log("getDirFiles", "getDirFilesByDeviceIndex-----------:"+request.getPath().getPathString()+"\tspace="+(new Date().getTime() - begin));
        // The path carries the advanced start index and the page size is the remaining count;
        // isHasCache is passed through unchanged.
        int ret = getDirFiles(request.getPath(), request.getPageSize(), request.isHasCache(), new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] data) {

                boolean isEnd = true;
                // The raw reply goes to the request's own callback before it is parsed.
                if(request.getRespond() != null) {

                    request.getRespond().onRespond(data);
                }

                List<JL_FileInfoItem> readList = getFileItems(data);
                // The first parsed item is dropped and is neither returned nor cached.
                readList.remove(0);
                list.addAll(readList);

                final JL_DevicePath jl_devicePath = request.getPath();
                // Children are cached under the device the request was for.
                DeviceRes deviceRes = cache[request.getDeviceIndex()].getDeviceRes(jl_devicePath);
                DeviceRes temDeviceRes = null;
                for (JL_FileInfoItem musicFileInfoItem : readList) {
                    //生成新路径以便于新增文件
                    final JL_DevicePath path = jl_devicePath.copy();
                    path.append(musicFileInfoItem);

                    log("getDirFiles", "path:"+path.toString());
                    if (musicFileInfoItem.isRegFile()) {

                        temDeviceRes = new DeviceResFile(path);

                    } else {
                        temDeviceRes = new DeviceResFloder(path);
                    }

                    deviceRes.add(temDeviceRes);
                }

                // A reply shorter than the requested count marks the folder fully loaded, e.g.
                // asking for 12 and getting 5, so later requests near the end can be served from
                // cache.
                deviceRes.setLoadComplete(readList.size() < request.getPageSize());
                deviceRes.getJl_devicePath().setStartIndex(deviceRes.getStartIndex());

                // isEnd is false only when the reply filled the whole remaining page.
                if (readList.size() >= request.getPageSize()) {

                    isEnd = false;
                }

                // The list passed on holds the cached items followed by the device items.
                handlerReadDeviceResSuccessed(list, isEnd);

            }

            @Override
            public void onRespond(int ret, int data) {

                // Any result-code reply is treated as failure -5.
                handlerReadDeviceResFailed(-5);
            }
        });

        if (ret != 0) {

            // -4 means the read command could not be sent.
            handlerReadDeviceResFailed(-4);
        }

    }

    /**
     * 播放设备文件
     * @param infoItem 文件
     * @param folderIndex 文件夹索引
     * @param deviceIndex 设备索引
     * @param respond 回调
     */
    public void playDeviceFile(final JL_FileInfoItem infoItem, final int folderIndex, final byte deviceIndex, final JL_BluetoothRcspRespond respond) {

        // A 15-byte command in which byte 0 is fixed, bytes 3–6 hold the cluster index big-endian,
        // bytes 7–8 hold the low 16 bits of folderIndex big-endian, byte 9 holds the device index,
        // and the rest stay zero. E.g. cluster 0x00012345 becomes 00 01 23 45 and folder 300
        // becomes 01 2C.
        byte []cmd = new byte[15];

        cmd[0] = -104;

        int culster = infoItem.getCusterIndex();
        cmd[3] = (byte)((culster >> 24) & 0xFF);
        cmd[4] = (byte)((culster >> 16) & 0xFF);
        cmd[5] = (byte)((culster >>  8) & 0xFF);
        cmd[6] = (byte)((culster       ) & 0xFF);

        cmd[7] = (byte)((folderIndex >>  8) & 0xFF);
        cmd[8] = (byte)((folderIndex      ) & 0xFF);

        cmd[9] = deviceIndex;

        int ret = sendCommandToDevice(cmd, new JL_BluetoothRcspRespond(){

            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);

                // Code 5 resends the whole command; respond hears only non-zero codes, so a zero
                // result gives no callback.
                if (ret == 5) {
                    playDeviceFile(infoItem, folderIndex, deviceIndex, respond);//重发
                } else {

                    if (ret != 0) {
                        //发送命令失败
                        if (respond != null) {
                            respond.onRespond(ret, data);
                        }
                    }
                }

            }

        });

        // A send failure reports ret with data -1.
        if (ret != 0) {

            if (respond != null) {
                respond.onRespond(ret, -1);
            }
        }

    }


}
