/*
 * Singleton list of external reference records; every method takes the object's lock. Records stay
 * in the order they arrive. addGTSRecord rebuilds the single table 'C' record from the period
 * arrays, and getDataList hands out a snapshot for saving.
 */
package sse.ngts.common.core.reff;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 外部参考数据：参考数据中未定义的表的记录，以及全局时间表（表 'C'），登录后写入外部参考数据表。
 */
public class ExternalRefData {
	/** 全局时间表记录的表标识 */
	private static final String TABIDCOD_GTS = "C";

	private static ExternalRefData instance = new ExternalRefData();

	public static ExternalRefData getInstance() {
		return instance;
	}

	private List<ExternalRefRecord> dataList = new ArrayList<ExternalRefRecord>();

	private ExternalRefData() {
	}

	public synchronized void reset() {
		dataList.clear();
	}

	public synchronized void addExternalRefRecord(ExternalRefRecord record) {
		dataList.add(record);
	}

	/**
	 * 加入（替换）全局时间表记录，文本为各时段 "起-止" 以 ";" 分隔，如 "093000-113000;130000-150000"（HHmmss）
	 */
	public synchronized void addGTSRecord(int[] phaseStart, int[] phaseEnd) {
		// Null arrays leave any existing 'C' record untouched.
		if (phaseStart == null || phaseEnd == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// Pairs run to the length of the shorter array. Starts {93000, 130000} and ends {113000,
		// 150000} give "093000-113000;130000-150000", and empty arrays give an empty text.
		for (int i = 0; i < phaseStart.length && i < phaseEnd.length; i++) {
			if (i > 0) {
				sb.append(';');
			}
			sb.append(String.format("%06d-%06d", phaseStart[i], phaseEnd[i]));
		}
		// Every earlier 'C' record is removed before the new one is appended at the end, including
		// records added through addExternalRefRecord.
		Iterator<ExternalRefRecord> it = dataList.iterator();
		while (it.hasNext()) {
			if (TABIDCOD_GTS.equals(it.next().getTablIdCod())) {
				it.remove();
			}
		}
		dataList.add(new ExternalRefRecord(TABIDCOD_GTS, sb.toString()));
	}

	/** 全部记录的副本：每次登录保存时先清空数据库表再全部写入，副本取完不影响下次保存 */
	public synchronized List<ExternalRefRecord> getDataList() {
		return new ArrayList<ExternalRefRecord>(dataList);
	}
}
