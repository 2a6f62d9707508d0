/*
 * Flattens a broadcast whose payload holds trade and order fields into a string map keyed by field
 * name, plus the set id, sequence number, broadcast type and stream id from the base message. The
 * map is built on the first call and then returned as is.
 */
package sse.ngts.common.plugin.csconn.msg;

import java.util.HashMap;
import java.util.Map;

import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgTcData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgTcShtData;

public class BMPBrdcastMsg extends BrdcastMsg
{
    
    private static final long serialVersionUID = -5555266745720113471L;

    /**
     * Cached result of getDataMap; null until the first call.
     */
    private Map<String, String> map = null;
    
    public BMPBrdcastMsg(PrivStmMsgTcData bcastData, String memberId, short setId, String bcastType, int seqNo, boolean isRecovered)
    {
        super(bcastData, memberId, setId, bcastType, seqNo, isRecovered);
    }

    @Override
    public Map<String, String> getDataMap()
    {
        // Later calls return the same map object, so changes to the message after the first call
        // do not show up in it.
        if(map == null)
        {
            PrivStmMsgTcData psmtd = this.getBcastData();
            map = new HashMap<String, String>();
            if(null != psmtd)
            {
                // A non-null payload must be a PrivStmMsgTcShtData, or the cast throws
                // ClassCastException; with a null payload only the four message keys are written.
                PrivStmMsgTcShtData bcastValuesData = (PrivStmMsgTcShtData)psmtd;
                /*数据写入Map*/
                map.put("shtTrdNo", String.valueOf(bcastValuesData.getShtTrdNo()));
                map.put("shtTrdTime", String.valueOf(bcastValuesData.getShtTrdTime()));
                map.put("shtTrdQty", String.valueOf(bcastValuesData.getShtTrdQty()));
                map.put("shtOrdNo", String.valueOf(bcastValuesData.getShtOrdNo()));
                map.put("shtOrdTime", String.valueOf(bcastValuesData.getShtOrdTime()));
                map.put("recNoText", String.valueOf(bcastValuesData.getRecNoText()));
                map.put("tradMtchPrc", String.valueOf(bcastValuesData.getTradMtchPrc()));
                map.put("mktVal", String.valueOf(bcastValuesData.getMktVal()));
                map.put("etfCount", String.valueOf(bcastValuesData.getEtfCount()));
                map.put("buyCod", String.valueOf(bcastValuesData.getBuyCod()));
                map.put("subFlg", String.valueOf(bcastValuesData.getSubFlg()));
                map.put("isix", String.valueOf(bcastValuesData.getIsix()));
                map.put("trdTyp", String.valueOf(bcastValuesData.getTrdTyp()));
                map.put("invAcctTypCod", String.valueOf(bcastValuesData.getInvAcctTypCod()));
                map.put("shtInvAcctNo", String.valueOf(bcastValuesData.getShtInvAcctNo()));
                // The byte-array fields are decoded with the platform default charset.
                map.put("pbuId", new String(bcastValuesData.getPbuId()));
                map.put("shtPartId", new String(bcastValuesData.getShtPartId()));
                map.put("shtUsrOrdNo", new String(bcastValuesData.getShtUsrOrdNo()));
                // ExecReportText holds the payload's whole toString form, not a separate text
                // field.
                map.put("ExecReportText", bcastValuesData.toString());
            }
            map.put("setId", String.valueOf(this.getSetId()));
            map.put("seqNo", String.valueOf(this.getSeqNo()));
            map.put("bcastType", this.getBcastType()); 
            map.put("streamId",this.getStreamId());
        }
        return map;
    }    
}
