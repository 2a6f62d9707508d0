/*
 * Builds and reads a short-form request/response message made of a ShtArchHdr, an 8-byte
 * VshtReqRspHdr and an optional data body. Outgoing, init fills both headers and fillBuffer writes
 * the header lengths plus the body length into msgLen before writing the headers and the body in
 * order. Incoming, parse reads both headers and then initData builds a body from the request id,
 * the length left over, the completion code and the direction. The direction given at construction
 * decides whether the second header carries a resubmit number or a completion code.
 */
package sse.ngts.common.plugin.csconn.msg;

import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 * VS平台短交易电文：ShtArchHdr + VshtReqRspHdr(8字节) + 数据域。
 */
public class VSBeNetMsgReqRsp implements BeNetPkgData, BeNetShtData
{


	/**
	 * VS的resubmitNo只有5个字节。
	 */
	public static final long MAX_RESUBMIT_NO = 0xFFFFFFFFFFL;
	//5位PBU + 3位0 + 000~127的交易员号
	private static Pattern 	patternPbu = Pattern
			.compile("\\d{5}0{3}((0\\d{2})|(1[01]\\d)|(12[0-7]))");

	/**
	 * Both checks must pass: the number must fit in five bytes, and the user must be five digits,
	 * three zeros and a trader number from 000 to 127, so "12345000127" passes and "12345000128"
	 * fails.
	 */
	public static boolean isShortValid(String user, long resubmitNo) {
		if (resubmitNo > MAX_RESUBMIT_NO)
			return false;
		if (!patternPbu.matcher(user).matches()) 
			return false;
		return true;
	}

	// --------------------------------------------------------
	private ShtArchHdr arHdr = null;
	private VshtReqRspHdr rrHdr = null;

	private BeNetData data = null;

	/**
	 * Only the three-argument constructor sets this flag.
	 */
	protected boolean isSync = false;
	
	public VSBeNetMsgReqRsp(byte direction){
		this(direction, null);
	}
	public VSBeNetMsgReqRsp(byte direction, BeNetData data) {
		super();
		this.arHdr = new ShtArchHdr();
		this.rrHdr = new VshtReqRspHdr(direction);
		this.data = data;
	}
	public VSBeNetMsgReqRsp(byte direction, BeNetData data, boolean isSync) {
		this(direction, data);
		this.isSync = isSync;
	}
	public void fillBuffer(ByteBuffer buffer) {
		int len = length();
		// OR-ing with 0xFFFF8000 and casting to short keeps the low 15 bits of the length and sets
		// the top bit. For example, a length of 40 becomes 0x8028.
		arHdr.msgLen = (short) (len | 0xFFFF8000);
		arHdr.fillBuffer(buffer);

		this.rrHdr.fillBuffer(buffer);

		if (data != null)
			data.fillBuffer(buffer);
	}

	public int getComplCod() {
		return rrHdr.getComplCod();
	}

	public short getConnectionId() {
		return arHdr.connId;
	}

	public BeNetData getData() {
		return data;
	}

	public int getDwSltNo() {
		return arHdr.dwSltNo;
	}
	public String getMsgId() {
		return this.arHdr.getMsgId();
	}
	public short getIsix() {
		return arHdr.isix;
	}

	public short getArchFlg() {
		return arHdr.archFlg;
	}

	/**
	 * Rebuilds the five-byte big-endian resubmit number. The mask 0xFF stops sign extension, so
	 * bytes 00 00 00 01 02 give 258.
	 */
	public long getRecnum() {
		long recnum = 0;
		for (byte b : rrHdr.resubmNo)
			recnum = (recnum << 8) | (b & 0xFF);
		return recnum;
	}
	public short getReqID() {
		return arHdr.reqId;
	}

	/**
	 * Puts the 17-bit PBU back together. For PBU 70000 (0x11170), pbuId holds 0x1170 and userId
	 * has bit 0x80 set, and shifting that bit left by 9 gives 0x10000, so the result is again
	 * "70000".
	 */
	public String getPbuId() {
		//PBU超出16位时，0x10000位在userId的0x80位
		return "" + ((rrHdr.pbuId & 0x0FFFF) | ((rrHdr.userId & 0x80) << 9));
	}
	private long resubmitNo;
	private String sessionName;
	public String getSessionName() {
		return this.sessionName;
	}

	/**
	 * This message type has no transaction code, so the call always fails.
	 */
	public byte[] getTxnCod() {
		throw new UnsupportedOperationException();
	}

