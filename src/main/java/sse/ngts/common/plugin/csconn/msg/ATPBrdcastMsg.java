/*
 * Turns a broadcast whose payload carries an execution report into a flat string map, adding the
 * set id, sequence number, broadcast type and stream id from the base broadcast message.
 */
package sse.ngts.common.plugin.csconn.msg;

import java.util.HashMap;
import java.util.Map;

import sse.ngts.common.plugin.csconn.metadata.PbPrivStmMsgTcData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgTcData;

public class ATPBrdcastMsg extends BrdcastMsg
{
    private static final long serialVersionUID = -6523496256787209945L;
	private Map<String, String> map = null;
    
    public ATPBrdcastMsg(PrivStmMsgTcData bcastData, String memberId, short setId, String bcastType, int seqNo, boolean isRecovered)
    {
        super(bcastData, memberId, setId, bcastType, seqNo, isRecovered);
    }

    @Override
    public Map<String, String> getDataMap()
    {
        PrivStmMsgTcData psmtd = this.getBcastData();
        // A new map is built on every call, so the field only holds the latest result; with no
        // payload the length is "0" and the text is empty.
        map = new HashMap<String, String>();
        if(null == psmtd)
        {
            map.put("ExecReportTextLength",String.valueOf(0));
            map.put("ExecReportText","");
        }
        else 
        {
            // A non-null payload must be a PbPrivStmMsgTcData, or this cast throws
            // ClassCastException.
            PbPrivStmMsgTcData apsmtd = (PbPrivStmMsgTcData)psmtd;
            map.put("ExecReportTextLength",String.valueOf(apsmtd.getExecReportTextLength()));
            map.put("ExecReportText",apsmtd.getExecReportText());
        }
        map.put("setId", String.valueOf(this.getSetId()));
        map.put("seqNo", String.valueOf(this.getSeqNo()));
        map.put("bcastType", this.getBcastType()); 
        map.put("streamId",this.getStreamId());
        return map;
    }
    
}
