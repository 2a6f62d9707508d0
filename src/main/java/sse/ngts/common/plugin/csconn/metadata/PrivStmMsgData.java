/*
 * Models one private-stream broadcast message and converts it to and from a MINA ByteBuffer: a
 * fixed-size header, then an optional trade/order body. The platform value from CsConnContext
 * picks the header layout in the constructor and the body type in parse. A value of 0 gives the
 * 16-byte RobAppStreamMsgHdr, and any other value gives the 24-byte PbRobAppStreamMsgHdr, so the
 * platform must not change between constructing and parsing. Accessors hide the layout
 * differences, and values taken from the body fall back to 'X' or -1 when there is no
 * PrivStmMsgTcShtData body. The nested headers are inner classes and read the enclosing message's
 * body to set appDataLen when writing.
 */
package sse.ngts.common.plugin.csconn.metadata;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.util.ByteUtil;
import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.plugin.csconn.CsConnContext;

public class PrivStmMsgData implements BeNetData, NgtsConstant {

	public static final String VIRTUAL_MRKT_ID = "____";

	/** 竞价委托确认成交累计的私有流 */
    public static final String BCAST_RCV_TRD_CNF = "A";

    /** 报单委托确认的私有流 */
    public static final String BCAST_RCV_ODR_CNF = "B";

    /** 私密信息播发的私有流 */
    public static final String BCAST_RCV_PRIV_NEWS = "C";

    /** 报价委托(即申购和回购)确认的私有流 */
    public static final String BCAST_RCV_QUO_CNF = "D";

    /** 报价请求（即申购和回购，仅适用于做市商) */
    public static final String BCAST_RCV_QUO_REQ = "E";

    /** 场外交易确认的私有流 */
    public static final String BCAST_RCV_OTC_INF = "F";

    /** 备份节点名录的私有流 */
    public static final String BCAST_RCV_NT_ODR = "G";

    /** 备份节点名录的公共流（这个流就说明该消息没有私有数据，所以这个消息只有流控头） */
    public static final String BCAST_PUBLIC = "X";

	/**
	 * Fixed at construction; its concrete class decides the wire layout and where the broadcast
	 * type and end-of-stream marker come from.
	 */
	private PrivStreamMsgHdr hdr;
	/**
	 * Stays null when appDataLen is not positive or the buffer is exhausted right after the
	 * header.
	 */
	private PrivStmMsgTcData data = null;

	/**
	 * Touched only by setRecovered/isRecovered; parse and fillBuffer ignore it.
	 */
	private boolean isRecovered = false;
	/**
	 * Holds the last result of isBcastEOS(), which recomputes it on every call.
	 */
	private boolean isBcastEOS=false;

	/**
	 * The extended header tests its flag byte with ByteUtil.isBitSet at index 0. The short header
	 * treats an isix of 0 as the end marker, and since getIsix() returns -1 without a short body,
	 * a header-only message never counts as the end.
	 */
	public boolean isBcastEOS() {
		if(hdr instanceof PbRobAppStreamMsgHdr){
			PbRobAppStreamMsgHdr atphdr = (PbRobAppStreamMsgHdr)hdr;
			isBcastEOS = ByteUtil.isBitSet(atphdr.flag, 0);
		} else if(hdr instanceof RobAppStreamMsgHdr){
			isBcastEOS = getIsix()==0;
		} else isBcastEOS =  false;
		return isBcastEOS;
	}

	/**
	 * Reads from the buffer's current position and advances it past the header and any body.
	 */
	public static PrivStmMsgData parseMsg(ByteBuffer in) {
		PrivStmMsgData msg = new PrivStmMsgData();
		msg.parse(in);
		return msg;
	}

	public PrivStmMsgData() {
		if(CsConnContext.getInstance().getPlatform()==0){
			hdr = new RobAppStreamMsgHdr();
		} else {
			hdr = new PbRobAppStreamMsgHdr();
		}
		data = null;
	}

	@Override
	public void fillBuffer(ByteBuffer buffer) {
		// The header goes first because its fillBuffer sets appDataLen from the current body
		// before writing it.
		hdr.fillBuffer(buffer);
		if (data != null)
			data.fillBuffer(buffer);
	}

