/*
 * Gives the adapter A2DP and headset proxies when first asked for, and makes classic discovery and
 * both kinds of LE scan report the lamp speaker at its fixed addresses.
 */
package standin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in: the parts of the phone's Bluetooth stack that Robolectric's adapter leaves out and
 * the lamp speaker needs: the A2DP and HFP profile proxies, the lamp speaker found by classic
 * discovery, and its advertisement heard by an LE scan.
 */
@Implements(BluetoothAdapter.class)
public class ShadowSpeakerAdapter extends ShadowBluetoothAdapter {
    @RealObject
    private BluetoothAdapter adapter;

    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        if (!hasActiveProfileProxy(profile)) {
            if (profile == BluetoothProfile.A2DP) {
                setProfileProxy(profile, Shadow.newInstanceOf(BluetoothA2dp.class));
            } else if (profile == BluetoothProfile.HEADSET) {
                setProfileProxy(profile, Shadow.newInstanceOf(BluetoothHeadset.class));
            }
        }
        return super.getProfileProxy(context, listener, profile);
    }

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (!super.startDiscovery()) {
            return false;
        }
        final BluetoothDevice speaker = adapter.getRemoteDevice(LampSpeaker.CLASSIC_ADDRESS);
        ShadowLampSpeakerDevice.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        ShadowLampSpeakerDevice.broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        return true;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        boolean wasDiscovering = isDiscovering();
        boolean ret = super.cancelDiscovery();
        if (wasDiscovering) {
            ShadowLampSpeakerDevice.broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        return ret;
    }

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        return startLeScan(null, callback);
    }

    @Implementation
    @Override
    protected boolean startLeScan(java.util.UUID[] serviceUuids, final BluetoothAdapter.LeScanCallback callback) {
        if (!super.startLeScan(serviceUuids, callback)) {
            return false;
        }
        final BluetoothDevice speaker = adapter.getRemoteDevice(LampSpeaker.BLE_ADDRESS);
        final LampSpeaker lampSpeaker = LampSpeaker.get();
        lampSpeaker.post(() -> {
            if (getLeScanCallbacks().contains(callback)) {
                callback.onLeScan(speaker, -50, LampSpeaker.SCAN_RECORD.clone());
            }
        });
        return true;
    }

    /** The lamp speaker's advertisement, heard by the phone's LE scanner. */
    @Implements(BluetoothLeScanner.class)
    public static class ShadowLeScanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, final ScanCallback callback) {
            super.startScan(filters, settings, callback);
            final BluetoothDevice speaker = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LampSpeaker.BLE_ADDRESS);
            final ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ReflectionHelpers.ClassParameter.from(byte[].class, LampSpeaker.SCAN_RECORD.clone()));
            LampSpeaker.get().post(() -> {
                if (getScanCallbacks().contains(callback)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(speaker, record, -50, System.nanoTime()));
                }
            });
        }
    }
}
