/*
 * Exercises JL_BluetoothSpp's adapter, scan, bond, A2DP/HFP and SPP calls against Robolectric's
 * Bluetooth shadows, with LampSpeaker answering at the device end. setUp builds a fresh instance
 * on an enabled shadow adapter and registers one callback that turns each event into a short
 * "<kind> <value>" string in events and each SPP payload into sppData. Each test calls the API,
 * checks the plain int it returns, then blocks in Await.until until the matching string shows up.
 * Changing a string's format in the callback therefore breaks the waits that search for it.
 */
package com.jieli.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import standin.LampSpeaker;
import standin.RcspWire;
import testutil.Await;

/**
 * The chip SDK's base layer as JL_BluetoothRcsp inherits it, with Robolectric's Bluetooth as the
 * phone and the lamp speaker stand-in as the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothBaseLayerTest {

    private JL_BluetoothSpp bluetooth;
    private BluetoothAdapter adapter;
    /**
     * Both handles come from the instance under test rather than the adapter, using LampSpeaker's
     * classic and BLE addresses.
     */
    private BluetoothDevice classic;
    private BluetoothDevice ble;
    /**
     * Tests search this by exact text such as "bond 12" or "spp 0", so the format built in each
     * callback is part of every assertion.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * One entry per onSppDataNotification in arrival order; the SPP test compares the first entry
     * byte for byte.
     */
    private final List<byte[]> sppData = new ArrayList<>();

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is switched on before the instance exists, so every test starts with it on;
        // only the first test's broadcasts change the state.
        Shadows.shadowOf(adapter).setEnabled(true);
        bluetooth = new JL_BluetoothSpp(context);
        classic = bluetooth.getRemoteDevice(LampSpeaker.CLASSIC_ADDRESS);
        ble = bluetooth.getRemoteDevice(LampSpeaker.BLE_ADDRESS);
        bluetooth.registerBluetoothCallback(new JL_BluetoothCallback() {
            @Override
            public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
                events.add("adapter " + bEnabled);
            }

            @Override
            public void onDiscoveryStatus(boolean bBle, boolean bStart) {
                events.add("scan " + (bBle ? "ble " : "classic ") + bStart);
            }

            @Override
            public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
                events.add("found " + device.getAddress());
            }

            @Override
            public void onBondStatus(BluetoothDevice device, int status) {
                events.add("bond " + status);
            }

            @Override
            public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
                // Only the UUID count is kept; the SDP step waits for "uuids 2".
                events.add("uuids " + uuids.length);
            }

            @Override
            public void onHfpStatus(BluetoothDevice device, int status) {
                events.add("hfp " + status);
            }

            @Override
            public void onA2dpStatus(BluetoothDevice device, int status) {
                events.add("a2dp " + status);
            }

            @Override
            public void onSppConnection(BluetoothDevice device, int status) {
                // The SPP test expects "spp 3" and then "spp 0" on connect, and "spp 2" on
                // disconnect.
                events.add("spp " + status);
            }

            @Override
            public void onSppDataNotification(BluetoothDevice device, byte[] data) {
                sppData.add(data);
            }
        });
    }

    @Test
    public void adapterEventsAndScansKeepOnlyTheMakersDevices() {
        // OFF is sent and then TURNING_ON, yet no "adapter true" may appear, so the transitional
        // state must not be reported as enabled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        Await.until("adapter off", () -> events.contains("adapter false"));
        assertFalse(events.contains("adapter true"));

        assertEquals(0, bluetooth.startBLEScan());
        // A second start while the first BLE scan runs is refused with 106 instead of 0.
        assertEquals(106, bluetooth.startBLEScan());
        BluetoothDevice other = adapter.getRemoteDevice("11:22:33:44:55:66");
        // The foreign device is fed through every registered LE callback directly; the speaker's
        // own advertisement arrives without help, so waiting for it gives both results time to be
        // handled.
        for (BluetoothAdapter.LeScanCallback callback : Shadows.shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(other, -60, new byte[]{0x02, 0x01, 0x06, 0x03, (byte) 0xFF, 'J', 'L'});
        }
        Await.until("the speaker advertising", () -> events.contains("found " + LampSpeaker.BLE_ADDRESS));
        assertFalse(events.contains("found 11:22:33:44:55:66"));
        // The discovered list holds just the speaker's BLE device, so the foreign one was neither
        // reported nor stored.
        assertEquals(Arrays.asList(ble), bluetooth.getDiscoveredDevices());
        bluetooth.stopBLEScan();
        Await.until("scan end", () -> events.contains("scan ble false"));
        assertTrue(events.contains("scan ble true"));
        // The stopped scan's timer does not end the next one.
        assertEquals(0, bluetooth.startBLEScan(1000));
        bluetooth.stopBLEScan();
        // After 1500 ms the 5000 ms scan must still run; if the stopped 1000 ms scan's timer were
        // still pending it would have ended this one by then.
        assertEquals(0, bluetooth.startBLEScan(5000));
        Await.pass(1500);
        assertTrue(bluetooth.isBleScanning());
        bluetooth.stopBLEScan();

        assertEquals(0, bluetooth.startDeviceScan());
        Await.until("classic discovery", () -> events.contains("found " + LampSpeaker.CLASSIC_ADDRESS));
        assertTrue(bluetooth.isDeviceScanning());
        assertTrue(bluetooth.getDiscoveredDevices().contains(classic));
        // Classic discovery is refused with 106 while it runs, matching the BLE case.
        assertEquals(106, bluetooth.startDeviceScan());
        bluetooth.stopDeviceScan();
        Await.until("discovery end", () -> events.contains("scan classic false"));

        Shadows.shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(classic, ble)));
        assertEquals(2, bluetooth.getPairedDevices().size());
        // Both devices are bonded, but the BLE-only view narrows that set to ble.
        assertEquals(Arrays.asList(ble), bluetooth.getPairedBLEDevices());
        // A malformed address yields null rather than an exception.
        assertNull(bluetooth.getRemoteDevice("not an address"));
        // Each of the speaker's two addresses maps to the other, in both directions.
        assertEquals(LampSpeaker.CLASSIC_ADDRESS, bluetooth.exchangeBluetoothAddress(LampSpeaker.BLE_ADDRESS));
        assertEquals(LampSpeaker.BLE_ADDRESS, bluetooth.exchangeBluetoothAddress(LampSpeaker.CLASSIC_ADDRESS));
    }

    @Test
    public void pairsAndUnpairsTheSpeaker() {
        assertTrue(bluetooth.isUnPaired(classic));
        // A null device is refused with 101 before any bonding starts.
        assertEquals(101, bluetooth.pair((BluetoothDevice) null));
        assertEquals(0, bluetooth.pair(classic));
        Await.until("bonded", () -> events.contains("bond " + BluetoothDevice.BOND_BONDED));
        assertTrue(bluetooth.isPaired(classic));

        // Unpairing takes the address string, not the device, and completion is seen only through
        // the BOND_NONE broadcast.
        assertEquals(0, bluetooth.unPair(LampSpeaker.CLASSIC_ADDRESS));
        Await.until("unbonded", () -> events.contains("bond " + BluetoothDevice.BOND_NONE));
        assertTrue(bluetooth.isUnPaired(classic));
    }

    @Test
    public void connectsAndDisconnectsA2dpAndHfp() {
        assertFalse(bluetooth.deviceHasHfp(classic));
        // Before service discovery the device shows no HFP, and connectByProfiles refuses with
        // 101.
        assertEquals(101, bluetooth.connectByProfiles(classic));
        assertEquals(0, bluetooth.startServicesDiscovery(classic));
        // SDP reports two UUIDs, after which both HFP and A2DP are recognised.
        Await.until("SDP", () -> events.contains("uuids 2"));
        assertTrue(bluetooth.deviceHasHfp(classic) && bluetooth.deviceHasA2dp(classic));

        assertEquals(0, bluetooth.connectByProfiles(classic));
        assertEquals(0, bluetooth.connectByA2dp(classic));
        Await.until("both profiles", () -> events.contains("hfp " + BluetoothProfile.STATE_CONNECTED)
                && events.contains("a2dp " + BluetoothProfile.STATE_CONNECTED));
        assertTrue(bluetooth.isConnectedByProfile(classic));
        // Two entries come back for the one device connected on both profiles.
        assertEquals(2, bluetooth.getDevicesConnectedByProfile().size());

        assertEquals(0, bluetooth.disconnectFromProfiles(classic));
        Await.until("profiles down", () -> events.contains("hfp " + BluetoothProfile.STATE_DISCONNECTED)
                && events.contains("a2dp " + BluetoothProfile.STATE_DISCONNECTED));
        assertFalse(bluetooth.isConnectedByProfile(classic));
        // With both profiles already down, a second disconnect and an HFP-only disconnect each
        // return 113.
        assertEquals(113, bluetooth.disconnectFromProfiles(classic));
        assertEquals(113, bluetooth.disconnectFromHfp(classic));
    }

    @Test
    public void sppConnectsWritesReceivesAndDisconnects() {
        assertEquals(0, bluetooth.connectSPPDevice(classic));
        Await.until("SPP up", () -> events.contains("spp 0"));
        assertTrue(events.contains("spp 3"));
        assertEquals(classic, bluetooth.getConnectedSPPDevice());

        // Seed 7 makes the 17 challenge bytes the same on every run, so the expected reply can be
        // computed.
        byte[] challenge = new byte[17];
        new Random(7).nextBytes(challenge);
        // The speaker answers a type-1 frame with the RcspWire cipher of its payload in the same
        // framing, which is what the next assertion rebuilds.
        assertEquals(0, bluetooth.writeDataToSppDevice(classic, RcspWire.sppFrame(1, challenge)));
        Await.until("the speaker's answer", () -> !sppData.isEmpty());
        assertArrayEquals(RcspWire.sppFrame(1, RcspWire.cipher(challenge)), sppData.get(0));

        // Disconnecting the BLE device, which has no SPP link, returns 113 and leaves the classic
        // link up.
        assertEquals(113, bluetooth.disconnectSPPDevice(ble));
        assertEquals(0, bluetooth.disconnectSPPDevice(classic));
        Await.until("SPP down", () -> events.contains("spp 2"));
        assertNull(bluetooth.getConnectedSPPDevice());
        // After the link is down, writing is refused with 111.
        assertEquals(111, bluetooth.writeDataToSppDevice(classic, new byte[]{1}));
    }
}
