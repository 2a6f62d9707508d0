/*
 * Keeps one transmitter per stream key, filters incoming private stream messages, and routes each
 * message to its transmitter. It raises a completion event once every matching transmitter has
 * seen EOS. processPrivStmMsg checks the session, controller, set id and instrument, honors the
 * busy flag, then gets or creates a transmitter through getTransmitter. Transmitters call back
 * into eosArrived through the eagerly built singleton. Keys come from BcastStmUtil.getStreamKey
 * with the session name first, so lookup and removal by PBU match on that prefix.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.OptionConverter;

import sse.ngts.common.core.ISession;
import sse.ngts.common.core.dispose.Disposable;
import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.internalmonitor.DumpPiece;
import sse.ngts.common.core.internalmonitor.InternalMonitorListener;
import sse.ngts.common.core.internalmonitor.InternalMonitorManager;
import sse.ngts.common.core.reff.ATPRefData;
import sse.ngts.common.core.reff.BcastInstrument;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgTcData;
import sse.ngts.common.plugin.csconn.ref.RefManager;
import sse.ngts.ezstep.core.config.EzStepConfig;
import sse.ngts.ezstep.core.config.PbuConfigManager;
import sse.ngts.ezstep.plugin.app.ctrl.ControllerMgr;
import sse.ngts.ezstep.plugin.app.ctrl.core.Controller;

public class BcastStmManager
		implements IBcastStmMgr, InternalMonitorListener, Disposable {

	private static final Logger log = Logger
			.getLogger(BcastStmManager.class);
	/**
	 * Created when the class loads; the constructor registers it with the internal monitor, and
	 * dispose unregisters it.
	 */
	private static BcastStmManager instance = new BcastStmManager();
	private Map<String, Boolean> busyFlgMap = null;
	private Map<String, IBcastStmTransmitter> transmitterMap = null;

	public static BcastStmManager getInstance() {
		return instance;
	}

	private BcastStmManager() {
		busyFlgMap = new ConcurrentHashMap<String, Boolean>();
		transmitterMap = new ConcurrentHashMap<String, IBcastStmTransmitter>();
		InternalMonitorManager.addListener(this);
	}

	/**
	 * 判断是否所有数据均已经接收完毕
	 * 
	 * @param pbu PBU
	 * @return 该PBU下所有传输器均已收到EOS时为true
	 */
	public boolean isAllEOS(String pbu) {
		// Null entries are skipped; any matching transmitter without EOS makes the result false.
		if (!ValidityUtil.isValid(getTransmittersByPBU(pbu))) {
			return false;
		}
		for (IBcastStmTransmitter tt : getTransmittersByPBU(pbu)) {
			if (tt != null) {
				if (!tt.isEos()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Synchronized so two callers cannot both create a transmitter for one key. Shared broadcasts
	 * use one fixed session name in the key, so all sessions reach the same transmitter, and it is
	 * re-initialized with the caller's session on each fetch; for BcastStmCacheTransmitter that
	 * init also allocates a new buffer.
	 */
	public synchronized IBcastStmTransmitter getTransmitter(ISession session,
			String targetPbu, short setId, String bcastType) {
		if (session == null || targetPbu == null || bcastType == null) {
			log.error("argument is null,"
					+ BcastStmUtil.getStreamKey(
							session == null ? null : session.getName(),
							targetPbu, setId, bcastType));
			throw new IllegalArgumentException("argument is null");
		}
		String sessionName = session.getName();
		BcastInstrument bi = ATPRefData.getInstance().getBcastInstr(setId,
				bcastType);
		if (null != bi && bi.isBcastShared()) {
			sessionName = "_____000001";
		}
		String key = BcastStmUtil.getStreamKey(sessionName, targetPbu, setId,
				bcastType);
		IBcastStmTransmitter ttrans;
		if (transmitterMap.containsKey(key)) {
			ttrans = transmitterMap.get(key);
			// 共享公共数据PBU的广播，需按当前会话重新初始化
			if (null != bi && bi.isBcastShared()) {
				ttrans.init(session, targetPbu, setId, bcastType);
			} 
			return ttrans;
		}
		String configuredTransmitter = EzStepConfig.getInstance()
				.getBcastStmTransmitter();
		// The class name comes from EzStepConfig; log4j's OptionConverter returns the given
		// default, null here, when the class cannot be loaded or instantiated, and that case
		// becomes an exception.
		ttrans = (IBcastStmTransmitter) OptionConverter
				.instantiateByClassName(configuredTransmitter,
						IBcastStmTransmitter.class, null);
		if (null == ttrans) {
			String text = session.getName()
					+ " failed to create IBcastStmTransmitter " + key;
			log.error(text);
			throw new IllegalArgumentException(text);
		}
		ttrans.init(session, targetPbu, setId, bcastType);
		log.info(session.getName() + " BcastStmTransmitter created:" + key);
		transmitterMap.put(key, ttrans);
		return ttrans;
	}

	/**
	 * 获取所有的广播流缓存管理器
	 * 
	 * @return 所有传输器
	 */
	public Collection<IBcastStmTransmitter> getTransmitters() {
		return transmitterMap.values();
	}

	/**
	 * Prefix match: a key such as S1-P1-3-T begins with its session name, so pbu is compared
	 * against the session part of each key.
	 */
	public Collection<IBcastStmTransmitter> getTransmittersByPBU(String pbu) {
		Collection<IBcastStmTransmitter> collection = new ArrayList<IBcastStmTransmitter>();
		if (null == transmitterMap) {
			return collection;
		}
		IBcastStmTransmitter bst;
		for (Iterator<String> iterator = transmitterMap.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			if (key.startsWith(pbu)) {
				bst = transmitterMap.get(key);
				collection.add(bst);
			}
		}
		return collection;
	}

	private void removeTransmittersByPBU(String pbu) {
		if (null == transmitterMap) {
			return;
		}
		IBcastStmTransmitter ib;
		// Removing while iterating the keySet is permitted on a ConcurrentHashMap; each removed
		// transmitter is reset, then destroyed.
		for (Iterator<String> iterator = transmitterMap.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			if (key.startsWith(pbu)) {
				ib = transmitterMap.remove(key);
				ib.reset();
				ib.destroy();
				ib = null;
			}
		}
	}

	@Override
	public void registerSession(String sessionName) {
		// A registered session starts as not busy; setBusyFlg changes only sessions registered
		// here.
		busyFlgMap.put(sessionName, false);
	}

	@Override
	public void deRegisterSession(String sessionName) {
		if (sessionName == null) {
			return;
		}
		busyFlgMap.remove(sessionName);
		// Transmitters under the fixed shared session name do not start with this session name, so
		// they are not removed here.
		removeTransmittersByPBU(sessionName);
	}

	public void setBusyFlg(String sessionName, boolean busy) {
		if (busyFlgMap.containsKey(sessionName)) {
			busyFlgMap.put(sessionName, busy);
		}
	}

	@Override
	public void processPrivStmMsg(String sessionId, PrivStmMsgData bc) {
		ISession session = PbuConfigManager.getInstance().getPbu(sessionId);
		if (session == null) {
			return;
		}
		Controller ctrl = ControllerMgr.getController(sessionId);
		if (ctrl == null || false == ctrl.isRunning()) {
			log.warn(sessionId + " controller null or not running");
			return;
		}

		// The member id bytes are decoded with the platform default charset.
		String bcastPbu = new String(bc.getMemberId());
		short setId = bc.getSetId();
		if (!RefManager.getInstance().isValidSetId(null, setId)) {
			log.warn(sessionId
					+ " received non-current-market PrivStmMsg: "
					+ bcastPbu + "/" + bc.getSetId() + "/" + bc.getBcastType()
					+ "/" + bc.getAppStreamSeqNo());
			return;
		}
		BcastInstrument bi = RefManager.getInstance().getAtpRef()
				.getBcastInstr(setId, bc.getBcastType());
		if (null == bi) {
			log.warn(sessionId
					+ " received PrivStmMsg ,but BcastInstrument not found: "
					+ bcastPbu + "/" + bc.getSetId() + "/" + bc.getBcastType()
					+ "/" + bc.getAppStreamSeqNo());
			return;
		}
		if (false == bi.hasBcast()) {
			log.warn(sessionId
					+ " received PrivStmMsg ,but BcastInstrument hasBcast=false: "
					+ bi + bcastPbu + "/" + bc.getSetId() + "/"
					+ bc.getBcastType() + "/" + bc.getAppStreamSeqNo());
			return;
		}
		String sessionName = sessionId;
		if (bi.isBcastShared()) {
			sessionName = "_____000001";
		}
		// For shared broadcasts the shared name's flag decides; a name with no entry counts as not
		// busy.
		if (null != busyFlgMap.get(sessionName)
				&& busyFlgMap.get(sessionName).booleanValue()) {
			log.debug(sessionId
					+ " received PrivStmMsg discarded for buzy reason,"
					+ bcastPbu + "/" + bc.getSetId() + "/" + bc.getBcastType()
					+ "/" + bc.getAppStreamSeqNo());
			return;
		}
		// The transmitter is created even before it is initialized, so it already exists for later
		// setup; until isPrivStmInit is true, messages are only logged and dropped.
		IBcastStmTransmitter bstrans = getTransmitter(session, bcastPbu, setId,
				bc.getBcastType());
		if (bstrans != null && bstrans.isPrivStmInit()) {
			if (log.isDebugEnabled()) {
				PrivStmMsgTcData data = bc.getData();
				log.debug(sessionId + " received(RID=0, " + "bcastPbu="
						+ bcastPbu + ", setId=" + setId + ", bcastType="
						+ bc.getBcastType() + ", StreamSeqNo="
						+ bc.getAppStreamSeqNo() + ", isRecover="
						+ bc.isRecovered() + ",data="
						+ (data == null ? "null" : data.toString()));
			}
			bstrans.received(bc);
		} else {
			log.debug(sessionId + " PrivStm not initianized yet, " + bstrans
					+ ":" + bc.getAppStreamSeqNo());
		}
	}

	/**
	 * 
	 * 告知管理类当前收到了EOS，接收方根据此信息判断是否所有任务都已执行完毕
	 * 
	 * @param sessionId 会话ID
	 * @param targetPBU PBU
	 * 
	 */
	public void eosArrived(String sessionId, String targetPBU) {
		if (!ValidityUtil.isValid(sessionId)
				|| !ValidityUtil.isValid(targetPBU)) {
			return;
		}
		log.info(sessionId + " for targetPBU[" + targetPBU
				+ "] has a eosArrived message, check if it's all EOS");
		// When the target PBU is this literal, completion is checked over all keys starting with
		// it, including those under the shared session name; otherwise it is checked over the keys
		// of sessionId.
		if ("_____".equals(targetPBU)) {
			if (isAllEOS("_____")) {
				log.info(sessionId
						+ " : PubData is all EOS , notify to UI.");
				Event event = new SimpleEvent(
						200001111, null, sessionId,
						"公共数据表已接收完毕");
				ChainServiceImpl.getInstance().getChain().fireEvent(event);
			} else {
				log.info(
						sessionId + " : PubData is not all EOS");
			}
			return;
		}

		if (isAllEOS(sessionId)) {
			log.info(sessionId + " is all EOS , notify to UI.");
			Event event = new SimpleEvent(
					200001111, null, sessionId,
					"PBU: " + sessionId + " 执行报告已接收完毕");
			ChainServiceImpl.getInstance().getChain().fireEvent(event);
		} else {
			log.info(sessionId + " is not all EOS");
		}
	}

	@Override
	public DumpPiece outputDumpPiece() {
		// Each busy flag becomes one property, named by the simple class name, -busyFlgMap- and
		// the session name.
		String prex = getClass().getSimpleName() + "-busyFlgMap-";
		DumpPiece dp = new DumpPiece();
		if (null == busyFlgMap) {
			return dp;
		}
		for (Map.Entry<String, Boolean> e : busyFlgMap.entrySet()) {
			dp.putProperty(prex + e.getKey(), e.getValue());
		}
		return dp;
	}

	@Override
	public void dispose() {
		InternalMonitorManager.removeListener(this);
	}
}
