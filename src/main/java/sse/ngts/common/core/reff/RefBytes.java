/*
 * Package-private helpers the record parsers use to read trimmed ASCII text, big-endian shorts and
 * 'Y' flags at a given offset.
 */
package sse.ngts.common.core.reff;

import java.nio.charset.Charset;

/**
 * 参考数据记录的基本域读取：ASCII文本（去掉填充空格）和大端整数。
 */
final class RefBytes {
	static final Charset ASCII = Charset.forName("US-ASCII");

	private RefBytes() {
	}

	static String text(byte[] data, int offset, int length) {
		// trim strips leading as well as trailing spaces, along with any other control bytes at
		// either end.
		return new String(data, offset, length, ASCII).trim();
	}

	static short toShort(byte[] data, int offset) {
		// Bytes 0x01 0x02 give 258, and bytes 0xFF 0xFE give -2 after the cast to short.
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	static boolean flag(byte[] data, int offset) {
		return data[offset] == 'Y';
	}
}
