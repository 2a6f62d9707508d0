/*
 * Decodes an index extension record, keeping only its first six bytes, trimmed, as instId; the
 * remaining bytes are not read.
 */
package sse.ngts.common.core.reff;

/**
 * 指数标的扩展（表 'X'），19字节：instId A6 | 13字节保留。
 */
public class IndexInstrExt {
	private String instId;

	public static IndexInstrExt parseData(byte[] record, int offset) {
		IndexInstrExt r = new IndexInstrExt();
		r.instId = RefBytes.text(record, offset, 6);
		return r;
	}

	public String getInstId() {
		return instId;
	}
}
