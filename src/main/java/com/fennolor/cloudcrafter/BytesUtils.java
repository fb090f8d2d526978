package com.fennolor.cloudcrafter;

/**
 * Byte helpers for the lamp's 55 AA frames. Multi-byte values are big-endian.
 */
public class BytesUtils {

	/**
	 * Hex pairs separated by spaces, e.g. {0x55, 0xAA} gives "55 AA".
	 */
	public static String BytesToString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * A new array holding a followed by b.
	 */
	public static byte[] appendToByteArray(byte[] a, byte[] b) {
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * The two bytes at offset, high byte first; the frame's command is at offset 3.
	 */
	public static short byteToShort(byte[] bytes, int offset) {
		return (short) (((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF));
	}
}
