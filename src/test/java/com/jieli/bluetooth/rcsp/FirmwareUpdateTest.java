/*
 * Checks the firmware update that JL_BluetoothRcsp runs over the speaker's update service, using
 * temporary files built by firmware(). setUp connects over BLE and registers a callback that turns
 * start, progress, finish and error into strings in events. Each test compares those strings and
 * the int that enterUpdateMode returns. events is a synchronized list, so the callback's appends
 * and the test's reads use one lock.
 */
package com.jieli.bluetooth.rcsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testutil.Await;
import testutil.Rcsp;

/** The firmware version and update over the speaker's update service, through JL_BluetoothRcsp. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FirmwareUpdateTest {
    private Rcsp phone;
    private JL_BluetoothRcsp rcsp;
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        phone = new Rcsp();
        rcsp = phone.rcsp;
        phone.connect(phone.ble);
        rcsp.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onFirmwareUpdateStart() {
                events.add("start");
            }

            @Override
            public void onFirmwareUpdateProgress(int offest, int size, float precent) {
                events.add("progress " + offest + "/" + size);
            }

            @Override
            public void onFirmwareUpdateFinish() {
                events.add("finish");
            }

            @Override
            public void onFirmwareUpdateError(int code, String msg) {
                events.add("error " + code);
            }
        });
    }

    @After
    public void tearDown() {
        phone.close();
    }

    /** A firmware file of the given size: a header of "LAMP", the size and the version, if asked. */
    private static String firmware(boolean forTheLamp, int size) throws Exception {
        // Bytes 0 to 15 stay zero; from 16 on each byte is i*7 truncated, so the body is not
        // empty.
        byte[] image = new byte[size];
        for (int i = 16; i < size; i++) {
            image[i] = (byte) (i * 7);
        }
        // The header is "LAMP" at bytes 0 to 3, the size big-endian at 4 to 7 and "V2.0.0" at 8 to
        // 13. For 20000 (0x4E20), bytes 4 to 7 are 0x00 0x00 0x4E 0x20.
        if (forTheLamp) {
            System.arraycopy("LAMP".getBytes(), 0, image, 0, 4);
            image[4] = (byte) (size >> 24);
            image[5] = (byte) (size >> 16);
            image[6] = (byte) (size >> 8);
            image[7] = (byte) size;
            System.arraycopy("V2.0.0".getBytes(), 0, image, 8, 6);
        }
        // The .buf suffix matters: the refusal test shows that a .bin file is not accepted.
        File file = File.createTempFile("lamp", ".buf");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return file.getPath();
    }

    @Test
    public void anUpdateSendsTheFileInSlicesWithProgressAndFinishes() throws Exception {
        Rcsp.Respond version = new Rcsp.Respond();
        rcsp.requestFirmwareVersion(version);
        Await.until("the version", () -> version.heard.contains("V1.0.3"));

        Rcsp.Respond entered = new Rcsp.Respond();
        assertEquals(0, rcsp.enterUpdateMode(firmware(true, 20000), entered));
        // A second update while one runs is refused with ERR_UPDATING at once.
        assertEquals(JL_BluetoothUpdateMode.ERR_UPDATING, rcsp.enterUpdateMode(firmware(true, 20000), null));
        Await.until("the update's end", () -> events.contains("finish") || events.stream().anyMatch(e -> e.startsWith("error")));
        // The 16-byte header is sent first, then 8192-byte slices: 16, 16+8192=8208,
        // 8208+8192=16400. The last 3600 bytes reach 20000 with finish and no further progress
        // event.
        assertEquals("[start, progress 0/20000, progress 16/20000, progress 8208/20000, progress 16400/20000, finish]", events.toString());
        assertEquals("0 0", entered.heard.get(0));
        // The update flag is cleared once the update finishes.
        assertFalse(rcsp.isUpdate());

        Rcsp.Respond after = new Rcsp.Respond();
        rcsp.requestFirmwareVersion(after);
        // The version now read back is the one written in the file's header.
        Await.until("the new version", () -> after.heard.contains("V2.0.0"));
    }

    @Test
    public void aFileForAnotherChipIsRefused() throws Exception {
        File notBuf = File.createTempFile("lamp", ".bin");
        notBuf.deleteOnExit();
        // The call returns ERR_FILE_NOT_EXISTS for the .bin file, while the callback reports
        // ERR_FILE_FORMAT.
        assertEquals(JL_BluetoothUpdateMode.ERR_FILE_NOT_EXISTS, rcsp.enterUpdateMode(notBuf.getPath(), null));
        Await.until("the format error", () -> events.contains("error " + JL_BluetoothUpdateMode.ERR_FILE_FORMAT));
        events.clear();
        // A file with no header is accepted at first and starts, then is refused with
        // ERR_FILE_NOT_MATCH; exactly one error is reported.
        assertEquals(0, rcsp.enterUpdateMode(firmware(false, 5000), null));
        Await.until("the refusal", () -> events.contains("error " + JL_BluetoothUpdateMode.ERR_FILE_NOT_MATCH));
        assertEquals(1, events.stream().filter(e -> e.startsWith("error")).count());
        assertTrue(events.contains("start"));
        assertFalse(rcsp.isUpdate());

        String noSize = firmware(true, 100);
        try (RandomAccessFile header = new RandomAccessFile(noSize, "rw")) {
            header.seek(4);
            // Overwriting the size field with zero keeps "LAMP" but yields ERR_KEY_NOT_MATCH.
            header.writeInt(0);
        }
        events.clear();
        assertEquals(0, rcsp.enterUpdateMode(noSize, null));
        Await.until("the key refused", () -> events.stream().anyMatch(e -> e.startsWith("error")));
        assertTrue(events.toString(), events.contains("error " + JL_BluetoothUpdateMode.ERR_KEY_NOT_MATCH));
        // After these failures a valid file is accepted again, so no failure leaves the update
        // stuck.
        assertEquals(0, rcsp.enterUpdateMode(firmware(true, 100), null));
    }
}
