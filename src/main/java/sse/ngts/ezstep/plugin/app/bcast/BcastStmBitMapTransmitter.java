/*
 * Tracks which sequence numbers of one broadcast stream have arrived, using a bit vector in which
 * bit n-1 marks seqNo n, and asks the server to resend the missing ones. received() sets a bit for
 * each new private-stream message and turns it into a broadcast message queued through
 * BcastStmUtil. It also advances startSeqNo, the end of the unbroken run from 1, and holds an
 * end-of-stream message back until every earlier number is present. Missing numbers are recovered
 * two ways. detectLocalGap collects ranges below dumpedMaxSeqNo into gapStart/gapEnd, which
 * retransmitPreparedGap then requests one at a time. retransmitNextGap requests the next batch
 * after startSeqNo, and isLastGapFilled reports when it has arrived. init must run first, and the
 * bit vector and cursor are guarded by one static lock shared by every instance.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.dispose.Disposable;
import sse.ngts.common.core.internalmonitor.DumpPiece;
import sse.ngts.common.core.internalmonitor.InternalMonitorListener;
import sse.ngts.common.core.internalmonitor.InternalMonitorManager;
import sse.ngts.common.core.ngts.NgtsConstant;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.util.BitVector;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.plugin.csconn.CsConnCfg;
import sse.ngts.common.plugin.csconn.CsConnConstant;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.CsConnMgr;
import sse.ngts.common.plugin.csconn.CsConnection;
import sse.ngts.common.plugin.csconn.metadata.BcastReXmitReqData;
import sse.ngts.common.plugin.csconn.metadata.BcastSyncRespData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.common.plugin.csconn.msg.BeNetMsgReqRsp;
import sse.ngts.common.plugin.csconn.msg.BrdcastMsg;
import sse.ngts.ezstep.core.EzSTEPCoreConstant;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

/**
 * Receive state for a single stream; session, PBU, setId and type stay unset until init is called.
 */
@SuppressWarnings("rawtypes")
public class BcastStmBitMapTransmitter implements IBcastStmTransmitter, CsConnConstant, NgtsConstant,InternalMonitorListener,Disposable {
	private static final Logger log = Logger.getLogger(BcastStmBitMapTransmitter.class);
	/**
	 * lock for high concurrent process data
	 */
	private static Object lock = new Object();
	/**
	 * Stream identity set by init; getName combines these into the stream key used in every log
	 * line.
	 */
	private ISession session = null;
	private String bcastPbu;
	private short setId;
	private String bcastType;

	/**
	 * Batch size of broadcast stream re-transmission request
	 */
	private int batchSize = 45;
	/**
	 * the stream is EOS status or not
	 */
	private boolean isEos = false;
	/**
	 * the msg of EOS
	 */
	private BrdcastMsg eosMsg = null;
	/**
	 * 广播数据最大的序列号
	 */
	private int maxSeqNo;
	/**
	 * Gate for prepareBatch: while false, retransmitNextGap never sends a request.
	 */
	private boolean isBcastPrepared = false;
	/**
	 * 最后一个补齐的数据包序列末号,为搜索最大连续号做准备
	 */
	private int lastBatchEndNum = -1;
	/**
	 * 最大连续序列号
	 */
	private int startSeqNo = 0;
	/**
	 * 用于标识广播数据消息的位图
	 */
	private BitVector bitVector = null;

	/**
	 * 通知中心上送的最大序列号
	 */
	private int dumpedMaxSeqNo = 0;
	/*
	 * 本地gap的起始序列号
	 */
	private List<Integer> gapStart = null;
	/*
	 * 本地gap的结束序列号
	 */
	private List<Integer> gapEnd = null;

	/**
	 * A flag to mark if PrivateStream broadcastSyc completed or not
	 */
	private boolean isPrivStmInit = false;

	public BcastStmBitMapTransmitter() {
		// init0 loads batchSize from config; the monitor registration made next is removed again
		// by destroy or dispose.
		init0();
		InternalMonitorManager.addListener(this);
	}

