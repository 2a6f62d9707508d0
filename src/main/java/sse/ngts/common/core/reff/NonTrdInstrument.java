/*
 * Decodes one non-tradable instrument record into four trimmed text fields. baseInstrument starts
 * null and is linked by the caller through setBaseInstrument.
 */
package sse.ngts.common.core.reff;

/**
 * 非交易标的（表 '2'，如申购、配售代码），15字节：<br>
 * nonTrdIsinCod A6 | newInstId A6（所属交易标的的instId） | bizTyp A2 | buyCod A1。<br>
 * 非交易代码本身即其旧标的代码（oldInstId）。
 */
public class NonTrdInstrument {
	private String nonTrdIsinCod;
	private String newInstId;
	private String bizTyp;
	private String buyCod;
	private Instrument baseInstrument;

	public static NonTrdInstrument parseData(byte[] record, int offset) {
		NonTrdInstrument r = new NonTrdInstrument();
		r.nonTrdIsinCod = RefBytes.text(record, offset, 6);
		r.newInstId = RefBytes.text(record, offset + 6, 6);
		r.bizTyp = RefBytes.text(record, offset + 12, 2);
		// Offsets 0, 6, 12 and 14, with widths 6, 6, 2 and 1, span the 15 bytes.
		r.buyCod = RefBytes.text(record, offset + 14, 1);
		return r;
	}

	public String getNonTrdIsinCod() {
		return nonTrdIsinCod;
	}

	/**
	 * Returns the same field as getNonTrdIsinCod.
	 */
	public String getOldInstId() {
		return nonTrdIsinCod;
	}

	public String getNewInstId() {
		return newInstId;
	}

	public String getBizTyp() {
		return bizTyp;
	}

	public String getBuyCod() {
		return buyCod;
	}

	public void setBaseInstrument(Instrument baseInstrument) {
		this.baseInstrument = baseInstrument;
	}
}
