/*
 * Adds a request/response sub-header to the architecture header and body kept by BeNetMsg, and
 * places it between them on the wire. fillBuffer writes archHdr, then the sub-header, then data.
 * parseSubHdr reads only the sub-header, so the caller handles the parts around it. Setters write
 * straight into the single ReqRspHdr that each constructor creates, and getters read it back;
 * getComplCod also checks the first transaction-code byte. The header's text fields are
 * fixed-width byte arrays, and several setters ignore input that is too short for them.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetTxnCod;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

public class BeNetMsgReqRsp extends BeNetMsg
{
	public static final int BE_NMSG_REQRESP_LEN = 40;

	/**
	 * Fixed-layout sub-header: fillBuffer writes the fields in declaration order and parse reads
	 * them in the same order, so the two methods must change together.
	 */
	class ReqRspHdr implements BeNetData
	{
		private short missId;
		private short wstnId;
		private int connId;
		private long msgSeqNo;
		private int complCod;
		private int isix;
		private long resubmNo;
		private byte[] mrkt;
		private byte[] pbuId;
		private byte[] subGrp;
		private byte[] id;
		private byte reserved;

		public ReqRspHdr()
		{
			// These array sizes fix each field's width on the wire; setSessionName later replaces
			// pbuId, subGrp and id with new arrays.
			mrkt = new byte[MARKET_ID_LEN];
			pbuId = new byte[5];
			subGrp = new byte[3];
			id = new byte[3];
		}

		public void fillBuffer(ByteBuffer buffer)
		{
			buffer.putShort(missId);
			buffer.putShort(wstnId);
			buffer.putInt(connId);
			// Only the low 32 bits of msgSeqNo and the low 16 bits of complCod and isix are
			// written, and parse reads them back unsigned, so values up to 4294967295 and 65535
			// round-trip unchanged.
			buffer.putInt((int) msgSeqNo);
			buffer.putShort((short) complCod);
			buffer.putShort((short) isix);
			buffer.putLong(resubmNo);
			buffer.put(mrkt);
			buffer.put(pbuId);
			buffer.put(subGrp);
			buffer.put(id);
			buffer.put(reserved);
		}

		/**
		 * Returns the constant instead of summing the fields, so it has to be kept in step with
		 * the layout in fillBuffer.
		 */
		public int length()
		{
			return BE_NMSG_REQRESP_LEN;
		}

		public void parse(ByteBuffer in)
		{
			missId = in.getShort();
			wstnId = in.getShort();
			connId = in.getInt();
			msgSeqNo = in.getUnsignedInt();
			complCod = in.getUnsignedShort();
			isix = in.getUnsignedShort();
			resubmNo = in.getLong();
			// Each get fills the existing array completely and consumes exactly its length in
			// bytes.
			in.get(mrkt);
			in.get(pbuId);
			in.get(subGrp);
			in.get(id);
			reserved = in.get();
		}

		public String toString()
		{
			// pbuId is shown as text, while the other byte-array fields are shown in hex.
			return new StringBuilder().append(ReqRspHdr.class.getSimpleName())
					.append("{").append("missId=").append(missId)
					.append(",wstnId=").append(wstnId)
					.append(",connId=").append(connId)
					.append(",msgSeqNo=").append(msgSeqNo)
					.append(",complCod=").append(complCod)
					.append(",isix=").append(isix)
					.append(",resubmNo=").append(resubmNo)
					.append(",mrkt=").append(HexUtils.byteArrayToHex(mrkt))
					.append(",pbuId=").append(new String(pbuId))
					.append(",subGrp=").append(HexUtils.byteArrayToHex(subGrp))
					.append(",id=").append(HexUtils.byteArrayToHex(id))
					.append(",reserved=").append(reserved)
					.append("}").toString();
		}
	}

	/**
	 * Set only by the constructors; the no-arg constructor leaves it false.
	 */
	protected boolean isSync;
	private ReqRspHdr reqRspHdr;

	public BeNetMsgReqRsp()
	{
		isSync = false;
		reqRspHdr = new ReqRspHdr();
	}

	public BeNetMsgReqRsp(String txnCod, BeNetData data)
	{
		this(txnCod, data, false);
	}

	public BeNetMsgReqRsp(String txnCod, BeNetData data, boolean isSync)
	{
		super(txnCod, data);
		this.isSync = isSync;
		reqRspHdr = new ReqRspHdr();
	}

	/**
	 * The order must match the wire layout: architecture header, sub-header, body. data must be
	 * non-null, or a NullPointerException is thrown.
	 */
	public void fillBuffer(ByteBuffer buffer)
	{
		archHdr.fillBuffer(buffer);
		reqRspHdr.fillBuffer(buffer);
		data.fillBuffer(buffer);
	}

	/**
	 * Returns -1 when there is no sub-header. Otherwise it returns the header value, unless the
	 * first transaction-code byte marks an error type: NMSG_TYPE_ERROR forces 508 and
	 * NMSG_TYPE_APPL_ERROR forces 507, whatever the header holds.
	 */
	public int getComplCod()
	{
		if (reqRspHdr == null)
			return -1;
		int cod = reqRspHdr.complCod;
		byte txnCod[] = getTxnCod();
		if (txnCod[0] == BeNetTxnCod.NMSG_TYPE_ERROR)
			cod = 508;
		else
		if (txnCod[0] == BeNetTxnCod.NMSG_TYPE_APPL_ERROR)
			cod = 507;
		return cod;
	}

	/**
	 * Narrows connId to short, so values above 32767 wrap; getConnId returns the full int.
	 */
	public short getConnectionId()
	{
		return (short) reqRspHdr.connId;
	}

	public int getHeaderLength()
	{
		return super.getHeaderLength() + BE_NMSG_REQRESP_LEN;
	}

	public String getMsgId()
	{
		// Builds "wstnId_connId_msgSeqNo"; for example, 3, 17 and 1024 give "3_17_1024".
		return new StringBuilder().append(reqRspHdr.wstnId).append("_").append(reqRspHdr.connId).append("_").append(reqRspHdr.msgSeqNo).toString();
	}

	public byte[] getPbu()
	{
		return reqRspHdr.pbuId;
	}

	public long getRecnum()
	{
		return reqRspHdr.resubmNo;
	}

	public long getMsgSeqNo()
	{
		return reqRspHdr.msgSeqNo;
	}

	public int getConnId()
	{
		return reqRspHdr.connId;
	}

	public short getWstnId()
	{
		return reqRspHdr.wstnId;
	}

	public short getMissId()
	{
		return reqRspHdr.missId;
	}

	public int getReqRespType()
	{
		// Only messages whose first transaction-code byte is NMSG_TYPE_ACP_CONN can be multi-part.
		// The three DATREF codes give TYPE_REQUEST_MULTIPLE_DATA and the three RESREF codes give
		// TYPE_REQUEST_MULTIPLE_RESPONSE; everything else is TYPE_REQUEST_RESPONSE.
		if (archHdr.txnCod[0] == BeNetTxnCod.NMSG_TYPE_ACP_CONN)
		{
			if (BeNetUtils.cmpTxnCod(BeNetTxnCod.ACP_DATREF, archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_DATA;
			if (BeNetUtils.cmpTxnCod(BeNetTxnCod.ACP_RESREF, archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_RESPONSE;
			if (BeNetUtils.cmpTxnCod(BeNetTxnCod.ACP_DATREF_ATP, archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_DATA;
			if (BeNetUtils.cmpTxnCod(BeNetTxnCod.ACP_RESREF_ATP, archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_RESPONSE;
			if (BeNetUtils.cmpTxnCod(BeNetTxnCod.ACP_DATREF_OTH, archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_DATA;
			if (BeNetUtils.cmpTxnCod(BeNetTxnCod.ACP_RESREF_OTH, archHdr.txnCod))
				return TYPE_REQUEST_MULTIPLE_RESPONSE;
		}
		return TYPE_REQUEST_RESPONSE;
	}

	public boolean isSuccessful()
	{
		// Success means completion code 1, so the error transaction types (507 and 508) never
		// count as successful.
		return getComplCod() == 1;
	}

	public boolean isSync()
	{
		return isSync;
	}

	protected void parseSubHdr(ByteBuffer in)
	{
		reqRspHdr.parse(in);
	}

	public void setConnId(int connId)
	{
		if (reqRspHdr != null)
			reqRspHdr.connId = connId;
	}

	public void setIsix(short isix)
	{
		if (reqRspHdr != null)
			reqRspHdr.isix = isix;
	}

	public void setMissId(short missId)
	{
		// Keeps the base-class copy and the sub-header copy of missId in step.
		super.setMissId(missId);
		if (reqRspHdr != null)
			reqRspHdr.missId = missId;
	}

	public void setMkt(String mkt)
	{
		// mkt must encode to at least MARKET_ID_LEN bytes, or System.arraycopy throws
		// IndexOutOfBoundsException; any bytes beyond that are dropped.
		if (reqRspHdr != null)
			System.arraycopy(mkt.getBytes(), 0, reqRspHdr.mrkt, 0, MARKET_ID_LEN);
	}

	public void setMsgSeqNo(long seqNo)
	{
		if (reqRspHdr != null)
			reqRspHdr.msgSeqNo = seqNo;
	}

	public void setPbu(String pbu)
	{
		if (reqRspHdr == null)
			return;
		// A null value, or one shorter than 5 bytes, leaves pbuId unchanged; longer values are cut
		// to their first 5 bytes.
		if (pbu == null)
			return;
		byte ba[] = pbu.getBytes();
		if (ba.length < 5)
		{
			return;
		} else
		{
			System.arraycopy(ba, 0, reqRspHdr.pbuId, 0, 5);
		}
	}

	public void setResubmitNo(long resubmNo)
	{
		if (reqRspHdr != null)
			reqRspHdr.resubmNo = resubmNo;
	}

	public void setTrader(String trader)
	{
		if (reqRspHdr == null)
			return;
		// Needs at least 6 bytes, otherwise nothing changes. For example, "ABCDEFG" puts "ABC" in
		// subGrp and "DEF" in id, and "G" is dropped.
		if (trader == null)
			return;
		byte ba[] = trader.getBytes();
		if (ba.length < 6)
		{
			return;
		} else
		{
			System.arraycopy(ba, 0, reqRspHdr.subGrp, 0, 3);
			System.arraycopy(ba, 3, reqRspHdr.id, 0, 3);
		}
	}

	public void setWstnId(short wstnId)
	{
		if (reqRspHdr != null)
			reqRspHdr.wstnId = wstnId;
	}

	public void setComplCod(int complCod)
	{
		if (reqRspHdr != null)
			reqRspHdr.complCod = complCod;
	}

	public void setSessionName(String sName)
	{
		// Names that ValidityUtil rejects are ignored. Otherwise the name must be exactly 11
		// characters and is split 5/3/3 into pbuId, subGrp and id, as in "PPPPPSSSIII".
		if (!ValidityUtil.isValid(sName))
			return;
		if (sName.length() != 11)
		{
			throw new IllegalArgumentException((new StringBuilder()).append("The sessionName length is not 11, ").append("but [").append(sName.length()).append("]").toString());
		} else
		{
			super.setSessionName(sName);
			reqRspHdr.pbuId = sName.substring(0, 5).getBytes();
			reqRspHdr.subGrp = sName.substring(5, 8).getBytes();
			reqRspHdr.id = sName.substring(8, 11).getBytes();
		}
	}

	public String toString()
	{
		// reqRspHdr is left out of the text when it is null.
		return (new StringBuilder()).append("BeNetMsgReqResp[archHdr: ").append(archHdr).append(reqRspHdr != null ? (new StringBuilder()).append(";reqRspHdr: ").append(reqRspHdr).toString() : "").append(";data: ").append(data).append("]").toString();
	}
}
