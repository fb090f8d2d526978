/*
 * Leaf node for a single file with no children, so add, remove and clear do nothing. It always
 * reports itself loaded, and its flattened list holds only its own file item.
 */
package com.jieli.bluetooth.utils.res;

import android.util.Log;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import java.util.ArrayList;
import java.util.List;

public class DeviceResFile extends DeviceRes {
    @Override
    public  int getStartIndex(){
       return 1;
    }
    public DeviceResFile(JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath) {
        super(jl_devicePath);
    }

    /**
     * Fixed true, ignoring setLoadComplete; getUnLoadComplete is inherited and returns null, so a
     * file is never picked as unfinished.
     */
    @Override
    public boolean isLoadComplete() {
        return true;
    }

    @Override
    public void clear() {

    }

    @Override
    public int add(DeviceRes deviceRes) {
        return 1;
    }

    @Override
    public boolean remove(DeviceRes deviceRes) {
        return false;
    }

    @Override
    public DeviceRes getDeviceRes(JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath) {
        return this;
    }

    @Override
    public void print() {
        Log.e("path:"+tag,getJl_devicePath().getPathString()+"--isLoadComplete:"+isLoadComplete());
    }

    @Override
    public List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> toItemList() {
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> lists=new ArrayList<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem>();
        lists.add(getJl_devicePath().getFileItem());
        return lists;
    }

    @Override
    public  List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> toItemList(boolean isIncludeChildFloder,boolean isRecursion) {
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> lists=new ArrayList<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem>();
        lists.add(getJl_devicePath().getFileItem());
        return lists;
    }
}
