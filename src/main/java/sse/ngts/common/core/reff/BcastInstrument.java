/*
 * Decodes one broadcast-type record. parseData reads a big-endian set id, a trimmed two-byte type
 * and three single-byte flags at fixed offsets, and ATPRefData indexes the result by set and type.
 */
package sse.ngts.common.core.reff;

/**
 * 广播类型表（表 'B'），7字节：<br>
 * routSetid 2字节大端 | bcastType A2 | hasBcast A1 | shared A1 | pullAndPush A1（后三者 'Y' 为真）。
 */
public class BcastInstrument {
	private short routSetid;
	private String bcastType;
	private boolean hasBcast;
	private boolean bcastShared;
	private boolean bcastPullAndPushMode;

	public static BcastInstrument parseData(byte[] record, int offset) {
		BcastInstrument r = new BcastInstrument();
		r.routSetid = RefBytes.toShort(record, offset);
		r.bcastType = RefBytes.text(record, offset + 2, 2);
		// Only an exact 'Y' byte counts as true; 'y', 'N', a space or any other byte gives false.
		r.hasBcast = RefBytes.flag(record, offset + 4);
		r.bcastShared = RefBytes.flag(record, offset + 5);
		r.bcastPullAndPushMode = RefBytes.flag(record, offset + 6);
		return r;
	}

	public short getRoutSetid() {
		return routSetid;
	}

	public String getBcastType() {
		return bcastType;
	}

	public boolean hasBcast() {
		return hasBcast;
	}

	/** 共享广播（公共数据流，所有PBU共用） */
	public boolean isBcastShared() {
		return bcastShared;
	}

	/** 推送且可拉取补齐 */
	public boolean isBcastPullAndPushMode() {
		return bcastPullAndPushMode;
	}
}
