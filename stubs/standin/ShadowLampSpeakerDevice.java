package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in: Robolectric's BluetoothDevice, with the lamp speaker (LampSpeaker) behind its two
 * addresses. Other addresses behave as Robolectric's own devices. The speaker's answers are read
 * from the speaker by address, since Android hands out many objects for one device.
 */
@Implements(BluetoothDevice.class)
public class ShadowLampSpeakerDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    private boolean isBle() {
        return LampSpeaker.BLE_ADDRESS.equals(device.getAddress());
    }

    private boolean isClassic() {
        return LampSpeaker.CLASSIC_ADDRESS.equals(device.getAddress());
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    @Implementation
    @Override
    protected String getName() {
        return isBle() || isClassic() ? LampSpeaker.NAME : super.getName();
    }

    @Implementation
    @Override
    protected int getType() {
        return isBle() ? BluetoothDevice.DEVICE_TYPE_LE : isClassic() ? BluetoothDevice.DEVICE_TYPE_CLASSIC : super.getType();
    }

    @Implementation
    @Override
    protected int getBondState() {
        if (isClassic()) {
            return LampSpeaker.get().bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE;
        }
        return super.getBondState();
    }

    /** The speaker accepts pairing; the system then reports the new bond state. */
    @Implementation
    @Override
    protected boolean createBond() {
        return isClassic() ? bond(true) : super.createBond();
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        return isClassic() ? bond(false) : super.removeBond();
    }

    /**
     * Android first broadcasts BOND_BONDING and puts EXTRA_PREVIOUS_BOND_STATE in every bond
     * change; this stub sends one broadcast with only the final state, for removeBond as well.
     */
    private boolean bond(final boolean bonded) {
        final LampSpeaker speaker = LampSpeaker.get();
        speaker.post(() -> {
            speaker.bonded = bonded;
            broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_BOND_STATE, bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE));
        });
        return true;
    }

    /** The speaker's service records are known once SDP has run. */
    @Implementation
    @Override
    protected ParcelUuid[] getUuids() {
        if (isClassic()) {
            return LampSpeaker.get().uuidsFetched ? speakerUuids() : null;
        }
        return super.getUuids();
    }

    private static ParcelUuid[] speakerUuids() {
        return new ParcelUuid[]{new ParcelUuid(LampSpeaker.HFP), new ParcelUuid(LampSpeaker.A2DP)};
    }

    @Implementation
    @Override
    protected boolean fetchUuidsWithSdp() {
        if (!isClassic()) {
            return super.fetchUuidsWithSdp();
        }
        final LampSpeaker speaker = LampSpeaker.get();
        speaker.post(() -> {
            speaker.uuidsFetched = true;
            broadcast(new Intent(BluetoothDevice.ACTION_UUID)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                    .putExtra(BluetoothDevice.EXTRA_UUID, speakerUuids()));
        });
        return true;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (!isClassic()) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        // The uuid is ignored for the speaker: any service record gives a socket on the same
        // speaker link.
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SppLink.open(LampSpeaker.get(), socket);
        return socket;
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        return isBle() ? speakerGatt(callback) : super.connectGatt(context, autoConnect, callback);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        return isBle() ? speakerGatt(callback) : super.connectGatt(context, autoConnect, callback, transport);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport, int phy) {
        return isBle() ? speakerGatt(callback) : super.connectGatt(context, autoConnect, callback, transport, phy);
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport, int phy, Handler handler) {
        return isBle() ? speakerGatt(callback) : super.connectGatt(context, autoConnect, callback, transport, phy, handler);
    }

    /**
     * For the speaker, autoConnect, transport, phy and handler are dropped: the connection is
     * tried once, where Android with autoConnect true keeps waiting for the device.
     */
    private BluetoothGatt speakerGatt(BluetoothGattCallback callback) {
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(device);
        ShadowLampSpeakerGatt shadow = Shadow.extract(gatt);
        shadow.setGattCallback(callback);
        shadow.open(LampSpeaker.get());
        return gatt;
    }
}
