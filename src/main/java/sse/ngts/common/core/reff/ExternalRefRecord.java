/*
 * Decodes a GBK text record with a length prefix. getLength lets a parser step over the record
 * body, and parseData returns the record with no table id, which the caller fills in with
 * setTablIdCod.
 */
package sse.ngts.common.core.reff;

import java.nio.charset.Charset;

/**
 * 外部参考数据记录（未定义的表标识），变长：<br>
 * 文本长度 2字节大端 | 文本（GBK）。表标识由调用者设置。
 */
public class ExternalRefRecord {
	private static final Charset GBK = Charset.forName("GBK");

	private String tablIdCod;
	private String text;

	public ExternalRefRecord(String tablIdCod, String text) {
		this.tablIdCod = tablIdCod;
		this.text = text;
	}

	/** 记录体（表标识之后）的字节数 */
	public static int getLength(byte[] data, int index) {
		// The mask reads the prefix as unsigned, 0–65535; prefix bytes 0x00 0x05 give 7, that is
		// two prefix bytes plus five text bytes.
		return 2 + (RefBytes.toShort(data, index) & 0xFFFF);
	}

	public static ExternalRefRecord parseData(byte[] record, int offset) {
		int len = RefBytes.toShort(record, offset) & 0xFFFF;
		return new ExternalRefRecord(null, new String(record, offset + 2, len, GBK));
	}

	public String getTablIdCod() {
		return tablIdCod;
	}

	public void setTablIdCod(String tablIdCod) {
		this.tablIdCod = tablIdCod;
	}

	public String getText() {
		return text;
	}
}
