/*
 * Static bit and byte helpers; convertByteArrayToBitString builds on isBitSet.
 */
package sse.ngts.common.core.util;

public class ByteUtil {
	/**
	 * 第pos位(0为最低位)是否为1
	 */
	public static boolean isBitSet(byte b, int pos) {
		return (b & (1 << pos)) != 0;
	}

	/**
	 * 大端序的2字节
	 */
	public static byte[] getBytesFromShort(short s) {
		// Example: 0x1234 gives {0x12, 0x34}.
		return new byte[] { (byte) (s >> 8), (byte) s };
	}

	/**
	 * 每字节8个'0'/'1'，高位在前
	 */
	public static String convertByteArrayToBitString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 8);
		for (byte b : bytes) {
			// Bit 7 first, so 0x05 becomes "00000101".
			for (int i = 7; i >= 0; i--) {
				sb.append(isBitSet(b, i) ? '1' : '0');
			}
		}
		return sb.toString();
	}
}
