/*
 * Holds one pending folder-listing request: the device index, the directory path, the page size,
 * the callback to answer and a flag telling whether a cached result exists. Values are only stored
 * and returned; beyond copying the path, no logic runs here.
 */
package com.jieli.bluetooth.bean;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

/**
 * 用来暂时存储文件夹请求的信息
 */
public class DeviceResRequest {
    private byte deviceIndex;//请求设备索引
    private JL_BluetoothRcspDeviceMusic.JL_DevicePath path;//请求目录路径标示
    private JL_BluetoothRcspRespond respond;//请求后返回的回调
    private boolean hasCache;//是否已经缓存过
    private int pageSize;//文件分页大小

    /**
     * Leaves path and respond null, pageSize 0 and hasCache false until the setters are called.
     */
    public DeviceResRequest(){

    }

    public DeviceResRequest(JL_BluetoothRcspDeviceMusic.JL_DevicePath path, byte deviceIndex, int pageSize,
                            JL_BluetoothRcspRespond respond) {
        // Stores what path.copy() returns rather than the caller's object; a null path throws
        // NullPointerException here.
        this.path = path.copy();
        this.deviceIndex = deviceIndex;
        this.respond = respond;
        this.pageSize = pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setDeviceIndex(byte deviceIndex) {
        this.deviceIndex = deviceIndex;
    }

    public byte getDeviceIndex() {
        return deviceIndex;
    }

    public void setHasCache(boolean hasCache) {
        this.hasCache = hasCache;
    }

    public boolean isHasCache() {
        return hasCache;
    }

    public void setPath(JL_BluetoothRcspDeviceMusic.JL_DevicePath path) {
        this.path = path.copy();
    }

    /**
     * Returns the stored object itself, not another copy.
     */
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getPath() {
        return path;
    }

    public void setRespond(JL_BluetoothRcspRespond respond) {
        this.respond = respond;
    }

    public JL_BluetoothRcspRespond getRespond() {
        return respond;
    }
}
