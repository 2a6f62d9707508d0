/*
 * Works out the current trading phase and period number by sampling host time against the day's
 * trading periods, given as milliseconds since midnight. Callers load the millisecond arrays and
 * the trial and ending lengths through setters, then call refreshTradingPhase and
 * refreshTradePeriodNumByMs. The getters only return the cached results of the latest refresh.
 * Period checks scan the arrays by index and expect the periods in ascending time order.
 */
package sse.ngts.common.core.reff;

import java.util.Calendar;

import sse.ngts.common.core.util.TimeUtils;

/**
 * 全局交易时间表：各交易时段的起止时间（主机时间，当日毫秒数），以及据此得出的当前交易阶段。<br>
 * 交易阶段：0 开市前，1 试单期（时段开始前trialAhead毫秒起的trialPeriodLength毫秒，同步发单），
 * 2 连续交易，3 休市，4 收尾期（时段结束前endingPeriodLength毫秒，同步发单），5 闭市。
 */
public class GTSData {
	private static final int PHASE_BEFORE_OPEN = 0;
	private static final int PHASE_TRIAL = 1;
	private static final int PHASE_TRADING = 2;
	private static final int PHASE_BREAK = 3;
	private static final int PHASE_ENDING = 4;
	private static final int PHASE_CLOSED = 5;

	/**
	 * Indexed by phase number; trial, continuous and ending phases share one label.
	 */
	private static final String[] PHASE_DESC = { "开市前", "开市", "开市", "休市", "开市", "闭市" };

	/** 各时段起止时间（显示用，TimeUtils.getGTSTimeInteger格式） */
	private volatile int[] phaseStart;
	/**
	 * phaseStart and phaseEnd are only stored and returned here; all phase logic uses the
	 * millisecond arrays.
	 */
	private volatile int[] phaseEnd;
	/** 各时段起止时间（当日毫秒数） */
	private volatile int[] phaseStartMillis;
	/**
	 * Setters replace whole arrays, and each method copies the volatile reference into a local
	 * first, so a replacement made meanwhile can't change the array in the middle of a loop.
	 */
	private volatile int[] phaseEndMillis;

	/**
	 * All lengths are in milliseconds. trialAhead moves each period's effective opening earlier,
	 * and trialPeriodLength counts from that earlier opening.
	 */
	private int trialPeriodLength;
	private int endingPeriodLength;
	private int trialAhead;

	/**
	 * Cached results, only as fresh as the last refresh; the initial values mean before open and
	 * no period.
	 */
	private volatile int tradingPhase = PHASE_BEFORE_OPEN;
	private volatile int tradePeriodNum = -1;
	private volatile int passedMaxTradePeriodNum = -1;

	/** 是否已收到时间表 */
	public boolean isGTSReady() {
		// Only the start array is checked, and an empty array counts as not ready.
		int[] s = phaseStartMillis;
		return s != null && s.length > 0;
	}

	/** 按当前主机时间刷新交易阶段 */
	public int refreshTradingPhase() {
		tradingPhase = phaseAt(msOfDay());
		return tradingPhase;
	}

	/** 按当前主机时间刷新所在时段和已开始的最大时段 */
	public void refreshTradePeriodNumByMs() {
		// Both values come from one time sample, so they always agree with each other.
		int t = msOfDay();
		tradePeriodNum = periodAt(t);
		passedMaxTradePeriodNum = passedMaxPeriodAt(t);
	}

	/**
	 * Example with start 34,200,000, end 41,400,000, trialAhead 60,000, trial length 60,000 and
	 * ending length 30,000: t 34,150,000 is trial, t 41,380,000 is ending, and t 41,400,000 is
	 * closed.
	 */
	int phaseAt(int t) {
		int[] s = phaseStartMillis;
		int[] e = phaseEndMillis;
		// With no schedule, or before the first shifted opening, the phase is before open.
		if (s == null || e == null || s.length == 0 || t < s[0] - trialAhead) {
			return PHASE_BEFORE_OPEN;
		}
		int i = periodAt(t);
		if (i < 0) {
			// Outside every period, a time at or after the last end is closed; any other such time
			// falls between periods and is a break.
			return t >= e[e.length - 1] ? PHASE_CLOSED : PHASE_BREAK;
		}
		// The trial window starts at the shifted opening and lasts trialPeriodLength.
		if (t < s[i] - trialAhead + trialPeriodLength) {
			return PHASE_TRIAL;
		}
		return t >= e[i] - endingPeriodLength ? PHASE_ENDING : PHASE_TRADING;
	}

