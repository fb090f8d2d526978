/*
 * Runs JL_BluetoothRcsp end to end through the testutil Rcsp helper, which owns the instance, the
 * two device handles and the recorded events, against the shared LampSpeaker, whose counters and
 * stored state the tests read back. Each test connects first, then sends commands with
 * Rcsp.Respond collectors whose heard strings hold the answers, and waits for results with Await.
 * Connection, the auth handshake, busy and timeout answers, polling started by onStart, volume and
 * EQ, clock and alarms, function info, the licence check and calling are covered. tearDown closes
 * the helper after every test, failed ones included.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jieli.bluetooth.bean.AlarmBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import standin.LampSpeaker;
import testutil.Await;
import testutil.Rcsp;

/** The chip link through JL_BluetoothRcsp.instantiate, the speaker stand-in at the other end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothRcspTest {
    private Rcsp phone;
    private JL_BluetoothRcsp rcsp;
    private LampSpeaker speaker;

    @Before
    public void setUp() throws Exception {
        phone = new Rcsp();
        rcsp = phone.rcsp;
        // The speaker is reached through a static getter, so its counters such as received(0x90)
        // carry across calls and are read as differences.
        speaker = LampSpeaker.get();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    @Test
    public void connectsOverBleAndSppWithTheAuthHandshakeAndDisconnects() {
        // Connecting also runs the auth handshake, which the speaker records as authed.
        phone.connect(phone.ble);
        assertTrue(speaker.isAuthed());
        assertEquals(phone.ble, rcsp.getConnectedDevice());
        assertTrue(phone.events.contains("modes 6"));
        assertEquals(1, rcsp.getDeviceMusicModeIndex());
        // Connecting to the device that is already connected is refused with 112.
        assertEquals(112, rcsp.connectToDevice(phone.ble));

        // Disconnecting the classic device while only BLE is linked returns 113 and leaves the
        // link up.
        assertEquals(113, rcsp.disconnectFromDevice(phone.classic));
        assertEquals(0, rcsp.disconnectFromDevice(phone.ble));
        Await.until("BLE down", () -> phone.events.contains("connection 2"));
        assertNull(rcsp.getConnectedDevice());
        // A notification status that comes after the link ended is ignored.
        rcsp.onBleNotificationStatus(phone.ble, rcsp.UUID_SERVICE, rcsp.UUID_NOTIFICATION, true);

        phone.events.clear();
        phone.connect(phone.classic);
        // The classic connection goes through bonding, so the device is paired afterwards.
        assertTrue(rcsp.isPaired(phone.classic));
        assertTrue(speaker.isAuthed());
        assertEquals(phone.classic, rcsp.getConnectedDevice());
        assertEquals(0, rcsp.disconnectFromDevice(phone.classic));
        Await.until("SPP down", () -> phone.events.contains("connection 2"));
        assertNull(rcsp.getConnectedDevice());
    }

    @Test
    public void commandsAreAnsweredOrReportBusyAndTimeoutAndPollingFollowsStartAndStop() {
        phone.connect(phone.ble);
        Rcsp.Respond version = new Rcsp.Respond();
        rcsp.requestFirmwareVersion(version);
        Await.until("the version", () -> version.heard.contains("V1.0.3"));

        // With the speaker silent, nine volume commands produce nine answers: one "5 0" refusal as
        // busy and eight "6 0" timeouts.
        speaker.setResponding(false);
        Rcsp.Respond stalled = new Rcsp.Respond();
        for (int i = 0; i < 9; i++) {
            rcsp.setVolume(i, stalled);
        }
        Await.until("busy", () -> stalled.heard.contains("5 0"));
        Await.until("timeouts", () -> stalled.heard.size() == 9);
        assertEquals(8, stalled.heard.stream().filter("6 0"::equals).count());

        speaker.setResponding(true);
        // This is the count of 0x90 commands received so far, taken as a baseline for the polling
        // check.
        int before = speaker.received(0x90);
        rcsp.onStart();
        // The second onStart must not add a second poller; 2600 ms allows between 3 and 6 polls.
        rcsp.onStart();
        Await.pass(2600);
        int polled = speaker.received(0x90) - before;
        assertTrue("polled " + polled, polled >= 3 && polled <= 6);
        // The polled state reaches the callbacks, so the reported volume equals the speaker's.
        assertTrue(phone.events.contains("volume " + speaker.getVolume()));
        rcsp.onStop();
        Await.pass(1000);
        int stillPolled = speaker.received(0x90);
        rcsp.onStop();
        Await.pass(1500);
        // After onStop, at most one poll already under way may still land, and the extra onStop
        // changes nothing.
        assertTrue(speaker.received(0x90) <= stillPolled + 1);
    }

    @Test
    public void setsVolumeAndEq() {
        phone.connect(phone.ble);
        Rcsp.Respond respond = new Rcsp.Respond();
        rcsp.setVolume(20, respond);
        rcsp.addVolume(respond);
        rcsp.selectEQ((byte) 2, respond);
        rcsp.setEQ((byte) 1, new byte[]{3, 1, 0, 1, 3}, respond);
        Await.until("four answers", () -> respond.heard.size() == 4);
        assertTrue(respond.heard.stream().allMatch("0 0"::equals));
        // setVolume(20) followed by addVolume gives 21 on the speaker.
        assertEquals(21, speaker.getVolume());
        // selectEQ(2) and then setEQ(1, …) leave EQ 1, so the later command wins.
        assertEquals(1, speaker.getEq());

        // Refreshing the music mode's attributes loads the speaker's state into getStateInfos,
        // including the first band value 3 sent for EQ 1.
        rcsp.getModeAttributeValue(null, rcsp.getDeviceMusicModeIndex(), null);
        Await.until("the device's volume and EQ", () -> phone.events.contains("volume 21") && phone.events.contains("eq 1"));
        assertEquals(21, rcsp.getStateInfos().currentVolume);
        assertEquals(3, rcsp.getStateInfos().eqValues.get(1)[0]);
    }

    @Test
    public void syncsTimeAndReadsAddsTogglesAndDeletesAlarms() {
        phone.connect(phone.ble);
        // A null respond is accepted; the alarm list arrives after the time is set and is recorded
        // in phone.alarmLists.
        rcsp.syncTime(null);
        Await.until("the list after the time", () -> !phone.alarmLists.isEmpty());
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), speaker.getClock()[0]);
        assertTrue(phone.alarmLists.get(0).isEmpty());
        assertEquals(5, rcsp.getAlarmMaxCount());

        // The free slot handed out starts at index 0; after one alarm exists it moves to index 1.
        AlarmBean alarm = rcsp.getAvailableAddAlarm();
        alarm.setHour((byte) 7);
        alarm.setMin((byte) 30);
        alarm.setName("Wake");
        Rcsp.Respond respond = new Rcsp.Respond();
        assertEquals(0, rcsp.addOrModifyAlarm(alarm, respond));
        Await.until("the new list", () -> phone.alarmLists.size() == 2);
        List<AlarmBean> list = phone.alarmLists.get(1);
        assertEquals(1, list.size());
        assertEquals("Wake", list.get(0).getName());
        // An alarm read back unchanged from the device does not count as changed.
        assertFalse(rcsp.isAlarmChange(list.get(0)));
        assertEquals(1, rcsp.getAvailableAddAlarm().getIndex());

        // A name longer than the frame's 32 bytes is cut; the list holds its first 24.
        list.get(0).setName("Wake up slowly with the lamp light");
        assertEquals(0, rcsp.addOrModifyAlarm(list.get(0), respond));
        Await.until("the renamed alarm", () -> phone.alarmLists.size() == 3);
        assertEquals("Wake up slowly with the", phone.alarmLists.get(2).get(0).getName());

        // Opening the alarm sets field 4 of the speaker's stored alarm to 1 and comes back as
        // isOpen in the next list.
        assertEquals(0, rcsp.openOrCloseAalarm(list.get(0), respond));
        Await.until("the opened alarm", () -> phone.alarmLists.size() == 4);
        assertEquals(1, speaker.getAlarm(0)[4]);
        assertTrue(phone.alarmLists.get(3).get(0).isOpen());

        // Deleting index 3, which holds no alarm, returns 1 and sends nothing. The four "0 0"
        // answers come from add, rename, open and delete.
        assertEquals(1, rcsp.deleteAlarm((byte) 3, respond));
        assertEquals(0, rcsp.deleteAlarm((byte) 0, respond));
        Await.until("the emptied list", () -> phone.alarmLists.size() == 5);
        assertEquals(0, speaker.getAlarmCount());
        assertEquals(4, respond.heard.stream().filter("0 0"::equals).count());
    }

    @Test
    public void readsFunctionInfoAndEnableFlags() {
        phone.connect(phone.ble);
        // The function info arrives unasked after connecting.
        Await.until("function info", () -> phone.configInfo != null);
        assertEquals("AI_SoundBox_V2.2.1", phone.configInfo.getVersion());
        assertEquals(1, phone.configInfo.getAsrAndTtsPlatform());
        int config = rcsp.getStateInfos().enableConfig;
        // The enable flags reported by the speaker are 0x6F; each helper tests bits of this value.
        assertEquals(0x6F, config);
        assertTrue(JL_BluetoothRcspConfig.isAlarmEnable(config));
        assertFalse(JL_BluetoothRcspConfig.versionIsBeforeV220(config));
        // A device that reports none of the default bits gets them, the old-version bit among them.
        assertTrue(JL_BluetoothRcspConfig.versionIsBeforeV220(0x8000006F));
        assertTrue(JL_BluetoothRcspConfig.isPhoneCallEnable(config));
        assertFalse(JL_BluetoothRcspConfig.isTranslateEnable(config));
    }

    @Test
    public void theDevicesLicenceIsRefusedByTheCloud() {
        phone.connect(phone.ble);
        // The cloud's refusal comes back as code 403 with its message.
        Await.until("the licence error", () -> phone.licenseError != null);
        assertEquals(403, phone.licenseError.getCode());
        assertEquals("licence refused", phone.licenseError.getMessage());
        assertTrue(phone.events.contains("license LAMP-DEVICE-KEY"));
        // The device key was reported to the app, but no licence is sent back to the speaker after
        // the refusal.
        assertNull(speaker.getLicenseSent());
    }

    @Test
    public void callsAPhoneNumberThroughTheSpeaker() {
        phone.connect(phone.ble);
        Rcsp.Respond respond = new Rcsp.Respond();
        // The number is sent as given, and the speaker answers "0 0" after storing it.
        rcsp.callPhone("10086", respond);
        Await.until("the answer", () -> respond.heard.contains("0 0"));
        assertEquals("10086", speaker.getCalledNumber());
    }
}
