/*
 * Keeps a database table of broadcast public data in step with a subscribed stream. A single
 * shared instance connects to the database, refuses a table that holds rows from another trade
 * date, reads the highest stored id, registers the "_____000001" session and starts two threads.
 * One thread rebuilds each shared broadcast stream's received sequence numbers from the table and
 * the in-memory queue, adds up local and remote gaps, and may request retransmission. The other
 * thread drains pubDataQueue into the table in batches, numbering rows from latestId and retrying
 * failed rows first. dailyClear archives the table to a text file, truncates it and resets the
 * queues.
 */
package sse.ngts.ezstep.plugin.app.ctrl.pubdata;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.internalmonitor.DumpPiece;
import sse.ngts.common.core.internalmonitor.InternalMonitorListener;
import sse.ngts.common.core.internalmonitor.InternalMonitorManager;
import sse.ngts.common.core.model.Entity;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.util.FileUtil;
import sse.ngts.common.core.util.TimeUtils;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.ezstep.core.EzSTEPCoreConstant.BCastReTransType;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.BrokerDbConn;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.SubscribedPBU;
import sse.ngts.ezstep.core.model.entity.PubData;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmUtil;
import sse.ngts.ezstep.plugin.app.bcast.IBcastStmTransmitter;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;
import sse.ngts.ezstep.plugin.database.IPersistence;
import sse.ngts.ezstep.plugin.database.jdbc.JDBCPersistence;

/**
 * 公共数据表同步控制器
 * 
 * <p>
 * 登录时检查公共数据表，读取数据库中最大的公共数据号，用于为新插入的公共数据设置公共数据号。<br>
 * 注册公共数据订阅流，并计算本地及主机间的缺口，按需发起补发。<br>
 * 主循环将队列中的公共数据批量写入数据库。<br>
 * 
 */
public class PubdataController implements InternalMonitorListener {

	/**
	 * Set by connectDB and nulled by disconnectDB; while it is null, inject throws so that the
	 * main loop counts a reconnect round.
	 */
	private IPersistence persistence = null;

	private static final Logger log = Logger.getLogger(PubdataController.class);

	/**
	 * 登录后的公共数据最晚公共数据号，用于在插入公共数据时设置新的公共数据号
	 */
	private long latestId;

	/**
	 * 公共数据缓存，主线程批量插入数据库
	 */
	private Queue<PubData> pubDataQueue = new LinkedBlockingQueue<>();

	/**
	 * 上次未插入数据库的公共数据，主线程使用
	 */
	private List<Entity> reInjectPubDataList = new ArrayList<>();

	/** 逐条插入公共数据出错的最大次数 */
	public static final int MAX_FAIL_COUNT = 3;

	/**
	 * Counts consecutive main-loop exceptions; it returns to zero after any inject that had data
	 * and finished without throwing, and reset also zeroes it.
	 */
	private int dbReconnectCount = 0;

	/**
	 * Kept across logins: the confirmation step overwrites it only when a result comes back, so
	 * otherwise the previous choice is used.
	 */
	private BCastReTransType gapRetransmitOption = BCastReTransType.OPTION_BCASTTRANS_ALL;

	private enum Status {
		STOP, RUNNING
	};

	/**
	 * RUNNING makes a repeated start return true at once; preCheck or loadInitDB failures and
	 * reset set it back to STOP.
	 */
	private Status status = Status.STOP;

	/** 主循环线程 */
	private Thread mainLoopThread;

	/** 唯一实例 */
	private static PubdataController instance = new PubdataController();

	/**
	 * Returns the live queue rather than a copy, so callers add rows to the table through it.
	 */
	public Queue<PubData> getPubDataQueue() {
		return pubDataQueue;
	}

	/**
	 * 获取唯一实例
	 * 
	 * @return
	 */
	public static PubdataController getInstance() {
		// Each call registers the instance with InternalMonitorManager again before returning it.
		InternalMonitorManager.addListener(instance);
		return instance;
	}

	private PubdataController() {
	}