	/**
	 * 在AppDataLen之后的消息流序号
	 */
	public int getAppStreamSeqNo() {
		return hdr.appStreamSeqNo;
	}

	/**
	 * The extended header reports its 2-byte extBcastTyp here, not its 1-byte bcastType; bytes are
	 * decoded with the default charset.
	 */
	public String getBcastType() {
		if(hdr instanceof PbRobAppStreamMsgHdr){
			return new String(((PbRobAppStreamMsgHdr)hdr).extBcastTyp);
		} else {
			return new String(hdr.bcastType);
		}
	}

	public char getBsCod() {
		if (data == null)
			return 'X';
		if (data instanceof PrivStmMsgTcShtData) {
			return ((PrivStmMsgTcShtData) data).getBuyCod();
		} else if (data instanceof PbPrivStmMsgTcData) {
			return 'X';
		}
		return 'X';
	}

	public void setData(PrivStmMsgTcData data){
		this.data = data;
	}
	
	public PrivStmMsgTcData getData() {
		return data;
	}

	/**
	 * -1 means there is no short body, so only a real 0 can mark the end of the stream in
	 * isBcastEOS.
	 */
	public short getIsix() {
		if (data == null)
			return -1;
		if (data instanceof PrivStmMsgTcShtData) {
			return ((PrivStmMsgTcShtData) data).getIsix();
		} else if (data instanceof PbPrivStmMsgTcData) {
			return -1;
		}
		return -1;
	}

	/**
	 * 私有流广播的会员
	 */
	public byte[] getMemberId() {
		return hdr.memberId;
	}

	/**
	 * 市场标识
	 */
	public byte[] getMrktId() {
		return hdr.mrktId;
	}

	protected String getName() {
		return PrivStmMsgData.class.getSimpleName();
	}

	/**
	 * Parses the 4-byte market id as a decimal after trimming spaces, so " 12 " gives 12. A
	 * non-numeric id such as VIRTUAL_MRKT_ID throws NumberFormatException.
	 */
	public short getSetId() {
		return Short.parseShort(new String(hdr.mrktId).trim());
	}

	public int getTradeNumber() {
		if (data == null)
			return -1;
		if (data instanceof PrivStmMsgTcShtData) {
			return ((PrivStmMsgTcShtData) data).getShtTrdNo();
		} else if (data instanceof PbPrivStmMsgTcData) {
			return -1;
		}
		return -1;
	}

	public void setAppStreamNo(int no){
		hdr.appStreamSeqNo = no;
	}
	
	/**
	 * Bytes are written as given, so the member id must encode to 5 bytes and the market id to 4
	 * to keep the header at the size length() reports.
	 */
	public void setMemberId(String memberId) {
		hdr.memberId = memberId.getBytes();
	}

	public void setMarketId(String marketId){
		hdr.mrktId = marketId.getBytes();
	}

	/**
	 * The extended header stores this in its 2-byte extBcastTyp, and the short header in its
	 * 1-byte bcastType.
	 */
	public void setBcastType(String bcastType) {
		if(hdr instanceof PbRobAppStreamMsgHdr){
			((PbRobAppStreamMsgHdr)hdr).extBcastTyp = bcastType.getBytes();
		} else {
			hdr.bcastType = bcastType.getBytes();
		}
	}
	
	/**
	 * Has no effect on the short header, which has no flag byte.
	 */
	public void setFlag(byte flag) {
		if(hdr instanceof PbRobAppStreamMsgHdr){
			((PbRobAppStreamMsgHdr)hdr).flag = flag;
		}
	}
	
	@Override
	public int length() {
		return hdr.length() + (data == null ? 0 : data.length());
	}

	@Override
	public void parse(ByteBuffer in) {
		if (in.remaining() <= 0)
			return;
		hdr.parse(in);
		if (in.remaining() <= 0)
			return;
		// Only the sign of appDataLen matters; the number of body bytes read is fixed by the body
		// class.
		if (hdr.appDataLen <= 0)
			return;
		if(CsConnContext.getInstance().getPlatform()==0){
			data = new PrivStmMsgTcShtData();
		} else {
			data = new PbPrivStmMsgTcData();
		}
		if (null != data) {
			data.parse(in);
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getName()).append("[").append(
				"length=").append(length()).append(", hdr:").append(hdr).append(
				";data:").append((data == null ? "" : data)).append("]").toString();
	}

