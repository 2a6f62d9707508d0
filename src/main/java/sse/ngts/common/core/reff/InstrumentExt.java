/*
 * Decodes a trading-instrument extension record, keeping only its first six bytes, trimmed, as
 * instId; the remaining bytes are not read.
 */
package sse.ngts.common.core.reff;

/**
 * 交易标的扩展（表 'T'），21字节：instId A6 | 15字节保留。
 */
public class InstrumentExt {
	private String instId;

	public static InstrumentExt parseData(byte[] record, int offset) {
		InstrumentExt r = new InstrumentExt();
		r.instId = RefBytes.text(record, offset, 6);
		return r;
	}

	public String getInstId() {
		return instId;
	}
}