	@Override
	public void init(ISession session, String targetPbu, short setId, String bcastType) {
		// Any method that calls session.getName(), including getName itself, throws
		// NullPointerException before this runs.
		this.session = session;
		bcastPbu = targetPbu;
		this.setId = setId;
		this.bcastType = bcastType;
	}

	@Override
	public void setDumpedMaxSeqNo(int dumpedMaxSeqNo) {
		synchronized (lock) {
			//设置通知中心上送的最大序列号，并设置最大连续位
			bitVector.set(dumpedMaxSeqNo - 1);
			// Only the bit of dumpedMaxSeqNo itself is set, yet the cursor jumps to it, so lower
			// bits may still be clear; detectLocalGap finds those holes, and this top bit closes
			// its last range.
			startSeqNo = dumpedMaxSeqNo;
			this.dumpedMaxSeqNo = dumpedMaxSeqNo;
			log.debug(getName() + ", dumpedMaxSeqNo=" + dumpedMaxSeqNo + ", startSeqNo=" + startSeqNo);
		}
	}

	@Override
	public void loadScanResult(List result) {
		log.debug(getName() + " loadScanResult：" + result.size());
		synchronized (lock) {
			//依次将扫描到的数据位置为1
			for (Object obj : result) {
				// Entries must be Long sequence numbers, else the cast throws; values are 1-based,
				// so seqNo 1 sets bit 0.
				int seqNo = ((Long) obj).intValue();
				bitVector.set(seqNo - 1);
			}
		}
		//更新本地序列号游标
		updCursor();
	}

	/**
	 * 检测广播的seqNum是否连续
	 */
	@Override
	public void detectLocalGap() {
		// Appends inclusive 1-based ranges of missing numbers below dumpedMaxSeqNo to
		// gapStart/gapEnd, each at most batchSize long, and does nothing while the session
		// controller is absent or stopped. The lists are not cleared here; retransmitPreparedGap
		// empties them. Example: with 1, 2 and 5 received and dumpedMaxSeqNo 5, the result is one
		// range [3,4].
		Controller ctrl = ControllerMgr.getController(session.getName());
		if (ctrl == null || false == ctrl.isRunning()) {
			return;
		}
		log.info(getName() + "start to detectGap , dumpedMaxSeqNo=" + dumpedMaxSeqNo);
		for (int i = 0; i < dumpedMaxSeqNo; i++) {
			if (true == bitVector.isSet(i)) {
				if (gapStart.size() != gapEnd.size() && gapStart.size() > gapEnd.size()) {
					// Bit i is seqNo i+1, so an open range ends at seqNo i, the number just before
					// this present one.
					gapEnd.add(i);
				}
			} else {
				if (gapStart.size() == gapEnd.size()) {
					// A new range records the 1-based seqNo of the first clear bit.
					gapStart.add(i + 1);
				} else if (gapStart.size() > gapEnd.size()) {
					// i - start + 2 is the range length if it ended at seqNo i+1; with batchSize
					// 45 and start 10 it closes at 54, giving [10,54], and the next clear bit
					// opens a new range.
					if (i - gapStart.get(gapStart.size() - 1) + 2 >= batchSize) {
						gapEnd.add(i + 1);
					}
				}
			}
		}
		// A range still open here means bit dumpedMaxSeqNo-1 was clear, so that range has no end
		// and is only logged.
		if (gapStart.size() != gapEnd.size()) {
			log.error(bcastPbu + " detectGap err:" + gapStart.size() + "/" + gapEnd.size() + "gapStart=" + gapStart
					+ ",gapEnd=" + gapEnd);
		}
	}