	public boolean isRecovered() {
		return isRecovered;
	}

	public void setRecovered(boolean isRecovered) {
		this.isRecovered = isRecovered;
	}
	
	/**
	 * This inner class shadows the top-level PrivStreamMsgHdr within this file, which lets
	 * subclasses read the enclosing message's data.
	 */
	abstract class PrivStreamMsgHdr implements BeNetData, NgtsConstant {
		protected short appDataLen;
		protected byte[] memberId = new byte[5]; // 用来控制客户端是否处理
		protected byte[] mrktId = new byte[4]; // 市场标识\n 70：OTC（固定收益）
		protected byte[] bcastType = new byte[1];
		protected int appStreamSeqNo;// 在AppDataLen之后的消息流序号
	}

	class RobAppStreamMsgHdr extends PrivStreamMsgHdr {
		public RobAppStreamMsgHdr() {
		}

		@Override
		public void fillBuffer(ByteBuffer buffer) {
			// Recomputed on every write, overwriting any parsed value; it is 0 when there is no
			// body.
			appDataLen = (data == null ? 0 : (short) data.length());
			buffer.putShort(appDataLen);
			buffer.put(memberId);
			buffer.put(mrktId);
			buffer.put(bcastType);
			buffer.putInt(appStreamSeqNo);
		}

		@Override
		public int length() {
			// 2 + 5 + 4 + 1 + 4 bytes, in the order used by fillBuffer and parse.
			return 16;
		}

		@Override
		public void parse(ByteBuffer in) {
			if (in.remaining() <= 0)
				return;
			appDataLen = in.getShort();
			in.get(memberId);
			in.get(mrktId);
			in.get(bcastType);
			appStreamSeqNo = in.getInt();
		}

		@Override
		public String toString() {
			return "RobAppStreamMsgHdr{appDataLen=" + appDataLen
					+ ",memberId=" + new String(memberId) + ",mrktId="
					+ new String(mrktId) + ",bcastType="
					+ new String(bcastType) + ",appStreamSeqNo="
					+ appStreamSeqNo  + "}";
		}
	}

	class PbRobAppStreamMsgHdr extends PrivStreamMsgHdr {
		/**
		 * These follow appStreamSeqNo on the wire; fill is carried through but never interpreted.
		 */
		protected byte[] extBcastTyp = new byte[2];
		protected byte flag;
		protected byte[] fill = new byte[5];

		public PbRobAppStreamMsgHdr() {
		}

		@Override
		public void fillBuffer(ByteBuffer buffer) {
			appDataLen = (data == null ? 0 : (short) data.length());
			buffer.putShort(appDataLen);
			buffer.put(memberId);
			buffer.put(mrktId);
			buffer.put(bcastType);
			buffer.putInt(appStreamSeqNo);
			buffer.put(extBcastTyp);
			buffer.put(flag);
			buffer.put(fill);
		}

		@Override
		public int length() {
			// The 16 bytes of the short layout plus 2 + 1 + 5.
			return 24;
		}

		@Override
		public void parse(ByteBuffer in) {
			if (in.remaining() <= 0)
				return;

			appDataLen = in.getShort();
			in.get(memberId);
			in.get(mrktId);
			in.get(bcastType);
			appStreamSeqNo = in.getInt();
			in.get(extBcastTyp);
			flag = in.get();
			in.get(fill);
		}

		@Override
		public String toString() {
			return PbRobAppStreamMsgHdr.class.getSimpleName() + "{"
					+ "appDataLen=" + appDataLen
					+ ",memberId=" + new String(memberId) + ",mrktId="
					+ new String(mrktId) + ",extBcastTyp="
					+ new String(extBcastTyp) + ",flag="
					+ HexUtils.byteToHex(flag) + ",appStreamSeqNo="
					+ appStreamSeqNo + "}";
		}
	}
}
