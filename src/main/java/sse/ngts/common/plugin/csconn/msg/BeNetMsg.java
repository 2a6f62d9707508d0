/*
 * Models a framed message: a fixed 32-byte architecture header followed by a typed body, converted
 * to and from MINA byte buffers. parseMsg reads the header to pick a subclass from the first
 * transaction-code byte, rewinds, and lets that subclass parse the whole frame. parse reads the
 * header, then any subclass header through the parseSubHdr hook, then a body sized from the
 * header's message length. getByteBuffer stamps the total length into the header, then writes
 * header, subheader and body in that order.
 */
package sse.ngts.common.plugin.csconn.msg;

import org.apache.log4j.Logger;
import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.util.HexUtils;
import sse.ngts.common.plugin.csconn.metadata.BeNetData;
import sse.ngts.common.plugin.csconn.metadata.BeNetDataAdapter;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;
import sse.ngts.common.plugin.csconn.util.BeNetUtils;

public class BeNetMsg implements BeNetPkgData, NgtsConstant
{
    /**
     * Six 2-byte fields, three 4-byte fields, 2 env bytes and 6 code bytes: 12 + 12 + 2 + 6 = 32,
     * matching BE_NMSG_ARCH_LEN; fillBuffer and parse must keep the same order.
     */
    static class ArchHdr implements BeNetData
    {
        protected int msgLen;
        private int dwDevId;
        private int mdDevId;
        private int upDevId;
        private int setId;
        private int dwSltNo;
        private long mdSltNo;
        private long archFlg;
        private long upSltNo;
        private byte[] envNo = new byte[2];

        protected byte[] txnCod = new byte[TXN_COD_LEN];

        @Override
        public void fillBuffer(ByteBuffer buffer)
        {
            // Values are narrowed to the wire width, so an int above 65535 or a long above 2^32-1
            // keeps only its low bits.
            buffer.putShort((short) msgLen);
            buffer.putShort((short) dwDevId);
            buffer.putShort((short) mdDevId);
            buffer.putShort((short) upDevId);
            buffer.putShort((short) setId);
            buffer.putShort((short) dwSltNo);
            buffer.putInt((int) mdSltNo);
            buffer.putInt((int) upSltNo);
            buffer.putInt((int) archFlg);
            buffer.put(envNo);
            buffer.put(txnCod);
        }

        @Override
        public int length()
        {
            return BE_NMSG_ARCH_LEN;
        }

        @Override
        public void parse(ByteBuffer in)
        {
            // Unsigned reads widen each field, so 0xFFFF comes back as 65535 rather than -1.
            msgLen = in.getUnsignedShort();
            dwDevId = in.getUnsignedShort();
            mdDevId = in.getUnsignedShort();
            upDevId = in.getUnsignedShort();
            setId = in.getUnsignedShort();
            dwSltNo = in.getUnsignedShort();
            mdSltNo = in.getUnsignedInt();
            upSltNo = in.getUnsignedInt();
            archFlg = in.getUnsignedInt();
            in.get(envNo);
            in.get(txnCod);
        }

        @Override
        public String toString()
        {
            return "ArchHdr{msgLen=" + msgLen + ",dwDevId=" + dwDevId + ",mdDevId=" + mdDevId + ",upDevId=" + upDevId
                    + ",setId=" + setId + ",dwSltNo=" + dwSltNo + ",mdSltNo=" + mdSltNo + ",upSltNo=" + upSltNo
                    + ",archFlg=" + archFlg + ",envNo=" + HexUtils.byteArrayToHex(envNo) + ",txnCod="
                    + new String(txnCod) + "}";
        }
    }

    private final static Logger log = Logger.getLogger(BeNetMsg.class);

    public static final int BE_NMSG_ARCH_LEN = 32;
    public static final int BE_NMSG_LEN = 4096;

    public static final int ENV_NO_LEN = 2;
    public static final int MARKET_ID_LEN = 4;

    public static final int SIGNATURE_LEN = 28;
    public static final int TXN_COD_LEN = 6;

    public static final int TYPE_BROADCAST = 2;

