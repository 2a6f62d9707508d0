/*
 * Singleton of three concurrent maps of instrument extension records keyed by instrument id:
 * trading, index and non-trading extensions. The getters return the live maps, which loaders fill
 * directly, and reset clears all three together before a reload.
 */
package sse.ngts.common.core.reff;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 标的扩展参考数据。
 */
public class ExtRefData {
	private static ExtRefData instance = new ExtRefData();

	public static ExtRefData getInstance() {
		return instance;
	}

	/**
	 * Callers choose the keys; nothing here checks that a key matches the id inside its record.
	 */
	private Map<String, InstrumentExt> instrExtByInstrId = new ConcurrentHashMap<String, InstrumentExt>();
	private Map<String, IndexInstrExt> indexInstrExtByInstrId = new ConcurrentHashMap<String, IndexInstrExt>();
	private Map<String, NonTrdInstrExt> nonTrdInstrExtByInstrId = new ConcurrentHashMap<String, NonTrdInstrExt>();

	private ExtRefData() {
	}

	public void reset() {
		instrExtByInstrId.clear();
		indexInstrExtByInstrId.clear();
		nonTrdInstrExtByInstrId.clear();
	}

	public Map<String, InstrumentExt> getInstrExtByInstrId() {
		return instrExtByInstrId;
	}

	public Map<String, IndexInstrExt> getIndexInstrExtByInstrId() {
		return indexInstrExtByInstrId;
	}

	public Map<String, NonTrdInstrExt> getNonTrdInstrExtByInstrId() {
		return nonTrdInstrExtByInstrId;
	}
}
