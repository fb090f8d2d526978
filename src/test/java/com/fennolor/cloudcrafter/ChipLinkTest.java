/*
 * Exercises SmartBT's chip link, through the JL_BluetoothRcsp client and JL_AlramManager, against
 * the LampSpeaker singleton found at two addresses on the shadow Bluetooth adapter. setUp switches
 * the adapter on, then fetches the application, the RCSP client, the speaker and its BLE and
 * classic devices afresh for each test. The connect helper is the shared way in: tests that need a
 * live link call it first and then drive the speaker (power, replies, dropped links, pushed
 * commands) while Await polls for the app's reaction. The last test leaves Bluetooth aside and
 * checks that preferences and app fields come back after the main screen is destroyed and built
 * again.
 */
package com.fennolor.cloudcrafter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.fennolor.utils.PreferencesUtil;
import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import standin.LampSpeaker;
import testutil.Await;

/** The app's chip link and alarm manager as SmartBT joins them, the speaker stand-in at the other end. */
@RunWith(RobolectricTestRunner.class)
public class ChipLinkTest {
    private SmartBT app;
    private JL_BluetoothRcsp rcsp;
    private LampSpeaker speaker;
    /**
     * ble and classic are two remote devices on the same adapter; several tests start on ble and
     * then expect the app to have reached classic by itself.
     */
    private BluetoothDevice ble;
    private BluetoothDevice classic;

