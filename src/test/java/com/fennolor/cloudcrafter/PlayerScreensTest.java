package com.fennolor.cloudcrafter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolor.musiclight.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_text)).getText().toString();
    }

    private static int color(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.list_item_text)).getCurrentTextColor();
    }

    @Test
    public void theUsbScreenListsTheLampsFilesAndPlaysTheTappedOne() {
        phone.click(phone.activity.findViewById(R.id.btn_usb));
        ActivityUSB_SD_Play player = phone.next(ActivityUSB_SD_Play.class);
        ListView files = (ListView) player.findViewById(R.id.lv_tf);
        Await.until("the files", () -> files.getAdapter() != null && files.getAdapter().getCount() == 3);
        Await.pass(300);
        assertEquals(3, files.getAdapter().getCount());
        assertEquals("Blue Note.mp3", name(files, 2));

        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);
        Await.until("playing", () -> lamp.playing()[1] == 2 && lamp.playing()[2] == 0);
        int selected = player.getResources().getColor(R.color.text_pressed);
        Await.until("the playing file marked", () -> color(files, 1) == selected);
        assertEquals(player.getResources().getColor(R.color.text_normal), color(files, 0));

        phone.click(player.findViewById(R.id.btn_play));
        Await.until("paused", () -> lamp.playing()[2] == 1);
        phone.click(player.findViewById(R.id.btn_next));
        Await.until("the next file marked", () -> color(files, 2) == selected);
        assertArrayEquals(new int[]{2, 1, 1, 0}, lamp.playing());
        phone.click(player.findViewById(R.id.btn_prev));
        Await.until("the previous file", () -> lamp.playing()[0] == 1);
        phone.click(player.findViewById(R.id.btn_playrammode));
        Await.until("random", () -> lamp.playing()[3] == 2);
        phone.click(player.findViewById(R.id.btn_playrmode));
        Await.until("repeat one", () -> lamp.playing()[3] == 1);
    }

    @Test
    public void theMediaBrowserListsEachCategoryAndPlaysTheTappedItem() {
        phone.click(phone.activity.findViewById(R.id.btn_media));
        Activity_mp5 browser = phone.next(Activity_mp5.class);
        ListView music = (ListView) browser.findViewById(R.id.lv_music);
        Await.until("the music", () -> music.getAdapter().getCount() == 3);
        assertEquals("USB disk", ((TextView) browser.findViewById(R.id.usbsdtitle)).getText().toString());

        int[] buttons = {R.id.button42, R.id.button43, R.id.button44};
        int[] lists = {R.id.lv_moive, R.id.lv_photo, R.id.lv_ebook};
        int[] counts = {2, 2, 1};
        for (int i = 0; i < 3; i++) {
            ((RadioButton) browser.findViewById(buttons[i])).setChecked(true);
            ListAdapter adapter = ((ListView) browser.findViewById(lists[i])).getAdapter();
            int expected = counts[i];
            Await.until("category " + i, () -> adapter.getCount() == expected);
        }
        assertEquals("Garden.jpg", name((ListView) browser.findViewById(R.id.lv_photo), 1));

        ((RadioButton) browser.findViewById(R.id.button41)).setChecked(true);
        music.performItemClick(music.getAdapter().getView(2, null, music), 2, 2);
        Await.until("the tapped song", () -> lamp.categoryPlaying()[1] == 3);
        assertEquals(1, lamp.categoryPlaying()[0]);
    }
}
