/*
 * Holds the fixed 20-byte leading header of every message: a 2-byte length, seven 2-byte fields
 * and a 4-byte sequence number, in that order. fillBuffer writes the fields in the same order that
 * parse reads them. parse(in) reads the length itself, while parse(in, messageLength) is for
 * callers that have already taken it from the stream.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.util.ByteUtil;

/**
 * 最短数据报消息头
 * 数据包通常包含两字节长度头，数据信息头，以及数据主体。
 *
 */
class ShtArchHdr implements BeNetShtData
{
    /**
     * 包括两字节长度域。
     */
    protected short msgLen;
    /**
     * 归档标识。
     */
    protected short archFlg;
    /**
     * DWSLT号.
     */
    protected short dwSltNo;
    /**
     * 服务ID
     */
    protected short reqId;
    protected short setId;
    protected short isix;
    /**
     * workstation ID。
     */
    protected short wstnId;
    /**
     * connection ID。
     */
    protected short connId;
    /**
     * 消息生成序列号。
     */
    protected long msgSeqNo;

    public void fillBuffer(ByteBuffer buffer) {
        buffer.putShort(msgLen);
        buffer.putShort(archFlg);
        buffer.putShort(dwSltNo);
        buffer.putShort(reqId);
        buffer.putShort(setId);
        buffer.putShort(isix);
        buffer.putShort(wstnId);
        buffer.putShort(connId);
        // Only the low 32 bits of msgSeqNo are written, and parse reads them back unsigned, so
        // values from 0 to 4294967295 survive a round trip.
        buffer.putInt((int)msgSeqNo);
    }

    public String getMsgId()
    {
        return wstnId + "_" + connId + "_" + msgSeqNo;
    }

    public int getReqId()
    {
        return reqId;
    }

    public int length()
    {
        // Eight shorts (16 bytes) plus the 4-byte sequence number make 20.
        return 20;
    }

    public void parse(ByteBuffer in)
    {
        // The first short read is the length, which the two-argument parse then stores without
        // reading it again.
        parse(in, in.getShort());
    }

    public void parse(ByteBuffer in, short messageLength)
    {
        msgLen = messageLength;
        archFlg = in.getShort();
        dwSltNo = in.getShort();
        reqId = in.getShort();
        setId = in.getShort();
        isix = in.getShort();
        wstnId = in.getShort();
        connId = in.getShort();
        msgSeqNo = in.getUnsignedInt();
    }

    public String toString()
    {
        return "ShtArchHdr{msgLen="
               + (msgLen & 0x3FFF)//最大16383
               + ",archFlg=[" + ByteUtil.convertByteArrayToBitString(ByteUtil.getBytesFromShort(archFlg)) + "]"
               + ",dwSltNo=" + dwSltNo
               + ",reqId=" + reqId
               + ",setId=" + setId
               + ",isix=" + isix
               + ",wstnId=" + wstnId
               + ",connId=" + connId
               + ",msgSeqNo=" + msgSeqNo + "}";
    }


}
