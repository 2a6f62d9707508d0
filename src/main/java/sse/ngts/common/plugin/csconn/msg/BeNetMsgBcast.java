/*
 * Extends the framed message with a 20-byte broadcast header between the architecture header and
 * the body. The base parse reads this header through the parseSubHdr hook, and fillBuffer writes
 * the three parts in the same order, so the body starts at byte 52. The header also supplies the
 * PBU id and a recovered flag taken from its filler bytes.
 */
package sse.ngts.common.plugin.csconn.msg;

import java.util.Arrays;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;

public class BeNetMsgBcast extends BeNetMsg
{

    /**
     * Layout 4 + 4 + 4 + 5 + 3 = 20 bytes, the value of BE_NMSG_BCAST_LEN; parse and fillBuffer
     * must keep this order.
     */
    class BrcastHdr implements BeNetData
    {

        private long bcastSrcId; // 00 广播第1份拷贝源网元号
        private long bcastSeqNo; // 04 广播序列号
        private byte[] mrkt = new byte[MARKET_ID_LEN]; // 08 行情ID
        private byte[] pbuId = new byte[5]; // 12 PBU标识
        private byte[] fill03 = new byte[3]; // 17 填充域

        @Override
        public void fillBuffer(ByteBuffer buffer)
        {
            buffer.putInt((int) bcastSrcId);
            buffer.putInt((int) bcastSeqNo);
            buffer.put(mrkt);
            buffer.put(pbuId);
            buffer.put(fill03);
        }

        @Override
        public int length()
        {
            return BE_NMSG_BCAST_LEN;
        }

        @Override
        public void parse(ByteBuffer in)
        {
            bcastSrcId = in.getUnsignedInt();
            bcastSeqNo = in.getUnsignedInt();
            in.get(mrkt);
            in.get(pbuId);
            in.get(fill03);
        }

        @Override
        public String toString()
        {
            return "BrcastHdr{bcastSrcId=" + bcastSrcId + ",bcastSeqNo=" + bcastSeqNo + ",mrkt=" + new String(mrkt)
                    + ",pbuId=" + new String(pbuId) + ",fill03=" + HexUtils.byteArrayToHex(fill03) + "}";
        }
    }

    public static final int BE_NMSG_BCAST_LEN = 20;

    private BrcastHdr brcastHdr = null;

    public BeNetMsgBcast()
    {
        super();
        brcastHdr = new BrcastHdr();
    }

    public BeNetMsgBcast(String txnCod, BeNetData data)
    {
        super(txnCod, data);
        brcastHdr = new BrcastHdr();
    }

    @Override
    public void fillBuffer(ByteBuffer buffer)
    {
        archHdr.fillBuffer(buffer);
        brcastHdr.fillBuffer(buffer);
        data.fillBuffer(buffer);
    }

    @Override
    public int getHeaderLength()
    {
        // 32 + 20 = 52, which the base parse subtracts from msgLen to size the body.
        return super.getHeaderLength() + BE_NMSG_BCAST_LEN;
    }

    @Override
    public byte[] getPbu()
    {
        return brcastHdr.pbuId;
    }
    
    public boolean isBcastRecovered()
    {
        if (brcastHdr == null)
            return false;

        // A broadcast counts as recovered only when its three filler bytes equal
        // RCVRD_BCAST_FILLER byte for byte.
        return Arrays.equals(brcastHdr.fill03, BeNetMsg.RCVRD_BCAST_FILLER);
    }

    @Override
    protected void parseSubHdr(ByteBuffer in)
    {
        brcastHdr.parse(in);
    }

    @Override
    public String toString()
    {
        return "BeNetMsgBcast[archHdr: " + archHdr + (brcastHdr == null ? "" : ";brcastHdr: " + brcastHdr) + ";data: "
                + data + "]";
    }

    public void setBcastSrcId(long bcastSrcId)
    {
        this.brcastHdr.bcastSrcId = bcastSrcId;
    }

    public void setBcastSeqNo(long bcastSeqNo)
    {
        this.brcastHdr.bcastSeqNo = bcastSeqNo;
    }

    public void setPbu(byte[] pbu)
    {
        // These setters store arrays as given; pbu, market and filler must be 5, 4 and 3 bytes, or
        // the written header loses its 20-byte layout.
        this.brcastHdr.pbuId = pbu;
    }
    
    public void setMrkt(byte[] mkt)
    {
        this.brcastHdr.mrkt = mkt;
    }
    
    public void setFill03(byte[] fill03)
    {
        this.brcastHdr.fill03 = fill03;
    }
}