	/**
	 * 广播数据补齐
	 */
	@Override
	public void retransmitPreparedGap() {
		// Requests the first range, then polls until received() has set every bit in it, drops it
		// and requests the next; the caller is held until the lists empty or the loop breaks. A
		// negative batchEnd means the current range still needs a request, and after 5000 ms
		// without completion the same range is requested again.
		int batchEnd = -1;
		long startTime = -1;
		log.debug(getName() + " gapStart=" + gapStart + " ,gapEnd=" + gapEnd);
		/*
		 * 补齐广播数据消息
		 */
		while (gapStart.size() > 0 && gapEnd.size() > 0) {
			// 联机未运行时，非共享广播停止补齐
			Controller ctrl = ControllerMgr.getController(session.getName());
			// With the controller down, a non-shared broadcast abandons recovery, while a shared
			// one keeps polling with a 50 ms pause per pass.
			if (ctrl == null || false == ctrl.isRunning()) {
				BcastInstrument bi = ATPRefData.getInstance().getBcastInstr(setId, bcastType);
				if (!bi.isBcastShared()) {
					break;
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
					// Restoring the interrupt flag lets the caller still see the interruption
					// after the loop exits.
					Thread.currentThread().interrupt();
					break;
				}
			}

			if (batchEnd < 0) { // init
				startTime = System.currentTimeMillis();
				try {
					if (gapStart.get(0) > 0 && gapEnd.get(0) > 0) {
						retransmitBrdcast((CsConnection) CsConnMgr.getInstance().getCsConn(session, false),
								gapStart.get(0), gapEnd.get(0), bcastPbu, CsConnCfg.getInstance().getShareType(), setId,
								bcastType);
					}

				} catch (Exception e) {
					log.error(e.getMessage());
					batchEnd = -1;
				} // send retrans request

				// batchEnd takes the range end whether or not sending succeeded, so a failed send
				// is retried after the timeout.
				batchEnd = gapEnd.get(0);
			} // goto next bacth;
			boolean lastBatchCompleted = true;
			// seqNo k lives at bit k-1.
			for (int k = gapStart.get(0); k <= gapEnd.get(0); k++) {
				if (false == bitVector.isSet(k - 1)) {
					lastBatchCompleted = false;
					break;
				}
			}

			if (lastBatchCompleted) {
				log.debug(getName() + " BitVector filled " + "[" + gapStart.get(0) + "," + gapEnd.get(0) + "]");
				gapStart.remove(0);
				gapEnd.remove(0);
				batchEnd = -1;
			} // batch completed

			// timeout
			if (batchEnd > 0 && startTime > 0 && TimeUtils.timeout(startTime, 5000)) {
				batchEnd = -1;
			} // timeout for private brdcast query request
		} //end of while

		// This also discards ranges left when the loop broke early, so later recovery needs a
		// fresh detectLocalGap.
		gapStart.clear();
		gapEnd.clear();
	}

	/**
	 * 根据接收到的私有流消息产生广播流消息
	 * @param bc 具体的私有流消息结构
	 */
	private void createBrdcastMsg(PrivStmMsgData bc) {
		// Called from received() under lock, once per newly set bit; nothing more is queued once
		// isEos is true.
		if (bc == null || isEos) {
			return;
		}

		BrdcastMsg msg = BcastStmUtil.createBcastMsg(bcastPbu, bc);
		if (msg == null) {
			return;
		}
		/*
		 * 若收到的是EOS消息
		 *
		 */
		if (bc.isBcastEOS()) {
			// The end-of-stream message is held rather than queued, so it goes out after all data
			// before it.
			eosMsg = msg;
			log.debug(getName() + " EOS message has received:" + eosMsg);
		} else if (null != bc.getData()) {
			//将接收到的私有流消息都导入到私有广播消息队列
			BcastStmUtil.injectBcastInQueue(session.getName(), bcastPbu, msg);
		} else {
			log.warn(getName() + " has illegal PrivStmMsgData, data is null, so abandon it. "
					+ "PrivStmMsgData=" + bc);
		}

		// Every later message rechecks the held EOS, so the message that fills the last hole
		// releases it. Example: EOS seqNo 10 arrives while 7 is missing; when 7 arrives bits 0..9
		// are all set and EOS is queued.
		if (eosMsg == null) {
			return;
		}
		/*
		 * 若满足EOS消息的条件，则将其导入到广播消息队列，
		 * 设置广播流已经结束
		 */
		if (isContinuous(eosMsg.getSeqNo())) {
			if (null != eosMsg.getBcastData()) {
				log.info(getName() + " has EOS , eosMsg=" + eosMsg);
				BcastStmUtil.injectBcastInQueue(session.getName(), bcastPbu, eosMsg);
			}else{
				log.warn(getName() + " has EOS and EOS Message data is null, eosMsg=" + eosMsg);
			}
			// isEos is set even when the EOS data is null, which blocks further messages and tells
			// BcastStmManager the stream ended.
			isEos = true;
			log.info(getName() + " is EOS.");
			BcastStmManager.getInstance().eosArrived(session.getName(), bcastPbu);
		}

	}

