/*
 * Short-form LS request/response message made of a ShtArchHdr, then an LshtReqRspHdr whose layout
 * depends on direction, then an optional body. fillBuffer writes the three parts with the LS tag
 * bits set in the length. parse reads them back and, when no body was supplied, builds one from
 * the request id through BeNetUtils. Before sending, init sets the header fields and copies
 * strings into the fixed-width byte arrays. The direction given to the constructor decides whether
 * the header carries the resubmit key or a completion code.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

/**
 * 
 * LS 类型的精简请求/响应报文,
 * 区别于 VSBeNetMsgReqRsp 和 MSBeNetMsgReqRsp
 *
 */
public class LSBeNetMsgReqRsp
	implements BeNetPkgData, BeNetShtData
{
  	private ShtArchHdr arHdr = null;
  	private LshtReqRspHdr rrHdr = null;
  	private BeNetData data = null;
  	private long recNum;
  	private String sessionName;
  	private boolean isSync = false;

  	public LSBeNetMsgReqRsp(byte direction)
  	{
  		this(direction, null);
  	}
  	    
    public LSBeNetMsgReqRsp(byte direction, BeNetData data)
    {
        this(direction, data, false);
    }

    public LSBeNetMsgReqRsp(byte direction, BeNetData data, boolean isSync)
    {
    	arHdr = new ShtArchHdr();
    	rrHdr = new LshtReqRspHdr(direction);
    	this.data = data;
    	this.isSync = isSync;
    }
    
    public void init(short dwSltNo, short reqId, short setId, short isix, short wstnId, short connId, String user,
    		long resubmNo, String bizPbu, String reff)
    {
    	// Each string is copied with BeNetUtils.copyStrToBytes, bounded by the target array's
    	// length: 5 for loginpbu and bizpbu, 10 for reff. resubmNo is kept only in recNum and is
    	// not written to a header.
    	arHdr.dwSltNo = dwSltNo;
    	arHdr.reqId = reqId;
    	arHdr.setId = setId;
    	arHdr.isix = isix;
    	arHdr.wstnId = wstnId;
    	arHdr.connId = connId;
    	
    	this.sessionName = user;
    	BeNetUtils.copyStrToBytes(this.sessionName, rrHdr.loginpbu, rrHdr.loginpbu.length);
    	
    	this.recNum = resubmNo;
    	BeNetUtils.copyStrToBytes(bizPbu, rrHdr.resubKey.bizpbu, rrHdr.resubKey.bizpbu.length);
    	BeNetUtils.copyStrToBytes(reff, rrHdr.resubKey.reff, rrHdr.resubKey.reff.length);
    }

    /**
     * @see BeNetData#fillBuffer(ByteBuffer)
     */
	public void fillBuffer(ByteBuffer buffer)
	{
		int len = this.length();
		// the top two bits of the length field mark an LS frame
		arHdr.msgLen = (short) (len | 0xffffc000);
		arHdr.fillBuffer(buffer);
    	rrHdr.fillBuffer(buffer);
    	if(data != null)
    		this.data.fillBuffer(buffer);
	}
	
	/**
     * @see BeNetData#parse(ByteBuffer)
     */
    public void parse(ByteBuffer in)
    {
    	arHdr.parse(in);
    	rrHdr.parse(in);
    	// The body is parsed only when a positive length remains, so a header-only message
    	// consumes no further bytes.
    	int dataLen = initData();
    	if(dataLen > 0)
    		this.data.parse(in);
    }
    
    public void parse(ByteBuffer in, short messageLength)
    {
      	// Passes the length that BeNetPackage already read, instead of having the arch header read
      	// one itself.
      	arHdr.parse(in, messageLength);
      	rrHdr.parse(in);
      	int dataLen = initData();
      	if(dataLen > 0)
      		data.parse(in);
    }

	private int initData()
	{
		// With no body yet, creates one from reqId, the bytes left after both headers, complCod
		// and direction, and returns that remaining length; otherwise it returns the existing
		// body's own length.
		if(data == null)
    	{
    		// rrHdr always counts 20 bytes, so a msgLen of 80 with a 30-byte arch header leaves 30
    		// bytes for the body.
    		int dataLen = arHdr.msgLen - arHdr.length() - rrHdr.length();
    		data = BeNetUtils.createDataByReqId(arHdr.reqId, dataLen, rrHdr.complCod, rrHdr.direction);
    		return dataLen;
    	}
		return data.length();
	}
	
	public int getDataLen()
	{
		return arHdr.msgLen - arHdr.length() - rrHdr.length();
	}
	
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
        return getComplCod() == 1;
    }
    
    public int length()
    {
        // An absent body counts as 0 bytes; fillBuffer uses this total as the frame length.
        return arHdr.length() + rrHdr.length() + (data == null ? 0 : data.length());
    }
    
    public int getComplCod()
    {
        return rrHdr.getComplCod();
    }
    
    public short getConnectionId()
    {
        return arHdr.connId;
    }
    
    /**
     * @see BeNetPkgData#getData()
     */
    public BeNetData getData()
    {
        return data;
    }
    
    public int getDwSltNo()
    {
        return arHdr.dwSltNo;
    }
    
    /**
     * @see BeNetPkgData#getMsgId()
     */
    public String getMsgId()
    {
        return arHdr.getMsgId();
    }
    
    public long getRecnum()
    {
        return recNum;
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
        // Returns the same value as getRecnum.
        return recNum;
    }
    
    public long getMsgSeqNo()
    {
        return arHdr.msgSeqNo;
    }
    
    public short getSetId()
    {
        return arHdr.setId;
    }
    
    public short getIsix()
    {
        return arHdr.isix;
    }
    
    public short getArchFlg()
    {
        return arHdr.archFlg;
    }
    
    public void setArchFlg(short archFlg)
    {
        arHdr.archFlg = archFlg;
    }
    
    public void setDirection(byte direction)
    {
        rrHdr.setDirection(direction);
    }
    
    /**
     * @see BeNetPkgData#getSessionName()
     */
    public String getSessionName()
    {
        return sessionName;
    }
    
    public byte[] getTxnCod()
    {
        // LS messages keep no transaction code, so this always throws.
        throw new UnsupportedOperationException();
    }
    
    public String getPbuId()
    {
        return new String(rrHdr.loginpbu);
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
    
    public byte[] getBizPBU()
    {
        return rrHdr.resubKey.bizpbu;
    }
    
    public byte[] getReff()
    {
    	return rrHdr.resubKey.reff;
    }
    
    public boolean isSync()
    {
        return isSync;
    }
    
    public String toString()
    {
        return new StringBuilder()
        .append("LSBeNetMsgReqRsp[")
        .append("reqNum=").append(this.recNum).append(",")
    	.append("arHdr:").append(arHdr).append(";")
    	.append("rrHdr:").append(rrHdr).append(";")
    	.append("data:").append(data).append("]")
    	.toString();
    }
}
