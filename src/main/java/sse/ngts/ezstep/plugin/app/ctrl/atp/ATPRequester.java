/*
 * Sends ATP-specific requests over the controller's CS connection. fetchLatestBcastSeqNo and
 * subscribeBCast both pad the set id into a four-character market code and submit a synchronous
 * request, with rid 401 or 405. Their timeout is the larger of the configured sync timeout and the
 * connector's timeout. They then unwrap an LSBeNetMsgReqRsp. fetchLatestBcastSeqNo logs failures
 * and returns null, while subscribeBCast throws on each failure. submitToCsConnection wraps
 * ordinary requests with an ATPHdrExtInfo header carrying the request's pbu and reff. Each method
 * looks up the connection itself through getCsConnection(false), so no connection state is kept
 * here.
 */
package sse.ngts.ezstep.plugin.app.ctrl.atp;

import org.apache.log4j.Logger;

import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.ATPHdrExtInfo;
import sse.ngts.common.plugin.csconn.CsConnCfg;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncReqData;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncRespData;
import sse.ngts.common.plugin.csconn.metadata.BeBcastSubscribeReqData;
import sse.ngts.common.plugin.csconn.metadata.BeBcastSubscribeRespData;
import sse.ngts.common.plugin.csconn.msg.BeNetReqRspPairMsg;
import sse.ngts.common.plugin.csconn.msg.LSBeNetMsgReqRsp;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmUtil;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.app.ctrl.def.DefaultRequester;

public class ATPRequester extends DefaultRequester {
    
    private static final Logger log = Logger.getLogger(ATPRequester.class);

    public ATPRequester(Controller controller) {
        super(controller);
    }

    @Override
    public BcastSyncRespData fetchLatestBcastSeqNo(String pbu, short setId, String bcastType) throws Exception {
        // Turns the set id into a four-character market code. For setId 5, "5" gets three leading
        // zeros to become "0005". For 12345 the loop does not run and substring keeps the last
        // four characters, giving "2345".
        String market = "" + setId;
        if (market.length() != 4) {
            for (int i = market.length(); i < 4; i++) {
                market = "0" + market;
            }
            market = market.substring(market.length() - 4);
        }
        
        ICsConnection conn = getCsConnection(false);
        // This key identifies the broadcast stream in log lines only; it plays no part in the
        // request.
        String streamKey = BcastStmUtil.getStreamKey(getController().getName(), pbu, setId, bcastType);
        // Without a connection nothing is submitted, and callers get null rather than an
        // exception.
        if (conn == null) {
            log.error(streamKey + " fetchLatestBcastSeqNo failed: CsConnection is null");
            return null; // return null or throw an exception? TODO
        }
                // The two trailing byte flags are fixed for every sync request; only pbu, market
                // and broadcast type vary.
                BcastSyncReqData bsrd = new BcastSyncReqData(pbu, market,
                        bcastType, (byte) '#', (byte) 'S');
                // Routed on setId with isix 0 and record id 0, sent synchronously. The timeout is
                // the larger of the two settings, so a sync timeout of 3000 and a connector
                // timeout of 5000 give 5000.
                BeNetReqRspPairMsg reqRespPair = conn.submit(setId, (short) 0,
                        (short) 401, 0L, bsrd, true,
                        Math.max(CsConnCfg.getInstance().getSyncTimeout(), conn
                                .getUDConnector().getTimeout()));
                
                // A missing pair is logged as a disconnect when the connection is down, and
                // otherwise as an empty result. Either way the caller gets null.
                if (reqRespPair == null) {
                    if (!conn.isConnected()) {                        
                        log.error(streamKey + " fetchLatestBcastSeqNo failed: conn disconnected");
                    }else{
                        log.error(streamKey + " fetchLatestBcastSeqNo failed: BeNetReqRspPairMsg is null");
                    }
                    return null; // return null or throw an exception? TODO
                }
                
                // A null response also fails this instanceof test, so it returns null here.
                if (!(reqRespPair.getResponse() instanceof LSBeNetMsgReqRsp)) {
                    log.error(streamKey + " Response is not LSBeNetMsgReqRsp Msg");
                    return null;
                }
                
                LSBeNetMsgReqRsp bnmrr = (LSBeNetMsgReqRsp) reqRespPair
                        .getResponse();
                if (bnmrr == null || !bnmrr.isSuccessful()) {
                    log.error(getController().getName()
                            + " Null response or Invalid response(illegal complCod) for SET["
                            + setId + "] while fetchLatestBcastSeqNo: "
                            + bnmrr);
                    return null; // return null or throw an exception? TODO
                }
                // Even a successful response yields null, without logging, unless its completion
                // code is exactly 1 and its data is BcastSyncRespData.
                if ((bnmrr.getComplCod() != 1)
                        || !(bnmrr.getData() instanceof BcastSyncRespData)) {
                    return null; // return null or throw an exception? TODO
                }
                return (BcastSyncRespData) bnmrr.getData();
        
        
        
    }
    