	/**
	 * Returns all receive state to empty and rereads batchSize from CsConnCfg, replacing the field
	 * default; used by the constructor and reset.
	 */
	private void init0() {

		batchSize = CsConnCfg.getInstance().getBrdcastBatchSize();
		isEos = false;
		eosMsg = null;
		maxSeqNo = 0;
		lastBatchEndNum = -1;
		startSeqNo = 0;
		dumpedMaxSeqNo = 0;
		isBcastPrepared = false;
		//初始为一个空的数组列表
		gapStart = new ArrayList<Integer>();
		gapEnd = new ArrayList<Integer>();
		isPrivStmInit = false;
		// Replaced under lock because received, loadScanResult and updCursor read and write the
		// vector under that same lock.
		synchronized (lock) {
			//位图的长度为64
			bitVector = new BitVector(64);
		}
	}

	/**
	 * Returns {start, end} of the next batch after the unbroken run, at most batchSize long and
	 * capped at maxSeqNo, or {-1,-1}. Example with startSeqNo 100 and batchSize 45: maxSeqNo 200
	 * gives [101,145], 120 gives [101,120], and 100 gives start 101 above end 100, so {-1,-1}.
	 */
	private int[] prepareBatch() {//准备一次补齐包
		int start = -1;
		int end = -1;
		if (isBcastPrepared) {
			start = startSeqNo + 1;
			end = Math.min(maxSeqNo, startSeqNo + batchSize);
		}

		int[] gap = new int[2];
		if (start > end) {
			end = -1;
			start = -1;
		}

		gap[0] = start;
		gap[1] = end;
		return gap;
	}

	/**
	 * A number whose bit is already set is only logged, so duplicates never reach the queue.
	 * Afterwards the cursor and maxSeqNo advance, and lastBatchEndNum clears once startSeqNo
	 * reaches the end of the last requested batch.
	 */
	@Override
	public void received(PrivStmMsgData data) {
		if (data == null) {
			return;
		}

		log.debug(getName() + " AppStreamSeqNo=" + data.getAppStreamSeqNo() + " received");

		// 将序列号转换为对应的位索引
		int indexOfMsg = data.getAppStreamSeqNo() - 1;
		synchronized (lock) {
			if (false == bitVector.isSet(indexOfMsg)) {
				//如果位图对应位置为空，设为1，然后创建广播消息
				bitVector.set(indexOfMsg);
				//将广播消息添加到待发送队列中BcastStmUtil.injectBcastInQueue()
				createBrdcastMsg(data);
			} else {
				log.info(getName() + " duplicate bcast, seqNo=" + data.getAppStreamSeqNo());
			}
		}

		// After EOS the cursor and maxSeqNo stop moving, including for the message that completed
		// EOS.
		if (isEos()) {
			log.warn(getName() + " received PrivStm after EOS: " + data);
			return;
		}

		updCursor();

		//更新最大序列号
		maxSeqNo = Math.max(maxSeqNo, data.getAppStreamSeqNo());

		// Example: after requesting [101,145], lastBatchEndNum stays 145 until startSeqNo reaches
		// 145.
		if (startSeqNo >= lastBatchEndNum) {
			lastBatchEndNum = -1;
		}
	}

