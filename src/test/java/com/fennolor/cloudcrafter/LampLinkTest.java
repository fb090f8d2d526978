/*
 * Tests SmartBT's lamp frames over the two transports the app picks between: BleService when the
 * phone declares BLE, SPP when it does not. setUp registers a receiver on the app for BleService's
 * connected, services-discovered and data broadcasts, recording every action and each data frame;
 * the tests send commands with commandsendBytes and then search the recorded frames by command
 * with lastFrame. Replies are also fed to checkBytes, which must accept real frames and reject
 * hand-altered ones.
 */
package com.fennolor.cloudcrafter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.fennolor.bluetooth.ble.service.BleService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.LampSpeaker;
import testutil.Await;

/** The lamp link as SmartBT joins it: 55 AA frames over BLE (BleService) and over SPP. */
@RunWith(RobolectricTestRunner.class)
public class LampLinkTest {
    private SmartBT app;
    /**
     * The receiver fills these on the main looper while Await polls them, so both lists are
     * synchronized.
     */
    private final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        app = (SmartBT) RuntimeEnvironment.getApplication();
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        IntentFilter filter = new IntentFilter(BleService.ACTION_DATA_AVAILABLE);
        filter.addAction(BleService.ACTION_GATT_CONNECTED);
        filter.addAction(BleService.ACTION_GATT_SERVICES_DISCOVERED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
                if (BleService.ACTION_DATA_AVAILABLE.equals(intent.getAction())) {
                    frames.add(intent.getByteArrayExtra(BleService.EXTRA_DATA));
                }
            }
        }, filter);
    }

    /**
     * Walks from the newest frame back and returns the first whose two bytes at offset 3 equal the
     * command, or null if none; the lock is taken because iterating a synchronized list is not
     * covered by its own locking.
     */
    private byte[] lastFrame(int command) {
        synchronized (frames) {
            for (int i = frames.size() - 1; i >= 0; i--) {
                byte[] f = frames.get(i);
                if (BytesUtils.byteToShort(f, 3) == command) {
                    return f;
                }
            }
        }
        return null;
    }

    @Test
    public void framesOverBleReachTheLampAndItsRepliesPassTheCheck() {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        app.lastAddress = LampSpeaker.BLE_ADDRESS;
        // Binding with the app's own serviceConnection lets the app take the service and connect
        // to lastAddress as it would outside a test.
        app.bindService(new Intent(app, BleService.class), app.serviceConnection, Context.BIND_AUTO_CREATE);
        Await.until("the UART ready", () -> actions.contains(BleService.ACTION_GATT_SERVICES_DISCOVERED));
        // The test sets gattDiscovered itself, once the discovery broadcast has been seen.
        app.gattDiscovered = true;

        // Each call gives command high byte, low byte and data: 0x0801 gets 200, 0x0534 sets the
        // sleep step to 4, and a bare 0x0535 asks the lamp for it back.
        app.commandsendBytes(new byte[]{0x08, 0x01, (byte) 200});
        app.commandsendBytes(new byte[]{0x05, 0x34, 4});
        app.commandsendBytes(new byte[]{0x05, 0x35});
        Await.until("the sleep step", () -> lastFrame(0x0535) != null);
        assertArrayEquals(new byte[]{(byte) 200}, LampSpeaker.get().lamp().setting(0x0801));
        byte[] sleep = lastFrame(0x0535);
        assertTrue(app.checkBytes(sleep));
        // The reply carries the step at byte 5, after 55 AA, a length byte and the two command
        // bytes.
        assertEquals(4, sleep[5]);

        app.commandsendBytes(new byte[]{0x08, 0x43, (byte) 180});
        Await.until("the motor speed report", () -> lastFrame(0x0843) != null);
        assertEquals((byte) 180, lastFrame(0x0843)[5]);

        byte[] wrongSum = sleep.clone();
        // Bumping only the last byte must be enough for checkBytes to refuse the frame.
        wrongSum[wrongSum.length - 1]++;
        assertFalse(app.checkBytes(wrongSum));
        // A frame built by hand with the sleep command and step 4 that checkBytes must still
        // reject.
        byte[] wrongLength = {0x55, (byte) 0xAA, 2, 0x05, 0x35, 0x04, (byte) 0xC2};
        assertFalse(app.checkBytes(wrongLength));
    }

    @Test
    public void framesGoOverSppOnAPhoneWithoutBle() {
        // With the LE feature not declared, isBLE is false and sends go over SPP.
        assertFalse(app.isBLE());
        app.connectSPP(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LampSpeaker.CLASSIC_ADDRESS));
        // The test treats SPP service state 3 as the link being up before it sends anything.
        Await.until("SPP up", () -> app.mSPPControlService.getState() == 3);

        app.commandsendBytes(new byte[]{0x08, 0x05, 0});
        app.commandsendBytes(new byte[]{0x05, 0x35});
        Await.until("the sleep step", () -> lastFrame(0x0535) != null);
        assertArrayEquals(new byte[]{0}, LampSpeaker.get().lamp().setting(0x0805));
        assertTrue(app.checkBytes(lastFrame(0x0535)));
    }
}
