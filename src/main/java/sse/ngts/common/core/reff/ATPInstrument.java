/*
 * Decodes one route-table record into private fields that only getters expose. parseData reads
 * trimmed ASCII fields and a big-endian set id through RefBytes, and ATPRefData indexes the result
 * by security code and request type.
 */
package sse.ngts.common.core.reff;

/**
 * 路由表（表 'A'）：证券代码与请求类型到 RID、路由Set、isix 的映射。<br>
 * 21字节（平台3为23字节，证券代码占8字节）：<br>
 * securityID A6（平台3为A8） | reqID A3 | rid A5（数字） | routSetId 2字节大端 | isix A5（补零的数字）。
 */
public class ATPInstrument {
	private String securityID;
	private String reqID;
	private String rid;
	private short routSetId;
	private String isix;

	public static ATPInstrument parseData(byte[] record, int offset, int platform) {
		// Platform 3 widens the security code to 8 bytes, which shifts every later field by 2.
		int secLen = (platform == 3) ? 8 : 6;
		ATPInstrument r = new ATPInstrument();
		r.securityID = RefBytes.text(record, offset, secLen);
		offset += secLen;
		r.reqID = RefBytes.text(record, offset, 3);
		// With platform 1 and offset 0, reqID is at bytes 6–8, rid at 9–13, routSetId at 14–15 and
		// isix at 16–20, 21 bytes in all.
		r.rid = RefBytes.text(record, offset + 3, 5);
		r.routSetId = RefBytes.toShort(record, offset + 8);
		r.isix = RefBytes.text(record, offset + 10, 5);
		return r;
	}

	public String getSecurityID() {
		return securityID;
	}

	public String getReqID() {
		return reqID;
	}

	public String getRid() {
		return rid;
	}

	public short getRoutSetId() {
		return routSetId;
	}

	public String getIsix() {
		return isix;
	}

	@Override
	public String toString() {
		return "ATPInstrument[" + securityID + "/" + reqID + " rid=" + rid + " set=" + routSetId + " isix=" + isix + "]";
	}
}
