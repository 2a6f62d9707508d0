/*
 * Packs several short-form request/response messages into one frame of under 4096 bytes, and
 * unpacks such frames. A frame starts with a 5-byte header: a 2-byte total length, the envNo byte
 * and a 2-byte missId. The messages follow back to back, each starting with a 2-byte length whose
 * top two bits select the LS, MS or VS class. addMessage grows msgLen as messages are added,
 * getByteBuffer writes the header and list out, and parse does the reverse from a buffer.
 * addMessage, getByteBuffer, parse and the text dump hold one lock object while they touch the
 * message list.
 */
package sse.ngts.common.plugin.csconn.msg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.metadata.BeNetPkgData;

public class BeNetPackage
	implements NgtsConstant
{
	public static final int SBE_NMSG_LEN = 4096;
	public static final int SBE_NMSG_PACKAGED_HEADER_SIZE = 5;
	private int msgLen;
	private byte envNo;
	private int missId;
	private Object lock;
	private List<BeNetPkgData> msgList;

	public static BeNetPackage parse(ByteBuffer in, byte direction)
	{
		BeNetPackage bnp = new BeNetPackage();
		bnp.msgLen = in.getUnsignedShort();
		bnp.envNo = in.get();
		bnp.missId = in.getUnsignedShort();

		// nParseLen counts the bytes consumed, header included, so the loop stops once the
		// declared package length is reached.
		for(int nParseLen=SBE_NMSG_PACKAGED_HEADER_SIZE; bnp.msgLen > nParseLen; )
		{
			// the top two bits of the length field carry the message frame type
			int iLen = in.getShort();
			// getShort is signed, so tag bits 10 give -32768 (VS), 11 give -16384 (LS) and 00 give
			// 0 (MS). For example, a raw value of 0xC01E is an LS message of 30 bytes.
			short cTags = (short) (iLen & 0xffffc000 /*1111111111111111 1100 0000 0000 0000*/);
			iLen &= 0x3fff;
			// The length includes its own 2 bytes. So it must be at least 2, fit in the rest of
			// the package, and have iLen - 2 bytes still left in the buffer.
			if(iLen < 2 || iLen > bnp.msgLen - nParseLen || iLen - 2 > in.remaining())
			{
				throw new IllegalArgumentException(new StringBuilder()
						.append("Invalid message length [").append(iLen)
						.append("] at offset [").append(nParseLen)
						.append("] of package length [").append(bnp.msgLen).append("]").toString());
			}
			if(cTags == -32768)
			{//VS
				VSBeNetMsgReqRsp vsbnmrr = new VSBeNetMsgReqRsp(direction);
				vsbnmrr.parse(in, (short) iLen);
				synchronized(bnp.lock)
				{
					bnp.msgList.add(vsbnmrr);
				}
			}
			else if(cTags == 0)
			{//MS
				MSBeNetMsgReqRsp msbnmrr = new MSBeNetMsgReqRsp(direction);
				msbnmrr.parse(in, (short) iLen);
				synchronized(bnp.lock)
				{
					bnp.msgList.add(msbnmrr);
				}
			}
			else if(cTags == -16384)
			{//LS
				LSBeNetMsgReqRsp lsbnmrr = new LSBeNetMsgReqRsp(direction);
				lsbnmrr.parse(in, (short) iLen);
				synchronized(bnp.lock)
				{
					bnp.msgList.add(lsbnmrr);
				}
			}

      // Advances by the full message length, whichever branch ran.
      nParseLen += iLen;
		}
		return bnp;
	}

    public BeNetPackage()
    {
        this(0, (byte) 0);
    }
    
    public BeNetPackage(int missId, byte envNo)
    {
    	// An empty package already counts its 5 header bytes.
    	msgLen = SBE_NMSG_PACKAGED_HEADER_SIZE;
		this.missId = missId;
    	this.envNo = envNo;
    	msgList = new ArrayList<BeNetPkgData>();
    	lock = new Object();
    }


	public boolean addMessage(BeNetPkgData data)
	{
		// Accepts a message only while the free space exceeds its size, so the total stays below
		// 4096. For example, at msgLen 4000 a 96-byte message is refused and a 95-byte one is
		// accepted.
		synchronized(lock)
    	{
    		if(SBE_NMSG_LEN - msgLen > data.length())
    		{
    			msgList.add(data);
    			msgLen += data.length();
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
	}
	
    public ByteBuffer getByteBuffer()
    {
		ByteBuffer buffer = null;

    	synchronized(lock)
    	{
    		buffer = ByteBuffer.allocate(length());
			buffer.putShort((short) msgLen);

			// Flips the top bit of envNo on output; getEnvNo masks that bit off when a negative
			// value is read back.
			byte env = (byte)(envNo ^ (1 << 7));
    		buffer.put(env);
    		buffer.putShort((short) missId);

    		Iterator<BeNetPkgData> it = msgList.iterator();
    		while(it.hasNext())
    		{
    			BeNetPkgData data = it.next();
    			data.fillBuffer(buffer);
    		}
    		
    		// Leaves the position at the start so the caller reads the frame from its first byte.
    		buffer.flip();
    		buffer.position(0);
	    		
    	}
    	
		return buffer;
    }

    public int getEnvNo()
    {
    	if(envNo < 0)
    		return envNo & 0x7f;
    	return envNo;
    }

    public int getMissId()
    {
		return missId;
	}
    
    public List<BeNetPkgData>getMessageList()
    {
    	// Returns the internal list itself rather than a copy.
    	return msgList;
    }

    private String getMessagesString()
    {
    	StringBuffer buffer = new StringBuffer();

    	synchronized(lock)
    	{
    		Iterator<BeNetPkgData> it = msgList.iterator();
	    	while(it.hasNext())
	    	{
	    		buffer.append(it.next()).append(it.hasNext() ? BeNetShtData._ls : "");
	    	}
    	}
    	
    	return buffer.toString();
    }

    public int getMsgSize()
    {
    	return msgList.size();
    }
    
    public int length()
    {
        return msgLen;
    }
    
    public String toString()
    {
        return new StringBuilder().append("BeNetPackage[").append("msgLen=").append(msgLen)
        .append(",envNo=").append(getEnvNo())
        .append(",missId=").append(missId)
        .append(",msgList:").append(BeNetShtData._ls)
        .append(getMessagesString()).append(BeNetShtData._ls)
        .append("]").toString();
    }
}