	@Override
	public void reset() {
		// Leaves the identity set by init and the monitor registration as they are.
		init0();
	}

	/**
	 * 进行数据补齐，在补齐请求中，每次请求的最大包数为batchSize
	 */
	@Override
	public synchronized void retransmitNextGap() {
		// Synchronized on the instance, not the static lock. The batch end is stored in
		// lastBatchEndNum before sending, even when no connection is available, so isLastGapFilled
		// is false until received() moves startSeqNo to it.
		int[] index = prepareBatch();
		if (index[0] <= 0 || index[1] <= 0) {
			return;
		}

		if (index[0] > 0 && index[1] > 0) {
			try {
				lastBatchEndNum = index[1];

				CsConnection conn = (CsConnection) CsConnMgr.getInstance().getCsConn(session, false);
				if (null != conn) {
					retransmitBrdcast(conn, index[0], index[1], bcastPbu, CsConnCfg
							.getInstance().getShareType(), setId, bcastType);
				}
			} catch (Exception e) {
				log.warn("retransmit Brdcast failed", e);
			}
		}
	}

	@Override
	public boolean isLastGapFilled() {
		// True when no batch from retransmitNextGap is outstanding.
		return lastBatchEndNum < 0;
	}

	/**
	 * 广播补齐请求包的处理
	 * @param conn 连接
	 * @param fromSeq 补齐请求的开始序列号
	 * @param toSeq 补齐请求的结束序列号
	 * @param pbu  PBU
	 * @param mktId 市场号
	 * @param setId setId
	 * @param bcastType 广播类型
	 * @throws Exception
	 */
	private void retransmitBrdcast(CsConnection conn, int fromSeq, int toSeq, String pbu,
										 String mktId,short setId, String bcastType) throws Exception {
		// Builds one request for the inclusive range fromSeq..toSeq and sends it in the form the
		// configured platform expects; a reversed range is logged and dropped, and other failures
		// reach the caller as exceptions.
		if (toSeq < fromSeq) {
			log.warn("Invalid parameters: fromSeq=" + fromSeq + ", toSeq=" + toSeq
					+ BcastStmUtil.getStreamKey(getName(), pbu, setId, bcastType));
			return;
		}
		//新建广播补发请求包
		String setIdStr = "0000" + setId;
		// setId is left-padded to four digits, so 7 becomes "0007"; longer values keep only their
		// last four digits.
		setIdStr = setIdStr.substring(setIdStr.length() - 4);
		BcastReXmitReqData brxrd = new BcastReXmitReqData(fromSeq, toSeq,
				pbu.getBytes(), setIdStr.getBytes(), bcastType, MISS_GROUP_ID, EMPTY_CHAR);
		log.debug(getName() + " retransmitBrdcast fromSeq=" + fromSeq + ",toSeq=" + toSeq);

		//根据参数标识，发送对应平台下的包
		if(CsConnContext.getInstance().getPlatform()==0){
			// Platform 0 wraps the request with the connection's routing fields and sends it
			// straight over the UD connector.
			BeNetMsgReqRsp bnmReq = new BeNetMsgReqRsp("3ROBX1", brxrd, true);
			bnmReq.setMkt(mktId);
			bnmReq.setSetId(setId);
			bnmReq.setPbu(conn.getPbu());

			bnmReq.setEnvNo(conn.getEnvNo());
            bnmReq.setMissId(conn.getMissId());
            bnmReq.setWstnId(XWAN_FAKE_WSTN_ID);
            bnmReq.setConnId(conn.getConnId());

			conn.getUDConnector().send(bnmReq);
			log.debug("Send "+bnmReq);
		}else{
			// Other platforms submit through the connection, waiting the larger of the sync
			// timeout and the connector's own timeout.
			log.debug("Send "+brxrd);
			conn.submit(setId,(short)0, (short)402, 0L,
					brxrd, true, Math.max(
							CsConnCfg.getInstance().getSyncTimeout(), conn
									.getUDConnector().getTimeout()));
		}

	}

