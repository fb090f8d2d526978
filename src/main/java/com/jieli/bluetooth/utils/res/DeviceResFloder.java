/*
 * Folder node that keeps child files and child folders in two separate lists, routing each added
 * node by its runtime type. A folder counts as complete only when its own flag is set and each
 * child folder, recursively, is complete. getUnLoadComplete walks the tree depth-first to find the
 * next folder still to fetch. Lookups by directory index and the flattened item lists follow the
 * same recursion, visiting child folders before files.
 */
package com.jieli.bluetooth.utils.res;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import java.util.ArrayList;
import java.util.List;

public class DeviceResFloder extends DeviceRes {
    private List<DeviceRes> deviceResFileList = new ArrayList<DeviceRes>();
    private List<DeviceRes> deviceResFloderList = new ArrayList<DeviceRes>();

    @Override
    public int getStartIndex() {
        // Next start position for paging is the number of children held so far plus one; for
        // example, 3 files and 2 folders give 6.
        return deviceResFileList.size()+deviceResFloderList.size()+1;
    }

    public DeviceResFloder(JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath) {
        super(jl_devicePath);
    }

    @Override
    public void clear() {
        // Children are cleared before the lists are emptied so whole subtrees reset, and this
        // folder's own path start index goes back to 1.
        loadComplete=false;
        getJl_devicePath().setStartIndex(1);
        for (DeviceRes deviceRes:deviceResFileList){
            deviceRes.clear();
        }
        for (DeviceRes deviceRes:deviceResFloderList){
            deviceRes.clear();
        }
        deviceResFileList.clear();
        deviceResFloderList.clear();
    }

    @Override
    public boolean isLoadComplete() {
        // Only child folders are checked, since files always report complete.
        if (loadComplete){
           for (DeviceRes deviceRes:deviceResFloderList){
              if (!deviceRes.isLoadComplete()){

                  return false;
              }
           }
           return true;
        }
        return false;
    }
    @Override
    public boolean isLoadComplete(boolean isIncludeChild)  {
        if (!isIncludeChild){
            // Without children this is just the node's own flag.
            return super.isLoadComplete(isIncludeChild);
        }else {
            return isLoadComplete();
        }
    }

    @Override
    public int add(DeviceRes deviceRes) {
        if (deviceRes instanceof DeviceResFloder) {
            deviceResFloderList.add(deviceRes);
        }else {
            deviceResFileList.add(deviceRes);
        }
        // Returns the total child count after adding; for example, 2 files plus a newly added
        // folder give 3.
        return deviceResFileList.size() + deviceResFloderList.size();
    }

    @Override
    public boolean remove(DeviceRes deviceRes) {
        if (deviceRes instanceof DeviceResFloder) {
           return deviceResFloderList.remove(deviceRes);
        }else {
          return   deviceResFileList.remove(deviceRes);
        }
    }
    @Override
    public  DeviceRes getUnLoadComplete(){
        DeviceRes deviceRes=this;
        // If not loaded yet, this folder itself is next; otherwise the result is the first
        // unfinished folder found depth-first, or null when the whole subtree is done.
        if (loadComplete){
            deviceRes=null;
            for (DeviceRes item:deviceResFloderList){
                 deviceRes=item.getUnLoadComplete();
                 if (deviceRes!=null){
                     break;
                 }
            }
        }
        return deviceRes;
    }
    @Override
    public void print() {
        for (DeviceRes deviceRes:deviceResFileList){
             deviceRes.print();
        }
        for (DeviceRes deviceRes:deviceResFloderList){
            deviceRes.print();
        }
    }

    @Override
    public List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> toItemList() {
          // Direct children only, folders first and then files.
          List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems=new ArrayList<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem>();
          for (DeviceRes deviceRes:deviceResFloderList){
              fileInfoItems.add(deviceRes.getJl_devicePath().getFileItem());
          }
        for (DeviceRes deviceRes:deviceResFileList){
            fileInfoItems.add(deviceRes.getJl_devicePath().getFileItem());
        }
          return  fileInfoItems;
    }

    @Override
    public  List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> toItemList(boolean isIncludeChildFloder,boolean isRecursion){
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems=new ArrayList<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem>();
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> deviceFileInfoItems;
        // Example with child folder A holding file x and own file y: (true,true) gives [A, x, y],
        // (false,true) gives [x, y], and (true,false) gives [A, y].
        for (DeviceRes deviceRes:deviceResFloderList){
            if (isIncludeChildFloder) {//包含子目录
                fileInfoItems.add(deviceRes.getJl_devicePath().getFileItem());
            }
            if (isRecursion){
                deviceFileInfoItems= deviceRes.toItemList(isIncludeChildFloder,isRecursion);
                fileInfoItems.addAll(deviceFileInfoItems);
            }
        }
        for (DeviceRes deviceRes:deviceResFileList){
            fileInfoItems.add(deviceRes.getJl_devicePath().getFileItem());
        }
        return  fileInfoItems;
    }
    /**
     *按目录索引查找与参数一致的DeviceRes，未找到则在子目录中递归查找
     */
    @Override
    public DeviceRes getDeviceRes(JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath) {
        DeviceRes result=null;
        // Matches on directory index only; on a mismatch, child folders are searched depth-first
        // and the first hit wins, with null when none matches.
        if (getJl_devicePath().getCurrentDirIndex()!=jl_devicePath.getCurrentDirIndex()){
            for (DeviceRes deviceRes:deviceResFloderList){
                result=deviceRes.getDeviceRes(jl_devicePath);
                if (result!=null){
                     break;
                }
            }
        }else {
            result=this;
        }
        return result;
    }


}
