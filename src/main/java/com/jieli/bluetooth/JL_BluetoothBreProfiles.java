/*
 * Tracks and drives a remote device's classic Bluetooth HFP (headset) and A2DP audio profiles on
 * top of the inherited BLE connection layer. The constructor asks the adapter for both profile
 * proxies, which arrive later through mBTServiceListener. Until a proxy arrives, the connect,
 * disconnect and query methods return 102 or false. Connects and disconnects call the proxies'
 * hidden connect/disconnect methods by reflection and return an int code: 0 success, 1 call
 * failed, 101 null device or address, 102 proxy not bound, 113 not connected. A registered
 * broadcast receiver forwards connection-state changes and SDP UUID results to the onHfpStatus,
 * onA2dpStatus and onDeviceUuidsDiscovery callbacks.
 */
package com.jieli.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class JL_BluetoothBreProfiles extends JL_BluetoothBleConnect {

    private final static String TAG = JL_BluetoothBreProfiles.class.getSimpleName();
    /**
     * Service-class UUIDs that deviceHasHfp and deviceHasA2dp look for in a device's advertised
     * UUID list; UUID.fromString normalises the hex, so the string compare there is
     * case-insensitive in effect.
     */
    UUID UUID_HFP = UUID.fromString("0000111e-0000-1000-8000-00805F9B34FB");
    UUID UUID_A2DP = UUID.fromString("0000110b-0000-1000-8000-00805F9B34FB");
    /**
     * Created and registered at most once by registerReceiver, and cleared again by
     * unregisterReceiver, so the null check doubles as the "is registered" flag.
     */
    private JL_BluetoothHandFreeReceiver m_BluetoothHandFreeReceiver = null;
    /**
     * Both proxy fields are written only from mBTServiceListener, so they stay null until the
     * system binds each profile service and go back to null if it disconnects.
     */
    private BluetoothA2dp mBluetoothA2dp;
    private BluetoothHeadset mBluetoothHfp;

    /**
     * getProfileProxy only starts an asynchronous bind; a false return is logged and the proxy
     * simply stays null. Calls made right after construction can therefore still see 102 or false.
     */
    JL_BluetoothBreProfiles(Context context) {
        super(context);
        boolean ret;
        ret = mBluetoothAdapter.getProfileProxy(mContext, mBTServiceListener, BluetoothProfile.A2DP);
        if (!ret) {
            log(TAG, "JL_BluetoothBreProfiles: ");
        }
        ret = mBluetoothAdapter.getProfileProxy(mContext, mBTServiceListener, BluetoothProfile.HEADSET);
        if (!ret) {
            log(TAG, "JL_BluetoothBreProfiles: ");
        }
        registerReceiver();
    }

    /**
     * Returns 101 for a null device, 1 if the SDP fetch could not be started, else 0. The UUIDs
     * themselves arrive later as an ACTION_UUID broadcast, which the receiver below passes to
     * onDeviceUuidsDiscovery.
     */
    public int startServicesDiscovery(BluetoothDevice device) {
        int ret = 0;
        if (device == null) return 101;
        boolean bRet = device.fetchUuidsWithSdp();
        if (!bRet) {
            ret = 1;
        }
        return ret;
    }

    /**
     * Unregistering here ties the receiver's lifetime to garbage collection of this object, since
     * no other caller of unregisterReceiver appears in this class.
     */
    @Override
    protected void finalize() throws Throwable {
        unregisterReceiver();
        super.finalize();
    }

    /**
     * Concatenates HFP-connected then A2DP-connected devices without removing duplicates, so a
     * device on both profiles appears twice; an unbound proxy just contributes nothing and the
     * result is never null.
     */
    public List<BluetoothDevice> getDevicesConnectedByProfile() {
        List<BluetoothDevice> devices = new ArrayList<>();
        List<BluetoothDevice> connectedDevices = null;
        if (mBluetoothHfp != null) {
            connectedDevices = mBluetoothHfp.getConnectedDevices();
        }
        if (connectedDevices != null) {
            devices.addAll(connectedDevices);
        }
        connectedDevices = null;
        if (mBluetoothA2dp != null) {
            connectedDevices = mBluetoothA2dp.getConnectedDevices();
        }
        if (connectedDevices != null) {
            devices.addAll(connectedDevices);
        }
        return devices;
    }

    public BluetoothHeadset getBluetoothHfp() {
        return mBluetoothHfp;
    }

    /**
     * Uses the device's cached UUID list, which can be null or stale until an SDP fetch
     * (startServicesDiscovery) has completed; a null list or disabled adapter yields false.
     */
    public boolean deviceHasHfp(BluetoothDevice device) {
        boolean ret = false;
        if (device == null || !isEnabled()) return ret;

        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (uuid.toString().equals(UUID_HFP.toString())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public boolean deviceHasA2dp(BluetoothDevice device) {
        boolean ret = false;
        if (device == null || !isEnabled()) return ret;

        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (ParcelUuid uuid : uuids) {
                if (uuid.toString().equals(UUID_A2DP.toString())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Tries HFP first and returns at once if it succeeds; otherwise the A2DP branch decides the
     * result. Example: a device advertising only HFP whose HFP connect returns 1 ends with 101,
     * because the else branch overwrites ret.
     */
    public int connectByProfiles(BluetoothDevice device) {
        int ret = 101;
        if (device == null) return ret;

        if (deviceHasHfp(device)) {
            ret = connectByHfp(device);
            if (ret == 0) {
                return ret;
            }
        }
        if (deviceHasA2dp(device)) {
            ret = connectByA2dp(device);
        } else {
            ret = 101;
        }
        return ret;
    }

    /**
     * Unlike the device overload, picks exactly one profile with no fallback: HFP if advertised,
     * else A2DP, else the initial 101. The result of the HFP attempt is returned as is even when
     * it fails.
     */
    public int connectByProfiles(String address) {
        int ret = 101;
        if (address == null) return ret;

        BluetoothDevice device = getRemoteDevice(address);
        if (device != null) {

            if (deviceHasHfp(device)) {
                ret = connectByHfp(device);
            } else if (deviceHasA2dp(device)) {
                ret = connectByA2dp(device);
            }
        }
        return ret;

    }

    /**
     * Returns 101 for a null device, 113 when neither profile was connected, else the first
     * failed disconnect or 0. Each profile is skipped when the device does not advertise its UUID.
     */
    public int disconnectFromProfiles(BluetoothDevice device) {
        int ret = 101;
        if (device == null) return ret;

        // 113 is the "nothing to disconnect" starting value, kept only if neither profile is
        // advertised or both report not connected.
        ret = 113;
        if (deviceHasHfp(device)) {
            ret = disconnectFromHfp(device);
        }
        if (deviceHasA2dp(device)) {
            int a2dpRet = disconnectFromA2dp(device);
            // An A2DP result replaces the HFP one only if HFP did nothing (113) or A2DP actually
            // failed. Examples: HFP 0 and A2DP 113 give 0; HFP 113 and A2DP 0 give 0; HFP 0 and
            // A2DP 1 give 1.
            if (ret == 113 || (a2dpRet != 0 && a2dpRet != 113)) ret = a2dpRet;
        }
        return ret;
    }

    /**
     * getRemoteDevice is called before any null check on address, so a null address relies on that
     * inherited method's handling.
     */
    public int disconnectFromProfiles(String address) {
        int ret = 101;
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) return ret;

        return disconnectFromProfiles(device);
    }

    /**
     * Returns false whenever either proxy is unbound, even if the other profile is connected. The
     * address match is the same rule isConnectedByHfp and isConnectedByA2dp use.
     */
    public boolean isConnectedByProfile(@NonNull BluetoothDevice device) {
        boolean ret = false;
        if (mBluetoothHfp == null || mBluetoothA2dp == null) return ret;

        List<BluetoothDevice> connectedDevices = mBluetoothHfp.getConnectedDevices();
        if (connectedDevices != null) {
            for (BluetoothDevice remoteDevice : connectedDevices) {
                if (remoteDevice.getAddress().equals(device.getAddress())) {
                    return true;
                }
            }
            connectedDevices = mBluetoothA2dp.getConnectedDevices();
            if (connectedDevices != null) {
                for (BluetoothDevice remoteDevice : connectedDevices) {
                    if (remoteDevice.getAddress().equals(device.getAddress())) {
                        ret = true;
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Returns 102 if the HFP proxy is unbound. A device that is already connected gets a
     * synchronous onHfpStatus(STATE_CONNECTED) and 0, so listeners see a connected event either
     * way.
     */
    public int connectByHfp(@NonNull BluetoothDevice device) {
        int ret = 101;
        log(TAG, "connectByHfp  ------------" + isConnectedByHfp(device));
        if (mBluetoothHfp == null) return 102;

        if (isConnectedByHfp(device)) {//connected

            onHfpStatus(device, BluetoothProfile.STATE_CONNECTED);
            ret = 0;

        } else {
            mBluetoothHfp.getClass().getMethods();
            boolean bRet = false;
            Class btClass = mBluetoothHfp.getClass();
            try {
                // connect(BluetoothDevice) is resolved on the proxy's runtime class by reflection.
                // Any lookup or invocation exception leaves bRet false and ends in 1.
                Method method = btClass.getMethod("connect", new Class[]{BluetoothDevice.class});
                bRet = (boolean) method.invoke(mBluetoothHfp, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A true result only means the connect request was accepted; the real outcome comes
            // later through the HEADSET connection-state broadcast.
            if (!bRet) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    public int connectByHfp(@NonNull String address) {
        int ret = 101;
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) return ret;

        ret = connectByHfp(device);
        return ret;
    }

    /**
     * Checks the proxy and the current connection before invoking, so 102 and 113 are returned
     * without touching reflection; a true from the hidden disconnect maps to 0, false or an
     * exception to 1.
     */
    public int disconnectFromHfp(@NonNull BluetoothDevice device) {
        int ret = 101;
        if (mBluetoothHfp == null) return 102;
        if (!isConnectedByHfp(device)) {
            return 113;
        }

        boolean bRet = false;
        try {
            Method method = BluetoothHeadset.class.getMethod("disconnect", new Class[]{BluetoothDevice.class});
            bRet = (boolean) method.invoke(mBluetoothHfp, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bRet) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    public int disconnectFromHfp(@NonNull String address) {
        int ret = 101;
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) return ret;

        return disconnectFromHfp(device);
    }

    /**
     * Matches by MAC address string rather than object identity, because the proxy returns its own
     * BluetoothDevice instances.
     */
    public boolean isConnectedByHfp(@NonNull BluetoothDevice device) {
        boolean ret = false;
        if (mBluetoothHfp == null) return ret;

        List<BluetoothDevice> connectedDevices = mBluetoothHfp.getConnectedDevices();
        if (connectedDevices != null) {
            for (BluetoothDevice remoteDevice : connectedDevices) {
                if (remoteDevice.getAddress().equals(device.getAddress())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Mirrors connectByHfp for the A2DP proxy: 102 when unbound, a synchronous
     * onA2dpStatus(STATE_CONNECTED) plus 0 when already connected, else the reflective connect
     * result.
     */
    public int connectByA2dp(@NonNull BluetoothDevice device) {
        int ret = 101;
        if (mBluetoothA2dp == null) return 102;
        if (isConnectedByA2dp(device)) { //connected
            onA2dpStatus(device, BluetoothProfile.STATE_CONNECTED);
            ret = 0;
        } else {
            mBluetoothA2dp.getClass().getMethods();
            boolean bRet = false;
            Class btClass = mBluetoothA2dp.getClass();
            try {
                // As with HFP, success here only means the request was accepted; onA2dpStatus
                // fires again later from the receiver when the state changes.
                Method method = btClass.getMethod("connect", new Class[]{BluetoothDevice.class});
                bRet = (boolean) method.invoke(mBluetoothA2dp, device);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!bRet) {
                ret = 1;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    public int connectByA2dp(@NonNull String address) {
        int ret = 101;
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) return ret;

        return connectByA2dp(device);
    }

    /**
     * Same code scheme as disconnectFromHfp: 102 unbound, 113 not connected, 1 if the reflective
     * disconnect returned false or threw, 0 otherwise.
     */
    public int disconnectFromA2dp(@NonNull BluetoothDevice device) {
        int ret = 101;
        if (mBluetoothA2dp == null) return 102;

        if (!isConnectedByA2dp(device)) {
            return 113;
        }
        boolean bRet = false;
        try {
            Method method = BluetoothA2dp.class.getMethod("disconnect", new Class[]{BluetoothDevice.class});
            bRet = (boolean) method.invoke(mBluetoothA2dp, device);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!bRet) {
            ret = 1;
        } else {
            ret = 0;
        }


        return ret;
    }

    public int disconnectFromA2dp(@NonNull String address) {
        int ret = 101;
        BluetoothDevice device = getRemoteDevice(address);
        if (device == null) return ret;

        return disconnectFromA2dp(device);
    }

    /**
     * Address-based match against the A2DP proxy's connected list; false when the proxy is unbound
     * or the list is null.
     */
    public boolean isConnectedByA2dp(@NonNull BluetoothDevice device) {
        boolean ret = false;
        if (null == mBluetoothA2dp) return ret;

        List<BluetoothDevice> connectedDevices = mBluetoothA2dp.getConnectedDevices();
        if (connectedDevices != null) {
            for (BluetoothDevice remoteDevice : connectedDevices) {
                if (remoteDevice.getAddress().equals(device.getAddress())) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Always returns 0; a second call while a receiver is registered does nothing, which keeps the
     * system from holding two registrations.
     */
    private int registerReceiver() {
        int ret = 0;
        if (m_BluetoothHandFreeReceiver == null) {
            m_BluetoothHandFreeReceiver = new JL_BluetoothHandFreeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_UUID);
            intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
            intentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            mContext.registerReceiver(m_BluetoothHandFreeReceiver, intentFilter);
        }
        return ret;
    }

    private int unregisterReceiver() {
        int ret = 0;
        if (m_BluetoothHandFreeReceiver != null) {
            mContext.unregisterReceiver(m_BluetoothHandFreeReceiver);
            m_BluetoothHandFreeReceiver = null;
        }
        return ret;
    }

    /**
     * Runs on the main thread for each broadcast matching the filter and turns each one into a
     * callback of the enclosing class.
     */
    private class JL_BluetoothHandFreeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only connection-state and UUID actions are handled; any other action that passes the
            // filter is ignored here.
            if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action) || BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action) || BluetoothDevice.ACTION_UUID.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                    try {
                        // -1 is the default when the intent carries no state extra, so callbacks
                        // can receive -1 as well as the BluetoothProfile STATE_* values.
                        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
                        onHfpStatus(device, state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                    try {
                        int state = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, -1);
                        onA2dpStatus(device, state);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (BluetoothDevice.ACTION_UUID.equals(action)) {
                    // A null extra still produces a callback, with null uuids, so callers waiting
                    // on an SDP fetch are told it finished.
                    Parcelable[] parcelUuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                    if (parcelUuids == null) {
                        onDeviceUuidsDiscovery(device, null);
                        log(TAG, "onReceive: ACTION_UUID no uuids");
                    } else {

                        // Each Parcelable is turned back into a ParcelUuid through its string
                        // form, giving a typed array the same length as the extra.
                        ParcelUuid[] uuids = new ParcelUuid[parcelUuids.length];
                        for (int i = 0; i < parcelUuids.length; i++) {
                            uuids[i] = ParcelUuid.fromString(parcelUuids[i].toString());
                            log(TAG, "onReceive: ACTION_UUID " + uuids[i].toString());
                        }
                        onDeviceUuidsDiscovery(device, uuids);
                        log(TAG, "onReceive: ACTION_UUID " + uuids.toString());
                    }
                }
            }

        }
    }

    /**
     * The single place the proxy fields change: a bind stores the typed proxy and a service
     * disconnect clears it. Profiles other than A2DP and HEADSET are ignored.
     */
    private BluetoothProfile.ServiceListener mBTServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            log(TAG, "------------onServiceConnected--------profile=" + profile);
            if (BluetoothProfile.A2DP == profile) {
                mBluetoothA2dp = (BluetoothA2dp) proxy;
            } else if (BluetoothProfile.HEADSET == profile) {
                mBluetoothHfp = (BluetoothHeadset) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            log(TAG, "------------onServiceDisconnected--------");
            if (BluetoothProfile.A2DP == profile) {
                mBluetoothA2dp = null;
            } else if (BluetoothProfile.HEADSET == profile) {
                mBluetoothHfp = null;
            }
        }
    };
}
