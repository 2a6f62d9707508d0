/*
 * Runs one PBU session from login to logout. login connects the database side (collector and
 * injector) and then the host (requester), checks the database, may save external reference data,
 * starts pubdata, registers the broadcast session and recovers the private stream; it then starts
 * a worker thread that runs mainLoop. mainLoop repeats collect, sendRequest and inject until
 * isMainLoopRunning is cleared. logout and the worker thread coordinate through the volatile
 * fields isMainLoopRunning and logoutStep: logout clears the flag and polls until logoutStep
 * reaches 2 before resetting and disconnecting. Each stage reports its progress by firing events
 * on the chain service.
 */
package sse.ngts.ezstep.plugin.app.ctrl.def;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import sse.ngts.common.core.dispose.Disposable;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.internalmonitor.DumpPiece;
import sse.ngts.common.core.internalmonitor.InternalMonitorListener;
import sse.ngts.common.core.internalmonitor.InternalMonitorManager;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.ICsConnection;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.common.plugin.csconn.ud.BeNetConnector;
import sse.ngts.common.plugin.view.UIManager;
import sse.ngts.ezstep.core.CustomLevel;
import sse.ngts.ezstep.core.EzSTEPCoreConstant;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.core.model.LogObject;
import sse.ngts.ezstep.core.model.PBU;
import sse.ngts.ezstep.core.model.entity.ExecReport;
import sse.ngts.ezstep.core.model.entity.ReqResp;
import sse.ngts.ezstep.plugin.app.bcast.BcastStmManager;
import sse.ngts.ezstep.plugin.app.bcast.PrivStmRecoveryMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.AbstractController;
import sse.ngts.ezstep.plugin.app.ctrl.core.collector.Collector;
import sse.ngts.ezstep.plugin.app.ctrl.core.injector.Injector;
import sse.ngts.ezstep.plugin.app.ctrl.core.requester.Requester;
import sse.ngts.ezstep.plugin.app.ctrl.core.responsor.Responsor;
import sse.ngts.ezstep.plugin.app.ctrl.pubdata.PubdataController;
import sse.ngts.ezstep.plugin.app.ref.EzStepRefManager;
import sse.ngts.ezstep.plugin.app.util.AppUtils;

