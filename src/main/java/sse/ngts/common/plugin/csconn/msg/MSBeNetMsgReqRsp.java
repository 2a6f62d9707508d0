/*
 * Frames one request or response message as a 20-byte archive header, a 19-byte request/response
 * header and an optional body, and turns it into bytes and back. The direction given at
 * construction goes to the request/response header, where it decides whether that header carries
 * resubmNo or complCod. Before sending, init fills the header fields, setMsgSeqNo sets the
 * sequence number, and fillBuffer writes the headers and then the body. On receipt, parse reads
 * both headers first and then creates and reads a body chosen by reqId if none was set. The
 * getters read straight from the two headers, so they show whatever was last set or parsed.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 * 接入工控机消息数据报通用格式
 * 使用通用的最短数据消息头（ShtArchHdr）和相应消息（MshtReqRspHdr）。
 * reqId,setId, isix , archFlg,  complCod（仅响应消息）
 * wstnId, connId(以上两者唯一) msgSeqNo(在client或server端的唯一标识)
 */
public class MSBeNetMsgReqRsp implements BeNetPkgData, BeNetShtData {
    /**
     * 工控机最短消息数据头。
     * 包含请求号（reqId）、归档标识（archFlg）、序列号(msgSeqNo)等信息。
     */
    private ShtArchHdr arHdr = null;

    /**
     * 请求/响应数据信息头，包含PBU标识 （pbuId, subGrp , id），请求时带重推号，响应时带返回码。
     */
    private MshtReqRspHdr rrHdr = null;

    /**
     * 包含的数据主体
     */
    private BeNetData data = null;

    /**
     * 是否同步消息
     */
    protected boolean isSync = false;

    public MSBeNetMsgReqRsp(byte direction)
    {
        this(direction, null);
    }

    public MSBeNetMsgReqRsp(byte direction, BeNetData data)
    {
        this(direction, data, false);
    }

    /**
     * Each message gets its own headers. The direction is kept by the request/response header, and
     * data may stay null until parse builds a body.
     */
    public MSBeNetMsgReqRsp(byte direction, BeNetData data, boolean isSync)
    {
        arHdr = new ShtArchHdr();
        rrHdr = new MshtReqRspHdr(direction);
        this.data = data;
        this.isSync = isSync;
    }

    public void fillBuffer(ByteBuffer buffer)
    {
        // msgLen is recomputed from the current parts on every fill, so a replaced body is
        // counted. A 61-byte body gives 20 + 19 + 61 = 100, and the short cast keeps only the low
        // 16 bits.
        int len = this.length();
        arHdr.msgLen = (short)(len | 0);
        arHdr.fillBuffer(buffer);
        rrHdr.fillBuffer(buffer);
        // A null body writes the headers only, which matches length() counting it as 0.
        if (data != null)
        {
            data.fillBuffer(buffer);
        }

    }

    public int getComplCod()
    {
        return rrHdr.getComplCod();
    }

    public short getConnectionId()
    {
        return arHdr.connId;
    }

    public BeNetData getData()
    {
        return this.data;
    }

    public int getDwSltNo()
    {
        return arHdr.dwSltNo;
    }

    /**
     * Joins wstnId, connId and msgSeqNo with underscores; for example 3, 7 and 42 give "3_7_42".
     */
    public String getMsgId()
    {
        return arHdr.getMsgId();
    }

    public long getRecnum()
    {
        return rrHdr.resubmNo;
    }

    public short getReqID()
    {
        return arHdr.reqId;
    }

    public short getWstnId()
    {
        return arHdr.wstnId;
    }

    public long getResubmNo()
    {
        return rrHdr.resubmNo;
    }

    public long getMsgSeqNo()  {
    	return arHdr.msgSeqNo;
    }
    
    public short getSetId() {
    	return arHdr.setId;
    }
    
    public short getIsix() {
    	return arHdr.isix;
    }
    
    public short getArchFlg() {
    	return arHdr.archFlg;
    }
    
