/*
 * Wraps one JL_BluetoothRcsp connection in a lazily created singleton. It opens or closes,
 * deletes, saves and reads alarms on the connected device, and relays each outcome to the
 * registered AlarmManagerStateChangeCallback listeners. init must be called before any method that
 * uses mJl_bluetoothRcsp; it registers the inner RCSP callback that forwards alarm lists, and
 * release removes it. Each request first checks for a device and treats a nonzero immediate return
 * as failure. In its asynchronous response, each request resends itself on code 5, reports failure
 * on other nonzero codes and reports success on zero.
 */
package com.fennolor.cloudcrafter;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.ArrayList;
import java.util.List;

public class JL_AlramManager {

    /**
     * Created on the first getInstance call; every caller then shares its listeners, RCSP
     * reference and edit alarm.
     */
    private static JL_AlramManager mInstance;

    /**
     * Stores the reference as passed; the getter below hands out copy() results instead of this
     * field.
     */
    public void setEditAlarmBean(AlarmBean editAlarmBean) {
        this.editAlarmBean = editAlarmBean;
    }

    /**
     * Returns null when nothing has been set, otherwise whatever copy() returns rather than the
     * stored field.
     */
    public AlarmBean getEditAlarmBean() {
        return editAlarmBean == null ? null : editAlarmBean.copy();
    }

    /**
     * This method and isAlarmFilled go straight to the RCSP object, so they throw
     * NullPointerException if init has not run.
     */
    public AlarmBean getAvailableAddAlarm() {
        return mJl_bluetoothRcsp.getAvailableAddAlarm();
    }

    public boolean isAlarmFilled() {
        return mJl_bluetoothRcsp.isAlarmFilled();
    }

    /**
     * Each method matches one notify helper below. onAlarmListChange is driven by the RCSP list
     * callback, not by readAlarmList's response.
     */
    public interface AlarmManagerStateChangeCallback {
        void onDeviceNotConnected();//设备未连接
        void onAlarmOpenOrCloseFailed(AlarmBean alarmBean);//闹钟打开或关闭失败
        void onAlarmOpenOrCloseSuccessed(AlarmBean alarmBean);//闹钟打开或关闭成功
        void onAlarmDeleteSuccessed(AlarmBean alarmBean);//闹钟删除成功
        void onAlarmDeleteFilaed(AlarmBean alarmBean);//闹钟删除失败
        void onAlarmListChange(List<AlarmBean> alarms);
        void onAlarmListReadFailed();
        void onSaveAlarmmFailed(AlarmBean alarmBean);
        void onSaveAlarmSuccessed(AlarmBean alarmBean);
        void onAlarmInfoNotChange(AlarmBean newAlarmBean);
    }

    /**
     * Registration order is notification order, and the contains checks keep one entry per
     * listener. Listeners must not register or unregister inside a notification, because the
     * notify loops iterate this ArrayList directly and its iterator would throw
     * ConcurrentModificationException.
     */
    private List<AlarmManagerStateChangeCallback> callbacks = new ArrayList<>();

    /**
     * Set only by init; every device operation dereferences it.
     */
    private JL_BluetoothRcsp mJl_bluetoothRcsp;

    private AlarmBean editAlarmBean;