	/** 所在时段序号（从0起），不在时段内为-1 */
	int periodAt(int t) {
		int[] s = phaseStartMillis;
		int[] e = phaseEndMillis;
		if (s == null || e == null) {
			return -1;
		}
		// Periods are half-open, from start minus trialAhead up to end, and the first match wins.
		for (int i = 0; i < s.length; i++) {
			if (t >= s[i] - trialAhead && t < e[i]) {
				return i;
			}
		}
		return -1;
	}

	/** 已开始的最大时段序号，尚无为-1 */
	int passedMaxPeriodAt(int t) {
		int[] s = phaseStartMillis;
		int max = -1;
		if (s != null) {
			// The loop scans every start without stopping and keeps the last one reached. With
			// starts at 09:30 and 13:00 and t at 14:00 it gives 1, and it stays 1 after the close.
			for (int i = 0; i < s.length; i++) {
				if (t >= s[i] - trialAhead) {
					max = i;
				}
			}
		}
		return max;
	}

	/** 当前主机时间是否在某时段试单期开始前的最后一秒 */
	public boolean isLastSecondBeforeTrial() {
		int[] s = phaseStartMillis;
		if (s == null) {
			return false;
		}
		int t = msOfDay();
		for (int i = 0; i < s.length; i++) {
			int open = s[i] - trialAhead;
			// The window is the 1000 ms just before the shifted opening: an opening at 34,140,000
			// matches t from 34,139,000 through 34,139,999.
			if (t >= open - 1000 && t < open) {
				return true;
			}
		}
		return false;
	}

	private static int msOfDay() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(TimeUtils.getHostTime());
		// Host time in the default time zone converted to milliseconds since midnight;
		// 09:30:00.250 gives 34,200,250.
		return ((c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000
				+ c.get(Calendar.MILLISECOND);
	}

	public boolean isTradingPhase() {
		int p = tradingPhase;
		// Trial, continuous and ending phases all count as trading.
		return p == PHASE_TRIAL || p == PHASE_TRADING || p == PHASE_ENDING;
	}

	/** 是否已闭市 */
	public boolean isMarketClosed() {
		return tradingPhase == PHASE_CLOSED;
	}

	public int getTradingPhase() {
		return tradingPhase;
	}

	public String getTradingPhaseDesc() {
		return getTradingPhaseDesc(tradingPhase);
	}

	public String getTradingPhaseDesc(int phase) {
		// A phase outside the table gives an empty string instead of throwing.
		return (phase >= 0 && phase < PHASE_DESC.length) ? PHASE_DESC[phase] : "";
	}

	public int getTradePeriodNum() {
		return tradePeriodNum;
	}

	public int getPassedMaxTradePeriodNumByMs() {
		return passedMaxTradePeriodNum;
	}

	public int[] getPhaseStart() {
		return phaseStart;
	}

	public void setPhaseStart(int[] phaseStart) {
		this.phaseStart = phaseStart;
	}

	public int[] getPhaseEnd() {
		return phaseEnd;
	}

	public void setPhaseEnd(int[] phaseEnd) {
		this.phaseEnd = phaseEnd;
	}

	public void setPhaseStartMillis(int[] phaseStartMillis) {
		this.phaseStartMillis = phaseStartMillis;
	}

	public void setPhaseEndMillis(int[] phaseEndMillis) {
		this.phaseEndMillis = phaseEndMillis;
	}

	public void setTrialPeriodLength(int trialPeriodLength) {
		this.trialPeriodLength = trialPeriodLength;
	}

	public void setEndingPeriodLength(int endingPeriodLength) {
		this.endingPeriodLength = endingPeriodLength;
	}

	public void setTrialAhead(int trialAhead) {
		this.trialAhead = trialAhead;
	}
}
