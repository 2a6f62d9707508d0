/*
 * Singleton store of tradable and non-tradable instrument records, each indexed three ways: by
 * ISIN, by instrument id and by isix. It also holds ETF isix codes, market-to-set lists and record
 * counts. The getters hand out the live collections, so loaders fill them directly and readers see
 * changes at once. reset empties everything and zeroes the counts before a reload.
 */
package sse.ngts.common.core.reff;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 交易标的与非交易标的参考数据，以及由标的生成的市场和Set列表。
 */
public class RefData {
	private static RefData instance = new RefData();

	public static RefData getInstance() {
		return instance;
	}

	/**
	 * The three instrument maps index the same Instrument objects by different keys; nothing here
	 * keeps them in step, so a loader has to add each record to all three.
	 */
	private Map<String, Instrument> instrumentByIsin = new ConcurrentHashMap<String, Instrument>();
	private Map<String, Instrument> instrumentByInstId = new ConcurrentHashMap<String, Instrument>();
	private Map<String, Instrument> instrumentByIsix = new ConcurrentHashMap<String, Instrument>();
	private Map<String, NonTrdInstrument> nonInstruByIsin = new ConcurrentHashMap<String, NonTrdInstrument>();
	private Map<String, NonTrdInstrument> nonInstruByInstId = new ConcurrentHashMap<String, NonTrdInstrument>();
	private Map<String, NonTrdInstrument> nonInstruByIsix = new ConcurrentHashMap<String, NonTrdInstrument>();
	private Set<String> etfIsixSet = new HashSet<String>();
	private Map<String, List<Short>> mktToSetMap = new ConcurrentHashMap<String, List<Short>>();
	private List<String> marketList = new CopyOnWriteArrayList<String>();
	/**
	 * Callers set these counts; they are not derived from map sizes, so they reflect whatever the
	 * loader reports.
	 */
	private int instrCount;
	private int nonTrdInstrCount;
	private int setCount;
	/**
	 * A single Instrument, changed only through its setter and reset.
	 */
	private Instrument ntroutInstr;

	private RefData() {
	}

	/**
	 * The collections are cleared one at a time, so a concurrent reader can see some already empty
	 * and others still full.
	 */
	public synchronized void reset() {
		instrumentByIsin.clear();
		instrumentByInstId.clear();
		instrumentByIsix.clear();
		nonInstruByIsin.clear();
		nonInstruByInstId.clear();
		nonInstruByIsix.clear();
		etfIsixSet.clear();
		mktToSetMap.clear();
		marketList.clear();
		instrCount = 0;
		nonTrdInstrCount = 0;
		setCount = 0;
		ntroutInstr = null;
	}

	public Map<String, Instrument> getInstrumentByIsin() {
		return instrumentByIsin;
	}

	public Map<String, Instrument> getInstrumentByInstId() {
		return instrumentByInstId;
	}

	public Map<String, Instrument> getInstrumentByIsix() {
		return instrumentByIsix;
	}

	public Map<String, NonTrdInstrument> getNonInstruByIsin() {
		return nonInstruByIsin;
	}

	public Map<String, NonTrdInstrument> getNonInstruByInstId() {
		return nonInstruByInstId;
	}

	public Map<String, NonTrdInstrument> getNonInstruByIsix() {
		return nonInstruByIsix;
	}

	public Set<String> getEtfIsixSet() {
		return etfIsixSet;
	}

	public Map<String, List<Short>> getMktToSetMap() {
		return mktToSetMap;
	}

	public List<String> getMarketList() {
		return marketList;
	}

	/** 某市场的Set列表，未知市场为空列表 */
	public List<Short> getSetIdList(String mktId) {
		List<Short> list = mktToSetMap.get(mktId);
		// An unknown market gets a new empty list that is not stored, so adding to it registers
		// nothing; a known market returns the live list.
		return list == null ? new ArrayList<Short>() : list;
	}

	/** 所有市场的Set */
	public List<Short> getAllSetId() {
		// Joins every market's list into a new list. A set listed under two markets appears twice,
		// and the market order follows the map's iteration order, which isn't fixed.
		List<Short> all = new ArrayList<Short>();
		for (List<Short> list : mktToSetMap.values()) {
			all.addAll(list);
		}
		return all;
	}

	public int getInstrumentCount() {
		return instrCount;
	}

	public void setInstrCount(int instrCount) {
		this.instrCount = instrCount;
	}

	public int getNonTrdInstrumentCount() {
		return nonTrdInstrCount;
	}

	public void setNonTrdInstrCount(int nonTrdInstrCount) {
		this.nonTrdInstrCount = nonTrdInstrCount;
	}

	public int getSetCount() {
		return setCount;
	}

	public void setSetCount(int setCount) {
		this.setCount = setCount;
	}

	public Instrument getNtroutInstr() {
		return ntroutInstr;
	}

	public void setNtroutInstr(Instrument ntroutInstr) {
		this.ntroutInstr = ntroutInstr;
	}
}
