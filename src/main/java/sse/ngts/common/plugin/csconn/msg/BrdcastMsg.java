/*
 * Holds one broadcast payload together with its member, set, type and sequence number, and a flag
 * saying whether it was recovered. The stream identifier is fixed at construction from memberId,
 * setId and bcastType.
 */
package sse.ngts.common.plugin.csconn.msg;

import java.util.Iterator;
import java.util.Map;

import sse.ngts.common.core.biz.ngts.IBrdcast;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgTcData;

public abstract class BrdcastMsg
	implements IBrdcast
{
	private static final long serialVersionUID = -3626693336612117510L;
	private PrivStmMsgTcData bcastData;
	private boolean isRecovered;
	private int seqNo;
	private String memberId;
	private short setId;
	private String bcastType;
	private String streamId;

	public BrdcastMsg(PrivStmMsgTcData bcastData, String memberId, short setId, String bcastType, int seqNo, boolean isRecovered)
	{
		// Plain string concatenation: memberId "M01", setId 2 and bcastType "T" give "M012T".
		streamId = memberId + setId + bcastType;
		this.bcastData = bcastData;
		this.memberId = memberId;
		this.setId = setId;
		this.seqNo = seqNo;
		this.bcastType = bcastType;
		this.isRecovered = isRecovered;
	}


	public PrivStmMsgTcData getBcastData()
	{
		return bcastData;
	}

	public int getSeqNo()
	{
		return seqNo;
	}

	public short getSetId()
	{
		return setId;
	}

	public String getMemberId()
	{
		return memberId;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public boolean isRecovered()
	{
		return isRecovered;
	}

	public byte[] getData()
	{
		// Always returns null here.
		return null;
	}
	
	public String getBcastType()
	{
		return bcastType;
	}

	public String toString()
	{
		// Lists key=value pairs from getDataMap, each followed by a comma, the last one included;
		// a null or empty map gives "".
		Map<String, String> map = getDataMap();
		if(map == null || map.size() == 0)
		{
			return "";
		}
		else
		{
			StringBuffer sb = new StringBuffer();
			Iterator<String> iter = map.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				sb.append(key);
				sb.append('=');
				sb.append(map.get(key));
				sb.append(',');
			}
			return sb.toString();
		}
	}
}
