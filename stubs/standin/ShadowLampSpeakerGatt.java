/*
 * For the speaker, callbacks come on the speaker's thread whatever Handler the app gave, and
 * services, MTU and the set of notifying characteristics are kept in this object.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.fennolor.bluetooth.ble.sensor.TiUartSensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in: Robolectric's BluetoothGatt, answering for the lamp speaker (LampSpeaker) when it is
 * the device at the other end. Every answer reaches the app's BluetoothGattCallback on the
 * speaker's thread, as Android's binder threads would deliver it. Other devices get Robolectric's
 * own behaviour.
 */
@Implements(BluetoothGatt.class)
public class ShadowLampSpeakerGatt extends ShadowBluetoothGatt implements LampSpeaker.Link {
    /** The ATT MTU the speaker grants at most. */
    static final int SPEAKER_MTU = 247;

    @RealObject
    private BluetoothGatt gatt;
    private LampSpeaker speaker;
    private List<BluetoothGattService> services;
    private final Set<UUID> notifying = new HashSet<>();
    private volatile boolean closed;
    private volatile boolean linkUp;
    private int mtu = 23;

    void open(LampSpeaker speaker) {
        this.speaker = speaker;
        speaker.connectAttempts++;
        speaker.post(() -> {
            if (closed) {
                return;
            }
            if (!speaker.isPowered()) {
                getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                return;
            }
            linkUp = true;
            services = speaker.gattServices();
            getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** The speaker ends the link from its side, as when it is switched off. */
    void drop() {
        speaker.post(() -> {
            if (!closed && linkUp) {
                linkUp = false;
                speaker.linkDown(this);
                getGattCallback().onConnectionStateChange(gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (speaker == null) {
            return super.discoverServices();
        }
        speaker.post(() -> {
            if (!closed) {
                getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        // For the speaker, services are known as soon as the link is up, before discoverServices,
        // and this gives null before then, where Android never gives null but an empty list until
        // discovery has finished.
        return speaker == null ? super.getServices() : services;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        if (speaker == null) {
            return super.getService(uuid);
        }
        if (services != null) {
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(uuid)) {
                    return service;
                }
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int requested) {
        if (speaker == null) {
            return super.requestMtu(requested);
        }
        speaker.post(() -> {
            mtu = Math.min(requested, SPEAKER_MTU);
            if (!closed) {
                getGattCallback().onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // The characteristic and flag are ignored in this stub: notifications follow only the
        // descriptor write, whereas on Android the app gets no onCharacteristicChanged for a
        // characteristic unless this call registered it.
        return speaker == null ? super.setCharacteristicNotification(characteristic, enable) : linkUp;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (speaker == null) {
            return super.writeDescriptor(descriptor);
        }
        return descriptorWritten(descriptor, descriptor.getValue());
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        if (speaker == null) {
            return super.writeDescriptor(descriptor, value);
        }
        return descriptorWritten(descriptor, value) ? 0 : 1;
    }

    private boolean descriptorWritten(BluetoothGattDescriptor descriptor, byte[] value) {
        if (!linkUp) {
            return false;
        }
        final UUID characteristic = descriptor.getCharacteristic().getUuid();
        final boolean enable = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        speaker.post(() -> {
            if (enable) {
                notifying.add(characteristic);
            } else {
                notifying.remove(characteristic);
            }
            if (!closed) {
                getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (speaker == null) {
            return super.writeCharacteristic(characteristic);
        }
        return written(characteristic, characteristic.getValue());
    }

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        if (speaker == null) {
            return super.writeCharacteristic(characteristic, value, writeType);
        }
        return written(characteristic, value) ? 0 : 1;
    }

    /** A write longer than the link carries is refused, as the radio would. */
    private boolean written(BluetoothGattCharacteristic characteristic, byte[] value) {
        // No operation is refused for being busy here, so several writes may wait at once, where
        // Android refuses a GATT operation while another still awaits its callback; writeType is
        // ignored too.
        if (!linkUp || value == null || value.length > mtu - 3) {
            return false;
        }
        final byte[] bytes = value.clone();
        final UUID service = characteristic.getService().getUuid();
        speaker.post(() -> {
            if (closed) {
                return;
            }
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            speaker.onGattWrite(this, service, characteristic.getUuid(), bytes);
        });
        return true;
    }

    /** The lamp's UART holds nothing to read: its frames come as notifications. */
    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (speaker == null) {
            return super.readCharacteristic(characteristic);
        }
        if (!linkUp) {
            return false;
        }
        speaker.post(() -> {
            if (!closed) {
                characteristic.setValue(new byte[0]);
                getGattCallback().onCharacteristicRead(gatt, characteristic, new byte[0], BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (speaker == null) {
            super.disconnect();
            return;
        }
        speaker.post(() -> {
            if (linkUp) {
                linkUp = false;
                speaker.linkDown(this);
                if (!closed) {
                    getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
                }
            }
        });
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        if (speaker != null) {
            disconnect();
        }
        super.close();
    }

    /** Sends the bytes as notifications of the characteristic, split to the link's MTU. */
    void notify(UUID serviceUuid, UUID characteristicUuid, byte[] bytes) {
        if (closed || !linkUp || !notifying.contains(characteristicUuid)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = getService(serviceUuid).getCharacteristic(characteristicUuid);
        for (int offset = 0; offset < bytes.length; offset += mtu - 3) {
            byte[] piece = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length, offset + mtu - 3));
            characteristic.setValue(piece);
            getGattCallback().onCharacteristicChanged(gatt, characteristic, piece);
        }
    }

    @Override
    public void sendRcsp(byte[] packet) {
        notify(LampSpeaker.SERVICE, LampSpeaker.NOTIFY, packet);
    }

    @Override
    public void sendAuth(byte[] data) {
        notify(LampSpeaker.SERVICE, LampSpeaker.NOTIFY_AUTH, data);
    }

    @Override
    public void sendLamp(byte[] frame) {
        notify(TiUartSensor.UART_SERVICE, TiUartSensor.UART_DATA, frame);
    }
}
