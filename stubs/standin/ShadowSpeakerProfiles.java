/*
 * Keeps each profile's connected addresses in a list on the speaker, changed on the speaker's
 * thread and read under its lock, so connect, disconnect and getConnectedDevices agree.
 */
package standin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the phone's A2DP and HFP profiles, which Robolectric leaves without state changes.
 * The lamp speaker accepts both; a connection or disconnection is reported by the system's
 * connection-state broadcast, as on a phone. Other devices are refused.
 */
public final class ShadowSpeakerProfiles {
    private ShadowSpeakerProfiles() {
    }

    static boolean change(List<String> connected, BluetoothDevice device, boolean connect, String action) {
        if (!LampSpeaker.CLASSIC_ADDRESS.equals(device.getAddress())) {
            return false;
        }
        final LampSpeaker speaker = LampSpeaker.get();
        speaker.post(() -> {
            synchronized (speaker) {
                connected.remove(device.getAddress());
                if (connect) {
                    connected.add(device.getAddress());
                }
            }
            // This broadcast carries no previous state, unlike Android's, which also holds
            // EXTRA_PREVIOUS_STATE.
            ShadowLampSpeakerDevice.broadcast(new Intent(action)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothProfile.EXTRA_STATE, connect ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
        });
        return true;
    }

    static List<BluetoothDevice> devices(List<String> connected) {
        List<BluetoothDevice> devices = new ArrayList<>();
        synchronized (LampSpeaker.get()) {
            for (String address : connected) {
                devices.add(android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
            }
        }
        return devices;
    }

    @Implements(BluetoothA2dp.class)
    public static class ShadowA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            return change(LampSpeaker.get().a2dpConnected, device, true, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        }

        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            return change(LampSpeaker.get().a2dpConnected, device, false, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        }

        @Implementation
        protected List<BluetoothDevice> getConnectedDevices() {
            return devices(LampSpeaker.get().a2dpConnected);
        }
    }

    @Implements(BluetoothHeadset.class)
    public static class ShadowHeadset extends ShadowBluetoothHeadset {
        @Implementation
        @Override
        protected boolean connect(BluetoothDevice device) {
            return change(LampSpeaker.get().hfpConnected, device, true, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        }

        @Implementation
        @Override
        protected boolean disconnect(BluetoothDevice device) {
            return change(LampSpeaker.get().hfpConnected, device, false, BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        }

        @Implementation
        @Override
        protected List<BluetoothDevice> getConnectedDevices() {
            return devices(LampSpeaker.get().hfpConnected);
        }
    }
}