    @Before
    public void setUp() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is enabled before the app and the RCSP client are fetched, so any
        // code they run against it sees Bluetooth on.
        Shadows.shadowOf(adapter).setEnabled(true);
        app = (SmartBT) RuntimeEnvironment.getApplication();
        rcsp = JL_BluetoothRcsp.instantiate(app);
        speaker = LampSpeaker.get();
        ble = adapter.getRemoteDevice(LampSpeaker.BLE_ADDRESS);
        classic = adapter.getRemoteDevice(LampSpeaker.CLASSIC_ADDRESS);
    }

    /**
     * Waits for both the client's connected device and the success toast, so the app's own connect
     * handling has finished and not just the link itself.
     */
    private void connect() {
        app.connectToBleDevice(ble);
        Await.until("connected", () -> ble.equals(rcsp.getConnectedDevice()) && "蓝牙设备连接成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void connectsToTheSpeakerOrGivesUpAfterThreeRetries() {
        // With the speaker unpowered every attempt fails; the counter is a one-element array so
        // the lambda can change it.
        speaker.setPowered(false);
        final int[] failed = {0};
        app.setOnConnectedFailedListener(() -> failed[0]++);
        app.connectToBleDevice(ble);
        Await.until("the failure", () -> failed[0] == 1);
        // Four attempts means the first try plus three retries, yet the failure listener fired
        // only once for all of them.
        assertEquals(4, speaker.getConnectAttempts());
        assertEquals("蓝牙连接失败", ShadowToast.getTextOfLatestToast());

        speaker.setPowered(true);
        // A scan started before connecting returns 0; the connect that follows must end it, as the
        // isScanning check shows.
        assertEquals(0, rcsp.startScan());
        connect();
        assertFalse(rcsp.isScanning());
        // The successful connect leaves the count at 1, so success never reaches the failure
        // listener.
        assertEquals(1, failed[0]);
    }

    @Test
    public void classicProfilesPairFetchAndConnectThenBringUpBleAtTheRememberedAddress() {
        // The remembered BLE address is where the app brings up the chip link once the classic
        // side is done.
        app.setAddress(LampSpeaker.BLE_ADDRESS);
        app.startConnectByBreProfiles(ble);
        // Pairing, HFP and the BLE chip link are awaited as one condition, since they come up in
        // turn.
        Await.until("paired, HFP up and the chip link up", () -> rcsp.isPaired(classic)
                && rcsp.isConnectedByHfp(classic) && ble.equals(rcsp.getConnectedDevice()));
        assertTrue(rcsp.deviceHasA2dp(classic));
    }

    @Test
    public void aDroppedLinkToTheRememberedSpeakerReconnects() {
        app.setAddress(LampSpeaker.BLE_ADDRESS);
        connect();
        // Clearing toasts first means the disconnect text seen next comes from this drop.
        ShadowToast.reset();
        speaker.dropLink();
        Await.until("the drop noticed", () -> "蓝牙设备连接已断开".equals(ShadowToast.getTextOfLatestToast()));
        Await.until("reconnected", () -> ble.equals(rcsp.getConnectedDevice()) && speaker.isAuthed());
        // Two attempts in all: the first connect and a single reconnect, with no retries needed.
        assertEquals(2, speaker.getConnectAttempts());
    }

    @Test
    public void deviceCommandsConnectTheClassicProfilesAndSyncTheTime() {
        connect();
        // The speaker pushes a two-byte frame starting 0xA5, and the app answers by connecting the
        // classic profiles.
        speaker.push(new byte[]{(byte) 0xA5, 1}, null);
        Await.until("the classic profile", () -> rcsp.isConnectedByHfp(classic));

        // The phone sends a two-byte command starting 0x84; afterwards the speaker's clock carries
        // this year and its mode is 2, the command's second byte.
        rcsp.sendCommandToDevice(new byte[]{(byte) 0x84, 2}, null);
        Await.until("the time synced", () -> speaker.getClock()[0] == Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(2, speaker.getMode());
    }

    @Test
    public void theAlarmManagerReadsSavesDeletesTogglesAndResendsWhenBusy() {
        // Callbacks land in synchronized lists because they can arrive on other threads while
        // Await polls.
        JL_AlramManager manager = JL_AlramManager.getInstance();
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        List<List<AlarmBean>> lists = Collections.synchronizedList(new ArrayList<List<AlarmBean>>());
        manager.registerAlarmManagerStateChangeCallback(new JL_AlramManager.AlarmManagerStateChangeCallback() {
            public void onDeviceNotConnected() { heard.add("not connected"); }
            public void onAlarmOpenOrCloseFailed(AlarmBean a) { heard.add("toggle failed"); }
            public void onAlarmOpenOrCloseSuccessed(AlarmBean a) { heard.add("toggled"); }
            public void onAlarmDeleteSuccessed(AlarmBean a) { heard.add("deleted"); }
            public void onAlarmDeleteFilaed(AlarmBean a) { heard.add("delete failed"); }
            public void onAlarmListChange(List<AlarmBean> alarms) { lists.add(alarms); }
            public void onAlarmListReadFailed() { heard.add("read failed"); }
            public void onSaveAlarmmFailed(AlarmBean a) { heard.add("save failed"); }
            public void onSaveAlarmSuccessed(AlarmBean a) { heard.add("saved"); }
            public void onAlarmInfoNotChange(AlarmBean a) { heard.add("unchanged"); }
        });
        // Without a link, a save reports not connected at once, with no wait, as the very first
        // callback.
        manager.saveAlarm(new AlarmBean());
        assertEquals("not connected", heard.get(0));

        connect();
        manager.readAlarmList();
        Await.until("the list", () -> lists.size() == 1);
        // The free slot comes from the list just read; its hour 6 later shows up as byte 1 of the
        // speaker's stored alarm.
        AlarmBean alarm = manager.getAvailableAddAlarm();
        alarm.setHour((byte) 6);
        alarm.setName("Early");

        // Halting replies and queuing eight firmware-version requests leaves the link busy when
        // the save goes out; once replies resume, the save must still succeed with a saved
        // callback and a second list.
        speaker.setResponding(false);
        for (int i = 0; i < 8; i++) {
            rcsp.requestFirmwareVersion(null);
        }
        Await.pass(100);
        manager.saveAlarm(alarm);
        speaker.setResponding(true);
        Await.until("saved after busy", () -> heard.contains("saved") && lists.size() >= 2);
        assertEquals(1, speaker.getAlarmCount());
        assertEquals(6, speaker.getAlarm(0)[1]);

        // The newest list's first entry is the alarm as the speaker stored it, so saving it again
        // unchanged reports unchanged without waiting.
        AlarmBean saved = lists.get(lists.size() - 1).get(0);
        manager.saveAlarm(saved);
        assertTrue(heard.contains("unchanged"));
        manager.openOrCloseAlram(saved);
        Await.until("toggled", () -> heard.contains("toggled"));
        // After the toggle, byte 4 of the stored alarm reads 1.
        assertEquals(1, speaker.getAlarm(0)[4]);
        manager.deleteAlarm(saved);
        Await.until("deleted", () -> heard.contains("deleted"));
        assertEquals(0, speaker.getAlarmCount());
        // The busy period must not have turned into a save or read failure.
        assertFalse(heard.contains("save failed") || heard.contains("read failed"));
    }

    @Test
    public void savedValuesOutliveARestartOfTheScreen() {
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Defaults before anything is written: 0xff for the online device and a fixed default
        // city.
        assertEquals(0xff, PreferencesUtil.getOnLineDecive());
        assertEquals("深圳", PreferencesUtil.getCity());
        PreferencesUtil.setOnLineDecive(2);
        PreferencesUtil.setCity("Hangzhou");
        PreferencesUtil.setCheckVersionUpdateTime(1234L);

        ActivityController<ActivityMainmenu1> first = Robolectric.buildActivity(ActivityMainmenu1.class).setup();
        app.alarmTimeStr.set(1, "06:45");
        app.lastAddress = LampSpeaker.BLE_ADDRESS;
        first.pause().stop().destroy();
        // Nulling the in-memory copies makes the second screen restore them from storage rather
        // than find them still set.
        app.alarmTimeStr = null;
        app.lastAddress = null;

        Robolectric.buildActivity(ActivityMainmenu1.class).setup();
        assertEquals("06:45", app.alarmTimeStr.get(1));
        assertEquals(LampSpeaker.BLE_ADDRESS, app.lastAddress);
        assertEquals(2, PreferencesUtil.getOnLineDecive());
        assertEquals("Hangzhou", PreferencesUtil.getCity());
        assertEquals(1234L, PreferencesUtil.getCheckVersionUpdateTime());
        // No Bluetooth name is stored for the remembered address.
        assertNull(app.btNameList.get(LampSpeaker.BLE_ADDRESS));
    }
}
