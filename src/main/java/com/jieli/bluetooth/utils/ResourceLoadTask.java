/*
 * Runs a background thread that copies one device's directory tree into JL_BletoothDBManager page
 * by page. Each pass asks the database for the next unfinished folder and requests pageSize
 * entries of it with getDirFiles. It then waits on the task's own monitor until one of these
 * happens: the registered callback stores the page and notifies, the respond callback reports ret
 * 5 or an error, or five seconds pass. The loop ends when no unfinished folder remains, on any
 * failure, or after stopTask, and every listener event is posted to the main thread.
 */
package com.jieli.bluetooth.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.List;

/**
 *      设备列表资源获取任务
 *
 *      一包数据为同一目录下面多个文件
 *      对应ui 信息树结构
 * */
public class ResourceLoadTask extends Thread {

    private String tag = getClass().getSimpleName();

    /**
     * Milliseconds a request may go without a wake-up before the task reports failure.
     */
    private static final int TIMO_OUT = 5000 ;

    private boolean active;//task 置 flag ，标识线程是否启动
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private final  int deviceIndex ;
    /**
     * Number of entries asked for per request. With 0, every received list counts as the last page
     * of its folder.
     */
    private int pageSize = 10;

    private JL_BletoothDBManager dbManager;
    private LoadResourceListener mLoadResourceListener;


    public interface LoadResourceListener{
        void onStart();
        void onRead(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items);
        void onComplete();
        void onFailed(String errorMsg);
    }

    public void setLoadResourceListener(LoadResourceListener mLoadResourceListener){
        this.mLoadResourceListener = mLoadResourceListener;
    }

    public void setPageSize(int pageSize){
        this.pageSize = pageSize;
    }

    public int getPageSize(){
        return pageSize;
    }

    public boolean isActive(){
        return active;
    }

    /**
     * Initialises the database singleton before getInstance, which would throw otherwise, and
     * registers the device callback here rather than in run.
     */
    public ResourceLoadTask(Context context,int deviceIndex){
        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(context);
        this.deviceIndex = deviceIndex;
        JL_BletoothDBManager.init(context);
        dbManager = JL_BletoothDBManager.getInstance();
        mJl_bluetoothRcsp.registerBluetoothCallback(mCallback);
        setName("设备资源读取线程 device index："+deviceIndex);
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts, so the run loop's first check sees true.
        active = true;
        super.start();
    }

    @Override
    public void run() {
        // Holding the monitor from the request until wait means a callback that arrives before
        // wait begins blocks in readContinue until wait releases the lock, so its notify is not
        // lost.
        synchronized (this) {
            readStart();
            while (active) {
                // A folder whose last page has not arrived stays incomplete, so the same folder is
                // returned again with a higher start index.
                JL_BluetoothRcspDeviceMusic.JL_DevicePath devicePath = dbManager.getUnLoapCompletePath(deviceIndex);
                if(devicePath == null){
                    readComplete();
                    break;
                }
                int ret = mJl_bluetoothRcsp.getDirFiles(devicePath, pageSize, false, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int ret, int data) {
                        super.onRespond(ret, data);
                        // ret 5 only wakes the loop to query again. ret 0 leaves the wake-up to
                        // the directory callback, and any other value fails the task.
                        if(ret == 5){
                            readContinue();
                        }else if(ret != 0){
                            readFilesFailed("命令执行失败：ret="+ret+"\tdata="+data);
                        }
                    }
                });
                // 0 means the request was sent. Any other value ends the loop at once, since no
                // reply will come.
                if(ret == 0){
                    try {
                        // Only a wait that ran its full time without being woken is a timeout.
                        long waitStart = System.currentTimeMillis();
                        wait(TIMO_OUT);
                        if (System.currentTimeMillis() - waitStart >= TIMO_OUT) {
                            readFilesFailed("等待超时");
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else{
                    readFilesFailed("命令发送失败：ret="+ret);
                    break;
                }
            }
        }
        // Completed, failed or stopped, the task takes no more directory data. The callbacks are
        // called on the main thread, so the callback leaves their list there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mJl_bluetoothRcsp.unregisterBluetoothCallback(mCallback);
            }
        });
    }

    /**
     * Clearing active and notifying wakes a waiting run so that its loop ends. The callback is
     * removed here immediately, and run removes it again when it exits.
     */
    public void stopTask(){
        if(isActive()){
            active = false;
            synchronized (this){
                notify();
            }
            if (mJl_bluetoothRcsp != null) {
                mJl_bluetoothRcsp.unregisterBluetoothCallback(mCallback);
            }
        }
    }

    /**
     * Clears active so the loop stops at its next check, then notifies in case run is waiting.
     */
    private void readFilesFailed(final String msg){
        active = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(mLoadResourceListener != null){
                    mLoadResourceListener.onFailed(msg);
                }
            }
        });
        synchronized (this){
            notify();
        }
    }

    /**
     * Called only from the run thread, so unlike readFilesFailed it needs no notify.
     */
    private void readComplete(){
        Log.e(tag,"--------------readComplete------------");
        active = false;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(mLoadResourceListener != null){
                    mLoadResourceListener.onComplete();
                }
            }
        });
    }

    private void readFilesSuccess(final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> list){
        Log.e(tag,"--------------readFilesSuccess------------");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(mLoadResourceListener != null){
                    mLoadResourceListener.onRead(list);
                }
            }
        });
    }

    /**
     * Wakes run from its wait so it queries the database for the next folder.
     */
    private void readContinue(){
        synchronized (this){
            notify();
        }
    }

    private void readStart(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if(mLoadResourceListener != null){
                    mLoadResourceListener.onStart();
                }
            }
        });
    }

    private JL_BluetoothRcspCallback mCallback = new JL_BluetoothRcspCallback(){

        @Override
        public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> list) {
            super.onDeviceDirInfoCallback(list);
            Log.e(tag,"------------------------"+(list == null ? 0 : list.size())+"--------------------------");
            if(list != null) {
                // With pageSize 0, every list closes its folder; otherwise only a list shorter
                // than pageSize does. Example: with pageSize 10, a list of 4 entries marks the
                // folder complete, while 10 entries leave it open for another request.
                if (pageSize == 0) {
                    dbManager.insert(list, true, deviceIndex);
                } else {
                    dbManager.insert(list, (list.size() >= pageSize) ? false : true, deviceIndex);
                }
            }
            // Posts the list to the listener even when it is null, then wakes the loop to pick the
            // next folder.
            readFilesSuccess(list);
            readContinue();
        }
    };
}