	/**
	 * 更新最大连续序列号
	 * @return 第一个未置位的位索引，全部置位时返回-1
	 */
	private int updCursor() {
		// Index startSeqNo is the first bit after the unbroken run; the scan moves startSeqNo past
		// every set bit and returns the first clear index, or -1 if set bits reach the end.
		// Example: startSeqNo 3, bits 3 and 4 set, 5 clear gives startSeqNo 5 and returns 5.
		synchronized (lock) {
			int count = 0;
			for (int i = startSeqNo; i < bitVector.size(); i++) {
				//如果有一个位置为0，再将startSeqNo增加到其之前,返回连续的1的位置
				if (false == bitVector.isSet(i)) {
					startSeqNo += count;
					return i;
				}
				count++;
			}
			//如果全部位都是有效的，将startSeqNo移至末尾
			startSeqNo += count;
			return -1;
		}
	}

	@Override
	public void setMaxSeqNo(int maxSeqNo) {
		// maxSeqNo only rises, so a lower value passed in cannot shrink the range prepareBatch
		// works against.
		this.maxSeqNo = Math.max(this.maxSeqNo, maxSeqNo);
	}

	@Override
	public String getName() {
		return BcastStmUtil.getStreamKey(session.getName(), bcastPbu, setId, bcastType);
	}

	public String toString() {
		return this.getClass().getSimpleName() + "-" + getName();
	}

	@Override
	public boolean needSeqNumGapDetect() {
		return true;
	}

	@Override
	public void destroy() {
		InternalMonitorManager.removeListener(this);
	}

	public DumpPiece outputDumpPiece() {
		// Keys carry the session and class name so entries from different sessions stay apart in
		// one dump.
		String prex = session.getName() + "-" + this.getClass().getSimpleName() + "-";
		DumpPiece dp = new DumpPiece();
		dp.putProperty(prex+"session", session.getName());
		dp.putProperty(prex+"bcastPbu", bcastPbu);
		dp.putProperty(prex+"setId", setId);
		dp.putProperty(prex+"bcastType", bcastType);
		dp.putProperty(prex+"maxSeqNo", maxSeqNo);
		dp.putProperty(prex+"dumpedMaxSeqNo", dumpedMaxSeqNo);
		dp.putProperty(prex+"lastBatchEndNum", lastBatchEndNum);
		dp.putProperty(prex+"startSeqNo", startSeqNo);
		dp.putProperty(prex+"isEos", isEos);
		dp.putProperty(prex+"gapStart", gapStart);
		dp.putProperty(prex+"gapEnd", gapEnd);
		dp.putProperty(prex+"isLastGapFilled", isLastGapFilled());
		return dp;
	}

	public void dispose() {
		InternalMonitorManager.removeListener(this);
	}