    @Override
    protected BeNetReqRspPairMsg submitToCsConnection(short setId, short isix, short rid,
            ReqResp req, byte[] reqData, boolean isSync) throws Exception {
        
        // Null request or payload returns null before any header is built or connection looked up.
        if (req == null || reqData == null) {
            return null;
        }
        ATPHdrExtInfo hdrExt = new ATPHdrExtInfo();
        hdrExt.setBizpbu(req.getPbu());
        hdrExt.setReff(req.getReff());
        ICsConnection conn = getCsConnection(false);
        if (conn == null) {
            log.error("submitToCsConnection failed: CsConnection is null");
            return null; // return null or throw an exception directly? TODO
        }
        // Only every Nth request is logged, where N is the DB order fetch unit. With N = 100, ids
        // 0, 100 and 200 are logged. N must be non-zero, since long modulo by zero throws
        // ArithmeticException.
        long recNum = req.getId();
        if (recNum % EzStepConfig.getInstance().getDbOrdFetchUnit() == 0) {
            log.info(getController().getName() + " submitting2Cs" 
                    + "(RID=" + rid + ",reqNum=" + req.getId() + ",setId=" + setId + ",isix=" + isix + "): []"
                    + ", sync =" + isSync);
        }
        
        // The request id becomes the record number, and the header extension travels with the raw
        // bytes. Unlike the broadcast calls, the timeout is just the connection's own getTimeout.
        return conn.submit(setId, isix, rid, req.getId(),
                hdrExt, reqData, isSync, getCsConnection(false).getTimeout());
    }
    
    @Override
    public void subscribeBCast(String pbu, short setId, String bcastType,
            int fromSeqNo) throws Exception {
        // When ValidityUtil rejects the pbu or broadcast type, the method returns quietly without
        // subscribing or throwing.
        if (!ValidityUtil.isValid(pbu) || !ValidityUtil.isValid(bcastType)) {
            return;
        }
        
        String market = "" + setId;
        if (market.length() != 4) {
            for (int i = market.length(); i < 4; i++) {
                market = "0" + market;
            }
            market = market.substring(market.length() - 4);
        }
        
        // Unlike fetchLatestBcastSeqNo, a missing connection here raises an exception instead of
        // returning null.
        ICsConnection conn = getCsConnection(false); // TODO more elegant way
                                                     // to access the
                                                     // CsConnection
        String streamKey = BcastStmUtil.getStreamKey(getController().getName(), pbu, setId, bcastType);
        if (conn == null) {
            throw new Exception(streamKey + " subscribeBCast failed: CsConnection is null");
        }
        
        BeBcastSubscribeReqData bsrd = new BeBcastSubscribeReqData();
        bsrd.setMemberId(pbu);
        bsrd.setMrktId(market);
        bsrd.setBcastType(bcastType);
        bsrd.setFromSeqNo(fromSeqNo);
        
        // Routed on the configured default routing set, not on setId. setId only reaches the
        // request through the market code.
        BeNetReqRspPairMsg reqRespPair = conn
                .submit(EzStepConfig.getInstance().getDefaultHromRoutSet(),
                        (short) 0,
                        (short) 405,
                        0L, bsrd, true,
                        Math.max(CsConnCfg.getInstance().getSyncTimeout(), conn
                                .getUDConnector().getTimeout()));
        // Connectivity is checked before the pair itself, so a dropped connection raises the
        // disconnect error even when a pair came back.
        if (!conn.isConnected()) {
            throw new Exception(streamKey + " subscribeBCast failed: conn disconnected");
        }
        if (reqRespPair == null) {
            throw new Exception(streamKey + " subscribeBCast failed: BeNetReqRspPairMsg is null");
        }
        if (reqRespPair.getResponse() == null) {
            throw new Exception(streamKey + " subscribeBCast failed: response is null");
        }
        if (!(reqRespPair.getResponse() instanceof LSBeNetMsgReqRsp)) {
            throw new Exception(streamKey + " subscribeBCast failed: response is not LSBeNetMsgReqRsp, but response=" + reqRespPair.getResponse());
        }
        
        LSBeNetMsgReqRsp bnmrr = (LSBeNetMsgReqRsp) reqRespPair.getResponse();
        if (!bnmrr.isSuccessful()) {
            throw new Exception(streamKey + " subscribeBCast failed: Invalid response(illegal complCod) for SET["
                            + setId + "] while subscribeBCast: "
                            + bnmrr);
        }
        // The subscribe response data is only type-checked; nothing from it is used beyond this
        // test.
        if (!(bnmrr.getData() instanceof BeBcastSubscribeRespData)) {
            throw new Exception(streamKey + " subscribeBCast failed: response's data is not BeBcastSubscribeRespData, but data=" + bnmrr.getData());
        }
        log.info(getController().getName()
                + " subscribe boradcast is successful for stream [" + streamKey
                + "], fromSeqNo=" + fromSeqNo);
    }
}
