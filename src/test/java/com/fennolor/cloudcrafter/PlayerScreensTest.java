/*
 * Tests the USB/SD player screen and the media browser, both fed by the lamp's replies after setUp
 * connects it through the App helper. Each test opens a screen from the main activity, waits for
 * lists to fill, taps rows or controls, and checks both the lamp's recorded state (playing,
 * categoryPlaying, setting) and how the screen marks the current item. The static helpers read row
 * text, text colour and drawable resource ids by building fresh row views from the adapter, so the
 * checks see the adapter's current data. Fixed waits after a list fills guard against late replies
 * that would add rows twice.
 */
package com.fennolor.cloudcrafter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolor.bluetooth.ble.service.BleService;
import com.fennolor.musiclight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import standin.LampSpeaker;
import standin.LampUart;
import testutil.App;
import testutil.Await;

/** The USB/SD player and the media browser, fed by the lamp over its link. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    private App phone;
    private LampUart lamp;

    @Before
    public void setUp() {
        phone = new App();
        lamp = LampSpeaker.get().lamp();
        phone.connectLamp();
    }

    /**
     * A new row view is built on every call, so no recycled view can hide a change in the adapter.
     */
    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_text)).getText().toString();
    }

    private static int color(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_text)).getCurrentTextColor();
    }

    /**
     * The shadow drawable reports the resource id the image was created from, which is compared
     * with the expected icon.
     */
    private static int icon(View image) {
        return Shadows.shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** Each of the five controls shows whole within the screen's width. */
    private static void controlsFit(android.app.Activity screen) {
        for (int id : new int[]{R.id.btn_playrmode, R.id.btn_prev, R.id.btn_play, R.id.btn_next, R.id.btn_playrammode}) {
            View control = screen.findViewById(id);
            // A control fits when it has a width and its right edge does not pass its parent's
            // width.
            assertTrue(control.getWidth() > 0 && control.getRight() <= ((View) control.getParent()).getWidth());
        }
    }

    @Test
    public void theUsbAndSdScreensListTheChosenSourcesFilesAndPlayTheTappedOne() {
        phone.click(phone.activity.findViewById(R.id.btn_usb));
        ActivityController<ActivityUSB_SD_Play> usb = phone.next(ActivityUSB_SD_Play.class);
        ActivityUSB_SD_Play player = usb.get();
        assertEquals("USB disk", ((TextView) player.findViewById(R.id.usbsdtitle)).getText().toString());
        controlsFit(player);
        ListView files = (ListView) player.findViewById(R.id.lv_tf);
        Await.until("the files", () -> files.getAdapter() != null && files.getAdapter().getCount() == 3);
        // Waiting a further 300 ms and counting again shows no late reply added rows.
        Await.pass(300);
        assertEquals(3, files.getAdapter().getCount());
        assertEquals("Blue Note.mp3", name(files, 2));

        // Tapping row 1 leaves the lamp's playing entries 1 and 2 at 2 and 0.
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        Await.until("playing", () -> lamp.playing()[1] == 2 && lamp.playing()[2] == 0);
        // The playing row takes text_pressed; every other row keeps text_normal.
        int selected = player.getResources().getColor(R.color.text_pressed);
        Await.until("the playing file marked", () -> color(files, 1) == selected);
        assertEquals(player.getResources().getColor(R.color.text_normal), color(files, 0));

        phone.click(player.findViewById(R.id.btn_play));
        Await.until("paused", () -> lamp.playing()[2] == 1);
        phone.click(player.findViewById(R.id.btn_next));
        Await.until("the next file marked", () -> color(files, 2) == selected);
        // After pause then next, the lamp's whole status reads 2, 1, 1, 0 and row 2 is marked.
        assertArrayEquals(new int[]{2, 1, 1, 0}, lamp.playing());
        phone.click(player.findViewById(R.id.btn_prev));
        Await.until("the previous file", () -> lamp.playing()[0] == 1);

        // The lamp's status counts 2 repeat one and 3 random.
        phone.click(player.findViewById(R.id.btn_playrammode));
        Await.until("random", () -> lamp.playing()[3] == 3);
        phone.click(player.findViewById(R.id.btn_next));
        // With random on, next from row 1 still marks row 2, and the right-hand mode button shows
        // the random icon.
        Await.until("the status after next", () -> color(files, 2) == selected);
        assertEquals(R.drawable.icon_music_random, icon(player.findViewById(R.id.btn_playrammode)));
        phone.click(player.findViewById(R.id.btn_playrammode));
        Await.until("random off", () -> lamp.playing()[3] == 0);
        phone.click(player.findViewById(R.id.btn_playrmode));
        Await.until("repeat one", () -> lamp.playing()[3] == 2);
        phone.click(player.findViewById(R.id.btn_next));
        // With repeat one, next from the last of three rows marks row 0, and both mode buttons
        // change icon.
        Await.until("the status after next", () -> color(files, 0) == selected);
        assertEquals(R.drawable.icon_music_one, icon(player.findViewById(R.id.btn_playrmode)));
        assertEquals(R.drawable.icon_music_randomoff, icon(player.findViewById(R.id.btn_playrammode)));
        // The USB screen is torn down before the SD button is pressed, so only one player screen
        // is alive.
        usb.pause().stop().destroy();

        phone.click(phone.activity.findViewById(R.id.btn_sd));
        ActivityUSB_SD_Play sd = phone.next(ActivityUSB_SD_Play.class).get();
        assertEquals("SD card", ((TextView) sd.findViewById(R.id.usbsdtitle)).getText().toString());
        ListView sdFiles = (ListView) sd.findViewById(R.id.lv_tf);
        // The SD card holds four files, a different list from the USB disk's three.
        Await.until("the SD card's files", () -> sdFiles.getAdapter() != null && sdFiles.getAdapter().getCount() == 4);
        assertEquals("Talk.mp3", name(sdFiles, 3));
    }

    @Test
    public void eachDiskPutInIsListedWholeOnceWithItsPlayingFileMarkedAndABusyLampIsAskedAgainLater() {
        phone.click(phone.activity.findViewById(R.id.btn_usb));
        ActivityUSB_SD_Play player = phone.next(ActivityUSB_SD_Play.class).get();
        ListView files = (ListView) player.findViewById(R.id.lv_tf);
        Await.until("the files", () -> files.getAdapter() != null && files.getAdapter().getCount() == 3);
        files.performItemClick(files.getAdapter().getView(2, null, files), 2, 2);
        int selected = player.getResources().getColor(R.color.text_pressed);
        Await.until("the tapped file marked", () -> color(files, 2) == selected);

        // The lamp plays a new disk from its first file.
        LampSpeaker.get().insertDisk(new String[][]{{"Solo", "One.mp3"}});
        // The one-file disk replaces the three-row list and its only row is marked.
        Await.until("the one file marked", () -> files.getAdapter().getCount() == 1 && color(files, 0) == selected);
        LampSpeaker.get().insertDisk(new String[][]{{"Pop", "A.mp3", "B.mp3"}, {"Jazz", "C.mp3"}});
        // Folders are listed in order, two files then one, so the second disk gives three rows
        // with C.mp3 last.
        Await.until("the second disk", () -> files.getAdapter().getCount() == 3);
        assertEquals("C.mp3", name(files, 2));
        // A late answer to a request sent again adds nothing.
        phone.app.commandsendBytes(new byte[]{0x03, 0x35, 0, 2});
        Await.pass(300);
        assertEquals(3, files.getAdapter().getCount());

        // A lamp frame for command 0x0103 with data 3 is broadcast straight to the screen; nothing
        // is sent within 300 ms, but the request goes out later.
        byte[] busy = {0x55, (byte) 0xAA, 1, 0x01, 0x03, 3, (byte) -8};
        player.sendBroadcast(new Intent(BleService.ACTION_DATA_AVAILABLE).putExtra(BleService.EXTRA_DATA, busy));
        Await.pass(300);
        assertEquals(null, lamp.setting(0x0103));
        Await.until("asked again", () -> lamp.setting(0x0103) != null);
    }

    @Test
    public void theMediaBrowserListsEachCategoryAndPlaysTheTappedItem() {
        phone.click(phone.activity.findViewById(R.id.btn_media));
        Activity_mp5 browser = phone.next(Activity_mp5.class).get();
        ListView music = (ListView) browser.findViewById(R.id.lv_music);
        Await.until("the music", () -> music.getAdapter().getCount() == 3);
        assertEquals("USB disk", ((TextView) browser.findViewById(R.id.usbsdtitle)).getText().toString());
        controlsFit(browser);

        // Parallel arrays: index i gives a category's radio button, its list, its item count and
        // the icon its rows show.
        int[] buttons = {R.id.button42, R.id.button43, R.id.button44};
        int[] lists = {R.id.lv_moive, R.id.lv_photo, R.id.lv_ebook};
        int[] counts = {2, 2, 1};
        int[] icons = {R.drawable.moive, R.drawable.photo, R.drawable.ebook};
        for (int i = 0; i < 3; i++) {
            ((RadioButton) browser.findViewById(buttons[i])).setChecked(true);
            ListView list = (ListView) browser.findViewById(lists[i]);
            // The lambda needs effectively final values, so list and expected are copied per
            // round.
            int expected = counts[i];
            Await.until("category " + i, () -> list.getAdapter().getCount() == expected);
            assertEquals(icons[i], icon(list.getAdapter().getView(0, null, list).findViewById(R.id.icon)));
        }
        assertEquals("Garden.jpg", name((ListView) browser.findViewById(R.id.lv_photo), 1));

        ((RadioButton) browser.findViewById(R.id.button41)).setChecked(true);
        // After returning to music, tapping row 2 leaves the lamp's category status at 1 and 3.
        music.performItemClick(music.getAdapter().getView(2, null, music), 2, 2);
        Await.until("the tapped song", () -> lamp.categoryPlaying()[1] == 3);
        assertEquals(1, lamp.categoryPlaying()[0]);
    }
}
