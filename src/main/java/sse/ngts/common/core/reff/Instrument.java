/*
 * Decodes one tradable-instrument record into trimmed text fields and a big-endian set id. The
 * extension link stays null until setInstrExt is called.
 */
package sse.ngts.common.core.reff;

/**
 * 交易标的（表 '3'），19字节：<br>
 * instId A6 | isinCod A6 | isix A5（补零的数字） | setId 2字节大端。<br>
 * 市场代码即4位补零的setId（与私有流的mrktId一致）。
 */
public class Instrument {
	private String instId;
	private String isinCod;
	private String isixAscii;
	private short setId;
	private InstrumentExt instrExt;

	public static Instrument parseData(byte[] record, int offset) {
		Instrument r = new Instrument();
		r.instId = RefBytes.text(record, offset, 6);
		r.isinCod = RefBytes.text(record, offset + 6, 6);
		r.isixAscii = RefBytes.text(record, offset + 12, 5);
		// Fields at offsets 0, 6 and 12, plus the 2-byte set id at 17, cover the 19 bytes.
		r.setId = RefBytes.toShort(record, offset + 17);
		return r;
	}

	public String getInstId() {
		return instId;
	}

	public String getIsinCod() {
		return isinCod;
	}

	public String getIsixAscii() {
		return isixAscii;
	}

	public short getSetId() {
		return setId;
	}

	public String getMktId() {
		// Zero-pads to four digits, so setId 12 gives "0012".
		return String.format("%04d", setId);
	}

	public void setInstrExt(InstrumentExt instrExt) {
		this.instrExt = instrExt;
	}
}
