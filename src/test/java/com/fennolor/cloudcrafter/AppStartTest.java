/*
 * Drives the app through Robolectric from its launcher, with LampSpeaker as the one device a scan
 * finds, and checks both sides: the phone's views and app fields, and what the lamp holds after
 * each command. A fresh App is built before every test, while the lamp comes from
 * LampSpeaker.get(). Waits go through Await, either a fixed pause or until a named condition
 * holds.
 */
package com.fennolor.cloudcrafter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.musiclight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LampSpeaker;
import standin.LampUart;
import testutil.App;
import testutil.Await;

/** The app from its launcher, with the lamp speaker stand-in as the lamp. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private App phone;
    private LampUart lamp;

    @Before
    public void setUp() {
        phone = new App();
        lamp = LampSpeaker.get().lamp();
    }

    @Test
    public void startsToTheDeviceListAndTheTabsWithTheSettingsLoaded() {
        assertNotNull(phone.devices());
        FragmentTabHost tabs = (FragmentTabHost) phone.activity.findViewById(android.R.id.tabhost);
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertEquals(0, tabs.getCurrentTab());
        assertNotNull(phone.activity.findViewById(R.id.cb_led_power));
        assertEquals(12, phone.app.alarmOn.size());
        assertEquals("Light 3", phone.app.lightNameList.get(3));
        assertTrue(phone.app.width > 0 && phone.app.height > 0);
    }

    @Test
    public void aScanListsTheLampOnceUnderItsName() {
        phone.scan();
        // Scanning twice must still give one row, so a device found again is not added a second
        // time.
        phone.scan();
        assertEquals(1, phone.devices().getAdapter().getCount());
        View row = phone.devices().getAdapter().getView(0, null, phone.devices());
        assertEquals(LampSpeaker.NAME, ((TextView) row.findViewById(R.id.device_name)).getText().toString());
        assertTrue(phone.app.bleDevicesAddress.contains(LampSpeaker.BLE_ADDRESS));
        assertTrue(phone.activity.findViewById(R.id.sib_search).isEnabled());
        // An address no scan found has no BLE name and gives null.
        assertEquals(null, phone.app.getBleDeviceName(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));

        // With the adapter off and BLE scanning unavailable, a search tap must still leave the
        // button enabled after 1600 ms, so a failed start does not lock it.
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        phone.activity.findViewById(R.id.sib_search).performClick();
        Await.pass(1600);
        assertTrue(phone.activity.findViewById(R.id.sib_search).isEnabled());
    }

    /**
     * A row counts as checked when its check icon is VISIBLE; the row is built fresh from the
     * adapter, so it shows the adapter's current state.
     */
    private boolean checked(int position) {
        View row = phone.devices().getAdapter().getView(position, null, phone.devices());
        return row.findViewById(R.id.check_icon).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingTheLampConnectsAndChecksOnlyItsRowAndTappingAgainDisconnectsAndUnchecksIt() {
        phone.connectLamp();
        assertEquals(LampSpeaker.BLE_ADDRESS, phone.app.lastAddress);
        assertTrue(checked(0));

        // Tapping the connected row again disconnects: discovery flag cleared, service dropped and
        // check gone.
        phone.tapDevice(0);
        Await.pass(100);
        assertFalse(phone.app.gattDiscovered);
        assertEquals(null, phone.app.bleService);
        assertFalse(checked(0));

        FragmentBLE list = (FragmentBLE) phone.activity.getSupportFragmentManager().findFragmentById(R.id.fragment_ble);
        // A second, unconnected device is added after the lamp, which stays row 0; reconnecting
        // must check only the lamp's row.
        list.addDevice1(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), "Old Lamp", 0, null, true);
        phone.tapDevice(0);
        Await.until("the lamp link again", () -> phone.app.gattDiscovered);
        Await.pass(100);
        assertTrue(checked(0));
        assertFalse(checked(1));
    }

    /**
     * Long-pressing row 0 opens a dialog whose view is the EditText; the name is typed there and
     * confirmed with the positive button.
     */
    private void rename(String name) {
        phone.devices().getOnItemLongClickListener().onItemLongClick(phone.devices(), null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.pass(100);
    }

    @Test
    public void aLongPressRenamesTheConnectedLampAndAnEmptyNameSendsNothing() {
        phone.connectLamp();
        rename("Desk Lamp");
        Await.until("the new name", () -> "Desk Lamp".equals(lamp.getName()));
        // The lamp's 0x0B03 setting is kept so the empty rename can be checked against it: it must
        // stay the same array or an equal one.
        byte[] sent = lamp.setting(0x0B03);
        rename("");
        assertEquals("Desk Lamp", lamp.getName());
        assertTrue(sent == lamp.setting(0x0B03) || java.util.Arrays.equals(sent, lamp.setting(0x0B03)));
    }

    @Test
    public void theLampTabDrivesPowerBrightnessColourAndMotorAndShowsTheLampsMotorSpeed() {
        phone.connectLamp();
        CheckBox power = (CheckBox) phone.activity.findViewById(R.id.cb_led_power);
        power.setChecked(false);
        Await.until("power off", () -> lamp.setting(0x0805) != null);
        assertArrayEquals(new byte[]{0}, lamp.setting(0x0805));

        SeekBar lumin = (SeekBar) phone.activity.findViewById(R.id.sb_lumin);
        lumin.setProgress(200);
        // setProgress only reports a progress change, so the test ends the touch itself, as
        // lifting a finger would.
        Shadows.shadowOf(lumin).getOnSeekBarChangeListener().onStopTrackingTouch(lumin);
        Await.until("brightness", () -> lamp.setting(0x0801) != null);
        // 200 does not fit a signed byte, so it is compared as (byte) 200, which is -56 in Java.
        assertArrayEquals(new byte[]{(byte) 200}, lamp.setting(0x0801));
        assertTrue(power.isChecked());

        phone.click(phone.activity.findViewById(R.id.ib_green));
        Await.until("the colour", () -> lamp.setting(0x0802) != null);
        assertArrayEquals(new byte[]{0, (byte) 255, 0}, lamp.setting(0x0802));

        TextView speed = (TextView) phone.activity.findViewById(R.id.sudu_tv);
        // A tap sends 180 and shows Middle speed; a lamp report of 255 then shows High speed, so
        // the label follows the lamp, not only taps.
        phone.click(speed);
        Await.until("the motor", () -> lamp.setting(0x0843) != null);
        assertArrayEquals(new byte[]{(byte) 180}, lamp.setting(0x0843));
        assertEquals("Middle speed", speed.getText().toString());

        LampSpeaker.get().turnMotorKnob(255);
        Await.until("the lamp's report", () -> phone.app.motor_speed_status == 255);
        assertEquals("High speed", speed.getText().toString());

        // Destroying the activity must end exactly one Timer thread, so the count taken before is
        // compared with one less.
        long timers = timers();
        phone.launcher.pause().stop().destroy();
        Await.until("the colour timer ended", () -> timers() == timers - 1);
    }

    private static long timers() {
        // java.util.Timer names its thread Timer- plus a number by default, so this counts live
        // Timer threads across the JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().startsWith("Timer-")).count();
    }
}
