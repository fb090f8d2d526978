/*
 * Base node of an in-memory tree that mirrors a device's folder listing. Each node holds a device
 * path and a loaded flag, and subclasses decide how children are added, found, flattened and
 * cleared. The flag only changes through setLoadComplete, so callers mark a node once its listing
 * has been fetched.
 */
package com.jieli.bluetooth.utils.res;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import java.util.List;

public abstract class  DeviceRes {
    protected String tag=getClass().getSimpleName();
    protected boolean loadComplete;
    private JL_BluetoothRcspDeviceMusic.JL_DevicePath mJl_devicePath;
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getJl_devicePath() {
        return mJl_devicePath;
    }
    /**
     * Stores the result of copy() rather than the caller's instance.
     */
    public DeviceRes(JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath) {
        this.mJl_devicePath = jl_devicePath.copy();
    }

    public boolean isRegFile(){
        return mJl_devicePath.isRegFile();
    }
    public boolean isLoadComplete() {
        return loadComplete;
    }
    /**
     * The argument is ignored here and the node's own flag is returned; DeviceResFloder relies on
     * this when asked to exclude children.
     */
    public boolean isLoadComplete(boolean isIncludeChild) {
      return loadComplete;
    }

    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    /**
     *获取未拉取完成的DeviceRes
     */
    public DeviceRes getUnLoadComplete() {
        return null;
    }
    public abstract void clear();

    public abstract int getStartIndex();

    public abstract int add(DeviceRes deviceRes);

    public abstract boolean remove(DeviceRes deviceRes);

    public abstract List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> toItemList();
    public abstract List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> toItemList(boolean isIncludeChildFloder,boolean isRecursion);

    public abstract void print();

    public abstract DeviceRes getDeviceRes(JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath);

}
