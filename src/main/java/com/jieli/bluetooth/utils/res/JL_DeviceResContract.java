/*
 * Pairs a view that receives file-listing and playback callbacks with a presenter that pages
 * through a device path and asks the device to play a file. Each side holds the other, and the
 * view receives the presenter through setPresenter.
 */
package com.jieli.bluetooth.utils.res;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import java.util.List;

public interface JL_DeviceResContract {
 interface   DeviceResView{
     /**
      * isEnd is true when no further page is expected.
      */
     void onReadFilesSuccessed( List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems,boolean isEnd);
     void onReadFilesFailed(String msg);
     void onReadReadPathChange(JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath);
     void onPlayFileFailed();
     void onPlayCulsterChange(int cluster);
     void setPresenter(DeviceResPrester deviceResPrester);
 }
 interface   DeviceResPrester{
     void start();
     void loadMore();
     void setPageSize(int pageSize);
     void release();
     void playFile(JL_BluetoothRcspDeviceMusic.JL_FileInfoItem fileInfoItem, byte dirIndex, byte dev_index);
     JL_BluetoothRcspDeviceMusic.JL_DevicePath getCurrentPath();
     void setCurrentPath(JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath);
     void setStartIndex(int index);

}
}