    public static final int TYPE_MANAGEMENT = 3;

    public static final int TYPE_REQRESP = 1;
    public static final int TYPE_REQUEST_MULTIPLE_DATA = 2;
    public static final int TYPE_REQUEST_MULTIPLE_RESPONSE = 3;
    public static final int TYPE_REQUEST_RESPONSE = 1;

    public static final int TYPE_UNKNOWN = 0;
    
    public static BeNetMsg parseMsg(ByteBuffer in) throws Exception
    {
        BeNetMsg bnm = null;
        BeNetMsg.ArchHdr archHdr = new BeNetMsg.ArchHdr();
        archHdr.parse(in);
        // Rewinds to the buffer's mark so the chosen subclass re-reads the frame from its header;
        // the caller must have marked the buffer at the frame start.
        in.reset();

        if (TYPE_REQRESP == tellTypeByTxnCod(archHdr.txnCod))
        {
            // 查询请求或响应
            bnm = new BeNetMsgReqRsp();
        }
        else if (TYPE_BROADCAST == tellTypeByTxnCod(archHdr.txnCod))
        {
            // 广播
            bnm = new BeNetMsgBcast();
        }
        else if (TYPE_MANAGEMENT == tellTypeByTxnCod(archHdr.txnCod))
        {
            // 用户管理数据
            bnm = new BeNetMsgMgt();
        }
        else
        {
            throw new Exception("Invalid BeNetMsg archHdr.txnCod = " + new String(archHdr.txnCod));
        }
        bnm.parse(in);
        return bnm;
    }

    /**
     * 根据txnCod第一位字符判断交易类型
     */
    public static int tellTypeByTxnCod(byte[] txnCod)
    {
        // Only the first byte counts: E, P, X, 0, 2 and 3 give request/response, 5 and 7 give
        // broadcast, 9 gives management, anything else stays TYPE_UNKNOWN; an empty array throws
        // ArrayIndexOutOfBoundsException.
        int type = TYPE_UNKNOWN;
        switch (txnCod[0])
        {
        case 'E':
        {
            type = TYPE_REQRESP; // 请求/响应
            break;
        }
        case 'P':
        {
            type = TYPE_REQRESP; // 请求/响应
            break;
        }
        case 'X':
        {
            type = TYPE_REQRESP; // 请求/响应
            break;
        }
        case '0':
        {
            type = TYPE_REQRESP; // 请求/响应
            break;
        }
        case '2':
        {
            type = TYPE_REQRESP; // 请求/响应
            break;
        }
        case '3':
        {
            type = TYPE_REQRESP; // 请求/响应
            break;
        }
        case '5':
        {
            type = TYPE_BROADCAST; // 广播
            break;
        }
        case '9':
        {
            type = TYPE_MANAGEMENT; // 用户管理
            break;
        }
        case '7':
        {
            type = TYPE_BROADCAST; // 广播
            break;
        }
        }

        return type;
    }

    protected ArchHdr archHdr = null;

    protected BeNetData data = null;
    private String sessionName;

    public BeNetMsg()
    {
        archHdr = new ArchHdr();
        data = null;
    }

    /**
     * Copies exactly the first six bytes of the code's default-charset encoding; a shorter code
     * throws, a longer one is cut.
     */
    public BeNetMsg(String txnCod, BeNetData data)
    {
        archHdr = new ArchHdr();
        System.arraycopy(txnCod.getBytes(), 0, archHdr.txnCod, 0, TXN_COD_LEN);
        this.data = data;
    }

    @Override
    public void fillBuffer(ByteBuffer buffer)
    {
        archHdr.fillBuffer(buffer);
        // data must be set before writing; a subclass that adds a header overrides this to write
        // it between the two.
        data.fillBuffer(buffer);
    }

    public ByteBuffer getByteBuffer()
    {
        // The total is stored before writing so the header carries the frame size, e.g. 32 header
        // bytes plus a 100-byte body give msgLen 152 and a 152-byte buffer.
        archHdr.msgLen = this.length();
        ByteBuffer buffer = ByteBuffer.allocate(archHdr.msgLen);
        this.fillBuffer(buffer);
        buffer.flip();
        buffer.position(0);
        return buffer;
    }

