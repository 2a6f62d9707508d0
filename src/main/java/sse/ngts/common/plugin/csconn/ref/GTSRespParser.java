/*
 * Decodes a GTS response body by position: three 8-byte time values, a 4-byte last-update value, a
 * 2-character type code, a 2-byte phase count, then one 4-byte begin and one 4-byte end per phase.
 * Whatever bytes remain become the "msgBe" text. Numbers are read big-endian and signed and stored
 * as decimal strings. For example, the count sits at offsets 30 and 31, phases start at 32, and
 * with two phases the text starts at 48.
 */
package sse.ngts.common.plugin.csconn.ref;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * 交易时间段查询响应解析，按固定长度的字段依次进行解析。<br>
 */
public class GTSRespParser {
	
	
	private final static int TRD_TYP_COD_LEN = 2;
	private final static int SYN_TIME_LEN = 4 * 2;
	private final static int TIME_LST_UPD_LEN = 4;
	private final static int TIME_GROUP_CNT_LEN = 2;
	private final static int TRD_PHS_STRT_TIM_LEN = 4;
	private final static int TRD_PHS_END_TIM_LEN = 4;
	
	public Map<String, String> parse(byte[] respData) {
		Map<String, String> piecesMap = new HashMap<String, String>();
		int offset = 0;

		piecesMap.put("tim1", getBinaryValue(respData, offset, SYN_TIME_LEN));
		offset += SYN_TIME_LEN;
		piecesMap.put("tim2", getBinaryValue(respData, offset, SYN_TIME_LEN));
		offset += SYN_TIME_LEN;
		piecesMap.put("tim3", getBinaryValue(respData, offset, SYN_TIME_LEN));
		offset += SYN_TIME_LEN;
		piecesMap.put("dateLstUpdDat", getBinaryValue(respData, offset, TIME_LST_UPD_LEN));
		offset += TIME_LST_UPD_LEN;
		
		piecesMap.put("trdTypCod", getStringValue(respData, offset, TRD_TYP_COD_LEN));
		offset += TRD_TYP_COD_LEN;
		
		String phaseNo = getBinaryValue(respData, offset, TIME_GROUP_CNT_LEN);
		piecesMap.put("phaseNo", phaseNo);
		offset += TIME_GROUP_CNT_LEN;
		
		// For an empty array getBinaryValue returns "", and parseInt then throws
		// NumberFormatException.
		int pn = Integer.parseInt(phaseNo);
		for (int i=1; i<=pn; i++) {
			piecesMap.put("beginTime" + i, getBinaryValue(respData, offset, TRD_PHS_STRT_TIM_LEN));
			offset += TRD_PHS_STRT_TIM_LEN;
			piecesMap.put("endTime" + i, getBinaryValue(respData, offset, TRD_PHS_END_TIM_LEN));
			offset += TRD_PHS_END_TIM_LEN;
		}
		
		// If nothing follows the last phase, the length is zero and "msgBe" is "".
		int beMsgLen = respData.length - offset;
		piecesMap.put("msgBe", getStringValue(respData, offset, beMsgLen));
		offset += beMsgLen;
		
		return piecesMap;
	}

	/**
	 * 按大端序读取1、2、4或8字节的整数域，其他长度返回空串。
	 * 
	 * @param val 域值
	 * @param offset 域的偏移量
	 * @param length 域的长度
	 */
	private String getBinaryValue(byte[] val, int offset, int length) {
		// Returns "" for a null or empty array. Widths other than 1, 2, 4 and 8 also give "".
		if (val == null || val.length == 0)
			return "";
		// A single byte is signed, so 0xFF gives "-1".
		if (length == 1)
			return val[offset] +"";
		// The field is copied into a buffer of its own, so every read starts at position 0.
		ByteBuffer buf = ByteBuffer.allocate(length);
		buf.put(val, offset, length);
		buf.position(0);
		buf.order(ByteOrder.BIG_ENDIAN);
		if (length == 2) {
			return buf.getShort() + "";
		} else if (length == 4) {

			return buf.getInt() + "";
		}else if (length == 8) {
			return buf.getLong() + "";
		}
		
		return "";
	}
	
	private String getStringValue(byte[] val, int offset, int length) {
		if (length <= 0)
			return "";
		// The bytes are decoded with the platform default charset.
		return new String(val, offset, length);
	}
}
