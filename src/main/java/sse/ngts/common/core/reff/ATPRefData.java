/*
 * Singleton that holds the route table and the broadcast-type table in concurrent maps keyed by
 * trimmed text, plus a list of route sets. Loaders add parsed ATPInstrument and BcastInstrument
 * records; lookups rebuild the same key from their arguments. reset empties all three collections
 * before a reload, and a missing entry gives null, or 0 for the set id.
 */
package sse.ngts.common.core.reff;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 路由表和广播类型表：按证券代码和请求类型给出 RID、路由Set、isix；按Set和广播类型给出广播定义。
 */
public class ATPRefData {
	private static ATPRefData instance = new ATPRefData();

	public static ATPRefData getInstance() {
		return instance;
	}

	/** 键：证券代码/请求类型 */
	private Map<String, ATPInstrument> atpInstrMap = new ConcurrentHashMap<String, ATPInstrument>();
	/** 键：Set/广播类型 */
	private Map<String, BcastInstrument> bcastInstrMap = new ConcurrentHashMap<String, BcastInstrument>();
	/**
	 * Filled by callers through getAtpSetList; this class only clears it.
	 */
	private List<Short> atpSetList = new CopyOnWriteArrayList<Short>();

	private ATPRefData() {
	}

	public void reset() {
		atpInstrMap.clear();
		bcastInstrMap.clear();
		atpSetList.clear();
	}

	private static String instrKey(String securityID, String reqID) {
		// Null becomes an empty part and both parts are trimmed, so " 600000" with reqID null
		// gives "600000/", the same key a stored record with blank reqID produces.
		return (securityID == null ? "" : securityID.trim()) + "/" + (reqID == null ? "" : reqID.trim());
	}

	private static String bcastKey(short setId, String bcastType) {
		// The set id is printed in decimal, so set 3 with type "B1" gives "3/B1".
		return setId + "/" + (bcastType == null ? "" : bcastType.trim());
	}

	public void addInstr(ATPInstrument instr) {
		// A later record with the same security code and request type replaces the earlier one.
		atpInstrMap.put(instrKey(instr.getSecurityID(), instr.getReqID()), instr);
	}

	public void addBcastInstr(BcastInstrument instr) {
		bcastInstrMap.put(bcastKey(instr.getRoutSetid(), instr.getBcastType()), instr);
	}

	/** RID文本，路由表中没有时为null */
	public String getRID(String securityID, String reqID) {
		ATPInstrument instr = atpInstrMap.get(instrKey(securityID, reqID));
		return instr == null ? null : instr.getRid();
	}

	/** 路由Set，路由表中没有时为0 */
	public short getSetId(String securityID, String reqID) {
		ATPInstrument instr = atpInstrMap.get(instrKey(securityID, reqID));
		// 0 is returned both for a missing route and for a route whose set is 0.
		return instr == null ? 0 : instr.getRoutSetId();
	}

	/** isix文本，路由表中没有时为null */
	public String getIsix(String securityID, String reqID) {
		ATPInstrument instr = atpInstrMap.get(instrKey(securityID, reqID));
		return instr == null ? null : instr.getIsix();
	}

	public BcastInstrument getBcastInstr(short setId, String bcastType) {
		return bcastInstrMap.get(bcastKey(setId, bcastType));
	}

	/**
	 * The live maps are returned, so changes made by callers go straight into the shared tables.
	 */
	public Map<String, ATPInstrument> getAtpInstrMap() {
		return atpInstrMap;
	}

	public Map<String, BcastInstrument> getBcastInstrMap() {
		return bcastInstrMap;
	}

	public List<Short> getAtpSetList() {
		return atpSetList;
	}

	public int getAtpInstrumentCount() {
		return atpInstrMap.size();
	}

	public int getBcastInstrumentCount() {
		return bcastInstrMap.size();
	}
}