    /**
     * The request/response header reads the direction on each parse and fillBuffer, so set it
     * before either call to switch the layout of its last 8 bytes.
     */
    public void setDirection( byte direction ) {
    	rrHdr.setDirection(direction);
    }
    
    public String getSessionName()
    {
        // Each of the three identity arrays (5, 3 and 3 bytes) is decoded with the platform
        // default charset, and they are joined with no separator, so any padding bytes stay in the
        // name.
        return new String(rrHdr.pbuId) + new String(rrHdr.subGrp) + new String(rrHdr.id);
    }

    public byte[] getTxnCod()
    {
        throw new UnsupportedOperationException();
    }

    public String getPbuId()
    {
        return new String(rrHdr.pbuId);
    }

    /**
     * Sets the header fields before fillBuffer. msgLen and msgSeqNo are not set here, and user is
     * passed to BeNetUtils.copyStrToUser together with the three identity arrays.
     */
    public void init(short dwSltNo, short reqId, short setId, short isix, short wstnId, short connId, String user, long resubmNo)
    {
        arHdr.dwSltNo = dwSltNo;
        arHdr.reqId = reqId;
        arHdr.setId = setId;
        arHdr.isix = isix;
        arHdr.wstnId = wstnId;
        arHdr.connId = connId;
        BeNetUtils.copyStrToUser(user, rrHdr.pbuId, rrHdr.subGrp, rrHdr.id);
        rrHdr.resubmNo = resubmNo;
    }

    /**
     * Returns how many body bytes parse should read. With no preset body the size is msgLen minus
     * both headers, so msgLen 100 gives 100 - 20 - 19 = 61, and the body is created from reqId,
     * complCod and direction. A preset body reports its own length instead, and msgLen is not
     * used.
     */
    private int initData()
    {
        if (data == null)
        {
            int dataLen = arHdr.msgLen - arHdr.length() - rrHdr.length();
            data = BeNetUtils.createDataByReqId(arHdr.reqId, dataLen, rrHdr.complCod, rrHdr.direction);
            return dataLen;
        }
        return data.length();
    }

    public int getDataLen() {
        return arHdr.msgLen - arHdr.length() - rrHdr.length();
    }

    /**
     * 均被封装
     * @return boolean
     */
    public boolean isPackaged()
    {
        return true;
    }

    public boolean isRequestResponse()
    {
        return true;
    }

    public boolean isSuccessful()
    {
        // Only a completion code of exactly 1 counts as success.
        return getComplCod() == 1;
    }

    public int length()
    {
        return arHdr.length() + rrHdr.length() + (data == null ? 0 : data.length());
    }

    public void parse(ByteBuffer in)
    {
        arHdr.parse(in);
        rrHdr.parse(in);
        // Must run after both headers are parsed, because it uses their msgLen, reqId, complCod
        // and direction. A size of 0 or less skips reading the body.
        int dataLen = initData();
        if (dataLen > 0)
        {
            data.parse(in);
        }
    }

    /**
     * 解析消息长度之后的信息
     * @param in ByteBuffer
     * @param messageLength short
     */
    public void parse(ByteBuffer in, short messageLength)
    {
        // For callers that have already taken the 2-byte length from the stream; the archive
        // header then reads from archFlg onward.
        arHdr.parse(in, messageLength);
        rrHdr.parse(in);
        int dataLen = initData();
        if (dataLen > 0)
        {
            data.parse(in);
        }
    }

    public void setMsgSeqNo(long seqNo)
    {
        arHdr.msgSeqNo = seqNo;
    }

    public void setComplCode(int compCode)
    {
        rrHdr.complCod = compCode;
    }

    public void setData(BeNetData data)
    {
        this.data = data;
    }

    public String toString()
    {
        return "BeNetMSMsgReqRsp[arHdr:" + arHdr + ";rrHdr:" + rrHdr + ";data:" + data + "]";
    }

	public boolean isSync() {
		return isSync;
	}

}
