package com.jieli.bluetooth;

/**
 * Byte and hex conversions used by the frame writers and readers. Multi-byte values are
 * big-endian.
 */
public class CHexConver {

    /**
     * For example, 0x01020304 gives {01, 02, 03, 04}.
     */
    public static byte[] intToBigBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * The low 16 bits, high byte first: 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] int2byte2(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Reads two bytes as an unsigned value, so (byte) 0xFF, (byte) 0xFE gives 65534.
     */
    public static int bytesToInt(byte hi, byte lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * Reads the first four bytes as a big-endian int.
     */
    public static int bytesToInt(byte[] bytes) {
        return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /**
     * The first len bytes as uppercase hex pairs separated by spaces, e.g. "0A FF".
     */
    public static String byte2HexStr(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }
}
