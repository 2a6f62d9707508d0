/*
 * Static helpers that wrap a private stream message in a platform-specific broadcast message, fire
 * it as a chain event for a session, and build the key by which the manager maps transmitters.
 */
package sse.ngts.ezstep.plugin.app.bcast;

import java.util.HashMap;
import java.util.Map;

import sse.ngts.common.core.framework.chain.ChainServiceImpl;
import sse.ngts.common.core.framework.chain.Event;
import sse.ngts.common.core.framework.chain.SimpleEvent;
import sse.ngts.common.core.util.ValidityUtil;
import sse.ngts.common.plugin.csconn.CsConnContext;
import sse.ngts.common.plugin.csconn.metadata.PrivStmMsgData;
import sse.ngts.common.plugin.csconn.msg.ATPBrdcastMsg;
import sse.ngts.common.plugin.csconn.msg.BMPBrdcastMsg;
import sse.ngts.common.plugin.csconn.msg.BrdcastMsg;

public class BcastStmUtil {
	/**
	 * 
	 * 创建一个BrdcastMsg
	 * 
	 * @param bcastPbu PBU
	 * @param bc 广播原始数据
	 * 
	 * 
	 * @return 创建的广播消息，bc为null时返回null
	 */
	public static BrdcastMsg createBcastMsg(String bcastPbu,
			PrivStmMsgData bc) {
		if (bc == null) {
			return null;
		}
		BrdcastMsg msg = null;
		// Platform 0 selects BMPBrdcastMsg and any other value selects ATPBrdcastMsg; both get the
		// same fields.
		if (CsConnContext.getInstance()
				.getPlatform() == 0) {
			msg = new BMPBrdcastMsg(bc.getData(), bcastPbu,
					bc.getSetId(), bc.getBcastType(),
					bc.getAppStreamSeqNo(), bc.isRecovered());

		} else {
			msg = new ATPBrdcastMsg(bc.getData(), bcastPbu,
					bc.getSetId(), bc.getBcastType(),
					bc.getAppStreamSeqNo(), bc.isRecovered());
		}
		return msg;
	}

	public static void injectBcastInQueue(String sessionName, String bcastPbu,
			BrdcastMsg msg) {
		// Invalid names or a null message are ignored silently; the event carries the message
		// under MsgData and the PBU under bcastPbu.
		if (!ValidityUtil.isValid(sessionName)
				|| !ValidityUtil.isValid(bcastPbu) || msg == null) {
			return;
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("MsgData", msg);
		map.put("bcastPbu", bcastPbu);

		Event event = new SimpleEvent(100000018,
				map, sessionName, null);
		ChainServiceImpl.getInstance().getChain().fireEvent(event);
		return;
	}

	public static String getStreamKey(String sessionName, String pbu,
			short setId, String bcastType) {
		// Session S1, PBU P1, setId 3, type T gives S1-P1-3-T; the manager's prefix matching
		// relies on the session name coming first.
		return sessionName + "-" + pbu + "-" + setId + "-" + bcastType;
	}
}