	public void setDirection(byte direction) {
		rrHdr.setDirection(direction);
	}

	public void init(short dwSltNo, short reqId, short setId, short isix,
			short wstnId, short connId) {
		arHdr.dwSltNo = dwSltNo;
		arHdr.reqId = reqId;
		arHdr.setId = setId;
		arHdr.isix = isix;
		arHdr.wstnId = wstnId;
		arHdr.connId = connId;
	}
	/**
	 * Copies exactly five bytes, so resubmNo needs at least five elements.
	 */
	public void init(short dwSltNo, short reqId, short setId, short isix,
			short wstnId, short connId, short pbuId, short userId, byte[] resubmNo) {
		arHdr.dwSltNo = dwSltNo;
		arHdr.reqId = reqId;
		arHdr.setId = setId;
		arHdr.isix = isix;
		arHdr.wstnId = wstnId;
		arHdr.connId = connId;
		
		rrHdr.pbuId = pbuId;
		rrHdr.userId = userId;
		
		System.arraycopy(resubmNo, 0, rrHdr.resubmNo, 0, 5);
	}
	/**
	 * The first five characters of the user are the PBU and the rest is the trader number. When
	 * the PBU is wider than 16 bits, the trader is cut to 7 bits so that bit 0x80 can carry the
	 * PBU's bit 0x10000. The resubmit number is then split big-endian into five bytes, which drops
	 * any bits above bit 39.
	 */
	public void init(String username , long resubmitNo) {
		sessionName = username;
		int iPbu = Integer.parseInt(username.substring(0, 5));
		rrHdr.pbuId = (short) (0x0FFFF & iPbu);
		int iTrader = Integer.parseInt(username.substring(5));
		if (iPbu > 0x0FFFF) 
			//PBU超出16位时，0x10000位放入userId
			rrHdr.userId = (short) ((iTrader & 0x7F) | ((iPbu & 0x10000) >> 9));
		else 
			rrHdr.userId = (short) (iTrader);
		rrHdr.resubmNo[0] = (byte) ((resubmitNo & 0xFF_00000000L) >> 32);
		rrHdr.resubmNo[1] = (byte) ((resubmitNo & 0x00_FF000000L) >> 24);
		rrHdr.resubmNo[2] = (byte) ((resubmitNo & 0x00_00FF0000L) >> 16);
		rrHdr.resubmNo[3] = (byte) ((resubmitNo & 0x00_0000FF00L) >> 8);
		rrHdr.resubmNo[4] = (byte) ((resubmitNo & 0x00_000000FFL));
		
		this.resubmitNo = resubmitNo;
	}

	private int initData() {
		if (data == null) {
			// The body length is what remains of msgLen after both headers. A zero or negative
			// length still creates a data object, but parse then skips reading it. A body passed
			// to the constructor reports its own length instead.
			int dataLen = arHdr.msgLen - arHdr.length() - rrHdr.length();
			data = BeNetUtils.createDataByReqId(arHdr.reqId, dataLen,
					rrHdr.complCod, rrHdr.direction);
			return dataLen;
		} else {
			return data.length();
		}
	}

	public boolean isPackaged() {
		return true;
	}

	public boolean isRequestResponse() {
		return true;
	}

	/**
	 * Only completion code 1 counts as success.
	 */
	public boolean isSuccessful() {
		return getComplCod() == 1;
	}

	public int length() {
		return arHdr.length() + rrHdr.length()
				+ ((data == null) ? 0 : data.length());
	}

	/**
	 * The headers are read first because initData needs reqId and msgLen from arHdr and complCod
	 * and direction from rrHdr.
	 */
	public void parse(ByteBuffer in) {
		arHdr.parse(in);
		rrHdr.parse(in);

		int dataLen = initData();
		if (dataLen > 0)
			data.parse(in);
	}

	/**
	 * Same as parse(in), except that arHdr receives the message length from the caller.
	 */
	public void parse(ByteBuffer in, short messageLength) {
		arHdr.parse(in, messageLength);
		rrHdr.parse(in);

		int dataLen = initData();
		if (dataLen > 0)
			data.parse(in);
	}

	public void setMsgSeqNo(long seqNo) {
		arHdr.msgSeqNo = seqNo;
	}

	public String toString() {
		return "BeNetVSMsgReqRsp[arHdr:" + arHdr + ";rrHdr:" + rrHdr + ";data:"
				+ data + "]";
	}
	public void setComplCode(int compCode) {
		rrHdr.complCod = compCode;
	}
	public boolean isSync() {
		return this.isSync;
	}
}
