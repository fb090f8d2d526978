package standin;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in: the wire format shared by the stand-in of the chip maker's native library
 * ("jlbluetooth", see ShadowJlRcspCommunication) and the speaker stand-in (LampSpeaker). The
 * real format is the maker's and is not used; this one is the stand-ins' own.
 *
 * <pre>
 * RCSP packet (BLE AE01 writes / AE02 notifications, and inside SPP type 0 frames):
 *   FE DC BA | kind | sn | len(2, big-endian) | body[len] | EF
 *   kind 0xC0  command from the app, waiting for a reply       body: cmdLen, command, data
 *   kind 0x80  command from the device (no reply)               body: cmdLen, command, data
 *   kind 0x00  reply to the app's command with the same sn      body: status, opcode, data
 *              status 0 is success; data is empty for a status-only reply
 * Attribute data (replies to 0x85 and 0x90): repeated  code(4) | len(2) | value[len]
 *   with codes as JL_BluetoothRcspBase.ATTR(...) packs them.
 * SPP stream: AA 55 | type | len(2) | raw[len]   type 0 RCSP packet, type 1 auth data.
 * Auth: each side proves itself by answering a random challenge with cipher(challenge).
 * </pre>
 */
public final class RcspWire {
    public static final int KIND_COMMAND = 0xC0;
    public static final int KIND_DEVICE_COMMAND = 0x80;
    public static final int KIND_REPLY = 0x00;

    private static final byte[] AUTH_KEY = "lamp-speaker-key".getBytes();

    private RcspWire() {
    }

    /** One parsed packet. For a reply, status and opcode are set and command is null. */
    public static final class Packet {
        public int kind;
        public int sn;
        public byte[] command;
        public byte[] data;
        public int status;
        public int opcode;
    }

    public static byte[] command(int kind, int sn, byte[] command, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(command.length);
        body.write(command, 0, command.length);
        if (data != null) {
            body.write(data, 0, data.length);
        }
        return packet(kind, sn, body.toByteArray());
    }

    public static byte[] reply(int sn, int status, int opcode, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(status);
        body.write(opcode);
        if (data != null) {
            body.write(data, 0, data.length);
        }
        return packet(KIND_REPLY, sn, body.toByteArray());
    }

    private static byte[] packet(int kind, int sn, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFE);
        out.write(0xDC);
        out.write(0xBA);
        out.write(kind);
        out.write(sn);
        out.write(body.length >> 8);
        out.write(body.length);
        out.write(body, 0, body.length);
        out.write(0xEF);
        return out.toByteArray();
    }

    /** Collects a byte stream (BLE pieces or SPP frames) and hands out whole packets. */
    public static final class PacketReader {
        private byte[] pending = new byte[0];

        public synchronized List<Packet> feed(byte[] bytes) {
            byte[] all = Arrays.copyOf(pending, pending.length + bytes.length);
            System.arraycopy(bytes, 0, all, pending.length, bytes.length);
            List<Packet> packets = new ArrayList<>();
            int i = 0;
            while (i + 8 <= all.length) {
                if ((all[i] & 0xFF) != 0xFE || (all[i + 1] & 0xFF) != 0xDC || (all[i + 2] & 0xFF) != 0xBA) {
                    i++;
                    continue;
                }
                int len = ((all[i + 5] & 0xFF) << 8) | (all[i + 6] & 0xFF);
                int end = i + 7 + len;
                if (end >= all.length) {
                    break;
                }
                if ((all[end] & 0xFF) != 0xEF || len < 1) {
                    i++;
                    continue;
                }
                packets.add(packetOf(all[i + 3] & 0xFF, all[i + 4] & 0xFF, Arrays.copyOfRange(all, i + 7, end)));
                i = end + 1;
            }
            pending = Arrays.copyOfRange(all, i, all.length);
            return packets;
        }

        public synchronized void clear() {
            pending = new byte[0];
        }
    }

    private static Packet packetOf(int kind, int sn, byte[] body) {
        Packet p = new Packet();
        p.kind = kind;
        p.sn = sn;
        if (kind == KIND_REPLY) {
            p.status = body[0] & 0xFF;
            p.opcode = body.length > 1 ? body[1] & 0xFF : 0;
            p.data = body.length > 2 ? Arrays.copyOfRange(body, 2, body.length) : new byte[0];
        } else {
            int cmdLen = Math.min(body[0] & 0xFF, body.length - 1);
            p.command = Arrays.copyOfRange(body, 1, 1 + cmdLen);
            p.data = Arrays.copyOfRange(body, 1 + cmdLen, body.length);
        }
        return p;
    }

    public static byte[] sppFrame(int type, byte[] raw) {
        byte[] frame = new byte[5 + raw.length];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte) type;
        frame[3] = (byte) (raw.length >> 8);
        frame[4] = (byte) raw.length;
        System.arraycopy(raw, 0, frame, 5, raw.length);
        return frame;
    }

    /** Collects an SPP byte stream and hands out whole frames as {type, raw}. */
    public static final class SppReader {
        private byte[] pending = new byte[0];

        public synchronized List<Object[]> feed(byte[] bytes) {
            byte[] all = Arrays.copyOf(pending, pending.length + bytes.length);
            System.arraycopy(bytes, 0, all, pending.length, bytes.length);
            List<Object[]> frames = new ArrayList<>();
            int i = 0;
            while (i + 5 <= all.length) {
                if ((all[i] & 0xFF) != 0xAA || all[i + 1] != 0x55) {
                    i++;
                    continue;
                }
                int len = ((all[i + 3] & 0xFF) << 8) | (all[i + 4] & 0xFF);
                if (i + 5 + len > all.length) {
                    break;
                }
                frames.add(new Object[]{all[i + 2] & 0xFF, Arrays.copyOfRange(all, i + 5, i + 5 + len)});
                i += 5 + len;
            }
            pending = Arrays.copyOfRange(all, i, all.length);
            return frames;
        }
    }

    /** The auth answer to a challenge: each byte mixed with the key and its position. */
    public static byte[] cipher(byte[] challenge) {
        byte[] out = new byte[challenge.length];
        for (int i = 0; i < challenge.length; i++) {
            out[i] = (byte) (((challenge[i] ^ AUTH_KEY[i % AUTH_KEY.length]) + 31 * i + 7) & 0xFF);
        }
        return out;
    }

    /** Attribute data: code(4) | len(2) | value. */
    public static void putAttr(ByteArrayOutputStream out, String code, byte[] value) {
        out.write(code.getBytes(), 0, 4);
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    public static byte[] int4(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }
}
