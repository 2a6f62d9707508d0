/*
 * Reorders one private broadcast stream by sequence number, forwards contiguous messages in order,
 * and requests retransmission of gaps in bounded batches. received stores each message at an
 * offset from startSeqNo. When the next expected number arrives, findSequenced drains the
 * contiguous run, advances startSeqNo and shifts the buffer, and createBrdcastMsg turns each
 * message into a chain event until EOS arrives. retransmitNextGap requests the range after the
 * cursor, and lastBatchEndNum marks that batch as outstanding. init must run before received,
 * because init creates the buffer.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import java.util.List;

import org.apache.log4j.Logger;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.plugin.csconn.CsConnCfg;
import sse.ngts.common.plugin.csconn.CsConnConstant;
import sse.ngts.common.plugin.csconn.CsConnMgr;
import sse.ngts.common.plugin.csconn.CsConnection;
import sse.ngts.common.plugin.csconn.metadata.BcastReXmitReqData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BrdcastMsg;
import sse.ngts.ezstep.core.EzSTEPCoreConstant;

public class BcastStmCacheTransmitter
		implements IBcastStmTransmitter, CsConnConstant, NgtsConstant {
	private static final Logger log = Logger
			.getLogger(BcastStmCacheTransmitter.class);
	private static final int INITIAL_CACHE_SIZE = 16;
	private static final int MAX_CACHE_SIZE = 1000;
	/**
	 * Static, so one monitor guards the buffers of every instance of this class.
	 */
	private static Object lock = new Object();
	/**
	 * Default only; the constructor replaces it and both timeouts with values from CsConnCfg.
	 */
	private int batchSize = 45;
	private PrivStmMsgData[] bcastBuffer;
	private boolean isEos = false;
	/**
	 * Highest sequence number seen or announced; caps the end of each retransmission batch.
	 */
	private int maxSeqNo = 0;
	/**
	 * Last sequence number already forwarded; buffer slot i holds number startSeqNo + i + 1.
	 */
	private int startSeqNo = 0;
	private int lastBatchEndNum = -1;// 本批gap的最大值
	private int retransTimeout = RTRSMS_TIMEOUT;
	private int brdcastTimeout = BCAST_TIMEOUT;
	private ISession session = null;
	private short setId;
	private String bcastType;
	private String bcastPbu;
	private boolean isPrivStmInit = false;

	public BcastStmCacheTransmitter() {
		init0();
	}

	@Override
	public void init(ISession session, String targetPbu, short setId,
			String bcastType) {
		this.session = session;
		this.setId = setId;
		this.bcastType = bcastType;
		this.bcastPbu = targetPbu;
		this.bcastBuffer = new PrivStmMsgData[INITIAL_CACHE_SIZE];
	}

	/**
	 * 创建Brdcast
	 * 
	 * @param bc 需要封装的原始数据
	 */
	private void createBrdcastMsg(PrivStmMsgData bc) {
		if (bc == null) {
			return;
		}
		// Once EOS is set, every later message is logged and dropped; the EOS marker itself is
		// never forwarded and only notifies the manager.
		if (!isEos()) {
			if (bc.isBcastEOS()) {
				this.isEos = true;
				BcastStmManager.getInstance().eosArrived(session.getName(),
						bcastPbu);
				return;
			}
		} else {
			log.warn("Received trade confirmation after EOS: " + bc);
			return;
		}
		BrdcastMsg msg = BcastStmUtil.createBcastMsg(bcastPbu, bc);
		if (msg == null) {
			return;
		}
		BcastStmUtil.injectBcastInQueue(session.getName(), bcastPbu, msg);
	}

	private void init0() {
		retransTimeout = CsConnCfg.getInstance().getRetransTimeout();
		brdcastTimeout = CsConnCfg.getInstance().getBrdcastTimeout();
		batchSize = CsConnCfg.getInstance().getBrdcastBatchSize();
	}

	@Override
	public boolean isEos() {
		return isEos;
	}

	/**
	 * Example: startSeqNo 10, maxSeqNo 100, batchSize 45 gives [11, 55]; with maxSeqNo 10, start
	 * 11 exceeds end 10, and [-1, -1] means there is nothing to request.
	 */
	private int[] prepareBatch() {
		int start = startSeqNo + 1;
		int end = Math.min(maxSeqNo, start + batchSize - 1);
		int[] gap = new int[2];
		if (start > end) {
			end = -1;
			start = -1;
		}
		gap[0] = start;
		gap[1] = end;
		return gap;
	}

	@Override
	public void received(PrivStmMsgData data) {
		// 如果流序列号小于或等于起始序列号，则丢掉该数据
		if (data.getAppStreamSeqNo() <= startSeqNo) {
			log.warn("duplicate tc received, startSeqNo =" + startSeqNo + ", "
					+ data.getAppStreamSeqNo() + "," + data);
			return;
		}
		// 同步缓存数据
		synchronized (lock) {
			// 如果序列号超出缓存大小，则扩大缓存，本条数据不保存
			if (data.getAppStreamSeqNo() - startSeqNo >= bcastBuffer.length) {
				// Example: buffer length 16, startSeqNo 10, seqNo 26 gives offset 16, so the
				// buffer grows to min(52, 1000) = 52 slots.
				int newLength = Math.min(2 * data.getAppStreamSeqNo(),
						MAX_CACHE_SIZE);
				PrivStmMsgData[] tmpBuffer = new PrivStmMsgData[newLength];
				System.arraycopy(bcastBuffer, 0, tmpBuffer, 0,
						bcastBuffer.length);
				for (PrivStmMsgData psmd : bcastBuffer) {
					psmd = null;
				}
				bcastBuffer = tmpBuffer;
				return;
			}
			// 如果缓存中已经有了该条数据，则丢掉该数据
			if (bcastBuffer[data.getAppStreamSeqNo() - startSeqNo
					- 1] != null) {
				log.warn("duplicate PrivStm received, seqNo="
						+ data.getAppStreamSeqNo() + ", " + data);
				return;
			}
			// 将流水放入缓存中
			bcastBuffer[data.getAppStreamSeqNo() - startSeqNo - 1] = data;
		}
		// 更新最大序列号
		this.maxSeqNo = Math.max(this.maxSeqNo, data.getAppStreamSeqNo());
		// Only the next expected number can extend the contiguous run, so only then is the buffer
		// drained; if the cursor then passes the outstanding batch end, the batch is cleared and
		// the next one is requested.
		if (data.getAppStreamSeqNo() == (startSeqNo + 1)) {
			findSequenced();
			if (lastBatchEndNum > 0) {
				if (lastBatchEndNum <= startSeqNo) {
					lastBatchEndNum = -1;
					this.retransmitNextGap();
				}
			}
		} else if (lastBatchEndNum < 0) {
			// An out-of-order message with no batch outstanding shows a gap, so the first batch
			// after the cursor is requested.
			this.retransmitNextGap();
		}
	}

	@Override
	public void reset() {
		// Returns the stream to sequence 0 with a fresh 16-slot buffer, so message 1 is expected
		// next.
		this.startSeqNo = 0;
		this.maxSeqNo = 0;
		this.isEos = false;
		synchronized (lock) {
			for (PrivStmMsgData psmd : bcastBuffer) {
				psmd = null;
			}
			this.bcastBuffer = new PrivStmMsgData[INITIAL_CACHE_SIZE]; // received()随后还要用缓存
		}

	}

	@Override
	public synchronized void retransmitNextGap() {
		int[] index = this.prepareBatch();
		if (index[0] > 0 && index[1] > 0) {
			try {
				this.lastBatchEndNum = index[1];
				CsConnection conn = (CsConnection) CsConnMgr.getInstance()
						.getCsConn(this.session, false);
				// 发送重传消息
				if (null != conn) {
					this.retransmitBrdcast(conn, index[0], index[1], bcastPbu,
							CsConnCfg.getInstance().getShareType(), setId);
				}
			} catch (Exception e) {
				log.warn("retransmit Brdcast failed", e);
			}
		}
	}

	/**
	 * 重传业务流
	 * 
	 * @param conn 链接
	 * @param fromSeq 起始流水号
	 * @param toSeq 结束流水号
	 * @param pbu 终端标识
	 * @param mktId 市场代码
	 * @param setId 集合
	 * @throws Exception
	 */
	private void retransmitBrdcast(CsConnection conn, int fromSeq, int toSeq,
			String pbu, String mktId, short setId) throws Exception {
		if (toSeq < fromSeq) {
			log.warn("Invalid parameters: fromSeq=" + fromSeq + ", toSeq="
					+ toSeq + ",setId=" + setId);
			return;
		}

		// Left-pads setId to four digits: setId 7 gives "00007", and the last four characters are
		// "0007".
		String setIdStr = "0000" + setId;
		setIdStr = setIdStr.substring(setIdStr.length() - 4);
		BcastReXmitReqData brxrd = new BcastReXmitReqData(fromSeq, toSeq,
				pbu.getBytes(), setIdStr.getBytes(), "A",
				MISS_GROUP_ID, SHORT_TC_TYPE);
		BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp("3ROBX1", brxrd, false);
		bnmReq.setMkt(mktId);
		bnmReq.setSetId(setId);
		bnmReq.setPbu(conn.getPbu());
		bnmReq.setEnvNo(conn.getEnvNo());
		bnmReq.setMissId(conn.getMissId());
		bnmReq.setWstnId(XWAN_FAKE_WSTN_ID);
		bnmReq.setConnId(conn.getConnId());
		conn.getUDConnector().send(bnmReq);
		log.debug("Sent " + bnmReq);
	}

	/**
	 * 更新游标
	 * 
	 * @return 游标前移的步数
	 */
	private int updCursor() {
		// Counts filled slots from index 0 up to the first empty one and advances startSeqNo once
		// per slot; the buffer itself is left unchanged.
		synchronized (lock) {
			int step = 0;
			for (int i = 0; i < bcastBuffer.length; i++) {
				if (bcastBuffer[i] == null) {
					return step;
				} else {
					this.startSeqNo++;
					step++;
				}
			}
			return step;
		}
	}

	/**
	 * Example: startSeqNo 10, slots 0 to 2 filled, slot 3 empty; the cursor moves to 13 with step
	 * 3, three messages are forwarded in order outside the lock, and the buffer is rebuilt at the
	 * same length shifted left by 3.
	 */
	private void findSequenced() {
		int start = startSeqNo;
		int step = updCursor();
		int end = startSeqNo;
		PrivStmMsgData[] seqedList = null;
		// 截取已经准备好数据的GAP,从缓存中复制
		if (end > start) {
			synchronized (lock) {
				seqedList = new PrivStmMsgData[end - start];
				System.arraycopy(bcastBuffer, 0, seqedList, 0,
						end - start);
			}
		}
		// 依次创建交易确认
		if (seqedList != null && seqedList.length > 0) {
			for (PrivStmMsgData msg : seqedList) {
				createBrdcastMsg(msg);
			}
		}
		seqedList = null;
		// 从缓存中移除已处理的数据
		synchronized (lock) {
			int newLength = bcastBuffer.length - (end - start);
			PrivStmMsgData[] tmpBuffer = new PrivStmMsgData[bcastBuffer.length];
			try {
				System.arraycopy(bcastBuffer, step, tmpBuffer, 0, newLength);
			} catch (Throwable t) {
				log.error("end=" + end + ",newLength=" + newLength, t);
			}
			bcastBuffer = null;
			bcastBuffer = tmpBuffer;
		}
	}

	@Override
	public void setMaxSeqNo(int maxSeqNo) {
		// Only raises the high mark, so a lower announced value never shrinks the retransmission
		// range.
		this.maxSeqNo = Math.max(this.maxSeqNo, maxSeqNo);
	}

	@Override
	public void setDumpedMaxSeqNo(int dumpedMaxSeqNo) {
		// Numbers up to dumpedMaxSeqNo then count as delivered, and received drops them as
		// duplicates.
		this.startSeqNo = dumpedMaxSeqNo;
	}

	@Override
	public void detectLocalGap() {
	}

	@Override
	public boolean isLastGapFilled() {
		return this.lastBatchEndNum < 0;
	}

	@Override
	public void loadScanResult(List result) {
	}

	@Override
	public void retransmitPreparedGap() {
	}

	public String toString() {
		// Session name plus the last dot-separated part of the class name; init must have set the
		// session.
		String[] className = getClass().getName().split("\\.");
		return session.getName() + "-"
				+ className[className.length - 1];
	}

	@Override
	public boolean needSeqNumGapDetect() {
		return false;
	}

	@Override
	public void destroy() {
	}

	@Override
	public String getName() {
		return "transmitter[" + bcastPbu + "," + setId + "," + bcastType + "]";
	}

	@Override
	public int calculateLocalGap() {
		return 0;
	}

	@Override
	public int calculateRemoteGap() {
		return 0;
	}

	@Override
	public void setStartSeqNo(EzSTEPCoreConstant.BCastReTransType option) {
	}

	@Override
	public void setBcastPrepared(boolean isBcastPrepared) {
	}

	@Override
	public ISession getSession() {
		return null;
	}

	@Override
	public void subscribeBCast() throws Exception {
	}

	@Override
	public boolean isPrivStmInit() {
		return this.isPrivStmInit ;
	}

	@Override
	public void setPrivStmInit(boolean initCompleted) {
		// BcastStmManager passes messages to received only after this is set true.
		this.isPrivStmInit = initCompleted;
	}

	@Override
	public String getBcastType() {
		return bcastType;
	}

	@Override
	public String getBcastPbu() {
		return bcastPbu;
	}

	@Override
	public short getRoutSetid() {		
		return this.setId;
	}

}