	/**
	 * Runs the login steps in order: connect, check the trade date, load the maximum id, register
	 * the session, start gap recovery on its own thread, then start the main loop; returns false
	 * when the check or the id load fails.
	 */
	public synchronized boolean start(Controller controller) {
		if (controller == null) {
			throw new IllegalArgumentException("The parameter controller / pbu is null");
		}
		if (status == Status.RUNNING) {
			return true;
		}
		status = Status.RUNNING;

		// 放在前面，需要同数据库的参数进行判断
		connectBroker(controller);

		// Both preCheck and loadInitDB read through persistence, so they depend on the connection
		// made just above.
		if (!preCheck(controller)) {
			status = Status.STOP;
			return false;
		}

		try {
			// latestId has to be loaded before the main loop starts, otherwise new rows would be
			// numbered from a stale value.
			loadInitDB();
		} catch (Throwable t) {
			status = Status.STOP;
			String msg = "公共数据表连接初始化失败:" + (t.getMessage() == null ? "" : t.getMessage());
			processError(controller, msg);
			log.error(msg);
			return false;
		}

		// 注册"_____000001"订阅流
		BcastStmManager.getInstance().registerSession("_____000001");

		// Gap recovery runs on its own thread, so start returns without waiting for retransmission
		// or for the user's choice.
		recoverPrivStm(controller);

		log.info(controller.getName() + " PubdataController start");

		startProcess();
		return true;
	}

	/**
	 * 初始化DB
	 * 
	 * @throws Throwable
	 */
	private void loadInitDB() throws Throwable {
		latestId = persistence.getMaxPubDataId();
		log.info("pubdata loadInitDB, latest pubNum=" + latestId);
	}

