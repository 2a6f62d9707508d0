/*
 * Contract for the per-stream object that BcastStmManager creates from a configured class name: it
 * is set up by init, fed through received, tracks EOS and sequence bounds, and requests
 * retransmission of gaps.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import java.util.List;

import sse.ngts.common.core.ISession;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.ezstep.core.EzSTEPCoreConstant;

public interface IBcastStmTransmitter {
	void reset();

	void received(PrivStmMsgData psmData);

	boolean isEos();

	void setDumpedMaxSeqNo(int dumpedMaxSeqNo);

	void init(ISession session, String targetPbu, short setId,
			String bcastType);

	ISession getSession();

	void loadScanResult(List result);

	void detectLocalGap();

	int calculateLocalGap();

	int calculateRemoteGap();

	void retransmitPreparedGap();

	void retransmitNextGap();

	void setMaxSeqNo(int maxSeqNo);

	boolean isLastGapFilled();

	String getName();

	boolean needSeqNumGapDetect();

	void destroy();

	void setStartSeqNo(EzSTEPCoreConstant.BCastReTransType option);

	void setBcastPrepared(boolean isPrepared);

	void subscribeBCast() throws Exception;
	
	/**
	 * The manager forwards messages to received only while this returns true.
	 */
	boolean isPrivStmInit();
	void setPrivStmInit(boolean initCompleted);
	String getBcastType();
	String getBcastPbu();
	short getRoutSetid();
}
