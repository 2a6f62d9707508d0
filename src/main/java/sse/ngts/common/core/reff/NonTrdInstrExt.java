/*
 * Decodes a non-trading extension record, keeping only its first six bytes, trimmed, as legInstId;
 * the remaining bytes are not read.
 */
package sse.ngts.common.core.reff;

/**
 * 非交易标的扩展（表 'N'），14字节：legInstId A6 | 8字节保留。
 */
public class NonTrdInstrExt {
	private String legInstId;

	public static NonTrdInstrExt parseData(byte[] record, int offset) {
		NonTrdInstrExt r = new NonTrdInstrExt();
		r.legInstId = RefBytes.text(record, offset, 6);
		return r;
	}

	public String getLegInstId() {
		return legInstId;
	}
}