	@Override
	public int calculateLocalGap() {
			// Sums closed ranges only: [3,4] and [10,54] give 2 + 45 = 47, and an open range is
			// not counted.
			int count = 0;
			for (int i = 0; i < gapEnd.size(); i++) {
				count += gapEnd.get(i) - gapStart.get(i) + 1;
				log.debug(getName() + "local gap" + i + "=" + "[" + gapStart.get(i) + ","
						+ gapEnd.get(i) + "]");
			}
			return count > 0 ? count : 0;

	}
	@Override
	public int calculateRemoteGap() {
		// Refreshes maxSeqNo from the controller's requester and returns how many numbers lie
		// above dumpedMaxSeqNo. Any exception in the fetch, including from a missing controller,
		// is logged and leaves maxSeqNo unchanged. Example: maxSeqNo 150 and dumpedMaxSeqNo 100
		// give 50 for [101,150]; a negative difference gives 0.
		Controller ctrl = ControllerMgr.getController(session.getName());
		BcastSyncRespData data = null;
		try {
			data = ctrl.getRequester().fetchLatestBcastSeqNo(bcastPbu, setId, bcastType);

		} catch (Exception e) {
			log.error(session.getName() + " fetchLatestBcastSeqNo has exception : ", e);
			log.error(session.getName() + " Because fetchLatestBcastSeqNo has error," +
					" so maxSeqNo is not change. maxSeqNo = " + maxSeqNo);
		}
		if (null != data) {
			int maxSeqNo = data.getAppStreamSeqNo();
			setMaxSeqNo(maxSeqNo);
			log.info(getName() +" calculateRemoteGap: LatestBcastSeqNo=" + maxSeqNo);
		}
		int count = maxSeqNo - dumpedMaxSeqNo;
		log.debug(getName() + " remote gap" + "=" + "[" + (dumpedMaxSeqNo + 1) + ","
				+ maxSeqNo + "]");
		return count > 0? count :0;

	}

	@Override
	public void setStartSeqNo(EzSTEPCoreConstant.BCastReTransType option) {
		// startSeqNo is only raised. ALL and CONTINUE start after dumpedMaxSeqNo; NO moves it to
		// maxSeqNo, so prepareBatch finds start above end and retransmitNextGap sends nothing
		// until maxSeqNo rises.
		switch (option) {
		case OPTION_BCASTTRANS_ALL:
			startSeqNo = Math.max(this.startSeqNo, dumpedMaxSeqNo);
			break;
		case OPTION_BCASTTRANS_CONTINUE:
			startSeqNo = Math.max(this.startSeqNo, dumpedMaxSeqNo);
			break;
		case OPTION_BCASTTRANS_NO:
			startSeqNo = Math.max(this.startSeqNo, maxSeqNo);
			break;
		default:
			throw new IllegalArgumentException("The parameter is illegal!");
		}
		log.info(getName() + " startSeqNo=" + startSeqNo);
	}

	@Override
	public void setBcastPrepared(boolean isBcastPrepared) {
		this.isBcastPrepared = isBcastPrepared;
	}

	@Override
	public boolean isEos() {
		return isEos;
	}
	public void setEos(boolean isEos) {
		this.isEos = isEos;
	}

	public BrdcastMsg getEosMsg() {
		return eosMsg;
	}

	public void setEosMsg(BrdcastMsg eosMsg) {
		this.eosMsg = eosMsg;
	}

	private boolean isContinuous(int seqNum) {
		// True when every seqNo from 1 to seqNum has its bit set, and for seqNum 0 or less. For
		// seqNum beyond size() only bits up to size()-1 are checked.
		int fromIndex = 0;
		int endIndex = seqNum -1;
		if (endIndex < 0) {
			return true;
		}
		// endIndex is int type and could more than bitvector.size().
		if (endIndex >= bitVector.size()) {
			endIndex = bitVector.size() - 1;
		}
		return bitVector.isContinuousSet(fromIndex, endIndex);
	}
	/** 订阅广播流 **/
	@Override
	public void subscribeBCast() throws Exception {
		String streamKey = BcastStmUtil.getStreamKey(getSession().getName(), bcastPbu, setId, bcastType);
		log.debug(getSession().getName() + " subscribeBCast " + streamKey);
		Controller ctrl = ControllerMgr.getController(getSession().getName());
		// Subscription is skipped silently while the session controller is absent or stopped.
		if (ctrl == null || false == ctrl.isRunning()) {
			return;
		}
		ctrl.getRequester().subscribeBCast(bcastPbu, setId, bcastType,(short)1);
	}

	@Override
	public ISession getSession() {
		return session;
	}

	@Override
	public boolean isPrivStmInit() {
		return isPrivStmInit;
	}

	@Override
	public void setPrivStmInit(boolean initCompleted) {
		isPrivStmInit = initCompleted;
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
		return setId;
	}
}
