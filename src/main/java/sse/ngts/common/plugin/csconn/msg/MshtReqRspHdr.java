/*
 * Reads and writes the 19-byte request/response part of a message header: 11 bytes of user
 * identity, then 8 bytes whose content depends on direction. A request carries an 8-byte resubmNo,
 * and a response carries a 2-byte complCod followed by 6 skipped bytes. parse and fillBuffer both
 * branch on the direction set by the owning message, so the sender and the reader must use the
 * same direction for a message.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;

/**
 * 请求/响应消息数据部分的信息头。
 * 包括用户PBU标识，请求时带重推号，响应时带返回码。
 */
class MshtReqRspHdr implements BeNetData, NgtsConstant
{
    /**
     * 用户组_员工标识_用户代码
     */
    protected byte[] pbuId = new byte[5];
    protected byte[] subGrp = new byte[3];
    protected byte[] id = new byte[3];

    /**
     * 用户登录PBU标识（pbuId,id,subGrp）可建立唯一用户登录 会话（session）。
     * 存储用户最新服务请求的重做编号（重推号）。
     */
    protected long resubmNo;

    /**
     * 返回码。
     */
    protected int complCod;

    /**
     * 消息方向：0为请求，1为响应
     */
    protected byte direction = BeNetShtData.DIRECTION_NONE;

    public MshtReqRspHdr(byte direction)
    {
        this.direction = direction;
    }

    public void fillBuffer(ByteBuffer buffer)
    {
        buffer.put(pbuId);
        buffer.put(subGrp);
        buffer.put(id);
        // When direction is neither request nor response, neither branch runs and only the 11
        // identity bytes are written.
        if ( direction == BeNetShtData.DIRECTION_REQUEST )
        {
            buffer.putLong(resubmNo);
        }
        else if ( direction == BeNetShtData.DIRECTION_RESPONSE )
        {
            // Only the low 16 bits of complCod are written, and skip(6) moves past the rest of the
            // 8-byte slot without writing values into it.
            buffer.putShort((short)complCod);
            buffer.skip(6);
        }
    }

    public int getComplCod()
    {
        return complCod;
    }

    public void setComplCod(int complCode)
    {
        this.complCod = complCode;
    }

    public byte getDirection()
    {
        return direction;
    }

    public void setDirection(byte direction)
    {
        this.direction = direction;
    }

    public int length()
    {
        // 5 + 3 + 3 identity bytes plus the 8-byte tail give 11 + 8 = 19 for both requests and
        // responses.
        return 19;
    }

    public void parse(ByteBuffer in)
    {
        in.get(pbuId);
        in.get(subGrp);
        in.get(id);
        if (direction == BeNetShtData.DIRECTION_REQUEST)
        {
            resubmNo = in.getLong();
        }
        else if (direction == BeNetShtData.DIRECTION_RESPONSE)
        {
            // Read unsigned, so codes up to 65535 come back positive, matching how fillBuffer
            // narrows complCod to a short.
            complCod = in.getUnsignedShort();
            in.skip(6);
        }
    }

    public String toString()
    {
        return "MSBeNetMsgReqRsp{"
               + "pbuId="
               + new String(pbuId)
               + ",subGrp="
               + new String(subGrp)
               + ",id="
               + new String(id)
               + (direction == BeNetShtData.DIRECTION_REQUEST ? ",resubmNo=" + resubmNo : direction == BeNetShtData.DIRECTION_RESPONSE ? ",complCod=" + complCod : "NO DIRECTION") + "}";
    }
}