	/**
	 * 日初备份并清理PubData表
	 * 
	 * @return String null-执行成功 message-失败描述
	 * 
	 */
	public String dailyClear(boolean isQuartz) {
		// Returns null on success and a message otherwise; when isQuartz is false and the trade
		// date already has rows, the user must confirm first, and declining skips both the backup
		// and the truncation.
		Event event = new SimpleEvent(200001111, null, null, "开始PubData数据库日初清理及备份");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		try {

			connectDB();// 确保数据库已连接
			BrokerDbConn bdc = PbuConfigManager.getInstance().getPubDataDbConnection();
			int count = 0;
			Date curDate = RefManager.getInstance().getTradeDateFormat();
			// Falls back to the local clock when no trade date is known from the reference data.
			curDate = (curDate == null ? new Date() : curDate);
			count = persistence.countByTrdDate(null, PubData.class, curDate);
			if (!isQuartz && count > 0) {
				int result = JOptionPane.showConfirmDialog(UIManager.getInstance().getFrame(), "PubData存在当日数据，是否确认备份清理?", "确认",
						JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) {
					event = new SimpleEvent(200001111, null, null,
							"数据库" + bdc.getPubDataTable() + "存在当日数据，确认不做备份清理");
					ChainServiceImpl.getInstance().getChain().fireEvent(event);
					return bdc.getPubDataTable() + "存在当日数据，确认不做备份清理";
				}
			}

			/*
			 * 
			 * 备份
			 */
			event = new SimpleEvent(200001111, null, null, "开始PubData数据库备份");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			String tradeDateStr = ValidityUtil.isValid(RefManager.getInstance().getTradeDate())
					? RefManager.getInstance().getTradeDate() : TimeUtils.getLocalDateStr();

			String filename = "./archive/ezstep_db_pubdata_" + tradeDateStr + ".txt";
			int maxID = persistence.getMaxPubDataId();
			// The number of 5000-row pages, rounded up: maxID 12001 gives 3 pages, queried as the
			// pairs (0,5000), (5000,10000) and (10000,12001).
			count = (maxID % 5000 == 0) ? (maxID / 5000) : (maxID / 5000 + 1);
			int fromReq = 0;
			int toReq = 0;
			boolean append = true;
			// An empty table still leaves an archive file behind, so each trade date has a backup
			// file even with no data.
			if (maxID == 0) {
				// no data at all
				File f = new File(filename);
				if (!f.exists()) {
					// 创建文件
					f.createNewFile();
				}

			} else {

				while (count > 0 && maxID > 0) {
					count--;
					fromReq = toReq;
					// Caps the last page at maxID, so the final range is shorter than 5000
					// whenever maxID is not a multiple of it.
					toReq = 5000 + toReq > maxID ? maxID : 5000 + toReq;
					// 每次查询5000条
					List<List<?>> list = persistence.query(null, PubData.class, fromReq, toReq);
					if (list.size() > 0) {
						FileUtil.write(list, filename, append);
						append = true;
					}
				}
			}
			log.info(PubData.class.getSimpleName() + "备份成功");
			/*
			 * 清理数据库
			 */

			event = new SimpleEvent(200001111, null, null, "开始PubData数据库清理");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			// Truncation only happens after every page has been written; an exception during the
			// backup jumps to the catch block and leaves the table untouched.
			persistence.truncate(null, PubData.class);
			log.info(PubData.class.getSimpleName() + "清理成功");
			Map<String, Object> data = new HashMap<>();
			data.put("type", LogObject.Type.INFO);

			event = new SimpleEvent(200001111, data, null,
					"数据库" + bdc.getPubDataTable() + "日初备份及清理成功");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			/*
			 * 清空当前的
			 */
			reset();
			return null;
		} catch (Throwable t) {
			Map<String, Object> data = new HashMap<>();
			data.put("type", LogObject.Type.LOCAL_ERROR);
			data.put("errorCode", 3002);

			event = new SimpleEvent(200001111, data, null,
					"数据库日初清理失败:" + (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			event = new SimpleEvent(200000010, 3000, null,
					"数据库日初备份及清理失败:" + (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			log.error("pubdata Fail to clear database: ", t);
			return "数据库日初备份及清理失败:" + t.getMessage();
		}
	}

	/**
	 * 登录前检查公共数据表中是否有非本交易日的数据
	 * 
	 * @return boolean 失败返回false
	 */
	private boolean preCheck(Controller controller) {
		if (controller == null) {
			log.warn("preCheck fail, controller is null ");
			return false;
		}

		Event event = new SimpleEvent(200001111, null, controller.getName(), "开始检查公共数据表");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(200000011, PBU.Work.CHECK_DB, controller.getName(), null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		try {

			// 检查公共数据表中是否有非交易日数据
			BrokerDbConn bdc = PbuConfigManager.getInstance().getPubDataDbConnection();
			int count = 0;
			count = persistence.countByNotTrdDate(null, PubData.class,
					RefManager.getInstance().getTradeDateFormat());
			// Leftover rows cause a failure with errorCode 3001 here; exceptions are reported
			// through processError with code 3000 instead.
			if (count > 0) {
				String result = "数据库表" + bdc.getPubDataTable() + "中有非本日数据，当前交易日为"
						+ RefManager.getInstance().getTradeDate();
				Map<String, Object> data = new HashMap<>();
				data.put("type", LogObject.Type.LOCAL_ERROR);
				data.put("errorCode", 3001);

				event = new SimpleEvent(200001111, data, controller.getName(),
						"检查公共数据表失败:" + result);
				ChainServiceImpl.getInstance().getChain().fireEvent(event);
				return false;
			}

			Map<String, Object> data = new HashMap<>();
			data.put("type", LogObject.Type.INFO);

			event = new SimpleEvent(200001111, data, controller.getName(), "检查公共数据表成功");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			return true;
		} catch (Throwable t) {
			String msg = "公共数据表检查失败:" + (t.getMessage() == null ? "" : t.getMessage());
			processError(controller, msg);
			log.error("pubdata  Fail to connect to database while login: ", t);
			return false;
		}
	}

	/**
	 * Only one loop thread runs at a time, but a loop that has ended after too many reconnects is
	 * replaced by a new thread on the next start.
	 */
	private void startProcess() {
		if (mainLoopThread != null && mainLoopThread.isAlive()) {
			// 上次启动的主循环仍在运行
			return;
		}
		mainLoopThread = new Thread(new Runnable() {
			@Override
			public void run() {
				mainLoop();
			}
		}, "PubdataController");
		mainLoopThread.start();
	}

	/**
	 * 主循环，处理登录后事件.
	 */
	private void mainLoop() {
		// The loop has no exit except the reconnect limit in the catch block.
		while (true) {
			try {
				if (inject()) {
					// 写入成功，重连次数清零
					dbReconnectCount = 0;
				}

				// Sleeps only when the queue is empty after an inject, so a backlog is drained in
				// back-to-back batches with no pause.
				boolean nothingToDo = pubDataQueue.isEmpty();
				if (nothingToDo) {
					Thread.sleep(50);
				}

			} catch (Throwable t) {
				log.error("数据库连接异常", t);
				// 数据库连接异常,先触发重连;超过最大重连次数后停止处理
				dbReconnectCount++;
				int maxReconTimes = EzStepConfig.getInstance().getDbReconnectTimes();
				// With a limit of 3, the fourth consecutive failure deregisters the session,
				// reports the error and ends the thread, and rows stay in the queue.
				if (dbReconnectCount > maxReconTimes) {
					BcastStmManager.getInstance().deRegisterSession("_____000001");
					String msg = "公共数据表连接异常，请检查数据库，重启报盘机才能继续处理公共数据";
					processError(null, msg);
					Event event = new SimpleEvent(200001131, null, null, msg);
					ChainServiceImpl.getInstance().getChain().fireEvent(event);
					return;
				}
				String msg = "公共数据表连接异常:" + (t.getMessage() == null ? "" : t.getMessage()) + ",重连数据库,round"
						+ (dbReconnectCount);
				processError(null, msg);
				// If reconnecting fails, persistence is left null, so the next inject throws and
				// counts another round.
				reconnectBroker();
			}

		}// infinite loop
	}

	private void disconnectDB() throws Throwable {
		if (null != persistence) {
			persistence.disconnect();
			persistence = null;
		}
	}

	/**
	 * 将队列中的公共数据批量写入数据库
	 * 
	 * @return boolean true-有数据需要接入
	 * @throws Throwable
	 */
	private synchronized boolean inject() throws Throwable {
		// Returns false without touching the reconnect counter when there is nothing to write;
		// true means a batch was attempted and any unwritten rows were kept for retry.
		if (pubDataQueue.isEmpty()) {
			return false;
		}
		// 数据库未连接时抛出异常，由主循环重连
		if (persistence == null) {
			throw new Exception("persistence is null");
		}
		/*
		 * 批量插入数据
		 */
		List<Entity> tempList = new ArrayList<>();
		// The batch size is read from config on each pass, and pending retry rows fill the batch
		// before any new row is taken from the queue.
		for (int j = 0; j < EzStepConfig.getInstance().getDbPubDataDumpUnit(); j++) {
			// 先处理上次未插入成功的数据
			if (reInjectPubDataList.size() > 0) {
				PubData e = (PubData) reInjectPubDataList.remove(0);
				tempList.add(e);
				log.debug("add from reInjectPubDataList id=" + e.getId());
			} else {
				PubData pd = pubDataQueue.poll();
				if (pd == null) {
					break;
				}
				pd.setId(++latestId);
				log.debug(" inject pubdata:" + pd);
				tempList.add(pd);
			}
		}

		int successCount = 0;
		try {

			// On success the batch is cleared, so the finally block below has nothing to push
			// back.
			persistence.insert(null, tempList);
			successCount = tempList.size();
			tempList.clear();

		} catch (Throwable t) {
			log.error(" batch insert PubData has exception, so execute one by one, size=" + tempList.size(), t);
			// 一条条录入
			successCount = injectEntityOneByOne(tempList);
		} finally {
			// 有数据成功写入时清除订阅流的忙标志
			if (successCount > 0) {
				BcastStmManager.getInstance().setBusyFlg("_____000001", false);
			}

			if (tempList.size() > 0) {
				// 未写入的数据加入到待重新插入列表头，用于下次插入
				reInjectPubDataList.addAll(0, tempList);
			}
		}

		return true;
	}

	/**
	 * 批量插入失败时，将待接入的公共数据一条条录入到数据库
	 * 
	 * @param tempList
	 * @return int 成功录入到数据库的记录数
	 * @throws Throwable
	 */
	private int injectEntityOneByOne(List<Entity> tempList) throws Throwable {
		if (tempList == null || tempList.size() == 0) {
			return 0;
		} else {
			log.info(" inject entity one by one, size = " + tempList.size());
		}
		int success = 0;
		int failure = 0;
		// A failed row is not removed, so the loop retries that same row; failures add up across
		// rows, and with a limit of 3 a row that keeps failing is tried three times before the
		// exception is rethrown, leaving it and every row after it in tempList.
		while (!tempList.isEmpty()) {
			Entity entity = null;
			try {
				entity = tempList.get(0);
				persistence.saveOrUpdate(null, entity);
				tempList.remove(0);
				success++;
			} catch (Throwable t) {
				log.error(" inject pubdata entity one by one has exception, " + entity, t);
				if (++failure >= PubdataController.MAX_FAIL_COUNT) {
					// 达到最大尝试次数，抛出异常，剩余数据留待下次插入
					log.error(" inject pubdata entity one by one reach the MAX_FAIL_COUNT=" + MAX_FAIL_COUNT);
					throw t;
				}
			}
		}
		log.info(" inject pubdata one by one succeed, size = " + success);
		return success;

	}

	/**
	 * 数据库连接，在登录时调用
	 * 
	 * @param controller
	 *            UI界面操作时，需要显示操作放在UI界面上
	 * @return boolean 失败返回false
	 */
	private boolean connectBroker(Controller controller) {
		// A null controller, as passed by reconnectBroker, fires events without a name; failures
		// are reported rather than thrown.
		String name = controller == null ? null : controller.getName();
		Event event = new SimpleEvent(200001111, null, name, "开始连接公共数据表");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		try {
			connectDB();
		} catch (Throwable t) {
			String msg = "公共数据表连接失败:" + (t.getMessage() == null ? "" : t.getMessage());
			processError(controller, msg);
			log.error("pubdata  Fail to connect to database while login: ", t);
			return false;
		}
		Map<String, Object> data = new HashMap<>();
		data.put("type", LogObject.Type.INFO);

		event = new SimpleEvent(200001111, data, name, "连接公共数据表成功");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		return true;
	}

	private void connectDB() throws Throwable {
		// Only the JDBC method assigns an instance; for any other method, whatever persistence is
		// already held is connected.
		if (EzStepConfig.getInstance().getPersistenceMethod().equalsIgnoreCase("JDBC")) {
			persistence = JDBCPersistence.getInstance();
		}

		persistence.connect();
	}

	/**
	 * 数据库断开
	 * 
	 */
	private void disconnectBroker() {
		// Errors are reported, not thrown, so a reconnect continues to its connect step.
		try {
			disconnectDB();
		} catch (Throwable t) {
			String msg = "关闭公共数据表失败:" + (t.getMessage() == null ? "" : t.getMessage());
			processError(null, msg);
			log.error("pubdata  Fail to close to database while logout: ", t);
			log.error("pubdata  数据库断开异常(" + t.getMessage() + ")");
		}

	}

	/**
	 * 重连数据库，异常时调用, 如果重连不成功，确保连接断开
	 */
	public void reconnectBroker() {
		// 断开连接
		disconnectBroker();
		// 休眠固定时间（50毫秒）
		try {
			Thread.sleep(50);
		} catch (InterruptedException e1) {
		}

		// On failure the connection is closed again, so persistence is null and the main loop sees
		// the failure on its next inject.
		boolean success = connectBroker(null);
		if (!success) {
			log.info("PubData  stop as reconnectDB failed");
			// just ensure disconnected
			disconnectBroker();
			return;
		}
		Event event = new SimpleEvent(200001111, null, null, "公共数据表连接成功");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
	}

	//////////// >> 恢复公共数据流

	private void recoverPrivStm(Controller controller) {
		// Runs on a separate thread; any failure is reported as a host error and followed by an
		// event telling the operator to restart.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					recoverBcastStmGap(controller);
				} catch (Throwable e) {
					log.error(e.getMessage(), e);
					String errorMsg = "恢复公共数据库缺口出现异常，请检查数据库，重启报盘机才能继续恢复";
					String txt = controller.getPbu().getName() + errorMsg + e.getMessage();
					Map<String, Object> data = new HashMap<>();
					data.put("type", LogObject.Type.HOST_ERROR);

					Event event = new SimpleEvent(200001111, data, controller.getPbu().getName(), txt);
					ChainServiceImpl.getInstance().getChain().fireEvent(event);
					event = new SimpleEvent(200001131, null, null, errorMsg);
					ChainServiceImpl.getInstance().getChain().fireEvent(event);
				}
			}
		}, "Pubdata_DB_BcastStmGap").start();
	}

	/**
	 * Runs three passes over the broadcast instruments, each skipping those without broadcast or
	 * not shared. The first pass builds each stream and adds up its gaps, the second sets every
	 * stream's start point from the chosen option, and the third retransmits local gaps only when
	 * the option is ALL.
	 */
	private void recoverBcastStmGap(final Controller controller) throws Throwable {
		// 初始化订阅流,计算缺口
		int totalGap = 0;
		int totalLocalGap = 0;
		int totalRemoteGap = 0;

		for (BcastInstrument bi : ATPRefData.getInstance().getBcastInstrMap().values()) {
			if (false == bi.hasBcast()) {
				log.info(bi.getBcastType() + "/" + bi.getRoutSetid() + " hasBcast=false");
				continue;
			}
			if (false == bi.isBcastShared()) {
				continue;
			}

			/*
			 * 初始化订阅流
			 */
			initBcastStm(controller.getPbu(),
					new SubscribedPBU("_____", PbuConfigManager.getInstance().getPubDataDbConnection().getPubDataTable()),
					bi.getRoutSetid(), bi.getBcastType());

			/*
			 * 扫描本地数据库和缺口
			 */
			IBcastStmTransmitter bstrans = BcastStmManager.getInstance().getTransmitter(controller.getPbu(),
					"_____", bi.getRoutSetid(), bi.getBcastType());

			// The local scan has to run before calculateLocalGap, which reports what this scan
			// found.
			bstrans.detectLocalGap();
			// 本地缺口
			int localGap = bstrans.calculateLocalGap();
			totalGap += localGap;

			totalLocalGap += localGap;

			// 本地与主机之间的缺口
			int remoteGap = bstrans.calculateRemoteGap();
			bstrans.setBcastPrepared(true);
			totalGap += remoteGap;

			totalRemoteGap += remoteGap;

			log.info(bstrans + " local gap=" + localGap + " ; remote gap=" + remoteGap);

		}

		// 缺口达到告警值且非自动登录时，由用户确认补发方式
		if (totalGap >= EzStepConfig.getInstance().getAlarmGapForPubData() && !controller.getLoginType().equals("AUTO")) {
			Map callbackMap = new HashMap();
			String message = "公共数据表PubData：本地数据库有[" + totalLocalGap + "]条缺口，数据库最大序号和主机间有[" + totalRemoteGap
					+ "]条数据没有收齐，是否需要进行恢复？";
			log.info("wait for user's gap retransmission confirm");
			Event event = new SimpleEvent(200001101, callbackMap, controller.getName(), message);
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			// The choice is read from callbackMap right after fireEvent returns, so it changes
			// only if a listener put "cfmResult" there before returning.
			Object o = callbackMap.get("cfmResult");
			if (o != null) {
				gapRetransmitOption = (BCastReTransType) o;
			}

		} else {
			gapRetransmitOption = BCastReTransType.OPTION_BCASTTRANS_ALL;
		}
		log.info("PubData gap retransmit confirm result =" + gapRetransmitOption);

		// 设置本地缺号补发点
		for (BcastInstrument bi : ATPRefData.getInstance().getBcastInstrMap().values()) {
			if (false == bi.hasBcast() || false == bi.isBcastShared()) {
				continue;
			}
			IBcastStmTransmitter bstrans = BcastStmManager.getInstance().getTransmitter(controller.getPbu(),
					"_____", bi.getRoutSetid(), bi.getBcastType());

			// 配置缺号补发点
			bstrans.setStartSeqNo(gapRetransmitOption);
		}

		// 选择全部补发时,发起本地缺口补发
		if (BCastReTransType.OPTION_BCASTTRANS_ALL == gapRetransmitOption) {

			log.info("PubData local gap retransmit started");
			for (BcastInstrument bi : ATPRefData.getInstance().getBcastInstrMap().values()) {
				if (false == bi.hasBcast() || false == bi.isBcastShared()) {
					continue;
				}
				IBcastStmTransmitter bstrans = BcastStmManager.getInstance().getTransmitter(controller.getPbu(),
						"_____", bi.getRoutSetid(), bi.getBcastType());
				bstrans.retransmitPreparedGap();
			}
		}

	}

	/**
	 * 从数据库和队列加载已接收的订阅流序号
	 * 
	 * @param pbu
	 * @param bcastPBU
	 * @param setId
	 * @param bcastType
	 * @throws Throwable
	 */
	private void initBcastStm(PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType) throws Throwable {
		// Sets the stored maximum sequence number first, then loads the received sequence numbers
		// from the table and from the queue, because rows still waiting in the queue have been
		// received but not yet written.
		String streamKey = BcastStmUtil.getStreamKey("_____000001", "_____", setId, bcastType);
		log.debug("initBcastStm " + streamKey);
		IBcastStmTransmitter bstrans = BcastStmManager.getInstance().getTransmitter(pbu,
				"_____", setId, bcastType);

		// 初始化当前最大订阅流号
		initMaxSeqNo(pbu, bcastPBU, setId, bcastType, true);

		/*
		 * 初始化已经接收的订阅流
		 */
		// 1、从数据库中读取
		List<Long> list = persistence.getSeqNumList(pbu, bcastPBU, setId, bcastType, true);
		log.info(bstrans + " loadScanResult " + list.size());
		log.debug("loadScanResult from db:" + streamKey);
		bstrans.loadScanResult(list);

		// 2、从队列中读取
		List<Long> list2 = new ArrayList<>();
		// The queue's iterator does not block producers; rows added during this scan may be
		// missed.
		Iterator<PubData> iter = pubDataQueue.iterator();
		while (iter.hasNext()) {
			list2.add(Long.valueOf(iter.next().getSeqNum()));
		}
		log.debug("loadScanResult from queue:" + streamKey);
		bstrans.loadScanResult(list2);

		// The stream is marked initialised only after both sources have been loaded.
		bstrans.setPrivStmInit(true);

	}

	/**
	 * 初始化订阅流最大流号
	 * 
	 * @throws Throwable
	 */
	private void initMaxSeqNo(PBU pbu, SubscribedPBU bcastPBU, short setId, String bcastType, boolean isPubDataStm)
			throws Throwable {
		// The -1 default is always replaced by the value read from persistence.
		int maxSeqNo = -1;
		String streamKey = BcastStmUtil.getStreamKey("_____000001", "_____", setId, bcastType);
		maxSeqNo = persistence.getMaxSeqNum(pbu, bcastPBU, setId, bcastType, isPubDataStm);

		log.info("stream maxSeqNo = " + maxSeqNo + ",stream=" + streamKey + ",isPubDataStm=" + isPubDataStm);

		IBcastStmTransmitter bstrans = BcastStmManager.getInstance().getTransmitter(pbu,
				"_____", setId, bcastType);
		// Also marks the stream as prepared, which recoverBcastStmGap sets again after computing
		// the remote gap.
		bstrans.setDumpedMaxSeqNo(maxSeqNo);
		bstrans.setBcastPrepared(true);

	}

	//////////////>> end recover the privatestream

	private void processError(Controller controller, String msg) {
		// Fires two events for each error: a log event with the LOCAL_ERROR type and errorCode
		// 3000, and a second event whose payload is 3000; a null controller gives a null name.
		Map<String, Object> data = new HashMap<>();
		data.put("type", LogObject.Type.LOCAL_ERROR);
		data.put("errorCode", 3000);

		String name = controller == null ? null : controller.getName();
		Event event = new SimpleEvent(200001111, data, name, msg);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(200000010, 3000, name, msg);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
	}

	/**
	 * 清空队列并注销"_____000001"订阅流
	 */
	public synchronized void reset() {
		// Rows in the queue and rows waiting for retry are dropped without being written; latestId
		// and the loop thread are left alone.
		pubDataQueue.clear();
		reInjectPubDataList.clear();

		dbReconnectCount = 0;

		BcastStmManager.getInstance().deRegisterSession("_____000001");
		status = Status.STOP;
	}

	@Override
	public DumpPiece outputDumpPiece() {
		// Reports the status and queue length under keys that start with the session name and the
		// class name.
		String prex = "_____000001-" + this.getClass().getSimpleName() + "-";
		DumpPiece dp = new DumpPiece();
		dp.putProperty(prex + "Status", this.status);
		dp.putProperty(prex + "pubDataQueue.size", this.pubDataQueue.size());
		return dp;
	}

}
