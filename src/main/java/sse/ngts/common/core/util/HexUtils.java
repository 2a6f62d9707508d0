/*
 * Turns bytes into upper-case hex text, two digits per byte, with the array versions built on
 * byteToHex.
 */
package sse.ngts.common.core.util;

public class HexUtils {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * 大写十六进制，null为"null"
	 */
	public static String byteArrayToHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		return byteArrayToHex(bytes, 0, bytes.length);
	}

	public static String byteArrayToHex(byte[] bytes, int offset, int length) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(length * 2);
		// Reads bytes offset to offset+length-1; a range past the array end throws
		// ArrayIndexOutOfBoundsException.
		for (int i = offset; i < offset + length; i++) {
			sb.append(byteToHex(bytes[i]));
		}
		return sb.toString();
	}

	public static String byteToHex(byte b) {
		// The & 0x0F drops the sign bits that b >> 4 copies in, so -1 gives "FF".
		return new String(new char[] { DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F] });
	}
}
