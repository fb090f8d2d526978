package standin;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in: the lamp speaker's firmware update over its update service (1530: it notifies on 1531
 * and takes writes on 1532), part of LampSpeaker. Frames are 12 bytes: 0x01 open (the app's
 * answer carries its buffer size, little-endian, at 4), 0x04 a request for the slice at the
 * offset at 8 with the length at 4 (little-endian), 0x05 an error code at 1, 0x00 stop. An image
 * starts with "LAMP", its size (4, big-endian) and its version (8, zero-padded); any other file
 * is refused with error 1, the file not matching the chip, and one whose header gives no size with
 * error 3, its key information wrong.
 */
final class SpeakerUpdate {
    static final UUID SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    static final UUID NOTIFY = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    static final UUID WRITE = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    static final int BUFFER = 8 * 1024;
    private static final int HEADER = 16;

    private enum State { IDLE, OPENING, RECEIVING, STOPPING }

    private State state = State.IDLE;
    private ShadowLampSpeakerGatt link;
    private int block;
    private int offset;
    private int expected;
    private byte[] slice = new byte[0];
    private byte[] image;
    private String installed;

    String installedVersion() {
        return installed;
    }

    /** The chip entered update mode: it opens the transfer with its buffer size. */
    void open(ShadowLampSpeakerGatt gatt) {
        link = gatt;
        state = State.OPENING;
        byte[] frame = new byte[12];
        frame[0] = 0x01;
        frame[4] = (byte) BUFFER;
        frame[5] = (byte) (BUFFER >> 8);
        send(frame);
    }

    private void send(byte[] frame) {
        link.notify(SERVICE, NOTIFY, frame);
    }

    private void request(int at, int len) {
        offset = at;
        expected = len;
        slice = new byte[0];
        byte[] frame = new byte[12];
        frame[0] = 0x04;
        for (int i = 0; i < 4; i++) {
            frame[4 + i] = (byte) (len >> (8 * i));
            frame[8 + i] = (byte) (at >> (8 * i));
        }
        send(frame);
    }

    private void fail(int code) {
        state = State.IDLE;
        byte[] frame = new byte[12];
        frame[0] = 0x05;
        frame[1] = (byte) code;
        send(frame);
    }

    void onWrite(ShadowLampSpeakerGatt from, byte[] bytes) {
        if (from != link) {
            return;
        }
        if (state == State.OPENING && bytes.length == 12 && bytes[0] == 0x01) {
            block = Math.min(BUFFER, (bytes[4] & 0xFF) | ((bytes[5] & 0xFF) << 8));
            state = State.RECEIVING;
            image = null;
            request(0, HEADER);
        } else if (state == State.RECEIVING) {
            slice = Arrays.copyOf(slice, slice.length + bytes.length);
            System.arraycopy(bytes, 0, slice, slice.length - bytes.length, bytes.length);
            if (slice.length >= expected) {
                received();
            }
        } else if (state == State.STOPPING && bytes.length == 12 && bytes[0] == 0x00) {
            state = State.IDLE;
            installed = new String(image, 8, 8).trim();
        }
    }

    private void received() {
        if (image == null) {
            if (!new String(slice, 0, 4).equals("LAMP")) {
                fail(1);
                return;
            }
            int size = ((slice[4] & 0xFF) << 24) | ((slice[5] & 0xFF) << 16) | ((slice[6] & 0xFF) << 8) | (slice[7] & 0xFF);
            if (size == 0) {
                fail(3);
                return;
            }
            image = new byte[size];
        }
        System.arraycopy(slice, 0, image, offset, Math.min(slice.length, image.length - offset));
        int next = offset + slice.length;
        if (next < image.length) {
            request(next, Math.min(block, image.length - next));
        } else {
            state = State.STOPPING;
            send(new byte[12]);
        }
    }
}