public class DefaultController extends AbstractController implements
		InternalMonitorListener, Disposable {
	private final static Logger log = Logger.getLogger(DefaultController.class);
	protected Collector collector;
	protected Injector injector;
	protected Requester requester;
	protected Responsor responsor;
	private PrivStmRecoveryMgr psrm;
	
	/**
	 * Set true by login just before the worker thread starts and set false by logout or reset;
	 * mainLoop checks it once per pass, so it is volatile because the worker thread reads it while
	 * other threads write it.
	 */
	private volatile boolean isMainLoopRunning = false;
	/**
	 * Handshake between logout and the worker: 0 means no logout is in progress, 1 means logout is
	 * waiting, and 2 means the worker has left mainLoop or was never running. reset puts it back
	 * to 0.
	 */
	private volatile int logoutStep = 0;

    //Gap熔断的恢复策略
    private EzSTEPCoreConstant.BCastReTransType gapRetransmitOption = EzSTEPCoreConstant.BCastReTransType.OPTION_BCASTTRANS_ALL;
	
	/**
	 * init runs before the listener is registered, so the four components already exist by the
	 * time outputDumpPiece can be called.
	 */
	public DefaultController(PBU pbu) {
		super(pbu);
		init();

		InternalMonitorManager.addListener(this);
	}

	/**
	 * Each component gets this controller. mainLoop, login and logout reach them only through the
	 * getters, so a subclass can replace them by assigning these protected fields.
	 */
	private void init() {
		this.collector = new DefaultCollector(this);
		this.injector = new DefaultInjector(this);
		this.requester = new DefaultRequester(this);
		this.responsor = new DefaultResponsor(this);
	}

	public Collector getCollector() {
		return collector;
	}

	public Injector getInjector() {
		return injector;
	}

	public Requester getRequester() {
		return requester;
	}

	public Responsor getResponsor() {
		return responsor;
	}

	/**
	 * Builds a new PrivStmRecoveryMgr on every call and replaces the one that
	 * getPrivStmRecoveryMgr returns. Before the first call that getter returns null.
	 */
	public void recoverPrivStm() {
		psrm = new PrivStmRecoveryMgr(this);
		psrm.recover();
	}
	
	public PrivStmRecoveryMgr getPrivStmRecoveryMgr(){
		return psrm;
	}
	
	/**
	 * The order is fixed: database, host, precheck, optional reference data, pubdata, broadcast
	 * session, private stream recovery, UD check, worker thread. Each failure calls logout and
	 * returns false. Because the worker has not started yet, logout sees isMainLoopRunning false,
	 * sets logoutStep to 2 and does not wait.
	 */
	public boolean login() {
		Event event;
		event = new SimpleEvent(200000014,
				PBU.Status.LOGIN, this.getName(), null);// 通知状态变化
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		
		event= new SimpleEvent(200001117, null, this.getName(),null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		
		
		// 链接数据库，如果连接失败直接退出
		boolean success = false;
		success = connectBroker();
		if (false == success) {
			log.warn(getName() + " logout due to connectBroker failed");
			logout();
			return false;
		}

		// 登陆后台主机，如果登陆失败直接退出
		success = connectHost();
		if (false == success) {
			log.warn(getName() + " logout due to connectHost failed");
			logout();
			return false;
		}

		// 检验,检查成功后返回true。如果检查失败则返回false
		if (!preCheck()) {
			log.warn(getName() + " logout due to check failed");
			logout();
			return false;
		}

		// Saving external reference data is skipped, with only an info log, when the configured
		// external reference table name fails ValidityUtil.isValid.
		if(ValidityUtil.isValid(PbuConfigManager.getInstance().getPubDataDbConnection().getExternalRefDataTable()))
		{
			// 保存外部参考数据
			if (!saveExternalRefData()) {
				log.warn(getName() + " logout due to save ExternalRefData failed");
				logout();
				return false;
			}
		}
		else
		{
			log.info(getName() + " because ExternalRefDataTable isn't configured. So we don't save the external refData.");
		}


		// This extra event, which carries the PBU under the key "pbu", is fired only when the
		// connection context reports platform 1.
		if(CsConnContext.getInstance().getPlatform() == 1)
		{
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("pbu", this.getPbu());
			event = new SimpleEvent(100000027,data,getName(), null );
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
		}
		
		event = new SimpleEvent(200000009, this.getTrigger(),
				this.getName(), null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(200000014,
				PBU.Status.RUN, this.getName(), null);// 通知状态变化
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		success = PubdataController.getInstance().start(this);
		if (!success) {
			log.warn(getName() + " logout due to pubdata start failed");
			logout();
			return false;
		}
		
		BcastStmManager.getInstance().registerSession(getPbu().getName());
		
		recoverPrivStm();

		//通知统一事件链开始报单
		event = new SimpleEvent(200001111, null, this.getName(), "开始报单");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(200000011,
				PBU.Work.FEEDING, this.getName(), null);// 通知状态变化
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		// The UD connection is checked again after the feeding events, so a link lost during the
		// earlier steps still ends the login before the worker starts.
		if (!connUdCheck()) {
			log.warn(getName() + " logout due to ud lost during login");

			event = new SimpleEvent(200001111, null,
					this.getName(), "登陆过程中与后台主机间连接断开");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			logout();
			return false;
		}

		 // The flag must be true before startProcess. Otherwise the new thread's while condition
		 // could read false and mainLoop would exit at once.
		 isMainLoopRunning = true;
		 log.debug(getName() + " setRunning = true");
		 startProcess();

		return true;
	}

	/**
	 * Returns null on success and a message string otherwise. When isQuartz is false and the trade
	 * date already has ReqResp or ExecReport rows, the user must confirm in a dialog; answering No
	 * returns a message without touching the data. For example, counts of 0 and 0 skip the dialog,
	 * while 5 and 0 show it.
	 */
	public String dailyClear(boolean isQuartz) {
		try {
			getCollector().connect();

			Date curDate = RefManager.getInstance().getTradeDateFormat();
			// Falls back to the current time when RefManager has no trade date, so the counts
			// still run against a date.
			curDate = curDate != null ? curDate : new Date();
			int reqRespCount = getCollector().countByTrdDate(getPbu(),
					ReqResp.class, curDate);
			int execReportCount = getCollector().countByTrdDate(getPbu(),
					ExecReport.class, curDate);
			if (!isQuartz && (reqRespCount > 0 || execReportCount > 0)) {
				int result = JOptionPane.showConfirmDialog(UIManager
						.getInstance().getFrame(), getName()
						+ "存在当日数据，是否确认备份及清理?", "确认",
						JOptionPane.YES_NO_OPTION);
				if (result != JOptionPane.YES_OPTION) {
					Event event = new SimpleEvent(
							200001111, null,
							this.getName(), "存在当日数据，确认不做清理");
					ChainServiceImpl.getInstance().getChain()
							.fireEvent(event);
					return getName() + "存在当日数据，确认不做备份及清理";
				}
			}

			Event event = new SimpleEvent(200001111,
					null, this.getName(), "开始数据库备份");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			// The injector connects only after the confirmation step. The finally block still
			// disconnects it on the decline path, where it was never connected in this call.
			getInjector().connect();
			getInjector().dailyBackup();

			event = new SimpleEvent(200001111, null,
					this.getName(), "开始数据库清理");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			getInjector().dailyClear();

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.INFO);
			event = new SimpleEvent(200001111, data,
					this.getName(), "数据库日初备份及清理成功");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			return null;
		} catch (Throwable t) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.LOCAL_ERROR);
			data.put("errorCode", 3002);
			Event event = new SimpleEvent(200001111, data,
					this.getName(), "数据库日初备份及清理失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			event = new SimpleEvent(200000010, 3002, this.getName(),
					"数据库日初清理失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			log.error(getName() + " Fail to clear database: ", t);
			return "数据库日初备份及清理失败:" + t.getMessage();
		} finally {
			// Disconnect failures are only logged, so they never replace the method's return
			// value.
			try {
				getCollector().disconnect();
				getInjector().disconnect();
			} catch (Throwable e) {
				log.error(getName() + " Fail to close to database while logout: ",
						e);
			}
		}
	}

	/**
	 * collector.preCheck returns null for success and a reason string for failure. A reported
	 * failure uses error code 3001 and fires only the message event. A thrown exception uses 3000
	 * and also fires the event numbered 200000010.
	 */
	public boolean preCheck() {
		Event event = new SimpleEvent(200000011,
				PBU.Work.CHECK_DB, this.getName(), null);// 通知状态变化
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(200001111, null,
				this.getName(), "开始检查数据库");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		try {
			String result = getCollector().preCheck();
			if (null == result) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("type", LogObject.Type.INFO);
				event = new SimpleEvent(200001111, data,
						this.getName(), "检查数据库成功");
				ChainServiceImpl.getInstance().getChain().fireEvent(event);
				return true;
			} else {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("type", LogObject.Type.LOCAL_ERROR);
				data.put("errorCode", 3001);
				event = new SimpleEvent(200001111, data,
						this.getName(), "检查数据库失败:" + result);
				ChainServiceImpl.getInstance().getChain().fireEvent(event);
				return false;
			}
		} catch (Throwable t) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.LOCAL_ERROR);
			data.put("errorCode", 3000);
			event = new SimpleEvent(200001111, data,
					this.getName(), "检查数据库失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			event = new SimpleEvent(200000010, 3000, this.getName(),
					"检查数据库失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			log.error(getName() + " Fail to check database when login: ", t);
			return false;
		}
	}

	/**
	 * Passes only when the requester has a connection, that connection is connected, and its UD
	 * connector, cast to BeNetConnector, is also present and connected. Each failure is logged
	 * with a different text.
	 */
	public boolean connUdCheck() {
		ICsConnection csconn = this.getRequester().getCsConnection(false);
		if (csconn == null || csconn.isConnected() == false) {
			log.warn("conn check fail");
			return false;
		}
		BeNetConnector udconn = (BeNetConnector) csconn.getUDConnector();
		if (udconn == null || udconn.isConnected() == false) {
			log.warn("conn.udconnector check fail");
			return false;
		}
		return true;
	}

	/**
	 * Any Throwable from EzStepRefManager becomes a false result with error code 3000, which makes
	 * login log out.
	 */
	private boolean saveExternalRefData() {
		Event event = new SimpleEvent(200001111, null,
				this.getName(), "开始保存外部参考数据");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		try {
			EzStepRefManager.getInstance().saveExternalRefData(this);
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.INFO);
			event = new SimpleEvent(200001111, data,
					this.getName(), "保存外部参考数据成功");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			return true;
		} catch (Throwable t) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.LOCAL_ERROR);
			data.put("errorCode", 3000);
			event = new SimpleEvent(200001111, data,
					this.getName(), "保存外部参考数据数据失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));

			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			event = new SimpleEvent(200000010, 3000, this.getName(),
					"保存外部参考数据数据失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			log.error(getName() + " Fail to save ExternalRefData when login: ", t);
			return false;
		}
	}

	/**
	 * The worker thread is named after this controller, which makes it easy to find in thread
	 * dumps.
	 */
	private void startProcess() {
		Thread workThread = new Thread(new Runnable() {
			public void run() {
				mainLoop();
			}
		}, getName());
		workThread.start();
	}

	/**
	 * One pass is collect, then sendRequest, then inject. The loop sleeps for the requester's wait
	 * interval only when the injector reports it is not busy and the interval is positive, so a
	 * busy injector runs passes back to back.
	 */
	private void mainLoop() {
		log.info(getName() + " start mainloop");
		while (isMainLoopRunning) {
			try {
				long t_ = System.nanoTime();
				getCollector().collect();
				// t1 to t4 are cumulative milliseconds since t_, not per-step times. For example,
				// if collect takes 3 ms and sendRequest takes 2 ms, then t1 is 3 and t2 is 5.
				long t1 = (System.nanoTime() - t_) / 1000 / 1000;

				getRequester().sendRequest();
				long t2 = (System.nanoTime() - t_) / 1000 / 1000;

				getInjector().inject();
				long t3 = (System.nanoTime() - t_) / 1000 / 1000;

				if (!getInjector().isBusy()
						&& getRequester().getWaitPeriodInterval() > 0) {
					AppUtils.sleepOfMs(getRequester()
							.getWaitPeriodInterval());// 限制处理
				}

				long t4 = (System.nanoTime() - t_) / 1000 / 1000;
				log.log(CustomLevel.CUSTOM_LEVEL, "[mlp : " + t1
						+ " " + t2 + " " + t3 + " " + t4 + "]");

			} catch (Throwable t) {
				// While the flag is still set, the exception is treated as a database failure and
				// starts an automatic logout and relogin. Once logout has already cleared the
				// flag, the exception is taken as part of shutdown and only breaks the loop.
				if (false != isMainLoopRunning) {
					log.error("数据库连接异常", t);
					String txt = "数据库异常:"
							+ (t.getMessage() == null ? ""
									: t.getMessage());
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("type", LogObject.Type.LOCAL_ERROR);
					data.put("errorCode", 3000);
					Event event = new SimpleEvent(
							200001111, data,
							this.getName(), txt);
					ChainServiceImpl.getInstance().getChain().fireEvent(event);

					// 设置退出标识，并等待该标致归还
					event = new SimpleEvent(200001111, null,
							this.getName(), "开始注销(AUTO)");
					ChainServiceImpl.getInstance().getChain().fireEvent(event);

					// The worker thread must set 2 before calling logout itself. Otherwise
					// logout's wait loop would poll forever for this same thread to finish.
					logoutStep = 2;
					logout();

					Map map = new HashMap<String, Object>();
					map.put("pbu", this.getPbu());
					map.put("operationType", "AUTO");
					map.put("trigger", this);

					// Fires the same event and map contents that reconnectHost fires second, with
					// operationType "AUTO" and this controller as trigger, after the session has
					// been logged out.
					Event e = new SimpleEvent(200000018,
							map, this.getName(), null);
					ChainServiceImpl.getInstance().getChain().fireEvent(e);
					log.info(getName() + " exit mainloop");
					return;
				}
				break;
			}

		}
		// Normal exit after logout cleared the flag: setting 2 releases the thread polling in
		// logout, and the following logout call is guarded by the status check.
		logoutStep = 2;
		log.info(getName() + " exit mainloop");
		logout();
		return;
	}

	/**
	 * Connects the collector and then the injector. A false result from either returns false
	 * without firing failure events; only a thrown exception fires the 3000 message event and the
	 * event numbered 200000010.
	 */
	private boolean connectBroker() {
		Event event = new SimpleEvent(200001111, null,
				this.getName(), "开始连接数据库");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(200000011,
				PBU.Work.CONNECT_TO_DB, this.getName(), null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		try {
			boolean b = getCollector().connect();
			if (false == b) {
				return false;
			}
			b = getInjector().connect();
			if (false == b) {
				return false;
			}
		} catch (Throwable t) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.LOCAL_ERROR);
			data.put("errorCode", 3000);
			event = new SimpleEvent(200001111, data,
					this.getName(), "连接数据库失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			event = new SimpleEvent(200000010, 3000, this.getName(),
					"连接数据库失败:"
							+ (t.getMessage() == null ? "" : t.getMessage()));
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			log.error(getName() + " Fail to connect to database while login: ", t);
			return false;
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("type", LogObject.Type.INFO);
		event = new SimpleEvent(200001111, data,
				this.getName(), "连接数据库成功");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		return true;
	}

	/**
	 * Both components are disconnected inside one try, so an exception from the collector skips
	 * the injector's disconnect. The failure is reported by an event and logs but is not rethrown.
	 */
	private void disconnectBroker() {
		try {
			getCollector().disconnect();
			getInjector().disconnect();
		} catch (Throwable t) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.LOCAL_ERROR);
			data.put("errorCode", 3000);
			Event event = new SimpleEvent(200001111, data,
					this.getName(), "关闭数据库失败:" + t.getMessage());
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			log.error(getName() + " Fail to close to database while logout: ", t);
			log.error(getName() + " 数据库断开异常(" + t.getMessage() + ")");
		}
	}

	/**
	 * A failed requester login fires a message event and the event numbered 200000010 carrying the
	 * trigger. A failed prepareDataFromHost fires only a message event marked HOST_ERROR. Only
	 * Exception is caught here, so an Error goes up to login.
	 */
	private boolean connectHost() {
		Event event = new SimpleEvent(200000011,
				PBU.Work.CONNECT_TO_CS, this.getName(), null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		event = new SimpleEvent(200001111, null,
				this.getName(), "开始登录主机");
		ChainServiceImpl.getInstance().getChain().fireEvent(event);

		try {
			boolean result = getRequester().login();
			if (result == false) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("type", LogObject.Type.INFO);
				event = new SimpleEvent(200001111, data,
						this.getName(), "连接主机失败");
				ChainServiceImpl.getInstance().getChain().fireEvent(event);
				event = new SimpleEvent(200000010,
						this.getTrigger(), this.getName(), "连接主机失败");
				ChainServiceImpl.getInstance().getChain().fireEvent(event);
				return result;
			}

			event = new SimpleEvent(200000014,
					PBU.Status.INIT, this.getName(), null);// 已连接主机，开始读取参考数据
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			event = new SimpleEvent(200001111, null,
					this.getName(), "登录主机成功，开始读取参考数据");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			result = getRequester().prepareDataFromHost();
			if (result == false) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("type", LogObject.Type.HOST_ERROR);
				event = new SimpleEvent(200001111, data,
						this.getName(), "从后台获取初始数据失败");
				ChainServiceImpl.getInstance().getChain().fireEvent(event);
				return result;
			}
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.INFO);
			event = new SimpleEvent(200001111, data,
					this.getName(), "从主机获取数据成功");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			return result;
		} catch (Exception e) {
			log.error(getName() + " Fail to connect to CS Host while login: ", e);

			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", LogObject.Type.HOST_ERROR);
			event = new SimpleEvent(200001111, data,
					this.getName(), "连接主机出现异常:" + e.getMessage());
			ChainServiceImpl.getInstance().getChain().fireEvent(event);

			event = new SimpleEvent(200000010, this.getTrigger(),
					this.getName(), "连接主机出现异常(" + e.getMessage() + ")");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
			return false;
		}
	}

	private void disconnectHost() {
		getRequester().logout();
	}

	/**
	 * Does nothing when the status is already LOGOUT or STOP, so repeated calls, including the
	 * worker's own call after a normal exit, do no second teardown.
	 */
	public void logout() {
		Event e;
		if (getStatus() != PBU.Status.LOGOUT && getStatus() != PBU.Status.STOP) {
			e = new SimpleEvent(200000014,
					PBU.Status.LOGOUT, this.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(e);
			e = new SimpleEvent(200000011,
					PBU.Work.LOGOUT, this.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(e);

			if (logoutStep == 0) {
				logoutStep = 1;
			}
			
			// With no worker running there is nothing to wait for, so the step goes straight to 2.
			// Otherwise, clearing the flag lets mainLoop finish its current pass, and mainLoop
			// sets the step to 2.
			if(false == isMainLoopRunning) {
				logoutStep = 2;
			} else {
				isMainLoopRunning = false;
			}

			// The host is logged out and the broadcast session deregistered before the wait, while
			// the worker may still be finishing its last pass.
			disconnectHost();
			
			BcastStmManager.getInstance().deRegisterSession(getPbu().getName());
			
			// Polls every 50 ms. Interrupts are swallowed, so this returns only once logoutStep is
			// 2.
			while (logoutStep <= 1) {// 等待主线程退出
				try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
			}
			// reset runs before disconnectBroker, and it sets logoutStep back to 0 and the flag
			// back to false, ready for the next login.
			reset();
			disconnectBroker();

			e = new SimpleEvent(200000014,
					PBU.Status.STOP, this.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(e);

			e = new SimpleEvent(200000011,
					PBU.Work.EMPTY, this.getName(), null);
			ChainServiceImpl.getInstance().getChain().fireEvent(e);
			e = new SimpleEvent(200001111, null,
					this.getName(), "注销成功");
			ChainServiceImpl.getInstance().getChain().fireEvent(e);
			e = new SimpleEvent(200001117, null, this.getName(),
					null);
			ChainServiceImpl.getInstance().getChain().fireEvent(e);

		}
	}

	/**
	 * Resets the base state and all four components first, then the two handshake fields. This
	 * leaves no stale logout state behind for the next login.
	 */
	public void reset() {
		super.reset();
		getCollector().reset();
		getRequester().reset();
		getResponsor().reset();
		getInjector().reset();

		logoutStep = 0;
		isMainLoopRunning = false;
	}

	/**
	 * True in every status except STOP, including LOGOUT while a teardown is still in progress.
	 */
	public boolean isRunning() {
		return getStatus() != PBU.Status.STOP;
	}
	
	public boolean isMainLoopRunning() {
		return isMainLoopRunning;
	}

	public boolean changePassword(String oldPwd, String newPwd) {
		return getRequester().changePassword(oldPwd, newPwd);
	}

	public void heartbeat() {
		getRequester().heartbeat();
	}

	/**
	 * The first event is fired on the synchronous chain, following the existing close-then-login
	 * order, and the second goes to the async chain. Both share one raw-typed map holding the PBU,
	 * "AUTO" and this controller.
	 */
	public void reconnectHost() {
		Map map = new HashMap<String, Object>();
		map.put("pbu", this.getPbu());
		map.put("operationType", "AUTO");
		map.put("trigger", this);

		Event e;
		e = new SimpleEvent(200000019, map, this
				.getName(), null);// 先关闭
		ChainServiceImpl.getInstance().getChain().fireEvent(e);
		e = new SimpleEvent(200000018, map, this
				.getName(), null);// 后登入
		ChainServiceImpl.getInstance().getAsyncChain().fireEvent(e);
	}

	/**
	 * Every key is prefixed with the name and class, so a controller named P1 writes
	 * "P1-DefaultController-isRunning". Trigger is written only when non-null, and a null
	 * subscribed broadcast map is reported as size 0.
	 */
	public DumpPiece outputDumpPiece() {
		String prex = this.getName() + "-" + this.getClass().getSimpleName()
				+ "-";
		DumpPiece dp = new DumpPiece();
		dp.putProperty(prex + "isRunning", this.isRunning());
		if (this.getTrigger() != null) {
			dp.putProperty(prex + "Trigger", this.getTrigger().getClass()
					.getSimpleName());
		}
		dp.putProperty(prex + "PBU.Status", this.getStatus());
		dp.putProperty(prex + "RequestQueue.size", this.getRequestQueue()
				.size());
		dp.putProperty(prex + "ResponseQueue.size", this.getResponseQueue()
				.size());
		dp.putProperty(prex + "BroadcastQueue.size", this.getBroadcastQueue()
				.size());
		dp.putProperty(prex + "PendingOrds.size", this.getPendingOrds().size());
		dp.putProperty(prex + "PendingResendOrds.size", this
				.getPendingResendOrds().size());
		dp.putProperty(prex + "SubscribedBroadcastMap.size", (this
				.getSubscribedBroadcastMap() == null ? 0 : this
				.getSubscribedBroadcastMap().size()));
		dp.putProperty(prex + "logoutStep", this.logoutStep);
		dp.putProperty(prex + "UnitSent", this.getPbu().getUnitSent());

		return dp;
	}

	/**
	 * Removes the monitor listener that the constructor registered. It does not log out or
	 * disconnect anything.
	 */
	public void dispose() {
		InternalMonitorManager.removeListener(this);
	}

    @Override
    public EzSTEPCoreConstant.BCastReTransType getGapRetransmitOption() {
        return this.gapRetransmitOption;
    }

    @Override
    public void setGapRetransmitOption(EzSTEPCoreConstant.BCastReTransType optionType) {
        gapRetransmitOption = optionType;
    }
}
