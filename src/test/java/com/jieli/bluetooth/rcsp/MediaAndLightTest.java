/*
 * Tests device music browsing and playback, bulk folder loading into the database and presenter,
 * and the light, through JL_BluetoothRcsp against LampSpeaker and its SpeakerMedia state. setUp
 * connects over BLE and takes the speaker's media object, whose playing name and light array the
 * tests read back. usbOnlineAndRead brings storage 2 online and makes it the read device; both
 * browsing tests need that first. Paths are built from the root by copying and appending items
 * read from earlier replies, so the order of steps in each test matters. tearDown closes the
 * helper after every test.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jieli.bluetooth.utils.JL_BletoothDBManager;
import com.jieli.bluetooth.utils.ResourceLoadTask;
import com.jieli.bluetooth.utils.res.JL_DeviceResContract;
import com.jieli.bluetooth.utils.res.JL_DeviceResPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.LampSpeaker;
import standin.SpeakerMedia;
import testutil.Await;
import testutil.Rcsp;

/** Device music, device resources and the light, through JL_BluetoothRcsp and its utils. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaAndLightTest {
    private Rcsp phone;
    private JL_BluetoothRcsp rcsp;
    private SpeakerMedia media;

    @Before
    public void setUp() throws Exception {
        phone = new Rcsp();
        rcsp = phone.rcsp;
        phone.connect(phone.ble);
        media = LampSpeaker.get().media();
    }

    @After
    public void tearDown() {
        phone.close();
    }

    private static List<String> names(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items) {
        List<String> names = new ArrayList<>();
        for (JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item : items) {
            names.add(item.getFileName());
        }
        return names;
    }

    /**
     * Marks storage 2 online on the speaker and waits until the SDK sees it, then switches reading
     * to it and waits for the "0 0" answer.
     */
    private void usbOnlineAndRead() {
        LampSpeaker.get().setStorage(2, true);
        Await.until("the USB disk online", () -> rcsp.checkDeviceOnline((byte) 2));
        Rcsp.Respond respond = new Rcsp.Respond();
        rcsp.switchReadDevice((byte) 2, respond);
        Await.until("switched", () -> respond.heard.contains("0 0"));
    }

    @Test
    public void browsesAFolderAndPlaysAFileWithTheControlsAndPlayMode() {
        usbOnlineAndRead();
        // A raw frame of 0x84 and the music mode index is sent, then the test waits until the SDK
        // reports music mode.
        rcsp.sendCommandToDevice(new byte[]{(byte) 0x84, rcsp.getDeviceMusicModeIndex()}, null);
        Await.until("music mode", rcsp::isDeviceMusicMode);

        final List<byte[]> replies = Collections.synchronizedList(new ArrayList<byte[]>());
        JL_BluetoothRcspRespond collect = new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] data) {
                replies.add(data);
            }
        };
        JL_BluetoothRcspDeviceMusic.JL_DevicePath root = rcsp.getDeviceRootPath(2);
        // getDirFiles delivers the raw reply to collect, and getFileItems parses it. The folder's
        // own entry comes first, so the root lists "ROOT" before its three children.
        assertEquals(0, rcsp.getDirFiles(root, 10, false, collect));
        Await.until("the root", () -> replies.size() == 1);
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items = rcsp.getFileItems(replies.get(0));
        assertEquals(Arrays.asList("ROOT", "Pop", "Jazz", "Intro.mp3"), names(items));
        assertFalse(items.get(1).isRegFile());

        // A copy keeps root unchanged while pop goes one level deeper; appending to root itself
        // would alter the path used later.
        JL_BluetoothRcspDeviceMusic.JL_DevicePath pop = root.copy();
        pop.append(items.get(1));
        rcsp.getDirFiles(pop, 10, false, collect);
        Await.until("the folder", () -> replies.size() == 2);
        items = rcsp.getFileItems(replies.get(1));
        assertEquals(Arrays.asList("Pop", "Sunny Day.mp3", "Night Drive.mp3"), names(items));

        JL_BluetoothRcspDeviceMusic.JL_DevicePath song = pop.copy();
        song.append(items.get(1));
        // Playback starts from the path, and the speaker's playing name confirms which file was
        // chosen.
        rcsp.deviceMusicPlayFile(song, null);
        Await.until("playing", rcsp::isDeviceMusicPlay);
        assertEquals("Sunny Day.mp3", media.playingName());

        rcsp.deviceMusicPause(null);
        Await.until("paused", () -> !rcsp.isDeviceMusicPlay());
        rcsp.deviceMusicPlayNext(null);
        // Next moves from Sunny Day.mp3 to Night Drive.mp3 and resumes playing after the pause.
        Await.until("the next file", () -> "Night Drive.mp3".equals(media.playingName()) && rcsp.isDeviceMusicPlay());
        rcsp.deviceMusicSetPlayMode(JL_BluetoothRcspDeviceMusic.JL_PLAY_MODE_SINGE_FILE, null);
        // The play mode and file name are checked only after this refresh fills getStateInfos from
        // the device.
        rcsp.getModeAttributeValue(null, rcsp.getDeviceMusicModeIndex(), null);
        Await.until("the device's play state", () -> "Night Drive.mp3".equals(rcsp.getStateInfos().fileNmae)
                && rcsp.getStateInfos().playMode == JL_BluetoothRcspDeviceMusic.JL_PLAY_MODE_SINGE_FILE);
        assertEquals(2, rcsp.getStateInfos().deviceIndex);

        Rcsp.Respond device = new Rcsp.Respond();
        // Switching playback to device 0, which is not online, is refused with "1 0".
        rcsp.deviceMusicSetDevice(0, device);
        Await.until("the SD card refused", () -> device.heard.contains("1 0"));
    }

    @Test
    public void readsOnlineStorageSwitchesAndLoadsFolderPagesThenPlaysADeviceFile() throws Exception {
        // Baseline of 0x98 commands received, so the wait below sees that the status request was
        // sent.
        int asked = LampSpeaker.get().received(0x98);
        rcsp.readDeviceStatus(null);
        Await.until("the status asked", () -> LampSpeaker.get().received(0x98) > asked);
        // The extra 100 ms lets the status answer arrive; the USB disk is not online yet.
        Await.pass(100);
        assertFalse(rcsp.checkDeviceOnline((byte) 2));
        usbOnlineAndRead();
        assertEquals(2, rcsp.getCurrentReadDeviceIndex());

        final List<String> pages = Collections.synchronizedList(new ArrayList<String>());
        final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> firstPage = new ArrayList<>();
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onDeviceDirInfoCallback(JL_BluetoothRcspDeviceMusic.JL_DevicePath parent,
                                                List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> files, byte deviceIndex, boolean isEnd) {
                // Only the first page's items are kept; item 1 there is Jazz, used to build a path
                // later.
                if (pages.isEmpty()) {
                    firstPage.addAll(files);
                }
                pages.add(names(files) + " " + isEnd);
            }
        });
        JL_BluetoothRcspDeviceMusic.JL_DevicePath root = rcsp.getDeviceRootPath(2);
        // With the default start and 2 per page, the first page holds Pop and Jazz and is not the
        // end; start 3 gives Intro.mp3 and ends the listing.
        rcsp.getFileDirs(root, (byte) 2, 2, null);
        Await.until("page 1", () -> pages.size() == 1);
        root.setStartIndex(3);
        rcsp.getFileDirs(root, (byte) 2, 2, null);
        Await.until("page 2", () -> pages.size() == 2);
        JL_BluetoothRcspDeviceMusic.JL_DevicePath jazz = rcsp.getDeviceRootPath(2);
        jazz.append(firstPage.get(1));
        // A start index past Jazz's contents yields an empty page that still reports the end.
        jazz.setStartIndex(5);
        rcsp.getFileDirs(jazz, (byte) 2, 2, null);
        Await.until("a page past the folder's end", () -> pages.size() == 3);
        assertEquals(Arrays.asList("[Pop, Jazz] false", "[Intro.mp3] true", "[] true"), pages);

        final List<String> task = Collections.synchronizedList(new ArrayList<String>());
        ResourceLoadTask loader = new ResourceLoadTask(RuntimeEnvironment.getApplication(), 2);
        loader.setLoadResourceListener(new ResourceLoadTask.LoadResourceListener() {
            public void onStart() { task.add("start"); }
            public void onRead(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items) { task.add("read"); }
            public void onComplete() { task.add("complete"); }
            public void onFailed(String errorMsg) { task.add("failed " + errorMsg); }
        });
        // Pages of 2 with the directory's own entry first: the root's and Pop's fill whole pages.
        loader.setPageSize(2);
        loader.start();
        Await.until("all folders loaded", () -> task.contains("complete") || task.stream().anyMatch(t -> t.startsWith("failed")));
        assertFalse(task.toString(), task.stream().anyMatch(t -> t.startsWith("failed")));
        JL_BletoothDBManager db = JL_BletoothDBManager.getInstance();
        // The boolean picks files (true) or folders (false). Parent cluster 10 holds the two songs
        // read from Pop; cluster 0 holds the root's two folders and Intro.mp3.
        assertEquals(Arrays.asList("Sunny Day.mp3", "Night Drive.mp3"), names(db.queryByParentCluster(10, 2, true)));
        assertEquals(Arrays.asList("Pop", "Jazz"), names(db.queryByParentCluster(0, 2, false)));
        assertEquals(Arrays.asList("Intro.mp3"), names(db.queryByParentCluster(0, 2, true)));

        final List<String> view = Collections.synchronizedList(new ArrayList<String>());
        final List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> shown = Collections.synchronizedList(new ArrayList<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem>());
        JL_DeviceResPresenter presenter = new JL_DeviceResPresenter(new JL_DeviceResContract.DeviceResView() {
            public void onReadFilesSuccessed(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items, boolean isEnd) {
                shown.addAll(items);
                view.add("read " + isEnd);
            }
            public void onReadFilesFailed(String msg) { view.add("failed"); }
            public void onReadReadPathChange(JL_BluetoothRcspDeviceMusic.JL_DevicePath path) { }
            public void onPlayFileFailed() { view.add("play failed"); }
            public void onPlayCulsterChange(int cluster) { }
            public void setPresenter(JL_DeviceResContract.DeviceResPrester p) { }
        });
        // The presenter reads a page and reports it with isEnd true; its last item is Intro.mp3.
        presenter.loadMore();
        Await.until("the presenter's page", () -> view.contains("read true"));
        assertEquals("Intro.mp3", shown.get(shown.size() - 1).getFileName());
        // The finished loader takes no part in the presenter's reading.
        assertEquals("complete", task.get(task.size() - 1));
        // Playing through the presenter must change the speaker's playing name to Intro.mp3.
        presenter.playFile(shown.get(shown.size() - 1), (byte) 0, (byte) 2);
        Await.until("the file playing", () -> "Intro.mp3".equals(media.playingName()));

        Rcsp.Respond play = new Rcsp.Respond();
        rcsp.playDeviceFile(shown.get(1), 0, (byte) 2, play);
        // The same file is asked for on device 2 and then on device 0; only the offline device 0
        // is refused with "1 0".
        rcsp.playDeviceFile(shown.get(1), 0, (byte) 0, play);
        Await.until("the offline device refused", () -> play.heard.contains("1 0"));
        // The presenter's view saw no play failure, since the refusal above went to play and not
        // to it.
        assertNull(view.contains("play failed") ? "play failed" : null);
        // Both the presenter and the loader are stopped before the speaker is closed in tearDown.
        presenter.release();
        loader.stopTask();
    }

    @Test
    public void setsTheLightAndTheSpeakersLightFollows() {
        rcsp.lightOff(null);
        rcsp.setLightBrightness(100, null);
        // The speaker's light array holds the mode at index 0, brightness at 1, white at 2, RGB at
        // 3 to 5, blink at 6, scene at 7 and channel count at 8, as the waits below read them.
        Await.until("off and dimmed", () -> media.light()[1] == 100);
        assertEquals(0, media.light()[0]);

        rcsp.setLightColor(10, 20, 30, null);
        // Setting a colour switches the mode to 2 and stores 10, 20 and 30 as given.
        Await.until("coloured", () -> media.light()[0] == 2);
        assertArrayEquals(new int[]{10, 20, 30}, Arrays.copyOfRange(media.light(), 3, 6));
        rcsp.setLightColorBlink(5, null);
        Await.until("blinking", () -> media.light()[0] == 3 && media.light()[6] == 5);
        rcsp.setLightWhite(200, null);
        Await.until("white", () -> media.light()[0] == 1 && media.light()[2] == 200);

        List<JL_BluetoothRcspLightSceneData> scene = new ArrayList<>();
        // Four channels, each with one step to 255 over time 10, are sent with scene 2, and the
        // speaker records four channels.
        for (int i = 0; i < 4; i++) {
            JL_BluetoothRcspLightSceneData channel = new JL_BluetoothRcspLightSceneData();
            JL_BluetoothRcspLightSceneValue step = new JL_BluetoothRcspLightSceneValue();
            step.mEndValue = 255;
            step.mTime = 10;
            channel.mSceneValue.add(step);
            scene.add(channel);
        }
        rcsp.setLightSceneMode(2, scene, null);
        Await.until("the scene", () -> media.light()[7] == 2);
        assertEquals(4, media.light()[8]);

        // Refreshing the light mode's attributes fills getStateInfos: mode 4 after the scene, red
        // 10 kept from the colour, brightness 100 from the start.
        rcsp.getModeAttributeValue(null, rcsp.getLightModeIndex(), null);
        Await.until("the device's light", () -> rcsp.getStateInfos().lightMode == 4 && rcsp.getStateInfos().red == 10);
        assertEquals(4, rcsp.getCurrentLightMode());
        assertEquals(100, rcsp.getStateInfos().lightBright);
    }
}