    /**
     * Only the alarm-list event is forwarded; onConnection just calls super, so connection changes
     * reach listeners only through later onDeviceNotConnected checks.
     */
    private JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
        }

        @Override
        public void onAlarmListCallback(List<AlarmBean> list) {
            super.onAlarmListCallback(list);
            notifyOnAlarmListChange(list);
        }
    };

    private JL_AlramManager() {

    }

    public static JL_AlramManager getInstance() {
        if (mInstance == null) {
            mInstance = new JL_AlramManager();
        }
        return mInstance;
    }

    /**
     * Must run before any device operation; registering here is what lets alarm lists reach
     * onAlarmListChange.
     */
    public void init(JL_BluetoothRcsp jl_bluetoothRcsp) {
        mJl_bluetoothRcsp = jl_bluetoothRcsp;
        mJl_bluetoothRcsp.registerBluetoothCallback(callback);
    }

    /**
     * Only unregisters the RCSP callback; the RCSP reference and listeners stay, so requests still
     * go out but alarm lists are no longer forwarded.
     */
    public void release() {
        mJl_bluetoothRcsp.unregisterBluetoothCallback(callback);
    }

    public void registerAlarmManagerStateChangeCallback(AlarmManagerStateChangeCallback callback) {
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void unregisterAlarmManagerStateChangeCallback(AlarmManagerStateChangeCallback callback) {
        if (callbacks.contains(callback))
            callbacks.remove(callback);
    }

    /**
     * With no device, listeners get onDeviceNotConnected and nothing is sent.
     */
    public void openOrCloseAlram(final AlarmBean alarmBean) {
        if (!checkDeviceConnected()) return;

        int res = mJl_bluetoothRcsp.openOrCloseAalarm(alarmBean, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                // Code 5 resends by calling this method again, which repeats the connection check;
                // there is no retry count, so each further 5 triggers another send.
                if (ret == 5) {
                    openOrCloseAlram(alarmBean);
                } else if (ret != 0) {
                    notifyOnAlarmOpenOrCloseFailed(alarmBean);
                } else {
                    notifyOnAlarmOpenOrCloseSuccessed(alarmBean);
                }
            }
        });
        // A nonzero return from the send call is reported as failure at once.
        if (res != 0) {
            notifyOnAlarmOpenOrCloseFailed(alarmBean);
        }

    }

    public void deleteAlarm(final AlarmBean alarmBean) {
        if (!checkDeviceConnected()) return;

        // Only the alarm's index identifies it on the device.
        int res = mJl_bluetoothRcsp.deleteAlarm(alarmBean.getIndex(), new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                if (ret == 5) {
                    deleteAlarm(alarmBean);
                } else if (ret != 0) {
                    notifyOnAlarmDeleteFailed(alarmBean);
                } else {
                    notifyOnAlarmDeleteSuccessed(alarmBean);
                }
            }
        });
        if (res != 0) {
            notifyOnAlarmDeleteFailed(alarmBean);
        }
    }

    public void saveAlarm(final AlarmBean alarmBean) {
        if (!checkDeviceConnected()) return;

        // When isAlarmChange reports no change, listeners get onAlarmInfoNotChange and nothing is
        // sent.
        if (!mJl_bluetoothRcsp.isAlarmChange(alarmBean)) {
            notifyOnAlarmInfoNotChange(alarmBean);
        } else {
            final int res = mJl_bluetoothRcsp.addOrModifyAlarm(alarmBean, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int ret, int data) {
                    super.onRespond(ret, data);
                    // A retry reruns isAlarmChange too, so it can end in onAlarmInfoNotChange
                    // rather than a save.
                    if (ret == 5) {
                        saveAlarm(alarmBean);
                    } else if (ret != 0) {
                        notifyOnSaveAlramFailed(alarmBean);
                    } else {
                        notifyOnSaveAlramSuccessed(alarmBean);
                    }
                }
            });
            if (res != 0) {
                notifyOnSaveAlramFailed(alarmBean);
            }
        }

    }

    public void readAlarmList() {
        // Checks the device directly instead of through checkDeviceConnected, so with no device it
        // returns without notifying anyone.
        if (mJl_bluetoothRcsp.getConnectedDevice() == null) return;

        int res = mJl_bluetoothRcsp.readAlarmList(new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                // Success (0) needs no handling here: the list arrives through the RCSP callback
                // and reaches listeners as onAlarmListChange.
                if (ret == 5) {
                    readAlarmList();
                } else if (ret != 0) {
                    notifyOnAlarmListReadFailed();
                }
            }
        });
        if (res != 0) {
            notifyOnAlarmListReadFailed();
        }
    }

    /**
     * Guard for the write operations; a false result has already notified onDeviceNotConnected.
     */
    private boolean checkDeviceConnected() {
        boolean isConnected = mJl_bluetoothRcsp.getConnectedDevice() != null;
        if (!isConnected) {
            notifyOnDeviceNotConnected();
        }
        return isConnected;
    }

    /**
     * Each notify helper calls one interface method on every listener in registration order,
     * passing the argument unchanged.
     */
    private void notifyOnDeviceNotConnected() {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onDeviceNotConnected();
        }
    }

    private void notifyOnAlarmOpenOrCloseFailed(AlarmBean alarmBean) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onAlarmOpenOrCloseFailed(alarmBean);
        }
    }

    private void notifyOnAlarmOpenOrCloseSuccessed(AlarmBean alarmBean) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onAlarmOpenOrCloseSuccessed(alarmBean);
        }
    }

    private void notifyOnAlarmDeleteSuccessed(AlarmBean alarmBean) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onAlarmDeleteSuccessed(alarmBean);
        }
    }

    private void notifyOnAlarmDeleteFailed(AlarmBean alarmBean) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onAlarmDeleteFilaed(alarmBean);
        }
    }

    private void notifyOnAlarmListChange(List<AlarmBean> alarms) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onAlarmListChange(alarms);
        }
    }

    private void notifyOnAlarmListReadFailed() {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onAlarmListReadFailed();
        }
    }

    private void notifyOnSaveAlramFailed(AlarmBean alarmBean) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onSaveAlarmmFailed(alarmBean);
        }
    }

    private void notifyOnSaveAlramSuccessed(AlarmBean alarmBean) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onSaveAlarmSuccessed(alarmBean);
        }
    }

    private void notifyOnAlarmInfoNotChange(AlarmBean alarmBean) {
        for (AlarmManagerStateChangeCallback callback : callbacks) {
            callback.onAlarmInfoNotChange(alarmBean);
        }
    }

}
