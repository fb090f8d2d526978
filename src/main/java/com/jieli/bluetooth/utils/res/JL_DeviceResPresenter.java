/*
 * Presenter that lists a device folder page by page over the Bluetooth RCSP link and sends play
 * requests. The constructor binds itself to the view, registers a callback and starts at the
 * device root path with start index 1. A listing request from loadMore reports only failures
 * through its respond handler. The items themselves arrive later through the registered callback,
 * which forwards them to the view. release unregisters that callback and drops the view.
 */
package com.jieli.bluetooth.utils.res;

import android.util.Log;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.List;

public class JL_DeviceResPresenter implements  JL_DeviceResContract.DeviceResPrester{
   private String tag=this.getClass().getSimpleName();
   private JL_DeviceResContract.DeviceResView  mDeviceResView;
   private JL_BluetoothRcsp mJl_bluetoothRcsp;
   private JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath;
   /**
    * Number of items asked for per request; it is also the threshold for deciding the last page.
    */
   private int  pageSize=20;
    public JL_DeviceResPresenter(JL_DeviceResContract.DeviceResView deviceResView) {
         this.mDeviceResView=deviceResView;
         mDeviceResView.setPresenter(this);
         mJl_bluetoothRcsp= JL_BluetoothRcsp.instantiate(null);
         mJl_bluetoothRcsp.registerBluetoothCallback(jl_bluetoothRcspCallback);
         currentPath=mJl_bluetoothRcsp.getDeviceRootPath(2);
         currentPath.setStartIndex(1);
    }

    @Override
    public void start() {

    }

    @Override
    public void loadMore() {
         getFilesByParentPath();
    }

    @Override
    public void setPageSize(int pageSize) {
         this.pageSize=pageSize;
    }

    private JL_BluetoothRcspCallback jl_bluetoothRcspCallback=new JL_BluetoothRcspCallback(){
        @Override
        public void onDeviceDirInfoCallback(final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfoItems){
               super.onDeviceDirInfoCallback(fileInfoItems);
               if (mDeviceResView!=null){
                   // An empty page leaves the current file name unchanged.
                   if (fileInfoItems.size()>0) {
                       currentPath.setCurrentFileName(fileInfoItems.get(0).getFileName());
                   }
                   // A short page ends the listing: with pageSize 20, 20 items give isEnd false
                   // and 7 give true; a pageSize of zero or less always ends it.
                   if (pageSize>0) {
                       mDeviceResView.onReadFilesSuccessed(fileInfoItems, fileInfoItems.size() < pageSize);
                   }else {
                       mDeviceResView.onReadFilesSuccessed(fileInfoItems,true);
                   }
               }
        }
        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int culster)  {
            super.onDeviceMusicCurrentFileClusterNumberCallback(culster);
            if (mDeviceResView!=null){
                mDeviceResView.onPlayCulsterChange(culster);
            }
        }
    };

    private void getFilesByParentPath() {
        // A non-zero return fails at once; in the respond handler, type 0 is success, type 5
        // re-sends the same request with the same path, and any other type reports failure.
        int ret=mJl_bluetoothRcsp.getDirFiles(currentPath, pageSize,false,new JL_BluetoothRcspRespond(){
          @Override
          public void onRespond(int type,int ret){
              super.onRespond(type,ret);
              if (type==5){//重试
                 getFilesByParentPath();
              }else if (type!=0){
                  Log.e(tag,"getFilesByParentPath--->ret---1----------"+type);
                  if (mDeviceResView!=null){
                      mDeviceResView.onReadFilesFailed("文件读取失败");
                  }
              }

          }
        });
        if (ret!= 0){
            if (mDeviceResView!=null){
                mDeviceResView.onReadFilesFailed("文件读取失败");
            }
        }
        Log.e(tag,"getFilesByParentPath--->ret---2----------"+ret+"path="+currentPath.getPathString());
    }



    @Override
    public void release() {
          mJl_bluetoothRcsp.unregisterBluetoothCallback(jl_bluetoothRcspCallback);
          if (mDeviceResView!=null){
              // Callbacks check for null, so once the view is dropped they stop forwarding.
              mDeviceResView=null;
          }

    }

    @Override
    public void playFile(final JL_BluetoothRcspDeviceMusic.JL_FileInfoItem fileInfoItem, byte dir_index, byte dev_type) {
        JL_BluetoothRcspDeviceMusic.JL_DevicePath lastPath=currentPath.copy();
        lastPath.append(fileInfoItem);
        // Fifteen-byte command with the cluster index big-endian in bytes 3 to 6 (for example,
        // 0x00012345 gives 00 01 23 45), dir_index in byte 8 and dev_type in byte 9; unset bytes
        // stay 0.
        byte []cmds=new byte[15];
        cmds[0]=(byte)0xb0;
        cmds[1]=0;
        cmds[2]=0;
        int culster=fileInfoItem.getCusterIndex();
        cmds[3]=(byte)((culster>>24)&0xff);
        cmds[4]=(byte)((culster>>16)&0xff);
        cmds[5]=(byte)((culster>>8)&0xff);
        cmds[6]=(byte)(culster&0xff);
        cmds[7]=0;
        cmds[8]=dir_index;
        cmds[9]=dev_type;
        mJl_bluetoothRcsp.sendCommandToDevice(cmds, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int type, int ret) {
                super.onRespond(type, ret);
                if (type==5){//重试
                    // Type 5 rebuilds and resends the whole command with the same arguments.
                    playFile(fileInfoItem, dir_index, dev_type);
                }else if (type!=0){
                    if (mDeviceResView!=null){
                        mDeviceResView.onPlayFileFailed();
                    }
                }
            }
        });
    }

    @Override
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getCurrentPath() {
        return currentPath;
    }

    @Override
    public void setCurrentPath(JL_BluetoothRcspDeviceMusic.JL_DevicePath currentPath) {
        // Stores the caller's object itself, so setStartIndex and later paging change that same
        // instance.
        this.currentPath=currentPath;
    }

    @Override
    public void setStartIndex(int jStartIndex) {
        currentPath.setStartIndex(jStartIndex);
    }
}