    @Override
    public BeNetData getData()
    {
        return data;
    }

    public int getDwSltNo()
    {
        return archHdr.dwSltNo;
    }

    public int getHeaderLength()
    {
        return BE_NMSG_ARCH_LEN;
    }

    @Override
    public String getMsgId()
    {
        return null;
    }

    public byte[] getPbu()
    {
        return null;
    }

    public short getReqID()
    {
        return -1;
    }

    @Override
    public String getSessionName()
    {
        return sessionName;
    }

    public byte[] getTxnCod()
    {
        return archHdr.txnCod;
    }

    public byte getTxnTyp()
    {
        return archHdr.txnCod[0];
    }
    
    public byte[] getEnvNo()
    {
        return archHdr.envNo;
    }
    
    public long getArchFlg()
    {
        return archHdr.archFlg;
    }

    @Override
    public boolean isPackaged()
    {
        return false;
    }

    @Override
    public int length()
    {
        // getHeaderLength is overridable, so this includes any subclass header; a missing body
        // counts as zero bytes.
        return getHeaderLength() + (data == null ? 0 : data.length());
    }

    @Override
    public void parse(ByteBuffer in)
    {
        archHdr.parse(in);
        parseSubHdr(in);

        // A length shorter than the headers gets an empty body instead of a negative size;
        // otherwise the body type comes from the transaction code, e.g. msgLen 152 with a 52-byte
        // broadcast header gives a 100-byte body.
        if (archHdr.msgLen < getHeaderLength())
        {
            log.warn("Invalid message length: " + archHdr.msgLen + "," + getHeaderLength());
            data = new BeNetDataAdapter(0);
        }
        else
            data = BeNetUtils.createDataByTxnCod(archHdr.txnCod, (archHdr.msgLen - getHeaderLength()));
        try
        {
            data.parse(in);
        }
        catch (Throwable t)
        {
            log.error("Fail to parse "+this.getClass().getSimpleName()+"{data[" + data + "]}: ", t);
            // Any body parse failure is logged with the partly filled data and rethrown unchecked.
            throw new RuntimeException(t);
        }
    }

    /**
     * Hook for subclasses to read their own header right after the architecture header; the base
     * message has none.
     */
    protected void parseSubHdr(ByteBuffer in)
    {
    }

    public void setArchFlg(long archFlg)
    {
        archHdr.archFlg = archFlg;
    }

    public void setDwSltNo(int sltNo)
    {
        archHdr.dwSltNo = sltNo;
    }

    public void setEnvNo(int envNo)
    {
        // 0 to 99 become two zero-padded ASCII digits, the last two bytes of "00"+n: 7 gives "007"
        // then "07", 42 gives "0042" then "42"; other values leave envNo as it was.
        if (envNo > -1 && envNo < 100)
        {
            String sEnvNo = "00" + envNo;
            byte[] baEnvNo = sEnvNo.getBytes();
            System.arraycopy(baEnvNo, baEnvNo.length - 2, archHdr.envNo, 0, 2);
        }
    }
    
    public void setEnvNo(byte[] envNo)
    {
        // The array is stored as given and fillBuffer writes all of it, so a length other than two
        // shifts the code and body.
        archHdr.envNo = envNo;
    }

    public void setMissId(short missId)
    {
        archHdr.dwDevId = missId;
    }

    public void setSessionName(String sessionName)
    {
        this.sessionName = sessionName;
    }

    public void setSetId(int setId)
    {
        archHdr.setId = setId;
    }

    public void setTxnCod(String txnCod)
    {
        System.arraycopy(txnCod.getBytes(), 0, archHdr.txnCod, 0, TXN_COD_LEN);
    }

    @Override
    public String toString()
    {
        return "BeNetMsg[archHdr: " + archHdr + ";data: " + data + "]";
    }
    
    @Override
    public boolean isSync(){
    	return false;
    }
}
